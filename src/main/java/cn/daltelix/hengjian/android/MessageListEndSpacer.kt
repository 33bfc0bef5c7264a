/*
 * Lazy-list item that is only a 1 dp tall empty Spacer, so it adds a final entry to the list that
 * draws nothing visible.
 */
package cn.daltelix.hengjian.android

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal val messageListEndSpacer: @Composable LazyItemScope.() -> Unit = { Spacer(Modifier.height(1.dp)) }
