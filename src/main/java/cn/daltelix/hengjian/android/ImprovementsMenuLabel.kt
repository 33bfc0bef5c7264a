package cn.daltelix.hengjian.android

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Shows "改进建议"; improvementsDialogTitle holds the same text as a separate value.
 */
internal val improvementsMenuLabel: @Composable () -> Unit = { Text("改进建议") }
