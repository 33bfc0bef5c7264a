/*
 * Draws the ic_arrow_upward drawable at a fixed 24 dp with a white tint, described as 发送 ("send").
 * The white tint is only visible against a darker background supplied by the caller.
 */
package cn.daltelix.hengjian.android

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

internal val sendIcon: @Composable () -> Unit = { Icon(painter = painterResource(R.drawable.ic_arrow_upward), contentDescription = "发送", modifier = Modifier.size(24.dp), tint = Color.White) }
