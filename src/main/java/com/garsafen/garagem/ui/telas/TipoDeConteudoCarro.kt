package com.garsafen.garagem.ui.telas

// Tipo de conteúdo padrão dos itens da aba Carro: nenhum.
object TipoDeConteudoCarro : (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? = null
}
