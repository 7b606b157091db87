// Stand-in for com.drake.net.utils.scope (not served): runs a block on Main, where a failed Get
// fails only its own await, and logs what the block throws.
package com.drake.net.utils

import com.blankj.utilcode.util.LogUtils
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.supervisorScope

val netExceptionHandler = CoroutineExceptionHandler { _, e -> LogUtils.e("scope", e) }

/**
 * Always runs on Main here, whereas Net's scope takes a dispatcher argument.
 */
fun scope(block: suspend CoroutineScope.() -> Unit): Job =
    CoroutineScope(Dispatchers.Main + netExceptionHandler).launch { supervisorScope(block) }
