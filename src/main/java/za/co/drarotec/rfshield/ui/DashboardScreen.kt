package za.co.drarotec.rfshield.ui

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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import za.co.drarotec.rfshield.core.AppState
import za.co.drarotec.rfshield.core.RadioReading
import za.co.drarotec.rfshield.core.ThreatLevel

fun threatColor(level: ThreatLevel): Color = when (level) {
    ThreatLevel.CALIBRATING -> TextDim
    ThreatLevel.SAFE -> SafeGreen
    ThreatLevel.SUSPICIOUS -> Amber
    ThreatLevel.JAMMING -> Danger
    ThreatLevel.OFFLINE -> TextFaint
}

@Composable
fun DashboardScreen(
    status: AppState,
    onMap: () -> Unit,
    onQuit: () -> Unit,
    onSettings: () -> Unit,
    limitedPerms: Boolean,
    onEnablePerms: () -> Unit,
) {
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("AEGIS RF-SHIELD", color = Aegis, fontWeight = FontWeight.Bold) },
                actions = { TextButton(onClick = onSettings) { Text("Settings", color = Aegis) } },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = Bg)
            )
        },
        containerColor = Bg
    ) { pad: PaddingValues ->
        Column(
            Modifier.padding(pad).fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            val level = threatColor(status.threat)
            Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(SurfaceDark).padding(16.dp)) {
                Text(status.threat.name, color = level, fontSize = 26.sp, fontWeight = FontWeight.Bold)
                Text(status.message, color = TextBright, fontSize = 14.sp)
                Spacer(Modifier.height(8.dp))
                Text("Intensity ${(status.intensity * 100).toInt()}%  ·  ${status.trend.name}", color = TextDim, fontSize = 12.sp)
                Text("${status.degradedBands} band(s) degraded", color = TextDim, fontSize = 12.sp)
            }
            if (limitedPerms) {
                Row(
                    Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(SurfaceAlt).padding(12.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text("Some permissions are off, so some radios can't be read.", color = Amber,
                        fontSize = 12.sp, modifier = Modifier.weight(1f))
                    TextButton(onClick = onEnablePerms) { Text("Grant", color = Aegis) }
                }
            }
            status.snapshot?.radios?.values?.forEach { RadioRow(it) }
            if (status.debug.isNotEmpty()) Text(status.debug, color = TextFaint, fontSize = 10.sp)
            Spacer(Modifier.height(6.dp))
            Button(
                onClick = onMap, modifier = Modifier.fillMaxWidth().height(52.dp),
                colors = ButtonDefaults.buttonColors(containerColor = Aegis, contentColor = Color.Black)
            ) { Text("Find the jammer") }
            OutlinedButton(onClick = onQuit, modifier = Modifier.fillMaxWidth()) { Text("Quit", color = Danger) }
        }
    }
}

@Composable
private fun RadioRow(r: RadioReading) {
    val (tag, color) = when {
        r.disabled -> "OFF" to TextFaint
        !r.available -> "N/A" to TextFaint
        r.degraded -> "DEGRADED" to Danger
        else -> "OK" to SafeGreen
    }
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(SurfaceDark).padding(14.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(Modifier.weight(1f)) {
            Text(r.label, color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            Text(r.detail, color = TextDim, fontSize = 11.sp)
        }
        Column(horizontalAlignment = Alignment.End) {
            Text(r.primary, color = TextBright, fontSize = 15.sp)
            Text(tag, color = color, fontSize = 11.sp, fontWeight = FontWeight.Bold)
        }
    }
}
