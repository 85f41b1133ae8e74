/*
 * Shows the list of trips and the form that creates or edits one. Viagens loads the trips through
 * Carga from `Api.lista("viagens")`. It draws either an empty-state message or a scrolling column
 * of CartaoViagem cards, and each card opens the trip's screen through `nav.viagem`. A local
 * `nova` flag, set by the floating button, decides whether FormViagem is composed on top of the
 * list. FormViagem first waits for the vehicle list, then builds its fields and initial values. On
 * submit it checks the dates and calls `Api.criar` or `Api.alterar`, depending on whether `atual`
 * was given.
 */
package com.garsafen.garagem.ui.telas

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Route
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.garsafen.garagem.data.Api
import com.garsafen.garagem.data.Rotulos
import com.garsafen.garagem.data.data
import com.garsafen.garagem.data.json
import com.garsafen.garagem.data.km
import com.garsafen.garagem.data.moeda
import com.garsafen.garagem.data.num
import com.garsafen.garagem.data.txt
import com.garsafen.garagem.ui.Nav
import com.garsafen.garagem.ui.componentes.Campo
import com.garsafen.garagem.ui.componentes.Carga
import com.garsafen.garagem.ui.componentes.Espaco
import com.garsafen.garagem.ui.componentes.Etiqueta
import com.garsafen.garagem.ui.componentes.Formulario
import com.garsafen.garagem.ui.componentes.Semaforo
import com.garsafen.garagem.ui.componentes.Tela
import com.garsafen.garagem.ui.componentes.Vazio
import com.garsafen.garagem.ui.componentes.WdqCard
import com.garsafen.garagem.ui.theme.Sinal

import java.time.LocalDate

import org.json.JSONObject

// =====================================================================
// VIAGENS
// =====================================================================

@Composable
fun Viagens(nav: Nav) {
    // Kept in `remember` so the form stays open across recompositions; the floating button sets it
    // to true and the form's `onFechar` sets it back to false.
    var nova by remember { mutableStateOf(false) }
    Tela("Viagens", acaoFlutuante = {
        ExtendedFloatingActionButton(onClick = { nova = true },
            icon = { Icon(Icons.Filled.Add, null) }, text = { Text("Nova viagem") })
    }) { pad ->
        Carga(key = "viagens", carregar = { Api.lista("viagens") },
            modifier = Modifier.padding(top = pad.calculateTopPadding())) { lista ->
            if (lista.isEmpty()) {
                // Shown only when the loaded list is empty, not while loading.
                Vazio(Icons.Filled.Route, "Nenhuma viagem",
                    "Crie o cenário da viagem e a Garagem avalia a prontidão do carro escolhido.")
            } else {
                Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    // Each card navigates with the trip's "id" field, read through `txt` with an
                    // empty-string default.
                    lista.forEach { v -> CartaoViagem(v) { nav.viagem(v.txt("id", "")) } }
                    Espaco(96)
                }
            }
        }
    }
    // Composed after Tela so the form is drawn over the list; on creation it navigates straight to
    // the new trip's id.
    if (nova) FormViagem(onFechar = { nova = false }, onCriada = { nav.viagem(it) })
}

@Composable
private fun CartaoViagem(v: JSONObject, onClick: () -> Unit) {
    // The raw status code drives three things: whether the card counts as active, the label text
    // and the label colour.
    val st = v.txt("status")
    // Only these three statuses count as active; any other status, or a missing one, hides the
    // readiness light and the reason line.
    val ativa = st in setOf("PLANEJAMENTO", "APROVADA", "EM_ANDAMENTO")
    WdqCard(onClick = onClick) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The light's colour comes from the readiness status, not from the trip status used
            // for the label.
            if (ativa) { Semaforo(Sinal.de(v.txt("status_prontidao")), 12.dp); Spacer(Modifier.width(12.dp)) }
            Column(Modifier.weight(1f)) {
                Text(v.txt("titulo", ""), style = MaterialTheme.typography.titleMedium, maxLines = 1,
                    overflow = TextOverflow.Ellipsis)
                Text("${v.txt("data_inicio").data()} a ${v.txt("data_fim").data()} · ${v.txt("veiculo_apelido", "")}",
                    style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            // The label text is looked up in the trip-status table, and its colour is taken from
            // the same status code.
            Etiqueta(Rotulos.de(Rotulos.statusViagem, st), Sinal.de(st))
        }
        Spacer(Modifier.height(10.dp))
        Row {
            Text(v.num("km_total_est").km(), Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
            Text("Previsto ${v.num("total_previsto").moeda()}", style = MaterialTheme.typography.bodyMedium)
        }
        // A reason is shown only for an active trip whose readiness is anything other than
        // "PRONTA".
        if (ativa && v.txt("status_prontidao") != "PRONTA") {
            // `txt` without a default gives a nullable value here, so the reason line is skipped
            // when "motivo" is absent.
            v.txt("motivo")?.let {
                Text(it, style = MaterialTheme.typography.bodySmall, color = Sinal.de(v.txt("status_prontidao")),
                    modifier = Modifier.padding(top = 4.dp))
            }
        }
    }
}

@Composable
fun FormViagem(atual: JSONObject? = null, onFechar: () -> Unit, onCriada: (String) -> Unit = {}, onApagada: () -> Unit = {}) {
    // Lista de carros; em caso de falha segue com lista vazia
    val carros by produceState<List<JSONObject>?>(null) {
        // If the vehicle request throws, the list becomes empty instead of propagating the error,
        // so the form still opens with no car options.
        value = runCatching { Api.lista("veiculos") }.getOrDefault(emptyList())
    }
    // While the request is pending the state is null, so the composable returns early and draws
    // nothing until the list arrives.
    val lista = carros ?: return
    // Only vehicles whose "ativo" is not 0.0 become options, mapped id to nickname; for example,
    // cars a (ativo 1) and b (ativo 0) give just the option a. If ids repeat, `associate` keeps
    // the last one.
    val opcoes = lista.filter { it.num("ativo") != 0.0 }.associate { it.txt("id", "") to it.txt("apelido", "") }
    val campos = listOf(
        Campo.Texto("titulo", "Nome da viagem", obrigatorio = true, dica = "Ex.: Descida ao Sul"),
        Campo.Opcoes("veiculo_id", "Carro", opcoes, obrigatorio = true),
        Campo.Texto("origem", "Saindo de", obrigatorio = true),
        Campo.Texto("destino_final", "Destino final", obrigatorio = true),
        Campo.Data("data_inicio", "Ida", obrigatorio = true),
        Campo.Data("data_fim", "Volta", obrigatorio = true),
        Campo.Numero("pessoas", "Pessoas", true, false),
        Campo.Numero("orcamento_total", "Orçamento total", prefixo = "R$"),
        Campo.Numero("alimentacao_pessoa_dia", "Alimentação por pessoa/dia", prefixo = "R$", dica = "Vazio = R$ 150"),
        Campo.Numero("preco_litro_previsto", "Preço do combustível", prefixo = "R$/L", dica = "Vazio = último abastecimento"),
        Campo.SimNao("ar_condicionado", "Ar-condicionado ligado", dica = "Aumenta um pouco o consumo estimado"),
        Campo.Texto("obs", "Observações", linhas = 2),
    )
    // Default dates for a new trip: if today is day D, the outbound date is D+14 and the return
    // date is D+18.
    val inicio = LocalDate.now().plusDays(14)
    Formulario(
        titulo = if (atual == null) "Nova viagem" else "Editar viagem",
        campos = campos,
        iniciais = atual ?: json(
            "veiculo_id" to opcoes.keys.firstOrNull(),
            "pessoas" to 2, "ar_condicionado" to 1,
            "data_inicio" to inicio.toString(), "data_fim" to inicio.plusDays(4).toString(),
        ),
        textoSalvar = if (atual == null) "Criar viagem" else "Salvar",
        onApagar = if (atual == null) null else {{ Api.apagar("viagem", atual.txt("id", "")); onApagada() }},
        onFechar = onFechar,
    ) { d ->
        val ini = LocalDate.parse(d.getString("data_inicio"))
        // Both dates are parsed from the submitted values as ISO strings.
        val fim = LocalDate.parse(d.getString("data_fim"))
        // `isBefore` is strict, so a return on the same day as the outbound date is accepted; only
        // an earlier return throws.
        if (fim.isBefore(ini)) throw IllegalArgumentException("A volta precisa ser depois da ida.")
        // On creation the id from the object returned by the server is handed to `onCriada`; on
        // edit the existing id is reused.
        if (atual == null) onCriada(Api.criar("viagem", d).txt("id", ""))
        else Api.alterar("viagem", atual.txt("id", ""), d)
    }
}
