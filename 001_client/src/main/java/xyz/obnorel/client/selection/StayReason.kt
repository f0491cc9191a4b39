/*
 * Four reasons a SwitchDecision.Stay can carry for not switching.
 */
package xyz.obnorel.client.selection

enum class StayReason { NO_BETTER_CANDIDATE, GAIN_TOO_SMALL, COOLDOWN, NOT_CONFIRMED }
