package com.garsafen.garagem.ui.telas

/** Tipo de conteúdo padrão dos itens da lista de problemas: sempre nulo. */
object TipoDeConteudoProblemas : (Any?) -> Nothing? {
    override fun invoke(value: Any?): Nothing? = null
}
