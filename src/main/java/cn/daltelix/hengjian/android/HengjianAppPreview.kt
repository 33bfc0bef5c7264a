package cn.daltelix.hengjian.android

import androidx.compose.runtime.Composable

/**
 * Sample state signed in as "owner"; the unnamed arguments after model depend on
 * HengjianMessage's parameter order.
 */
internal val hengjianAppPreview: @Composable () -> Unit = {
    HengjianApp(
        state = HengjianUiState(
            auth = AuthState(enabled = true, authenticated = true, username = "owner"),
            messages = listOf(
                HengjianMessage(id = "1", role = "user", content = "帮我查一下 AI 新闻", model = null, "刚刚", null),
                HengjianMessage(id = "2", role = "assistant", content = "我会通过 P57 的搜索和模型网关处理。", model = "P57", "刚刚", null)
            )
        ),
        viewModel = HengjianViewModel(HengjianApiClient())
    )
}
