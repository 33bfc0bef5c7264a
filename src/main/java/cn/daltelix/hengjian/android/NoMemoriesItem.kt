/*
 * Lazy-list item passing EmptyCard a note that there are no active long-term memories.
 */
package cn.daltelix.hengjian.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal val noMemoriesItem: @Composable LazyItemScope.() -> Unit = { EmptyCard("当前没有 active 长期记忆。") }
