/*
 * Reports the outcome of one subpackage download to a shared CountDownLatch and failure flag, so a
 * waiting caller can tell when all subpackages have finished and whether any of them failed.
 */
package com.syvonix.lib.applet.modules.store

import com.syvonix.lib.applet.db.entity.FinApplet
import com.syvonix.lib.applet.modules.callback.FinSimpleCallback
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.rest.model.Package
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicBoolean

class SubpackageDownloadCallback internal constructor(
    private val pkg: Package,
    store: StoreImpl,
    applet: FinApplet,
    private val subpackageName: String,
    private val latch: CountDownLatch,
    private val failed: AtomicBoolean
) : FinSimpleCallback<File>() {
    /**
     * The flag is set before counting down, so a thread released from the latch's await sees it
     * already set.
     */
    override fun onError(code: Int, message: String?) {
        FLog.d(
            "FinStoreImpl",
            "checkFinAppletForUpdate downloadSubpackage onError $subpackageName, $pkg, $code, $message"
        )
        failed.set(true)
        latch.countDown()
    }

    override fun onSuccess(file: File) {
        FLog.d(
            "FinStoreImpl",
            "checkFinAppletForUpdate downloadSubpackage onSuccess $subpackageName, $pkg"
        )
        latch.countDown()
    }
}
