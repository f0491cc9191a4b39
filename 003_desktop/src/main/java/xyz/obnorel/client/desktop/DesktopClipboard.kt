/*
 * Puts plain text on the system clipboard through AWT, with no ownership callback.
 */
package xyz.obnorel.client.desktop

import java.awt.Toolkit
import java.awt.datatransfer.StringSelection

fun copyToClipboard(text: String) {
    Toolkit.getDefaultToolkit().systemClipboard.setContents(StringSelection(text), null)
}
