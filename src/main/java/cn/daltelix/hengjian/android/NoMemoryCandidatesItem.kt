/*
 * Lazy-list item passing EmptyCard a note that there are no pending memory candidates.
 */
package cn.daltelix.hengjian.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal val noMemoryCandidatesItem: @Composable LazyItemScope.() -> Unit = { EmptyCard("当前没有 pending 记忆候选。") }
