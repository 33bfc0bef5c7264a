/*
 * Lazy-list item giving SectionHeader the title for confirmed long-term memories and a note that
 * P57's active memories are shown read-only.
 */
package cn.daltelix.hengjian.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal val memoriesHeader: @Composable LazyItemScope.() -> Unit = {
                        SectionHeader("已确认长期记忆", "只读展示 P57 active memories；手机端不保存第二套记忆。")
                    }
