/*
 * Renders one itinerary day, held as a JSONObject, into the caller's Column. Fields are read only
 * through the helper accessors, and nothing is written back to the JSON. The output runs top to
 * bottom: header, summary, one row per leg, lodging row and add button. Every user action goes out
 * through the callbacks: onDia gets the day, onTrecho gets the day plus a leg (or null), and
 * onNavegar gets a leg's destination text.
 */
package com.garsafen.garagem.ui.telas

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Edit
import androidx.compose.material.icons.rounded.Hotel
import androidx.compose.material.icons.rounded.LocalGasStation
import androidx.compose.material.icons.rounded.Map
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.garsafen.garagem.data.Rotulos
import com.garsafen.garagem.data.dataCurta
import com.garsafen.garagem.data.int
import com.garsafen.garagem.data.km
import com.garsafen.garagem.data.minutos
import com.garsafen.garagem.data.moeda
import com.garsafen.garagem.data.num
import com.garsafen.garagem.data.objetos
import com.garsafen.garagem.data.sim
import com.garsafen.garagem.data.txt
import com.garsafen.garagem.ui.componentes.Etiqueta
import com.garsafen.garagem.ui.theme.Sinal

import org.json.JSONObject

// Conteúdo do cartão de um dia do roteiro: cabeçalho, resumo, trechos e hospedagem.
@Composable fun ColumnScope.RoteiroDia(
  dia: JSONObject, onTrecho: (JSONObject, JSONObject?) -> Unit, onDia: (JSONObject) -> Unit,
  onNavegar: (String) -> Unit) {
  Row(verticalAlignment = Alignment.CenterVertically) {
    Column(Modifier.weight(1f)) {
      // When "dia_num" is absent the label shows day 0 instead of dropping the number.
      Text("DIA ${int(dia, "dia_num") ?: 0} · ${dataCurta(txt(dia, "data"))}",
        style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.tertiary)
      Text(txt(dia, "titulo") ?: "Sem título", style = MaterialTheme.typography.titleMedium)
    }
    IconButton({ onDia(dia) }) { Icon(Icons.Rounded.Edit, "Editar dia") }
  }
  val trechos = objetos(dia, "trechos")
  // The distance and time summary appears only when the day has at least one leg, so an empty day
  // shows just the header, the lodging row and the add button.
  if (trechos.isNotEmpty()) {
    Text("${km(num(dia, "km_dia_est"))} · " +
      "${minutos(int(dia, "tempo_direcao_min_est"))} ao volante · " +
      "${minutos(int(dia, "tempo_total_min_est"))} com paradas",
      style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
  }
  for (trecho in trechos) {
    HorizontalDivider(Modifier.padding(vertical = 8.dp))
    Row(verticalAlignment = Alignment.CenterVertically) {
      Column(Modifier.weight(1f)) {
        Text("${txt(trecho, "origem", "")} → ${txt(trecho, "destino", "")}",
          style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.Medium)
        // listOfNotNull drops every null part before joining, so a missing field leaves no empty
        // slot or doubled separator. The toll is kept only when positive: 0.0 becomes null and
        // vanishes, while 12.5 yields "pedágio " followed by moeda(12.5).
        Text(listOfNotNull(
            km(num(trecho, "distancia_km")), Rotulos.de(Rotulos.tipoVia, txt(trecho, "tipo_via")),
            minutos(int(trecho, "tempo_min_est")),
            num(trecho, "pedagio_valor")?.takeIf { it > 0 }?.let { "pedágio ${moeda(it)}" },
            txt(trecho, "rodovia")).joinToString(" · "),
          style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        // The fuel hint is shown only when the leg's "abastecer" flag reads as true through sim.
        if (sim(trecho, "abastecer"))
          Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Rounded.LocalGasStation, null, Modifier.size(16.dp), tint = Sinal.amarelo)
            Text(" Abasteça neste trecho",
              style = MaterialTheme.typography.labelMedium, color = Sinal.amarelo)
          }
      }
      // optString returns an empty string for a missing key, so a leg without "destino" still
      // calls onNavegar, with "".
      IconButton({ onNavegar(trecho.optString("destino")) }) {
        Icon(Icons.Rounded.Map, "Abrir no Maps") }
      IconButton({ onTrecho(dia, trecho) }) { Icon(Icons.Rounded.Edit, "Editar trecho") }
    }
  }
  // The lodging row depends only on the name being present, so a price without a name is never
  // shown.
  if (txt(dia, "hospedagem_nome") != null) {
    HorizontalDivider(Modifier.padding(vertical = 8.dp))
    Row(verticalAlignment = Alignment.CenterVertically) {
      Icon(Icons.Rounded.Hotel, null, Modifier.size(18.dp), tint = MaterialTheme.colorScheme.secondary)
      // The price suffix is appended only when "hospedagem_valor" is present, otherwise nothing is
      // added after the name.
      Text(" ${txt(dia, "hospedagem_nome")}" + (num(dia, "hospedagem_valor")?.let { " · ${moeda(it)}" } ?: ""),
        style = MaterialTheme.typography.bodySmall, modifier = Modifier.weight(1f))
      // The same reservation flag picks both the label and its color, green when booked and yellow
      // otherwise.
      Etiqueta(if (sim(dia, "hospedagem_reservada")) "Reservado" else "A reservar",
        if (sim(dia, "hospedagem_reservada")) Sinal.verde else Sinal.amarelo)
    }
  }
  // A null leg sets this call apart from the per-leg edit button, which always passes the leg it
  // belongs to.
  TextButton({ onTrecho(dia, null) }) { Icon(Icons.Rounded.Add, null); Text(" Adicionar trecho") }
}
