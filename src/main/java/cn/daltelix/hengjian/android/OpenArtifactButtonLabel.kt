/*
 * RowScope content lambda, usable as Button content, showing 打开 ("open").
 */
package cn.daltelix.hengjian.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val openArtifactButtonLabel: @Composable RowScope.() -> Unit = { Text("打开") }
