package com.garsafen.garagem.ui.telas

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.garsafen.garagem.data.Sessao
import com.garsafen.garagem.ui.componentes.WdqCard
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class MaisMaisClosure1x1x1x14(
  private val escopo: CoroutineScope,
  private val context: Context,
  private val onSair: () -> Unit,
) : Function3<LazyItemScope, Composer, Int, Unit> {
  override fun invoke(
    item: LazyItemScope,
    currentComposer: Composer,
    changed: Int,
  ) {
    val composer = currentComposer
    sourceInformation(composer, "C158@8957L52,158@8939L232:Mais.kt#dwy1iq")
    if ((changed and 0x11) != 16 || !composer.skipping) {
      if (isTraceInProgress()) {
        traceEventStart(
          413005592,
          changed,
          -1,
          "com.garsafen.garagem.ui.telas.Mais.<anonymous>.<anonymous>.<anonymous>.<anonymous> (Mais.kt:158)",
        )
      }
      composer.startReplaceGroup(1896552554)
      sourceInformation(composer, "CC(remember):Mais.kt#9igjgp")
      val invalid = ((composer.changedInstance(escopo) or composer.changedInstance(context)) or composer.changed(onSair))
      val remembered = composer.rememberedValue()
      val onClick =
        if (invalid || remembered === Composer.Empty) {
          val value =
            {
              escopo.launch {
                Sessao.sair(context)
                onSair()
              }
              Unit
            }
          composer.updateRememberedValue(value)
          value
        } else {
          remembered as Function0<Unit>
        }
      composer.endReplaceGroup()
      WdqCard(null, onClick, ComposableSingletonsMaisKt.lambda_10, composer, 384, 1)
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      composer.skipToGroupEnd()
    }
  }
}
