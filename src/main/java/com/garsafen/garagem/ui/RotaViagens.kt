package com.garsafen.garagem.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry

import com.garsafen.garagem.ui.telas.Viagens

internal class RotaViagens(private val nav: Nav) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit { @Composable override fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) = Viagens(nav) }
