package com.garsafen.garagem.ui.telas

/** Tipo de conteúdo padrão dos itens: nenhum. */
object TipoDeConteudoFornecedores : (Any?) -> Nothing? {

    override fun invoke(item: Any?): Nothing? = null
}
