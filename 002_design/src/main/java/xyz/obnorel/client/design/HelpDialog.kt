/*
 * Shows a modal help dialog with a title, body text and one close button. The button and any
 * dismiss request both call onDismiss, so the caller decides when to stop showing it.
 */
package xyz.obnorel.client.design

import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun HelpDialog(
    title: String,
    body: String,
    closeLabel: String,
    onDismiss: () -> Unit,
) {
    // The body text is held between 300 and 420 dp wide, so short texts keep a minimum width and
    // long ones wrap.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onDismiss) {
                Text(closeLabel)
            }
        },
        title = {
            Text(title)
        },
        text = {
            Text(
                body,
                modifier = Modifier.widthIn(min = 300.dp, max = 420.dp),
            )
        },
    )
}
