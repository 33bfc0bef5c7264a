package cn.daltelix.hengjian.android

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.update

/**
 * Clears loading whether block succeeds or fails; failures also set error. A cancellation
 * propagates.
 */
internal suspend fun HengjianViewModel.launchWithLoading(block: suspend () -> Unit) {
    try {
        block()
        _state.update { it.copy(loading = false) }
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        _state.update { it.copy(loading = false, error = error.safeMessage()) }
    }
}
