/*
 * Clears the dialog's isInAnimation flag 100 ms after the exit animation ends, posted on the
 * main-thread handler; start and repeat events do nothing.
 */
package com.syvonix.lib.applet.modules.applet_scope.ui

import android.view.animation.Animation
import com.syvonix.lib.applet.utils.MainThreadHandler

internal class AppletScopeDialogOutAnimationListener(private val owner: AppletScopeDialogOutAnimationToRight) :
    Animation.AnimationListener {
    override fun onAnimationRepeat(animation: Animation?) {
    }

    override fun onAnimationEnd(animation: Animation?) {
        // Clear the animation flag shortly after the animation has ended
        MainThreadHandler.getHandler().postDelayed(object : Runnable {
            override fun run() {
                owner.getDialog().isInAnimation = false
            }
        }, 100)
    }

    override fun onAnimationStart(animation: Animation?) {
    }
}
