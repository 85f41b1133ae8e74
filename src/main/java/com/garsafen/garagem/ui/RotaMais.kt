package com.garsafen.garagem.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry

import com.garsafen.garagem.data.Sessao
import com.garsafen.garagem.ui.telas.Mais

internal class RotaMais(private val usuario: Sessao.Usuario, private val nav: Nav, private val onSair: () -> Unit) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit { @Composable override fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) = Mais(usuario, nav, onSair) }
