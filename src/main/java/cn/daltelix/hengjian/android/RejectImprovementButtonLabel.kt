package cn.daltelix.hengjian.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * "拒绝" (reject) text; rejectMemoryButtonLabel repeats it as an independent value.
 */
internal val rejectImprovementButtonLabel: @Composable RowScope.() -> Unit = { Text("拒绝") }
