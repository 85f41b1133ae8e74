package com.garsafen.garagem.ui.telas

// Default content type for the cost items: none.
object ViagemAbaCustosInlinedItemsDefaultClosure : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
