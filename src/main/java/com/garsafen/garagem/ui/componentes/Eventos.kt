package com.garsafen.garagem.ui.componentes

import androidx.compose.runtime.mutableIntStateOf

object Eventos {

    // --- reatividade simples entre telas -----------------------
    // `mudou()` incrementa `versao`; um composable que lê `versao`
    // é recomposto quando algo muda.
    private val versaoEstado = mutableIntStateOf(0)
    val versao: Int get() = versaoEstado.intValue
    fun mudou() { versaoEstado.intValue++ }
}
