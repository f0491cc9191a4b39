package xyz.obnorel.client.desktop

import androidx.compose.runtime.DisposableEffectResult

/** Disposable effect result that needs no cleanup. */
class EmptyDisposable : DisposableEffectResult {
    /**
     * Empty body: this result has nothing to release on disposal.
     */
    override fun dispose() {
    }
}
