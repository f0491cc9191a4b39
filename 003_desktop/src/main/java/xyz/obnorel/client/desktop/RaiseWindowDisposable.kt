package xyz.obnorel.client.desktop

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

/** Clears the raise-window callback when the effect leaves the composition. */
class RaiseWindowDisposable(
    private val raiseWindowState: MutableState<(() -> Unit)?>,
) : DisposableEffectResult {
    /**
     * After disposal, readers of this state see null instead of a stale callback.
     */
    override fun dispose() {
        raiseWindowState.value = null
    }
}
