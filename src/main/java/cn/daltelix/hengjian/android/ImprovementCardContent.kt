/*
 * Renders the body of one improvement candidate's card as a padded column: a title line, a
 * risk-and-scope line, the suggestion, an optional rationale, and then actions that depend on
 * status. A pending candidate gets a row with an approve button and an outlined reject button.
 * Otherwise, an active rule gets a single outlined revoke button, and any other candidate gets no
 * actions. Each click handler is a small action object remembered in the composition, rebuilt only
 * when its callback or the candidate changes, and it forwards the candidate's id. Layout nodes are
 * emitted by hand, so every marker and node opened here must be closed in reverse order.
 */
package cn.daltelix.hengjian.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.columnMeasurePolicy
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.rowMeasurePolicy
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Applier
import androidx.compose.runtime.Composer
import androidx.compose.runtime.Updater
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.runtime.invalidApplier
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.materialize
import androidx.compose.ui.node.ComposeUiNode
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

internal class ImprovementCardContent(
    private val improvement: ImprovementCandidate,
    private val category: String,
    private val riskLabels: Map<String, String>,
    private val onRollback: (String) -> Unit,
    private val onApprove: (String) -> Unit,
    private val onReject: (String) -> Unit,
) : Function3<ColumnScope, Composer, Int, Unit> {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(
        cardScope: ColumnScope,
        composer: Composer,
        changed: Int,
    ) {
        // The whole column is emitted unless the changed bits carry nothing new and the composer
        // is skipping; in that case the previous output is kept through skipToGroupEnd.
        if ((changed and 0x51) != 0x10 || !composer.skipping) {
            sourceInformationMarkerStart(
                composer,
                -483455358,
                "CC(Column)P(2,3,1)86@4330L61,87@4396L133:Column.kt#2w3rfo",
            )
            // Children are stacked from the start edge with 6dp between them. The policy is
            // computed before the node exists so the updater below can assign it.
            val columnPolicy = columnMeasurePolicy(Arrangement.spacedBy(6.dp), Alignment.Start, composer, 6)
            sourceInformationMarkerStart(
                composer,
                -1323940314,
                "CC(Layout)P(!1,2)79@3208L23,82@3359L411:Layout.kt#80mrfh",
            )
            val columnKeyHash = composer.compoundKeyHash
            val columnLocals = composer.currentCompositionLocalMap
            // The 12dp padding becomes part of the column node's own modifier, so all children sit
            // inside it.
            val columnMaterialized = composer.materialize(Modifier.padding(12.dp))
            sourceInformationMarkerStart(
                composer,
                -692256719,
                "CC(ReusableComposeNode)P(1,2)376@14062L9:Composables.kt#9igjgp",
            )
            if (composer.applier !is Applier<*>) {
                invalidApplier()
            }
            composer.startReusableNode()
            // On the first composition a fresh ComposeUiNode is created. On later passes the node
            // already at this position is reused, and only its properties are updated.
            if (composer.inserting) {
                composer.createNode(ComposeUiNode.Constructor)
            } else {
                composer.useNode()
            }
            // Updater.set writes a property only when the node is new or the value differs from
            // the remembered one, which is the same rule the key hash check below spells out by
            // hand.
            val columnUpdater = Updater<ComposeUiNode>(composer)
            columnUpdater.set(columnPolicy, ComposeUiNode.SetMeasurePolicy)
            columnUpdater.set(columnLocals, ComposeUiNode.SetResolvedCompositionLocals)
            // Only reapply the key hash when the node is new or the hash has changed.
            if (composer.inserting || composer.rememberedValue() != columnKeyHash) {
                composer.updateRememberedValue(columnKeyHash)
                composer.apply(columnKeyHash, ComposeUiNode.SetCompositeKeyHash)
            }
            columnUpdater.set(columnMaterialized, ComposeUiNode.SetModifier)
            sourceInformationMarkerStart(composer, -384784025, "C88@4444L9:Column.kt#2w3rfo")
            // Title and category are joined with a middle dot unless they are equal. For example,
            // title "A" with category "B" shows "A · B", while title "B" with category "B" shows
            // just "B".
            Text(
                if (improvement.title == category) improvement.title
                else improvement.title + " · " + category,
                null,
                Color(0xFF10233F),
                0,
                null,
                FontWeight.SemiBold,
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
                0x30180,
                0x0,
                0x1ffda,
            )
            // A risk level with no entry in riskLabels is shown as its raw value, so riskLevel "x"
            // with no entry and scope "s" reads "x · s".
            Text(
                (riskLabels[improvement.riskLevel] ?: improvement.riskLevel) +
                        " · " +
                        improvement.scope,
                null,
                MutedTextColor,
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
                composer.typography.labelSmall,
                composer,
                0x180,
                0x0,
                0xfffa,
            )
            Text(
                improvement.suggestion,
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
                composer.typography.bodySmall,
                composer,
                0,
                0,
                0xfffe,
            )
            // The rationale sits in its own replace group so that whether it is present does not
            // shift the slots of the buttons that follow. A blank or whitespace-only rationale is
            // hidden.
            composer.startReplaceGroup(-1189587115)
            if (improvement.rationale.isNotBlank()) {
                Text(
                    improvement.rationale,
                    null,
                    MutedTextColor,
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
                    composer.typography.labelSmall,
                    composer,
                    0x180,
                    0x0,
                    0xfffa,
                )
            }
            composer.endReplaceGroup()
            // Pending is checked first, so a pending candidate shows approve and reject even when
            // ruleActive is also true.
            if (improvement.status == "pending") {
                composer.startReplaceGroup(1777780753)
                sourceInformationMarkerStart(
                    composer,
                    693286680,
                    "CC(Row)P(2,1,3)99@5018L58,100@5081L130:Row.kt#2w3rfo",
                )
                // The buttons are placed side by side with 8dp gaps and aligned to the top of the
                // row.
                val rowPolicy = rowMeasurePolicy(Arrangement.spacedBy(8.dp), Alignment.Top, composer, 6)
                sourceInformationMarkerStart(
                    composer,
                    -1323940314,
                    "CC(Layout)P(!1,2)79@3208L23,82@3359L411:Layout.kt#80mrfh",
                )
                val rowKeyHash = composer.compoundKeyHash
                val rowLocals = composer.currentCompositionLocalMap
                val rowMaterialized = composer.materialize(Modifier)
                sourceInformationMarkerStart(
                    composer,
                    -692256719,
                    "CC(ReusableComposeNode)P(1,2)376@14062L9:Composables.kt#9igjgp",
                )
                if (composer.applier !is Applier<*>) {
                    invalidApplier()
                }
                composer.startReusableNode()
                if (composer.inserting) {
                    composer.createNode(ComposeUiNode.Constructor)
                } else {
                    composer.useNode()
                }
                val rowUpdater = Updater<ComposeUiNode>(composer)
                rowUpdater.set(rowPolicy, ComposeUiNode.SetMeasurePolicy)
                rowUpdater.set(rowLocals, ComposeUiNode.SetResolvedCompositionLocals)
                if (composer.inserting || composer.rememberedValue() != rowKeyHash) {
                    composer.updateRememberedValue(rowKeyHash)
                    composer.apply(rowKeyHash, ComposeUiNode.SetCompositeKeyHash)
                }
                rowUpdater.set(rowMaterialized, ComposeUiNode.SetModifier)
                sourceInformationMarkerStart(composer, -407840262, "C101@5126L9:Row.kt#2w3rfo")
                composer.startReplaceGroup(1296780646)
                // The non-short-circuit or makes both changed checks run on every pass. Each check
                // reads a slot, so skipping the second would misalign the slots that follow.
                val approveInvalid = composer.changed(onApprove) or composer.changed(improvement)
                var approveClick = composer.rememberedValue()
                // Composer.Empty marks the first pass. The handler is rebuilt only then, or when
                // onApprove or the candidate changed; otherwise Button receives the same instance
                // as before.
                if (approveInvalid || approveClick === Composer.Empty) {
                    approveClick = ApproveClickAction(onApprove, improvement)
                    composer.updateRememberedValue(approveClick)
                }
                composer.endReplaceGroup()
                // The label is wrapped by rememberComposableLambda under a fixed key, and
                // ApplyButtonLabel picks its text from canApplyRuntimeRule.
                Button(
                    approveClick as () -> Unit,
                    null,
                    false,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null,
                    rememberComposableLambda(
                        -2008949853,
                        true,
                        ApplyButtonLabel(improvement),
                        composer,
                        0x36,
                    ),
                    composer,
                    0x30000000,
                    0x1fe,
                )
                composer.startReplaceGroup(1296788133)
                // This follows the same remember pattern as approve, keyed on onReject and the
                // candidate. It has its own replace group so the two remembered handlers occupy
                // separate slots.
                val rejectInvalid = composer.changed(onReject) or composer.changed(improvement)
                var rejectClick = composer.rememberedValue()
                if (rejectInvalid || rejectClick === Composer.Empty) {
                    rejectClick = RejectClickAction(onReject, improvement)
                    composer.updateRememberedValue(rejectClick)
                }
                composer.endReplaceGroup()
                // Reject passes rejectImprovementButtonLabel as it is, with no per-candidate label
                // lambda.
                OutlinedButton(
                    rejectClick as () -> Unit,
                    null,
                    false,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null,
                    rejectImprovementButtonLabel,
                    composer,
                    0x30000000,
                    0x1fe,
                )
                // Closes the row's content marker, then the row node, then the three remaining row
                // markers, mirroring the order in which they were opened. The branch's replace
                // group ends last.
                sourceInformationMarkerEnd(composer)
                composer.endNode()
                sourceInformationMarkerEnd(composer)
                sourceInformationMarkerEnd(composer)
                sourceInformationMarkerEnd(composer)
                composer.endReplaceGroup()
            } else if (improvement.ruleActive) {
                composer.startReplaceGroup(1778286735)
                // The inner group keeps the remembered rollback handler's slot apart from the
                // outer branch group.
                composer.startReplaceGroup(-1189560120)
                val rollbackInvalid = composer.changed(onRollback) or composer.changed(improvement)
                var rollbackClick = composer.rememberedValue()
                if (rollbackInvalid || rollbackClick === Composer.Empty) {
                    rollbackClick = RollbackClickAction(onRollback, improvement)
                    composer.updateRememberedValue(rollbackClick)
                }
                composer.endReplaceGroup()
                OutlinedButton(
                    rollbackClick as () -> Unit,
                    null,
                    false,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null,
                    revokeRuleButtonLabel,
                    composer,
                    0x30000000,
                    0x1fe,
                )
                composer.endReplaceGroup()
            } else {
                // Even with nothing to show, this branch opens its own keyed group, so a change of
                // status swaps groups instead of reusing another branch's slots.
                composer.startReplaceGroup(1778418392)
                composer.endReplaceGroup()
            }
            // Closes the column's content marker and node, then the layout, node and column
            // markers. These must match the four markers opened at the top.
            sourceInformationMarkerEnd(composer)
            composer.endNode()
            sourceInformationMarkerEnd(composer)
            sourceInformationMarkerEnd(composer)
            sourceInformationMarkerEnd(composer)
        } else {
            composer.skipToGroupEnd()
        }
    }
}
