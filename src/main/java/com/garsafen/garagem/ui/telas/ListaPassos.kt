/*
 * Draws a checklist of steps, each row showing a status icon, a title and, for pending steps, a
 * description. The class implements a composable function type that receives an
 * AnimatedVisibilityScope, so an instance can be passed directly as that content. Each Passo's
 * feito flag drives every visual difference between rows and decides whether tapping the row runs
 * its acao.
 */
package com.garsafen.garagem.ui.telas

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.RadioButtonUnchecked
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.garsafen.garagem.ui.theme.Sinal

// Conteúdo do AnimatedVisibility: um passo por linha; os já feitos não são clicáveis.
internal class ListaPassos(
    private val passos: List<Passo>
) : @Composable (AnimatedVisibilityScope) -> Unit {

    /**
     * Compose calls this with the scope each time the content is shown. Rows follow the order of
     * passos, and an empty list leaves only the padded, empty column.
     */
    @Composable
    override fun invoke(animatedVisibilityScope: AnimatedVisibilityScope) {
        Column(
            modifier = Modifier.padding(top = 8.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The clip comes before clickable so the ripple keeps the 12dp rounded corners. The
            // padding comes after clickable, so the touch area includes the vertical padding. When
            // a step is done, clickable is disabled and acao cannot fire.
            passos.forEach { passo ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(12.dp))
                        .clickable(enabled = !passo.feito, onClick = passo.acao)
                        .padding(vertical = 8.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Done steps show a check in Sinal.verde and pending ones an outlined circle.
                    // The null description means accessibility services skip the icon.
                    Icon(
                        imageVector = if (passo.feito) Icons.Rounded.CheckCircle
                                      else Icons.Rounded.RadioButtonUnchecked,
                        contentDescription = null,
                        tint = if (passo.feito) Sinal.verde else MaterialTheme.colorScheme.outline
                    )
                    Spacer(Modifier.width(12.dp))
                    // weight(1f) gives this column the width left after the icon and the 12dp
                    // spacer, so long text wraps instead of overflowing the row.
                    Column(
                        modifier = Modifier.weight(1f),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start,
                    ) {
                        Text(
                            text = passo.titulo,
                            style = MaterialTheme.typography.titleSmall,
                            color = if (passo.feito) MaterialTheme.colorScheme.onSurfaceVariant
                                    else MaterialTheme.colorScheme.onSurface
                        )
                        // Only pending steps show their texto, so a done step shrinks to its
                        // single muted title line.
                        if (!passo.feito) {
                            Text(
                                text = passo.texto,
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant
                            )
                        }
                    }
                }
            }
        }
    }
}
