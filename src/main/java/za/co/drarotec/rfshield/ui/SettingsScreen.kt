/*
 * Builds a settings screen with one on/off switch per detection band. Each switch starts from the
 * value stored in DetectionPrefs and writes every change back at once. SettingsScreen draws a top
 * bar whose back button calls onBack, some explanatory text, and four ToggleRow calls. Each call
 * receives the current Context and a different DetectionPrefs key. Each row keeps its own switch
 * state, so the rows do not depend on one another.
 */
package za.co.drarotec.rfshield.ui

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import za.co.drarotec.rfshield.core.DetectionPrefs

@Composable
fun SettingsScreen(onBack: () -> Unit) {
    // The Context is read once here and passed to every row, which uses it to read and write its
    // own preference.
    val context = LocalContext.current
    // The Scaffold padding is applied before the 16dp inset so the content starts below the top
    // bar rather than underneath it.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Detection bands", color = Color.White, fontWeight = FontWeight.Bold) },
                navigationIcon = { TextButton(onClick = onBack) { Text("‹ Back", color = Aegis) } },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = Bg, titleContentColor = Aegis)
            )
        },
        containerColor = Bg
    ) { pad: PaddingValues ->
        Column(
            Modifier.padding(pad).fillMaxSize().padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                "Choose which radios Aegis watches for jamming. Turn a band OFF if you don't use it " +
                    "or it causes false alerts where you are. (Switching a radio off yourself, e.g. " +
                    "Wi-Fi, is no longer mistaken for a jammer either way.)",
                color = TextDim, fontSize = 13.sp
            )
            Spacer(Modifier.height(18.dp))

            // Each row gets a distinct key, so the four switches are independent, and nothing here
            // stops all of them being turned off at once.
            ToggleRow(context, "GPS / GNSS", "Satellite jamming, the main vehicle-tracker target", DetectionPrefs.GPS)
            ToggleRow(context, "Cellular  ·  2G / 3G / 4G / 5G", "Phone-signal jamming", DetectionPrefs.CELL)
            ToggleRow(context, "Wi-Fi  ·  2.4 / 5 GHz", "Wi-Fi-band jamming", DetectionPrefs.WIFI)
            ToggleRow(context, "Bluetooth 2.4 GHz", "2.4 GHz activity, corroboration only", DetectionPrefs.BLE)

            Spacer(Modifier.height(16.dp))
            Text(
                "Changes apply immediately. Leaving everything on gives the widest coverage.",
                color = TextDim, fontSize = 11.sp
            )
        }
    }
}

/**
 * The remember block has no keys, so the stored value is read only on first composition. While the
 * row stays composed, the switch shows its own local state, not any later change made to the
 * preference elsewhere.
 */
@Composable
private fun ToggleRow(context: Context, title: String, subtitle: String, key: String) {
    // Initial switch state comes from the stored preference; changes are written straight back.
    var on by remember { mutableStateOf(DetectionPrefs.enabled(context, key)) }
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(SurfaceDark).padding(14.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight(1f) gives the text column all the width the switch leaves, which pushes the
        // switch to the row's right edge.
        Column(Modifier.weight(1f)) {
            Text(title, color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            Text(subtitle, color = TextDim, fontSize = 11.sp)
        }
        // The callback sets the local state, which redraws the switch, and then calls
        // DetectionPrefs.set with the same new value for this row's key.
        Switch(
            checked = on,
            onCheckedChange = { on = it; DetectionPrefs.set(context, key, it) },
            colors = SwitchDefaults.colors(
                checkedThumbColor = Color.Black, checkedTrackColor = Aegis,
                uncheckedThumbColor = TextDim
            )
        )
    }
    // This Spacer sits outside the Row's clipped background, so it adds a 10dp gap between rows in
    // the parent Column.
    Spacer(Modifier.height(10.dp))
}
