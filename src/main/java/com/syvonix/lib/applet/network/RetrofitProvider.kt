/*
 * Holds two lazily built Retrofit clients, one for the v1 API path and one for v2, guarded by one
 * shared lock. reset clears both, so the next access rebuilds them from whatever app config is
 * current. Each client sends requests through StoreConfigInterceptor and then
 * GzipRequestInterceptor, with optional logging and the sslSocketCompat setup.
 */
package com.syvonix.lib.applet.network

import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.client.FinAppConfig
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import com.syvonix.lib.applet.main.FinAppEnv
import com.syvonix.lib.applet.modules.ext.addHttpLoggingInterceptor
import com.syvonix.lib.applet.modules.ext.orDefault
import com.syvonix.lib.applet.modules.ext.sslSocketCompat

import java.util.concurrent.TimeUnit

object RetrofitProvider {

    @Volatile
    private var v1Instance: Retrofit? = null

    @Volatile
    private var v2Instance: Retrofit? = null

    private val lock = Any()

    val retrofit: Retrofit
        get() = getV1Retrofit()

    val retrofitV2: Retrofit
        get() = getV2Retrofit()

    fun reset() {
        synchronized(lock) {
            v1Instance = null
            v2Instance = null
        }
    }

    /**
     * Double-checked locking: the volatile field gives a lock-free fast path, and the second read
     * under the lock makes sure concurrent first callers build only one instance.
     */
    private fun getV1Retrofit(): Retrofit {
        var result = v1Instance
        if (result != null) {
            return result
        }

        synchronized(lock) {
            result = v1Instance
            if (result != null) {
                return result!!
            }
            result = createRetrofit(false)
            v1Instance = result
            return result!!
        }
    }

    private fun getV2Retrofit(): Retrofit {
        var result = v2Instance
        if (result != null) {
            return result
        }

        synchronized(lock) {
            result = v2Instance
            if (result != null) {
                return result!!
            }
            result = createRetrofit(true)
            v2Instance = result
            return result!!
        }
    }

    /**
     * The config source depends on which process is running: the applet process uses FinAppEnv,
     * and any other process uses FinAppClient.
     */
    private fun getAppConfig(): FinAppConfig? {
        return if (FinAppEnv.isAppletProcess()) {
            FinAppEnv.finAppConfig
        } else {
            FinAppClient.finAppConfig
        }
    }


    private fun createRetrofit(isV2: Boolean): Retrofit {
        //超时时间均为30秒
        val builder = OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .addInterceptor(StoreConfigInterceptor())
                .addInterceptor(GzipRequestInterceptor())

        // If the config or its debug flag is null, logging is treated as off.
        val httpClient = getAppConfig()?.isDebugMode.let {
            builder.addHttpLoggingInterceptor(it ?: false)
        }.let {
            it.sslSocketCompat()
        }.build()

        return Retrofit.Builder()
                .client(httpClient)
                .baseUrl(getAppConfig()?.finStoreConfigs?.getOrNull(0)?.apiServer.orDefault("https://") + if (isV2) "/api/v2/mop/" else "/api/v1/mop/")
                .addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create())
                .build()
    }

}
