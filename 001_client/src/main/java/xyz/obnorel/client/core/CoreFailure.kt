package xyz.obnorel.client.core

/**
 * A classified core failure in two parts.
 *
 * [kind] is the stable, presentable category of the failure.
 *
 * [detail] is free-form text describing what went wrong; it may be blank.
 */
data class CoreFailure(
    val kind: CoreFailureKind,
    val detail: String,
) {
    /**
     * One log line worth of it: the kind name, followed by the detail when it is not blank.
     */
    fun asLogLine(): String = if (detail.isBlank()) kind.name else "${kind.name}: $detail"
}

/**
 * Condenses Xray-core's combined output into a short, single-line summary.
 */

/**
 * Most-specific-first. The first tier with any matching line decides which lines are
 * surfaced; when no tier matches, the tail of the output is used instead.
 */
private val DECISIVE_MARKER_TIERS = listOf(
    listOf("Failed to start", "panic:"), // startup/config failure
    listOf("[Error]"),
    listOf("[Warning]"),
)

/**
 * Number of trailing lines surfaced when no marker tier matches.
 */
private const val FALLBACK_LINES = 3

/** Upper bound on the surfaced message length. */
const val DEFAULT_DETAIL_LIMIT = 1_000

/**
 * Strips Xray's log timestamp prefix from a line, so marker matching works on the payload.
 */
private fun stripTimestamp(line: String): String {
    val match = TIMESTAMP.find(line) ?: return line
    return line.substring(match.value.length)
}

fun summarizeCoreOutput(output: String, limit: Int = DEFAULT_DETAIL_LIMIT): String {
    // A limit of 1 still works: the result is just the ellipsis. Zero or less would make
    // take(limit - 1) throw.
    require(limit > 0) { "limit must be positive, got $limit" }

    // Normalized lines, with banner lines and `[Info]`/`[Debug]` entries dropped.
    val lines = output.lineSequence()
        .map { stripTimestamp(it.trim()) }
        .filter { it.isNotBlank() }
        // Matched against the payload, not the raw line, since the timestamp is already stripped.
        .filterNot { it.startsWith("Xray ") || it.startsWith("A unified platform") }
        .filterNot { "[Info]" in it || "[Debug]" in it }
        .toList()

    // Every matching line of the first matching tier is kept. For example, once any "panic:" line
    // exists, all [Error] and [Warning] lines are dropped.
    val tagged = DECISIVE_MARKER_TIERS.firstNotNullOfOrNull { tier ->
        lines.filter { line -> tier.any { it in line } }.takeIf { it.isNotEmpty() }
    }
    // Empty or all-filtered output gives an empty list, so the summary is "".
    val picked = tagged ?: lines.takeLast(FALLBACK_LINES)

    // Redaction runs before truncation, so a cut can never leave part of a UUID visible.
    val summary = redactUuids(picked.joinToString(" | "))
    if (summary.length <= limit) return summary
    // The ellipsis counts as one character, so the length never exceeds limit. With 1000, at most
    // 999 characters plus "…" remain.
    return summary.take(limit - 1).trimEnd() + "\u2026"
}

/** Xray's `yyyy/MM/dd HH:mm:ss[.ffffff] ` log line prefix. */
private val TIMESTAMP = """^\d{4}/\d{2}/\d{2} \d{2}:\d{2}:\d{2}(\.\d+)? """.toRegex()

/** Any UUID in canonical 8-4-4-4-12 hex form. */
private val UUID = """\b[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}\b""".toRegex()

/**
 * The \b anchors leave a UUID-shaped run untouched when letters or digits directly adjoin it.
 */
fun redactUuids(text: String): String = text.replace(UUID, "<uuid>")
