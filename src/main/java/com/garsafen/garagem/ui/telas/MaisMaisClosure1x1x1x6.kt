package com.garsafen.garagem.ui.telas

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.garsafen.garagem.ui.Nav
import com.garsafen.garagem.ui.componentes.WdqCard

internal class MaisMaisClosure1x1x1x6(
  private val nav: Nav,
) : Function3<LazyItemScope, Composer, Int, Unit> {
  override fun invoke(
    item: LazyItemScope,
    currentComposer: Composer,
    changed: Int,
  ) {
    val composer = currentComposer
    sourceInformation(composer, "C117@6193L26,117@6175L145:Mais.kt#dwy1iq")
    if ((changed and 0x11) != 16 || !composer.skipping) {
      if (isTraceInProgress()) {
        traceEventStart(
          308582649,
          changed,
          -1,
          "com.garsafen.garagem.ui.telas.Mais.<anonymous>.<anonymous>.<anonymous>.<anonymous> (Mais.kt:117)",
        )
      }
      composer.startReplaceGroup(1896464080)
      sourceInformation(composer, "CC(remember):Mais.kt#9igjgp")
      val invalid = composer.changedInstance(nav)
      val remembered = composer.rememberedValue()
      val onClick =
        if (invalid || remembered === Composer.Empty) {
          val value: () -> Unit = { nav.abrir("novidades") }
          composer.updateRememberedValue(value)
          value
        } else {
          remembered as Function0<Unit>
        }
      composer.endReplaceGroup()
      WdqCard(null, onClick, ComposableSingletonsMaisKt.lambda_5, composer, 384, 1)
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      composer.skipToGroupEnd()
    }
  }
}
