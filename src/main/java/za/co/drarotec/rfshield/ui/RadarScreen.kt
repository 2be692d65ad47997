package za.co.drarotec.rfshield.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import za.co.drarotec.rfshield.core.AppState

/** Points toward the jammer: the bearing is true north, so the arrow turns with the phone's heading. */
@Composable
fun RadarScreen(state: AppState, onBack: () -> Unit) {
    val compass = rememberCompassState(state.declinationDeg)
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Find the jammer", color = Color.White, fontWeight = FontWeight.Bold) },
                navigationIcon = { TextButton(onClick = onBack) { Text("‹ Back", color = Aegis) } },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = Bg)
            )
        },
        containerColor = Bg
    ) { pad: PaddingValues ->
        Column(
            Modifier.padding(pad).fillMaxSize().padding(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            val color = threatColor(state.threat)
            Canvas(Modifier.size(240.dp)) {
                drawCircle(Line, style = Stroke(2.dp.toPx()))
                state.bearingDeg?.let { bearing ->
                    rotate(bearing - compass.heading.value) {
                        val c = center; val r = size.minDimension / 2f
                        drawPath(Path().apply {
                            moveTo(c.x, c.y - r * 0.85f)
                            lineTo(c.x + r * 0.22f, c.y + r * 0.3f)
                            lineTo(c.x, c.y + r * 0.12f)
                            lineTo(c.x - r * 0.22f, c.y + r * 0.3f)
                            close()
                        }, color)
                        drawCircle(color, radius = 4.dp.toPx(), center = Offset(c.x, c.y))
                    }
                }
            }
            state.bearingDeg?.let {
                Text("Bearing ${it.toInt()}°  ·  confidence ${(state.bearingConfidence * 100).toInt()}%",
                    color = TextBright, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            }
            if (state.bearingInfo.isNotEmpty()) Text(state.bearingInfo, color = TextDim, fontSize = 13.sp, textAlign = TextAlign.Center)
            Text("Intensity ${(state.intensity * 100).toInt()}%  ·  ${state.trend.name}", color = color, fontSize = 14.sp)
            state.sourceBearingDeg?.let {
                Text("Source ${it.toInt()}°  ·  ${state.sourceDistanceM.toInt()} m  ·  ${state.sourceFixes} fixes",
                    color = Amber, fontSize = 14.sp)
            }
            if (!compass.reliable.value) {
                Text("Compass unreliable: move the phone in a figure 8", color = TextFaint, fontSize = 11.sp)
            }
        }
    }
}
