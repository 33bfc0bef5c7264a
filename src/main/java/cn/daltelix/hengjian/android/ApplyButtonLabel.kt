/*
 * Composable label for the approve button; it shows one of two fixed texts, chosen by whether the
 * improvement can be applied as a runtime rule.
 */
package cn.daltelix.hengjian.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer

internal class ApplyButtonLabel(private val improvement: ImprovementCandidate) :
    Function3<RowScope, Composer, Int, Unit> {
    override fun invoke(
        scope: RowScope,
        composer: Composer,
        changed: Int,
    ) {
        // The text is emitted unless the changed bits report nothing new during a skipping pass,
        // in which case the earlier output is kept through skipToGroupEnd.
        if ((changed and 0x51) != 0x10 || !composer.skipping) {
            Text(
                if (improvement.canApplyRuntimeRule) "批准采用" else "批准评审",
                null,
                0,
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
                null,
                composer,
                0,
                0,
                0x1fffe,
            )
        } else {
            composer.skipToGroupEnd()
        }
    }
}
