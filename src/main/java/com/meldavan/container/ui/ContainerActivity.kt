/*
 * Runs the startup version check. On create it observes the ViewModel's checkVersion answer and
 * only then starts the check. The answer is compared with the installed version, which is the
 * number cached under version or else the build's version code. A strictly newer answer shows the
 * update dialog with the bean in its arguments.
 */
package com.meldavan.container.ui

import android.os.Bundle
import androidx.core.os.bundleOf
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import com.blankj.utilcode.util.CacheDiskUtils
import com.meldavan.container.BuildConfig
import com.meldavan.container.ui.dialog.versions.VersionsUpdateDialogFragment

class ContainerActivity : FragmentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val viewModel = ViewModelProvider(this)[ContainerViewModel::class.java]

        viewModel.checkVersion.observe(this) { bean ->
            val version = CacheDiskUtils.getInstance("cache").getString("version", null)?.toInt() ?: BuildConfig.VERSION_CODE
            if (bean != null && bean.version_num > version) {
                VersionsUpdateDialogFragment().apply {
                    arguments = bundleOf("checkUpdateBean" to bean)
                    onClosePopup = {}
                    // Exiting from the dialog finishes this activity; closing it does nothing
                    // more.
                    onExitAppListener = { finish() }
                }.show(supportFragmentManager, "VersionsUpdateDialogFragment")
            }
        }
        viewModel.checkVersion()
    }
}
