package app.cybetra.ui

import androidx.compose.runtime.MutableState

import app.cybetra.core.Session
import app.cybetra.core.SignIn

/** Sign in with the key currently entered in the form. */
suspend fun signInWithKey(signIn: SignIn, keyDelegate: MutableState<String>): Session? =
    signIn.withKey(keyDelegate.value)
