package com.garsafen.garagem.ui.telas

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.garsafen.garagem.ui.Nav
import com.garsafen.garagem.ui.componentes.WdqCard

internal class MaisMaisClosure1x1x1x4(
  private val nav: Nav,
) : Function3<LazyItemScope, Composer, Int, Unit> {
  override fun invoke(
    item: LazyItemScope,
    currentComposer: Composer,
    changed: Int,
  ) {
    val composer = currentComposer
    sourceInformation(composer, "C115@5795L29,115@5777L184:Mais.kt#dwy1iq")
    if ((changed and 0x11) != 16 || !composer.skipping) {
      if (isTraceInProgress()) {
        traceEventStart(
          -1912151493,
          changed,
          -1,
          "com.garsafen.garagem.ui.telas.Mais.<anonymous>.<anonymous>.<anonymous>.<anonymous> (Mais.kt:115)",
        )
      }
      composer.startReplaceGroup(1896451347)
      sourceInformation(composer, "CC(remember):Mais.kt#9igjgp")
      val invalid = composer.changedInstance(nav)
      val remembered = composer.rememberedValue()
      val onClick =
        if (invalid || remembered === Composer.Empty) {
          val value: () -> Unit = { nav.abrir("fornecedores") }
          composer.updateRememberedValue(value)
          value
        } else {
          remembered as Function0<Unit>
        }
      composer.endReplaceGroup()
      WdqCard(null, onClick, ComposableSingletonsMaisKt.lambda_3, composer, 384, 1)
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      composer.skipToGroupEnd()
    }
  }
}
