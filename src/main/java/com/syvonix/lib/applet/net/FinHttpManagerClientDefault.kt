package com.syvonix.lib.applet.net

import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import com.syvonix.lib.applet.network.AppContextInterceptor
import com.syvonix.lib.applet.main.FinAppEnv
import com.syvonix.lib.applet.modules.ext.setCookieJar
import com.syvonix.lib.applet.modules.ext.sslSocketCompat
import java.util.concurrent.TimeUnit

/**
 * 配置OKhttpClient
 */
object FinHttpManagerClientDefault: () -> OkHttpClient {


    /**
     * Builds a fresh client on every call; the order sets interceptor order: logging first, then
     * the TLS compatibility setup, then the app-context interceptor.
     */
    override fun invoke(): OkHttpClient {
        val okHttpClientBuilder = OkHttpClient.Builder()

            .connectTimeout(100, TimeUnit.SECONDS)//设置超时
            .readTimeout(100, TimeUnit.SECONDS)
            .writeTimeout(100, TimeUnit.SECONDS)

        //日志拦截器
        val isDebugMode = try {  FinAppEnv.appContext?.finAppConfig?.isDebugMode ?: false } catch (e: Exception) { false }
        if (isDebugMode) {
            // Body-level logging only in debug mode, since it records full request and response
            // bodies.
            val httpLoggingInterceptor = HttpLoggingInterceptor()
                .setLevel(HttpLoggingInterceptor.Level.BODY)
            okHttpClientBuilder.addInterceptor(httpLoggingInterceptor)
        }

        okHttpClientBuilder.sslSocketCompat()

        // Without an app context the client is built with no app-context setup or interceptor.
        FinAppEnv.appContext?.let {
            okHttpClientBuilder.setCookieJar(it)
            // add app context interceptor
            okHttpClientBuilder.hostnameVerifier(AppContextInterceptor(it))
        }
        return okHttpClientBuilder.build()
    }

}
