/*
 * Auto-scrolls until initial history is positioned, then only while following latest and not
 * scrolling.
 */
package cn.daltelix.hengjian.android

fun shouldAutoScrollToLatest(
    initialHistoryPositioned: Boolean,
    followLatest: Boolean,
    scrollInProgress: Boolean,
): Boolean {
    return !initialHistoryPositioned || (followLatest && !scrollInProgress)
}
