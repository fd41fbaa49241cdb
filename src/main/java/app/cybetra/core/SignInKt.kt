@file:JvmName("SignInKt")

package app.cybetra.core

/** A sign-in message the user can read. Never a raw error class name. */
fun Throwable.friendly(): String = when (this) {
    is OfflineException -> "Can't reach Cybetra. Check your connection."
    is ApiException -> message?.takeIf { it.isNotBlank() } ?: "Something went wrong. Try again."
    else -> "Something went wrong. Try again."
}
