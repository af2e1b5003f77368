/*
 * Acts as a coroutine exception handler for recognition work. An uncaught exception in a coroutine
 * whose context holds it is logged with its stack trace and reported to Main through onError with
 * a retry message.
 */
package com.obtetec.recognizer.activities

import android.util.Log
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler

class RecognitionExceptionHandler(
    key: CoroutineExceptionHandler.Key,
    private val main: Main
) : AbstractCoroutineContextElement(key), CoroutineExceptionHandler {
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        Log.e("Recognition", "Error in recognition scope", exception)
        main.onError("Recognition error. Please try again.")
    }
}
