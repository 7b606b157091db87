// Stand-in for com.drake.net.interfaces.ProgressListener (not served): told of a download's progress.
package com.drake.net.interfaces

import com.drake.net.component.Progress

/**
 * Takes no interval here, unlike Net's, which limits how often onProgress runs.
 */
abstract class ProgressListener {
    abstract fun onProgress(p: Progress)
}
