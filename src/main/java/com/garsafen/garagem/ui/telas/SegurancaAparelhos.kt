/*
 * Shows the connected-devices card of a security screen and loads its data. The composable keeps
 * the list in remembered state and refills it through carregarAparelhos each time the recarregar
 * counter changes. Its button passes recarregarAparelhos the same aviso and recarregar states, so
 * whatever that call writes into them appears here as a message or, if the counter moves, as a
 * fresh load. Both suspend helpers wrap their work in coroutineScope, so they return only after
 * the coroutines started there have ended.
 */
package com.garsafen.garagem.ui.telas

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Devices
import androidx.compose.material.icons.rounded.Smartphone
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.garsafen.garagem.data.data
import com.garsafen.garagem.data.sim
import com.garsafen.garagem.data.txt
import com.garsafen.garagem.ui.componentes.Etiqueta
import com.garsafen.garagem.ui.componentes.TituloCard
import com.garsafen.garagem.ui.theme.Marca
import com.garsafen.garagem.ui.theme.Sinal
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Lista dos aparelhos conectados; o aparelho atual recebe a etiqueta "Este".
 * Recarrega sempre que `recarregar` muda.
 */
@Composable
internal fun SegurancaAparelhos(
    recarregar: MutableIntState,
    escopo: CoroutineScope,
    aviso: MutableState<String?>,
) {
    TituloCard(
        "Aparelhos conectados",
        "Onde sua conta está aberta",
        Icons.Rounded.Devices,
        Marca.teal500,
    )
    // Survives recomposition and starts empty, so no rows and no button appear until the first
    // load finishes.
    var lista by remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    // Keyed on the counter's value: a change cancels any load still running and starts a new one,
    // while recomposing with the same value leaves the current load alone.
    LaunchedEffect(recarregar.value) {
        lista = carregarAparelhos()
    }
    Column {
        for (a in lista) {
            Row(
                Modifier.fillMaxWidth().padding(top = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    Icons.Rounded.Smartphone, contentDescription = null,
                    tint = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Spacer(Modifier.width(10.dp))
                Column(Modifier.weight(1f)) {
                    Text(
                        a.txt("aparelho", "Aparelho"),
                        style = MaterialTheme.typography.titleSmall,
                    )
                    // ultimo_uso is read with no fallback, and that text goes straight to data for
                    // display.
                    Text(
                        "Último uso: ${data(a.txt("ultimo_uso"))}",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                // The tag depends only on each entry's own atual flag, so every entry where it
                // reads true gets one.
                if (a.sim("atual")) Etiqueta("Este", Sinal.verde)
            }
        }
        // Appears only with at least two entries: two show the button, one or none hide it.
        if (lista.size > 1) {
            OutlinedButton(
                onClick = { escopo.launch { recarregarAparelhos(aviso, recarregar) } },
                modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
            ) { Text("Encerrar todos os outros") }
        }
        // A null aviso shows nothing, and a message stays until something sets aviso back to null.
        aviso.value?.let { Text(it, Modifier.padding(top = 8.dp), style = MaterialTheme.typography.bodySmall) }
    }
}

/** Os aparelhos com a conta aberta; numa falha, nenhum. */
internal suspend fun carregarAparelhos(): List<JSONObject> {
    // A state holder is passed to BuscarAparelhos, and if nothing is written to it the empty
    // default is returned.
    val lista = mutableStateOf<List<JSONObject>>(emptyList())
    // coroutineScope waits for every coroutine launched in this scope, so the value is read only
    // after that work ends.
    coroutineScope { BuscarAparelhos(lista)(this) }
    return lista.value
}

/** Encerra as sessões dos outros aparelhos e recarrega a lista. */
internal suspend fun recarregarAparelhos(aviso: MutableState<String?>, recarregar: MutableIntState) {
    // For the same reason, the button's coroutine stays active until the work started here has
    // finished.
    coroutineScope { EncerrarOutrosAparelhos(aviso, recarregar)(this) }
}
