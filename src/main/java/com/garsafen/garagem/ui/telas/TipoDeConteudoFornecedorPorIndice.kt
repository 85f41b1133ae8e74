package com.garsafen.garagem.ui.telas

/** Tipo de conteúdo do item pela posição na lista. */
class TipoDeConteudoFornecedorPorIndice(private val tipo: (Any?) -> Any?, private val lista: List<Any?>) : (Int) -> Any? {

    override fun invoke(indice: Int): Any? = tipo(lista[indice])
}
