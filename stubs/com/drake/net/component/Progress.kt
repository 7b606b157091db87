// Stand-in for com.drake.net.component.Progress (not served): bytes done of a download.
package com.drake.net.component

class Progress(var currentByteCount: Long, val totalByteCount: Long) {
    fun progress(): Int = if (totalByteCount <= 0) 0 else (currentByteCount * 100 / totalByteCount).toInt()
}
