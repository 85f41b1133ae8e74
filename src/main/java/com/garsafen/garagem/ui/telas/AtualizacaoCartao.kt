/*
 * Renders the body of an update card: a header whose title and subtitle follow the search state
 * and the installed and published versions, optional release notes, then either a download
 * progress view or an update button, a search button and any error. The caller owns every state
 * object. This composable reads them, and its click handlers write to them. A negative progresso
 * means no download is running. The update button sets it to 0 before launching atualizar in the
 * screen's scope, and procurar writes its result into versaoState.
 */
package com.garsafen.garagem.ui.telas

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.SystemUpdate
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.garsafen.garagem.BuildConfig
import com.garsafen.garagem.data.AppUpdate
import com.garsafen.garagem.ui.componentes.TituloCard
import com.garsafen.garagem.ui.theme.Marca
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Conteúdo do cartão "Atualizações": versão instalada e publicada, novidades
 * e progresso do download/instalação. Tudo via [AppUpdate].
 *
 * @param versao versão publicada (ou null quando ainda não consultada).
 * @param nova verdadeiro quando há uma versão nova.
 * @param escopo escopo de coroutine da tela usado para baixar e instalar.
 * @param erro estado de mensagem de erro mostrada no cartão.
 */
@Composable
fun ColumnScope.AtualizacaoCartao(
    versao: AppUpdate.Versao?,
    nova: Boolean,
    context: Context,
    escopo: CoroutineScope,
    procurando: MutableState<Boolean>,
    progresso: MutableFloatState,
    erro: MutableState<String?>,
    versaoState: MutableState<AppUpdate.Versao?>,
) {
            // Version name of the running build, shown beside the published one.
            val instalada = BuildConfig.VERSION_NAME
            // Title branches are tested in order, so an active search overrides everything. For
            // example, procurando false with versao null gives the generic title. The subtitle
            // appends the published name only when versao is non-null.
            TituloCard(
                titulo = when {
                    procurando.value -> "Procurando…"
                    versao == null -> "Atualizações"
                    nova -> "Nova versão ${versao.nome}"
                    else -> "Você está na versão mais recente"
                },
                subtitulo = "Instalada: $instalada" +
                    versao?.let { " · publicada: ${it.nome}" }.orEmpty(),
                icone = Icons.Rounded.SystemUpdate,
                accent = Marca.gold600,
            ) {
                SeloNova(nova = nova)
            }
            // This bar has no progress lambda, so it is indeterminate and only shows that a search
            // is running.
            if (procurando.value) LinearProgressIndicator(
                modifier = Modifier.fillMaxWidth().padding(top = 10.dp),
            )
            // O bloco de "Novidades" só aparece quando há texto não vazio.
            versao?.novidades?.takeIf { it.isNotBlank() }?.let { notas ->
                Spacer(Modifier.height(10.dp))
                Text(
                    "Novidades",
                    style = MaterialTheme.typography.titleSmall,
                    fontWeight = FontWeight.SemiBold,
                )
                Text(
                    notas,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            Spacer(Modifier.height(12.dp))
            // A non-negative progresso means a download is active, and the update button is hidden
            // meanwhile. The fraction is scaled and truncated, so 0.427 shows 42%.
            if (progresso.floatValue >= 0f) {
                Text(
                    "Baixando… ${(progresso.floatValue * 100).toInt()}%",
                    style = MaterialTheme.typography.bodySmall,
                )
                // This bar reads the same state through a lambda, so it follows progresso as it
                // changes.
                LinearProgressIndicator(
                    progress = { progresso.floatValue },
                    modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
                )
            } else if (versao != null) {
                // Sem permissão para instalar pacotes, abre a tela de ajustes
                // em vez de baixar.
                Button(
                    onClick = {
                        if (!AppUpdate.podeInstalar(context)) {
                            // Nothing is downloaded on this tap. The message asks the user to
                            // grant permission and tap again.
                            AppUpdate.abrirPermissao(context)
                            erro.value = "Permita que o WDQ Garagem instale atualizações " +
                                "e toque de novo."
                        } else {
                            // Setting progress to 0 before launching switches the card to the
                            // download view at once. It also hides this button and disables
                            // searching, which blocks a second download from starting.
                            progresso.floatValue = 0f
                            erro.value = null
                            // atualizar receives the captured versao and the same progress and
                            // error states the card is reading.
                            escopo.launch {
                                atualizar(
                                    context = context,
                                    versao = versao,
                                    escopo = escopo,
                                    progresso = progresso,
                                    erro = erro,
                                )
                            }
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    BotaoAtualizar(nova = nova, versao = versao)
                }
            }
            // Disabled while a search or a download is running. procurar receives versaoState, the
            // holder the caller reads, rather than the versao snapshot.
            OutlinedButton(
                onClick = {
                    procurar(
                        escopo = escopo,
                        procurando = procurando,
                        erro = erro,
                        versao = versaoState,
                    )
                },
                modifier = Modifier.fillMaxWidth().padding(top = 6.dp),
                enabled = !procurando.value && progresso.floatValue < 0f,
            ) { Text("Procurar atualizações") }
            // The message stays visible until something resets the state to null. It may come from
            // the permission check or from procurar or atualizar, which receive the same state.
            erro.value?.let {
                Text(
                    it,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.error,
                    modifier = Modifier.padding(top = 8.dp),
                )
            }
            // This fixed notice is shown in every state, below any error.
            Text(
                "Seus dados ficam no servidor: atualizar não apaga nada. " +
                    "Se o Android ou o Play Protect pedirem confirmação, toque " +
                    "em \"Instalar\" (ou \"Instalar assim mesmo\").",
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.padding(top = 8.dp),
            )

        }
