/*
 * Robolectric tests of sign-in, logout and user details against a SignInServer on loopback. The
 * view is driven through its WebViewClient and JavaScript bridge, and the events JS would get are
 * read in order from EventContext. Each test gets its own server, configured before initSdk and
 * closed afterwards.
 */
package com.jaltemex

import android.content.Context
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import com.facebook.react.uimanager.ThemedReactContext
import com.google.gson.Gson
import com.jaltemex.modules.AuthenticationModule
import com.jaltemex.packageBuilder.ReactNativeEventEmitter
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.util.ReflectionHelpers
import stubs.SignInServer
import telvovo.services.NetworkConfiguration
import telvovo.services.authentication.Token
import telvovo.services.authenticationServices.userServices.UserServices
import telvovo.storage.Decryptor
import telvovo.view.AndroidInterface
import telvovo.view.LoginWebView
import java.net.HttpURLConnection
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class SignInTest {

    /**
     * JUnit builds a new test instance for each test, so each test gets a new server on a fresh
     * free port.
     */
    private val server = SignInServer()
    private val app = RuntimeEnvironment.getApplication()
    private val context = EventContext(app)
    private val module = ReactNativeEventEmitter().createNativeModules(context).single() as AuthenticationModule
    private val manager = ReactNativeEventEmitter().createViewManagers(context).single()

    @Before
    fun setUp() {
        // Configuration must be set before initSdk and before any view is created, because
        // TokenServices reads the server URL once when built.
        NetworkConfiguration.setupConfiguration(server.url, "", "security-app")
        LoginWebView.setupConfiguration("app://signed-in")
        module.initSdk()
    }

    @After
    fun tearDown() {
        server.close()
    }

    private fun createView() = manager.createView(1, ThemedReactContext(context, app), null, null, null) as LoginWebView

    private fun signInAs(username: String): LoginWebView {
        val view = createView()
        signIn(view, username)
        // Two page_loaded events: one for the sign-in page and one for the redirect that signIn
        // hands to the WebViewClient.
        assertEquals("loaded", context.next("page_loaded"))
        assertEquals("loaded", context.next("page_loaded"))
        return view
    }

    /**
     * Reads back the user token that sign-in stored encrypted under LoginWebView.TOKEN_KEY.
     */
    private fun storedUserToken(): Token =
        Gson().fromJson(Decryptor().getDecryptData(LoginWebView.TOKEN_KEY, app), Token::class.java)

    @Test
    fun signInThroughTheView() {
        signInAs("alice")
        // login_done carries the profile JSON that the userinfo path answers.
        val profile = JSONObject(context.next("login_done") as String)
        assertEquals("alice", profile.getString("nickname"))
        // ShadowLog records every Log call, so the access token must not appear in any logged
        // message.
        assertFalse(ShadowLog.getLogs().any { it.msg.contains(profile.getString("access_token")) })
        assertEquals(profile.getString("access_token"), storedUserToken().accessToken)
        assertEquals("alice", app.getSharedPreferences(LoginWebView.PREFERENCES, Context.MODE_PRIVATE).getString(LoginWebView.USERNAME, null))
        module.isLoggedUser()
        assertEquals(true, context.next("on_is_logged_user"))
    }

    @Test
    fun backKeyGoesBackWhileTheViewCan() {
        val view = createView()
        // the sign-in page, then a page that the user opened from it
        shadowOf(view).pushEntryToHistory(shadowOf(view).lastLoadedUrl)
        shadowOf(view).pushEntryToHistory(server.url + "/")
        // WebView hands keys to its Chromium provider, which Robolectric lacks: press back on the key listener
        val listenerInfo = ReflectionHelpers.callInstanceMethod<Any>(view, "getListenerInfo")
        val keyListener = ReflectionHelpers.getField<View.OnKeyListener>(listenerInfo, "mOnKeyListener")
        val back = KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)
        // The first back press must be consumed and call goBack once; the second must return false
        // so the key passes on.
        assertTrue(keyListener.onKey(view, KeyEvent.KEYCODE_BACK, back))
        assertEquals(1, shadowOf(view).goBackInvocations)
        assertFalse(keyListener.onKey(view, KeyEvent.KEYCODE_BACK, back))
    }

    @Test
    fun aRefusedCodeIsALoginError() {
        val view = createView()
        // This code was never issued, so the token exchange is refused and the view must report
        // login_error.
        shadowOf(view).webViewClient.onPageFinished(view, "app://signed-in?code=unknown&session_state=1")
        context.next("page_loaded")
        assertTrue((context.next("login_error") as String).startsWith("[login_error_response_2] "))
    }

    @Test
    fun pageScriptReportsTheLogin() {
        val view = createView()
        val bridge = shadowOf(view).getJavascriptInterface("AndroidInterface") as AndroidInterface
        bridge.onLoginSuccess("{\"nickname\":\"bob\"}")
        // Runs the tasks queued on the main looper, so any event the bridge posted is sent before
        // it is read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("{\"nickname\":\"bob\"}", context.next("login_done"))
        // a page from elsewhere may not, nor may pages read files or other sites
        view.loadUrl("https://elsewhere.example/")
        bridge.onLoginSuccess("{\"nickname\":\"mallory\"}")
        shadowOf(Looper.getMainLooper()).idle()
        // No event at all: the call from the other page must have been dropped.
        assertTrue(context.isEmpty())
        assertFalse(view.settings.allowFileAccessFromFileURLs || view.settings.allowUniversalAccessFromFileURLs)
    }

    @Test
    fun logoutRevokesTheToken() {
        signInAs("alice")
        context.next("login_done")
        val accessToken = storedUserToken().accessToken
        module.doLogout()
        assertEquals("", context.next("on_logout_success"))
        // Asking the server directly: a 401 shows the revoke reached it and the token no longer
        // works.
        val profile = URL(server.url + "/protocol/openid-connect/userinfo").openConnection() as HttpURLConnection
        profile.setRequestProperty("Authorization", "Bearer $accessToken")
        assertEquals(401, profile.responseCode)
        module.isLoggedUser()
        assertEquals(false, context.next("on_is_logged_user"))
        // After logout the module must ask to show the login view again.
        module.showLoginView()
        assertEquals(true, context.next("show_view"))
    }

    @Test
    fun logoutWithNobodySignedIn() {
        module.doLogout()
        // Logout with no token still reports success with an empty string.
        assertEquals("", context.next("on_logout_success"))
    }

    @Test
    fun userDetailsOfTheSignedInUser() {
        // Before sign-in the server answers 401, which reaches the listener as an error starting
        // with the status.
        assertTrue(userDetails().startsWith("error: 401"))
        signInAs("carol")
        context.next("login_done")
        // After sign-in the same call is answered for the signed-in user.
        assertEquals("carol", JSONObject(userDetails()).getString("username"))
    }
}
