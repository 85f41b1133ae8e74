/*
 * Renders a loaded trip as one scrolling list: a header, an optional estimate warning, a tab
 * selector, then the content of the tab picked by aba's value. Each section is read from the trip
 * JSON d with objeto, objetos and txt. User actions are reported by writing an AbertoViagem value
 * to the shared aberto state, an error message to erroAcao, or by calling nav. Checklist toggles
 * run as coroutines in escopo and call Eventos.mudou after the server accepts them.
 */
package com.garsafen.garagem.ui.telas

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.garsafen.garagem.data.Api
import com.garsafen.garagem.data.json
import com.garsafen.garagem.data.objeto
import com.garsafen.garagem.data.objetos
import com.garsafen.garagem.data.sim
import com.garsafen.garagem.data.txt
import com.garsafen.garagem.ui.Nav
import com.garsafen.garagem.ui.componentes.Eventos
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

// O conteúdo da viagem carregada: cabeçalho, alertas de cálculo, seletor de abas e os itens da aba escolhida.
internal class ViagemConteudo(
    private val escopo: CoroutineScope,
    private val id: String,
    private val aba: MutableState<Int>,
    private val context: Context,
    private val nav: Nav,
    private val erroAcao: MutableState<String?>,
    private val aberto: MutableState<AbertoViagem?>,
) : @Composable (JSONObject) -> Unit {

    @Composable
    override fun invoke(d: JSONObject) {
        // Missing "viagem" or "prontidao" sections fall back to empty objects, so the header
        // builders always receive a non-null object.
        val v = objeto(d, "viagem") ?: JSONObject()
        val p = objeto(d, "prontidao") ?: JSONObject()

        LazyColumn(
            Modifier.fillMaxSize(),
            contentPadding = PaddingValues(start = 16.dp, top = 4.dp, end = 16.dp, bottom = 32.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            item(content = cabecalhoViagem(v, p, d, escopo, id, erroAcao))
            // The warning row is added only when "alertas_calculo" yields text; otherwise the list
            // goes straight to the tab selector.
            txt(v, "alertas_calculo")?.let { texto -> item(content = avisoEstimativas(texto)) }
            item(content = seletorAbasViagem(aba))
            // Values 0 to 3 choose route, costs, checklist and expenses. Any other value,
            // including 4, shows the car tab.
            when (aba.value) {
                0 -> abaRoteiro(objetos(d, "dias"),
                    { aberto.value = AbertoViagem.Dia(it) },
                    { dia, t -> aberto.value = AbertoViagem.Trecho(dia, t) }) { destino ->
                    // Abre a navegação até o destino; se nenhum app tratar o link, nada acontece.
                    runCatching {
                        // The destination is URL-encoded into the query, so "Rua A" becomes
                        // "Rua%20A". runCatching swallows the exception thrown when no activity
                        // can handle the intent.
                        context.startActivity(Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://www.google.com/maps/dir/?api=1&destination=" + Uri.encode(destino))))
                    }
                }
                1 -> abaCustos(objeto(d, "custos") ?: JSONObject(), objetos(d, "categorias"))
                2 -> abaChecklist(objetos(d, "checklist"),
                    { item ->
                        // Alterna o "concluido" do item no servidor e avisa quem depende dos dados.
                        escopo.launch {
                            // The value sent is the negation of the item's local "concluido" flag,
                            // so an item shown as done is sent as false. A failure without a
                            // message shows the fixed fallback text.
                            runCatching {
                                Api.alterar("viagem_checklist", txt(item, "id", ""),
                                    json("concluido" to !sim(item, "concluido")))
                            }.onSuccess { Eventos.mudou() }
                                .onFailure { erroAcao.value = it.message ?: "Não foi possível marcar o item." }
                        }
                    },
                    { aberto.value = AbertoViagem.ItemChecklist })
                // Unlike the costs tab, this passes the "custos" object as it is, so it may be
                // null.
                3 -> abaGastos(objetos(d, "despesas"), objeto(d, "custos")) {
                    aberto.value = AbertoViagem.Despesa(it)
                }
                else -> abaCarro(objetos(d, "manutencao"), txt(v, "veiculo_apelido", "")) {
                    // Tapping the car card opens the vehicle screen for the trip's "veiculo_id".
                    nav.veiculo(txt(v, "veiculo_id", ""))
                }
            }
        }
    }
}
