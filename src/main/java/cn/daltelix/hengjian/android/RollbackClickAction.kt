/*
 * Click handler that forwards the bound candidate's id to onRollback.
 */
package cn.daltelix.hengjian.android

internal class RollbackClickAction(
    private val onRollback: (String) -> Unit,
    private val improvement: ImprovementCandidate,
) : Function0<Unit> {
    override fun invoke() {
        onRollback(improvement.id)
    }
}
