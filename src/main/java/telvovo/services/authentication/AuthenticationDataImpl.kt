/*
 * Holds one fixed Token given at construction and returns that same object on every call.
 */
package telvovo.services.authentication

class AuthenticationDataImpl(private val token: Token) : AuthenticationData {
    override fun getAuthenticationToken(): Token {
        return token
    }
}
