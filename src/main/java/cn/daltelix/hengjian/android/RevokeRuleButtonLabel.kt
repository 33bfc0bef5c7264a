/*
 * RowScope content lambda, usable as Button content, showing 撤销规则 ("revoke rule").
 */
package cn.daltelix.hengjian.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val revokeRuleButtonLabel: @Composable RowScope.() -> Unit = { Text("撤销规则") }
