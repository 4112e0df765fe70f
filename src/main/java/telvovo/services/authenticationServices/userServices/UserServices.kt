/*
 * Fetches the current user's details as a raw string from the server's API base address.
 * getUserDetails builds an endpoint proxy with a scalars converter, so the body arrives as plain
 * text, then sends one request whose result or error goes to the given listener.
 */
package telvovo.services.authenticationServices.userServices

import telvovo.services.TelvoVoCallback
import telvovo.services.TelvoVoRequest
import telvovo.services.TelvoVoService
import telvovo.services.NetworkConfiguration
import telvovo.services.authenticationServices.userServices.endpoints.UserEndPoints
import retrofit2.Call
import retrofit2.converter.scalars.ScalarsConverterFactory

class UserServices : TelvoVoService<UserEndPoints>(), UserDao {
    override fun getUserDetails(listener: TelvoVoCallback<String>) {

        val url = NetworkConfiguration.getServerURL() + NetworkConfiguration.API_SUFFIX

        val service: UserEndPoints = getService(
            true,
            UserEndPoints::class.java,
            url,
            ScalarsConverterFactory.create()
        )

        object : TelvoVoRequest<String>(listener, true) {
            override fun execute(): Call<String> {
                return service.getUserDetails()
            }
        }.send()
    }
}
