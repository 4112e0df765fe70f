/*
 * Gives the Token from which the session's access token and expiry are read.
 */
package telvovo.services.authentication

interface AuthenticationData {
    fun getAuthenticationToken(): Token
}
