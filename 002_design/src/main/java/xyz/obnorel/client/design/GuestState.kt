/*
 * Declares five states; declaration order fixes each constant's ordinal and comparison order.
 */
package xyz.obnorel.client.design

enum class GuestState {
    OFF,
    STARTING,
    ON,
    UNAVAILABLE,
    FAILED,
}
