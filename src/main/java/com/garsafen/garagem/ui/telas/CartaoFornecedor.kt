/*
 * Renders one supplier row from a JSON object. The left side shows the name and a "type · city"
 * line. The right side shows a WhatsApp button and a dial icon, each only when its field still has
 * digits after every other character is stripped. Taps start external activities through the given
 * Context. runCatching swallows any failure to start one, so nothing happens when no app handles
 * the link.
 */
package com.garsafen.garagem.ui.telas

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.garsafen.garagem.data.Rotulos
import com.garsafen.garagem.data.txt
import org.json.JSONObject

/**
 * Conteúdo do cartão de um fornecedor: nome, tipo e cidade, e atalhos
 * para WhatsApp e telefone quando houver número.
 */
internal class CartaoFornecedor(
    private val f: JSONObject,
    private val context: Context
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(coluna: ColumnScope) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                // A missing name shows as an empty title.
                Text(f.txt("nome", ""), style = MaterialTheme.typography.titleSmall)
                // listOfNotNull drops whichever part is null, so the " · " separator appears only
                // when both the label and the city exist.
                Text(
                    listOfNotNull(
                        Rotulos.de(Rotulos.tipoFornecedor, f.txt("tipo")),
                        f.txt("cidade")
                    ).joinToString(" \u00b7 "),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )
            }
            // Mantém só os dígitos dos números
            val zap = f.txt("whatsapp")?.filter { it.isDigit() }
            // Spaces, dashes, parentheses and "+" are all dropped. A field with no digits becomes
            // an empty string and hides its control, while a missing field stays null and also
            // hides it.
            val tel = f.txt("telefone")?.filter { it.isDigit() }
            if (!zap.isNullOrEmpty()) {
                // Example: "(11) 98765-4321" becomes 11987654321, which has 11 digits, so the link
                // is wa.me/5511987654321. A 13-digit 5511987654321 is used unchanged.
                TextButton(onClick = {
                    runCatching {
                        // Números sem código do país recebem o 55
                        context.startActivity(
                            Intent(
                                Intent.ACTION_VIEW,
                                Uri.parse("https://wa.me/" + if (zap.length <= 11) "55$zap" else zap)
                            )
                        )
                    }
                }) {
                    Text("WhatsApp")
                }
            }
            if (!tel.isNullOrEmpty()) {
                IconButton(onClick = {
                    runCatching {
                        // ACTION_DIAL opens the dialer with the number filled in. It does not
                        // place the call.
                        context.startActivity(
                            Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + tel))
                        )
                    }
                }) {
                    Icon(Icons.Default.Call, contentDescription = "Ligar")
                }
            }
        }
    }
}
