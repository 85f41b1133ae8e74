package com.garsafen.garagem.ui.telas

/** Chave do item pela posição na lista. */
class ChaveFornecedorPorIndice(private val chave: (Any?) -> Any?, private val lista: List<Any?>) :
    (Int) -> Any? {

    override fun invoke(indice: Int): Any? = chave(lista[indice])
}
