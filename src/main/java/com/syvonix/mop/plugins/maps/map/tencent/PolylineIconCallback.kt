/*
 * Receives the outcome of a bitmap load for a polyline icon and moves it to the UI thread. It
 * wraps itself in a task, so the task can reach the fragment, the polyline options and the shared
 * polyline reference.
 */
package com.syvonix.mop.plugins.maps.map.tencent

import android.graphics.Bitmap
import com.syvonix.lib.applet.modules.imageloader.BitmapCallback
import com.tencent.tencentmap.mapsdk.maps.SupportMapFragment
import com.tencent.tencentmap.mapsdk.maps.model.Polyline
import com.tencent.tencentmap.mapsdk.maps.model.PolylineOptions
import kotlin.jvm.internal.Ref

/**
 * 折线图标加载回调，结果在UI线程中处理
 */
class PolylineIconCallback internal constructor(
    internal val fragment: TencentMapFragment,
    internal val options: PolylineOptions,
    internal val ref: Ref.ObjectRef<Polyline?>
) : BitmapCallback {

    /**
     * If the fragment has no activity, the ?. skips runOnUiThread and the result is dropped.
     */
    override fun onLoadSuccess(bitmap: Bitmap) {
        (fragment as SupportMapFragment).activity?.runOnUiThread(
            OnLoadSuccessTask
                .Impl(this, bitmap)
        )
    }

    override fun onLoadFailure() {
        (fragment as SupportMapFragment).activity?.runOnUiThread(
            OnLoadFailureTask.Impl(this)
        )
    }

}
