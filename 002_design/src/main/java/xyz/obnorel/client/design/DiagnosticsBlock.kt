package xyz.obnorel.client.design

/** The diagnostics block: the hint, the assembled report text and the two button labels. */
data class DiagnosticsBlock(
    val title: String,
    val hint: String,
    val report: String,
    val copyLabel: String,
    val saveLabel: String,
    val savedTo: String? = null,      // non-null once the report has been saved
)
