/*
 * The server's token answer as Gson reads it; any field missing from the JSON stays null.
 */
package telvovo.services.authentication

import com.google.gson.annotations.SerializedName

class Token(
    @SerializedName("access_token") val accessToken: String?,
    @SerializedName("refresh_token") val refreshToken: String?,
    @SerializedName("token_type") val tokenType: String?,
    @SerializedName("scope") val scope: String?,
    @SerializedName("expires_in") val expiresIn: Long?
) {
    /**
     * Absolute expiry in epoch milliseconds, 0 until a caller sets it. For example, expires_in 60
     * saved now gives about now + 60 000.
     */
    var expiresTimeMillis: Long = 0
}
