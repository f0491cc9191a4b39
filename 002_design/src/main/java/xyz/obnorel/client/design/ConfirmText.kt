/*
 * Holds the four localized strings that ConfirmDialog shows: the title, the body and both button
 * labels.
 */
package xyz.obnorel.client.design

data class ConfirmText(
	val title: String,
	val body: String,
	val confirmLabel: String,
	val cancelLabel: String,
)
