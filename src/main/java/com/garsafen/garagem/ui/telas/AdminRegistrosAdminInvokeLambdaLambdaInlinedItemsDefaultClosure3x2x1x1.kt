package com.garsafen.garagem.ui.telas

/** `contentType` padrão dos itens: sempre nulo. */
object AdminRegistrosAdminInvokeLambdaLambdaInlinedItemsDefaultClosure3x2x1x1 : (Any?) -> Nothing? {
  override fun invoke(it: Any?): Nothing? = null
}
