/*
 * Composable lambda that shows the fixed text 账号 ("account") in default style.
 */
package cn.daltelix.hengjian.android

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val accountLabel: @Composable () -> Unit = { Text("账号") }
