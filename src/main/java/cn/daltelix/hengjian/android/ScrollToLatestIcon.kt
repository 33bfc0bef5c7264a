/*
 * Shows Material's KeyboardArrowDown icon, described as 回到最新回复 ("back to latest reply"). Its size
 * and tint are left to Icon's defaults.
 */
package cn.daltelix.hengjian.android

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal val scrollToLatestIcon: @Composable () -> Unit = { Icon(imageVector = Icons.Default.KeyboardArrowDown, contentDescription = "回到最新回复") }
