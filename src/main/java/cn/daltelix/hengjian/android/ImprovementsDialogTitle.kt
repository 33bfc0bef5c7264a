package cn.daltelix.hengjian.android

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Same "改进建议" text as improvementsMenuLabel; edit both to keep them matching.
 */
internal val improvementsDialogTitle: @Composable () -> Unit = { Text("改进建议") }
