/*
 * Renders aggregate admin counters as a content function with the shape @Composable (ColumnScope)
 * -> Unit, which a caller places inside a column. It reads every figure from the resumo JSON,
 * showing a missing count as 0. The figures are laid out as three rows of three equally weighted
 * Numero cells, followed by a footer line with the 30-day figures.
 */
package com.garsafen.garagem.ui.telas

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.garsafen.garagem.data.int
import com.garsafen.garagem.data.num
import com.garsafen.garagem.ui.componentes.Numero
import com.garsafen.garagem.ui.theme.Marca
import com.garsafen.garagem.ui.theme.Sinal
import org.json.JSONObject

/** Conteúdo do Hero: indicadores agregados em grade. */
internal class VisaoGeralAdmin(private val resumo: JSONObject) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(scope: ColumnScope) {
        Text("Visão geral", color = Marca.gold400, style = MaterialTheme.typography.labelMedium)
        Spacer(Modifier.height(10.dp))
        // Each cell takes weight(1f), so the three share the row width equally and line up with
        // the rows below.
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
            // int() may return null when the key is missing, and "?: 0" makes it print "0".
            Numero(nome = "contas", valor = (resumo.int("usuarios") ?: 0).toString(), modifier = Modifier.weight(1f))
            Numero(nome = "novas 7 dias", valor = (resumo.int("novos_7d") ?: 0).toString(),
                modifier = Modifier.weight(1f), cor = Marca.gold400)
            Numero(nome = "ativas 7 dias", valor = (resumo.int("ativos_7d") ?: 0).toString(),
                modifier = Modifier.weight(1f), cor = Sinal.verdeNeon)
        }
        Spacer(Modifier.height(12.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
            Numero(nome = "carros", valor = (resumo.int("veiculos") ?: 0).toString(), modifier = Modifier.weight(1f))
            Numero(nome = "serviços", valor = (resumo.int("servicos") ?: 0).toString(), modifier = Modifier.weight(1f))
            Numero(nome = "viagens", valor = (resumo.int("viagens") ?: 0).toString(), modifier = Modifier.weight(1f))
        }
        Spacer(Modifier.height(12.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
            Numero(nome = "abastecimentos", valor = (resumo.int("abastecimentos") ?: 0).toString(), modifier = Modifier.weight(1f))
            Numero(nome = "anexos", valor = (resumo.int("anexos") ?: 0).toString(), modifier = Modifier.weight(1f))
            // The byte total is read as a number and handed to bytes() for display. It is not
            // defaulted to 0 here the way the counts are.
            Numero(nome = "espaço usado", valor = bytes(resumo.num("anexos_bytes")), modifier = Modifier.weight(1f))
        }
        // The blocked-account count is appended only when it is positive. novos_30d 5, ativos_30d
        // 12 and no blocked accounts give "Novas em 30 dias: 5 · ativas em 30 dias: 12".
        val bloqueadas = resumo.int("usuarios_bloqueados") ?: 0
        Text(
            "Novas em 30 dias: ${resumo.int("novos_30d") ?: 0} · ativas em 30 dias: ${resumo.int("ativos_30d") ?: 0}" +
                    if (bloqueadas > 0) " · bloqueadas: $bloqueadas" else "",
            color = Color.White.copy(alpha = 0.7f), style = MaterialTheme.typography.bodySmall,
            modifier = Modifier.padding(top = 12.dp)
        )
    }
}
