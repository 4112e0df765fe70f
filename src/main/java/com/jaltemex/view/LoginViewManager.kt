/*
 * Exposes a native login web view to JavaScript as the component LoginWebView and relays its
 * callbacks as device events rather than view props. Each new view gets a listener that emits
 * login_done, login_error or page_loaded through the RCTDeviceEventEmitter of the manager's stored
 * context. Layout uses a plain LayoutShadowNode, and getUserAccessToken is called as soon as the
 * view is constructed.
 */
package com.jaltemex.view

import android.view.View

import telvovo.view.LoginActionListener
import telvovo.view.LoginWebView

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.facebook.react.uimanager.LayoutShadowNode
import com.facebook.react.uimanager.ReactShadowNode
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.ViewManager

class LoginViewManager(val reactContext: ReactApplicationContext) : ViewManager<View, ReactShadowNode<*>>() {
    override fun getName() = "LoginWebView"

    /**
     * Event names JavaScript must subscribe to; they are read by the listener callbacks below.
     */
    val ON_LOGIN_ERROR: String = "login_error"
    val ON_LOGIN_DONE: String = "login_done"
    val ON_PAGE_LOADED: String = "page_loaded"

    override fun createShadowNodeInstance(): LayoutShadowNode {
        return LayoutShadowNode()
    }

    override fun getShadowNodeClass(): Class<out ReactShadowNode<*>> {
        return LayoutShadowNode::class.java
    }

    // Events are emitted and the web view is built on the application context, not the themed one.
    override fun createViewInstance(reactContext: ThemedReactContext): LoginWebView {
        val login = LoginWebView(object : LoginActionListener {
            // A null response is emitted unchanged as the event payload.
            override fun onLoginFinish(response: String?) {
                this@LoginViewManager.reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
                        .emit(ON_LOGIN_DONE, response)
            }
            // The two values are joined into one string, so identifier "timeout" with a null error
            // emits "[timeout] null".
            override fun onLoginError(errorIdentifier: String, error: String?) {
                this@LoginViewManager.reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
                        .emit(ON_LOGIN_ERROR, "[$errorIdentifier] $error")
            }

            override fun onPageLoaded() {
                this@LoginViewManager.reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
                        .emit(ON_PAGE_LOADED, "loaded")
            }

        }, this@LoginViewManager.reactContext)
        // Runs before the view is returned, so before React attaches it.
        login.getUserAccessToken()
        return login
    }

    /**
     * Left empty, so extra data from the shadow node is ignored.
     */
    override fun updateExtraData(root: View, extraData: Any) {
    }
}
