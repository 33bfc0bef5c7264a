/*
 * Composes one chat message in a lazy list by looking up the message at the given index and
 * rendering it with MessageCard, passing the view model for its actions. Changes to scope and
 * index are folded into a dirty mask so that an unchanged item can be skipped. Trace events wrap
 * the work only while tracing is running.
 */
package cn.daltelix.hengjian.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

internal class ChatMessageItemContent(
    private val items: List<HengjianMessage>,
    private val actions: HengjianViewModel,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int,
    ) {
        sourceInformation(composer, "C152@7074L22:LazyDsl.kt#428nma")
        var dirty: Int = changed
        // When the caller has not classified scope yet, composer.changed decides: 0x4 if scope
        // differs from the last pass, 0x2 if it is the same. Index follows the same rule with 0x20
        // and 0x10.
        if ((changed and 0x6) == 0) {
            dirty = dirty or (if (composer.changed(scope)) 0x4 else 0x2)
        }
        if ((changed and 0x30) == 0) {
            dirty = dirty or (if (composer.changed(index)) 0x20 else 0x10)
        }
        // Unchanged scope and index add 0x2 and 0x10, so with the 0x80 bit set and the force bit
        // clear the mask equals 0x92 and the item is skipped. A new index sets 0x20 instead of
        // 0x10, so the item recomposes.
        if ((dirty and 0x93) == 0x92 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    -632812321,
                    dirty,
                    -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)",
                )
            }
            val message = items[index]
            composer.startReplaceGroup(-22426281)
            MessageCard(message, actions, composer, 0x48)
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
