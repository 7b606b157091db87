/*
 * Robolectric tests for the startup version check and the update dialog, run against a local
 * server. start points the cached update_api at the server and launches the activity, and
 * showDialog waits for the dialog fragment. update clicks the update button and steps the
 * download's main-thread resumes by hand until a result appears. It then checks that 508 was
 * cached, the dialog closed at 100%, and the right number of requests was made.
 */
package com.meldavan.container.ui

import android.content.Intent
import android.os.Looper.getMainLooper
import android.view.View
import androidx.lifecycle.ViewModelProvider
import com.blankj.utilcode.util.CacheDiskUtils
import com.meldavan.container.base
import com.meldavan.container.bean.CheckUpdateBean
import com.meldavan.container.idleUntil
import com.meldavan.container.localServer
import com.meldavan.container.serve
import com.meldavan.container.ui.dialog.versions.VersionsUpdateDialogFragment
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit.SECONDS
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.setMain
import okhttp3.mockwebserver.MockResponse
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ContainerActivityTest {
    /**
     * One server per test instance, shut down in tearDown.
     */
    private val server = localServer()
    /**
     * The same disk cache that the activity reads the cached version from.
     */
    private val cache = CacheDiskUtils.getInstance("cache")
    private lateinit var activity: ContainerActivity

    @After
    fun tearDown() {
        server.shutdown()
        Dispatchers.resetMain()
    }

    /** Starts the app against the server, whose version check answers [bean]. */
    private fun start(bean: String, vararg files: Pair<String, MockResponse>): ContainerViewModel {
        // The version check's answer is wrapped with code 200; any extra routes serve download
        // files.
        server.serve("/api/download" to MockResponse().setBody("""{"code":200,"data":$bean}"""), *files)
        // Must be set before the activity is built, because onCreate starts the check.
        cache.put("update_api", "${server.base}/api/download")
        activity = Robolectric.buildActivity(ContainerActivity::class.java).setup().get()
        // The same owner gives back the activity's own ViewModel instance.
        return ViewModelProvider(activity)[ContainerViewModel::class.java]
    }

    private fun showDialog(bean: String, vararg files: Pair<String, MockResponse>): VersionsUpdateDialogFragment {
        start(bean, *files)
        // Waits until the answer has arrived and the dialog has been added.
        idleUntil { activity.supportFragmentManager.fragments.isNotEmpty() }
        return activity.supportFragmentManager.fragments.single() as VersionsUpdateDialogFragment
    }

    /** Clicks update; the main looper's tasks (the progress, the close at 100%) run before each resume of the download. */
    private fun <T> update(dialog: VersionsUpdateDialogFragment, downloads: Int = 1, result: () -> T?): T {
        val resumes = LinkedBlockingQueue<Runnable>()
        // Coroutines dispatched to Main are queued here instead of run, so the loop below decides
        // when the download continues.
        Dispatchers.setMain(object : CoroutineDispatcher() {
            override fun dispatch(context: CoroutineContext, block: Runnable) = resumes.put(block)
        })
        dialog.dialogBinding.update.performClick()
        // The second click must not start another download, because the request count checked
        // below allows only the version check plus downloads.
        dialog.dialogBinding.update.performClick()
        var value: T? = null
        // Each pass runs the looper's pending tasks, then one queued resume, until result is
        // non-null; a resume that is not queued within 10 s fails at the !!.
        while (result().also { value = it } == null) {
            val resumed = resumes.poll(10, SECONDS)!!
            shadowOf(getMainLooper()).idle()
            resumed.run()
        }
        idleUntil { !dialog.isAdded }
        assertEquals("100%", dialog.dialogBinding.update.text.toString())
        // The new version is cached as a string, so later starts compare against 508.
        assertEquals("508", cache.getString("version"))
        // One request is the version check and the rest are download attempts.
        assertEquals(downloads + 1, server.requestCount)
        return value!!
    }

    @Test
    fun startShowsTheDialogForANewerVersionThanTheBuild() {
        // Expects the build's version code to be below 508.
        val dialog = showDialog("""{"version_num":508}""")

        // Equality with a bean built from version_num alone shows that absent JSON fields keep
        // their defaults.
        assertEquals(CheckUpdateBean(version_num = 508), dialog.requireArguments().getParcelable<CheckUpdateBean>("checkUpdateBean"))
    }

    @Test
    fun startShowsNoDialogForAVersionNotNewerThanTheCachedOne() {
        // A cached 510 outranks 508; waiting for checkVersion's value makes sure the answer
        // arrived before asserting that no dialog exists.
        cache.put("version", "510")
        val viewModel = start("""{"version_num":508}""")
        idleUntil { viewModel.checkVersion.value != null }

        assertTrue(activity.supportFragmentManager.fragments.isEmpty())
    }

    @Test
    fun closeDismissesAndCallsOnClosePopup() {
        val dialog = showDialog("""{"version_num":508}""")
        var closed = false
        // Replaces the activity's listener, which does nothing, so the test can see the call.
        dialog.onClosePopup = { closed = true }

        dialog.dialogBinding.dismiss.performClick()
        idleUntil { !dialog.isAdded }

        assertTrue(closed)
    }

    @Test
    fun forcedUpdateHidesCloseAndExitsOnce() {
        // is_force 1 hides the close button and shows exit instead.
        val dialog = showDialog("""{"version_num":508,"is_force":1}""")
        assertEquals(View.GONE, dialog.dialogBinding.dismiss.visibility)
        assertEquals(View.VISIBLE, dialog.dialogBinding.exit.visibility)
        val exitApp = dialog.onExitAppListener
        var exits = 0
        // Wraps the activity's listener so calls are counted and the activity still finishes.
        dialog.onExitAppListener = { exits++; exitApp() }

        dialog.dialogBinding.exit.performClick()
        // A double click must exit only once.
        dialog.dialogBinding.exit.performClick()
        idleUntil { !dialog.isAdded }

        assertEquals(1, exits)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun apkUpdateDownloadsAndStartsTheInstaller() {
        // download_url is a full URL; the file is saved as v, then the version number, then .apk.
        val dialog = showDialog("""{"version_num":508,"download_url":"${server.base}/app.apk"}""", "/app.apk" to MockResponse().setBody("apk"))

        // The next started activity is null until the installer intent has been sent.
        val started = update(dialog) { shadowOf(activity).nextStartedActivity }

        assertEquals("apk", File(activity.filesDir, "v508.apk").readText())
        assertEquals(Intent.ACTION_VIEW, started.action)
        // The APK is shared through the app's FileProvider under the files path.
        assertEquals("content://com.meldavan.container.fileprovider/files/v508.apk", started.data.toString())
    }

    @Test
    fun hotUpdateDownloadsAndUnzipsTheH5Package() {
        // download is a bare file name, served here from the server's root path.
        val dialog = showDialog("""{"version_num":508,"download":"h5_508.zip"}""", "/h5_508.zip" to h5Zip())

        // Finished once the new version is cached.
        update(dialog) { cache.getString("version") }

        // The zip is saved as v plus its name, and its entries are unpacked into lqz.
        assertTrue(File(activity.filesDir, "vh5_508.zip").exists())
        assertEquals("h5", File(activity.filesDir, "lqz/index.html").readText())
    }

    @Test
    fun failedApkDownloadFallsBackToTheH5Package() {
        // gone.apk has no route, so its download answers 404 and the h5 package is fetched
        // instead.
        val dialog = showDialog("""{"version_num":508,"download_url":"${server.base}/gone.apk","download":"h5_508.zip"}""", "/h5_508.zip" to h5Zip())

        // Two downloads: the failed APK and then the h5 package.
        update(dialog, downloads = 2) { cache.getString("version") }

        assertEquals("h5", File(activity.filesDir, "lqz/index.html").readText())
    }

    private fun h5Zip(): MockResponse {
        val zip = ByteArrayOutputStream()
        // A single entry, index.html, containing h5.
        ZipOutputStream(zip).use { it.putNextEntry(ZipEntry("index.html")); it.write("h5".toByteArray()) }
        // The zip bytes go into a Buffer so the body stays binary.
        return MockResponse().setBody(Buffer().write(zip.toByteArray()))
    }
}
