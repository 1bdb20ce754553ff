/*
 * Hands a polyline icon load result to the UI thread as PolylineSuccessTask or
 * PolylineFailureTask, which both cast ref.element to a Baidu Polyline; nothing runs once the
 * fragment has no activity.
 */
package com.syvonix.mop.plugins.maps.map.baidu

import android.graphics.Bitmap
import com.baidu.mapapi.map.PolylineOptions
import com.syvonix.lib.applet.modules.imageloader.BitmapCallback
import com.syvonix.mop.plugins.maps.map.model.Polyline
import kotlin.jvm.internal.Ref

class PolylineIconCallback(
    internal val fragment: BaiduMapFragment,
    internal val polyline: Polyline,
    internal val options: PolylineOptions,
    internal val ref: Ref.ObjectRef<Any?>
) : BitmapCallback {
    override fun onLoadSuccess(bitmap: Bitmap) {
        fragment.activity?.runOnUiThread(PolylineSuccessTask(this, bitmap))
    }

    override fun onLoadFailure() {
        fragment.activity?.runOnUiThread(PolylineFailureTask(this))
    }

}
