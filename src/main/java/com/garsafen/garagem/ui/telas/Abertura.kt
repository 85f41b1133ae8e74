/*
 * Builds the opening splash screen and the about screen from two shared pieces, a signature line
 * and a round logo. When the splash first composes it runs one coroutine: it calls
 * SomAbertura.tocar, starts the logo's scale and fade animations in parallel child coroutines,
 * then fades in the title, slogan and footer, and finally calls onFim. Each Animatable is held in
 * remember, so recomposition reads its current value without restarting it. The about screen
 * reuses the logo at its default size and the signature in the theme's muted color.
 */
package com.garsafen.garagem.ui.telas

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.garsafen.garagem.BuildConfig
import com.garsafen.garagem.R
import com.garsafen.garagem.ui.Nav
import com.garsafen.garagem.ui.componentes.Tela
import com.garsafen.garagem.ui.theme.Marca

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Texto de assinatura do desenvolvedor (com o nome em dourado).
 */
@Composable
fun Assinatura(modifier: Modifier = Modifier, cor: Color = Color.White.copy(0.6f)) {
    // The text is one annotated string so that only the name span gets the gold, semibold style,
    // while the prefix keeps the color passed in cor, which is 60% white by default.
    Text(
        text = buildAnnotatedString {
            append("Desenvolvido por ")
            withStyle(SpanStyle(color = Marca.gold400, fontWeight = FontWeight.SemiBold)) {
                append("Rafael Tavares")
            }
        },
        modifier = modifier,
        color = cor,
        textAlign = TextAlign.Center,
        style = MaterialTheme.typography.bodySmall,
    )
}

/** Logotipo em círculo com gradiente radial azul-marinho. */
@Composable
fun LogoApp(tamanho: Int = 120, modifier: Modifier = Modifier) {
    // tamanho is a count of dp, and clip comes before background, so the gradient fills only the
    // circle.
    Box(
        modifier = modifier
            .size(tamanho.dp)
            .clip(CircleShape)
            .background(
                Brush.radialGradient(listOf(Marca.navy800, Marca.navy900))
            ),
        contentAlignment = Alignment.Center,
    ) {
        // The image is drawn 1.35 times the circle's size, so the default 120 gives 162 dp; the
        // Box's clip cuts off whatever falls outside the circle.
        Image(
            painter = painterResource(R.drawable.ic_launcher_foreground),
            contentDescription = null,
            modifier = Modifier.size((tamanho * 1.35f).dp),
        )
    }
}

@Composable
fun Abertura(onFim: () -> Unit) {
    val context = LocalContext.current
    // The logo starts at 72% scale and fully transparent, and the title stays hidden until the
    // effect raises tituloAlpha.
    val escala = remember { Animatable(0.72f) }
    val opacidade = remember { Animatable(0f) }
    val tituloAlpha = remember { Animatable(0f) }

    // Keyed on Unit, this runs once while the screen stays in composition and is cancelled if it
    // leaves, so onFim is then never called. The title fade starts at 800 ms and ends at 1700 ms,
    // and onFim follows 1200 ms later, about 2.9 s in, without waiting for the two launched logo
    // animations.
    LaunchedEffect(Unit) {
        SomAbertura.tocar(context)
        // Each launch runs concurrently with the rest of this block, so the delay below starts at
        // the same moment as the logo animations.
        launch(block = AnimarEscala(escala))
        launch(block = AnimarOpacidade(opacidade))
        delay(800)
        tituloAlpha.animateTo(1f, animationSpec = tween(900))
        delay(1200)
        onFim()
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(
                Brush.verticalGradient(
                    listOf(Marca.navy800, Marca.navy950),
                )
            ),
        contentAlignment = Alignment.TopStart,
    ) {
        // Bloco central: logo + nome do app + slogan
        Column(
            modifier = Modifier
                .align(Alignment.Center)
                .padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Reading escala.value and opacidade.value here makes every animation frame recompose
            // the logo.
            LogoApp(
                tamanho = 150,
                modifier = Modifier
                    .scale(escala.value)
                    .alpha(opacidade.value),
            )
            // "WDQ" em dourado primeiro; "Garagem" logo em seguida
            Spacer(Modifier.height(24.dp))
            // The title row, slogan and footer all read tituloAlpha, so they fade in together.
            Row(
                modifier = Modifier.alpha(tituloAlpha.value),
                verticalAlignment = Alignment.Top,
            ) {
                Text(
                    "WDQ ",
                    color = Marca.gold400,
                    fontSize = 34.sp,
                    fontWeight = FontWeight.Bold,
                    letterSpacing = (-0.5).sp,
                )
                Text(
                    "Garagem",
                    color = Color.White,
                    fontSize = 34.sp,
                    fontWeight = FontWeight.Light,
                    letterSpacing = (-0.5).sp,
                )
            }
            Text(
                "Seu carro em dia, sua viagem tranquila",
                modifier = Modifier
                    .alpha(tituloAlpha.value)
                    .padding(top = 6.dp),
                color = Color.White.copy(alpha = 0.7f),
                style = MaterialTheme.typography.bodyLarge,
            )
        }

        // Rodapé: assinatura do desenvolvedor + versão
        Column(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .systemBarsPadding()
                .padding(bottom = 28.dp)
                .alpha(tituloAlpha.value),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Assinatura()
            // The version name comes from the build configuration, not from runtime data.
            Text(
                "Versão ${BuildConfig.VERSION_NAME}",
                modifier = Modifier.padding(top = 4.dp),
                color = Color.White.copy(alpha = 0.4f),
                style = MaterialTheme.typography.labelSmall,
            )
        }
    }
}

@Composable
fun Sobre(nav: Nav) {
    // Tela gets the title and nav::voltar as its back action, and the padding it passes to the
    // content lambda is applied to the column. spacedBy with CenterVertically keeps a 16 dp gap
    // and centers the logo and signature vertically as a pair.
    Tela("Sobre o aplicativo", nav::voltar) { pad ->
        Column(
            Modifier.fillMaxSize().padding(pad),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
        ) {
        LogoApp()
        Assinatura(cor = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}
