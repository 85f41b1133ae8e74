/*
 * Shows a section for installing the app on another phone. It has a header, the link as visible
 * text, and a button that shares the same link as plain text through the system chooser.
 */
package com.garsafen.garagem.ui.telas

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Person
import androidx.compose.material.icons.rounded.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.garsafen.garagem.ui.componentes.TituloCard

@Composable
fun ColumnScope.CompartilharInstalacao(context: Context) {
    TituloCard(
        "Instalar em outro celular",
        "Envie este link para a pessoa abrir no Android:",
        Icons.Rounded.Person,
    )
    // This is the same link the share button sends, so the two strings must stay in sync.
    Text(
        "https://app.example",
        style = MaterialTheme.typography.bodyMedium,
        color = MaterialTheme.colorScheme.primary,
        modifier = Modifier.padding(top = 6.dp),
    )
    // Builds an ACTION_SEND intent with the link in EXTRA_TEXT and wraps it in a chooser.
    // runCatching discards any exception from startActivity, so a failed launch leaves the screen
    // as it was.
    TextButton(onClick = {
        val i = Intent(Intent.ACTION_SEND)
            .setType("text/plain")
            .putExtra(
                Intent.EXTRA_TEXT,
                "Instale o WDQ Garagem: https://app.example",
            )
        runCatching { context.startActivity(Intent.createChooser(i, "Enviar link")) }
    }) {
        // The null content description leaves the button labelled only by its text.
        Icon(
            Icons.Rounded.Share,
            null,
            Modifier.size(18.dp),
        )
        Spacer(Modifier.width(6.dp))
        Text("Enviar link")
    }
}
