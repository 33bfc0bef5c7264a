/*
 * Click handler that forwards the bound candidate's id to onApprove.
 */
package cn.daltelix.hengjian.android

internal class ApproveClickAction(
    private val onApprove: (String) -> Unit,
    private val improvement: ImprovementCandidate,
) : Function0<Unit> {
    override fun invoke() {
        onApprove(improvement.id)
    }
}
