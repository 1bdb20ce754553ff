/*
 * Hosts native Android views on top of the page, keyed by nativeViewId. showNativeView wraps each
 * view in a NativeViewLayout placed by margins inside nativeLayout, instantiates the
 * implementation class by name, and records the wrapper and the implementation in two maps under
 * the same id. The update, hide and task calls look both up again, act on the wrapper's first
 * child, and do nothing for an unknown id. Results go back to the page through
 * invokeCallbackHandler with an errMsg of the form "name:ok", while events raised by a view are
 * broadcast as custom_event_onNativeViewTask. A wrapper entry exists even when no implementation
 * was found, so the two maps can hold different ids.
 */
package com.syvonix.lib.applet.page.nativeview

import android.view.View
import android.widget.FrameLayout
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.interfaces.INativeView
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.model.HideNativeViewParams
import com.syvonix.lib.applet.model.InvokeNativeViewTaskParams
import com.syvonix.lib.applet.model.NativeViewEvent
import com.syvonix.lib.applet.model.ShowNativeViewParams
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.modules.ext.dip
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.page.PageView2
import com.syvonix.lib.applet.page.embedded.components.CameraWidget
import com.syvonix.lib.applet.page.embedded.components.LivePlayerWidget
import com.syvonix.lib.applet.page.embedded.components.LivePusherWidget
import com.syvonix.lib.applet.widget.NativeViewLayout
import com.google.gson.JsonObject
import org.json.JSONObject

class NativeViewManager(
    private val activity: FinAppHomeActivity,
    private val pageCore: PageView2,
    private val nativeLayout: FrameLayout
) {
    companion object {
        private const val TAG = "NativeView"
    }

    /**
     * Adapts the native view's map-based callback to ICallback by wrapping the map in a
     * JSONObject; unlike invokeNativeViewTask, it adds no errMsg.
     */
    class ForwardingCallback(private val callback: ICallback) : INativeView.ICallback {
        override fun onFail(data: Map<String, Any?>) {
            callback.onFail(JSONObject(data))
        }

        override fun onSuccess(data: Map<String, Any?>) {
            callback.onSuccess(JSONObject(data))
        }
    }

    /**
     * Wrapper layouts currently attached to nativeLayout, by nativeViewId; the same id keys
     * nativeViews.
     */
    private val nativeViewWidgets = mutableMapOf<String, NativeViewLayout>()

    /**
     * Implementations by nativeViewId; an id is absent here when its type resolved to no class.
     */
    private val nativeViews = mutableMapOf<String, INativeView>()

    // 加入新类型，需要增加解析任务在这个里面
    private val nativeViewTypes = mapOf(
        "live-player" to LivePlayerWidget::class.java.name,
        "live-pusher" to LivePusherWidget::class.java.name,
        "camera" to CameraWidget::class.java.name
    )

    /**
     * A parse failure returns without calling back, as do an unknown id, a missing implementation
     * and an empty wrapper. Only the view's own onFail or onSuccess answers the page.
     */
    fun invokeNativeViewTask(json: String?, callbackId: String?) {
        FLog.d(TAG, "invokeNativeViewTask $json, $callbackId")
        val invokeNativeViewTaskParams = try {
            gSon.fromJson(json, InvokeNativeViewTaskParams::class.java)
        } catch (e: Exception) {
            return
        }
        val nativeViewWidget = nativeViewWidgets[invokeNativeViewTaskParams.nativeViewId]
        if (nativeViewWidget != null) {
            val view = nativeViews[invokeNativeViewTaskParams.nativeViewId]
            if (view != null) {
                // 这里，目前只是实现一个view
                val realNativeView = nativeViewWidget.getChildAt(0)
                if (realNativeView != null) {
                    view.onInvokeNativeViewTask(
                        activity,
                        invokeNativeViewTaskParams,
                        realNativeView,
                        object : INativeView.ICallback {
                            override fun onFail(data: Map<String, Any?>) {
                                pageCore.invokeCallbackHandler(
                                    callbackId,
                                    gSon.toJson(data.toMutableMap().also {
                                        it["errMsg"] = "invokeNativeViewTask:fail"
                                    })
                                )
                            }

                            override fun onSuccess(data: Map<String, Any?>) {
                                pageCore.invokeCallbackHandler(
                                    callbackId,
                                    gSon.toJson(data.toMutableMap().also {
                                        it["errMsg"] = "invokeNativeViewTask:ok"
                                    })
                                )
                            }
                        })
                }
            }
        }
    }

    /**
     * Class lookup and newInstance can throw the declared exceptions. The implementation class
     * needs a public no-argument constructor and must implement INativeView, or the cast fails.
     */
    @Throws(ClassNotFoundException::class, IllegalAccessException::class, InstantiationException::class)
    fun showNativeView(json: String?, callbackId: String?) {
        FLog.d(TAG, "showNativeView $json, $callbackId")
        val showNativeViewParams = try {
            gSon.fromJson(json, ShowNativeViewParams::class.java)
        } catch (e: Exception) {
            return
        }

        val nativeViewWidget = NativeViewLayout(activity)
        // style, width and height are required, and the non-null assertions throw when they are
        // absent; top and left default to 0 before dip conversion.
        val style = showNativeViewParams.style!!
        val lp = FrameLayout.LayoutParams(
            dip(activity, style.width!!),
            dip(activity, style.height!!)
        ).also {
            it.topMargin = dip(activity, style.top ?: 0f)
            it.leftMargin = dip(activity, style.left ?: 0f)
        }

        nativeViewWidget.layoutParams = lp
        nativeViewWidget.tag = showNativeViewParams.nativeViewId

        // The container is made visible on every show; hideNativeView never hides it again.
        nativeLayout.visibility = View.VISIBLE

        // 加入新类型，需要增加解析任务在这个里面
        val innerWidgetImplClassName = nativeViewTypes[showNativeViewParams.type]
            ?: activity.finAppletContainer.getCustomNativeViews()?.get(showNativeViewParams.type)
        // Built-in types are checked before the container's custom views, so a custom view
        // registered as "camera" is never used. An unknown type or an empty class name gives null,
        // and the wrapper is then added with no child.
        val realNativeViewImpl = innerWidgetImplClassName?.takeIf { it.isNotEmpty() }?.run {
            Class.forName(innerWidgetImplClassName).newInstance() as INativeView
        }
        // This runs after the new implementation is instantiated but before its onCreateView, so
        // the old instance's onDestroyView happens first. If instantiation throws, the old view
        // stays in place.
        nativeViewWidgets.remove(showNativeViewParams.nativeViewId)?.let { oldWidget ->
            val oldView = nativeViews.remove(showNativeViewParams.nativeViewId)
            val oldRealView = oldWidget.getChildAt(0)
            // onDestroyView is skipped when the old id had no implementation or an empty wrapper,
            // but the wrapper is still removed.
            if (oldView != null && oldRealView != null) {
                oldView.onDestroyView(activity, showNativeViewParams.nativeViewId, oldRealView)
            }
            nativeLayout.removeView(oldWidget)
        }
        if (realNativeViewImpl != null) {
            nativeViews[showNativeViewParams.nativeViewId] = realNativeViewImpl
            val realNativeView = realNativeViewImpl.onCreateView(
                activity,
                showNativeViewParams,
                object : INativeView.EventChannel {
                    // Each event is wrapped with its name, this view's id and the detail map, so
                    // the page can tell which view sent it.
                    override fun send(eventName: String, detail: Map<String, Any?>) {
                        val event =
                            NativeViewEvent(eventName, showNativeViewParams.nativeViewId, detail)
                        pageCore.notifySubscribers(
                            "custom_event_onNativeViewTask",
                            gSon.toJson(event)
                        )
                    }
                })
            // The created view fills the wrapper, so the wrapper's layout params alone set its
            // size and position. It becomes the child 0 that the other calls read.
            nativeViewWidget.addView(
                realNativeView,
                FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT
                )
            )
        }

        // Reusing an id replaces the map entries; the earlier wrapper was destroyed and removed above.
        nativeLayout.addView(nativeViewWidget)
        nativeViewWidgets[showNativeViewParams.nativeViewId] = nativeViewWidget

        // The ok reply is sent even when no implementation was created.
        val ret = JsonObject().apply {
            addProperty("nativeViewId", showNativeViewParams.nativeViewId)
            addProperty("errMsg", "showNativeView:ok")
        }
        pageCore.invokeCallbackHandler(callbackId, ret.toString())
    }

    /**
     * Only style fields present in the JSON change; e.g. a style with only top set moves the view
     * and keeps its size. An unknown id or a parse failure sends no reply.
     */
    fun updateNativeView(json: String?, callbackId: String?) {
        FLog.d(TAG, "updateNativeView $json, $callbackId")
        val showNativeViewParams = try {
            gSon.fromJson(json, ShowNativeViewParams::class.java)
        } catch (e: Exception) {
            return
        }

        val nativeViewWidget = nativeViewWidgets[showNativeViewParams.nativeViewId]

        if (nativeViewWidget != null) {
            // The cast holds because showNativeView gave the wrapper FrameLayout params;
            // requestLayout is needed because the existing params object is mutated in place.
            showNativeViewParams.style?.let { style ->
                (nativeViewWidget.layoutParams as FrameLayout.LayoutParams).apply {
                    style.width?.let { this.width = dip(activity, it.toFloat()) }
                    style.height?.let { this.height = dip(activity, it.toFloat()) }
                    style.top?.let { this.topMargin = dip(activity, it.toFloat()) }
                    style.left?.let { this.leftMargin = dip(activity, it.toFloat()) }
                }
                nativeViewWidget.requestLayout()
            }
            val nativeView = nativeViews[showNativeViewParams.nativeViewId]
            if (nativeView != null) {
                // 这里，目前只是实现一个view
                val realNativeView = nativeViewWidget.getChildAt(0)
                if (realNativeView != null) {
                    // Receives the parsed params as they are, so fields absent from the JSON
                    // arrive as null.
                    nativeView.onUpdateView(activity, showNativeViewParams, realNativeView)
                }
            }

            val ret = JsonObject().apply {
                addProperty("nativeViewId", showNativeViewParams.nativeViewId)
                addProperty("errMsg", "updateNativeView:ok")
            }
            pageCore.invokeCallbackHandler(callbackId, ret.toString())
        }
    }

    /**
     * Destroys the view, drops both map entries and detaches the wrapper; an unknown id or a parse
     * failure returns with no reply.
     */
    fun hideNativeView(json: String?, callbackId: String?) {
        FLog.d(TAG, "hideNativeView $json, $callbackId")
        val params = try {
            gSon.fromJson(json, HideNativeViewParams::class.java)
        } catch (e: Exception) {
            return
        }
        val nativeViewWidget = nativeViewWidgets[params.nativeViewId]
        if (nativeViewWidget != null) {
            val view = nativeViews[params.nativeViewId]
            if (view != null) {
                // 这里，目前只是实现一个view
                val realNativeView = nativeViewWidget.getChildAt(0)
                if (realNativeView != null) {
                    view.onDestroyView(activity, params.nativeViewId, realNativeView)
                }
                // The implementation entry is removed even when the wrapper was empty and
                // onDestroyView was skipped.
                nativeViews.remove(params.nativeViewId)
            }
            nativeViewWidgets.remove(params.nativeViewId)
            nativeLayout.removeView(nativeViewWidget)

            val ret = JsonObject().apply {
                addProperty("nativeViewId", params.nativeViewId)
                addProperty("errMsg", "hideNativeView:ok")
            }
            pageCore.invokeCallbackHandler(callbackId, ret.toString())
        }
    }

    /**
     * Uses the same lookup as invokeNativeViewTask, but results go to a native ICallback through
     * ForwardingCallback instead of the page. Parse failures and unknown ids leave the callback
     * uncalled.
     */
    fun invokeNativeViewTaskWithCallback(json: String, callback: ICallback) {
        FLog.d(TAG, "invokeNativeViewTask $json")
        val invokeNativeViewTaskParams = try {
            gSon.fromJson(json, InvokeNativeViewTaskParams::class.java)
        } catch (e: Exception) {
            return
        }
        val nativeViewWidget = nativeViewWidgets[invokeNativeViewTaskParams.nativeViewId]
        if (nativeViewWidget != null) {
            val view = nativeViews[invokeNativeViewTaskParams.nativeViewId]
            if (view != null) {
                // 这里，目前只是实现一个view
                val realNativeView = nativeViewWidget.getChildAt(0)
                if (realNativeView != null) {
                    view.onInvokeNativeViewTask(
                        activity,
                        invokeNativeViewTaskParams,
                        realNativeView,
                        ForwardingCallback(callback)
                    )
                }
            }
        }
    }
}
