/*
 * Lazy-list item that shows one status message as bodySmall text in a fixed color.
 */
package cn.daltelix.hengjian.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.ui.graphics.Color

internal class ImprovementStatusItem(
    private val statusMessage: String,
) : Function3<LazyItemScope, Composer, Int, Unit> {
    override fun invoke(
        scope: LazyItemScope,
        composer: Composer,
        changed: Int,
    ) {
        // Only the message text differs between instances. When the changed bits show no change
        // and the composer is skipping, the previous text is kept through skipToGroupEnd.
        if ((changed and 0x51) != 0x10 || !composer.skipping) {
            Text(
                statusMessage,
                null,
                Color(0xFF31445F),
                0,
                null,
                null,
                null,
                0,
                null,
                null,
                0,
                0,
                false,
                0,
                0,
                null,
                composer.typography.bodySmall,
                composer,
                0x180,
                0x0,
                0xfffa,
            )
        } else {
            composer.skipToGroupEnd()
        }
    }
}
