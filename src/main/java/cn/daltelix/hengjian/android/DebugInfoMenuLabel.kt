/*
 * Composable lambda that shows the fixed text 调试信息 ("debug info").
 */
package cn.daltelix.hengjian.android

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val debugInfoMenuLabel: @Composable () -> Unit = { Text("调试信息") }
