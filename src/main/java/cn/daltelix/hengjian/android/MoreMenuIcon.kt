/*
 * Uses the character ⋮ as Text in titleLarge style and a fixed dark colour in place of an image
 * icon; it sets no content description.
 */
package cn.daltelix.hengjian.android

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

internal val moreMenuIcon: @Composable () -> Unit = { Text(text = "⋮", color = Color(0xFF10233F), style = MaterialTheme.typography.titleLarge) }
