package com.garsafen.garagem.ui.telas

/** `contentType` padrão dos itens: sempre nulo. */
object TipoDeConteudoPadrao : (Any?) -> Nothing? {
  override fun invoke(it: Any?): Nothing? = null
}
