/*
 * Each call hands out a new TokenServices, which reads the server URL that is configured at that
 * moment.
 */
package telvovo.services

import telvovo.services.authenticationServices.tokenServices.TokenServices

class ServiceFactory {
    fun getTokenServices(): TokenServices {
        return TokenServices()
    }
}
