/*
 * Retrofit declarations of the three OpenID Connect paths used for sign-in. The paths have no
 * leading "/", so they resolve under the base URL's path rather than from the host root.
 */
package telvovo.services.authenticationServices.tokenServices.endpoints

import telvovo.services.authentication.Token
import telvovo.services.authentication.UserProfile
import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST

interface TokenEndPoints {
    @FormUrlEncoded
    @POST("protocol/openid-connect/token")
    fun getAuthenticationToken(
        @Field("grant_type") grantType: String,
        @Field("code") code: String,
        @Field("redirect_uri") redirectUri: String,
        @Field("client_id") clientId: String
    ): Call<Token>

    @GET("protocol/openid-connect/userinfo")
    fun getUserProfile(@Header("Authorization") authorization: String): Call<UserProfile>

    @FormUrlEncoded
    @POST("protocol/openid-connect/revoke")
    fun revokeAccessToken(@Field("token") token: String?, @Field("client_id") clientId: String): Call<Void>
}
