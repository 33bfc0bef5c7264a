/*
 * Lazy-list item that passes SectionHeader a title about server capability status and a note that
 * the data comes from P57's /api/capabilities, not local model settings.
 */
package cn.daltelix.hengjian.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal val capabilitiesHeader: @Composable LazyItemScope.() -> Unit = {
                        SectionHeader("服务端能力状态", "来自 P57 `/api/capabilities`，不是手机端本地模型配置。")
                    }
