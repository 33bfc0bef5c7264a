/*
 * Lazy-list item giving SectionHeader the title "P57 资料库" (P57 materials) and a note that the
 * phone reads P57 materials and copies no desktop files.
 */
package cn.daltelix.hengjian.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal val materialsHeader: @Composable LazyItemScope.() -> Unit = {
                        SectionHeader("P57 资料库", "这里读取 P57 materials；手机端不复制电脑 D/E/桌面素材。")
                    }
