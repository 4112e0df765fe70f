/*
 * Keeps the signed-in user's AuthenticationData in memory, where TelvoVoService's interceptor
 * finds the bearer token. It also reads and clears the entries that sign-in leaves in the
 * LoginWebView preferences file. isUserAuthenticated judges by the in-memory token's expiry alone,
 * not by what is stored.
 */
package telvovo.services.authentication

import android.content.Context
import android.content.Context.MODE_PRIVATE
import telvovo.view.LoginWebView

class SessionManager(private val context: Context, private var apiData: AuthenticationData? = null) {

    companion object {
        val API_TOKEN_KEY = "api_token"
        val TOKEN_KEY = LoginWebView.TOKEN_KEY
    }

    private var authenticationData: AuthenticationData? = null

    /**
     * Read from the preferences on each access, so it is null until a username is stored and null
     * again after doLogout.
     */
    val username: String?
        get() = context.getSharedPreferences(LoginWebView.PREFERENCES, MODE_PRIVATE).getString(LoginWebView.USERNAME, null)

    fun setAuthenticationApiData(data: AuthenticationData) {
        apiData = data
    }

    fun setAuthenticationData(data: AuthenticationData) {
        authenticationData = data
    }

    fun getAuthenticationData(): AuthenticationData? {
        return authenticationData
    }

    fun isUserAuthenticated(): Boolean {
        // Missing data or an unset expiry gives 0, which is always in the past. A token expiring
        // at now + 60 000 ms counts as authenticated until that moment.
        val expiresTimeMillis = authenticationData?.getAuthenticationToken()?.expiresTimeMillis ?: 0L
        return expiresTimeMillis > System.currentTimeMillis()
    }

    // Forgets the user's token and what LoginWebView.storeAccessToken stored
    fun doLogout() {
        authenticationData = null
        // apply() changes the in-memory preferences at once and writes to disk later.
        // API_TOKEN_KEY and apiData are not touched here.
        context.getSharedPreferences(LoginWebView.PREFERENCES, MODE_PRIVATE).edit()
            .remove(TOKEN_KEY)
            .remove(TOKEN_KEY + "_IV")
            .remove(LoginWebView.USERNAME)
            .apply()
    }
}
