/*
 * Profile answer read by Gson; the nickname key maps by property name and the other keys by
 * @SerializedName.
 */
package telvovo.services.authentication

import com.google.gson.annotations.SerializedName

class UserProfile(
    val nickname: String?,
    @SerializedName("access_token") val accessToken: String?,
    @SerializedName("refresh_token") val refreshToken: String?,
    @SerializedName("expires_in") val expiresIn: Long?
)
