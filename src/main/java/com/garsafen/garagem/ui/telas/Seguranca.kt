/*
 * Builds the account security screen, where the user changes the password, sees the device section
 * and deletes the account. Seguranca owns the screen state and hands state objects to child
 * composables, so the children and the screen read and write the same values. Saving a new
 * password posts it, sets a notice and bumps a reload counter that both the notice item and the
 * device section observe. Deletion goes through a confirmation dialog that requires the password.
 * On success it forgets the stored session before calling the caller's callback.
 */
package com.garsafen.garagem.ui.telas

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LockReset
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp

import com.garsafen.garagem.data.Api
import com.garsafen.garagem.data.Sessao
import com.garsafen.garagem.ui.Nav
import com.garsafen.garagem.ui.componentes.Campo
import com.garsafen.garagem.ui.componentes.Encabecado
import com.garsafen.garagem.ui.componentes.Formulario
import com.garsafen.garagem.ui.componentes.Tela
import com.garsafen.garagem.ui.componentes.WdqCard

import kotlinx.coroutines.launch


/** Segurança da conta: trocar senha e excluir a conta. */
@Composable
fun Seguranca(nav: Nav, onContaExcluida: () -> Unit) {
    // The context is captured here so the deletion callback can pass it to Sessao.esquecer after
    // the dialog succeeds.
    val context = LocalContext.current
    val escopo = rememberCoroutineScope()
    // This reload counter starts at 0 and is shared by the notice item's key and
    // SegurancaAparelhos. Each successful password save raises it by one, for example from 0 to 1.
    val recarregar = remember { mutableIntStateOf(0) }
    // The state object, not only the delegated var, is kept so it can be handed to
    // CartaoTrocarSenha. The form below reads the same value through trocarSenha.
    val trocarSenhaEstado = remember { mutableStateOf(false) }
    var trocarSenha by trocarSenhaEstado
    var confirmarExclusao by remember { mutableStateOf(false) }
    // A null notice renders nothing. Only the password form's onSalvar sets it here.
    var aviso by remember { mutableStateOf<String?>(null) }
    // This screen only creates this state and passes it to the device section. Seguranca itself
    // never reads it.
    val avisoAparelhos = remember { mutableStateOf<String?>(null) }

    // Back navigation from the top bar delegates to nav.voltar().
    Tela("Segurança da conta", onVoltar = { nav.voltar() }) { pad ->
        LazyColumn(
            Modifier.fillMaxSize().padding(top = pad.calculateTopPadding()),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            item { Encabecado("Segurança da conta", verde = false) { Icon(Icons.Filled.LockReset, null) } }
            // CartaoTrocarSenha receives the same state that gates the password form. Its result
            // is invoked with the item's scope as receiver.
            item { CartaoTrocarSenha(trocarSenhaEstado)(this) }
            item {
                // Aviso da última ação, recriado a cada recarga.
                key(recarregar.intValue) {
                    aviso?.let { Text(it, color = MaterialTheme.colorScheme.primary) }
                }
            }
            // The device section gets the shared reload counter, the screen's coroutine scope and
            // its own notice state.
            item { WdqCard { SegurancaAparelhos(recarregar, escopo, avisoAparelhos) } }
            item {
                // Tapping only raises the confirmation flag. Nothing is deleted until the dialog
                // below completes.
                TextButton(onClick = { confirmarExclusao = true }, modifier = Modifier.fillMaxWidth()) {
                    Text("Excluir minha conta", color = MaterialTheme.colorScheme.error, fontWeight = FontWeight.Bold)
                }
            }
        }
    }

    // A successful save shows the notice and bumps the reload counter (the device list reloads).
    if (trocarSenha) {
        // The form is composed after Tela, outside the list, and exists only while trocarSenha is
        // true. onFechar clears that flag again.
        Formulario(
            "Trocar senha",
            listOf(
                Campo.Texto("senha_atual", "Senha atual", senha = true, tipo = KeyboardType.Password),
                Campo.Texto("senha_nova", "Nova senha (mín. 8)", senha = true, tipo = KeyboardType.Password),
            ),
            onFechar = { trocarSenha = false },
            onSalvar = { Api.post("auth/senha", it); aviso = "Senha alterada."; recarregar.intValue++ },
        )
    }

    if (confirmarExclusao) {
        // On success the order matters: the stored session is forgotten with the captured context
        // first, and only then is the caller told the account is gone.
        ExcluirConta(
            onFechar = { confirmarExclusao = false },
            onExcluida = { Sessao.esquecer(context); onContaExcluida() },
        )
    }
}

/** Diálogo de exclusão com senha e explicação clara das consequências. */
@Composable
private fun ExcluirConta(onFechar: () -> Unit, onExcluida: () -> Unit) {
    // This scope belongs to the dialog's composition. The deletion coroutine is launched in it.
    val escopo = rememberCoroutineScope()
    // The password, error and sending values are kept as state objects because ExcluirMinhaConta
    // receives the objects themselves. Delegated vars alone could not be shared that way.
    val senhaEstado = remember { mutableStateOf("") }
    var senha by senhaEstado
    val erroEstado = remember { mutableStateOf<String?>(null) }
    var erro by erroEstado
    val enviandoEstado = remember { mutableStateOf(false) }
    var enviando by enviandoEstado

    // While enviando is true, outside taps and both buttons are inert, so the dialog cannot close
    // mid-request. The confirm button also stays disabled while the password is blank. It sets
    // enviando to true before launching the deletion.
    AlertDialog(
        onDismissRequest = { if (!enviando) onFechar() },
        icon = { Icon(Icons.Filled.Warning, null, tint = MaterialTheme.colorScheme.error) },
        title = { Text("Excluir sua conta?") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text("Isto não pode ser desfeito:", style = MaterialTheme.typography.bodyMedium)
                Text(
                    "• Carros só seus são apagados com serviços, anexos e viagens.\n" +
                        "• Carros compartilhados continuam com a sua família.\n" +
                        "• Suas peças e fornecedores são apagados.\n\n" +
                        "Se quiser, antes exporte uma cópia em Mais → Exportar meus dados.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
                // Any edit clears the previous error, so a stale message disappears as soon as the
                // user retypes.
                OutlinedTextField(senha, { senha = it; erro = null }, Modifier.fillMaxWidth(),
                    label = { Text("Confirme com a sua senha") },
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password), singleLine = true)
                // A null error shows no text.
                erro?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                Spacer(Modifier.height(2.dp))
            }
        },
        confirmButton = {
            TextButton(enabled = !enviando && senha.isNotBlank(), onClick = {
                enviando = true
                escopo.launch(block = ExcluirMinhaConta(senhaEstado, onExcluida, erroEstado, enviandoEstado))
            }) { Text("Excluir tudo", color = MaterialTheme.colorScheme.error, fontWeight = FontWeight.Bold) }
        },
        dismissButton = { TextButton(onClick = onFechar, enabled = !enviando) { Text("Cancelar") } },
    )
}

/** Cores das linhas de ação, lidas do tema. */
internal object Cores {
    val Acento: Color @Composable get() = MaterialTheme.colorScheme.primary
    val Texto: Color @Composable get() = MaterialTheme.colorScheme.onSurface
    val Mudo: Color @Composable get() = MaterialTheme.colorScheme.onSurfaceVariant
}
