package cn.daltelix.hengjian.android

import kotlinx.coroutines.flow.update

/**
 * Clears loading whether block succeeds or throws; failures also set error.
 */
internal suspend fun HengjianViewModel.launchWithLoading(block: suspend () -> Unit) {
    try {
        block()
        _state.update { it.copy(loading = false) }
    } catch (error: Exception) {
        _state.update { it.copy(loading = false, error = error.safeMessage()) }
    }
}
