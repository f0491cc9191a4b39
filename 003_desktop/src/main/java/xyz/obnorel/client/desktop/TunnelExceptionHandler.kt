package xyz.obnorel.client.desktop

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler

    /**
     * Prints any uncaught background exception with its stack trace to stderr and does not rethrow
     * it.
     */
    class TunnelExceptionHandler(key: CoroutineExceptionHandler.Key) :
        AbstractCoroutineContextElement(key), CoroutineExceptionHandler {
        override fun handleException(context: CoroutineContext, exception: Throwable) {
            System.err.println("необработанное исключение в фоне: ${exception.stackTraceToString()}")
        }
    }
