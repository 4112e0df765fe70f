/*
 * Registers the native module AuthenticationModule and the view manager LoginViewManager with
 * React Native, building each from the application context the host passes in.
 */
package com.jaltemex.packageBuilder

import android.view.View

import com.jaltemex.modules.AuthenticationModule
import com.jaltemex.view.LoginViewManager
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ReactShadowNode
import com.facebook.react.uimanager.ViewManager

class ReactNativeEventEmitter : ReactPackage {
    override fun createNativeModules(reactContext: ReactApplicationContext): MutableList<NativeModule> {
        return mutableListOf<NativeModule>(AuthenticationModule(reactContext))
    }

    /**
     * The list type must match the ReactPackage signature; LoginViewManager keeps this application
     * context for emitting its events.
     */
    override fun createViewManagers(reactContext: ReactApplicationContext): MutableList<ViewManager<View, ReactShadowNode<*>>> {
        return mutableListOf(LoginViewManager(reactContext = reactContext))
    }
}
