/*
 * TelvoVoRequest calls exactly one of these two methods for each request it sends.
 */
package telvovo.services

abstract class TelvoVoCallback<T> {
    abstract fun onResponse(response: T)
    abstract fun onErrorResponse(error: String)
}
