/*
 * Shows 生成图片 ("generate image") in the theme's bodySmall style, following MaterialTheme
 * typography.
 */
package cn.daltelix.hengjian.android

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val generateImageMenuLabel: @Composable () -> Unit = { Text("生成图片", style = MaterialTheme.typography.bodySmall) }
