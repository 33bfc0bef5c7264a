/*
 * Lazy-list item passing 暂无对话 ("no conversations yet") to EmptyCard.
 */
package cn.daltelix.hengjian.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal val noConversationsItem: @Composable LazyItemScope.() -> Unit = { EmptyCard("暂无对话") }
