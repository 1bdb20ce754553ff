/*
 * Runtime-permission helpers built around one core, Activity.checkPermissions. It filters out the
 * permissions already held and asks for the rest through a one-off launcher in the
 * ActivityResultRegistry. The array overload and the chained PermissionRequest both forward to it;
 * PermissionRequest only stores the three outcome lambdas until go is called. When a dialog is
 * needed, the outcome arrives through the registry callback after the call has returned.
 */
package com.syvonix.lib.applet.modules.permission

import android.app.Activity
import android.content.Context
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
    // Only the permissions not yet granted go on; when all are held, onGranted runs synchronously
    // and no dialog is shown.
    val missing = permissions.filter {
        ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED
    }.toTypedArray()
    if (missing.isEmpty()) {
        onGranted()
        return
    }
    // Only a ComponentActivity has a result registry; a plain Activity gets onDenied with every
    // missing permission and no dialog.
    val registry = (this as? ComponentActivity)?.activityResultRegistry
    if (registry == null) {
        onDenied(missing)
        return
    }
    // Declared before register so that the callback can refer to it and unregister itself; it is
    // assigned before any result can arrive.
    var launcher: ActivityResultLauncher<Array<String>>? = null
    // This keyed form takes no lifecycle owner, so it may be called at any time but must be
    // unregistered by hand, which the callback does first. The counter makes keys such as
    // checkPermissions#3 unique for each request.
    launcher = registry.register(
        "checkPermissions#${requestCount.incrementAndGet()}",
        ActivityResultContracts.RequestMultiplePermissions()
    ) { result ->
        launcher?.unregister()
        // A permission missing from the result map counts as denied; a cancelled dialog, for
        // example, gives an empty map.
        val denied = missing.filter { result[it] != true }.toTypedArray()
        when {
            denied.isEmpty() -> onGranted()
            // After "don't ask again", shouldShowRequestPermissionRationale returns false. One
            // such permission sends the whole result to onDisabledRequest: CAMERA denied with
            // rationale true plus LOCATION denied permanently gives onDisabledRequest, not
            // onDenied.
            denied.any { !ActivityCompat.shouldShowRequestPermissionRationale(this, it) } -> onDisabledRequest()
            else -> onDenied(denied)
        }
    }
    // Only the missing permissions are requested, so the result map never covers those already
    // held.
    launcher.launch(missing)
}

/**
 * [checkPermissions] for the [permissions] array: [onGranted] when all are held or granted,
 * [onDenied] with the denied ones, [onDisallowByApplet] when the system will no longer ask.
 */
@JvmName("checkPermissionArray")
fun Activity.checkPermissions(
    permissions: Array<String>,
    onGranted: () -> Unit,
    onDenied: (Array<String>) -> Unit,
    onDisallowByApplet: () -> Unit
) = checkPermissions(*permissions, onGranted = onGranted, onDenied = onDenied, onDisabledRequest = onDisallowByApplet)

/** Whether [permission] is granted to this app. */
fun isPermissionGranted(context: Context, permission: String): Boolean =
    ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED

/** Whether [permission] is granted to this app. */
@JvmName("isPermissionGrantedTo")
fun Context.isPermissionGranted(permission: String): Boolean = isPermissionGranted(this, permission)

/** A request for [permissions] from [activity]: set its outcomes, then [PermissionRequest.go] asks. */
fun askForPermissions(activity: Activity, vararg permissions: String): PermissionRequest =
    PermissionRequest(activity, arrayOf(*permissions))

/** A request for [permissions] from this activity: set its outcomes, then [PermissionRequest.go] asks. */
@JvmName("askForPermissionsFrom")
fun Activity.askForPermissions(vararg permissions: String): PermissionRequest =
    askForPermissions(this, *permissions)

/**
 * Android's runtime permission request of [permissions] from [activity] (through [checkPermissions]):
 * [go] runs the outcome set with [onGranted] when all are granted, [onDenied] with the denied ones,
 * or [onDisallowByApplet] when the system will no longer ask for one. An outcome not set does
 * nothing.
 */
class PermissionRequest(private val activity: Activity, private val permissions: Array<String>) {

    private var granted: () -> Unit = {}
    private var denied: (List<String>) -> Unit = {}
    private var disallowed: () -> Unit = {}

    // Each setter returns the request itself, so calls chain: askForPermissions(a, p).onGranted {
    // }.onDenied { }.go().
    fun onGranted(action: () -> Unit) = apply { granted = action }

    fun onDenied(action: (List<String>) -> Unit) = apply { denied = action }

    fun onDisallowByApplet(action: () -> Unit) = apply { disallowed = action }

    fun go() {
        // checkPermissions hands the denied permissions over as an array, which is turned into a
        // list for this class's outcome.
        activity.checkPermissions(
            *permissions,
            onGranted = granted,
            onDenied = { denied(it.toList()) },
            onDisabledRequest = disallowed
        )
    }
}
