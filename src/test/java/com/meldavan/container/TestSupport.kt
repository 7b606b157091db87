/*
 * Shared setup for the Robolectric tests. Each test starts a loopback MockWebServer, gives it a
 * table of path routes, and builds URLs from base. It then blocks with idleUntil while network
 * work on IO threads posts back to the main looper. Tests call localServer while the test instance
 * is built, before they touch the utilcode disk cache.
 */
package com.meldavan.container

import android.os.Looper.getMainLooper
import com.blankj.utilcode.util.Utils
import java.net.InetAddress
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** A server on 127.0.0.1; utilcode is pointed at this test's app, as it keeps an earlier test's. */
fun localServer(): MockWebServer {
    Utils.init(RuntimeEnvironment.getApplication())
    // Port 0 lets the system choose a free port.
    return MockWebServer().apply { start(InetAddress.getByName("127.0.0.1"), 0) }
}

val MockWebServer.base get() = "http://127.0.0.1:$port"

/** Answers each path with its response, any other with 404. */
fun MockWebServer.serve(vararg routes: Pair<String, MockResponse>) {
    dispatcher = object : Dispatcher() {
        override fun dispatch(request: RecordedRequest) =
            routes.toMap()[request.requestUrl!!.encodedPath] ?: MockResponse().setResponseCode(404)
    }
}

/** Runs the main looper until [condition] holds; answers arrive on IO threads. */
fun idleUntil(condition: () -> Boolean) {
    // 400 rounds with a 25 ms sleep each take at least 10 s, which matches the failure message.
    repeat(400) {
        shadowOf(getMainLooper()).idle()
        if (condition()) return
        Thread.sleep(25)
    }
    throw AssertionError("not reached in 10 s")
}
