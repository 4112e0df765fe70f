/*
 * Callback for answers whose body may be absent; onResponseNull reports a success that has no
 * body.
 */
package telvovo.services

interface TelvoVoCallAllowNull<T> {
    fun onResponse(response: T)
    fun onResponseNull()
    fun onErrorResponse(error: String)
}
