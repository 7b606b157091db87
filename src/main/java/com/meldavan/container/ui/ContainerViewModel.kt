/*
 * Picks working server addresses and calls the version, login and registration endpoints,
 * publishing each outcome through LiveData for the UI to observe. checkVersion is the entry point.
 * It fetches version data, stores the returned address lists in the shared "cache" disk store, and
 * then starts pingHealthCheckBaseUrl or pingHealthCheckUpdateUrl to probe those lists. The probes
 * write the winning address back under "baseUrl" or "update_api". userLogin and userRegister then
 * read "baseUrl", so they only reach a probed server after a probe has succeeded.
 */
package com.meldavan.container.ui

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.scopeNetLife
import com.blankj.utilcode.util.CacheDiskUtils
import com.blankj.utilcode.util.GsonUtils
import com.blankj.utilcode.util.LogUtils
import com.drake.net.Get
import com.meldavan.container.API
import com.meldavan.container.bean.BaseResponse
import com.meldavan.container.bean.CheckUpdateBean
import com.meldavan.container.bean.LoginRequest
import com.meldavan.container.bean.RegisterRequest
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import okhttp3.FormBody
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONObject

class ContainerViewModel : ViewModel() {

    /**
     * Set on the main thread with value. It becomes true once one candidate answers 200, and false
     * after any candidate throws.
     */
    val healthCheck = MutableLiveData<Boolean>()           // 默认健康检查接口

    private val healthCheckUpdateApi = MutableLiveData<Boolean>() // 更新版本健康检查接口

    val checkVersion = MutableLiveData<CheckUpdateBean>()

    val connectException = MutableLiveData<Boolean>()

    val socketTimeoutException = MutableLiveData<Boolean>()

    val loginResponse = MutableLiveData<Response>()
    val registerResponse = MutableLiveData<Response>()

    /**
     * Disk store shared by every method. The keys used are "h5_api", "backup_api", "baseUrl",
     * "update_api", "chat_api" and "img_api".
     */
    private val cacheDiskUtils = CacheDiskUtils.getInstance("cache")


    fun pingHealthCheckBaseUrl() {
        scopeNetLife {
            // ping h5_api
            val h5_api = cacheDiskUtils.getString("h5_api", "")
            // The cached list was saved joined with ", ", so it is split on the same separator
            // here.
            val h5List = if (h5_api.isEmpty()) mutableListOf() else h5_api.split(", ").toMutableList()
            val h5Urls = h5List.ifEmpty { API.BASE_DOMAIN.toMutableList() }
            val cacheUrl = cacheDiskUtils.getString("baseUrl", "")
            if (cacheUrl.isNotEmpty()) {
                // The previously working address is tried last, after every listed candidate.
                h5Urls.add(cacheUrl)
            }

            // 找出能ping通的接口，IP 地址走 http，域名走 https
            for (i in 0 until h5Urls.size) {
                val api = if (isIPAddress(h5Urls[i].removeSuffix("/"))) {
                    h5Urls[i].replace("https:", "http:").removeSuffix("/")
                } else {
                    h5Urls[i].replace("http:", "https:").removeSuffix("/")
                }
                try {
                    val response = Get<BaseResponse<Any>>(
                        "$api/app-api/api/v2/healthcheck"
                    ).await()
                    // A non-200 reply without an exception leaves healthCheck unchanged and moves
                    // on to the next candidate.
                    if (response.statusCode == 200) {
                        cacheDiskUtils.put("baseUrl", api)
                        healthCheck.value = true
                        break
                    }
                } catch (e: Exception) {
                    LogUtils.e("ViewModel.healthCheck>>> ${e.message}")
                    healthCheck.value = false
                }
            }

        }
    }


    private fun pingHealthCheckUpdateUrl() {
        // Runs on the IO dispatcher, which is why every update here uses postValue rather than
        // value.
        scopeNetLife(Dispatchers.IO) {
            val api = cacheDiskUtils.getString("backup_api", "")

            if (api.isEmpty()) {
                return@scopeNetLife
            }

            val apis = api.split(", ")

            if (apis.isEmpty()) {
                return@scopeNetLife
            }

            apis.forEach {
                try {
                    // The timestamp query keeps each probe from being served a cached reply. The
                    // address stored on success is the bare one without it.
                    val api = it + "?_t=" + System.currentTimeMillis()
                    val response = Get<BaseResponse<Any>>(api).await()

                    if (response.code == 200) {
                        cacheDiskUtils.put("update_api", it)
                        healthCheckUpdateApi.postValue(true)
                        return@scopeNetLife
                    }
                } catch (e: Exception) {
                    LogUtils.e("ViewModel.pingHealthCheckUpdateUrl>>> $e")
                    // Any failure posts a value here: true only when the cause is a timeout, false
                    // otherwise.
                    socketTimeoutException.postValue(e.cause is SocketTimeoutException)
                }
            }

        }
    }

    /**
     * 检查版本，并缓存返回的各接口地址；请求失败时重新探测可用接口
     */
    fun checkVersion() {
        LogUtils.d("检查版本>>>")
        scopeNetLife(Dispatchers.IO) {
            try {
                // Uses the last address that answered 200, falling back to the built-in update
                // endpoint.
                val post_api = cacheDiskUtils.getString("update_api", null) ?: API.HOST_UPDATE + API.UPDATE_INFO
                val response = Get<BaseResponse<CheckUpdateBean>>(post_api).await()
                // A null data field makes the !! throw, which sends control to the catch block
                // below.
                if (response.data!!.h5_api.isNotEmpty()) {
                    cacheDiskUtils.put("h5_api", response.data!!.h5_api.joinToString(", "))
                    // Re-probes base addresses only while no probe has yet succeeded.
                    if (healthCheck.value == null || healthCheck.value == false) {
                        pingHealthCheckBaseUrl()
                    }
                }
                LogUtils.d("checkVersion $response")
                if (response.data!!.backup_api.isNotEmpty()) {
                    cacheDiskUtils.put("backup_api", response.data!!.backup_api.joinToString(", "))
                }
                if (response.data!!.chatUrl.isNotEmpty()) {
                    cacheDiskUtils.put("chat_api", response.data!!.chatUrl)
                }

                if (response.data!!.chatImgUrl.isNotEmpty()) {
                    cacheDiskUtils.put("img_api", response.data!!.chatImgUrl)
                }

                // Posted before the status code is checked, so observers receive data even from a
                // non-200 reply.
                checkVersion.postValue(response.data)

                if (response.code == 200) {
                    cacheDiskUtils.put("update_api", post_api)
                } else {
                    // A non-200 code means the update address is treated as failing, so the backup
                    // list is probed instead.
                    pingHealthCheckUpdateUrl()
                }

                connectException.postValue(false)
            } catch (e: Exception) {
                LogUtils.e("checkVersion $e")
                // On failure observers receive null, and both probes run to find new working
                // addresses.
                checkVersion.postValue(null)
                connectException.postValue(e.cause is ConnectException)
                pingHealthCheckBaseUrl()
                pingHealthCheckUpdateUrl()
            }
        }
    }

    private fun isIPAddress(input: String): Boolean {
        // Matches four dotted numbers from 0 to 255, with an optional port. Any path after the
        // host makes the match fail.
        val ipPattern = """^(?:(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\.){3}(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)(?::[0-9]+)?$""".toRegex()
        return input.replace("http://", "").replace("https://", "").matches(ipPattern)
    }

    fun userLogin(cookie: String, requestBody: String) {
        scopeNetLife(Dispatchers.IO) {
            try {
                val logReq = GsonUtils.fromJson(requestBody, LoginRequest::class.java)
                // Falls back to the first built-in domain when no probe has stored a base address.
                val api = cacheDiskUtils.getString("baseUrl", API.BASE_DOMAIN[0]) + "/app-api/v/user/login"
                // Create JSONObject from requestBody
                val jsonObject = JSONObject(requestBody)

                // Build the FormBody
                val formBuilder = FormBody.Builder()

                // Iterate through the JSON keys and add them to the FormBody, excluding "companyCode"
                val keys = jsonObject.keys()
                while (keys.hasNext()) {
                    val key = keys.next()
                    // companyCode is left out of the form and sent as the companycode header
                    // instead.
                    if (key != "companyCode") { // Exclude "companyCode"
                        val value = jsonObject.getString(key)
                        formBuilder.add(key, value)
                    }
                }
                // A new client is built on every call, so each request carries
                // UserAgentInterceptor.
                val client = OkHttpClient.Builder().apply {
                    addInterceptor(UserAgentInterceptor())
                }.build()
                val request = Request.Builder().url(api).addHeader("companycode", logReq.companyCode).addHeader("Cookie", cookie).post(formBuilder.build()).build()
                // The call blocks, which is acceptable on the IO dispatcher. The Response is
                // handed to observers with its body unread.
                val response = client.newCall(request).execute()
                loginResponse.postValue(response)
            } catch (e: Exception) {
                // Failures are only logged, so loginResponse receives nothing and observers keep
                // the previous value.
                LogUtils.e("userLogin $e")
            }
        }
    }

    fun userRegister(cookie: String, requestBody: String) {
        scopeNetLife(Dispatchers.IO) {
            try {
                val regReq = GsonUtils.fromJson(requestBody, RegisterRequest::class.java)
                val api = cacheDiskUtils.getString("baseUrl", API.BASE_DOMAIN[0]) + "/app-api/v/user/reg"
                // Create JSONObject from requestBody
                val jsonObject = JSONObject(requestBody)

                // Unlike login, every key here, companyCode included, goes into the body.
                val keys = jsonObject.keys()
                val formFields = mutableListOf<String>()
                while (keys.hasNext()) {
                    val key = keys.next()
                    var value = jsonObject.getString(key)
                    // For example, {"name":" a b "} is encoded as "name=a+b", because URLEncoder
                    // turns spaces into '+'.
                    value = value.trim() // 使用 Kotlin 的 trim 函数
                    formFields.add("${URLEncoder.encode(key, "UTF-8")}=${URLEncoder.encode(value, "UTF-8")}")
                }
                val formBodyString = formFields.joinToString("&")

                // The body is encoded by hand, so the charset is set both on the media type and on
                // an explicit content-type header.
                val APPLICATION_FORM_URLENCODED = "application/x-www-form-urlencoded;charset=UTF-8".toMediaType()
                val body = formBodyString.toRequestBody(APPLICATION_FORM_URLENCODED)
                val client = OkHttpClient.Builder().apply {
                    addInterceptor(UserAgentInterceptor())
                }.build()
                val request = Request.Builder().url(api).addHeader("content-type", "application/x-www-form-urlencoded;charset=UTF-8")
                    .addHeader("companycode", regReq.companyCode).addHeader("Cookie", cookie).post(body).build()
                val response = client.newCall(request).execute()

                // As with login, observers receive the unread Response, and a failure posts
                // nothing.
                registerResponse.postValue(response)
            } catch (e: Exception) {
                LogUtils.e("userRegister $e")
            }
        }
    }
}
