package xyz.obnorel.client.desktop.platform

import java.nio.file.Path

/**
 * Автозапуск при входе в Windows: запись в Run-key текущего пользователя (HKCU).
 * Per-user, без прав администратора, снимается удалением значения.
 */
class AutoStart(
    private val registry: Registry = RegExeRegistry(RUN_KEY),
    private val exePath: () -> Path? = ::currentExecutable,
) {
    /** Стоит ли автозапуск прямо сейчас — по реально записанному Run-value. */
    fun isEnabled(): Boolean = runCatching {
        // Only the value's presence counts, not whether it points at this exe; any read failure
        // reports disabled.
        registry.read(VALUE_NAME) != null
    }.getOrDefault(false)

    /** Включить автозапуск. false — если путь к exe неизвестен (не jpackage-сборка) или запись не удалась. */
    fun enable(): Boolean {
        val exe = exePath() ?: return false
        return runCatching {
            // Quoted so that a path containing spaces is read as one program when Windows starts
            // it.
            registry.write(VALUE_NAME, RegValue("REG_SZ", "\"$exe\""))
            true
        }.getOrDefault(false)
    }

    fun disable(): Boolean = runCatching {
        registry.delete(VALUE_NAME)
        true
    }.getOrDefault(false)

    companion object {
        const val RUN_KEY = "HKCU\\Software\\Microsoft\\Windows\\CurrentVersion\\Run"
        const val VALUE_NAME = "OpenDoor VPN"
    }
}

/** Путь к запущенному exe — только в jpackage-сборке; иначе null. */
fun currentExecutable(): Path? =
    System.getProperty("jpackage.app-path")?.takeIf { it.isNotBlank() }?.let(Path::of)
