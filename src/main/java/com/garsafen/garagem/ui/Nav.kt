package com.garsafen.garagem.ui

import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavHostController

/**
 * "Nav" fino: ações de navegação sobre as rotas do app, para que as telas
 * só recebam callbacks.
 */
class Nav(private val nav: NavHostController) {

    fun veiculo(id: String) = nav.navigate("veiculo/$id")
    fun viagem(id: String) = nav.navigate("viagem/$id")

    /** Clique numa aba: volta ao "pai" (sem empilhar), preservando estado e topo. */
    fun aba(rota: String) = nav.navigate(rota) {
        popUpTo(nav.graph.findStartDestination().id) { saveState = true }
        launchSingleTop = true
        restoreState = true
    }

    fun abrir(rota: String) = nav.navigate(rota)
    fun voltar() { nav.popBackStack() }
}
