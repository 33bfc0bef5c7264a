/*
 * Composable lambda that shows the fixed text 密码 ("password").
 */
package cn.daltelix.hengjian.android

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val passwordLabel: @Composable () -> Unit = { Text("密码") }
