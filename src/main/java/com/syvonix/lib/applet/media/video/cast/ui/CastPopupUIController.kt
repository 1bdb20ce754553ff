/*
 * Drives a cast-device picker popup and one DLNA casting session for a video. init registers this
 * object as activity lifecycle observer, device-registry listener and action-callback target on
 * the shared DLNA handler, then binds the cast service. createDevicesPopup builds a bottom or
 * right sheet, and showPopup shows it and starts one device search. Discovered MediaRenderer
 * devices collect in devices, are split by the persisted ids of devices cast to before, and are
 * rendered as title and device rows in devicesUIItems. Tapping a row casts the video, and a
 * successful cast starts a timer that polls the playback position into castBBarUIController.
 */
package com.syvonix.lib.applet.media.video.cast.ui

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.config.AppConfig
import com.syvonix.lib.applet.externallib.bottomsheet.BottomSheet
import com.syvonix.lib.applet.widget.multitype.MultiTypeAdapter
import com.syvonix.lib.applet.lifecycle.ActivityLifecycleCallback
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.media.video.cast.DLNACastHandlerHelper
import com.syvonix.lib.applet.media.video.cast.bean.CastMediaDevice
import com.syvonix.lib.applet.media.video.cast.bean.CastVideo
import com.syvonix.lib.applet.media.video.cast.listener.DLNACastEventListener
import com.syvonix.lib.applet.media.video.cast.listener.DLNAPauseEventListener
import com.syvonix.lib.applet.media.video.cast.listener.DLNAPlayEventListener
import com.syvonix.lib.applet.media.video.cast.listener.DLNASeekToEventListener
import com.syvonix.lib.applet.media.video.cast.listener.DLNAStopEventListener
import com.syvonix.lib.applet.media.video.cast.listener.OnCastMediaDeviceRegistryListener
import com.syvonix.lib.applet.modules.ext.AppletTextUtils
import com.syvonix.lib.applet.modules.ext.Ext
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.modules.webview.WebViewActivity
import com.syvonix.lib.applet.utils.FinTimer
import com.syvonix.lib.applet.utils.MainThreadHandler
import com.syvonix.lib.applet.utils.PreferenceDelegate

/**
 * castBBarUIController receives every casting-state UI change, while the lifecycle callbacks bind,
 * unbind and release the cast handler in step with the host activity.
 */
internal class CastPopupUIController(val context: Context, val castBBarUIController: CastingBottomBarUIController) : ActivityLifecycleCallback, OnCastMediaDeviceRegistryListener {

    val TAG = "CastPopupUIController"
    /**
     * Local asset page that the tips label opens in WebViewActivity.
     */
    private val CAST_TIPS_PATH = "file:///android_asset/web/cast/cast_tips.html"

    private val mAdapter = MultiTypeAdapter()

    /**
     * Rows handed to mAdapter: CastTitleItem headers and CastDeviceItem rows. initListData and
     * prepareData clear and rebuild the whole list each time.
     */
    private val devicesUIItems: MutableList<Any> = mutableListOf()
    /**
     * Only devices whose deviceType equals DEVICE_TYPE are kept, in arrival order, and an arrival
     * that contains() already finds is dropped.
     */
    private val devices: MutableList<CastMediaDevice> = mutableListOf()
    private val DEVICE_TYPE = "MediaRenderer"

    /**
     * Orientation passed to the last createDevicesPopup call; the tips click reads it to decide
     * whether to close the sheet.
     */
    private var isBottom = true

    private var actionListener: CastingUIActionListener? = null

    /**
     * Ids of devices that reported a successful cast, read and written through PreferenceDelegate
     * under this key so they outlive the controller. groupDevice uses them to build the "near
     * connected" group.
     */
    private var historyConnectedDeviceIds: List<String> by PreferenceDelegate(context, "cast-historyConnectedDeviceIds", emptyList())

    private var rv_fin_cast_devices: RecyclerView? = null


    private var videoData: VideoData? = null

    /**
     * Ends the loading state 10000 ms after createDevicesPopup unless onDeviceAdded cancels it
     * first. If the list isn't attached, prepareData returns early, so clearing isLoading on the
     * existing titles is the only change.
     */
    private var endRunnable = Runnable {
        FLog.d(TAG, "endRunnable")
        devicesUIItems.forEach {
            if (it is CastTitleItem) {
                it.isLoading = false
            }
        }
        prepareData()
    }

    val finTimer: FinTimer = FinTimer()

    private fun configView() {

        rv_fin_cast_devices?.let {

            it.layoutManager = LinearLayoutManager(it.context)
            // Row click: shows the connecting UI, flags a position sync, casts the resolved path
            // with the name or "Video", remembers the device and closes the sheet.
            mAdapter.register(CastDeviceItem::class.java, CastDeviceItemViewBinder {

                castBBarUIController.castConnectingUIShow()
                castBBarUIController.setCastingStatusViewHide(false, true)
                FLog.d(TAG, "cast:videoSrc :" + videoData?.src)

                it.isSelected = true
                // Makes the next playCallBack seek the renderer to the local position once.
                isNeedSynchronized = true

                DLNACastHandlerHelper.getDLNACastHandler().cast(it.device, CastVideo(VideoPath, videoData?.name
                        ?: "Video"))

                // castingDev is kept in the companion object, so it outlives this instance; list
                // rebuilds mark the row with this id as selected.
                castingDev = it.device
                this@CastPopupUIController.dismissPopup()
            })

            mAdapter.register(CastTitleItem::class.java, CastTitleItemViewBinder())
            mAdapter.setItems(devicesUIItems)

            it.adapter = mAdapter
            initListData()
        }
    }

    /**
     * The view is inflated and passed through iniView before setView so the list is found and
     * bound. true gives the bottom style and layout; false gives the right-side sheet.
     */
    private fun createVerticalBottomSheet(isBottom: Boolean = true) {

        bottomVSheet = if (isBottom) {
            val builder = BottomSheet.Builder(context, R.style.FinAppletTheme_BottomSheet_Cast)
            val view = LayoutInflater.from(context).inflate(R.layout.fin_applet_cast_v_bottom_popup_window, null)
            iniView(view)

            builder.setView(view)
            builder.enableDrag(false)
            builder.create()
        } else {
            val builder = BottomSheet.Builder(context, R.style.FinAppletTheme_RightSheet_Cast)
            val view = LayoutInflater.from(context).inflate(R.layout.fin_applet_cast_v_right_popup_window, null)
            iniView(view)
            builder.isRight(true)
            builder.enableDrag(false)
            builder.setView(view)
            builder.create()
        }

    }

    /**
     * Replaced by each createVerticalBottomSheet call; while null, showing and dismissing do
     * nothing.
     */
    private var bottomVSheet: BottomSheet? = null


    private fun dismissBottomSheet() {

        // Closes through onBackPressed. onPopupHide fires whenever a sheet exists, whether or not
        // it was showing.
        bottomVSheet?.let {

            it.onBackPressed()

            actionListener?.onPopupHide()
        }
    }

    private fun dismissPopup() {
        dismissBottomSheet()
    }


    /**
     * Network URLs pass through unchanged. Other sources go through appConfig.getLocalFile to an
     * absolute path, giving "" when appConfig is null (context not a FinAppHomeActivity) or no
     * file comes back. Relies on videoData being set by createDevicesPopup.
     */
    private val VideoPath: String
        get() {
            return if (AppletTextUtils.isNetworkUrl(videoData?.src)) {
                videoData!!.src
            } else {
                val file = if (appConfig != null) appConfig!!.getLocalFile(context, videoData!!.src) else null
                file?.absolutePath ?: ""
            }
        }

    /**
     * Must run before showPopup, since it creates the sheet. Removing endRunnable before reposting
     * keeps at most one pending and restarts the 10000 ms window.
     */
    fun createDevicesPopup(isBottom: Boolean = true, videoData: VideoData) {
        this.isBottom = isBottom
        this.videoData = videoData
        createVerticalBottomSheet(isBottom)
        MainThreadHandler.getHandler().removeCallbacks(endRunnable)
        MainThreadHandler.getHandler().postDelayed(endRunnable, 10000L)
    }

    /**
     * Listeners are registered before bindCastService so callbacks raised by binding already have
     * a target; appConfig stays null outside FinAppHomeActivity.
     */
    fun init() {
        FLog.d(TAG, "init  " + this.hashCode())
        (context as? FinAppHomeActivity)?.let {
            appConfig = it.mAppConfig
            it.lifecycleRegistry.addObserver(this)
        }
        DLNACastHandlerHelper.getDLNACastHandler().init(context)
        DLNACastHandlerHelper.getDLNACastHandler().registerDeviceListener(this)
        DLNACastHandlerHelper.getDLNACastHandler().registerActionCallbacks(object : DLNACastEventListener {
            override fun onFailed(errMsg: String) {
                castBBarUIController.castFailedUIShow()
                FLog.d(TAG, "DLNACastEventListener  src:${videoData?.src}.u onFailed : $errMsg")
            }

            override fun onSuccess(result: String) {
                FLog.d(TAG, "DLNACastEventListener onSuccess : $result")
                // Play is requested 300 ms after the cast succeeds rather than at once.
                MainThreadHandler.getHandler().postDelayed({
                    DLNACastHandlerHelper.getDLNACastHandler().play()
                }, 300L)

                val dev: CastMediaDevice? = castingDev
                if (null != dev) {
                    // The id is appended only when absent and written back to the preference, e.g.
                    // history [a] with device b gives [a, b], while casting to a again leaves it
                    // unchanged.
                    val localList = historyConnectedDeviceIds.toMutableList()
                    if (localList.contains(dev.id).not()) {
                        localList.add(dev.id)
                        historyConnectedDeviceIds = localList
                    }
                }

                castBBarUIController.castingUIShow()

                startTimer()
            }
        }, object : DLNAPauseEventListener {
            override fun onFailed(errMsg: String) {
                FLog.d(TAG, "DLNAPauseEventListener onFailed : $errMsg")
            }

            override fun onSuccess(result: Void?) {
                FLog.d(TAG, "DLNAPauseEventListener onSuccess : $result")
            }

        }, object : DLNAPlayEventListener {
            override fun onFailed(errMsg: String) {
                FLog.d(TAG, "DLNAPlayEventListener onFailed : $errMsg")
            }

            override fun onSuccess(result: Void?) {
                FLog.d(TAG, "DLNAPlayEventListener onSuccess : $result")
            }
        }, object : DLNASeekToEventListener {
            override fun onFailed(errMsg: String) {
                FLog.d(TAG, "DLNASeekToEventListener onFailed : $errMsg")
            }

            override fun onSuccess(result: Long?) {
                FLog.d(TAG, "DLNASeekToEventListener onSuccess : $result")
            }
        }, object : DLNAStopEventListener {
            override fun onFailed(errMsg: String) {
                FLog.d(TAG, "DLNAStopEventListener onFailed : $errMsg")

            }

            override fun onSuccess(result: Void?) {
                FLog.d(TAG, "DLNAStopEventListener onSuccess : $result")
            }

        })

        DLNACastHandlerHelper.getDLNACastHandler().bindCastService(context)
    }

    // 进度同步
    private val repeatListener = object : FinTimer.OnRepeatListener {

        // Each tick queries the renderer's position and mirrors it into the progress and buffer
        // bars.
        override fun onRepeatListener() {
            val event = DLNACastHandlerHelper.getCastAction()
            event.invoke(object : DLNAActionCallback.GetPositionInfo {
                override fun onFailed(errMsg: String) {

                }

                override fun onSuccess(result: GetPositionInfoVO) {
                    FLog.d(TAG, "DLNACastEventListener onPlayFinish ${result.relTime}")
                    castBBarUIController.updateProgressBar((result.relTime).toLong())

                    // The buffer bar runs 1000 ahead of progress, e.g. relTime 4000 gives progress
                    // 4000 and buffer 5000.
                    castBBarUIController.updateBufferBar((result.relTime + 1000).toLong())

                    val trackDuration = result.trackDuration
                    trackDuration?.let {
                        // Position equal to track duration counts as playback end. The non-zero
                        // check stops a renderer reporting 0 and 0 before playback from ending the
                        // session.
                        if ((result.relTime.toInt() != 0) && (result.relTime == it)) {
                            castBBarUIController.onCastStop()


                            finTimer.stop()
                        }
                    }
                }

            })
        }
    }

    fun removeCastObserver() {
        (context as? FinAppHomeActivity)?.let {
            it.lifecycleRegistry.removeObserver(this)
        }
    }

    private var appConfig: AppConfig? = null

    /**
     * Finds the list and wires the close and tips clicks; configView runs last, once
     * rv_fin_cast_devices is set.
     */
    private fun iniView(view: View) {

        rv_fin_cast_devices = view.findViewById(R.id.rv_fin_cast_devices)

        view.findViewById<View>(R.id.iv_fin_cast_close).setOnClickListener {
            this@CastPopupUIController.dismissPopup()
        }

        view.findViewById<View>(R.id.tv_fin_cast_title_tips).setOnClickListener {

            // The right-side sheet is closed before the tips page opens; the bottom sheet stays
            // open.
            if (!isBottom) {
                this@CastPopupUIController.dismissPopup()
            }
            WebViewActivity.start(context, CAST_TIPS_PATH, context.getString(R.string.fin_applet_cast_pop_control_tips), appId = (context as? FinAppHomeActivity)?.getAppId())
        }

        configView()
    }

    /**
     * First fill while the search runs: "can connect" titles carry isLoading true, and an empty
     * device list yields a single loading title.
     */
    private fun initListData() {
        devicesUIItems.clear()
        if (devices.isEmpty()) {
            val item: CharSequence = context.getString(R.string.fin_applet_cast_pop_item_title_can_connect)
            devicesUIItems.add(CastTitleItem(item, isLoading = true))
        } else {
            val groupDevice = groupDevice()
            // groupBy leaves out keys with no members, hence the emptyList fallbacks. With a
            // non-empty device list each device lands in exactly one group, so one of the three
            // branches below always runs.
            val nearList: List<CastMediaDevice> = groupDevice[IS_CONNECTED_KEY]
                    ?: emptyList()
            val connectList: List<CastMediaDevice> = groupDevice[CAN_CONNECT_KEY]
                    ?: emptyList()
            if (nearList.isEmpty() && connectList.isNotEmpty()) {
                var item: CharSequence = context.getString(R.string.fin_applet_cast_pop_item_title_can_connect)
                devicesUIItems.add(CastTitleItem(item, isLoading = true))
                for (castMediaDevice in connectList) {
                    devicesUIItems.add(CastDeviceItem(castMediaDevice.name, castMediaDevice))
                }
            }
            if (nearList.isNotEmpty() && connectList.isEmpty()) {
                var item: CharSequence = context.getString(R.string.fin_applet_cast_pop_item_title_near_connected)
                devicesUIItems.add(CastTitleItem(item, isLoading = false))
                for (castMediaDevice in nearList) {
                    devicesUIItems.add(CastDeviceItem(castMediaDevice.name, castMediaDevice, castingDev?.id == castMediaDevice.id))
                }
                item = context.getString(R.string.fin_applet_cast_pop_item_title_can_connect_other)
                devicesUIItems.add(CastTitleItem(item,  true))
            }
            if (nearList.isNotEmpty() && connectList.isNotEmpty()) {
                var item: CharSequence = context.getString(R.string.fin_applet_cast_pop_item_title_near_connected)
                devicesUIItems.add(CastTitleItem(item, isLoading = false))
                for (castMediaDevice in nearList) {
                    devicesUIItems.add(CastDeviceItem(castMediaDevice.name, castMediaDevice, castingDev?.id == castMediaDevice.id))
                }
                item = context.getString(R.string.fin_applet_cast_pop_item_title_can_connect_other)
                devicesUIItems.add(CastTitleItem(item,  true))

                for (castMediaDevice in connectList) {
                    devicesUIItems.add(CastDeviceItem(castMediaDevice.name, castMediaDevice))
                }
            }
        }
        mAdapter.notifyDataSetChanged()
    }

    /**
     * Later fill after the search window or a device change: same grouping as initListData, but no
     * title is loading, an empty list says no devices, and near-only lists end with a "no other
     * device" title. Skipped while the list isn't attached.
     */
    private fun prepareData() {
        if (this.isPopupShowing().not()) return
        devicesUIItems.clear()
        if (devices.isEmpty()) {
            var item: CharSequence = context.getString(R.string.fin_applet_cast_pop_item_title_no_dev_to_con)
            devicesUIItems.add(CastTitleItem(item, isLoading = false))
        } else {
            val groupDevice = groupDevice()
            val nearList: List<CastMediaDevice> = groupDevice[IS_CONNECTED_KEY]
                    ?: emptyList()
            val connectList: List<CastMediaDevice> = groupDevice[CAN_CONNECT_KEY]
                    ?: emptyList()
            if (nearList.isEmpty() && connectList.isNotEmpty()) {
                var item: CharSequence = context.getString(R.string.fin_applet_cast_pop_item_title_can_connect)
                devicesUIItems.add(CastTitleItem(item, isLoading = false))
                for (castMediaDevice in connectList) {
                    devicesUIItems.add(CastDeviceItem(castMediaDevice.name, castMediaDevice))
                }
            }
            if (nearList.isNotEmpty() && connectList.isEmpty()) {
                var item: CharSequence = context.getString(R.string.fin_applet_cast_pop_item_title_near_connected)
                devicesUIItems.add(CastTitleItem(item, isLoading = false))
                for (castMediaDevice in nearList) {
                    devicesUIItems.add(CastDeviceItem(castMediaDevice.name, castMediaDevice, castingDev?.id == castMediaDevice.id))
                }

                item = context.getString(R.string.fin_applet_cast_pop_item_title_no_other_dev)
                devicesUIItems.add(CastTitleItem(item,  false))
            }
            if (nearList.isNotEmpty() && connectList.isNotEmpty()) {
                var item: CharSequence = context.getString(R.string.fin_applet_cast_pop_item_title_near_connected)
                devicesUIItems.add(CastTitleItem(item, isLoading = false))
                for (castMediaDevice in nearList) {
                    devicesUIItems.add(CastDeviceItem(castMediaDevice.name, castMediaDevice, castingDev?.id == castMediaDevice.id))
                }
                item = context.getString(R.string.fin_applet_cast_pop_item_title_can_connect_other)
                devicesUIItems.add(CastTitleItem(item,  false))

                for (castMediaDevice in connectList) {
                    devicesUIItems.add(CastDeviceItem(castMediaDevice.name, castMediaDevice))
                }
            }
        }
        mAdapter.notifyDataSetChanged()

    }

    /**
     * Example: history [a] and devices a, b, c give near [a] and can-connect [b, c].
     */
    private fun groupDevice(): Map<String, List<CastMediaDevice>> {
        return devices.groupBy {
            if (historyConnectedDeviceIds.contains(it.id)) {
                IS_CONNECTED_KEY
            } else {
                CAN_CONNECT_KEY
            }
        }
    }

    private val IS_CONNECTED_KEY = "is_connected"
    private val CAN_CONNECT_KEY = "can_connect"

    override fun onDeviceAdded(device: CastMediaDevice) {
        FLog.d(TAG, "  " + this.hashCode() + "  onDeviceAdded  : " + device.name + "  {}  " + device.id + "  {}  " + device.deviceType + " ")

        // A new device cancels endRunnable, since prepareData below already replaces the loading
        // rows.
        if (!devices.contains(device) && device.deviceType == DEVICE_TYPE) {
            devices.add(device)
            MainThreadHandler.getHandler().removeCallbacks(endRunnable)
            prepareData()
        }
    }

    override fun onDeviceRemoved(device: CastMediaDevice) {
        FLog.d(TAG, "onDeviceRemoved:${device.name}")
        // Removal uses the device's equals, and the list is rebuilt only if devices held anything.
        if (!devices.isEmpty()) {
            devices.remove(device)
            prepareData()
        }
    }

    override fun onDeviceUpdated(device: CastMediaDevice) {
        FLog.d(TAG, "onDeviceUpdated:${device.name}")
    }


    /**
     * Releases the shared cast handler and detaches from the activity lifecycle.
     */
    override fun onDestroy() {
        FLog.d(TAG, "onDestroy")

        DLNACastHandlerHelper.getDLNACastHandler().release()
        removeCastObserver()
        super.onDestroy()
    }

    override fun onPause() {
        super.onPause()
        FLog.d(TAG, "onPause")
    }

    /**
     * Volatile because the row click sets it and the playback callback reads and clears it.
     */
    @Volatile
    private var isNeedSynchronized: Boolean = false

    /**
     * Seeks once per cast: position 5000 triggers seekTo(5000) and clears the flag, while 800
     * leaves it set so a later play callback tries again.
     */
    private fun startSynchronizePosition() {
        if (isNeedSynchronized) {
            videoData?.let {
                val relTime = Ext.orZero(it.position)
                if (relTime > 1000) {
                    DLNACastHandlerHelper.getDLNACastHandler().seekTo(relTime)
                    isNeedSynchronized = false
                }
            }
        }
    }


    @Synchronized
    private fun startTimer() {
        // Polls repeatListener with 1000L and -1. The timer is stopped in onStop, quitCast and at
        // track end, and restarted in onResume and after cast success.
        finTimer.start(1000L, -1, repeatListener)
    }

    /**
     * Restarts polling and rebinds the service that onStop unbound.
     */
    override fun onResume() {
        super.onResume()

        startTimer()

        FLog.d(TAG, "onResume")
        DLNACastHandlerHelper.getDLNACastHandler().bindCastService(context)
    }

    override fun onStart() {
        super.onStart()
        FLog.d(TAG, "onStart")
    }

    @Synchronized
    fun stopCallBack() {
        castBBarUIController.onCastStop()
    }

    @Synchronized
    fun playCallBack() {
        startSynchronizePosition()

        castBBarUIController.onCastPlay()
    }

    @Synchronized
    fun pauseCallBack() {
        castBBarUIController.onCastPause()
    }

    /**
     * Clears the shared castingDev so later rebuilds select no row, and stops position polling.
     */
    fun quitCast() {
        castingDev = null
        finTimer.stop()
    }

    /**
     * Keeps showPopup's delayed search to one per start/stop cycle; onStop resets it.
     */
    private var isSearching = false

    override fun onStop() {
        super.onStop()
        // A failed unbind is caught and logged so the timer still stops and isSearching still
        // resets.
        try {
            DLNACastHandlerHelper.getDLNACastHandler().unbindCastService(context)
        } catch (e: Exception) {
            e.printStackTrace()
            FLog.d(TAG, "onStop:" + e.message + " ")
        }
        FLog.d(TAG, "onStop")
        finTimer.stop()
        FLog.d(TAG, "stopTimer 2")

        isSearching = false
    }

    /**
     * Attachment of the list to a window stands for "popup visible"; false before any sheet
     * exists.
     */
    private fun isPopupShowing(): Boolean {
        return rv_fin_cast_devices?.isAttachedToWindow == true
    }

    fun setOnCastingUIActionListener(actionListener: CastingUIActionListener) {
        this.actionListener = actionListener
    }

    private fun showBottomSheet() {
        bottomVSheet?.let {

            // onPopupShow fires only when the sheet actually goes from hidden to shown.
            if (!it.isShowing()) {
                actionListener?.onPopupShow()
                it.show()
            }
        }
    }

    fun showPopup() {
        showBottomSheet()

        // The device search starts 1000 ms after the sheet is shown.
        MainThreadHandler.getHandler().postDelayed({

            if (isSearching.not()) {
                DLNACastHandlerHelper.getDLNACastHandler().searchDevice()
                FLog.d(TAG, "searchDevice")
                isSearching = true
            }
        }, 1000)
    }


    companion object {
        /**
         * Shared by every instance; set on a row click and cleared by quitCast.
         */
        internal var castingDev: CastMediaDevice? = null
    }
}
