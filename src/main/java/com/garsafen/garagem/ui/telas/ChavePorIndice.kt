package com.garsafen.garagem.ui.telas

/** `key` por índice: aplica [key] ao item da lista nessa posição. */
class ChavePorIndice<T>(
  private val key: (T) -> Any,
  private val items: List<T>,
) : (Int) -> Any {
  override fun invoke(index: Int): Any = key(items[index])
}
