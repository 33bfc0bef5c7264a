package cn.daltelix.hengjian.android

private suspend fun HengjianViewModel.fetchCapabilities(): CapabilityState {
    // Private top-level, so only code in this file can call it.
    return api.capabilities()
}
