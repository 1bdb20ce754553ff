/*
 * Describes the extra data attached to an analytics event (hashed user id, page and referrer,
 * network type, duration, scene, sharing and clicked element). It is a Parcelable record that
 * toJson turns into JSON. Instances come from the companion factories. createExtInfo reads page
 * details from a PageView2 or leaves them null, while createExtShareInfo and
 * createExtElementClickInfo fill only share or click fields. Every factory sets distinct_id from
 * the MD5 of the configured user id and network_type from a display label. The config comes from
 * FinAppEnv inside the applet process and from FinAppClient otherwise. The Parcel constructor and
 * writeToParcel must keep the same field order.
 */
package com.syvonix.lib.applet.modules.report.model

import android.content.Context
import android.os.Parcel
import android.os.Parcelable
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.main.FinAppEnv
import com.syvonix.lib.applet.modules.common.NetworkUtils
import com.syvonix.lib.applet.modules.ext.AppletTextUtils
import com.syvonix.lib.applet.page.PageView2
import com.syvonix.lib.applet.utils.MD5Utils
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSerializer
import java.math.BigDecimal
import java.math.RoundingMode

/**
 * The snake_case property names become the JSON keys, since extGSon sets no field naming policy.
 */
data class ExtDataEventInfo(
    val distinct_id: String,// 用户标识符
    val referrer: String?,// 网页跳转前的URL地址
    val referrer_title: String?,// 跳转页面的title
    val title: String?,//当前页标题
    val url: String?,// 当前页面的URL地址
    val url_path: String?,// 当前页面路径
    val network_type: String, // 网络类型，枚举：WiFi，2G，3G，4G，5G
    val event_duration: Float?,// 事件持续时长
    val latest_scene: String?,// 来源场景值
    val scene: String?,// 场景值
    val share_depth: Int?,// 分享深度
    val share_method: String?,// 分享方式
    val element_id: String?,// 控件ID（ID，Name，路径等）
    val element_name: String?,// 控件名字
    val element_content: String?,// 控件内容
    val element_type: String?// 控件类型（如 tabbar，button等）
) : Parcelable {

    /**
     * Reads fields in exactly the order writeToParcel writes them. A null read for distinct_id or
     * network_type throws through !!. The nullable Float and Int are read back with readValue so a
     * written null stays null.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString()!!,
        parcel.readValue(Float::class.java.classLoader) as? Float,
        parcel.readString(),
        parcel.readString(),
        parcel.readValue(Int::class.java.classLoader) as? Int,
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString()
    )

    /**
     * Serializes with extGSon, so the output keeps characters such as < and = unescaped. Null
     * properties are left out of the output because Gson skips nulls by default.
     */
    fun toJson(): String {
        return extGSon.toJson(this)
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(distinct_id)
        parcel.writeString(referrer)
        parcel.writeString(referrer_title)
        parcel.writeString(title)
        parcel.writeString(url)
        parcel.writeString(url_path)
        parcel.writeString(network_type)
        // writeValue is used instead of writeFloat so a null duration can be written and read
        // back; the same holds for share_depth below.
        parcel.writeValue(event_duration)
        parcel.writeString(latest_scene)
        parcel.writeString(scene)
        parcel.writeValue(share_depth)
        parcel.writeString(share_method)
        parcel.writeString(element_id)
        parcel.writeString(element_name)
        parcel.writeString(element_content)
        parcel.writeString(element_type)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<ExtDataEventInfo> {
            override fun createFromParcel(parcel: Parcel): ExtDataEventInfo {
                return ExtDataEventInfo(parcel)
            }

            override fun newArray(size: Int): Array<ExtDataEventInfo?> {
                return arrayOfNulls(size)
            }
        }

        /**
         * Returns the MD5 hash of the user id, or an empty string when the id is null or empty, so
         * distinct_id carries the hash and not the raw id.
         */
        private fun getDistinctId(): String {
            // Outside the applet process FinAppClient.finAppConfig may be null, and the safe call
            // then gives a null id and so the empty result.
            val userId = if (FinAppEnv.isAppletProcess()) {
                FinAppEnv.finAppConfig.userId
            } else {
                FinAppClient.finAppConfig?.userId
            }
            return if (userId.isNullOrEmpty()) "" else MD5Utils.getMD5String(userId)
        }

        /**
         * When pageView is given, its own context is used and the context argument is ignored.
         * Without a pageView only duration, scene and share depth are carried, with every page
         * field null. In both cases latest_scene, share_method and the element fields are null.
         */
        fun createExtInfo(
            context: Context? = null,
            pageView: PageView2? = null,
            eventDuration: Float? = null,
            scene: String? = null,
            shareDepth: Int? = null
        ): ExtDataEventInfo {
            return if (pageView != null) {
                val page = pageView.page
                val referrer = page.referrer
                // The safe call lets a page with no referrer pass null here instead of throwing.
                val referrerUrl = AppletTextUtils.normalizeUrl(referrer?.getUrl())
                val referrerTitle = referrer?.getTitle()
                val title = page.getNavigationBarTitle(pageView.path)
                val url = AppletTextUtils.normalizeUrl(pageView.path)
                // url_path is derived from the same normalized path that produced url.
                val urlPath = AppletTextUtils.toUrlPath(
                    AppletTextUtils.normalizeUrl(pageView.path)
                )
                create(
                    pageView.context,
                    referrerUrl, referrerTitle,
                    title,
                    url, urlPath,
                    eventDuration,
                    scene,
                    shareDepth
                )
            } else {
                empty(context, eventDuration, scene, shareDepth)
            }
        }

        /**
         * Unlike the other factories, latest_scene is an empty string rather than null, so it
         * still appears in the JSON. share_method is always this fixed label. Every page field and
         * the duration stay null.
         */
        fun createExtShareInfo(
            context: Context,
            scene: String,
            shareDepth: Int
        ): ExtDataEventInfo {

            return ExtDataEventInfo(
                distinct_id = getDistinctId(),
                referrer = null,
                referrer_title = null,
                title = null,
                url = null,
                url_path = null,
                network_type = getNetTypeByContext(context),
                event_duration = null,
                latest_scene = "",
                scene = scene,
                share_depth = shareDepth,
                share_method = "转发消息卡片",
                element_id = null,
                element_name = null,
                element_content = null,
                element_type = null
            )

        }

        /**
         * All four element fields and both scene values come from the caller. Page fields,
         * duration, share depth and share method stay null.
         */
        fun createExtElementClickInfo(
            context: Context,
            latestScene: String,
            scene: String,
            elementId: String,
            elementName: String,
            elementContent: String,
            elementType: String
        ): ExtDataEventInfo {
            return ExtDataEventInfo(
                distinct_id = getDistinctId(),
                referrer = null,
                referrer_title = null,
                title = null,
                url = null,
                url_path = null,
                network_type = getNetTypeByContext(context),
                event_duration = null,
                latest_scene = latestScene,
                scene = scene,
                share_depth = null,
                share_method = null,
                element_id = elementId,
                element_name = elementName,
                element_content = elementContent,
                element_type = elementType
            )
        }

        /**
         * Shared builder behind createExtInfo and empty. latest_scene, share_method and every
         * element_ field are always null here.
         */
        private fun create(
            context: Context?,
            referrer: String?,
            referrerTitle: String?,
            title: String?,
            url: String?,
            urlPath: String?,
            eventDuration: Float?,
            scene: String?,
            shareDepth: Int?
        ): ExtDataEventInfo {
            return ExtDataEventInfo(
                distinct_id = getDistinctId(),
                referrer = referrer,
                referrer_title = referrerTitle,
                title = title,
                url = url,
                url_path = urlPath,
                event_duration = eventDuration,
                network_type = getNetTypeByContext(context),
                scene = scene,
                share_depth = shareDepth,
                element_content = null,
                element_id = null,
                latest_scene = null,
                share_method = null,
                element_name = null,
                element_type = null
            )
        }

        /**
         * Same as create with all five page fields null; a null context falls through to
         * getContext inside getNetTypeByContext.
         */
        private fun empty(
            context: Context? = null,
            eventDuration: Float? = null,
            scene: String? = null,
            shareDepth: Int? = null
        ) = create(
            context,
            null,
            null,
            null,
            null,
            null,
            eventDuration,
            scene,
            shareDepth
        )

        /**
         * Inside the applet process this is the current applet activity, elsewhere the client
         * application. The result may be null.
         */
        private fun getContext(): Context? {
            return if (FinAppEnv.isAppletProcess()) {
                FinAppEnv.appletActivity
            } else {
                FinAppClient.application
            }
        }

        /**
         * Maps the lower-case codes from NetworkUtils to the labels network_type uses, e.g. "4g"
         * becomes "4G". Any other code, and a missing context, give an empty string.
         */
        private fun getNetTypeByContext(context: Context?): String {
            val _context = context ?: getContext()
            return if (_context == null) {
                ""
            } else {
                when (NetworkUtils.getNetworkType(_context)) {
                    "wifi" -> "WiFi"
                    "2g" -> "2G"
                    "3g" -> "3G"
                    "4g" -> "4G"
                    "5g" -> "5G"
                    else -> ""
                }
            }
        }

        /**
         * Built once, on first use. It is lenient and has HTML escaping turned off, so titles and
         * URLs keep characters such as & and < as written. A custom serializer is registered for
         * Float::class.java.
         */
        internal val extGSon: Gson by lazy {
            GsonBuilder()
                .setLenient()
                .disableHtmlEscaping()
                .registerTypeAdapter(
                    Float::class.java,
                    JsonSerializer<Float> { src: Float?, _, _ ->
                        if (src != null) {
                            val rounding = RoundingMode.HALF_UP
                            // The float is widened to double and rounded half up to two decimals,
                            // e.g. 1.125f gives 1.13 and 2.5f gives 2.50.
                            val decimal = BigDecimal(src.toDouble()).setScale(2, rounding)
                            // Whole numbers are written without a fraction part
                            if (decimal.setScale(0, rounding) == decimal.setScale(2, rounding))
                                return@JsonSerializer JsonPrimitive(decimal.setScale(0, rounding))
                            // Written as a numeric JSON primitive that keeps the two-decimal
                            // scale, so 2.5f is emitted as 2.50.
                            JsonPrimitive(decimal)
                        } else {
                            null
                        }
                    })
                .create()
        }
    }
}
