/*
 * RowScope content lambda, usable as Button content, showing 关闭 ("close").
 */
package cn.daltelix.hengjian.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val closeButtonLabel: @Composable RowScope.() -> Unit = { Text("关闭") }
