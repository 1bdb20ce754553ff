/*
 * Provides an applet's key-value storage API on top of one private SharedPreferences file per app
 * and user. Each operation comes both as a callback variant and as a Sync variant that returns a
 * JSON string. Every call resolves the preference name first, then checks the JSON params, then
 * reads or writes through SharedPreferences. Set, remove and info calls update the shared
 * currentSize by measuring the whole store again, and clear resets it to zero. Set calls compare
 * the cached total against 10 MB and each entry against 1 MB before writing.
 */
package com.syvonix.lib.applet.api.storage

import android.content.Context
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.api.ApiListener
import com.syvonix.lib.applet.api.SyncApi
import com.syvonix.lib.applet.api.apiFail
import com.syvonix.lib.applet.api.apiOk
import com.syvonix.lib.applet.api.fail
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.modules.ext.orZero
import com.syvonix.lib.applet.modules.log.FLog
import java.io.File
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * 存储模块api接口相关功能实现
 */
class StorageModuleHandler(
    private val context: Context,
    private val syncApi: SyncApi,
    private val apiListener: ApiListener
) {

    private var cacheFile: File? = null
    /**
     * Measured once when the handler is built. After that, writes, removals, clears and info calls
     * keep it current, and the limit checks read this cached value instead of measuring again.
     */
    private var currentSize = calculateSize(getPreferenceName())


    /**
     * 缓存名由 appId 与 userId 组成，保证缓存数据隔离
     */
    private fun getPreferenceName() = String.format(
        "%s",
        apiListener.appConfig.appId + (apiListener.appContext.finAppConfig.userId ?: "")
    )


    /**
     * Removes every entry in this app-and-user file and deletes cacheFile if one is set.
     * currentSize is set to zero directly rather than measured, because the store is now empty.
     */
    fun clearStorage(event: String): String {
        val editor = context.getSharedPreferences(getPreferenceName(), Context.MODE_PRIVATE).edit()
        editor.clear().apply()
        cacheFile?.delete()
        currentSize = 0
        return syncApi.getSuccessRes(event).toString()
    }

    /**
     * Same steps as the string-returning overload, but the callback receives null on success
     * instead of a response string.
     */
    fun clearStorage(event: String, callback: ICallback) {
        val editor = context.getSharedPreferences(getPreferenceName(), Context.MODE_PRIVATE).edit()
        editor.clear().apply()
        cacheFile?.delete()
        currentSize = 0
        callback.onSuccess(null)
    }

    /**
     * Validates in two passes. The first pass rejects the whole batch before anything is written
     * if any object item has a blank key, and both passes skip items that are not JSON objects.
     * The second pass writes item by item, so when an item has no data or is too large, the items
     * before it are already stored when the call fails.
     */
    fun batchSetStorage(event: String, params: JSONObject, callback: ICallback) {
        FLog.d(TAG, "batchSetStorage event=$event params=$params")
        if (getPreferenceName().isBlank()) {
            callback.onFail(apiFail(event, "mPreferenceName is ${getPreferenceName()}"))
            return
        }
        // 全部数据上限 10MB
        if (currentSize >= 10485760) {
            callback.onFail(apiFail(event, context.getString(R.string.fin_applet_all_data_max_ten_mb)))
            return
        }
        // Items come from params.data, and each is expected to look like {key, data}.
        val jsonArray = params.optJSONArray("data")
        if (jsonArray == null || jsonArray.length() == 0) {
            callback.onFail(apiFail(event, "data is null or empty"))
            return
        }
        for (i in 0 until jsonArray.length()) {
            val obj = jsonArray.optJSONObject(i) ?: continue
            val key = obj.optString("key")
            if (key.isBlank()) {
                callback.onFail(apiFail(event, "internal error set DB data fail"))
                return
            }
        }
        val sharedPreferences = context.getSharedPreferences(getPreferenceName(), Context.MODE_PRIVATE)
        for (i in 0 until jsonArray.length()) {
            val obj = jsonArray.optJSONObject(i) ?: continue
            val key = obj.optString("key")
            if (key.isBlank()) {
                callback.onFail(apiFail(event, "internal error set DB data fail"))
                return
            }
            val data = obj.opt("data") ?: run {
                callback.onFail(apiFail(event, "value is null"))
                return
            }
            // The size covers the key plus the data's string form, encoded as UTF-16 with a 2-byte
            // byte-order mark. For example, key "a" with data "bc" gives 2 + 3*2 = 8 bytes, so
            // 1048576 bytes allows about 524287 characters of key and data together.
            val dataBytes = (key + data).toByteArray(Charsets.UTF_16)
            val dataSize = dataBytes.size
            // 单个 key 上限 1MB
            if (dataSize > 1048576) {
                val errMsg = context.getString(R.string.fin_applet_single_key_max_one_mb)
                callback.onFail(apiFail(event, errMsg))
                return
            }
            // apply() updates the in-memory map at once and writes to disk later, so calculateSize
            // on the next line already sees the new entry. Numbers, booleans and nested objects
            // are stored as their string form.
            sharedPreferences.edit().putString(key, data.toString()).apply()
            currentSize = calculateSize(getPreferenceName())
        }
        callback.onSuccess(null)
    }

    /**
     * Follows batchSetStorage step for step, including the two passes and the partial writes, but
     * returns syncApi's failure or success string instead of calling a callback.
     */
    fun batchSetStorageSync(event: String, params: JSONObject): String {
        FLog.d(TAG, "batchSetStorageSync event=$event params=$params")
        if (getPreferenceName().isBlank()) {
            return syncApi.getFailureRes(event, "mPreferenceName is ${getPreferenceName()}")
        }
        // 全部数据上限 10MB
        if (currentSize >= 10485760) {
            return syncApi.getFailureRes(event, context.getString(R.string.fin_applet_all_data_max_ten_mb))
        }
        val jsonArray = params.optJSONArray("data")
        if (jsonArray == null || jsonArray.length() == 0) {
            return syncApi.getFailureRes(event, "data is null or empty")
        }
        for (i in 0 until jsonArray.length()) {
            val obj = jsonArray.optJSONObject(i) ?: continue
            val key = obj.optString("key")
            if (key.isBlank()) {
                return syncApi.getFailureRes(event, "internal error set DB data fail")
            }
        }
        val sharedPreferences = context.getSharedPreferences(getPreferenceName(), Context.MODE_PRIVATE)
        for (i in 0 until jsonArray.length()) {
            val obj = jsonArray.optJSONObject(i) ?: continue
            val key = obj.optString("key")
            if (key.isBlank()) {
                return syncApi.getFailureRes(event, "internal error set DB data fail")
            }
            val data = obj.opt("data") ?: run {
                return syncApi.getFailureRes(event, "value is null")
            }
            val dataBytes = (key + data).toByteArray(Charsets.UTF_16)
            val dataSize = dataBytes.size
            // 单个 key 上限 1MB
            if (dataSize > 1048576) {
                val errMsg = context.getString(R.string.fin_applet_single_key_max_one_mb)
                return syncApi.getFailureRes(event, errMsg)
            }
            sharedPreferences.edit().putString(key, data.toString()).apply()
            currentSize = calculateSize(getPreferenceName())
        }
        return syncApi.getSuccessRes(event).toString()
    }

    /**
     * Single-key version of batchSetStorage. A blank preference name or missing data calls onFail
     * with no payload, while a limit failure builds an errMsg of the form "event:fail" followed by
     * the localized message.
     */
    fun setStorage(event: String, params: JSONObject, callback: ICallback) {
        if (getPreferenceName().isBlank()) {
            callback.onFail()
            return
        }
        // 全部数据上限 10MB
        if (currentSize >= 10485760) {
            callback.onFail(
                JSONObject().put(
                    "errMsg",
                    "$event:fail ${context.getString(R.string.fin_applet_all_data_max_ten_mb)}"
                )
            )
            return
        }
        val key = params.optString("key")
        if (key.isBlank()) {
            callback.fail("key is empty")
            return
        }
        // opt returns null only when data is absent. An explicit JSON null arrives as
        // JSONObject.NULL and is stored as its string form.
        val data = params.opt("data") ?: run {
            callback.onFail()
            return
        }
        val dataBytes = (key + data).toByteArray(Charsets.UTF_16)
        val dataSize = dataBytes.size
        FLog.d(TAG, "setStorage dataSize : $dataSize")
        // 单个 key 上限 1MB
        if (dataSize > 1048576) {
            callback.onFail(
                JSONObject().put(
                    "errMsg",
                    "$event:fail ${context.getString(R.string.fin_applet_single_key_max_one_mb)}"
                )
            )
            return
        }
        // Every value is saved as a string whatever its JSON type was, which is why the getters
        // always report dataType String.
        context.getSharedPreferences(getPreferenceName(), Context.MODE_PRIVATE).edit().putString(key, data.toString())
            .apply()
        // Measures the whole store again after the write, so the next set call checks the 10 MB
        // total against the updated size.
        currentSize = calculateSize(getPreferenceName())
        FLog.d(TAG, "setStorage mCurSize : $currentSize")
        callback.onSuccess(null)
    }

    /**
     * Same checks and write as setStorage, with each failure returned as a syncApi failure string
     * that carries a message.
     */
    fun setStorageSync(event: String, params: JSONObject): String {
        if (getPreferenceName().isBlank()) {
            return syncApi.getFailureRes(event, "mPreferenceName is ${getPreferenceName()}")
        }
        // 全部数据上限 10MB
        if (currentSize >= 10485760) {
            return syncApi.getFailureRes(event, context.getString(R.string.fin_applet_all_data_max_ten_mb))
        }
        val key = params.optString("key")
        if (key.isBlank()) {
            return syncApi.getFailureRes(event, "key is $key")
        }
        val data = params.opt("data") ?: run {
            return syncApi.getFailureRes(event, "data is null")
        }

        val dataBytes = (key + data).toByteArray(Charsets.UTF_16)
        val dataSize = dataBytes.size
        FLog.d(TAG, "setStorage dataSize : $dataSize")
        // 单个 key 上限 1MB
        if (dataSize > 1048576) {
            return syncApi.getFailureRes(event, context.getString(R.string.fin_applet_single_key_max_one_mb))
        }
        context.getSharedPreferences(getPreferenceName(), Context.MODE_PRIVATE).edit().putString(key, data.toString())
            .apply()
        currentSize = calculateSize(getPreferenceName())
        FLog.d(TAG, "setStorageSync mCurSize : $currentSize")
        return syncApi.getSuccessRes(event).toString()
    }

    /**
     * Answers with dataList, which has one slot per requested key in the same order: the stored
     * string, or null where the key is absent. For example, keyList [a, x] with only a stored
     * gives [valueOfA, null]. A blank key fails the whole request, and any Throwable becomes a
     * failure carrying its message.
     */
    fun batchGetStorage(event: String, params: JSONObject, callback: ICallback) {
        FLog.d(TAG, "batchGetStorageSync event=$event params=$params")
        if (getPreferenceName().isBlank()) {
            callback.onFail(apiFail("mPreferenceName is ${getPreferenceName()}"))
            return
        }
        try {
            val sp = context.getSharedPreferences(getPreferenceName(), Context.MODE_PRIVATE)
            val keys = params.optJSONArray("keyList")
            // Only a missing or non-array keyList fails here. An empty array passes and produces
            // an empty dataList.
            if (keys == null) {
                callback.onFail(apiFail(event, "empty keys"))
                return
            }
            val json = JSONArray()
            for (j in 0 until keys.length()) {
                val key = keys.optString(j)
                if (key.isBlank()) {
                    callback.onFail(apiFail(event, "key is $key"))
                    return
                }
                if (sp.contains(key)) {
                    json.put(sp.getString(key, ""))
                } else {
                    json.put(null)
                }
            }
            val res = apiOk(event).put("dataList", json)
            callback.onSuccess(res)
        } catch (t: Throwable) {
            t.printStackTrace()
            callback.onFail(apiFail(event, t.localizedMessage ?: ""))
        }
    }

    /**
     * Same lookup as batchGetStorage, except the keys are read from params.data and the values are
     * returned under data, not keyList and dataList.
     */
    fun batchGetStorageSync(event: String, params: JSONObject): String {
        FLog.d(TAG, "batchGetStorageSync event=$event params=$params")
        if (getPreferenceName().isBlank()) {
            return syncApi.getFailureRes(event, "mPreferenceName is ${getPreferenceName()}")
        }
        return try {
            val sp = context.getSharedPreferences(getPreferenceName(), Context.MODE_PRIVATE)
            val keys = params.optJSONArray("data")
            if (keys == null) {
                return syncApi.getFailureRes(event, "empty keys")
            }
            val json = JSONArray()
            for (j in 0 until keys.length()) {
                val key = keys.optString(j)
                if (key.isBlank()) {
                    return syncApi.getFailureRes(event, "key is $key")
                }
                if (sp.contains(key)) {
                    json.put(sp.getString(key, ""))
                } else {
                    json.put(null)
                }
            }
            val res = syncApi.getSuccessRes(event).put("data", json)
            res.toString()
        } catch (t: Throwable) {
            t.printStackTrace()
            // localizedMessage may be null here, whereas the callback variant replaces null with
            // an empty string.
            syncApi.getFailureRes(event, t.localizedMessage)
        }
    }

    /**
     * Treats an absent key as a failure with "data not found" rather than returning an empty
     * value, so callers can tell a missing key from a stored empty string.
     */
    fun getStorage(event: String, params: JSONObject, callback: ICallback) {
        if (getPreferenceName().isBlank()) {
            callback.onFail()
            return
        }
        val key = params.optString("key")
        if (key.isBlank()) {
            callback.fail("key is empty")
            return
        }
        try {
            val sharedPreferences = context.getSharedPreferences(getPreferenceName(), Context.MODE_PRIVATE)
            if (!sharedPreferences.contains(key)) {
                val errMsg = "${event}:fail data not found"
                callback.onFail(JSONObject().put("errMsg", errMsg))
                return
            }
            // The "" default is never used on this path, because contains was checked just above.
            val data = sharedPreferences.getString(key, "")
            callback.onSuccess(JSONObject().put("data", data).put("dataType", "String"))
        } catch (e: JSONException) {
            FLog.e(TAG, "getStorage assemble result exception!")
            callback.onFail()
        }
    }

    /**
     * Same lookup as getStorage, but every failure, including a missing key, comes back as a
     * syncApi failure string with a message.
     */
    fun getStorageSync(event: String, params: JSONObject): String {
        if (getPreferenceName().isBlank()) {
            return syncApi.getFailureRes(event, "mPreferenceName is ${getPreferenceName()}")
        }
        val key = params.optString("key")
        if (key.isBlank()) {
            return syncApi.getFailureRes(event, "key is $key")
        }
        return try {
            val sharedPreferences = context.getSharedPreferences(getPreferenceName(), Context.MODE_PRIVATE)
            if (!sharedPreferences.contains(key)) {
                return syncApi.getFailureRes(event, "data not found")
            }
            val data = sharedPreferences.getString(key, "")
            syncApi.getSuccessRes(event)
                .put("data", data).put("dataType", "String")
                .toString()
        } catch (e: JSONException) {
            FLog.e(TAG, "getStorage assemble result exception!")
            syncApi.getFailureRes(event, e.localizedMessage)
        }
    }

    /**
     * Reads the old value before removing it so the result can return it under data. Removing an
     * absent key still succeeds and returns an empty string, because getString falls back to "".
     */
    fun removeStorage(event: String, params: JSONObject, callback: ICallback) {
        if (getPreferenceName().isBlank()) {
            callback.onFail()
            return
        }
        val key = params.optString("key")
        if (key.isBlank()) {
            callback.fail("key is empty")
            return
        }
        try {
            val sharedPreferences = context.getSharedPreferences(getPreferenceName(), Context.MODE_PRIVATE)
            val data = sharedPreferences.getString(key, "")
            sharedPreferences.edit().remove(key).apply()
            // A removal shrinks the store, so measuring again here lets later set calls get past
            // the 10 MB check.
            currentSize = calculateSize(getPreferenceName())
            callback.onSuccess(JSONObject().put("data", data))
        } catch (e: JSONException) {
            FLog.e(TAG, "removeStorage assemble result exception!")
            // The removal may already have been applied when the catch runs, so currentSize is
            // measured here too to stay in step with the file.
            currentSize = calculateSize(getPreferenceName())
            callback.onFail()
        }
    }

    /**
     * Follows removeStorage, returning the removed value or the error message as a syncApi string.
     */
    fun removeStorageSync(event: String, params: JSONObject): String {
        if (getPreferenceName().isBlank()) {
            return syncApi.getFailureRes(event, "mPreferenceName is ${getPreferenceName()}")
        }
        val key = params.optString("key")
        if (key.isBlank()) {
            return syncApi.getFailureRes(event, "key is $key")
        }
        return try {
            val sharedPreferences = context.getSharedPreferences(getPreferenceName(), Context.MODE_PRIVATE)
            val data = sharedPreferences.getString(key, "")
            sharedPreferences.edit().remove(key).apply()
            currentSize = calculateSize(getPreferenceName())
            FLog.d(TAG, "removeStorageSync mCurSize : $currentSize")
            syncApi.getSuccessRes(event).put("data", data).toString()
        } catch (e: JSONException) {
            FLog.e(TAG, "removeStorage assemble result exception!")
            currentSize = calculateSize(getPreferenceName())
            FLog.d(TAG, "removeStorageSync mCurSize : $currentSize")
            syncApi.getFailureRes(event, e.localizedMessage)
        }
    }

    /**
     * Lists all key names and measures the store again. currentSize is reported in whole KB by
     * integer division, so 5000 bytes reads as 4 and anything under 1024 bytes as 0, against a
     * fixed limitSize of 10240 KB, which is 10 MB.
     */
    fun getStorageInfo(event: String, callback: ICallback) {
        if (getPreferenceName().isBlank()) {
            callback.onFail()
            return
        }
        try {
            val sp = context.getSharedPreferences(getPreferenceName(), Context.MODE_PRIVATE)
            // The keys come from the map SharedPreferences returns, so their order in the array
            // follows that map, not the order they were saved in.
            val array = JSONArray(sp.all?.keys)
            val result = JSONObject()
            currentSize = calculateSize(getPreferenceName())
            // 单位 KB，上限 10MB
            result.put("keys", array).put("currentSize", currentSize / 1024)
                .put("limitSize", 10240)
            callback.onSuccess(result)
        } catch (e: JSONException) {
            FLog.e(TAG, "getStorageInfo assemble result exception!")
            callback.onFail()
        }
    }

    /**
     * Same report as getStorageInfo, returned as a syncApi success string with keys, currentSize
     * and limitSize added.
     */
    fun getStorageInfoSync(event: String): String {
        if (getPreferenceName().isBlank()) {
            return syncApi.getFailureRes(event, "mPreferenceName is ${getPreferenceName()}")
        }
        return try {
            val sp = context.getSharedPreferences(getPreferenceName(), Context.MODE_PRIVATE)
            val array = JSONArray(sp.all?.keys)
            currentSize = calculateSize(getPreferenceName())
            // 单位 KB，上限 10MB
            syncApi.getSuccessRes(event)
                .put("keys", array).put("currentSize", currentSize / 1024)
                .put("limitSize", 10240)
                .toString()
        } catch (e: JSONException) {
            FLog.e(TAG, "getStorageInfo assemble result exception!")
            syncApi.getFailureRes(event, e.localizedMessage)
        }
    }

    companion object {
        private const val TAG = "StorageModuleHandler"
    }

    /**
     * Estimates stored size by rendering the whole map with toString, such as {a=bc}, and counting
     * its UTF-16 bytes. That text includes braces, "=" and ", " separators plus a 2-byte
     * byte-order mark, so an empty store measures 6 bytes and totals run above the raw key and
     * value bytes. orZero turns a null chain into 0.
     */
    private fun calculateSize(preferenceName: String): Long {
        return (
            context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE).all?.toString()?.toByteArray(
                Charsets.UTF_16
            )?.size
        ).orZero().toLong()
    }


}
