package com.garsafen.garagem.ui.telas

/** Chave do item pela posição na lista. */
class MaisFornecedoresInvokeLambdaLambdaInlinedItemsDefaultClosure3x2x4x3x2(private val chave: (Any?) -> Any?, private val lista: List<Any?>) :
    (Int) -> Any? {

    override fun invoke(p1: Int): Any? = chave(lista.get(p1))
}
