/*
 * Enumerates five tabs, each carrying its display label as a constructor string.
 */
package cn.daltelix.hengjian.android

enum class HengjianTab(val label: String) {
    Chat("对话"),
    Memory("记忆"),
    Materials("资料"),
    Tasks("任务"),
    Status("状态"),
}
