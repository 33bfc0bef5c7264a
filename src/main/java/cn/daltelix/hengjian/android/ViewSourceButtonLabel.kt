/*
 * RowScope content lambda, usable as Button content, showing 查看 ("view").
 */
package cn.daltelix.hengjian.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val viewSourceButtonLabel: @Composable RowScope.() -> Unit = { Text("查看") }
