/*
 * One improvement suggestion held in the screen state; approval, rejection and dedup go by its id.
 */
package cn.daltelix.hengjian.android

data class ImprovementCandidate(
    val id: String,
    val title: String,
    val category: String,
    val scope: String,
    val riskLevel: String,
    val applicationMode: String,
    val suggestion: String,
    val rationale: String,
    val status: String,
    val canApplyRuntimeRule: Boolean,
    val ruleActive: Boolean,
    val createdAt: String?,
)
