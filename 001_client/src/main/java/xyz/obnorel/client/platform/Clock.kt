/*
 * Single-method time source, so callers can pass a lambda that returns the current time in
 * milliseconds.
 */
package xyz.obnorel.client.platform

fun interface Clock {
    fun nowMillis(): Long
}
