package com.garsafen.garagem.ui.telas

/** `contentType` por índice: aplica [contentType] ao item da lista nessa posição. */
class TipoDeConteudoPorIndice<T>(
  private val contentType: (T) -> Any?,
  private val items: List<T>,
) : (Int) -> Any? {
  override fun invoke(index: Int): Any? = contentType(items[index])
}
