// Stand-in for the Net library's ViewModel.scopeNetLife (not served): scope { } in the ViewModel's scope.
package androidx.lifecycle

import com.drake.net.utils.netExceptionHandler
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.supervisorScope

/**
 * Failures are only logged here, instead of going to Net's error handler.
 */
fun ViewModel.scopeNetLife(dispatcher: CoroutineDispatcher = Dispatchers.Main, block: suspend CoroutineScope.() -> Unit): Job =
    viewModelScope.launch(dispatcher + netExceptionHandler) { supervisorScope(block) }
