/*
 * The update-check answer, made Parcelable so ContainerActivity can pass it to the update dialog
 * under checkUpdateBean, where version_num is compared with the installed version.
 */
package com.meldavan.container.bean

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class CheckUpdateBean(
    val h5_api: List<String> = emptyList(),
    val backup_api: List<String> = emptyList(),
    val chatUrl: String = "",
    val chatImgUrl: String = "",
    val download: String = "",
    val download_url: String = "",
    val version_num: Int = 0,
    val is_force: Int = 0
) : Parcelable
