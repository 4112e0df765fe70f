/*
 * Wraps one Retrofit call. A subclass supplies the Call in execute, and send enqueues it. A
 * successful response with a body goes to the listener's onResponse, and every other outcome goes
 * to onErrorResponse, after an optional Log.e.
 */
package telvovo.services

import android.util.Log
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

abstract class TelvoVoRequest<T>(private val listener: TelvoVoCallback<T>, private val logErrors: Boolean) {

    abstract fun execute(): Call<T>

    fun send() {
        // execute() is called on every send and so yields a fresh Call, because a Retrofit Call
        // can be enqueued only once.
        execute().enqueue(object : Callback<T> {
            override fun onResponse(call: Call<T>, response: Response<T>) {
                val body = response.body()
                // A success without a body, such as a 204, is reported as an error here.
                if (response.isSuccessful && body != null) {
                    listener.onResponse(body)
                } else {
                    onError("${response.code()} ${response.message()}")
                }
            }

            override fun onFailure(call: Call<T>, t: Throwable) {
                onError(t.message ?: t.toString())
            }
        })
    }

    private fun onError(error: String) {
        if (logErrors) {
            Log.e("telvovo_request", error)
        }
        listener.onErrorResponse(error)
    }
}
