package com.garsafen.garagem.ui

import android.os.Handler
import android.os.Looper
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.DirectionsCar
import androidx.compose.material.icons.rounded.Map
import androidx.compose.material.icons.rounded.Menu
import androidx.compose.material.icons.rounded.SpaceDashboard
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.garsafen.garagem.data.Api
import com.garsafen.garagem.data.Lembretes
import com.garsafen.garagem.data.Sessao
import com.garsafen.garagem.ui.telas.Abertura
import com.garsafen.garagem.ui.telas.Apresentacao
import com.garsafen.garagem.ui.telas.Guia
import com.garsafen.garagem.ui.telas.Login

private val ABAS = listOf(
    Aba("painel", "Painel", Icons.Rounded.SpaceDashboard),
    Aba("garagem", "Garagem", Icons.Rounded.DirectionsCar),
    Aba("viagens", "Viagens", Icons.Rounded.Map),
    Aba("mais", "Mais", Icons.Rounded.Menu),
)

@Composable
fun GaragemApp(inicial: Sessao.Usuario?) {
    val contexto = LocalContext.current

    var usuario by remember { mutableStateOf(inicial) }

    DisposableEffect(Unit) {
        val principal = Handler(Looper.getMainLooper())
        Api.aoExpirar = {
            principal.post {
                Sessao.esquecer(contexto)
                usuario = null
            }
        }
        onDispose { }
    }

    var abertura by rememberSaveable { mutableStateOf(true) }
    if (abertura) {
        Abertura(aoConcluir = { abertura = false })
        return
    }

    val atual = usuario
    // a apresentação é mostrada uma vez, depois da primeira entrada
    var apresentacao by remember { mutableStateOf(!Guia.apresentacaoVista(contexto)) }

    when {
        atual == null -> Login(aoEntrar = {
            usuario = it
            // lembretes passam a existir assim que a conta entra
            Lembretes.agendar(contexto)
        })
        apresentacao -> Apresentacao(aoConcluir = {
            Guia.marcarApresentacao(contexto)
            apresentacao = false
        })
        else -> Principal(atual, onSair = { usuario = null })
    }
}

@Composable
private fun Principal(usuario: Sessao.Usuario, onSair: () -> Unit) {
    val controle = rememberNavController()
    val nav = remember(controle) { Nav(controle) }
    val entrada by controle.currentBackStackEntryAsState()
    val rota = entrada?.destination?.route

    Scaffold(
        bottomBar = {
            // a barra some nas telas que não são abas
            if (ABAS.any { it.rota == rota }) {
                NavigationBar(
                    containerColor = MaterialTheme.colorScheme.surfaceContainerLow,
                ) { BarraPrincipal(rota, nav) }
            }
        },
        containerColor = MaterialTheme.colorScheme.background,
        contentWindowInsets = WindowInsets(0, 0, 0, 0),
    ) { paddingExterno ->
        NavHost(controle, startDestination = "painel", modifier = Modifier
            .padding(paddingExterno)
            .consumeWindowInsets(paddingExterno)) {
            composable("painel") { telaPainel(usuario, nav) }
            composable("garagem") { telaGaragem(nav) }
            composable("viagens") { telaViagens(nav) }
            composable("mais") { telaMais(usuario, nav, onSair) }

            composable("veiculo/{id}") { telaVeiculo(nav) }
            composable("viagem/{id}") { telaViagem(nav) }
            composable("pecas") { telaPecas(nav) }
            composable("fornecedores") { telaFornecedores(nav) }

            composable("atualizacoes") { telaAtualizacoes(nav) }
            composable("novidades") { telaNovidades(nav) }
            composable("sobre") { telaSobre(nav) }
            composable("seguranca") { telaSeguranca(nav, onSair) }
            composable("ajuda") { telaAjuda(nav) }
            composable("apresentacao") { telaApresentacao(nav) }
            composable("admin") { telaAdmin(nav) }
            composable("admin/usuario/{id}") { telaAdminUsuario(nav) }
        }
    }
}
