/*
 * Provides the screens for checking, downloading and reading about app updates. Atualizacoes
 * remembers four states: a searching flag, download progress (where -1 means idle), error text and
 * the fetched version. On first composition it starts one lookup through procurar, then hands all
 * four states to AtualizacaoCartao. procurar and atualizar write that shared state from coroutines
 * in the screen's scope, so the card recomposes as they progress. Novidades loads the published
 * version through Carga instead and shows its notes, tagged as new when AppUpdate.nova says so.
 */
package com.garsafen.garagem.ui.telas

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.NewReleases
import androidx.compose.material.icons.rounded.SystemUpdate
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.garsafen.garagem.data.ApiErro
import com.garsafen.garagem.data.AppUpdate
import com.garsafen.garagem.ui.Nav
import com.garsafen.garagem.ui.componentes.Carga
import com.garsafen.garagem.ui.componentes.Etiqueta
import com.garsafen.garagem.ui.componentes.Tela
import com.garsafen.garagem.ui.componentes.TituloCard
import com.garsafen.garagem.ui.componentes.WdqCard
import com.garsafen.garagem.ui.theme.Marca
import com.garsafen.garagem.ui.theme.Sinal
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Versão instalada e publicada, com o download e a instalação da nova. */
@Composable
fun Atualizacoes(nav: Nav) {
    val context = LocalContext.current
    val escopo = rememberCoroutineScope()
    val procurando = remember { mutableStateOf(false) }
    // A value of -1 marks that no download is in progress. atualizar sets it back to -1 when it
    // finishes, whatever the outcome.
    val progresso = remember { mutableFloatStateOf(-1f) }
    val erro = remember { mutableStateOf<String?>(null) }
    val versao = remember { mutableStateOf<AppUpdate.Versao?>(null) }
    // Keyed on Unit, so it runs once per entry into composition. procurar returns right after
    // launching into escopo, so the lookup's lifetime follows escopo rather than this effect.
    LaunchedEffect(Unit) { procurar(escopo, procurando, erro, versao) }
    Tela("Atualizações", onVoltar = nav::voltar) { pad ->
        Column(Modifier.padding(top = pad.calculateTopPadding()).verticalScroll(rememberScrollState()).padding(16.dp)) {
            WdqCard {
                // nova is recomputed from versao.value on each recomposition. Both it and the card
                // receive null until a lookup succeeds.
                AtualizacaoCartao(versao.value, AppUpdate.nova(versao.value), context, escopo, procurando, progresso, erro, versao)
            }
        }
    }
}

/** Consulta a versão publicada. */
internal fun procurar(
    escopo: CoroutineScope, procurando: MutableState<Boolean>, erro: MutableState<String?>,
    versao: MutableState<AppUpdate.Versao?>,
) {
    // Set before launching, so the searching state and the cleared error appear at once rather
    // than after the request starts.
    procurando.value = true
    erro.value = null
    escopo.launch {
        val v = buscarUltimaVersao()
        // A null result means the lookup failed. The earlier versao is kept, so a failed retry
        // still shows the last version found next to the error.
        if (v == null) erro.value = "Não foi possível consultar a versão publicada. Tente de novo."
        else versao.value = v
        procurando.value = false
    }
}

/** Baixa a versão mostrando o progresso e a entrega ao instalador. */
internal suspend fun atualizar(
    context: Context, versao: AppUpdate.Versao, escopo: CoroutineScope,
    progresso: MutableFloatState, erro: MutableState<String?>,
) {
    try {
        // The callback writes each progress value straight into progresso, so the card can redraw
        // while the download runs.
        val apk = AppUpdate.baixar(context, versao) { p -> progresso.floatValue = p }
        AppUpdate.instalar(context, apk)
    } catch (e: Exception) {
        // Any exception from the download or the install lands here. An exception without a
        // message gets a fixed fallback text.
        erro.value = e.message ?: "Falha ao baixar a atualização."
    } finally {
        progresso.floatValue = -1f
    }
}

/**
 * Button label laid out inside the caller's Row. When the published version is not newer, the
 * label offers to install the same version again.
 */
@Composable
internal fun RowScope.BotaoAtualizar(nova: Boolean, versao: AppUpdate.Versao) {
    Icon(Icons.Rounded.SystemUpdate, null)
    Spacer(Modifier.width(8.dp))
    Text(if (nova) "Baixar e instalar a ${versao.nome}" else "Instalar a ${versao.nome} de novo")
}

@Composable
internal fun SeloNova(nova: Boolean) {
    if (nova) Etiqueta("Nova", Sinal.verde)
}

/** As notas da versão publicada. */
@Composable
fun Novidades(nav: Nav) {
    // The loader turns a null lookup into ApiErro, so Carga receives a failure as an exception
    // rather than as a null value.
    Tela("Novidades", onVoltar = nav::voltar) { pad ->
        Carga("novidades", { buscarUltimaVersao() ?: throw ApiErro("Não foi possível consultar as novidades.") },
            Modifier.padding(top = pad.calculateTopPadding())) { v ->
            Column(Modifier.verticalScroll(rememberScrollState()).padding(16.dp)) {
                WdqCard {
                    TituloCard(
                        "Versão ${v.nome}",
                        if (AppUpdate.nova(v)) "Nova versão disponível em Atualizações" else "É a versão instalada",
                        Icons.Rounded.NewReleases, Marca.gold600,
                    ) { SeloNova(AppUpdate.nova(v)) }
                    // Blank notes, including whitespace-only ones, fall back to a placeholder
                    // line.
                    Text(
                        v.novidades.ifBlank { "Sem notas para esta versão." },
                        Modifier.padding(top = 12.dp), style = MaterialTheme.typography.bodyMedium,
                    )
                }
            }
        }
    }
}
