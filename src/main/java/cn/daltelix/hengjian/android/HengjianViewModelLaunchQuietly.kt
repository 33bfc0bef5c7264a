package cn.daltelix.hengjian.android

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.update

/**
 * Failures become the state's error message via safeMessage instead of propagating;
 * a cancellation propagates.
 */
internal suspend fun HengjianViewModel.launchQuietlyBody(block: suspend () -> Unit) {
    try {
        block()
    } catch (exception: CancellationException) {
        throw exception
    } catch (exception: Exception) {
        _state.update { it.copy(error = exception.safeMessage()) }
    }
}
