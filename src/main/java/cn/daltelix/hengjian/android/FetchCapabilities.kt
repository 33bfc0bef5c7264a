/*
 * Suspends on api.capabilities and returns its CapabilityState unchanged.
 */
package cn.daltelix.hengjian.android

internal suspend fun HengjianViewModel.fetchCapabilities(): CapabilityState {
    return api.capabilities()
}
