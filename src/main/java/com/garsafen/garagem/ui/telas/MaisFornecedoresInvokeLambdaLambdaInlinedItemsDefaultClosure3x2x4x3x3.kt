package com.garsafen.garagem.ui.telas

/** Tipo de conteúdo do item pela posição na lista. */
class MaisFornecedoresInvokeLambdaLambdaInlinedItemsDefaultClosure3x2x4x3x3(private val tipo: (Any?) -> Any?, private val lista: List<Any?>) : (Int) -> Any? {

    override fun invoke(p1: Int): Any? = tipo(lista.get(p1))
}
