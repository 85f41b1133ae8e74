package com.garsafen.garagem.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry

import com.garsafen.garagem.ui.telas.VeiculoTela

internal class RotaVeiculo(private val nav: Nav) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit { @Composable override fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) = VeiculoTela(entry.arguments?.getString("id").orEmpty(), nav) }
