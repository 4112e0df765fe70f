/*
 * Receives login results, login errors and finished page loads from the sign-in view.
 */
package telvovo.view

interface LoginActionListener {
    fun onLoginFinish(response: String?)
    fun onLoginError(errorIdentifier: String, error: String?)
    fun onPageLoaded()
}
