package com.garsafen.garagem.ui.telas

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.HelpOutline
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Info
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material.icons.rounded.Person
import androidx.compose.material.icons.rounded.Storefront
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.garsafen.garagem.BuildConfig
import com.garsafen.garagem.data.Api
import com.garsafen.garagem.data.Lembretes
import com.garsafen.garagem.data.Rotulos
import com.garsafen.garagem.data.Sessao
import com.garsafen.garagem.data.hojeIso
import com.garsafen.garagem.data.json
import com.garsafen.garagem.data.sim
import com.garsafen.garagem.data.txt
import com.garsafen.garagem.ui.Nav
import com.garsafen.garagem.ui.componentes.Campo
import com.garsafen.garagem.ui.componentes.Carga
import com.garsafen.garagem.ui.componentes.Eventos
import com.garsafen.garagem.ui.componentes.Formulario
import com.garsafen.garagem.ui.componentes.Tela
import com.garsafen.garagem.ui.componentes.TituloCard
import com.garsafen.garagem.ui.componentes.Vazio
import com.garsafen.garagem.ui.componentes.WdqCard
import com.garsafen.garagem.ui.theme.Marca
import org.json.JSONObject

/** Aba Mais: conta, cadastros de apoio, preferências e saída. */
@Composable
fun Mais(usuario: Sessao.Usuario, nav: Nav, onSair: () -> Unit) {
    val context = LocalContext.current
    val escopo = rememberCoroutineScope()
    val exportando = remember { mutableStateOf(false) }
    val erroExportar = remember { mutableStateOf<String?>(null) }
    val somAbertura = remember { mutableStateOf(SomAbertura.ligado(context)) }
    val lembretes = remember { mutableStateOf(Lembretes.ligados(context) && Lembretes.permitidos(context)) }
    val pedirPermissao = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { ok ->
        if (ok) alternarLembretes(context, null, lembretes, true)
    }
    val admin by produceState(false) { value = runCatching { Api.obj("auth/eu").sim("admin") }.getOrDefault(false) }

    Tela("Mais") { pad ->
        LazyColumn(
            Modifier.fillMaxSize().padding(top = pad.calculateTopPadding()),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            item { WdqCard { TituloCard(usuario.nome, usuario.email, Icons.Rounded.Person) } }
            if (admin) item { AtalhoAdmin(nav)(this) }
            item { AtalhoPecas(nav)(this) }
            item { AtalhoFornecedores(nav)(this) }
            item { AtalhoAtualizacoes(nav)(this) }
            item { AtalhoNovidades(nav)(this) }
            item { CartaoExportar(escopo, context, exportando, erroExportar)(this) }
            item { CartaoSomAbertura(context, somAbertura)(this) }
            item { WdqCard { ConteudoLembretes(context, pedirPermissao, lembretes)(this) } }
            item {
                WdqCard(onClick = { nav.abrir("seguranca") }) {
                    TituloCard("Segurança da conta", "Senha, aparelhos conectados e exclusão da conta", Icons.Rounded.Lock, Marca.teal500)
                }
            }
            item {
                WdqCard(onClick = { nav.abrir("ajuda") }) {
                    TituloCard("Ajuda", "Perguntas frequentes e a apresentação", Icons.AutoMirrored.Rounded.HelpOutline, Marca.teal500)
                }
            }
            item {
                WdqCard(onClick = { nav.abrir("sobre") }) {
                    TituloCard("Sobre o aplicativo", "Versão ${BuildConfig.VERSION_NAME}", Icons.Rounded.Info, Marca.teal500)
                }
            }
            item { WdqCard { CompartilharInstalacao(context) } }
            item { CartaoSair(escopo, context, onSair)(this) }
        }
    }
}

/**
 * Liga ou desliga os lembretes. Para ligar no Android 13 ou mais novo, pede antes a permissão de
 * notificação ([pedirPermissao] volta aqui quando ela é dada).
 */
internal fun alternarLembretes(
    context: Context,
    pedirPermissao: ManagedActivityResultLauncher<String, Boolean>?,
    lembretes: MutableState<Boolean>,
    ativo: Boolean,
) {
    if (ativo && pedirPermissao != null && Build.VERSION.SDK_INT >= 33 && ContextCompat.checkSelfPermission(
            context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
    ) {
        pedirPermissao.launch(Manifest.permission.POST_NOTIFICATIONS)
        return
    }
    Lembretes.definir(context, ativo)
    lembretes.value = ativo
}

// =====================================================================
// PEÇAS
// =====================================================================

@Composable
fun Pecas(nav: Nav) {
    val aberta = remember { mutableStateOf<JSONObject?>(null) }
    val cotar = remember { mutableStateOf<Pair<JSONObject, JSONObject?>?>(null) }
    var nova by remember { mutableStateOf(false) }
    Tela("Peças", onVoltar = nav::voltar, acaoFlutuante = {
        ExtendedFloatingActionButton(onClick = { nova = true }, icon = { Icon(Icons.Rounded.Add, null) }, text = { Text("Peça") })
    }) { pad ->
        Carga("pecas", { Api.lista("pecas") }, Modifier.padding(top = pad.calculateTopPadding())) {
            ListaPecas(aberta, cotar)(it)
        }
    }
    if (nova || aberta.value != null) FormPeca(aberta.value) { nova = false; aberta.value = null }
    cotar.value?.let { (peca, cotacao) -> FormCotacao(peca, cotacao) { cotar.value = null } }
}

@Composable
private fun FormPeca(atual: JSONObject?, onFechar: () -> Unit) {
    Formulario(
        titulo = if (atual == null) "Nova peça" else "Editar peça",
        campos = listOf(
            Campo.Texto("descricao", "Peça", true, dica = "Ex.: Pastilha de freio dianteira"),
            Campo.Opcoes("categoria", "Categoria", Rotulos.categoriaPeca, true),
            Campo.Texto("part_number_oem", "Código original (OEM)"),
            Campo.Texto("obs", "Observações", linhas = 2),
        ),
        iniciais = atual,
        onApagar = if (atual == null) null else {{ Api.apagar("peca", txt(atual, "id", "")); Eventos.mudou() }},
        onFechar = onFechar,
    ) { d ->
        if (atual == null) Api.criar("peca", d) else Api.alterar("peca", txt(atual, "id", ""), d)
        Eventos.mudou()
    }
}

/** Nova cotação da peça; vinda de uma cotação, já traz o fornecedor dela. */
@Composable
private fun FormCotacao(peca: JSONObject, base: JSONObject?, onFechar: () -> Unit) {
    val fornecedores by produceState(emptyList<String>()) {
        value = runCatching { Api.lista("fornecedores").mapNotNull { txt(it, "nome") } }.getOrDefault(emptyList())
    }
    Formulario(
        titulo = "Cotação: ${txt(peca, "descricao", "")}",
        campos = listOf(
            Campo.Autoc("fornecedor", "Fornecedor", fornecedores, true),
            Campo.Numero("preco_unit", "Preço", true, prefixo = "R$"),
            Campo.Data("data_cotacao", "Data", true),
            Campo.Texto("obs", "Observações"),
        ),
        iniciais = json("fornecedor" to txt(base, "fornecedor"), "data_cotacao" to hojeIso()),
        onFechar = onFechar,
    ) { d ->
        Api.criar("cotacao", d.put("peca_id", txt(peca, "id", "")))
        Eventos.mudou()
    }
}

// =====================================================================
// FORNECEDORES
// =====================================================================

@Composable
fun Fornecedores(nav: Nav) {
    val context = LocalContext.current
    val aberto = remember { mutableStateOf<JSONObject?>(null) }
    var novo by remember { mutableStateOf(false) }
    Tela("Fornecedores", onVoltar = nav::voltar, acaoFlutuante = {
        ExtendedFloatingActionButton(onClick = { novo = true }, icon = { Icon(Icons.Rounded.Add, null) }, text = { Text("Fornecedor") })
    }) { pad ->
        Carga("fornecedores", CarregarFornecedores(), Modifier.padding(top = pad.calculateTopPadding())) { lista ->
            if (lista.isEmpty()) Vazio(Icons.Rounded.Storefront, "Nenhum fornecedor",
                "Guarde as oficinas e lojas de confiança para chamar e cotar peças.")
            else LazyColumn(
                Modifier.fillMaxSize(),
                contentPadding = PaddingValues(16.dp, 8.dp, 16.dp, 96.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                items(lista, key = { txt(it, "id", "") }, contentType = TipoDeConteudoFornecedores) { f ->
                    WdqCard(onClick = AbrirFornecedor(f, aberto)) {
                        CartaoFornecedor(f, context)(this)
                    }
                }
            }
        }
    }
    if (novo || aberto.value != null) {
        val atual = aberto.value
        Formulario(
            titulo = if (atual == null) "Novo fornecedor" else "Editar fornecedor",
            campos = listOf(
                Campo.Texto("nome", "Nome", true),
                Campo.Opcoes("tipo", "Tipo", Rotulos.tipoFornecedor, true),
                Campo.Texto("cidade", "Cidade"),
                Campo.Texto("telefone", "Telefone", tipo = KeyboardType.Phone),
                Campo.Texto("whatsapp", "WhatsApp", tipo = KeyboardType.Phone, dica = "Com DDD, ex.: 11 91234-5678"),
                Campo.Texto("obs", "Observações", linhas = 2),
            ),
            iniciais = atual,
            onApagar = if (atual == null) null else {{ Api.apagar("fornecedor", txt(atual, "id", "")); Eventos.mudou() }},
            onFechar = { novo = false; aberto.value = null },
        ) { d ->
            if (atual == null) Api.criar("fornecedor", d) else Api.alterar("fornecedor", txt(atual, "id", ""), d)
            Eventos.mudou()
        }
    }
}
