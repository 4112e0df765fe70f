/*
 * Retrofit GET for user details, resolved relative to the service's base URL.
 */
package telvovo.services.authenticationServices.userServices.endpoints

import retrofit2.Call
import retrofit2.http.GET

interface UserEndPoints {
    @GET("user/details")
    fun getUserDetails(): Call<String>
}
