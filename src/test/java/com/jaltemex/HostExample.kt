/*
 * Runs the whole flow once, in order: init, sign-in through the view, API token, location, user
 * details and logout. Each awaited event is consumed before the next step.
 */
package com.jaltemex

import com.facebook.react.uimanager.ThemedReactContext
import com.jaltemex.modules.AuthenticationModule
import com.jaltemex.packageBuilder.ReactNativeEventEmitter
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.SignInServer
import telvovo.services.NetworkConfiguration
import telvovo.services.authentication.Token
import telvovo.view.LoginWebView

// The start: plays React Native's part, as an app uses the module, against the stand-in sign-in server,
// and prints each event that JS gets. Run it with: mvn -B -q test -Dtest=HostExample
@RunWith(RobolectricTestRunner::class)
class HostExample {

    @Test
    fun run() = SignInServer().use { server ->
        val app = RuntimeEnvironment.getApplication()
        val context = EventContext(app)
        // An empty port keeps getServerURL equal to the server's URL. This must precede creating
        // the module and any services.
        NetworkConfiguration.setupConfiguration(server.url, "", "security-app")
        LoginWebView.setupConfiguration("app://signed-in")
        val module = ReactNativeEventEmitter().createNativeModules(context).single() as AuthenticationModule
        val manager = ReactNativeEventEmitter().createViewManagers(context).single()

        module.initSdk()
        module.showLoginView()
        // next() waits for and consumes events in arrival order, so each expected event must be
        // read before moving on.
        context.next("show_view")
        val view = manager.createView(1, ThemedReactContext(context, app), null, null, null) as LoginWebView
        signIn(view, "alice")
        // Sign-in gives two page_loaded events, one for the sign-in page and one for the redirect
        // back, and then login_done.
        listOf("page_loaded", "page_loaded", "login_done").forEach { context.next(it) }
        module.isLoggedUser()
        context.next("on_is_logged_user")
        // An API token valid for 3600 s; the following initSdk reports the session.
        module.saveToken(Token("api-token", null, "Bearer", null, 3600))
        module.initSdk()
        context.next("on_authentication_initialized")
        module.saveLocation(19.43, -99.13)
        println("user details ${userDetails()}")
        module.doLogout()
        context.next("on_logout_success")
        // This last event is not awaited; the server closes when use ends.
        module.isLoggedUser()
    }
}
