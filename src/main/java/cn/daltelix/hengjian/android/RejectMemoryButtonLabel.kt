package cn.daltelix.hengjian.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * "拒绝" duplicates rejectImprovementButtonLabel's text but is an independent value.
 */
internal val rejectMemoryButtonLabel: @Composable RowScope.() -> Unit = { Text("拒绝") }
