package cn.daltelix.hengjian.android

/** Persistence for the stored session credentials. */
interface SessionStore {
    fun load(): StoredSession?
    fun save(session: StoredSession): Boolean
    fun clear(): Boolean
}
