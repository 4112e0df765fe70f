/*
 * Shows the sign-in page and turns a finished page that carries an authorization code into a
 * stored session. onPageFinished exchanges the code for a Token and uses its access token to fetch
 * the UserProfile. storeAccessToken then saves the username, encrypts the token and hands it to
 * the session manager before the listener gets the profile as JSON. setupConfiguration should run
 * before this exchange, because the code is sent together with the redirect URI it sets.
 * getUserAccessToken starts a fresh attempt.
 */
package telvovo.view

import android.app.AlertDialog
import android.content.Context
import android.content.Context.MODE_PRIVATE
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.KeyEvent
import android.webkit.CookieManager
import android.webkit.CookieSyncManager
import android.webkit.SslErrorHandler
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import telvovo.services.TelvoVo
import telvovo.services.TelvoVoCallback
import telvovo.services.NetworkConfiguration
import telvovo.services.ServiceFactory
import telvovo.services.authentication.AuthenticationDataImpl
import telvovo.services.authentication.Token
import telvovo.services.authentication.UserProfile
import telvovo.storage.Encryptor
import com.google.gson.Gson

open class LoginWebView(listener: LoginActionListener, context: Context) : WebView(context) {

    companion object {
        /**
         * Names the preferences file that Encryptor and Decryptor also use. TOKEN_KEY and USERNAME
         * are the keys written in that file.
         */
        val PREFERENCES = "preferences"
        val TOKEN_KEY = "token"
        val USERNAME = "username"

        /**
         * This lives in the companion, so one value serves every instance until setupConfiguration
         * replaces it.
         */
        var SUCCESS_REDIRECT_URI = ""

        @JvmStatic
        fun setupConfiguration(successRedirectUri: String) {
            SUCCESS_REDIRECT_URI = successRedirectUri

        }

    }

    init {
        // Back steps through the page history while there is any. Returning false otherwise, and
        // for key-up events, lets the host handle the key.
        setOnKeyListener(OnKeyListener { v, keyCode, event ->
            if (event.action == KeyEvent.ACTION_DOWN) {
                val webView: WebView = v as WebView
                when (keyCode) {
                    KeyEvent.KEYCODE_BACK -> if (webView.canGoBack()) {
                        webView.goBack()
                        return@OnKeyListener true
                    }
                }
            }
            false
        })

        setWebViewClient(object : WebViewClient() {
            override fun onReceivedSslError(
                view: WebView,
                handler: SslErrorHandler,
                error: SslError
            ) {
                val builder = AlertDialog.Builder(context)
                builder.setMessage("SSL Certificate invalid.")
                builder.setPositiveButton("continue") { _, _ -> handler.proceed() }
                builder.setNegativeButton("cancel") { _, _ -> handler.cancel() }
                builder.create()
            }

            // Runs for every finished page, and onPageLoaded always fires. The exchange starts
            // only when the URL has a code query parameter: a URL ending in ?code=abc yields abc,
            // while a URL without one yields null and nothing more happens.
            override fun onPageFinished(view: WebView, url: String) {
                Log.i("login_webview", url)
                listener.onPageLoaded()
                val urlParsed = Uri.parse(url)
                try {
                    val code = urlParsed.getQueryParameter("code")
                    if (code != null) {
                        ServiceFactory().getTokenServices().getAuthenticationToken(
                            code,
                            SUCCESS_REDIRECT_URI,
                            object : TelvoVoCallback<Token>() {
                                override fun onResponse(response: Token) {
                                    // The profile request sends the exchanged access token as a
                                    // Bearer credential, so it can start only after the first
                                    // callback succeeds.
                                    ServiceFactory().getTokenServices().getUserProfile(
                                        "Bearer " + response.accessToken,
                                        object :
                                            TelvoVoCallback<UserProfile>() {
                                            override fun onResponse(response: UserProfile) {
                                                // The logged copy passes only nickname and
                                                // expiresIn; the other two constructor arguments are
                                                // null.
                                                Log.d(
                                                    "UserProfile",
                                                    Gson().toJson(UserProfile(response.nickname, null, null, response.expiresIn))
                                                )
                                                // Storing comes first so the session manager already
                                                // holds the token when the listener is told.
                                                // Clearing history keeps Back from returning to the
                                                // page that carried the code.
                                                storeAccessToken(response)
                                                clearHistory()
                                                listener.onLoginFinish(
                                                    Gson().toJson(response)
                                                )
                                                clearCache(true)
                                                clearView()
                                            }

                                            // Both failure paths report their own identifier and
                                            // clear history and cache, but they leave cookies in
                                            // place.
                                            override fun onErrorResponse(error: String) {
                                                Log.d("login_error_response_1", error)
                                                listener.onLoginError("login_error_response_1", error)

                                                clearHistory()
                                                clearCache(true)
                                            }
                                        })

                                }

                                override fun onErrorResponse(error: String) {
                                    Log.d("login_error_response_2", error)
                                    listener.onLoginError("login_error_response_2", error)

                                    clearHistory()
                                    clearCache(true)
                                }
                            })
                    }
                } catch (exp: Exception) {
                    Log.e("login_error_catch", exp.message, exp)
                    listener.onLoginError("login_error_catch", exp.message)
                }
                super.onPageFinished(view, url)

            }
        })
        // The sign-in page and the AndroidInterface bridge both need JavaScript. File URLs get no
        // cross-origin access.
        settings.javaScriptEnabled = true
        settings.allowFileAccessFromFileURLs = false
        settings.allowUniversalAccessFromFileURLs = false
        // With caching off, every visit loads the sign-in pages from the network.
        settings.cacheMode = WebSettings.LOAD_NO_CACHE
        settings.setAppCacheEnabled(false)
        settings.domStorageEnabled = true
        settings.builtInZoomControls = true
        settings.displayZoomControls = false
        setInitialScale(100)
        settings.useWideViewPort = true

        // Script calls come on WebView's own thread: the page is read on the main one, and only the sign-in server's pages may report a login
        addJavascriptInterface(AndroidInterface(object : LoginActionListener by listener {
            override fun onLoginFinish(response: String?) {
                Handler(Looper.getMainLooper()).post {
                    if (url?.startsWith(NetworkConfiguration.getServerURL() + "/") == true) listener.onLoginFinish(response)
                }
            }
        }), "AndroidInterface")

    }


    /**
     * Clears history, cache and cookies first so that no earlier session carries over, then loads
     * the sign-in URL.
     */
    fun getUserAccessToken() {
        clearHistory()
        clearCache(true)
        clearCookies(context)
        loadUrl(NetworkConfiguration(context).getUserAccessTokenURL())
    }

    /**
     * The username is saved unencrypted, while the token is serialized to JSON and encrypted under
     * TOKEN_KEY. The Token takes the profile's access and refresh tokens, two empty strings and
     * expiresIn. For example, an expiresIn of 3600 gives an expiresTimeMillis of now plus
     * 3,600,000 ms. The !! throws a NullPointerException if no session manager has been set.
     */
    internal fun storeAccessToken(loginResponse: UserProfile) {
        context.getSharedPreferences(PREFERENCES, MODE_PRIVATE).edit()
            .putString(USERNAME, loginResponse.nickname).apply()
        val gson: Gson = Gson()
        val token = Token(
            loginResponse.accessToken,
            loginResponse.refreshToken,
            "",
            "",
            loginResponse.expiresIn
        )
        if (token.expiresIn != null) {
            token.expiresTimeMillis =
                System.currentTimeMillis() + (token.expiresIn.toLong() * 1000)
        }
        val encryptor = Encryptor(context)
        encryptor.encrypt(TOKEN_KEY, gson.toJson(token))

        //save session
        TelvoVo.getInstance().sessionManager!!.setAuthenticationData(AuthenticationDataImpl(token))
    }

    private fun storeUsername(username: String) {
        val encryptor = Encryptor(context)
        encryptor.encrypt(USERNAME, username)
    }

    /**
     * On API 22 and later, cookies are removed and flushed to storage directly. Older versions go
     * through CookieSyncManager to push the removal to storage.
     */
    fun clearCookies(context: Context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            CookieManager.getInstance().removeAllCookies(null)
            CookieManager.getInstance().flush()
        } else {
            val cookieSyncMngr = CookieSyncManager.createInstance(context)
            cookieSyncMngr.startSync()
            val cookieManager = CookieManager.getInstance()
            cookieManager.removeAllCookie()
            cookieManager.removeSessionCookie()
            cookieSyncMngr.stopSync()
            cookieSyncMngr.sync()
        }
    }
}
