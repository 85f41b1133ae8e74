/*
 * Builds the app's Material 3 theme: a light and a dark color scheme drawn partly from the Marca
 * palette and partly from literal colors, a typography that only reweights and respaces the
 * default styles, and a rounded shape scale. GaragemTema picks one of the two schemes from its
 * escuro flag, which defaults to the system dark setting, and passes it with the shared typography
 * and shapes to MaterialTheme around the content. HeroGradiente is exposed separately as a
 * two-color list running from navy800 to navy950.
 */
package com.garsafen.garagem.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Tema visual da Garagem — esquemas para fundo CLARO e ESCURO.
 */
/** Gradiente institucional do HERO. */
val HeroGradiente = listOf(Marca.navy800, Marca.navy950)

/**
 * Light scheme with navy800 as primary; background and surface share one tone, and both lowest
 * surface containers are plain white, so the lightest container steps look the same.
 */
private val Claro = lightColorScheme(
    primary = Marca.navy800,
    onPrimary = Color.White,
    primaryContainer = Color(0xFFDCE6F5),
    onPrimaryContainer = Marca.navy900,
    secondary = Color(0xFF0D9488),
    onSecondary = Color.White,
    secondaryContainer = Color(0xFFCCF5EE),
    onSecondaryContainer = Color(0xFF053B36),
    tertiary = Color(0xFF9A7128),
    onTertiary = Color.White,
    tertiaryContainer = Color(0xFFF6E7C4),
    onTertiaryContainer = Color(0xFF3A2A08),
    background = Color(0xFFF4F6FA),
    onBackground = Color(0xFF111827),
    surface = Color(0xFFF4F6FA),
    onSurface = Color(0xFF111827),
    surfaceVariant = Color(0xFFE6EBF2),
    onSurfaceVariant = Color(0xFF5B677A),
    error = Color(0xFFC62828),
    outline = Color(0xFFB4BECC),
    outlineVariant = Color(0xFFDDE3EB),
    surfaceContainer = Color(0xFFEEF2F7),
    surfaceContainerHigh = Color(0xFFE8EDF4),
    surfaceContainerHighest = Color(0xFFE1E7EF),
    surfaceContainerLow = Color.White,
    surfaceContainerLowest = Color.White,
)

/**
 * Dark scheme where teal300 is both primary and secondary, so those roles look identical;
 * background and surface use navy950, the same color that ends HeroGradiente.
 */
private val Escuro = darkColorScheme(
    primary = Marca.teal300,
    onPrimary = Color(0xFF00382F),
    primaryContainer = Marca.navy800,
    onPrimaryContainer = Color(0xFFDCE6F5),
    secondary = Marca.teal300,
    onSecondary = Color(0xFF00382F),
    secondaryContainer = Color(0xFF0F3B45),
    onSecondaryContainer = Color(0xFFCCF5EE),
    tertiary = Marca.gold400,
    onTertiary = Color(0xFF3A2A08),
    tertiaryContainer = Color(0xFF4A3812),
    onTertiaryContainer = Color(0xFFF6E7C4),
    background = Marca.navy950,
    onBackground = Color(0xFFE6ECF5),
    surface = Marca.navy950,
    onSurface = Color(0xFFE6ECF5),
    surfaceVariant = Color(0xFF1A2B45),
    onSurfaceVariant = Color(0xFF9FB0C7),
    error = Color(0xFFFF6B6B),
    outline = Color(0xFF3A4C66),
    outlineVariant = Color(0xFF24354D),
    surfaceContainer = Color(0xFF13223A),
    surfaceContainerHigh = Color(0xFF1A2B45),
    surfaceContainerHighest = Color(0xFF22354F),
    surfaceContainerLow = Color(0xFF0F1B2D),
    surfaceContainerLowest = Color(0xFF050C17),
)

/**
 * Default Material typography, read only as the source for the copies below, so each copied style
 * keeps its default size and line height.
 */
private val base = Typography()
/**
 * Any style not named here, such as the body styles, keeps its Typography default; display letter
 * spacing tightens with size, -1.5, -1 and -0.5 sp from large to small.
 */
private val Tipografia = Typography(
    displayLarge = base.displayLarge.copy(fontWeight = FontWeight.Bold, letterSpacing = (-1.5).sp),
    displayMedium = base.displayMedium.copy(fontWeight = FontWeight.Bold, letterSpacing = (-1).sp),
    displaySmall = base.displaySmall.copy(fontWeight = FontWeight.Bold, letterSpacing = (-0.5).sp),
    headlineMedium = base.headlineMedium.copy(fontWeight = FontWeight.SemiBold),
    headlineSmall = base.headlineSmall.copy(fontWeight = FontWeight.SemiBold),
    titleLarge = base.titleLarge.copy(fontWeight = FontWeight.SemiBold),
    titleMedium = base.titleMedium.copy(fontWeight = FontWeight.SemiBold),
    labelLarge = base.labelLarge.copy(fontWeight = FontWeight.SemiBold),
    labelSmall = base.labelSmall.copy(letterSpacing = 0.8.sp),
)

/**
 * Corner radii grow from 8 to 32 dp across the five steps and apply in both light and dark mode.
 */
private val Formas = Shapes(
    extraSmall = RoundedCornerShape(8.dp),
    small = RoundedCornerShape(12.dp),
    medium = RoundedCornerShape(18.dp),
    large = RoundedCornerShape(24.dp),
    extraLarge = RoundedCornerShape(32.dp),
)

/**
 * Tema da aplicação. [escuro] padrão respeita o sistema.
 */
@Composable
fun GaragemTema(
    escuro: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit,
) {
    // Passing escuro explicitly overrides the system setting; true selects Escuro, otherwise
    // Claro.
    MaterialTheme(
        colorScheme = if (escuro) Escuro else Claro,
        shapes = Formas,
        typography = Tipografia,
        content = content,
    )
}
