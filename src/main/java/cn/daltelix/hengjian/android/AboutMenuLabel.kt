/*
 * Composable lambda that renders the fixed text 关于 ("about") with Text's default style.
 */
package cn.daltelix.hengjian.android

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val aboutMenuLabel: @Composable () -> Unit = { Text("关于") }
