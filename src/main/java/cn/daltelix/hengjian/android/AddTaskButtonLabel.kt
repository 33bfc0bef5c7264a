/*
 * RowScope content lambda, the shape a Material3 Button's content slot takes, showing 添加 ("add").
 */
package cn.daltelix.hengjian.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val addTaskButtonLabel: @Composable RowScope.() -> Unit = { Text("添加") }
