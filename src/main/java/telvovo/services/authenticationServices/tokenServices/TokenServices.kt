/*
 * Calls the sign-in server's OpenID Connect paths to trade a sign-in code for a Token, read the
 * user's profile, and revoke a token. The first two go through TelvoVoRequest with error logging
 * on. Revoke uses its own callback, so that a success without a body can be told apart from an
 * error.
 */
package telvovo.services.authenticationServices.tokenServices

import telvovo.services.NetworkConfiguration
import telvovo.services.TelvoVoCallAllowNull
import telvovo.services.TelvoVoCallback
import telvovo.services.TelvoVoRequest
import telvovo.services.TelvoVoService
import telvovo.services.authentication.Token
import telvovo.services.authentication.UserProfile
import telvovo.services.authenticationServices.tokenServices.endpoints.TokenEndPoints
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.converter.gson.GsonConverterFactory

class TokenServices : TelvoVoService<TokenEndPoints>() {

    /**
     * Built once per instance without the Authorization interceptor, from the server URL as it
     * stands now. setupConfiguration must come first, and later changes do not reach this
     * instance.
     */
    private val service: TokenEndPoints = getService(
        false,
        TokenEndPoints::class.java,
        NetworkConfiguration.getServerURL() + "/",
        GsonConverterFactory.create()
    )

    // Exchanges the code the sign-in page sent back for the user's token
    fun getAuthenticationToken(code: String, redirectUri: String, listener: TelvoVoCallback<Token>) {
        object : TelvoVoRequest<Token>(listener, true) {
            override fun execute(): Call<Token> {
                // grant_type "authorization_code" trades the code; redirectUri is sent as the
                // form's redirect_uri.
                return service.getAuthenticationToken("authorization_code", code, redirectUri, NetworkConfiguration.CLIENT_ID)
            }
        }.send()
    }

    fun getUserProfile(authorization: String, listener: TelvoVoCallback<UserProfile>) {
        object : TelvoVoRequest<UserProfile>(listener, true) {
            override fun execute(): Call<UserProfile> {
                // authorization is sent as the whole Authorization header, so it must already hold
                // the "Bearer " prefix.
                return service.getUserProfile(authorization)
            }
        }.send()
    }

    // Signs the token out at the server; its answer has no body
    fun revokeAccessToken(token: Token, listener: TelvoVoCallAllowNull<Void>) {
        // A null accessToken leaves the token field out of the form, because Retrofit skips null
        // @Field values.
        service.revokeAccessToken(token.accessToken, NetworkConfiguration.CLIENT_ID).enqueue(object : Callback<Void> {
            override fun onResponse(call: Call<Void>, response: Response<Void>) {
                // Retrofit gives a null body for Void, so a successful revoke ends in
                // onResponseNull; TelvoVoRequest would report that as an error.
                val body = response.body()
                when {
                    // Checked first so that an error answer, which also has no body here, is not
                    // taken for onResponseNull.
                    !response.isSuccessful -> listener.onErrorResponse("${response.code()} ${response.message()}")
                    body == null -> listener.onResponseNull()
                    else -> listener.onResponse(body)
                }
            }

            override fun onFailure(call: Call<Void>, t: Throwable) {
                listener.onErrorResponse(t.message ?: t.toString())
            }
        })
    }
}
