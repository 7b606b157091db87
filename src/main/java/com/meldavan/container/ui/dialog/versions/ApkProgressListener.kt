/*
 * Shows APK download progress as a percentage on the update dialog's button, posting each change
 * to the UI thread so the binding is only touched there.
 */
package com.meldavan.container.ui.dialog.versions

import com.blankj.utilcode.util.ToastUtils
import com.drake.net.component.Progress
import com.drake.net.interfaces.ProgressListener
import com.meldavan.container.util.stringBuild

class ApkProgressListener(private val fragment: VersionsUpdateDialogFragment) : ProgressListener() {
    override fun onProgress(p: Progress) {
        fragment.requireActivity().runOnUiThread {
            // The button stays disabled below 100 percent, which blocks repeated update clicks
            // while a download runs.
            fragment.dialogBinding.update.isEnabled = p.progress() == 100
            fragment.dialogBinding.update.text = stringBuild(p.progress(), "%")
            if (p.progress() == 100) {
                ToastUtils.showShort("更新完成")

                fragment.dialog?.hide() // 由下載協程完成後關閉
            }
        }
    }
}
