package cn.daltelix.hengjian.android

/**
 * Key function that returns null for every item. No item gets a key from its content.
 */
internal object NullImprovementKey : Function1<Any?, Void?> {
    override fun invoke(item: Any?): Void? {
        return null
    }
}
