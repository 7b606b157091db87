/*
 * Central constants for updates and pages: two update-info queries that differ only in
 * update_method, a fallback update host, the bundled page inside app assets, and chat endpoints.
 */
package com.meldavan.container

object API {
    const val UPDATE_INFO = "api/download?cate_id=52&platform=2&update_method=2"
    const val HOT_UPDATE_INFO = "api/download?cate_id=52&platform=2&update_method=1"
    const val HOST_UPDATE = "http://203.0.113.10/gov/"

    val BASE_DOMAIN = listOf("https://app-domain.example")
    const val STATUS_BAR_COLOR = "#ffffff"
    const val FOLDER_PATH = "/h5_lqz/index.html"
    const val INDEX_HTML = "file:///android_asset${FOLDER_PATH}"
    const val CHAT_API = "https://chat-api.example"
    const val CHAT_API_IMAGE = "https://chat-img.example"
}
