/*
 * Starts an update when the dialog's update button is pressed: it tries the full APK when
 * download_url is set and otherwise, or on failure, fetches the hot-update zip whose URL is the
 * update host prefix plus the bean's download name.
 */
package com.meldavan.container.ui.dialog.versions

import android.view.View
import com.blankj.utilcode.util.ToastUtils
import com.meldavan.container.API
import com.meldavan.container.bean.CheckUpdateBean

class UpdateClickListener(
    private val checkUpdateBean: CheckUpdateBean,
    private val fragment: VersionsUpdateDialogFragment
) : View.OnClickListener {
    private var lastClickTime: Long = 0

    override fun onClick(v: View?) {
        // 防止快速點擊
        if (System.currentTimeMillis() - lastClickTime < 500) {
            return
        }
        lastClickTime = System.currentTimeMillis()

        var fileName = checkUpdateBean.download
        // 下载地址前缀, 未缓存 update_api 时使用默认地址
        val url = fragment.cacheDiskUtils.getString("update_api", null)
        val backup = url?.split("api/")?.get(0) ?: API.HOST_UPDATE

        if (checkUpdateBean.download_url.isNotEmpty()) {
            try {
                // Any completion cause, failure or cancellation, switches to the zip; a null job,
                // returned when there is no activity, starts nothing.
                fragment.downloadApk(checkUpdateBean.version_num.toString(), checkUpdateBean.download_url, checkUpdateBean.version_num)
                    ?.invokeOnCompletion { if (it != null) fragment.downloadZip(backup + fileName, checkUpdateBean.version_num) } // 下載失敗時改用熱更新包
            } catch (e: Exception) {
                // Only exceptions thrown while launching reach here, so the zip fallback runs at
                // once.
                fileName = backup + fileName
                fragment.downloadZip(fileName, checkUpdateBean.version_num)
                e.printStackTrace()
            }
        } else {
            fileName = backup + fileName
            fragment.downloadZip(fileName, checkUpdateBean.version_num)
        }

        ToastUtils.showShort("更新中...")
    }
}
