/*
 * Gives a lazy list its per-index key by applying key to items[index].
 */
package cn.daltelix.hengjian.android

internal class ItemKeyLookup(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
