package com.garsafen.garagem.ui.telas

/** `key` por índice: aplica [key] ao item da lista nessa posição. */
class AdminRegistrosAdminInvokeLambdaLambdaInlinedItemsDefaultClosure3x2x1x2<T>(
  private val key: (T) -> Any,
  private val items: List<T>,
) : (Int) -> Any {
  override fun invoke(index: Int): Any = key(items[index])
}
