/*
 * Sealed set of poll results; only Approved carries data, a Session.
 */
package app.cybetra.core

sealed interface LinkPoll {
    data object Waiting : LinkPoll
    data object SlowDown : LinkPoll
    data object Gone : LinkPoll
    data class Approved(val session: Session) : LinkPoll
}
