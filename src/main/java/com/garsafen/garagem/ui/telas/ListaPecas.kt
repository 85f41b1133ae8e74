/*
 * Renders parts held as JSONObjects: an empty-state placeholder when the list is empty, otherwise
 * one PecaCard per part in a lazy column. Card actions only write into the shared aberta and cotar
 * states, which the caller observes.
 */
package com.garsafen.garagem.ui.telas

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Inventory2
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.garsafen.garagem.data.txt
import com.garsafen.garagem.ui.componentes.Vazio
import org.json.JSONObject

// Lista de peças: mostra um aviso quando vazia, senão um cartão por peça
internal class ListaPecas(
    private val aberta: MutableState<JSONObject?>,
    private val cotar: MutableState<Pair<JSONObject, JSONObject?>?>
) : @Composable (List<JSONObject>) -> Unit {

    /**
     * Implements the composable function type, so an instance is called directly with the list.
     */
    @Composable
    override fun invoke(pecas: List<JSONObject>) {
        if (pecas.isEmpty()) Vazio(
            Icons.Rounded.Inventory2,
            "Nenhuma peça",
            "Cadastre as peças do seu carro e anote as cotações para comparar preços."
        )
        else LazyColumn(
            Modifier.fillMaxSize(),
            contentPadding = PaddingValues(16.dp, 8.dp, 16.dp, 96.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // Items are keyed by their "id" field, so ids must be unique, since LazyColumn rejects
            // duplicate keys. The last two callbacks both set cotar to this part, paired with null
            // or with the card's value.
            items(pecas, { txt(it, "id", "") }) { p ->
                PecaCard(p,
                    { aberta.value = p },
                    {cotar.value=p to null},
                    { c -> cotar.value = p to c }
                )
            }
        }
    }
}
