/*
 * Gives every launch step a common type and a fixed label for logging. The companion's getName
 * walks a chain of type checks in order and returns the label of the first class the state is an
 * instance of, so a subclass listed after its parent would get the parent's label. The labels
 * don't always echo the class names: RemoteAppletLoader logs as FinAppletCryptDownloadState and
 * HomeLaunchState as FinAppletIdleState. Two imports are renamed, so GameServiceLoadState and
 * PageLoadState here are the loadstate package's ColdStartState and HotStartState, which are
 * distinct from the launchstate classes with the same simple names.
 */
package com.syvonix.lib.applet.main.state

import com.syvonix.lib.applet.main.checkupdate.AppletUpdateChecker
import com.syvonix.lib.applet.main.checkupdate.CacheDownloadState
import com.syvonix.lib.applet.main.checkupdate.CachedAppletLoader
import com.syvonix.lib.applet.main.checkupdate.NormalDownloadState
import com.syvonix.lib.applet.main.checkupdate.ParallelDownloadState
import com.syvonix.lib.applet.main.checkupdate.PreloadAppletLoader
import com.syvonix.lib.applet.main.checkupdate.PreloadDownloadState
import com.syvonix.lib.applet.main.checkupdate.RemoteAppletLoader
import com.syvonix.lib.applet.main.checkupdate.RestartAppletLoader
import com.syvonix.lib.applet.main.checkupdate.SplashAppletLoader
import com.syvonix.lib.applet.main.checkupdate.TabAppletLoader
import com.syvonix.lib.applet.main.checkupdate.WebAppletLoader
import com.syvonix.lib.applet.main.o.home.HomeLaunchState
import com.syvonix.lib.applet.main.o.loadstate.AppletLoadState
import com.syvonix.lib.applet.main.o.loadstate.ColdStartState as GameServiceLoadState
import com.syvonix.lib.applet.main.o.loadstate.HotStartState as PageLoadState
import com.syvonix.lib.applet.main.o.loadstate.ServiceLoadState
import com.syvonix.lib.applet.main.o.loadstate.ServiceReadyState
import com.syvonix.lib.applet.main.o.loadstate.ServiceStartState
import com.syvonix.lib.applet.main.state.result.FailureState
import com.syvonix.lib.applet.main.state.result.PageFailureState
import com.syvonix.lib.applet.main.state.result.SuccessState
import com.syvonix.lib.applet.main.launchstate.ColdStartState
import com.syvonix.lib.applet.main.launchstate.HotStartState

interface AppletState {
    /**
     * Label of this state; AppletStateManager writes it to the debug log whenever its current
     * state is set.
     */
    fun getName(): String

    companion object {
        /** Names states in the transition log lines. */
        val nameResolver = AppletStateNames

        /**
         * A state whose class matches none of the branches throws ClassCastException carrying its
         * class name, so each new AppletState implementation needs its own branch here before it
         * is logged through this method.
         */
        fun getName(state: AppletState): String {
            // The aliased loadstate classes and the unaliased launchstate classes are separate
            // branches: a launchstate ColdStartState yields FinAppletColdStartState, while the
            // loadstate one yields FinGameServiceLoadState.
            return when (state) {
                is AppletUpdateChecker -> "FinAppletCheckUpdateState"
                is RemoteAppletLoader -> "FinAppletCryptDownloadState"
                is CachedAppletLoader -> "FinAppletDirectDownloadState"
                is TabAppletLoader -> "FinAppletGetAppletInfoState"
                is WebAppletLoader -> "FinAppletGetFrameworkInfoState"
                is RestartAppletLoader -> "FinAppletDownloadFrameworkState"
                is PreloadDownloadState -> "FinAppletUnzipFrameworkState"
                is PreloadAppletLoader -> "FinAppletDownloadAppletState"
                is ParallelDownloadState -> "FinAppletUnzipAppletState"
                is SplashAppletLoader -> "FinAppletDownloadPackageState"
                is CacheDownloadState -> "FinAppletUnzipPackageState"
                is NormalDownloadState -> "FinAppletNormalDownloadState"
                is HomeLaunchState -> "FinAppletIdleState"
                is AppletLoadState -> "FinAppletHasCacheLaunchState"
                is PageLoadState -> "FinAppletPageLoadState"
                is ServiceLoadState -> "FinAppletServiceLoadState"
                is ServiceReadyState -> "FinAppletServiceReadyState"
                is ServiceStartState -> "FinAppletServiceStartState"
                is GameServiceLoadState -> "FinGameServiceLoadState"
                is FailureState -> "FinAppletFailureState"
                is PageFailureState -> "FinAppletPageFailureState"
                is SuccessState -> "FinAppletSuccessState"
                is ColdStartState -> "FinAppletColdStartState"
                is HotStartState -> "FinAppletHotStartState"
                else -> throw ClassCastException("请补全 when (state) 条件判断，state is ${state.javaClass.name}")
            }
        }
    }
}
