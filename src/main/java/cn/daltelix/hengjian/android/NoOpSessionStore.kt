/*
 * Stores nothing: load returns null, save reports failure, clear reports success.
 */
package cn.daltelix.hengjian.android

object NoOpSessionStore : SessionStore {
    override fun load(): StoredSession? = null

    override fun save(session: StoredSession): Boolean = false

    override fun clear(): Boolean = true
}
