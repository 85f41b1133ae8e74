/*
 * Chooses which top-level screen to show from session state, then hosts the tabbed navigation once
 * a user is in. GaragemApp shows the opening screen until it finishes, then Login while there is
 * no user, then the one-time presentation, and only then Principal. It also registers a callback
 * on Api that, when a session expires, clears the stored session and sends the user back to Login.
 * Principal owns the NavController, wraps it in Nav for the screens, and shows the bottom bar only
 * on the routes listed in ABAS.
 */
package com.garsafen.garagem.ui

import android.os.Handler
import android.os.Looper
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.DirectionsCar
import androidx.compose.material.icons.rounded.Map
import androidx.compose.material.icons.rounded.Menu
import androidx.compose.material.icons.rounded.SpaceDashboard
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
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
import com.garsafen.garagem.ui.telas.Admin
import com.garsafen.garagem.ui.telas.AdminUsuario
import com.garsafen.garagem.ui.telas.Ajuda
import com.garsafen.garagem.ui.telas.Apresentacao
import com.garsafen.garagem.ui.telas.Guia
import com.garsafen.garagem.ui.telas.Login
import com.garsafen.garagem.ui.telas.Novidades
import com.garsafen.garagem.ui.telas.Painel
import com.garsafen.garagem.ui.telas.Seguranca
import com.garsafen.garagem.ui.telas.Sobre

/**
 * List order is the order of the bar items, and each rota must match a NavHost destination
 * exactly, because the bar's visibility check compares against these strings.
 */
private val ABAS = listOf(
    Aba("painel", "Painel", Icons.Rounded.SpaceDashboard),
    Aba("garagem", "Garagem", Icons.Rounded.DirectionsCar),
    Aba("viagens", "Viagens", Icons.Rounded.Map),
    Aba("mais", "Mais", Icons.Rounded.Menu),
)

@Composable
fun GaragemApp(inicial: Sessao.Usuario?) {
    val contexto = LocalContext.current

    // Held with remember rather than rememberSaveable, so after activity recreation it starts
    // again from inicial.
    var usuario by remember { mutableStateOf(inicial) }

    // Keyed on Unit, so the callback is installed once when GaragemApp enters composition and
    // removed when it leaves.
    DisposableEffect(Unit) {
        val principal = Handler(Looper.getMainLooper())
        Api.aoExpirar = {
            principal.post {
                Sessao.esquecer(contexto)
                usuario = null
            }
        }
        val meu = Api.aoExpirar
        // The identity check keeps this disposal from clearing a callback that another instance
        // installed later.
        onDispose { if (Api.aoExpirar === meu) Api.aoExpirar = null }
    }

    // Saveable, so once the opening finishes it is not shown again after recreation.
    var abertura by rememberSaveable { mutableStateOf(true) }
    if (abertura) {
        Abertura(onFim = { abertura = false })
        // Returning early keeps everything below out of composition until the opening screen ends.
        return
    }

    // Local copy lets the else branch pass a non-null user, since usuario is a delegated var.
    val atual = usuario
    // a apresentação é mostrada uma vez, depois da primeira entrada
    var apresentacao by remember { mutableStateOf(!Guia.apresentacaoVista(contexto)) }

    when {
        // Order matters: with no user, Login wins even if the presentation is still pending.
        atual == null -> Login(onEntrou = {
            usuario = it
            // lembretes passam a existir assim que a conta entra
            Lembretes.agendar(contexto)
        })
        apresentacao -> Apresentacao(onFim = {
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
    // This is the route pattern, not the filled path; on "veiculo/{id}" no tab matches, so the bar
    // is hidden.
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
            composable("painel") { Painel(usuario, nav) }
            // The Rota values take nav and are then invoked with the composable scope and back
            // stack entry.
            composable("garagem") { RotaGaragem(nav)(this, it) }
            composable("viagens") { RotaViagens(nav)(this, it) }
            composable("mais") { RotaMais(usuario, nav, onSair)(this, it) }

            composable("veiculo/{id}") { RotaVeiculo(nav)(this, it) }
            composable("viagem/{id}") { RotaViagem(nav)(this, it) }
            composable("pecas") { RotaPecas(nav)(this, it) }
            composable("fornecedores") { RotaFornecedores(nav)(this, it) }

            composable("atualizacoes") { RotaAtualizacoes(nav)(this, it) }
            composable("novidades") { Novidades(nav) }
            composable("sobre") { Sobre(nav) }
            composable("seguranca") { Seguranca(nav, onSair) }
            // Reopens the presentation from help as an ordinary destination.
            composable("ajuda") { Ajuda(nav) { nav.abrir("apresentacao") } }
            // Unlike the first-run flow, finishing here only goes back and does not record the
            // presentation as seen.
            composable("apresentacao") { Apresentacao(onFim = nav::voltar) }
            composable("admin") { Admin(nav) }
            // A missing id argument becomes an empty string, not null.
            composable("admin/usuario/{id}") { AdminUsuario(it.arguments?.getString("id").orEmpty(), nav) }
        }
    }
}

/** Itens da barra de abas. */
@Composable
private fun RowScope.BarraPrincipal(rota: String?, nav: Nav) {
    // An item is selected only when the current route equals its rota exactly; clicks go through
    // nav.aba.
    ABAS.forEach { aba ->
        NavigationBarItem(
            selected = rota == aba.rota,
            onClick = { nav.aba(aba.rota) },
            icon = { Icon(aba.icone, null) },
            label = { Text(aba.rotulo) },
        )
    }
}
