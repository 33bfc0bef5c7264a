/*
 * Shows 图片 ("image") in the theme's bodySmall style, following MaterialTheme typography.
 */
package cn.daltelix.hengjian.android

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val imageMenuLabel: @Composable () -> Unit = { Text("图片", style = MaterialTheme.typography.bodySmall) }
