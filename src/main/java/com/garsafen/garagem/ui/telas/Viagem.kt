package com.garsafen.garagem.ui.telas

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.garsafen.garagem.ui.Nav
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

// PROVISÓRIO: a ser escrito
@Composable
fun ViagemTela(id: String, nav: Nav) { TODO() }

internal class ViagemViagemTelaClosure3x2x1x1x1(
    v: JSONObject, p: JSONObject, d: JSONObject, escopo: CoroutineScope, id: String, erroAcao: MutableState<String?>,
) : @Composable (LazyItemScope) -> Unit {
    @Composable override fun invoke(item: LazyItemScope) { TODO() }
}

internal class ViagemViagemTelaClosure3x2x1x1x2x1(texto: String) : @Composable (LazyItemScope) -> Unit {
    @Composable override fun invoke(item: LazyItemScope) { TODO() }
}

internal class ViagemViagemTelaClosure3x2x1x1x3(aba: MutableState<Int>) : @Composable (LazyItemScope) -> Unit {
    @Composable override fun invoke(item: LazyItemScope) { TODO() }
}

internal class ViagemAbaChecklistClosure3x3x2x1x1x1(onMarcar: (JSONObject) -> Unit, i: JSONObject) : (Boolean) -> Unit {
    override fun invoke(marcado: Boolean) { TODO() }
}

internal fun LazyListScope.abaRoteiro(
    dias: List<JSONObject>, onDia: (JSONObject?) -> Unit, onTrecho: (JSONObject, JSONObject?) -> Unit, onNavegar: (String) -> Unit,
) { TODO() }

internal fun LazyListScope.abaCustos(custos: JSONObject, categorias: List<JSONObject>) { TODO() }

internal fun LazyListScope.abaChecklist(itens: List<JSONObject>, onMarcar: (JSONObject) -> Unit, onNovo: () -> Unit) { TODO() }

internal fun LazyListScope.abaGastos(despesas: List<JSONObject>, custos: JSONObject?, onDespesa: (JSONObject?) -> Unit) { TODO() }

internal fun LazyListScope.abaCarro(itens: List<JSONObject>, apelido: String, onAbrirCarro: () -> Unit) { TODO() }
