/*
 * Builds a Retrofit service for an interface and base URL, with a new OkHttp client on each call.
 * For authorized services an interceptor adds "Bearer <accessToken>" from TelvoVo's session to
 * each outgoing request.
 */
package telvovo.services

import okhttp3.OkHttpClient
import retrofit2.Converter
import retrofit2.Retrofit

open class TelvoVoService<T> {

    // An authorized service sends the signed-in user's access token with each request
    fun getService(authorized: Boolean, service: Class<T>, url: String, converter: Converter.Factory): T {
        val client = OkHttpClient.Builder()
        if (authorized) {
            client.addInterceptor { chain ->
                val request = chain.request().newBuilder()
                // The token is read when each request is sent, so a session set after getService
                // still applies. With no session or no token the request goes out without the
                // header, and a protected path answers 401.
                TelvoVo.getInstance().sessionManager?.getAuthenticationData()?.getAuthenticationToken()?.accessToken?.let {
                    request.header("Authorization", "Bearer $it")
                }
                chain.proceed(request.build())
            }
        }
        // Retrofit requires url to end in "/", and relative endpoint paths are appended to it.
        return Retrofit.Builder()
            .baseUrl(url)
            .client(client.build())
            .addConverterFactory(converter)
            .build()
            .create(service)
    }
}
