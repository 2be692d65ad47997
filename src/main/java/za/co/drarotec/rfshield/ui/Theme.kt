/*
 * Sets up the app's dark look: a palette of named colours, a Material 3 dark colour scheme and a
 * typography set. AegisTheme applies the scheme and typography to its content through
 * MaterialTheme. The palette colours are public so screens can use them directly. The scheme and
 * type objects are private and reach callers only through the theme.
 */
package za.co.drarotec.rfshield.ui

import androidx.compose.runtime.Composable
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

val Aegis = Color(0xFF2DD4BF)
val AegisDim = Color(0xFF1B8E81)
val Bg = Color(0xFF070C12)
val Slate = Color(0xFF0C141E)
val Viewport = Color(0xFF0F1A26)
val SurfaceDark = Color(0xFF13202E)
val SurfaceAlt = Color(0xFF19293A)
/**
 * Alpha 0x12 is about 7% white and Line's 0x1F about 12%, giving faint dividers over the dark
 * surfaces.
 */
val Hairline = Color(0x12FFFFFF)
val Line = Color(0x1FFFFFFF)
val Amber = Color(0xFFF5A524)
val Danger = Color(0xFFF2453A)
val SafeGreen = Color(0xFF34D399)
val TextBright = Color(0xFFEAEDF1)
val TextDim = Color(0xFF97A5B8)
val TextFaint = Color(0xFF5C6B7E)

/**
 * Only the listed roles are overridden, and every other role keeps the darkColorScheme default.
 */
private val AegisColors = darkColorScheme(
    primary = Aegis,
    onPrimary = Color(0xFF04181A),
    background = Bg,
    onBackground = TextBright,
    surface = SurfaceDark,
    onSurface = TextBright,
    surfaceVariant = SurfaceAlt,
    onSurfaceVariant = TextDim,
    error = Danger,
    onError = Color(0xFF1A0605)
)

private val Sans = FontFamily.SansSerif
private val Mono = FontFamily.Monospace

/**
 * Styles not given here keep the Material 3 defaults, while bodySmall and labelSmall use monospace
 * for readout-style text.
 */
private val AegisType = Typography(
    headlineMedium = TextStyle(fontFamily = Sans, fontWeight = FontWeight.Bold, fontSize = 26.sp, letterSpacing = (-0.3).sp),
    titleLarge    = TextStyle(fontFamily = Sans, fontWeight = FontWeight.Bold, fontSize = 20.sp, letterSpacing = 0.4.sp),
    titleMedium   = TextStyle(fontFamily = Sans, fontWeight = FontWeight.SemiBold, fontSize = 15.sp, letterSpacing = 0.3.sp),
    bodyMedium    = TextStyle(fontFamily = Sans, fontSize = 14.sp, lineHeight = 20.sp),
    bodySmall     = TextStyle(fontFamily = Mono, fontSize = 12.sp, lineHeight = 16.sp),
    labelSmall    = TextStyle(fontFamily = Mono, fontSize = 10.sp, letterSpacing = 1.6.sp)
)

/**
 * Wrap screen content in this so Material components pick up the colours and text styles above.
 */
@Composable
fun AegisTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = AegisColors,
        typography = AegisType,
        content = content
    )
}
