/*
 * Lazy-list item giving SectionHeader the title for memory candidates awaiting review and a note
 * that each confirm or reject is written back to P57.
 */
package cn.daltelix.hengjian.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal val memoryCandidatesHeader: @Composable LazyItemScope.() -> Unit = {
                        SectionHeader("待审核记忆候选", "逐条确认/拒绝，状态写回 P57；不在手机端建立第二套长期记忆。")
                    }
