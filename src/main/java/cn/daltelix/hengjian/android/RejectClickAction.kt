/*
 * Click handler that forwards the bound candidate's id to onReject.
 */
package cn.daltelix.hengjian.android

internal class RejectClickAction(
    private val onReject: (String) -> Unit,
    private val improvement: ImprovementCandidate,
) : Function0<Unit> {
    override fun invoke() {
        onReject(improvement.id)
    }
}
