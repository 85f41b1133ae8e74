package com.garsafen.garagem.ui.telas

/** Tipo de conteúdo padrão dos itens da lista de manutenção: sempre nulo. */
object TipoDeConteudoManutencao : (Any?) -> Nothing? {
    override fun invoke(value: Any?): Nothing? = null
}
