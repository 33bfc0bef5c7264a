/*
 * Composable lambda that shows the fixed text 新建 P57 任务 ("new P57 task").
 */
package cn.daltelix.hengjian.android

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val newTaskFieldLabel: @Composable () -> Unit = { Text("新建 P57 任务") }
