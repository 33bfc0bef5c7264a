/*
 * Singleton function object for any one-argument content-type slot; its Void? return type can only
 * ever hold null.
 */
package cn.daltelix.hengjian.android

/**
 * Content-type function that returns null for every item, so no item gets a type from its
 * content.
 */
internal object NullContentType : Function1<Any?, Void?> {
    override fun invoke(item: Any?): Void? {
        return null
    }
}
