package com.garsafen.garagem.ui.telas

// Default content type for the cost items: none.
object TipoDeConteudoCustos : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
