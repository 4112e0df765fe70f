/*
 * Robolectric tests of AuthenticationModule as the package hands it out, run without a sign-in
 * server. Each test calls module methods and reads, in order, the events JS would get from
 * EventContext. Stored user tokens are written directly through Encryptor rather than through the
 * login view.
 */
package com.jaltemex

import android.content.Context
import com.google.gson.Gson
import com.jaltemex.modules.AuthenticationModule
import com.jaltemex.packageBuilder.ReactNativeEventEmitter
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import telvovo.Utils
import telvovo.services.authentication.SessionManager
import telvovo.services.authentication.Token
import telvovo.storage.Decryptor
import telvovo.storage.Encryptor
import telvovo.view.LoginWebView

@RunWith(RobolectricTestRunner::class)
class AuthenticationModuleTest {

    private val app = RuntimeEnvironment.getApplication()
    private val context = EventContext(app)
    /**
     * single() fails unless the package gives exactly one native module.
     */
    private val module = ReactNativeEventEmitter().createNativeModules(context).single() as AuthenticationModule
    private val preferences = app.getSharedPreferences(LoginWebView.PREFERENCES, Context.MODE_PRIVATE)

    /**
     * Writes the same entries that SessionManager.doLogout removes: the token as Gson JSON
     * encrypted under LoginWebView.TOKEN_KEY, with the given absolute expiry, plus the username.
     */
    private fun storeUserToken(expiresTimeMillis: Long) {
        val token = Token("user-access", "user-refresh", "", "", 60)
        token.expiresTimeMillis = expiresTimeMillis
        Encryptor(app).encrypt(LoginWebView.TOKEN_KEY, Gson().toJson(token))
        preferences.edit().putString(LoginWebView.USERNAME, "alice").apply()
    }

    @Test
    fun packageHandsOutTheModuleAndTheView() {
        assertEquals("AuthenticationModule", module.name)
        assertEquals(listOf("LoginWebView"), ReactNativeEventEmitter().createViewManagers(context).map { it.name })
    }

    @Test
    fun initSdkReportsTheStoredSession() {
        // With nothing stored this first init sends no event, so the event read below comes from
        // the second initSdk.
        module.initSdk()
        module.saveToken(Token("api-access", "api-refresh", "Bearer", "", 60))
        storeUserToken(System.currentTimeMillis() + 60_000)
        module.initSdk()
        val data = JSONObject(context.next("on_authentication_initialized") as String)
        assertEquals("ok", data.getString("status"))
        assertFalse(data.getBoolean("showOnBoarding"))
        assertEquals("alice", data.getString("username"))
    }

    @Test
    fun initSdkWithNothingStoredSendsNothing() {
        module.initSdk()
        assertTrue(context.isEmpty())
        module.isLoggedUser()
        assertEquals(false, context.next("on_is_logged_user"))
    }

    @Test
    fun showLoginViewUntilAUserTokenIsStored() {
        // No user token is stored yet, so the module is expected to ask JS to show the login view.
        module.showLoginView()
        assertEquals(true, context.next("show_view"))
        storeUserToken(System.currentTimeMillis() + 60_000)
        module.showLoginView()
        assertEquals(false, context.next("show_view"))
    }

    @Test
    fun saveLocationKeepsTheLastLocation() {
        module.saveLocation(19.43, -99.13)
        assertEquals(19.43, Utils.latitude!!, 0.0)
        assertEquals(-99.13, Utils.longitude!!, 0.0)
    }

    @Test
    fun saveTokenStoresTheApiTokenEncrypted() {
        module.initSdk()
        val before = System.currentTimeMillis()
        module.saveToken(Token("api-access", "api-refresh", "Bearer", "", 60))
        // The plaintext access token must not appear in the stored preference value.
        assertFalse(preferences.getString(SessionManager.API_TOKEN_KEY, "")!!.contains("api-access"))
        val stored = Gson().fromJson(Decryptor().getDecryptData(SessionManager.API_TOKEN_KEY, app), Token::class.java)
        assertEquals("api-access", stored.accessToken)
        // expires_in is 60 s, so the saved expiry must be at least 60 000 ms after the time read
        // just before saveToken.
        assertTrue(stored.expiresTimeMillis >= before + 60_000)
    }

    @Test
    fun anExpiredUserTokenIsNotAuthenticated() {
        module.initSdk()
        module.saveToken(Token("api-access", "api-refresh", "Bearer", "", 60))
        // This token expired one millisecond ago, so it must count as signed out.
        storeUserToken(System.currentTimeMillis() - 1)
        module.initSdk()
        assertTrue(JSONObject(context.next("on_authentication_initialized") as String).getBoolean("showOnBoarding"))
        module.isLoggedUser()
        assertEquals(false, context.next("on_is_logged_user"))
    }

    @Test
    fun decryptorReadsBackWhatEncryptorWrote() {
        val encrypted = Encryptor(app).encrypt("secret", "some text")
        // encrypt returns the stored form, which must differ from the text and must read back
        // through Decryptor under the same key.
        assertNotEquals("some text", encrypted)
        assertEquals("some text", Decryptor().getDecryptData("secret", app))
    }
}
