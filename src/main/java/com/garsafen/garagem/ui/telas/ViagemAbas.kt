/*
 * Builds the lazy-list rows for each tab of an open trip as extensions on LazyListScope. Each one
 * takes trip data that is already loaded as JSONObject values, and returns every user action
 * through callbacks, where a null argument asks for a new record instead of an edit. Fields are
 * read with the num/txt/int/sim helpers and formatted with moeda/km/data, so a missing number
 * shows as "—" or counts as zero. The tabs keep no state, and several lists pass a contentType so
 * Compose can reuse rows of the same kind.
 */
package com.garsafen.garagem.ui.telas

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Checklist
import androidx.compose.material.icons.rounded.LocalGasStation
import androidx.compose.material.icons.rounded.Receipt
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.garsafen.garagem.data.Rotulos
import com.garsafen.garagem.data.data
import com.garsafen.garagem.data.int
import com.garsafen.garagem.data.km
import com.garsafen.garagem.data.moeda
import com.garsafen.garagem.data.num
import com.garsafen.garagem.data.sim
import com.garsafen.garagem.data.txt
import com.garsafen.garagem.ui.componentes.Barra
import com.garsafen.garagem.ui.componentes.Etiqueta
import com.garsafen.garagem.ui.componentes.LinhaValor
import com.garsafen.garagem.ui.componentes.TituloCard
import com.garsafen.garagem.ui.componentes.WdqCard
import com.garsafen.garagem.ui.theme.Marca
import com.garsafen.garagem.ui.theme.Sinal

import java.util.Locale
import kotlin.math.abs
import kotlin.math.max

import org.json.JSONObject

// As abas da viagem aberta (ver ViagemConteudo): Roteiro, Custos, Checklist, Gastos e Carro.

/** Os dias do roteiro com seus trechos e hospedagem, e o botão de um dia a mais. */
internal fun LazyListScope.abaRoteiro(
    dias: List<JSONObject>, onDia: (JSONObject?) -> Unit, onTrecho: (JSONObject, JSONObject?) -> Unit, onNavegar: (String) -> Unit,
) {
    // onTrecho is passed before onDia, which is the reverse of this function's parameter order, so
    // it must match RoteiroDia's own signature.
    items(dias) { dia -> WdqCard { RoteiroDia(dia, onTrecho, onDia, onNavegar) } }
    // Passing null instead of an existing day object is how this tab asks for a new day.
    item { BotaoAdicionar("Adicionar dia") { onDia(null) } }
}

/** Previsto x gasto, a base do combustível e uma barra por categoria. */
internal fun LazyListScope.abaCustos(custos: JSONObject, categorias: List<JSONObject>) {
    // ResumoCustos(custos) yields a content function, which is invoked here with the card's scope.
    item { WdqCard { ResumoCustos(custos)(this) } }
    item {
        WdqCard {
            TituloCard("Combustível", "Pelo km do roteiro, o consumo do carro e o preço do litro",
                Icons.Rounded.LocalGasStation, Marca.teal500)
            Spacer(Modifier.height(8.dp))
            // The pt-BR locale gives a decimal comma, so 12.5 renders as "12,5 km/l". A missing
            // value renders as "—".
            LinhaValor("Consumo usado", num(custos, "consumo_kml")?.let { String.format(Locale("pt", "BR"), "%.1f km/l", it) } ?: "—")
            LinhaValor("Litros previstos", num(custos, "litros_est")?.let { String.format(Locale("pt", "BR"), "%.1f L", it) } ?: "—")
            LinhaValor("Preço do litro", moeda(num(custos, "preco_litro")))
        }
    }
    // One shared scale for every category bar: the largest previsto or realizado found in any
    // category. For example, (300, 450) and (200, 0) give 450. With no categories, or only zero or
    // missing values, the scale falls back to 1.0, so it is always positive.
    val maior = categorias.maxOfOrNull { max(num(it, "previsto") ?: 0.0, num(it, "realizado") ?: 0.0) }?.takeIf { it > 0 } ?: 1.0
    items(categorias, contentType = TipoDeConteudoCustos) { cat ->
        WdqCard { CustoCategoria(cat, maior)(this) }
    }
}

/** O checklist agrupado por categoria, com o progresso; marcar alterna o item. */
internal fun LazyListScope.abaChecklist(itens: List<JSONObject>, onMarcar: (JSONObject) -> Unit, onNovo: () -> Unit) {
    item {
        val feitos = itens.count { sim(it, "concluido") }
        WdqCard {
            TituloCard("Checklist", "$feitos de ${itens.size} feitos · \u2757 = obrigatório", Icons.Rounded.Checklist, Sinal.verde)
            Spacer(Modifier.height(8.dp))
            // An empty list would give 0/0, which is NaN, so it is forced to 0. Three of four done
            // gives 0.75.
            Barra(if (itens.isEmpty()) 0f else feitos.toFloat() / itens.size, Sinal.verde)
        }
    }
    // The display order of the groups is the iteration order of the label map's keys.
    val ordem = Rotulos.categoriaChecklist.keys.toList()
    // A category that is not in the label map, including a null one, is ranked at ordem.size, so
    // it sorts after every known category. sortedBy is stable, so such groups keep the order in
    // which they first appear. For example, ordem [A, B] and groups X, B, A become A, B, X.
    val grupos = itens.groupBy { txt(it, "categoria") }.toList().sortedBy { (cat, _) -> ordem.indexOf(cat).let { if (it < 0) ordem.size else it } }
    items(grupos, contentType = TipoDeConteudoChecklist) { (cat, lista) ->
        WdqCard {
            Text(Rotulos.de(Rotulos.categoriaChecklist, cat), style = MaterialTheme.typography.labelLarge,
                color = MaterialTheme.colorScheme.tertiary)
            // LinhaChecklist returns a content function, which is applied to this card's column
            // scope.
            lista.forEach { LinhaChecklist(it, onMarcar)(this) }
        }
    }
    item { BotaoAdicionar("Adicionar item", onNovo) }
}

/** Marcar ou desmarcar um item do checklist: repassa o item a [onMarcar]. */
internal class MarcarItemChecklist(private val onMarcar: (JSONObject) -> Unit, private val i: JSONObject) : (Boolean) -> Unit {
    /**
     * The new checkbox value is ignored. onMarcar receives only the item, so flipping its state is
     * up to the handler.
     */
    override fun invoke(marcado: Boolean) { onMarcar(i) }
}

/** Os gastos lançados (categoria, forma de pagamento), o total e o botão de um gasto novo. */
internal fun LazyListScope.abaGastos(despesas: List<JSONObject>, custos: JSONObject?, onDespesa: (JSONObject?) -> Unit) {
    item {
        WdqCard {
            TituloCard("Gastos da viagem", "${moeda(num(custos, "total_realizado"))} gastos de ${moeda(num(custos, "total_previsto"))} previstos",
                Icons.Rounded.Receipt, Marca.gold600)
        }
    }
    // The placeholder is shown only when the list is empty. The add button below is still emitted.
    if (despesas.isEmpty()) item {
        Text("Nenhum gasto lançado ainda.", Modifier.padding(4.dp), color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
    items(despesas) { g ->
        val categoria = Rotulos.de(Rotulos.categoriaDespesa, txt(g, "categoria"))
        // Tapping a card hands the existing expense to onDespesa. The button at the end passes
        // null instead.
        WdqCard(onClick = { onDespesa(g) }) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    // With no description, the category label becomes the title.
                    Text(txt(g, "descricao") ?: categoria, style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.Medium)
                    // listOfNotNull drops absent parts, so no stray " · " is left behind. A
                    // category and a payment method with no date give "categoria · forma".
                    Text(listOfNotNull(categoria, data(txt(g, "data")), txt(g, "forma_pgto")?.let { Rotulos.de(Rotulos.formaPgto, it) })
                        .joinToString(" · "), style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
                Text(moeda(num(g, "valor")), fontWeight = FontWeight.SemiBold)
            }
        }
    }
    item { BotaoAdicionar("Adicionar gasto") { onDespesa(null) } }
}

/** Os itens do carro que pesam na viagem (vencidos, sem histórico, vencem durante ela); tocar abre o carro. */
internal fun LazyListScope.abaCarro(itens: List<JSONObject>, apelido: String, onAbrirCarro: () -> Unit) {
    // The summary card and every item card share onAbrirCarro, so any tap opens the car.
    item { WdqCard(onClick = onAbrirCarro) { AbaCarroCartao(itens, apelido)(this) } }
    items(itens, contentType = TipoDeConteudoCarro) { i ->
        WdqCard(onClick = onAbrirCarro) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    // The "" default keeps the text from being null.
                    Text(txt(i, "servico", ""), style = MaterialTheme.typography.titleSmall)
                    // A negative remainder means overdue. km_restante -1200 reads "passou" plus
                    // km(1200), dias_restantes -3 reads "passou 3 dia(s)", and 0 still reads
                    // "faltam 0 dia(s)".
                    Text(listOfNotNull(
                        num(i, "km_restante")?.let { if (it < 0) "passou ${km(abs(it))}" else "faltam ${km(it)}" },
                        int(i, "dias_restantes")?.let { if (it < 0) "passou ${-it} dia(s)" else "faltam $it dia(s)" },
                        if (sim(i, "critico")) "crítico: bloqueia a viagem quando vence" else null,
                    ).joinToString(" · "), style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
                // The label always comes from situacao. The color is forced to the "BLOQUEIA"
                // signal whenever impacto is BLOQUEIA, whatever the situation is.
                Etiqueta(Rotulos.de(Rotulos.situacaoViagem, txt(i, "situacao")),
                    Sinal.de(if (txt(i, "impacto") == "BLOQUEIA") "BLOQUEIA" else txt(i, "situacao")))
            }
        }
    }
}

/**
 * A full-width outlined button with a plus icon. The leading space in the text separates it from
 * the icon.
 */
@Composable
private fun BotaoAdicionar(texto: String, onClick: () -> Unit) {
    OutlinedButton(onClick, Modifier.fillMaxWidth()) { Icon(Icons.Rounded.Add, null); Text(" $texto") }
}
