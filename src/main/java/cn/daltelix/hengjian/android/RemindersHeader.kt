/*
 * Lazy-list item giving SectionHeader the title "P57 提醒" (P57 reminders) and a note that P57
 * generates them and Android only mirrors them.
 */
package cn.daltelix.hengjian.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal val remindersHeader: @Composable LazyItemScope.() -> Unit = {
                        SectionHeader("P57 提醒", "提醒由 P57 生成，Android 后续只作为通知镜像。")
                    }
