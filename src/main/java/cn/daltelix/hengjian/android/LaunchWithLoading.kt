package cn.daltelix.hengjian.android

import kotlinx.coroutines.flow.update

/**
 * Clears isLoading whether block succeeds or throws; failures also set error.
 */
private suspend fun HengjianViewModel.launchWithLoading(block: suspend () -> Unit) {
    try {
        block()
        _state.update { it.copy(isLoading = false) }
    } catch (error: Exception) {
        _state.update { it.copy(isLoading = false, error = safeMessage(error)) }
    }
}
