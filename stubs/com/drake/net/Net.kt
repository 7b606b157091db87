// Stand-in for the Net library (com.drake.net), which no registry here serves: a GET over OkHttp on
// Dispatchers.IO, its JSON read by Gson, or for File saved in the app's files folder with progress.
package com.drake.net

import com.blankj.utilcode.util.GsonUtils
import com.blankj.utilcode.util.Utils
import com.drake.net.component.Progress
import com.drake.net.interfaces.ProgressListener
import com.google.gson.reflect.TypeToken
import java.io.File
import java.io.IOException
import java.lang.reflect.Type
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import okhttp3.OkHttpClient
import okhttp3.Request

private val client = OkHttpClient()

class NetRequest(private val url: String) {
    private var downloadFileName = url.substringAfterLast('/')
    private val downloadListeners = mutableListOf<ProgressListener>()

    fun setDownloadFileName(name: String) {
        downloadFileName = name
    }

    fun addDownloadListener(listener: ProgressListener) {
        downloadListeners.add(listener)
    }

    /** Failures are thrown as an IOException whose cause is the original one. */
    fun execute(type: Type): Any = try {
        // The path is fetched exactly as given, whereas Net prepends NetConfig.host to a relative
        // path.
        client.newCall(Request.Builder().url(url).build()).execute().use { response ->
            if (!response.isSuccessful) throw IOException("HTTP ${response.code}")
            val body = response.body!!
            if (type != File::class.java) return@use GsonUtils.fromJson<Any>(body.charStream(), type)
            val progress = Progress(0, body.contentLength())
            val file = File(Utils.getApp().filesDir, downloadFileName)
            file.outputStream().use { out ->
                val input = body.byteStream()
                val buffer = ByteArray(8192)
                var read = input.read(buffer)
                while (read >= 0) {
                    out.write(buffer, 0, read)
                    progress.currentByteCount += read
                    downloadListeners.forEach { it.onProgress(progress) }
                    read = input.read(buffer)
                }
            }
            file
        }
    } catch (e: Exception) {
        // Every failure, HTTP status included, becomes an IOException here, whereas Net throws its
        // own types, such as NetConnectException.
        throw IOException("GET $url", e)
    }
}

@Suppress("FunctionName", "UNCHECKED_CAST")
inline fun <reified T> CoroutineScope.Get(path: String, noinline block: (NetRequest.() -> Unit)? = null): Deferred<T> {
    val type = object : TypeToken<T>() {}.type
    return async(Dispatchers.IO) { NetRequest(path).apply { block?.invoke(this) }.execute(type) as T }
}
