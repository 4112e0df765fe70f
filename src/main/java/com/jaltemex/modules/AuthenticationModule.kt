/*
 * Bridges an authentication SDK to React Native, restoring encrypted tokens from shared
 * preferences into the SDK session and reporting state to JavaScript through device events.
 * initSdk restores the API token into a new SessionManager, then calls loadApiToken to attach the
 * separately stored user token. saveToken stamps an expiry, encrypts the token and reloads the
 * user token. Bridge methods answer only through sendEvent, so JavaScript must listen for these
 * event names.
 */
package com.jaltemex.modules

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import telvovo.Utils
import telvovo.services.TelvoVo
import telvovo.services.TelvoVoCallAllowNull
import telvovo.services.NetworkConfiguration
import telvovo.services.ServiceFactory
import telvovo.services.authentication.AuthenticationDataImpl
import telvovo.services.authentication.SessionManager
import telvovo.services.authentication.Token
import telvovo.storage.Decryptor
import telvovo.storage.Encryptor
import telvovo.view.LoginWebView
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import org.json.JSONObject
import java.net.URLDecoder

class AuthenticationModule(context: ReactApplicationContext) : ReactContextBaseJavaModule(context) {

    /**
     * Event names that JavaScript listeners must match exactly.
     */
    val ON_AUTHENTICATION_SDK_INITIALIZED = "on_authentication_initialized"
    val ON_LOGOUT_SUCCESS = "on_logout_success"
    val ON_LOGOUT_ERROR = "on_logout_error"
    val ON_IS_LOGGED_USER = "on_is_logged_user"


    @ReactMethod
    fun initSdk() {
        val sharedPref: SharedPreferences =
            reactApplicationContext.getSharedPreferences(LoginWebView.PREFERENCES, Context.MODE_PRIVATE)
        // When the key is missing, Utils.IS_API_GEE keeps its current value.
        if (sharedPref.contains("IS_API_GEE")) {
            Utils.IS_API_GEE = sharedPref.getBoolean("IS_API_GEE", true)
        }
        // Only when an API token is stored does the session start with authentication data and the
        // initialized event get sent; the else branch emits nothing.
        if (sharedPref.contains(SessionManager.API_TOKEN_KEY)) {
        val mGson = Gson()
        val type = object :
            TypeToken<Token>() {}.type
        // Decrypts the JSON that saveToken wrote under the same key and maps it back to a Token.
        val token: Token = mGson.fromJson<Token>(
            Decryptor().getDecryptData(
                SessionManager.API_TOKEN_KEY,
                reactApplicationContext
            ), type
        )

            TelvoVo.getInstance()?.initSDK(
                NetworkConfiguration(reactApplicationContext),
                SessionManager(
                    reactApplicationContext,
                    AuthenticationDataImpl(token)
                )
            )
            // Must follow initSDK, because loadApiToken writes into the session manager that
            // initSDK installs.
            loadApiToken()

            // The payload is a JSON string, e.g.
            // {"status":"ok","showOnBoarding":true,"username":...} for a user who is not
            // authenticated.
            val map = JSONObject()
            map.put("status", "ok")

            TelvoVo.getInstance()?.sessionManager!!.let {
            val showOnBoarding = !it.isUserAuthenticated()
                map.put("showOnBoarding", showOnBoarding)
            }

            TelvoVo.getInstance()?.sessionManager!!.let {
                val username = it.username
                map.put("username", username)
            }

            sendEvent(ON_AUTHENTICATION_SDK_INITIALIZED, map.toString())
        }else{
            TelvoVo.getInstance()?.initSDK(
                NetworkConfiguration(reactApplicationContext),
                SessionManager(
                    reactApplicationContext,
                )
            )
        }
    }


    /**
     * Restores the user token stored under TOKEN_KEY, separate from the API token, as the
     * session's authentication data, and does nothing if the key is absent; throws if no session
     * manager exists.
     */
    fun loadApiToken() {
        val sharedPref: SharedPreferences =
            reactApplicationContext.getSharedPreferences(LoginWebView.PREFERENCES, Context.MODE_PRIVATE)
        if (sharedPref.contains(SessionManager.TOKEN_KEY)) {
            val mGson = Gson()
            val type = object :
                TypeToken<Token>() {}.type
            val token: Token = mGson.fromJson<Token>(
                Decryptor().getDecryptData(
                    SessionManager.TOKEN_KEY,
                    reactApplicationContext
                ), type
            )

            TelvoVo.getInstance()?.sessionManager!!.setAuthenticationData(AuthenticationDataImpl(token))


        }
    }

    fun saveToken(response: Token) {

        val mGson = Gson()
        val type = object :
            TypeToken<Token>() {}.type

        // Round-trips through JSON so that percent-encoded sequences in the token's strings are
        // decoded before parsing again.
        val decodedJson = URLDecoder.decode(mGson.toJson(response), "UTF-8")


        val data: Token = mGson.fromJson<Token>(decodedJson, type)
        if (data.expiresIn != null) {
            // expiresIn is in seconds; 3600 gives an absolute expiry 3,600,000 ms after now.
            data.expiresTimeMillis = System.currentTimeMillis() + (data.expiresIn!! * 1000)
        }

        val encryptor = Encryptor(reactApplicationContext)
        // Stored under API_TOKEN_KEY, so the next initSdk takes the restore branch.
        encryptor.encrypt(SessionManager.API_TOKEN_KEY, Gson().toJson(data))
        TelvoVo.getInstance()?.sessionManager!!.setAuthenticationApiData(AuthenticationDataImpl(data))
        loadApiToken()
    }

    @ReactMethod
    fun showLoginView() {

        val sharedPref: SharedPreferences =
            reactApplicationContext.getSharedPreferences(LoginWebView.PREFERENCES, Context.MODE_PRIVATE)
        // true when no user token is stored, sent as a boolean on "show_view".
        val showView = !sharedPref.contains(SessionManager.TOKEN_KEY)
        sendEvent("show_view", showView)


    }

    @ReactMethod
    fun doLogout() {

        try {
            // Revokes the current access token on the server; the null-response and error
            // callbacks both clear the local session and emit ON_LOGOUT_SUCCESS.
            ServiceFactory()
                .getTokenServices()
                .revokeAccessToken(
                    TelvoVo.getInstance()!!.sessionManager!!.getAuthenticationData()!!.getAuthenticationToken(),
                    object : TelvoVoCallAllowNull<Void> {
                        override fun onResponse(response: Void) {
                            TODO("not implemented")
                        }

                        override fun onResponseNull() {
                            TelvoVo.getInstance()?.sessionManager!!.doLogout()
                            sendEvent(ON_LOGOUT_SUCCESS, "")
                        }

                        override fun onErrorResponse(error: String) {
                            TelvoVo.getInstance()?.sessionManager!!.doLogout()
                            sendEvent(ON_LOGOUT_SUCCESS, "")
                        }
                    }
                )
        } catch (e: Exception) {
            // Reached, e.g., when the session or its authentication data is null; the session is
            // not cleared here, but the same event is sent.
            Log.e("on_logout_eror", e.message, e)
            sendEvent(ON_LOGOUT_SUCCESS, "")
        }

    }


    @ReactMethod
    fun isLoggedUser() {
        // Reports false when the SDK or its session manager is not set up yet.
        TelvoVo.getInstance()?.sessionManager?.let {
            sendEvent(ON_IS_LOGGED_USER, it.isUserAuthenticated())
        } ?: run {
            sendEvent(ON_IS_LOGGED_USER, false)
        }
    }

    @ReactMethod
    fun saveLocation(latitude: Double, longitude: Double) {
        Utils.saveLocation(latitude, longitude)
    }

    /**
     * Params go to JavaScript as given, here either a JSON string or a boolean.
     */
    private fun sendEvent(eventName: String, params: Any?) {
        reactApplicationContext
            .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
            .emit(eventName, params)
    }

    /**
     * JavaScript finds the module under this name.
     */
    override fun getName(): String {
        return "AuthenticationModule"
    }

}
