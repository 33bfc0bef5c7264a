package cn.daltelix.hengjian.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * "确认" (confirm) label; it pairs with the reject text in rejectMemoryButtonLabel.
 */
internal val confirmMemoryButtonLabel: @Composable RowScope.() -> Unit = { Text("确认") }
