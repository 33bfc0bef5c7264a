/*
 * Composable lambda that shows the fixed text 退出 ("log out / exit").
 */
package cn.daltelix.hengjian.android

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val logoutMenuLabel: @Composable () -> Unit = { Text("退出") }
