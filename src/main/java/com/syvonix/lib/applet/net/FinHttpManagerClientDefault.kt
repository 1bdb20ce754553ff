package com.syvonix.lib.applet.net

import com.syvonix.lib.applet.f.d.x
import com.syvonix.lib.applet.f.d.j0.a
import com.syvonix.lib.applet.interceptor.AppContextInterceptor
import com.syvonix.lib.applet.main.FinAppEnv
import com.syvonix.lib.applet.modules.ext.setupAppContext
import com.syvonix.lib.applet.modules.ext.setupHttpClient
import java.util.concurrent.TimeUnit

/**
 * 配置OKhttpClient
 */
object FinHttpManagerClientDefault: () -> x {


    /**
     * Builds a fresh client on every call; the order sets interceptor order: logging first, then
     * whatever setupHttpClient adds, then the app-context interceptor.
     */
    override fun invoke(): x {
        val okHttpClientBuilder = x.b()

            .a(100, TimeUnit.SECONDS)//设置超时
            .c(100, TimeUnit.SECONDS)
            .d(100, TimeUnit.SECONDS)

        //日志拦截器
        val isDebugMode = try {  FinAppEnv.appContext?.finAppConfig?.isDebugMode ?: false } catch (e: Exception) { false }
        if (isDebugMode) {
            // Body-level logging only in debug mode, since it records full request and response
            // bodies.
            val httpLoggingInterceptor = a()
                .a(a.a.BODY)
            okHttpClientBuilder.a(httpLoggingInterceptor)
        }

        setupHttpClient(okHttpClientBuilder)

        // Without an app context the client is built with no app-context setup or interceptor.
        FinAppEnv.appContext?.let {
            setupAppContext(okHttpClientBuilder, it)
            // add app context interceptor
            okHttpClientBuilder.a(AppContextInterceptor(it))
        }
        return okHttpClientBuilder.a()
    }

}
