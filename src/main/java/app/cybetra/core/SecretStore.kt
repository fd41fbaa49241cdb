package app.cybetra.core

/** A small persistence seam for the one secret — the Session. */
interface SecretStore {
    /**
     * May return null, so callers must handle having no stored Session.
     */
    fun load(): Session?
    fun save(session: Session)
    fun clear()
}
