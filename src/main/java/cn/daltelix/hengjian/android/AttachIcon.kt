/*
 * Draws Material's Add icon at a fixed 24 dp in a fixed dark tint, with the accessibility
 * description 添加图片或文件 ("add image or file"). Because it is stored as a value, callers can pass it
 * wherever a plain composable slot is expected.
 */
package cn.daltelix.hengjian.android

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

internal val attachIcon: @Composable () -> Unit = { Icon(imageVector = Icons.Default.Add, contentDescription = "添加图片或文件", modifier = Modifier.size(24.dp), tint = Color(0xFF111827)) }
