/*
 * Content builders for the admin user screen. Each function returns a LazyItemScope lambda, which
 * AdminUsuarioFicha places into its list. The control buttons never act on the account themselves.
 * They either write an action code and a confirmation message into confirmarEstado, or set
 * excluirEstado for deletion, and leave the confirmation and the request to whatever observes
 * those states. veiculoDaConta reads a vehicle by the index the lazy list passes in.
 */
package com.garsafen.garagem.ui.telas

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Block
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.garsafen.garagem.data.data
import com.garsafen.garagem.data.int
import com.garsafen.garagem.data.km
import com.garsafen.garagem.data.num
import com.garsafen.garagem.data.sim
import com.garsafen.garagem.data.txt
import com.garsafen.garagem.ui.componentes.Etiqueta
import com.garsafen.garagem.ui.componentes.LogoMarca
import com.garsafen.garagem.ui.componentes.Secao
import com.garsafen.garagem.ui.componentes.WdqCard
import com.garsafen.garagem.ui.theme.Marca
import com.garsafen.garagem.ui.theme.Sinal
import org.json.JSONObject

/** Perfil da conta: nome, e-mail, selos e o uso. */
internal fun perfilConta(
  u: JSONObject,
  ativo: Boolean,
  admin: Boolean,
): @Composable LazyItemScope.() -> Unit = {
  WdqCard {
    // Name and email fill the left side through weight(1f). The badges are pushed to the right
    // edge.
    Row(verticalAlignment = Alignment.CenterVertically) {
      Column(Modifier.weight(1f)) {
        Text(txt(u, "nome", ""), style = MaterialTheme.typography.titleMedium)
        Text(txt(u, "email", ""), style = MaterialTheme.typography.bodySmall,
          color = MaterialTheme.colorScheme.onSurfaceVariant)
      }
      // The Admin and Bloqueada badges are independent, so both can appear. Only Bloqueada is
      // preceded by a spacer.
      if (admin) Etiqueta("Admin", Marca.gold600)
      if (!ativo) { Spacer(Modifier.width(6.dp)); Etiqueta("Bloqueada", Sinal.vermelho) }
    }
    // Every count defaults to 0 when the field is missing. The dates go through data, including
    // when they are null.
    Text("${int(u, "veiculos") ?: 0} carro(s), ${int(u, "servicos") ?: 0} serviço(s), " +
        "${int(u, "viagens") ?: 0} viagem(ns), ${int(u, "familias") ?: 0} garagem(ns).\n" +
        "Criada em ${data(txt(u, "criado_em"))} · último acesso ${data(txt(u, "ultimo_acesso"))}",
      style = MaterialTheme.typography.bodySmall, modifier = Modifier.padding(top = 6.dp))
  }
}

/** Controles do administrador; cada ação passa por uma confirmação. */
internal fun controlesAdmin(
  ativo: Boolean,
  admin: Boolean,
  confirmarEstado: MutableState<Pair<String, String>?>,
  excluirEstado: MutableState<Boolean>,
  erroEstado: MutableState<String?>,
): @Composable LazyItemScope.() -> Unit = {
  WdqCard {
    // Each state shows a single toggle button. Active accounts get a red block button, and blocked
    // accounts get an unblock button.
    if (ativo) {
      BotaoAcao("Bloquear conta e desconectar", Icons.Filled.Block, Sinal.vermelho) {
        // The first element of the pair is the action code and the second is the text of the
        // confirmation prompt.
        confirmarEstado.value = "bloquear" to "Bloquear a conta? Os aparelhos serão desconectados."
      }
    } else BotaoAcao("Desbloquear conta", Icons.Filled.CheckCircle) {
      confirmarEstado.value = "desbloquear" to "Desbloquear a conta?"
    }
    // The admin role works the same way: the action code in the pair tells the confirming code
    // whether to remove the role or grant it.
    if (admin) BotaoAcao("Remover admin", Icons.Filled.Shield, Sinal.amarelo) {
      confirmarEstado.value = "remover_admin" to "Tirar o administrador desta conta?"
    }
    else BotaoAcao("Tornar admin", Icons.Filled.Shield) {
      confirmarEstado.value = "tornar_admin" to "Tornar esta conta administradora?"
    }
    // Disconnecting devices uses the "sair" code through the same confirmation as the other
    // actions.
    OutlinedButton(onClick = { confirmarEstado.value = "sair" to "Desconectar os aparelhos?" },
      modifier = Modifier.fillMaxWidth().padding(top = 6.dp)) { Text("Desconectar aparelhos") }
    // Deletion does not use confirmarEstado. It only raises excluirEstado, which keeps its own
    // separate confirmation flow.
    BotaoAcao("Excluir conta e todos os dados", Icons.Filled.Warning, Sinal.vermelho) {
      excluirEstado.value = true
    }
    // Shows the error text held in erroEstado, if there is one.
    erroEstado.value?.let { Text(it, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(top = 6.dp)) }
  }
}

/** Título da lista de veículos. */
internal fun tituloVeiculos(veiculos: List<JSONObject>): @Composable LazyItemScope.() -> Unit = {
  Secao("Veículos (${veiculos.size})")
}

/** Um veículo da conta: logo, apelido, modelo, km e papel. */
internal fun veiculoDaConta(
  veiculos: List<JSONObject>,
): @Composable LazyItemScope.(Int) -> Unit = { indice ->
  val v = veiculos[indice]
  WdqCard {
    // The brand logo sits to the left of the vehicle's text, and the badge sits on the right.
    Row(verticalAlignment = Alignment.CenterVertically) {
      LogoMarca(txt(v, "marca"), 36.dp)
      Spacer(Modifier.width(10.dp))
      Column(Modifier.weight(1f)) {
        Text(txt(v, "apelido", ""), style = MaterialTheme.typography.titleSmall)
        // The subtitle joins brand, model and formatted km. Any of them that is null is skipped.
        Text(listOfNotNull(txt(v, "marca"), txt(v, "modelo"), num(v, "km_atual").km()).joinToString(" · "),
          style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
      }
      // An inactive vehicle always shows "Fora de uso", whatever its role. Otherwise the role is
      // shown lowercased with a capital first letter, so "DONO" becomes "Dono". There is no badge
      // when papel is missing.
      if (!sim(v, "ativo")) Etiqueta("Fora de uso", Sinal.de(null))
      else txt(v, "papel")?.let { Etiqueta(it.lowercase().replaceFirstChar { c -> c.uppercase() }, Marca.teal500) }
    }
  }
}
