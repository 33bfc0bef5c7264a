/*
 * Shows 文件 ("file") in the theme's bodySmall style, so its size follows MaterialTheme typography.
 */
package cn.daltelix.hengjian.android

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val fileMenuLabel: @Composable () -> Unit = { Text("文件", style = MaterialTheme.typography.bodySmall) }
