/*
 * RowScope content lambda, usable as Button content, showing 知道了 ("got it").
 */
package cn.daltelix.hengjian.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val gotItButtonLabel: @Composable RowScope.() -> Unit = { Text("知道了") }
