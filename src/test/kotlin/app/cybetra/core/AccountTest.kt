/*
 * Exercises the account lifecycle against the stub server: password, key and browser-link sign-in
 * through SignIn, handing the resulting Session to a started Pad, then signing out and deleting
 * the account. Each test runs inside stubbed, so it gets a fresh server, client and scope. Results
 * are checked both through Pad state and directly through api calls made with the token.
 */
package app.cybetra.core

import io.ktor.client.request.forms.submitForm
import io.ktor.client.statement.bodyAsText
import io.ktor.http.parameters
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** Signing in three ways through SignIn, then Pad.signIn; signing out; deleting the account. */
class AccountTest {
    @Test
    fun `password sign-in gets a working device key, a wrong password is refused`() = stubbed {
        // The padded email checks that SignIn trims the address before sending; me() then proves
        // the returned token is accepted by the server.
        val session = SignIn(api, "test").withPassword(" $DEMO ", DEMO_PASS)
        assertEquals(DEMO, api.me(session.token)!!.email)
        // refused hands back the ApiException thrown, so its status and friendly() text can be
        // checked; a 401 here maps to the wrong-password message.
        val wrong = refused { SignIn(api, "test").withPassword(DEMO, "nope") }
        assertEquals(401, wrong.status)
        assertEquals("Wrong email or password", wrong.friendly())
    }

    @Test
    fun `key sign-in checks the key, a blank or unknown key is refused`() = stubbed {
        val key = SignIn(api, "test").withPassword(DEMO, DEMO_PASS).token
        val signIn = SignIn(api, "test")
        // Spaces and the trailing newline around a pasted key are trimmed, and the result equals a
        // Session built from the same key.
        assertEquals(Session(key, DEMO, "demo"), signIn.withKey("  $key\n"))
        // A blank key gets 400 while an unknown one gets 401, so the two failures can be told
        // apart.
        assertEquals(400, refused { signIn.withKey("  ") }.status)
        val unknown = refused { signIn.withKey("cy_unknown") }
        assertEquals(401 to "That key didn't work.", unknown.status to unknown.friendly())
    }

    @Test
    fun `browser link signs in once approved on the server's page`() = stubbed {
        val signIn = SignIn(api, "test")
        val link = signIn.startBrowser()
        // The verify URL must point at the server's own link page carrying the user code, so a
        // browser can open it and approve.
        assertTrue(link.verifyUrl.startsWith("$origin/link?code=${link.userCode}"))
        assertTrue("Approve" in get(link.verifyUrl).bodyAsText())
        // Approval is done by posting the page's form with code, email and password, as a browser
        // would.
        val approved = client.submitForm("$origin/link", parameters {
            append("code", link.userCode); append("email", DEMO); append("password", DEMO_PASS)
        })
        assertEquals(200, approved.status.value)

        val pad = pad().apply { start() }
        // awaitBrowser is only called after approval; the !! fails the test if it hands back null
        // instead of a Session.
        pad.signIn(signIn.awaitBrowser(link)!!)
        assertEquals(DEMO, pad.until { it.loaded }.session!!.email)
        assertEquals(DEMO, api.me(pad.token)!!.email)
    }

    @Test
    fun `sign out pushes what waits, revokes the key and forgets the account here`() = stubbed {
        val secrets = MemSecrets()
        val pad = signedIn(secrets = secrets)
        val token = pad.token
        // Going offline first leaves the capture queued and the draft saved locally; sign-out then
        // runs back online, so its push of the queue can reach the server before the key is
        // revoked.
        offline = true
        pad.capture("last words")
        pad.saveDraft("unsent")
        pad.until { it.sync == SyncState.Offline }
        offline = false
        pad.signOut()

        // The old token now fails, proving revocation; the pad state, the stored session and the
        // draft must all be cleared.
        assertEquals(401, refused { api.me(token) }.status)
        val state = pad.state.value
        assertTrue(state.session == null && state.ideas.isEmpty() && state.pendingIds.isEmpty() && !state.loaded)
        assertNull(secrets.load())
        assertEquals("", pad.loadDraft())
        // Signing in again shows the queued capture was pushed during sign-out rather than lost.
        val again = SignIn(api, "test").withPassword(DEMO, DEMO_PASS)
        assertEquals(listOf("last words"), api.list(again.token).map { it.body })
    }

    @Test
    fun `deleting the account removes it from the server and this device`() = stubbed {
        val secrets = MemSecrets()
        val pad = signedIn(secrets = secrets)
        // An idea is saved first so there is server data to delete; afterwards password sign-in
        // itself fails with 401, showing the account is gone.
        pad.saved("mine")
        pad.deleteAccount()
        assertTrue(pad.state.value.session == null && pad.state.value.ideas.isEmpty())
        assertNull(secrets.load())
        assertEquals(401, refused { SignIn(api, "test").withPassword(DEMO, DEMO_PASS) }.status)
    }
}
