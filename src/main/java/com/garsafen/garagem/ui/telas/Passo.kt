package com.garsafen.garagem.ui.telas

/** Um passo do guia: título, texto, se já foi feito e a ação a executar. */
data class Passo(
  val titulo: String,
  val texto: String,
  val feito: Boolean,
  val acao: () -> Unit,
)
