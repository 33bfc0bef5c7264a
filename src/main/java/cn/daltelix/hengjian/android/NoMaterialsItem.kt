/*
 * Lazy-list item passing EmptyCard a note that there are no material records, or the list has not
 * been refreshed.
 */
package cn.daltelix.hengjian.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal val noMaterialsItem: @Composable LazyItemScope.() -> Unit = { EmptyCard("当前没有资料记录，或尚未刷新。") }
