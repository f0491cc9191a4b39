/*
 * Saves a diagnostics report through the graph, stores a REPORT_SAVED phrase holding the result,
 * then tries to show it in the explorer, logging failures instead of throwing them.
 */
package xyz.obnorel.client.desktop

import androidx.compose.runtime.MutableState
import xyz.obnorel.client.design.strings.Phrase
import xyz.obnorel.client.design.strings.Str
import xyz.obnorel.client.desktop.update.withoutFilePaths

internal suspend fun saveDiagnosticsReport(
    graph: DesktopGraph,
    text: String,
    name: String,
    diagnosticsSavedTo: MutableState<Phrase?>,
) {
    runCatching { graph.saveDiagnostics(text, name) }
        .onSuccess { saved ->
            diagnosticsSavedTo.value = Phrase.of(Str.REPORT_SAVED, saved)
            // An explorer error is logged on its own and leaves the saved phrase in place.
            runCatching { showInExplorer(saved) }
                .onFailure { graph.log.append("diag explorer failed — ${it.message}") }
        }
        .onFailure { graph.log.append("diag save failed — ${withoutFilePaths(it.message)}") }
}
