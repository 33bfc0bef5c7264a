/*
 * Composable lambda that shows the fixed text 状态 ("status").
 */
package cn.daltelix.hengjian.android

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val statusMenuLabel: @Composable () -> Unit = { Text("状态") }
