/*
 * Shows the version-update dialog for a CheckUpdateBean passed in the arguments and runs the
 * download chosen by UpdateClickListener. downloadApk and downloadZip each launch a coroutine that
 * reuses a file already in filesDir or downloads it, with a progress listener driving the update
 * button. The APK path hands the file to the system installer, and the zip path unpacks it into
 * filesDir/lqz. Both store the version in the "cache" disk cache and then dismiss the dialog.
 */
package com.meldavan.container.ui.dialog.versions

import android.content.Intent
import android.content.res.Resources
import android.net.Uri
import android.os.Build
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import androidx.core.content.FileProvider
import com.blankj.utilcode.util.CacheDiskUtils
import com.blankj.utilcode.util.ZipUtils
import com.drake.net.Get
import com.drake.net.utils.scope
import com.meldavan.container.R
import com.meldavan.container.bean.CheckUpdateBean
import com.meldavan.container.databinding.DialogVersionsUpdateBinding
import com.meldavan.container.ui.dialog.BaseDialogFragment
import java.io.File
import kotlinx.coroutines.Job

class VersionsUpdateDialogFragment : BaseDialogFragment<DialogVersionsUpdateBinding>(R.layout.dialog_versions_update) {
    /**
     * Shared disk cache: update_api is read by the click listener to build the zip URL, and
     * version is written here after a successful install hand-off or unzip.
     */
    internal val cacheDiskUtils: CacheDiskUtils = CacheDiskUtils.getInstance("cache")
    /**
     * Both callbacks must be assigned before the close or exit button is pressed, or the lateinit
     * access throws.
     */
    lateinit var onClosePopup: () -> Unit
    lateinit var onExitAppListener: () -> Unit

    // 供下載進度監聽器訪問 binding
    internal val dialogBinding: DialogVersionsUpdateBinding
        get() = binding

    override fun getDialogWidth(): Int {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 320F, Resources.getSystem().displayMetrics).toInt()
    }

    override fun getDialogHeight(): Int {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 420F, Resources.getSystem().displayMetrics).toInt()
    }

    override fun getDialogGravity(): Int {
        return Gravity.CENTER
    }

    override fun init() {
        isCancelable = false

        /*
         * 關閉
         */
        binding.dismiss.setOnClickListener {
            dismiss()
            onClosePopup.invoke()
        }

        val arguments = requireArguments()
        // The cast throws if nothing is stored under checkUpdateBean, so callers must always
        // supply it.
        val checkUpdateBean = (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            arguments.getParcelable("checkUpdateBean", CheckUpdateBean::class.java)
        } else {
            arguments.getParcelable<CheckUpdateBean>("checkUpdateBean")
        }) as CheckUpdateBean
        binding.bean = checkUpdateBean

        // A forced update hides the close button and shows exit instead, leaving the user only the
        // choice to update or leave.
        if (checkUpdateBean.is_force == 1) {
            binding.dismiss.visibility = View.GONE
            binding.exit.visibility = View.VISIBLE

            dialog?.setCancelable(false)
        }

        /**
         * 更新
         */
        binding.update.setOnClickListener(UpdateClickListener(checkUpdateBean, this))

        /**
         * 退出
         */
        binding.exit.setOnClickListener(object : View.OnClickListener {
            private var lastClickTime: Long = 0

            override fun onClick(v: View?) {
                if (System.currentTimeMillis() - lastClickTime < 500) {
                    return
                }
                lastClickTime = System.currentTimeMillis()

                onExitAppListener.invoke()
                dismiss()
            }
        })
    }

    internal fun downloadApk(fileName: String, apkUrl: String, version: Int): Job? {
        // Returns the launched job so the caller can fall back to the zip when it fails.
        if (activity == null) return null

        return scope {
            // An APK already saved for this version is installed without downloading it again.
            var dest = File(requireActivity().filesDir, "v$fileName.apk")
            if (!dest.exists()) {
                dest = Get<File>(apkUrl) {
                    setDownloadFileName("v$fileName.apk")

                    addDownloadListener(ApkProgressListener(this@VersionsUpdateDialogFragment))
                }.await()
            }

            try {
                if (context != null) {
                    // The authority must match a FileProvider declared as
                    // packageName.fileprovider; otherwise getUriForFile throws and the error is
                    // only printed.
                    val uri: Uri = FileProvider.getUriForFile(requireContext(), "${requireContext().packageName}.fileprovider", dest)
                    val intent = Intent(Intent.ACTION_VIEW).apply {
                        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        setData(uri)
                    }

                    startActivity(intent)

                    // The version is saved as soon as the installer starts, not when the
                    // installation finishes.
                    cacheDiskUtils.put("version", version.toString())
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

            dismiss()
        }
    }

    internal fun downloadZip(zipUrl: String, version: Int) {
        if (activity == null) return

        scope {
            // Example: ".../h5_1.2.zip" becomes "vh5_1.2.zip", so the same zip URL reuses the
            // earlier download.
            val dest = File(requireActivity().filesDir, "v${zipUrl.split("/").last().split(".zip").first()}.zip")
            val h5Zip: File = if (!dest.exists()) {
                Get<File>(zipUrl) {
                    setDownloadFileName(dest.name)

                    addDownloadListener(ZipProgressListener(this@VersionsUpdateDialogFragment))
                }.await()
            } else {
                dest
            }

            try {
                if (context != null) {
                    val extractPath = File(requireContext().filesDir, "lqz")
                    // If unzipping throws, the version is not stored, but the dialog still closes.
                    ZipUtils.unzipFile(h5Zip, extractPath)
                    cacheDiskUtils.put("version", version.toString())
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

            dismiss()
        }
    }
}
