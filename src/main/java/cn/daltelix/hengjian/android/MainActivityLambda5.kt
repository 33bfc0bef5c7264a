package cn.daltelix.hengjian.android

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Shows "改进建议"; mainActivityLambda12 holds the same text as a separate value.
 */
internal val mainActivityLambda5: @Composable () -> Unit = { Text("改进建议") }
