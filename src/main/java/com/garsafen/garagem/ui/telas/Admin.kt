/*
 * Builds the administrator screens: a searchable list of accounts, a dialog with the log of admin
 * actions, and the detail screen for a single account with its admin actions and deletion flow.
 * Admin filters the loaded accounts in memory and opens an account's screen through nav.
 * AdminUsuario holds the confirmation, delete and error states as MutableState objects and hands
 * them down, so the screen content can open dialogs that live at the top level. A confirmed action
 * goes to the server through adminUsuarioAgir, and a successful one bumps a version counter that
 * is part of the key given to Carga.
 */
package com.garsafen.garagem.ui.telas

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Block
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.ReceiptLong
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.garsafen.garagem.data.Api
import com.garsafen.garagem.data.data
import com.garsafen.garagem.data.int
import com.garsafen.garagem.data.json
import com.garsafen.garagem.data.sim
import com.garsafen.garagem.data.txt
import com.garsafen.garagem.ui.Nav
import com.garsafen.garagem.ui.componentes.Carga
import com.garsafen.garagem.ui.componentes.Etiqueta
import com.garsafen.garagem.ui.componentes.Hero
import com.garsafen.garagem.ui.componentes.Secao
import com.garsafen.garagem.ui.componentes.Tela
import com.garsafen.garagem.ui.componentes.WdqCard
import com.garsafen.garagem.ui.componentes.Eventos
import com.garsafen.garagem.ui.theme.Marca
import com.garsafen.garagem.ui.theme.Sinal

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import org.json.JSONObject

/** Tamanho legível em KB, MB ou GB. */
internal fun bytes(n: Double?): String {
    // A null size is treated as zero, so it prints "0 KB". Sizes under 1 MB always print as whole
    // KB, so 1536 bytes becomes 1.5 and prints with no decimals. The decimal separator follows the
    // device's default locale.
    val v = n ?: 0.0
    return when {
        // The branches run from the largest unit down, so each value gets the biggest unit it
        // reaches. For example, 5,242,880 bytes misses the GB threshold and matches the MB one,
        // giving "5.0 MB".
        v >= 1024.0 * 1024 * 1024 -> "%.1f GB".format(v / (1024 * 1024 * 1024))
        v >= 1024.0 * 1024 -> "%.1f MB".format(v / (1024 * 1024))
        else -> "%.0f KB".format(v / 1024)
    }
}

/** Painel do administrador: busca e lista as contas. */
@Composable
fun Admin(nav: Nav) {
    // The search text survives recomposition, and the filter below reads it on every change, so
    // the list updates with each keystroke and no new request is made.
    var busca by remember { mutableStateOf("") }
    // When this flag is true, the log dialog is shown at the end of this function. The dialog
    // resets the flag when it closes.
    var verRegistros by remember { mutableStateOf(false) }
    Tela("Administrador", onVoltar = nav::voltar, ações = {
        IconButton(onClick = { verRegistros = true }) {
            Icon(Icons.Filled.ReceiptLong, "Registros", tint = MaterialTheme.colorScheme.onPrimary)
        }
    }) { pad ->
        Carga("admin", CarregarResumoEContas(), Modifier.padding(top = pad.calculateTopPadding())) { (resumo, usuarios) ->
                LazyColumn(modifier = Modifier.fillMaxSize(), contentPadding = PaddingValues(12.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    item { Hero { VisaoGeralAdmin(resumo)(this) } }
                    item {
                        // Typing here only changes busca, and the filter reruns on the already
                        // loaded list.
                        OutlinedTextField(busca, { busca = it }, label = { Text("Buscar por e-mail ou nome") },
                            leadingIcon = { Icon(Icons.Filled.Search, null) }, singleLine = true,
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                            modifier = Modifier.fillMaxWidth())
                    }
                    // Cada conta é um cartão; ao tocar, a ficha da conta abre em tela cheia.
                    val filtrado = usuarios
                        .filter { busca.isBlank() || txt(it, "nome", "").lowercase().contains(busca.lowercase()) ||
                            txt(it, "email", "").lowercase().contains(busca.lowercase()) }
                    // The count shows how many accounts match the search, not how many exist in
                    // total.
                    item { Secao("Contas (${filtrado.size})") }
                    if (filtrado.isEmpty()) item { Nada("Nenhuma conta.") }
                    // Lazy list keys must be unique. Each account is keyed by its numeric id, and
                    // an account without an id gets key 0.
                    items(filtrado, key = { it.optInt("id") }) { u ->
                        CartaoConta(u) { nav.abrir("admin/usuario/${u.optInt("id")}") }
                    }
                }
            }
    }
    // The dialog is placed outside Tela, so it sits over the whole screen rather than inside the
    // list.
    if (verRegistros) RegistrosAdmin { verRegistros = false }
}

/** Linha de conta na lista: nome, e-mail, selos de admin/bloqueada e o resumo do uso. */
@Composable
private fun CartaoConta(u: JSONObject, onClick: () -> Unit) {
    WdqCard(onClick = onClick) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(txt(u, "nome", ""), style = MaterialTheme.typography.titleSmall,
                    maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text(txt(u, "email", ""), style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            // An account can show both badges at once; the spacer only separates the Bloqueada
            // badge.
            if (sim(u, "admin")) Etiqueta("Admin", Marca.gold600)
            if (!sim(u, "ativo")) { Spacer(Modifier.width(6.dp)); Etiqueta("Bloqueada", Sinal.vermelho) }
        }
        // A missing count falls back to 0, so an account with no usage data reads "0 carro(s) · 0
        // serviço(s) · 0 viagem(ns)".
        Text("${int(u, "veiculos") ?: 0} carro(s) · ${int(u, "servicos") ?: 0} serviço(s) · " +
            "${int(u, "viagens") ?: 0} viagem(ns)\n" +
            "Criada em ${data(txt(u, "criado_em"))} · último acesso ${data(txt(u, "ultimo_acesso"))}",
            style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.padding(top = 6.dp))
    }
}

/** Tudo o que os administradores fizeram: quem fez o quê, e quando. */
@Composable
private fun RegistrosAdmin(onFechar: () -> Unit) {
    // null means the request is still running. The dialog leaves composition when closed, so each
    // opening remembers fresh state and fetches again.
    val registros = remember { mutableStateOf<List<JSONObject>?>(null) }
    val erro = remember { mutableStateOf<String?>(null) }
    // A failed request stores its message and also sets an empty list. That ends the loading
    // state, and the error check below then shows the message.
    LaunchedEffect(Unit) { registros.value = runCatching { Api.lista("admin/registros") }.getOrElse { erro.value = it.message; emptyList() } }
    // Maps each action code from the log to a past-tense verb. Codes not in the map are shown as
    // they come.
    val nomes = mapOf("bloquear" to "bloqueou", "desbloquear" to "desbloqueou", "tornar_admin" to "tornou admin",
        "remover_admin" to "tirou o admin de", "sair" to "desconectou os aparelhos de", "excluir" to "excluiu a conta de")
    AlertDialog(onDismissRequest = onFechar,
        confirmButton = { TextButton(onClick = onFechar) { Text("Fechar") } },
        title = { Text("Registros de administradores") },
        text = {
            val lista = registros.value
            if (lista == null) Text("Carregando…")
            else if (erro.value != null) Text(erro.value ?: "", color = MaterialTheme.colorScheme.error)
            else if (lista.isEmpty()) Text("Nenhuma ação registrada ainda.")
            else LazyColumn(Modifier.height(380.dp)) {
                // The order of the checks matters: a failure also leaves an empty list, so the
                // error must be tested before the empty case or it would read as "no actions".
                items(lista) { r ->
                    val acao = txt(r, "acao", "")
                    Column(Modifier.padding(vertical = 6.dp)) {
                        Text("${nomes[acao] ?: acao} ${txt(r, "usuario_email", "")}", style = MaterialTheme.typography.bodySmall)
                        Text("quem: ${txt(r, "admin_email", "")} · em ${data(txt(r, "criado_em"))}",
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                }
            }
        })
}

/** Ficha de uma conta, com as ações de administrador. */
@Composable
fun AdminUsuario(id: String, nav: Nav) {
    // This scope belongs to the screen, so any request it launches is cancelled when the screen
    // leaves composition.
    val escopo = rememberCoroutineScope()
    // Each successful action increments this counter; the pair (id, versao) is the key given to
    // Carga.
    val versaoEstado = remember { mutableIntStateOf(0) }
    val versao by versaoEstado
    // The state objects themselves, not their values, are passed to the content and to the confirm
    // button, so both can open, close or fill these dialogs.
    val confirmarEstado = remember { mutableStateOf<Pair<String, String>?>(null) }  // (acao, mensagem)
    var confirmar by confirmarEstado
    val excluirEstado = remember { mutableStateOf(false) }
    var excluir by excluirEstado
    val erroEstado = remember { mutableStateOf<String?>(null) }

    Tela("Conta", onVoltar = nav::voltar) { pad ->
        Carga(id to versao, { Api.obj("admin/usuarios/$id") }, Modifier.padding(top = pad.calculateTopPadding())) {
            // The content receives the loaded JSON and the shared states. Its buttons only set
            // confirmar or excluir and never call the server directly.
            AdminUsuarioFicha(confirmarEstado, excluirEstado, erroEstado)(it)
        }
    }
    // The dialog exists only while a (code, message) pair is set; Cancelar or dismissing it clears
    // the pair.
    confirmar?.let { (acao, mensagem) ->
        AlertDialog(onDismissRequest = { confirmar = null },
            confirmButton = { BotaoConfirmarAcao(escopo, id, acao, confirmarEstado, erroEstado, versaoEstado)() },
            dismissButton = { TextButton({ confirmar = null }) { Text("Cancelar") } },
            title = { Text("EDITAR USUÁRIO") },
            text = { Text(mensagem) })
    }
    // After a deletion succeeds, the dialog closes, Eventos.mudou() is called and the screen
    // navigates back, since the account it showed no longer exists.
    if (excluir) ExcluirContaAdmin(id, onFechar = { excluir = false }) { excluir = false
        Eventos.mudou()
        nav.voltar() }
}

/** A ficha em sua forma curta (dados, uso e ações); a tela usa a completa, [AdminUsuarioFicha]. */
@Composable
private fun AdminUsuarioFichaCurta(d: JSONObject, confirmarEstado: MutableState<Pair<String, String>?>,
                                   excluirEstado: MutableState<Boolean>, erroEstado: MutableState<String?>) {
    var confirmar by confirmarEstado
    var excluir by excluirEstado
    val erro by erroEstado
    // A response with no "usuario" object falls back to an empty object, so the reads below run on
    // it instead of failing.
    val u = d.optJSONObject("usuario") ?: JSONObject()
    val self = sim(u, "self")
    val ativo = sim(u, "ativo")
    val admin = sim(u, "admin")
    val registros = d.optJSONArray("registros")
    LazyColumn(contentPadding = PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // Each entry of the "registros" array becomes one title/value row. When the array is
        // missing, the range is empty and the "nothing found" notice is shown instead.
        lista(this, "Dados da conta", (0 until (registros?.length() ?: 0)).map { registros!!.getJSONObject(it) },
            "Nenhum dado encontrado.") { it.optString("titulo") to it.optString("valor") }

        item { Secao("USO") }
        item {
            WdqCard {
                Text("${int(u, "veiculos") ?: 0} carro(s), ${int(u, "servicos") ?: 0} serviço(s), " +
                    "${int(u, "viagens") ?: 0} viagem(ns), ${int(u, "familias") ?: 0} garagem(ns).",
                    style = MaterialTheme.typography.bodySmall)
            }
        }
        item { Secao("ADMIN") }
        item {
            WdqCard {
                // The user's own account cannot be blocked or unblocked from here. Otherwise the
                // button reflects the current state: active accounts offer blocking, blocked ones
                // offer unblocking.
                if (self) Nada("Esta é a sua própria conta.")
                else if (ativo) {
                    BotaoAcao("Bloquear conta e desconectar", Icons.Filled.Block, Sinal.vermelho) {
                        confirmar = "bloquear" to "Bloquear a conta? Os aparelhos serão desconectados."
                    }
                } else BotaoAcao("Desbloquear conta", Icons.Filled.CheckCircle) {
                    confirmar = "desbloquear" to "Desbloquear a conta?"
                }
                // Remover admin is offered even on the user's own account; Tornar admin is offered
                // only to other, non-admin accounts.
                if (admin) BotaoAcao("Remover admin", Icons.Filled.Shield, Sinal.amarelo) {
                    confirmar = "remover_admin" to "Tirar o administrador desta conta?"
                }
                else if (!self) BotaoAcao("Tornar admin", Icons.Filled.Shield) {
                    confirmar = "tornar_admin" to "Tornar esta conta administradora?"
                }
                // This action has no self check, so it is offered for every account, the user's
                // own included.
                OutlinedButton(onClick = { confirmar = "sair" to "Desconectar os aparelhos?" },
                    modifier = Modifier.fillMaxWidth().padding(top = 6.dp)) { Text("Desconectar aparelhos") }
                // Deletion does not go through confirmar, because it needs the admin password and
                // uses its own dialog.
                if (!self) BotaoAcao("Excluir conta e todos os dados", Icons.Filled.Warning, Sinal.vermelho) {
                    excluir = true
                }
            }
        }
        // Shows the last failed action's message, set by adminUsuarioAgir.
        if (erro != null) {
            item { Text(erro ?: "", color = MaterialTheme.colorScheme.error) }
        }
    }
}

/** Manda a ação ao servidor; depois do ok, sobe a versão e recarrega os dados. */
internal fun adminUsuarioAgir(escopo: CoroutineScope, erro: MutableState<String?>, id: String, versao: MutableIntState, acao: String) {
    // The old error is cleared before sending, so a message still on screen always belongs to the
    // latest attempt.
    erro.value = null
    escopo.launch {
        // On success, incrementing versao changes the Carga key, and Eventos.mudou() is called. On
        // failure, only the message is stored and versao stays the same.
        runCatching { Api.post("admin/usuarios/$id/acao", json("acao" to acao)) }
            .onSuccess { versao.intValue++; Eventos.mudou() }
            .onFailure { erro.value = it.message }
    }
}

/** Seção da ficha: título com a contagem e, num cartão, as linhas de cada item (ou o aviso de vazio). */
internal fun lista(escopo: LazyListScope, titulo: String, itens: List<JSONObject>, vazio: String,
                  linha: (JSONObject) -> Pair<String, String>) {
    // For example, three items give the header "Dados da conta (3)".
    escopo.item { Secao("$titulo (${itens.size})") }
    // All rows go in a single lazy item, inside one card. The rows are therefore not laid out one
    // by one as they scroll.
    if (itens.isEmpty()) escopo.item { Nada(vazio) }
    else escopo.item {
        // Each row has two lines: the label in the muted style, then its value.
        WdqCard {
            itens.forEach { registro ->
                val (rotulo, valor) = linha(registro)
                Text(rotulo, style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant)
                Text(valor)
            }
        }
    }
}

/** Aviso discreto de lista vazia. */
@Composable
private fun Nada(texto: String) {
    // The horizontal padding lines the notice up with the text of nearby cards.
    Text(texto, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant,
        modifier = Modifier.padding(horizontal = 4.dp))
}

/** Botão de ação da ficha da conta, com ícone à esquerda do texto. */
@Composable
internal fun BotaoAcao(texto: String, icone: ImageVector, cor: Color = MaterialTheme.colorScheme.primary,
                       onClick: () -> Unit) {
    // Actions share one full-width style with a small top gap, so the buttons stack evenly inside
    // the card.
    OutlinedButton(onClick = onClick, modifier = Modifier.fillMaxWidth().padding(top = 6.dp)) {
        Icon(icone, null, tint = cor); Spacer(Modifier.width(8.dp))
        // Giving the text weight(1f) makes it take the space left after the icon, and the color
        // goes on both the icon and the text.
        Text(texto, color = cor, modifier = Modifier.weight(1f))
    }
}

/** Exclusão da conta pelo administrador, que pede a senha antes de enviar. */
@Composable
private fun ExcluirContaAdmin(id: String, onFechar: () -> Unit, onExcluida: () -> Unit) {
    // This scope belongs to the dialog, so the delete request runs here and not in the screen's
    // scope.
    val escopo = rememberCoroutineScope()
    var senha by remember { mutableStateOf("") }
    var erro by remember { mutableStateOf<String?>(null) }
    // While the request runs, the dialog cannot be dismissed and both buttons are disabled, so the
    // request cannot be sent twice.
    var enviando by remember { mutableStateOf(false) }
    AlertDialog(
        onDismissRequest = { if (!enviando) onFechar() },
        confirmButton = {
            TextButton(enabled = !enviando && senha.isNotBlank(), onClick = {
                enviando = true
                escopo.launch {
                    // The admin's password goes in the request body. On success, enviando stays
                    // true and the caller removes the dialog. On failure, the message is shown and
                    // the buttons work again.
                    runCatching { Api.delete("admin/usuarios/$id", json("senha" to senha)) }
                        .onSuccess { onExcluida() }
                        .onFailure { erro = it.message; enviando = false }
                }
            }) { Text("Excluir", color = MaterialTheme.colorScheme.error) }
        },
        dismissButton = { TextButton(onClick = onFechar, enabled = !enviando) { Text("Cancelar") } },
        icon = { Icon(Icons.Filled.Warning, null, tint = MaterialTheme.colorScheme.error) },
        title = { Text("Excluir a conta?") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // Warns the admin that deletion cannot be undone and says what happens to the
                // person's cars.
                Text("Não dá para desfazer. Carros só desta pessoa são apagados com serviços, " +
                    "anexos e viagens; carros compartilhados passam para outra pessoa da família.",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant)
                // Editing the password clears any earlier error. The Excluir button stays disabled
                // while the field is blank.
                OutlinedTextField(senha, { senha = it; erro = null }, label = { Text("Sua senha de admin") },
                    singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                    visualTransformation = PasswordVisualTransformation(), modifier = Modifier.fillMaxWidth())
                // Shows the message from a failed delete, just below the password field.
                erro?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        })
}
