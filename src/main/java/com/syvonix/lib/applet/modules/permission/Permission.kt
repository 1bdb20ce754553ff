package com.syvonix.lib.applet.modules.permission

import android.app.Activity
import android.content.pm.PackageManager
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import java.util.concurrent.atomic.AtomicInteger

/** Tells the permission requests of one process apart in the activity's result registry. */
private val requestCount = AtomicInteger()

/**
 * Runs [onGranted] at once when every permission is held; else asks the user for the missing ones.
 * When all are granted then, [onGranted] runs; when one is denied and the system will no longer ask
 * for it ("don't ask again"), [onDisabledRequest] runs; otherwise [onDenied] gets the denied ones.
 * An activity without a result registry cannot ask, so its missing permissions count as denied.
 */
fun Activity.checkPermissions(
    vararg permissions: String,
    onGranted: () -> Unit,
    onDenied: (Array<String>) -> Unit,
    onDisabledRequest: () -> Unit
) {
    val missing = permissions.filter {
        ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED
    }.toTypedArray()
    if (missing.isEmpty()) {
        onGranted()
        return
    }
    val registry = (this as? ComponentActivity)?.activityResultRegistry
    if (registry == null) {
        onDenied(missing)
        return
    }
    var launcher: ActivityResultLauncher<Array<String>>? = null
    launcher = registry.register(
        "checkPermissions#${requestCount.incrementAndGet()}",
        ActivityResultContracts.RequestMultiplePermissions()
    ) { result ->
        launcher?.unregister()
        val denied = missing.filter { result[it] != true }.toTypedArray()
        when {
            denied.isEmpty() -> onGranted()
            denied.any { !ActivityCompat.shouldShowRequestPermissionRationale(this, it) } -> onDisabledRequest()
            else -> onDenied(denied)
        }
    }
    launcher.launch(missing)
}
