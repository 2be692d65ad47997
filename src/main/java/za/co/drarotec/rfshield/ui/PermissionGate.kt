package za.co.drarotec.rfshield.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/**
 * Shown until fine location is granted. Once the system stops showing its dialog
 * (deniedForever), the button reads as opening the app's settings instead.
 */
@Composable
fun PermissionGate(deniedForever: Boolean, onRequest: () -> Unit) {
    Surface(modifier = Modifier.fillMaxSize(), color = Bg) {
        Column(
            modifier = Modifier.fillMaxSize().padding(28.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center,
        ) {
            Text("Location access needed", color = Aegis, style = MaterialTheme.typography.titleLarge)
            Spacer(Modifier.height(16.dp))
            Text(
                "Aegis reads the GPS satellites and the cell, Wi-Fi and Bluetooth signals around you " +
                    "to spot jamming and point you toward its source. Android only shares these " +
                    "readings with apps allowed to use location.",
                color = TextDim, textAlign = TextAlign.Center, style = MaterialTheme.typography.bodyMedium
            )
            if (deniedForever) {
                Spacer(Modifier.height(12.dp))
                Text(
                    "Location was denied. Open Settings, then Permissions, and allow Location.",
                    color = Danger, textAlign = TextAlign.Center, style = MaterialTheme.typography.bodySmall
                )
            }
            Spacer(Modifier.height(22.dp))
            Button(
                onClick = onRequest,
                modifier = Modifier.fillMaxWidth().height(52.dp),
                colors = ButtonDefaults.buttonColors(containerColor = Aegis, contentColor = Color.Black),
            ) {
                Text(if (deniedForever) "Open settings" else "Allow location")
            }
        }
    }
}
