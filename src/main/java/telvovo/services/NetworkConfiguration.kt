/*
 * Holds the sign-in server's address and client id in process-wide companion fields, and builds
 * the server URL and the authorization-code sign-in URL from them. setupConfiguration must run
 * before getServerURL is read, because TokenServices reads it once when it is built.
 */
package telvovo.services

import android.content.Context
import android.net.Uri
import telvovo.view.LoginWebView

class NetworkConfiguration(context: Context) {

    companion object {
        var TOKEN_IP_HTTPS = ""
        var TOKEN_PORT_HTTPS = ""
        var CLIENT_ID = ""
        val API_SUFFIX = "/api/"

        @JvmStatic
        fun setupConfiguration(tokenIpHttps: String, tokenPortHttps: String, clientId: String) {
            // Values are kept exactly as given, so TOKEN_IP_HTTPS carries its own scheme; the
            // tests pass the server's full URL and an empty port.
            TOKEN_IP_HTTPS = tokenIpHttps
            TOKEN_PORT_HTTPS = tokenPortHttps
            CLIENT_ID = clientId
        }

        // The port is only appended when one is configured
        fun getServerURL(): String =
            if (TOKEN_PORT_HTTPS.isEmpty()) TOKEN_IP_HTTPS else "$TOKEN_IP_HTTPS:$TOKEN_PORT_HTTPS"
    }

    fun getUserAccessTokenURL(): String {
        // Gives the server URL plus
        // /protocol/openid-connect/auth?client_id=…&redirect_uri=…&response_type=code, and
        // Uri.Builder encodes each value.
        return Uri.parse(getServerURL() + "/protocol/openid-connect/auth").buildUpon()
            .appendQueryParameter("client_id", CLIENT_ID)
            .appendQueryParameter("redirect_uri", LoginWebView.SUCCESS_REDIRECT_URI)
            .appendQueryParameter("response_type", "code")
            .build().toString()
    }
}
