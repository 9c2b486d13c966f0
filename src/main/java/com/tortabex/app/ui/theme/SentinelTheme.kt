/*
 * Defines the app's brand colors, a dark and a light Material 3 color scheme, and a set of corner
 * radii, then applies them through one composable wrapper. Screens wrapped in SentinelTheme read
 * these values from MaterialTheme rather than using the constants directly. The darkTheme flag
 * alone chooses between the two schemes; the shapes are the same in both modes.
 */
package com.tortabex.app.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

// 品牌语义色。
val CmGreen = Color(0xFF00A550)
/**
 * Used as text on the dark green primary container in the dark scheme.
 */
val CmGreenGlow = Color(0xFF12D170)
val CmGreenDark = Color(0xFF007A5E)
val CmYellow = Color(0xFFFCD116)
/**
 * The light scheme uses this darker yellow for secondary and tertiary, with white text on it. The
 * dark scheme keeps the brighter CmYellow.
 */
val CmYellowDark = Color(0xFFE5B900)
val CmRed = Color(0xFFCE1126)
val CmRedDark = Color(0xFFA50E1F)

// 暗色语义层级：从最深的页面背景到可见的边框。
private val Ink950 = Color(0xFF05070E)      // 底层页面背景
/**
 * Ink950 also serves as onSecondary and onTertiary in the dark scheme, so text on yellow is
 * near-black.
 */
private val Ink900 = Color(0xFF0A0C18)      // 默认容器
private val Ink800 = Color(0xFF111527)      // 提升后的卡片/输入框
private val Ink700 = Color(0xFF1A1F35)      // 边框/分离线
/**
 * Used as outline, the stronger border; Ink700 is outlineVariant.
 */
private val Ink600 = Color(0xFF232948)

/** 暗色主题的文字层级。 */
private val Slate100 = Color(0xFFF1F5F9)
private val Slate300 = Color(0xFFCBD5E1)
/**
 * Becomes onSurfaceVariant, the dimmer secondary text.
 */
private val Slate400 = Color(0xFF94A3B8)

/** 亮色主题的文字颜色。 */
private val Slate900 = Color(0xFF0F172A)

/**
 * Secondary and tertiary get identical values, so both roles look the same. Roles not listed keep
 * darkColorScheme's defaults.
 */
private val DarkColors: ColorScheme = darkColorScheme(
    primary = CmGreen,
    onPrimary = Color.White,
    primaryContainer = Color(0xFF0A2E1B),
    onPrimaryContainer = CmGreenGlow,

    secondary = CmYellow,
    onSecondary = Ink950,
    secondaryContainer = Color(0xFF2E2409),
    onSecondaryContainer = CmYellow,

    tertiary = CmYellow,
    onTertiary = Ink950,
    tertiaryContainer = Color(0xFF2E2409),
    onTertiaryContainer = CmYellow,

    background = Ink950,
    onBackground = Slate100,
    surface = Ink900,
    onSurface = Slate100,
    surfaceVariant = Ink800,
    onSurfaceVariant = Slate400,

    error = CmRed,
    onError = Color.White,
    errorContainer = Color(0xFF2A0910),
    onErrorContainer = Color(0xFFFF6B7A),

    outline = Ink600,
    outlineVariant = Ink700,                          // 默认分离线
)

/**
 * Matches the dark scheme role by role. Primary stays CmGreen in both modes, and error stays
 * CmRed.
 */
private val LightColors: ColorScheme = lightColorScheme(
    primary = CmGreen,
    onPrimary = Color.White,
    primaryContainer = Color(0xFFD9F5E5),             // 极浅绿
    onPrimaryContainer = Color(0xFF00351A),

    secondary = CmYellowDark,
    onSecondary = Color.White,
    secondaryContainer = Color(0xFFFFF3C4),
    onSecondaryContainer = Color(0xFF3D2D00),

    tertiary = CmYellowDark,
    onTertiary = Color.White,
    tertiaryContainer = Color(0xFFFFF3C4),
    onTertiaryContainer = Color(0xFF3D2D00),

    background = Color(0xFFF8FAFC),                   // 非常浅的灰蓝色页面
    onBackground = Slate900,
    surface = Color.White,                            // 主卡片表面
    onSurface = Slate900,
    surfaceVariant = Color(0xFFE2E8F0),               // 提升后的输入框/按钮
    onSurfaceVariant = Color(0xFF475569),

    error = CmRed,
    onError = Color.White,
    errorContainer = Color(0xFFFDE2E5),
    onErrorContainer = Color(0xFF4A0611),

    outline = Color(0xFFCBD5E1),
    outlineVariant = Color(0xFFE2E8F0),               // 细边框
)

/** 形状令牌：5 种圆角半径级别。 */
private val AppShapes = Shapes(
    extraSmall = RoundedCornerShape(8.dp),
    small = RoundedCornerShape(10.dp),                // 芯片/按钮
    medium = RoundedCornerShape(14.dp),               // 输入框/卡片
    large = RoundedCornerShape(20.dp),                // 浮动节点/横幅
    extraLarge = RoundedCornerShape(28.dp),           // 底部弹窗顶边
)

/**
 * Sentinel CM 主题。未指定 darkTheme 时跟随系统深色模式。
 */
@Composable
fun SentinelTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit
) {
    // Only colors and shapes are overridden, so typography stays at MaterialTheme's default. When
    // darkTheme uses its default, a change in the system setting recomposes this call and swaps
    // the scheme.
    MaterialTheme(
        colorScheme = if (darkTheme) DarkColors else LightColors,
        shapes = AppShapes,
        content = content
    )
}
