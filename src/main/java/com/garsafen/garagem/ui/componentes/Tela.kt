/*
 * Shared screen building blocks. Tela wraps a Material 3 Scaffold with a primary-coloured top bar,
 * an optional back arrow, caller actions and a floating button. Carga runs a suspend loader and
 * switches between a spinner, an error message with retry, and the loaded content. It reloads when
 * its key, the value of Eventos.versao or its internal retry counter changes. Vazio shows a
 * centred empty-state message made of an icon, a title and text.
 */
@file:OptIn(ExperimentalMaterial3Api::class)

package com.garsafen.garagem.ui.componentes

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CancellationException

/**
 * Moldura das telas: barra de título (voltar e ações à direita) e botão flutuante.
 * O conteúdo recebe o espaçamento da barra.
 */
@Composable
fun Tela(
    titulo: String,
    onVoltar: (() -> Unit)? = null,
    ações: @Composable RowScope.() -> Unit = {},
    acaoFlutuante: @Composable () -> Unit = {},
    conteudo: @Composable (PaddingValues) -> Unit,
) {
    // The Scaffold passes its inner padding to conteudo. Each caller must apply that padding, or
    // its content will sit under the top bar.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(titulo) },
                navigationIcon = {
                    if (onVoltar != null) IconButton(onClick = onVoltar) {
                        // The back arrow appears only when onVoltar is non-null. The AutoMirrored
                        // icon flips in right-to-left layouts.
                        Icon(Icons.AutoMirrored.Rounded.ArrowBack, "Voltar")
                    }
                },
                actions = ações,
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = MaterialTheme.colorScheme.primary,
                    titleContentColor = MaterialTheme.colorScheme.onPrimary,
                    navigationIconContentColor = MaterialTheme.colorScheme.onPrimary,
                    actionIconContentColor = MaterialTheme.colorScheme.onPrimary,
                ),
            )
        },
        floatingActionButton = acaoFlutuante,
        containerColor = MaterialTheme.colorScheme.background,
        content = conteudo,
    )
}

/**
 * Carrega os dados de [key] com [carregar]: mostra o progresso, a falha com "Tentar de novo",
 * e entrega o resultado a [conteudo]. Carrega de novo quando [Eventos.versao] muda.
 */
@Composable
fun <T> Carga(
    key: Any?,
    carregar: suspend () -> T,
    modifier: Modifier = Modifier,
    conteudo: @Composable (T) -> Unit,
) {
    // tentativa is not keyed, so it survives key changes. Its only purpose is to restart the
    // effect below when the user retries.
    var tentativa by remember { mutableIntStateOf(0) }
    // Keying on key resets the result to null whenever a different item is requested, so the
    // spinner shows instead of the previous item's data. A change in versao or tentativa alone
    // does not reset it, so old content stays visible until the new load finishes.
    var resultado by remember(key) { mutableStateOf<Result<T>?>(null) }
    // Reading versao during composition makes it an effect key, so any new value triggers a fresh
    // load.
    val versao = Eventos.versao
    // When any of the three keys changes, the running load is cancelled and carregar starts again.
    // The last load to finish sets resultado.
    LaunchedEffect(key, versao, tentativa) {
        resultado = try {
            Result.success(carregar())
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
    Box(modifier.fillMaxSize()) {
        val r = resultado
        when {
            // null means no load has finished yet for the current key, or a retry is in progress.
            r == null -> CircularProgressIndicator(Modifier.align(Alignment.Center))
            r.isFailure -> Column(
                Modifier.align(Alignment.Center).padding(24.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // The exception's message is shown when it has one. Otherwise a generic text is
                // used.
                Text(
                    r.exceptionOrNull()?.message ?: "Não foi possível carregar.",
                    color = MaterialTheme.colorScheme.error, textAlign = TextAlign.Center,
                )
                // Clearing resultado brings back the spinner immediately. Incrementing tentativa
                // changes an effect key, which runs carregar again.
                Button(onClick = { resultado = null; tentativa++ }) { Text("Tentar de novo") }
            }
            else -> conteudo(r.getOrThrow())
        }
    }
}

/** Aviso de lista vazia, no centro da tela. */
@Composable
fun Vazio(icone: ImageVector, titulo: String, texto: String) {
    // spacedBy with CenterVertically both spaces the three children and centres the group
    // vertically within the full-size column.
    Column(
        Modifier.fillMaxSize().padding(32.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterVertically),
    ) {
        Icon(icone, null, Modifier.size(56.dp), tint = MaterialTheme.colorScheme.outline)
        Text(titulo, style = MaterialTheme.typography.titleMedium)
        Text(
            texto, textAlign = TextAlign.Center, style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}
