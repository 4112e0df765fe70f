/*
 * Process-wide holder of the SDK's NetworkConfiguration and SessionManager, set by initSDK. Both
 * stay null until that call, and TelvoVoService reads the session on every authorized request.
 */
package telvovo.services

import telvovo.services.authentication.SessionManager

class TelvoVo private constructor() {

    var networkConfiguration: NetworkConfiguration? = null
        private set
    var sessionManager: SessionManager? = null
        private set

    fun initSDK(networkConfiguration: NetworkConfiguration, sessionManager: SessionManager) {
        this.networkConfiguration = networkConfiguration
        this.sessionManager = sessionManager
    }

    companion object {
        private val instance = TelvoVo()

        @JvmStatic
        fun getInstance(): TelvoVo = instance
    }
}
