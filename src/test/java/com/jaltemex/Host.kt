package com.jaltemex

import android.content.Context
import com.facebook.react.bridge.JavaScriptModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.modules.core.DeviceEventManagerModule
import org.junit.Assert.assertEquals
import org.robolectric.Shadows.shadowOf
import telvovo.services.TelvoVoCallback
import telvovo.services.authenticationServices.userServices.UserServices
import telvovo.view.LoginWebView
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

// Plays React Native's JS side: prints and keeps each event that the module and the view send.
class EventContext(base: Context) : ReactApplicationContext(base) {

    private val events = LinkedBlockingQueue<Pair<String, Any?>>()

    private val emitter = DeviceEventManagerModule.RCTDeviceEventEmitter { eventName, data ->
        println("$eventName $data")
        events.add(eventName to data)
    }

    /**
     * Any requested JS module gets the emitter, so only RCTDeviceEventEmitter calls work here.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : JavaScriptModule> getJSModule(jsInterface: Class<T>): T = emitter as T

    // The next event's data, waiting for it: server answers arrive on OkHttp's threads
    fun next(eventName: String): Any? {
        // Ten seconds with no event fails the test, and so does a wrong event name; the event is
        // consumed either way.
        val event = events.poll(10, TimeUnit.SECONDS) ?: throw AssertionError("no $eventName event")
        assertEquals(eventName, event.first)
        return event.second
    }

    fun isEmpty(): Boolean = events.isEmpty()
}

// Plays the browser: the sign-in page that the view loaded is shown, the user name is sent to it, and the
// page that the server sends back to is handed to the view's WebViewClient
fun signIn(view: LoginWebView, username: String) {
    val signInUrl = shadowOf(view).lastLoadedUrl
    // The sign-in page itself is reported as loaded before the redirect.
    shadowOf(view).webViewClient.onPageFinished(view, signInUrl)
    val page = URL(signInUrl + "&username=" + URLEncoder.encode(username, "UTF-8")).openConnection() as HttpURLConnection
    // The redirect is not followed, because its Location holds redirect_uri with the code, which
    // the view must see.
    page.instanceFollowRedirects = false
    shadowOf(view).webViewClient.onPageFinished(view, page.getHeaderField("Location"))
}

// What UserServices answers, or "error: " and the error
fun userDetails(): String {
    val answers = LinkedBlockingQueue<String>()
    UserServices().getUserDetails(object : TelvoVoCallback<String>() {
        override fun onResponse(response: String) {
            answers.add(response)
        }

        override fun onErrorResponse(error: String) {
            answers.add("error: $error")
        }
    })
    // !! fails the test when no answer comes within ten seconds.
    return answers.poll(10, TimeUnit.SECONDS)!!
}
