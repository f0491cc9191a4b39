package xyz.obnorel.client.desktop

import java.nio.file.Files
import java.nio.file.Path

/**
 * Persists the operator's answer to "close to tray, or quit?" as a small text file.
 */
class CloseChoiceStore(private val path: Path) {

    /** The remembered answer, or `null` when none has ever been given (or the file is unreadable). */
    fun load(): CloseChoice? = runCatching {
        if (!Files.exists(path)) return@runCatching null
        // Trim and lowercase so a trailing newline or capitals still parse; unknown text reads as
        // never answered.
        when (Files.readString(path).trim().lowercase()) {
            "hide" -> CloseChoice.HIDE
            "quit" -> CloseChoice.QUIT
            else -> null
        }
    }.getOrNull()

    /** Remember [choice] for every future close. Best-effort: failures are ignored. */
    fun save(choice: CloseChoice) {
        runCatching {
            path.parent?.let { Files.createDirectories(it) }
            // Writes "hide" or "quit" to match load(); renaming an enum constant leaves saved
            // answers unreadable.
            Files.writeString(path, choice.name.lowercase())
        }
    }

    companion object {
        const val FILE_NAME = "close-choice"
    }
}
