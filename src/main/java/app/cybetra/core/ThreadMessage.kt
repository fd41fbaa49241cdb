/*
 * Holds one thread message; fromUser is true only when from equals "user".
 */
package app.cybetra.core

data class ThreadMessage(
    val id: String,
    val from: String,
    val agent: String,
    val body: String,
    val receipt: String?,
    val createdAt: Long,
) {
    val fromUser: Boolean get() = from == "user"
}
