/*
 * Builds the screen for one trip. The trip is loaded from the API by its id, and its content is
 * rendered in a lazy list. One edit sheet at a time is opened, picked by a shared state holder.
 * The header, the estimates warning and the tab selector are lazy-list item lambdas that read the
 * trip, readiness and details JSON along with state held by ViagemTela. Status buttons post a new
 * status. Each form sheet creates a record when no current one is given and alters it otherwise.
 * Both paths then signal the change through Eventos.mudou().
 */
package com.garsafen.garagem.ui.telas

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Edit
import androidx.compose.material.icons.rounded.Info
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

import com.garsafen.garagem.data.Api
import com.garsafen.garagem.data.Rotulos
import com.garsafen.garagem.data.dataCurta
import com.garsafen.garagem.data.data
import com.garsafen.garagem.data.hojeIso
import com.garsafen.garagem.data.json
import com.garsafen.garagem.data.km
import com.garsafen.garagem.data.moeda
import com.garsafen.garagem.data.num
import com.garsafen.garagem.data.objeto
import com.garsafen.garagem.data.objetos
import com.garsafen.garagem.data.txt
import com.garsafen.garagem.ui.Nav
import com.garsafen.garagem.ui.componentes.Campo
import com.garsafen.garagem.ui.componentes.Carga
import com.garsafen.garagem.ui.componentes.Confirmar
import com.garsafen.garagem.ui.componentes.Etiqueta
import com.garsafen.garagem.ui.componentes.Eventos
import com.garsafen.garagem.ui.componentes.Formulario
import com.garsafen.garagem.ui.componentes.LinhaValor
import com.garsafen.garagem.ui.componentes.Semaforo
import com.garsafen.garagem.ui.componentes.Tela
import com.garsafen.garagem.ui.componentes.TituloCard
import com.garsafen.garagem.ui.componentes.WdqCard
import com.garsafen.garagem.ui.theme.Sinal

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import org.json.JSONObject

// =====================================================================
// VIAGEM (uma viagem aberta)
// =====================================================================

/** Tela de uma viagem: o conteúdo carregado (ViagemConteudo) e os sheets de [AbertoViagem]. */
@Composable
fun ViagemTela(id: String, nav: Nav) {
    // The context, the coroutine scope and the three state holders below are handed to
    // ViagemConteudo, so the content and this screen read and write the same values.
    val context = LocalContext.current
    val escopo = rememberCoroutineScope()
    // Index of the selected tab in ABAS, starting at 0 ("Roteiro"). It is written by
    // seletorAbasViagem.
    val aba = remember { mutableStateOf(0) }
    // Last status-change error shown in the header, or null for none. It is cleared at the start
    // of each new attempt.
    val erroAcao = remember { mutableStateOf<String?>(null) }
    // Which sheet is open, or null for none. A single value means at most one sheet is shown at a
    // time.
    val aberto = remember { mutableStateOf<AbertoViagem?>(null) }
    // Filled as a side effect of the load lambda, so the edit icon and the edit form can reach the
    // loaded trip. It stays null until the first load succeeds.
    var carregada by remember { mutableStateOf<JSONObject?>(null) }
    // The edit action only appears once carregada is set, so FormViagem never opens before the
    // trip has loaded.
    Tela("Viagem", onVoltar = { nav.voltar() }, ações = {
        if (carregada != null) IconButton({ aberto.value = AbertoViagem.Editar }) { Icon(Icons.Rounded.Edit, "Editar viagem") }
    }) { pad ->
        Carga("viagem/$id", { Api.obj("viagens/$id").also { carregada = it } },
            Modifier.padding(top = pad.calculateTopPadding())) { d ->
            ViagemConteudo(escopo, id, aba, context, nav, erroAcao, aberto)(d)
        }
    }
    // Clearing aberto closes whichever sheet is showing.
    val fechar = { aberto.value = null }
    // The sheets are composed after Tela, outside its content.
    when (val a = aberto.value) {
        // The form receives the nested "viagem" object from the loaded response. Closing it also
        // signals a change, and deleting the trip leaves this screen through nav.voltar().
        AbertoViagem.Editar -> FormViagem(objeto(carregada, "viagem"), onFechar = { fechar(); Eventos.mudou() },
            onApagada = { nav.voltar() })
        is AbertoViagem.Dia -> FormDia(id, a.atual, fechar)
        is AbertoViagem.Trecho -> FormTrecho(a.dia, a.atual, fechar)
        is AbertoViagem.Despesa -> FormDespesa(id, a.atual, fechar)
        // Checklist items can only be created here; no current item is passed.
        AbertoViagem.ItemChecklist -> FormItemChecklist(id, fechar)
        null -> {}
    }
}

/** Botões de status de cada situação: rótulo e o status a que levam. */
private val ACOES_STATUS = mapOf(
    "PLANEJAMENTO" to listOf("Aprovar" to "APROVADA", "Cancelar viagem" to "CANCELADA"),
    "APROVADA" to listOf("Iniciar viagem" to "EM_ANDAMENTO", "Cancelar viagem" to "CANCELADA"),
    "EM_ANDAMENTO" to listOf("Concluir viagem" to "CONCLUIDA"),
)

/** Cabeçalho: título, datas, carro, status, semáforo de prontidão com o motivo e as ações de status. */
internal fun cabecalhoViagem(
    v: JSONObject, p: JSONObject, d: JSONObject, escopo: CoroutineScope, id: String, erroAcao: MutableState<String?>,
): @Composable LazyItemScope.() -> Unit = {
    var cancelar by remember { mutableStateOf(false) }
    val st = txt(v, "status")
    val pronta = txt(p, "status")
    fun mudar(novo: String) {
        // Runs in the screen's remembered scope, so the request is not tied to a single
        // recomposition of the header.
        escopo.launch {
            // Clearing first keeps an old message from staying visible while a retry is in flight
            // or after it succeeds.
            erroAcao.value = null
            // runCatching turns any thrown exception into a failure. A null exception message
            // falls back to the fixed text.
            runCatching { Api.post("viagens/$id/status", json("status" to novo)) }
                .onSuccess { Eventos.mudou() }
                .onFailure { erroAcao.value = it.message ?: "Não foi possível mudar o status." }
        }
    }
    WdqCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(txt(v, "titulo", ""), style = MaterialTheme.typography.titleLarge)
                // The day count is the size of the "dias" array in d; for example, three entries
                // give "3 dia(s)".
                Text("${txt(v, "data_inicio").data()} a ${txt(v, "data_fim").data()} · ${objetos(d, "dias").size} dia(s)",
                    style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                // Nulls are dropped at both levels, and an empty route becomes null, so no stray
                // separator appears. For example, apelido "Gol", origem "Curitiba" and no destino
                // give "Gol · Curitiba".
                Text(listOfNotNull(txt(v, "veiculo_apelido"),
                    listOfNotNull(txt(v, "origem"), txt(v, "destino_final")).joinToString(" → ").ifEmpty { null }).joinToString(" · "),
                    style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            // The status label and its colour are both derived from the same status string st.
            Etiqueta(Rotulos.de(Rotulos.statusViagem, st), Sinal.de(st))
        }
        Spacer(Modifier.height(12.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The readiness light and the label colour both come from the readiness status in p.
            Semaforo(Sinal.de(pronta), 14.dp)
            Spacer(Modifier.width(10.dp))
            Column {
                Text(Rotulos.de(Rotulos.prontidao, pronta), style = MaterialTheme.typography.titleMedium, color = Sinal.de(pronta))
                // The reason line is shown only when p has a "motivo".
                txt(p, "motivo")?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
            }
        }
        Spacer(Modifier.height(8.dp))
        LinhaValor("Distância prevista", num(v, "km_total_est").km())
        LinhaValor("Custo previsto", moeda(num(v, "total_previsto")), true)
        // Only the three statuses mapped in ACOES_STATUS show buttons. Other statuses, such as
        // CONCLUIDA or CANCELADA, show none.
        ACOES_STATUS[st]?.let { acoes ->
            Row(Modifier.padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                for ((rotulo, novo) in acoes) {
                    // Cancelling goes through the Confirmar dialog below before posting. Every
                    // other transition posts immediately.
                    if (novo == "CANCELADA") OutlinedButton({ cancelar = true }) { Text(rotulo) }
                    else Button({ mudar(novo) }) { Text(rotulo) }
                }
            }
        }
        // The message comes from the shared erroAcao, so it survives recompositions of the card.
        erroAcao.value?.let { Text(it, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(top = 8.dp)) }
    }
    if (cancelar) Confirmar("Cancelar a viagem?", "Ela fica na lista como cancelada.", { mudar("CANCELADA") }, { cancelar = false })
}

/** Aviso do que o cálculo teve de supor (alertas_calculo). */
internal fun avisoEstimativas(texto: String): @Composable LazyItemScope.() -> Unit = {
    WdqCard { TituloCard("Sobre as estimativas", texto, Icons.Rounded.Info, Sinal.amarelo) }
}

/**
 * The order here defines the tab indices stored in aba.
 */
private val ABAS = listOf("Roteiro", "Custos", "Checklist", "Gastos", "Carro")

/** Seletor das abas da viagem. */
internal fun seletorAbasViagem(aba: MutableState<Int>): @Composable LazyItemScope.() -> Unit = {
    ScrollableTabRow(aba.value, edgePadding = 0.dp, containerColor = Color.Transparent) {
        // Selecting a tab writes its index, which both this row and the content read.
        ABAS.forEachIndexed { i, nome -> Tab(aba.value == i, { aba.value = i }, text = { Text(nome) }) }
    }
}

// --- sheets -----------------------------------------------------------------

@Composable
private fun FormDia(viagemId: String, atual: JSONObject?, onFechar: () -> Unit) {
    // A new day gets a generic title. An existing one shows its number and short date.
    Formulario(
        titulo = if (atual == null) "Novo dia" else "Dia ${txt(atual, "dia_num", "")} · ${dataCurta(txt(atual, "data"))}",
        campos = listOf(
            Campo.Texto("titulo", "Título do dia", dica = "Ex.: Curitiba → Florianópolis"),
            Campo.Texto("hospedagem_nome", "Hospedagem", dica = "Onde dorme no fim do dia"),
            Campo.Numero("hospedagem_valor", "Valor da hospedagem", prefixo = "R$"),
            Campo.SimNao("hospedagem_reservada", "Hospedagem reservada"),
            Campo.Texto("obs", "Observações", linhas = 2),
        ),
        iniciais = atual,
        onFechar = onFechar,
    ) { d ->
        if (atual == null) Api.criar("viagem_dia", d.put("viagem_id", viagemId))
        else Api.alterar("viagem_dia", txt(atual, "id", ""), d)
        // org.json put returns the same object, so the day is linked to the trip before creation.
        // The change is signalled after either call.
        Eventos.mudou()
    }
}

/**
 * Only an existing segment offers deletion (onApagar). A new one gets RODOVIA as its road type and
 * starts at the previous segment's destination.
 */
@Composable
private fun FormTrecho(dia: JSONObject, atual: JSONObject?, onFechar: () -> Unit) {
    // The day id is added to the data only when creating; an alteration sends the form data as is.
    Formulario(
        titulo = if (atual == null) "Novo trecho" else "Editar trecho",
        campos = listOf(
            Campo.Texto("origem", "Saindo de", true),
            Campo.Texto("destino", "Chegando a", true),
            Campo.Numero("distancia_km", "Distância", true, sufixo = "km"),
            Campo.Opcoes("tipo_via", "Tipo de via", Rotulos.tipoVia, true),
            Campo.Numero("pedagio_valor", "Pedágios", prefixo = "R$"),
            Campo.Texto("rodovia", "Rodovia", dica = "Ex.: BR-101"),
        ),
        // Um trecho novo sai de onde o último do dia chegou.
        iniciais = atual ?: json("tipo_via" to "RODOVIA", "origem" to txt(objetos(dia, "trechos").lastOrNull(), "destino")),
        onApagar = if (atual == null) null else {{ Api.apagar("viagem_trecho", txt(atual, "id", "")); Eventos.mudou() }},
        onFechar = onFechar,
    ) { d ->
        if (atual == null) Api.criar("viagem_trecho", d.put("dia_id", txt(dia, "id", "")))
        else Api.alterar("viagem_trecho", txt(atual, "id", ""), d)
        // Signalled after saving, just as after deleting.
        Eventos.mudou()
    }
}

/**
 * A new expense defaults its date to today (hojeIso()). Deletion is offered only when editing.
 */
@Composable
private fun FormDespesa(viagemId: String, atual: JSONObject?, onFechar: () -> Unit) {
    // The trip id is attached only on creation; alterations go through the expense's own id.
    Formulario(
        titulo = if (atual == null) "Novo gasto" else "Editar gasto",
        campos = listOf(
            Campo.Opcoes("categoria", "Categoria", Rotulos.categoriaDespesa, true),
            Campo.Numero("valor", "Valor", true, prefixo = "R$"),
            Campo.Texto("descricao", "Descrição"),
            Campo.Data("data", "Data", true),
            Campo.Opcoes("forma_pgto", "Forma de pagamento", Rotulos.formaPgto),
        ),
        iniciais = atual ?: json("data" to hojeIso()),
        onApagar = if (atual == null) null else {{ Api.apagar("viagem_despesa", txt(atual, "id", "")); Eventos.mudou() }},
        onFechar = onFechar,
    ) { d ->
        if (atual == null) Api.criar("viagem_despesa", d.put("viagem_id", viagemId))
        else Api.alterar("viagem_despesa", txt(atual, "id", ""), d)
        // Signalled after every save.
        Eventos.mudou()
    }
}

/**
 * Only creates items, with no iniciais and no delete option.
 */
@Composable
private fun FormItemChecklist(viagemId: String, onFechar: () -> Unit) {
    // Every new item is sent with concluido set to false alongside the trip id.
    Formulario(
        titulo = "Novo item do checklist",
        campos = listOf(
            Campo.Texto("item", "Item", true, dica = "Ex.: Levar o adaptador de tomada"),
            Campo.Opcoes("categoria", "Categoria", Rotulos.categoriaChecklist, true),
            Campo.SimNao("obrigatorio", "Obrigatório", "Enquanto pendente, deixa a viagem em atenção"),
        ),
        onFechar = onFechar,
    ) { d ->
        Api.criar("viagem_checklist", d.put("viagem_id", viagemId).put("concluido", false))
        // Signals the change after the item is created.
        Eventos.mudou()
    }
}
