/*
 * Draws a full-width update banner whose look comes from two nullable inputs that the caller owns:
 * progress and error. While progress is non-null, the text shows the percentage, both buttons are
 * disabled and a progress bar appears. Otherwise a non-null error replaces the message and the
 * main button reads Retry. User actions go back only through onUpdate and onDismiss.
 */
package za.co.drarotec.rfshield.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// Non-intrusive update prompt with a dark palette and a cyan accent.
@Composable
fun UpdateBanner(
    modifier: Modifier = Modifier,
    label: String = "A new version of Aegis is available",
    progress: Int? = null,
    error: String? = null,
    onUpdate: () -> Unit,
    onDismiss: () -> Unit,
) {
    val accent = Color(0xFF00E5FF)
    val bg = Color(0xFF0B1220)
    val fg = Color(0xFFEAF1F7)
    Surface(
        modifier = modifier.fillMaxWidth(),
        color = bg,
        contentColor = fg,
        tonalElevation = 6.dp,
        shadowElevation = 6.dp,
    ) {
        // statusBarsPadding adds the status bar inset, so the text stays clear of the system bar
        // when the banner sits at the top of the screen.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .statusBarsPadding()
                .padding(horizontal = 14.dp, vertical = 10.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // weight(1f) gives the message the width the two buttons leave over, so long text
                // wraps instead of pushing them off screen.
                Text(
                    text = when {
                        // Progress is checked first, so with progress 40 and an error also set,
                        // the banner shows "Downloading Aegis update - 40%" and hides the error.
                        progress != null -> "Downloading Aegis update - $progress%"
                        error != null -> error
                        else -> "\uD83D\uDD04 $label."
                    },
                    modifier = Modifier.weight(1f),
                    fontWeight = FontWeight.SemiBold,
                )
                // The button is disabled while progress is set, so a second update cannot start
                // during a download.
                Button(
                    onClick = onUpdate,
                    enabled = progress == null,
                ) {
                    // The label depends only on error, so with both error and progress set it
                    // reads Retry but stays disabled.
                    Text(if (error == null) "Update" else "Retry")
                }
                TextButton(onClick = onDismiss, enabled = progress == null) { Text("Dismiss") }
            }
            if (progress != null) {
                // Progress is a 0–100 percentage scaled to the indicator's 0–1 range, for example
                // 45 becomes 0.45.
                LinearProgressIndicator(
                    progress = { progress / 100f },
                    modifier = Modifier.fillMaxWidth(),
                    color = accent,
                    trackColor = Color(0xFF334155),
                )
            }
        }
    }
}
