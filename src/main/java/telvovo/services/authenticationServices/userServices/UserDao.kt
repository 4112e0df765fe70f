/*
 * Contract for fetching user details, answered through a TelvoVoCallback of String.
 */
package telvovo.services.authenticationServices.userServices

import telvovo.services.TelvoVoCallback

interface UserDao {
    fun getUserDetails(listener: TelvoVoCallback<String>)
}
