/*
 * Hosts the video surfaces of WebRTC elements requested by page script, on top of a page backed by
 * PageView2. dispatchEvent rejects empty data, parses the JSON with WebRTCEventParser and passes
 * the result to EventHelper along with the private eventHandler. That handler picks a method by
 * event name and answers each call through pageCore.invokeCallbackHandler. Only the insert and
 * update video events change views; the audio events and removeWebRTCVideo just report success
 * when data is present. A hierarchy listener ties this layout's visibility to whether it holds
 * children.
 */
package com.syvonix.lib.applet.page.webrtc

import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.fragment.app.FragmentActivity
import com.syvonix.lib.applet.api.apiFailString
import com.syvonix.lib.applet.api.apiOkString
import com.syvonix.lib.applet.model.WebRTCVideo
import com.syvonix.lib.applet.modules.ext.dip
import com.syvonix.lib.applet.modules.ext.dp2pixels
import com.syvonix.lib.applet.page.PageView2
import com.syvonix.lib.applet.sdk.event.handler.FinEventHandler
import com.syvonix.lib.applet.sdk.event.helper.EventHelper
import com.syvonix.lib.applet.webrtc.event.parser.WebRTCEventParser
import com.syvonix.lib.applet.widget.BaseLayout
import org.json.JSONException

class WebRTCLayout(activity: FragmentActivity, private val pageCore: PageView2) : BaseLayout(activity) {

    init {
        // Visibility follows the children: adding any child shows the layout, and the removal
        // callback hides it based on childCount.
        setOnHierarchyChangeListener(object : ViewGroup.OnHierarchyChangeListener {
            override fun onChildViewAdded(parent: View, child: View) {
                visibility = View.VISIBLE
            }

            override fun onChildViewRemoved(parent: View, child: View) {
                if (childCount < 1) {
                    visibility = View.GONE
                }
            }
        })
    }

    private val eventHandler: FinEventHandler = object : FinEventHandler {

        // Event names not listed fall through to an empty branch, so no callback is sent for them.
        override fun invoke(event: String, callbackId: String?, data: Any?) {
            when (event) {
                "insertWebRTCVideo" -> {
                    insertVideo(event, callbackId, data)
                }
                "insertWebRTCAudio" -> {
                    insertAudio(event, callbackId, data)
                }
                "updateWebRTCVideo" -> {
                    updateVideo(event, callbackId, data)
                }
                "updateWebRTCAudio" -> {
                    updateAudio(event, callbackId, data)
                }
                "removeWebRTCVideo" -> {
                    removeVideo(event, callbackId, data)
                }
                "removeWebRTCAudio" -> {
                    removeAudio(event, callbackId, data)
                }
                else -> {
                }
            }
        }

        private fun insertVideo(event: String, callbackId: String?, data: Any?) {
            // Missing parsed data is answered with the failure string and nothing is added.
            if (data == null) {
                pageCore.invokeCallbackHandler(callbackId, event.apiFailString())
                return
            }
            // The cast expects the parser to yield a WebRTCVideo for this event; any other type
            // throws ClassCastException.
            val webRTCVideo = data as WebRTCVideo
            val position = webRTCVideo.params.position
            // Without a position the surface fills the layout; otherwise the dp sizes are
            // converted, e.g. 160 x 90 dp at density 2 becomes 320 x 180 px.
            val (width, height) = if (position == null) {
                Pair(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
            } else {
                Pair(context.dip(position.width.toFloat()), context.dip(position.height.toFloat()))
            }
            val layoutParams = FrameLayout.LayoutParams(width, height)
            // Margins are set only when a position exists, so a full-size surface starts at the
            // top-left corner.
            if (position != null) {
                layoutParams.leftMargin = context.dip(position.left.toFloat())
                layoutParams.topMargin = context.dip(position.top.toFloat())
            }
            val surfaceView = webRTCVideo.surfaceView
            // Adding the surface fires the hierarchy listener, which makes this layout visible.
            addView(surfaceView, layoutParams)
            // Success is reported after the surface is attached.
            pageCore.invokeCallbackHandler(callbackId, event.apiOkString())
        }

        private fun insertAudio(event: String, callbackId: String?, data: Any?) {
            if (data == null) {
                pageCore.invokeCallbackHandler(callbackId, event.apiFailString())
                return
            }
            // Audio insertion only acknowledges the call; no view is created.
            pageCore.invokeCallbackHandler(callbackId, event.apiOkString())
        }

        private fun updateVideo(event: String, callbackId: String?, data: Any?) {
            if (data == null) {
                pageCore.invokeCallbackHandler(callbackId, event.apiFailString())
                return
            }
            val webRTCVideo = data as WebRTCVideo
            val position = webRTCVideo.params.position
            // Without a position nothing moves, but the call is still answered with success.
            if (position != null) {
                val surfaceView = webRTCVideo.surfaceView
                // The cast relies on the surface having been added here with FrameLayout params,
                // as insertVideo does.
                val layoutParams = surfaceView.layoutParams as FrameLayout.LayoutParams
                val oldWidth = layoutParams.width
                val oldHeight = layoutParams.height
                val oldMarginStart = layoutParams.leftMargin
                val oldMarginTop = layoutParams.topMargin

                val width = position.width.dp2pixels(context)
                val height = position.height.dp2pixels(context)
                val left = position.left.dp2pixels(context)
                val top = position.top.dp2pixels(context)

                // Only fields whose pixel value differs are written. Example: if just top changes
                // from 10 to 20 dp at density 2, only topMargin becomes 40 and a single layout is
                // requested.
                var updated = false
                if (width != oldWidth) {
                    layoutParams.width = width
                    updated = true
                }
                if (height != oldHeight) {
                    layoutParams.height = height
                    updated = true
                }
                if (left != oldMarginStart) {
                    layoutParams.leftMargin = left
                    updated = true
                }
                if (top != oldMarginTop) {
                    layoutParams.topMargin = top
                    updated = true
                }
                // Skipping requestLayout when nothing changed avoids a needless layout pass on
                // repeated identical updates.
                if (updated) {
                    surfaceView.requestLayout()
                }
            }
            pageCore.invokeCallbackHandler(callbackId, event.apiOkString())
        }

        private fun updateAudio(event: String, callbackId: String?, data: Any?) {
            if (data == null) {
                pageCore.invokeCallbackHandler(callbackId, event.apiFailString())
                return
            }
            // Like insertAudio, this only checks for data and replies.
            pageCore.invokeCallbackHandler(callbackId, event.apiOkString())
        }

        private fun removeVideo(event: String, callbackId: String?, data: Any?) {
            if (data == null) {
                pageCore.invokeCallbackHandler(callbackId, event.apiFailString())
                return
            }
            pageCore.invokeCallbackHandler(callbackId, event.apiOkString())
        }

        private fun removeAudio(event: String, callbackId: String?, data: Any?) {
            if (data == null) {
                pageCore.invokeCallbackHandler(callbackId, event.apiFailString())
                return
            }
            pageCore.invokeCallbackHandler(callbackId, event.apiOkString())
        }

    }

    /**
     * A JSONException thrown while parsing the payload propagates to the caller, and no callback
     * is sent for that call.
     */
    @Throws(JSONException::class)
    fun dispatchEvent(event: String, data: String?, callbackId: String?) {
        // Null or empty payloads fail at once without being parsed.
        if (data == null || data.isEmpty()) {
            pageCore.invokeCallbackHandler(callbackId, event.apiFailString())
            return
        }
        val parameter = WebRTCEventParser.parse(event, data, callbackId)
        // The raw string and the parsed parameter both go to EventHelper, which invokes
        // eventHandler.
        EventHelper.handle(event, data, callbackId, eventHandler, parameter)
    }

}
