/*
 * Composable lambda that shows the fixed text 通知设置 ("notification settings").
 */
package cn.daltelix.hengjian.android

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val notificationSettingsMenuLabel: @Composable () -> Unit = { Text("通知设置") }
