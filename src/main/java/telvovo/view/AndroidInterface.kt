/*
 * Exposes one script-callable method that passes a page's login result to the listener.
 */
package telvovo.view

import android.webkit.JavascriptInterface

open class AndroidInterface(val listener: LoginActionListener) {
    @JavascriptInterface
    fun onLoginSuccess(response: String?) {
        listener.onLoginFinish(response)
    }
}
