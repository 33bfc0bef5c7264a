package cn.daltelix.hengjian.android

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

/**
 * The 17 dp copy icon is smaller than the 24 dp input icons; its tint is the muted text colour.
 */
internal val copyReplyIcon: @Composable () -> Unit = { Icon(painter = painterResource(R.drawable.ic_content_copy), contentDescription = "复制回复", modifier = Modifier.size(17.dp), tint = MutedTextColor) }
