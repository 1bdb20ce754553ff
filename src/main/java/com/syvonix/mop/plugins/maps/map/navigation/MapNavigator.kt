/*
 * Launches driving directions in one of four external map apps through deep-link URIs, and offers
 * a bottom-sheet chooser limited to the apps MarkerUtils reports as installed. Each open function
 * checks installation, builds its URI with Locale.US so decimals keep a dot separator, then starts
 * an Activity pinned to that app's package. If the app is missing or the launch throws, it shows a
 * toast and returns false. showMapChooser converts bd09ll input once, binds each button to an open
 * function with no start point, and reports the result through the optional callback.
 */
@file:JvmName("MapNavigator")

package com.syvonix.mop.plugins.maps.map.navigation

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.fragment.app.FragmentActivity
import com.syvonix.lib.applet.api.fail
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.mop.plugins.maps.R
import com.syvonix.mop.plugins.maps.location.CoordinateConverter
import com.google.android.material.bottomsheet.BottomSheetDialog
import java.util.Locale

/**
 * The start latitude and longitude are written independently, so one can be filled while the other
 * stays empty. For example, startLat=31.2 with startLng=null gives slat="31.2" and slon="", with
 * no sname.
 */
fun openAmap(activity: Activity, startLng: Double?, startLat: Double?, startName: String?,
        endLng: Double, endLat: Double, endName: String): Boolean {
    val errHint = activity.getString(R.string.fin_mop_plugin_amap_not_installed)
    return if (MarkerUtils.isAmapInstalled(activity.packageManager)) {
        var slat = ""
        var slon = ""
        var sname = ""
        if (startLat != null) {
            slat = startLat.toString()
        }
        if (startLng != null) {
            slon = startLng.toString()
        }
        // The start name is sent only when a full start coordinate accompanies it, so a name never
        // stands alone.
        if (startLng != null && startLat != null && startName != null) {
            sname = startName
        }
        // Start values use toString, so 31.2 stays "31.2". Destination values go through %f, which
        // always prints six decimals, so 121.5 becomes "121.500000".
        val url = String.format(
            Locale.US,
            "amapuri://route/plan?sid=sourceApplication=&slat=%s&slon=%s&sname=%s&did=&dlat=%f&dlon=%f&dname=%s&dev=0&t=0&rideType=",
            slat, slon, sname, endLat, endLng, endName
        )
        // startActivity throws when no activity in the pinned package resolves the URI. That
        // failure is turned into the same toast and a false result as a missing app.
        try {
            val intent = Intent(Intent.ACTION_VIEW).setPackage("com.autonavi.minimap")
                .addCategory(Intent.CATEGORY_DEFAULT).setData(Uri.parse(url))
            activity.startActivity(intent)
            true
        } catch (e: Exception) {
            Toast.makeText(activity, errHint, Toast.LENGTH_SHORT).show()
            false
        }
    } else {
        Toast.makeText(activity, errHint, Toast.LENGTH_SHORT).show()
        false
    }
}

fun openBaidu(activity: Activity, startLng: Double?, startLat: Double?, startName: String?,
        endLng: Double, endLat: Double, endName: String): Boolean {
    val errHint = activity.getString(R.string.fin_mop_plugin_baidu_map_not_installed)
    return if (MarkerUtils.isBaiduMapInstalled(activity.packageManager)) {
        var start = ""
        // The origin is built only when both start coordinates exist. A null name yields
        // "name:|latlng:31.2,121.5", and with no start coordinates the origin parameter is empty.
        if (startLng != null && startLat != null) {
            start = "name:${startName ?: ""}|latlng:$startLat,$startLng"
        }
        // The URI declares coord_type=gcj02, so the destination is expected in that system.
        val url = String.format(
            Locale.US,
            "baidumap://map/direction?origin=%s&destination=name:%s|latlng:%f,%f&coord_type=gcj02&mode=driving",
            start, endName, endLat, endLng
        )
        try {
            val intent = Intent().setPackage("com.baidu.BaiduMap").setData(Uri.parse(url))
            activity.startActivity(intent)
            true
        } catch (e: Exception) {
            Toast.makeText(activity, errHint, Toast.LENGTH_SHORT).show()
            false
        }
    } else {
        Toast.makeText(activity, errHint, Toast.LENGTH_SHORT).show()
        false
    }
}

fun openTencent(activity: Activity, startLng: Double?, startLat: Double?, startName: String?,
        endLng: Double, endLat: Double, endName: String): Boolean {
    val errHint = activity.getString(R.string.fin_mop_plugin_tencent_map_not_installed)
    return if (MarkerUtils.isTencentMapInstalled(activity.packageManager)) {
        // Tencent receives the literal "CurrentLocation" when no full start coordinate is given.
        // The name in from is sent separately, or as empty.
        var fcoord = "CurrentLocation"
        if (startLng != null && startLat != null) {
            fcoord = "$startLat,$startLng"
        }
        val url = String.format(
            Locale.US,
            "qqmap://map/routeplan?type=drive&from=%s&fromcoord=%s&to=%s&tocoord=%f,%f&referer=",
            startName ?: "", fcoord, endName, endLat, endLng
        )
        try {
            val intent = Intent().setPackage("com.tencent.map").setData(Uri.parse(url))
            activity.startActivity(intent)
            true
        } catch (e: Exception) {
            Toast.makeText(activity, errHint, Toast.LENGTH_SHORT).show()
            false
        }
    } else {
        Toast.makeText(activity, errHint, Toast.LENGTH_SHORT).show()
        false
    }
}

fun openGoogle(
    activity: Activity,
    startLng: Double?,
    startLat: Double?,
    endLng: Double,
    endLat: Double
): Boolean {
    val errHint = activity.getString(R.string.fin_mop_plugin_google_map_not_installed)
    return if (MarkerUtils.isGoogleMapInstalled(activity.packageManager)) {
        // With no start coordinates the origin parameter is left empty.
        var origin = ""
        if (startLng != null && startLat != null) {
            origin = "$startLat,$startLng"
        }
        val url = String.format(
            Locale.US,
            "https://www.google.com/maps/dir/?api=1&origin=%s&destination=%f,%f&travelmode=driving",
            origin, endLat, endLng
        )
        try {
            val intent = Intent(Intent.ACTION_VIEW)
                .setPackage("com.google.android.apps.maps")
                .setData(Uri.parse(url))
            activity.startActivity(intent)
            true
        } catch (e: Exception) {
            Toast.makeText(activity, errHint, Toast.LENGTH_SHORT).show()
            false
        }
    } else {
        Toast.makeText(activity, errHint, Toast.LENGTH_SHORT).show()
        false
    }
}

/**
 * The bottom sheet must not be shown twice for one request, because each instance reports to the
 * same callback.
 */
fun showMapChooser(activity: FragmentActivity, coordType: String, longitude: Double, latitude: Double,
                   destination: String, callback: ICallback? = null) {
    var lng = longitude
    var lat = latitude
    // Lowercasing lets "BD09LL" and "bd09ll" both take the conversion path. Every other type is
    // passed through unchanged.
    val endType = coordType.toLowerCase(Locale.getDefault())
    // Baidu coordinates are converted before being handed to the map apps
    if (endType == "bd09ll") {
        val gcj02 = CoordinateConverter().convert(latitude, longitude)
        lng = gcj02.longitude
        lat = gcj02.latitude
    }

    class OptionBinder {
        /**
         * Hides the button when installed() is false and returns that result so the caller can
         * tell whether any option is shown. A click runs action, maps true to onSuccess and false
         * to fail, then closes the sheet.
         */
        fun bindOption(tv: View?, dialog: Dialog, installed: () -> Boolean, action: () -> Boolean): Boolean {
            val visible = installed()
            tv?.visibility = if (visible) View.VISIBLE else View.GONE
            tv?.setOnClickListener {
                if (action()) {
                    callback?.onSuccess(null)
                } else {
                    callback?.fail("map app may not be installed")
                }
                // dismiss does not trigger the cancel listener, so a click reports exactly once.
                dialog.dismiss()
            }
            return visible
        }
    }

    val binder = OptionBinder()

    val dialog = BottomSheetDialog(activity)
    dialog.setContentView(R.layout.fin_mop_plugins_map_chooser_dialog)
    // Fires when the sheet is cancelled by back press or an outside touch, not by dismiss.
    dialog.setOnCancelListener {
        callback?.fail("cancel")
    }
    dialog.show()
    dialog.findViewById<View>(R.id.design_bottom_sheet)?.background = null
    var visible = false
    // bindOption sits on the left of ||, so it runs for every button even after an earlier one is
    // visible. visible ends true if any app is installed.
    visible = binder.bindOption(dialog.findViewById<View>(R.id.amapBtn), dialog,
        { MarkerUtils.isAmapInstalled(activity.packageManager) },
        { openAmap(activity, null, null, null, lng, lat, destination) }) || visible
    visible = binder.bindOption(dialog.findViewById<View>(R.id.baiduMapBtn), dialog,
        { MarkerUtils.isBaiduMapInstalled(activity.packageManager) },
        { openBaidu(activity, null, null, null, lng, lat, destination) }) || visible
    visible = binder.bindOption(dialog.findViewById<View>(R.id.tencentMapBtn), dialog,
        { MarkerUtils.isTencentMapInstalled(activity.packageManager) },
        { openTencent(activity, null, null, null, lng, lat, destination) }) || visible
    visible = binder.bindOption(dialog.findViewById<View>(R.id.googleMapBtn), dialog,
        { MarkerUtils.isGoogleMapInstalled(activity.packageManager) },
        { openGoogle(activity, null, null, lng, lat) }) || visible
    // The empty tip appears only when every option is hidden.
    if (visible) {
        dialog.findViewById<View>(R.id.emptyTip)?.visibility = View.GONE
    } else {
        dialog.findViewById<View>(R.id.emptyTip)?.visibility = View.VISIBLE
    }
    val itemsLayout = dialog.findViewById<ViewGroup>(R.id.itemsLayout)!!
    // Only the first visible child in layout order gets the top-item background. For example, with
    // Amap hidden and Baidu shown, Baidu's button gets it.
    for (i in 0..(itemsLayout.childCount - 1)) {
        val child = itemsLayout.getChildAt(i)
        if (child.visibility == View.VISIBLE) {
            child.setBackgroundResource(R.drawable.fin_mop_plugins_dialog_item_top)
            break
        }
    }
    // dismiss here bypasses the cancel listener, so "cancel" is reported explicitly and only once.
    dialog.findViewById<View>(R.id.cancelBtn)?.setOnClickListener {
        dialog.dismiss()
        callback?.fail("cancel")
    }
}
