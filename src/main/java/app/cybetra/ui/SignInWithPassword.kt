package app.cybetra.ui

import androidx.compose.runtime.MutableState

import app.cybetra.core.Session
import app.cybetra.core.SignIn

/** Sign in with the email and password currently entered in the form. */
suspend fun signInWithPassword(
    signIn: SignIn,
    emailDelegate: MutableState<String>,
    passwordDelegate: MutableState<String>,
): Session? =
    signIn.withPassword(emailDelegate.value, passwordDelegate.value)
