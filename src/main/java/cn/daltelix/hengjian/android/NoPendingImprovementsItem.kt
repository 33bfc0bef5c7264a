/*
 * Lazy-list item that shows "no improvement suggestions awaiting review" as plain Text rather than
 * through EmptyCard.
 */
package cn.daltelix.hengjian.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val noPendingImprovementsItem: @Composable LazyItemScope.() -> Unit = { Text("当前没有待审核改进建议") }
