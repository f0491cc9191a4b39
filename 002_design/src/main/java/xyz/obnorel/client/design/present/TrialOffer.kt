package xyz.obnorel.client.design.present

import xyz.obnorel.client.design.strings.Phrase

/**
 * The trial offer's state as the screen renders it: whether the trial is
 * available, whether a request is in progress, and the last error, if any.
 */
data class TrialOffer(
    val available: Boolean,
    val busy: Boolean = false,
    val error: Phrase? = null,
)
