/*
 * Builds the admin's user detail screen as one LazyColumn from the payload. The "usuario" object
 * drives the profile card and the account controls. The arrays veiculos, servicos, viagens, anexos
 * and aparelhos become sections, each with its own empty text. The three MutableState holders are
 * only passed on to controlesAdmin, whose buttons write to them.
 */
package com.garsafen.garagem.ui.telas

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.garsafen.garagem.data.Rotulos
import com.garsafen.garagem.data.data
import com.garsafen.garagem.data.int
import com.garsafen.garagem.data.km
import com.garsafen.garagem.data.moeda
import com.garsafen.garagem.data.num
import com.garsafen.garagem.data.objetos
import com.garsafen.garagem.data.sim
import com.garsafen.garagem.data.txt
import org.json.JSONObject

/**
 * Corpo da tela de usuário do admin a partir do [JSONObject] recebido: perfil, controles,
 * veículos e as listas de serviços, viagens, anexos e aparelhos.
 */
internal class AdminUsuarioFicha(
  private val confirmarEstado: MutableState<Pair<String, String>?>,
  private val excluirEstado: MutableState<Boolean>,
  private val erroEstado: MutableState<String?>,
) : @Composable (JSONObject) -> Unit {
  @Composable
  override fun invoke(d: JSONObject) {
    // If "usuario" is missing, an empty object is used, so every field falls back to its default
    // and the ativo and admin flags come from sim on that empty object.
    val u = d.optJSONObject("usuario") ?: JSONObject()
    val ativo = u.sim("ativo")
    val admin = u.sim("admin")

    // The list-building lambda is remembered against u, ativo, admin and d. LazyColumn receives
    // the same content lambda until one of these changes.
    val conteudo = remember(u, ativo, admin, d) {
      { scope: LazyListScope ->
        conteudoLista(d, u, ativo, admin, confirmarEstado, excluirEstado, erroEstado, scope)
      }
    }

    LazyColumn(
      modifier = Modifier.fillMaxSize(),
      contentPadding = PaddingValues(16.dp),
      verticalArrangement = Arrangement.spacedBy(12.dp),
      content = conteudo,
    )
  }

  private fun conteudoLista(
    d: JSONObject,
    u: JSONObject,
    ativo: Boolean,
    admin: Boolean,
    confirmarEstado: MutableState<Pair<String, String>?>,
    excluirEstado: MutableState<Boolean>,
    erroEstado: MutableState<String?>,
    scope: LazyListScope,
  ) {
    // Fixed order of the list: profile, controls, vehicles title, an optional empty notice, one
    // item per vehicle, then the four lists of recent services, trips, attachments and devices.
    scope.item(content = perfilConta(u, ativo, admin))
    scope.item(
      content = controlesAdmin(ativo, admin, confirmarEstado, excluirEstado, erroEstado),
    )
    val veiculos = d.objetos("veiculos")
    scope.item(content = tituloVeiculos(veiculos))
    if (veiculos.isEmpty()) {
      scope.item { Text("Nenhum veículo.") }
    }

    // Chave estável de cada veículo: "v" + id
    val chave: (JSONObject) -> Any = { "v" + it.txt("id", "") }
    // The vehicles are added as indexed items. The stable key is "v" plus the id, supplied by
    // ChavePorIndice. veiculoDaConta reads the vehicle at each index.
    scope.items(
      veiculos.size,
      ChavePorIndice(chave, veiculos),
      TipoDeConteudoPorIndice(
        TipoDeConteudoPadrao,
        veiculos,
      ),
      veiculoDaConta(veiculos),
    )

    // Each service has its description as the title. The subtitle joins the non-null parts with "
    // · ". The attachment count is included only when it is positive: 3 gives "3 anexo(s)", while
    // 0 or a missing value is left out.
    lista(scope, "Serviços recentes", d.objetos("servicos"), "Nenhum serviço registrado.") { s ->
      s.txt("descricao", "") to listOfNotNull(
        s.txt("apelido"),
        s.txt("data_servico").data(),
        s.num("km").km(),
        s.num("total").moeda(),
        (s.int("anexos") ?: 0).takeIf { it > 0 }?.let { "$it anexo(s)" },
      ).joinToString(" · ")
    }

    // The date range is always built, even when either date is missing, because the string
    // template is never null. Only the nickname and status can drop out of the subtitle.
    lista(scope, "Viagens", d.objetos("viagens"), "Nenhuma viagem.") { g ->
      g.txt("titulo", "") to listOfNotNull(
        g.txt("apelido"),
        "${g.txt("data_inicio").data()} a ${g.txt("data_fim").data()}",
        Rotulos.de(Rotulos.statusViagem, g.txt("status")),
      ).joinToString(" · ")
    }

    // An attachment without an original name is shown as "Arquivo". Its size is formatted by
    // bytes.
    lista(scope, "Anexos recentes", d.objetos("anexos"), "Nenhum anexo.") { a ->
      (a.txt("nome_original") ?: "Arquivo") to listOfNotNull(
        a.txt("servico"),
        bytes(a.num("tamanho")),
        a.txt("criado_em").data(),
      ).joinToString(" · ")
    }

    // Each device shows its name, or "Aparelho" when absent, with the date it was last used.
    lista(scope, "Aparelhos conectados", d.objetos("aparelhos"), "Nenhum aparelho conectado.") { a ->
      a.txt("aparelho", "Aparelho") to "Último uso: " + a.txt("ultimo_uso").data()
    }
  }
}
