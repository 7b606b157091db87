/*
 * OkHttp interceptor that replaces any User-Agent header with the application id, a slash and the
 * version name.
 */
package com.meldavan.container.ui

import com.meldavan.container.BuildConfig
import okhttp3.Interceptor
import okhttp3.Response

class UserAgentInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val userAgent = "${BuildConfig.APPLICATION_ID}/${BuildConfig.VERSION_NAME}"
        return chain.proceed(chain.request().newBuilder().header("User-Agent", userAgent).build())
    }
}
