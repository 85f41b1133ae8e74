package com.garsafen.garagem.ui.telas

/** Tipo de conteúdo padrão dos itens: nenhum. */
object MaisFornecedoresInvokeLambdaLambdaInlinedItemsDefaultClosure3x2x4x3x1 : (Any?) -> Nothing? {

    override fun invoke(p1: Any?): Nothing? = null
}
