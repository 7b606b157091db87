/*
 * Robolectric tests for ContainerViewModel against a local server, checking the LiveData it posts,
 * the keys it writes to the disk cache named cache, and the requests it sends. Each test seeds the
 * cache with the URLs to call and calls one method. It then waits with idleUntil for a LiveData
 * value or cache entry, because answers arrive from other threads.
 */
package com.meldavan.container.ui

import com.blankj.utilcode.util.CacheDiskUtils
import com.meldavan.container.BuildConfig
import com.meldavan.container.bean.CheckUpdateBean
import com.meldavan.container.base
import com.meldavan.container.idleUntil
import com.meldavan.container.localServer
import com.meldavan.container.serve
import okhttp3.mockwebserver.MockResponse
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ContainerViewModelTest {
    private val server = localServer()
    private val cache = CacheDiskUtils.getInstance("cache")
    /**
     * Built directly, with no ViewModelProvider or owner.
     */
    private val viewModel = ContainerViewModel()
    private val base = server.base

    @After
    fun tearDown() = server.shutdown()

    @Test
    fun checkVersionPostsTheBeanAndCachesItsApis() {
        // Two h5 and two backup URLs, so the joined cache form can be checked.
        val bean = """{"h5_api":["$base/a","$base/b"],"backup_api":["$base/c","$base/d"],"chatUrl":"$base/chat","chatImgUrl":"$base/img","version_num":508}"""
        server.serve("/api/download" to MockResponse().setBody("""{"code":200,"data":$bean}"""))
        cache.put("update_api", "$base/api/download")

        viewModel.checkVersion()
        idleUntil { viewModel.checkVersion.value != null }

        assertEquals(CheckUpdateBean(listOf("$base/a", "$base/b"), listOf("$base/c", "$base/d"), "$base/chat", "$base/img", version_num = 508), viewModel.checkVersion.value)
        // Lists are cached joined with a comma and a space, the chat and img URLs go under
        // chat_api and img_api, and update_api keeps its value.
        assertEquals(
            listOf("$base/a, $base/b", "$base/c, $base/d", "$base/chat", "$base/img", "$base/api/download"),
            listOf("h5_api", "backup_api", "chat_api", "img_api", "update_api").map { cache.getString(it) }
        )
    }

    @Test
    fun checkVersionWithAnotherCodeCachesTheFirstAnsweringBackupApi() {
        // A code other than 200 makes backup_api be tried in order; dead has no route and answers
        // 404, so backup is the one cached.
        server.serve(
            "/api/download" to MockResponse().setBody("""{"code":500,"data":{"backup_api":["$base/dead","$base/backup"]}}"""),
            "/backup" to MockResponse().setBody("""{"code":200}""")
        )
        cache.put("update_api", "$base/api/download")

        viewModel.checkVersion()

        idleUntil { cache.getString("update_api") == "$base/backup" }
    }

    @Test
    fun checkVersionWithARefusedConnectionPostsNull() {
        // Port 1 on loopback is expected to refuse the connection for both the check and the h5
        // fallback.
        cache.put("update_api", "http://127.0.0.1:1/api/download")
        cache.put("h5_api", "http://127.0.0.1:1")

        viewModel.checkVersion()
        // A refused connection sets connectException to true and leaves checkVersion unset.
        idleUntil { viewModel.connectException.value == true }

        assertNull(viewModel.checkVersion.value)
    }

    @Test
    fun pingHealthCheckBaseUrlCachesTheFirstLiveUrl() {
        server.serve("/app-api/api/v2/healthcheck" to MockResponse().setBody("""{"statusCode":200}"""))
        cache.put("h5_api", "http://127.0.0.1:1")
        viewModel.pingHealthCheckBaseUrl()
        // With only a dead URL, the health check reports false.
        idleUntil { viewModel.healthCheck.value == false }

        // an IP address goes over http
        cache.put("h5_api", "http://127.0.0.1:1, ${base.replace("http:", "https:")}")
        // Entries are split on a comma and a space; the first fails, the second answers, and its
        // http form is cached as baseUrl.
        viewModel.pingHealthCheckBaseUrl()
        idleUntil { viewModel.healthCheck.value == true }

        assertEquals(base, cache.getString("baseUrl"))
    }

    @Test
    fun userLoginPostsAFormWithoutCompanyCode() {
        server.serve("/app-api/v/user/login" to MockResponse().setBody("ok"))
        cache.put("baseUrl", base)

        // The first argument becomes the Cookie header; companyCode from the JSON moves to the
        // companycode header and leaves the login form.
        viewModel.userLogin("sid=1", """{"companyCode":"c1","username":"u","password":"p"}""")
        idleUntil { viewModel.loginResponse.value != null }

        // The body is not JSON, so the 200 comes from the HTTP status.
        assertEquals(200, viewModel.loginResponse.value!!.code)
        assertPosted("/app-api/v/user/login", "username=u&password=p")
    }

    @Test
    fun userRegisterPostsEveryKeyTrimmed() {
        server.serve("/app-api/v/user/reg" to MockResponse().setBody("ok"))
        cache.put("baseUrl", base)

        // Registration keeps companyCode in the form, trims each value, and URL-encodes it, so &
        // becomes %26 and a space becomes +.
        viewModel.userRegister("sid=1", """{"companyCode":"c1","username":" u ","password":"p&ss word"}""")
        idleUntil { viewModel.registerResponse.value != null }

        assertEquals(200, viewModel.registerResponse.value!!.code)
        assertPosted("/app-api/v/user/reg", "companyCode=c1&username=u&password=p%26ss+word")
    }

    private fun assertPosted(path: String, body: String) {
        val request = server.takeRequest()
        // Method and path are joined so one assertion checks both.
        assertEquals("POST $path", "${request.method} ${request.path}")
        assertEquals(body, request.body.readUtf8())
        assertEquals("c1", request.getHeader("companycode"))
        assertEquals("sid=1", request.getHeader("Cookie"))
        // The format that UserAgentInterceptor sets.
        assertEquals("${BuildConfig.APPLICATION_ID}/${BuildConfig.VERSION_NAME}", request.getHeader("User-Agent"))
    }
}
