/*
 * Shows a modal dialog that asks whether closing should hide the window or quit, with a checkbox
 * to remember the choice. It holds no state of its own. The checkbox shows the caller's remembered
 * flag, and each toggle, button press or dismissal goes back through a callback. The caller must
 * feed the new value back in, or the box won't change.
 */
package xyz.obnorel.client.desktop

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun CloseDialog(
    title: String,
    body: String,
    rememberLabel: String,
    hideLabel: String,
    quitLabel: String,
    remembered: Boolean,
    onRememberChange: (Boolean) -> Unit,
    onHide: () -> Unit,
    onQuit: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Hide fills the confirm slot and quit the dismiss slot, so closing the dialog without a
    // button calls onDismiss, not onQuit.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = {
            Column(modifier = Modifier.widthIn(min = 320.dp)) {
                Text(body)
                Row(
                    modifier = Modifier.padding(top = 16.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Checkbox(checked = remembered, onCheckedChange = onRememberChange)
                    Text(rememberLabel, modifier = Modifier.padding(start = 4.dp))
                }
            }
        },
        confirmButton = {
            TextButton(onClick = onHide) { Text(hideLabel) }
        },
        dismissButton = {
            TextButton(onClick = onQuit) { Text(quitLabel) }
        },
    )
}
