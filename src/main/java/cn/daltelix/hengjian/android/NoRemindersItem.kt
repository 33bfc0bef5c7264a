/*
 * Lazy-list item passing EmptyCard a note that there are no pending reminders in the next 7 days.
 */
package cn.daltelix.hengjian.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal val noRemindersItem: @Composable LazyItemScope.() -> Unit = { EmptyCard("未来 7 天没有 pending 提醒。") }
