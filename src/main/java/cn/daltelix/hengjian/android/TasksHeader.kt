/*
 * Lazy-list item giving SectionHeader the title "P57 任务" (P57 tasks) and a note that tasks made or
 * read on the phone are written back to P57.
 */
package cn.daltelix.hengjian.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal val tasksHeader: @Composable LazyItemScope.() -> Unit = {
                        SectionHeader("P57 任务", "手机端创建/读取的任务都写回 P57。")
                    }
