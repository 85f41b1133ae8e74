package com.garsafen.garagem.ui.telas

// Default content type for the checklist items: none.
object TipoDeConteudoChecklist : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
