/*
 * A single screen covering sign-in, account creation and a two-step password reset, with all form
 * state held in remembered local state. Two flags pick the mode: criando switches between sign-in
 * and sign-up, and recuperar (0, 1 or 2) takes priority over both while a reset is underway. The
 * visible fields, the button label, the enable rule and the Done key all read these same flags.
 * enviar launches the matching Sessao call on a scope tied to this composition. A successful
 * sign-in, sign-up or reset passes the returned user to onEntrou, and any failure shows the
 * exception message in red.
 */
package com.garsafen.garagem.ui.telas

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.garsafen.garagem.data.Sessao
import com.garsafen.garagem.ui.theme.Marca
import kotlinx.coroutines.launch

// Tela de entrada. Mostra a logo da Garagem WDQ e alterna entre Entrar,
// Criar conta e Recuperar senha. Depois de entrar, volta pro app pelo callback.
@Composable
fun Login(onEntrou: (Sessao.Usuario) -> Unit) {
    // Read during composition and captured by enviar, which passes it to entrar, cadastrar and
    // redefinir but not to pedirCodigo.
    val context = LocalContext.current
    // This scope belongs to this composition, so requests started by enviar are bound to the
    // screen staying on display.
    val escopo = rememberCoroutineScope()
    // formulário de cadastro (nome + e-mail + senha)
    var criando by remember { mutableStateOf(false) }
    var nome by remember { mutableStateOf("") }
    var email by remember { mutableStateOf("") }
    var senha by remember { mutableStateOf("") }
    // The MutableState object is kept itself so the same object can go to IconeVerSenha, while
    // senhaVisivel below is a delegate over it, so both read and write one value.
    val senhaVisivelEstado = remember { mutableStateOf(false) }
    var senhaVisivel by senhaVisivelEstado
    // Null hides the red message; it is set from the exception message, and that message can
    // itself be null, in which case nothing shows.
    var erro by remember { mutableStateOf<String?>(null) }
    // True from the moment enviar starts until its coroutine finishes; it blocks podeEnviar and
    // swaps the button label for a spinner.
    var enviando by remember { mutableStateOf(false) }
    // modo de recuperação de senha (0 = off, 1 = pedir código, 2 = redefinir)
    var recuperar by remember { mutableStateOf(0) }
    // Used only in reset step 2, and cleared whenever the user leaves that step.
    var codigo by remember { mutableStateOf("") }
    // Holds the text returned by pedirCodigo, which replaces the default step 2 subtitle; it is
    // cleared only by going back to the login.
    var aviso by remember { mutableStateOf<String?>(null) }

    // Campos com texto branco, borda discreta e teal ao focar.
    val campos = OutlinedTextFieldDefaults.colors(
        focusedTextColor = Color.White,
        unfocusedTextColor = Color.White,
        cursorColor = Marca.teal300,
        focusedBorderColor = Marca.teal300,
        unfocusedBorderColor = Color.White.copy(alpha = 0.3f),
        focusedTrailingIconColor = Color.White,
        unfocusedTrailingIconColor = Color.White.copy(alpha = 0.7f),
        focusedLabelColor = Marca.teal300,
        unfocusedLabelColor = Color.White.copy(alpha = 0.7f),
    )

    fun enviar() {
        // The old error is cleared and the button locked before the coroutine starts, so the
        // screen shows the request as running right away.
        erro = null
        enviando = true
        escopo.launch {
            when {
                // recuperação passo 1: manda o código por e-mail
                recuperar == 1 -> runCatching { Sessao.pedirCodigo(email) }
                    .onSuccess {
                        // Step 1 success moves to step 2 and empties senha, so text typed earlier
                        // for sign-in doesn't carry over as the new password.
                        aviso = it
                        recuperar = 2
                        senha = ""
                    }
                    .onFailure { erro = it.message }
                else -> runCatching {
                    // Order matters: step 2 is checked before criando, so a reset in progress
                    // always calls redefinir; all three calls yield the user that onEntrou
                    // receives.
                    when {
                        // recuperação passo 2: nova senha com o código
                        recuperar == 2 -> Sessao.redefinir(context, email, codigo, senha)
                        criando -> Sessao.cadastrar(context, nome, email, senha)
                        else -> Sessao.entrar(context, email, senha)
                    }
                }
                    .onSuccess { onEntrou(it) }
                    .onFailure { erro = it.message }
            }
            // Runs after either branch, since runCatching turns failures into values, so the
            // button comes back after errors too.
            enviando = false
        }
    }

    // Example: in step 2 with code "12345" and an 8-character password this is false because the
    // code is short; during sign-up a 7-character password fails, while plain sign-in accepts any
    // non-blank password. An empty email always blocks.
    val podeEnviar = !enviando && email.isNotBlank() && when {
        recuperar == 1 -> true
        recuperar == 2 -> codigo.length == 6 && senha.length >= 8
        else -> senha.isNotBlank() && (!criando || (nome.isNotBlank() && senha.length >= 8))
    }

    Box(
        Modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(Marca.navy800, Marca.navy950))),
        contentAlignment = Alignment.TopStart,
    ) {
        // systemBarsPadding and imePadding come before verticalScroll, so the scroll area shrinks
        // when the keyboard opens and the lower fields can still be scrolled into view.
        Column(
            Modifier
                .fillMaxSize()
                .systemBarsPadding()
                .imePadding()
                .verticalScroll(rememberScrollState())
                .padding(28.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Spacer(Modifier.height(36.dp))
            LogoApp(120)
            Row {
                Text(
                    "WDQ ",
                    color = Marca.gold400,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.displaySmall,
                )
                Text(
                    "Garagem",
                    color = Color.White,
                    fontWeight = FontWeight.Light,
                    style = MaterialTheme.typography.displaySmall,
                )
            }
            Text(
                "Manutenção do carro e viagens em um só lugar",
                color = Color.White.copy(alpha = 0.7f),
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodyLarge,
            )
            Spacer(Modifier.height(12.dp))

            // subtítulo dos passos de recuperação
            if (recuperar > 0) {
                // In step 2 the message from pedirCodigo is shown if there was one; otherwise a
                // fixed instruction appears.
                Text(
                    if (recuperar == 1) "Esqueceu a senha? Informe seu e-mail e enviaremos um código de 6 dígitos."
                    else (aviso ?: "Digite o código que chegou no seu e-mail e crie uma senha nova."),
                    color = Color.White.copy(alpha = 0.85f),
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }

            // The name field appears only in sign-up, and never during a reset.
            if (criando && recuperar == 0) {
                OutlinedTextField(
                    value = nome,
                    onValueChange = { nome = it },
                    label = { Text("Nome") },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
                    colors = campos,
                    modifier = Modifier.fillMaxWidth(),
                )
            }

            OutlinedTextField(
                value = email,
                onValueChange = { email = it.trim() },
                label = { Text("E-mail") },
                singleLine = true,
                enabled = recuperar != 2,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email, imeAction = ImeAction.Next),
                colors = campos,
                modifier = Modifier.fillMaxWidth(),
            )

            if (recuperar == 2) {
                // Only digits are kept and the result is cut to six, so a pasted "12-34 567"
                // becomes "123456".
                OutlinedTextField(
                    value = codigo,
                    onValueChange = { codigo = it.filter(Char::isDigit).take(6) },
                    label = { Text("Código de 6 dígitos") },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword, imeAction = ImeAction.Next),
                    colors = campos,
                    modifier = Modifier.fillMaxWidth(),
                )
            }

            // Step 1 only asks for the email, so the password field is hidden there.
            if (recuperar != 1) {
                OutlinedTextField(
                    value = senha,
                    onValueChange = { senha = it },
                    label = { Text(if (recuperar == 2) "Nova senha (mín. 8)" else if (criando) "Crie uma senha (mín. 8)" else "Senha") },
                    singleLine = true,
                    visualTransformation = if (senhaVisivel) VisualTransformation.None else PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password, imeAction = ImeAction.Done),
                    keyboardActions = KeyboardActions(onDone = { if (podeEnviar) enviar() }),
                    trailingIcon = {
                        IconButton(
                            onClick = { senhaVisivel = !senhaVisivel },
                            content = { IconeVerSenha(senhaVisivelEstado)() },
                        )
                    },
                    // contador mostrando quantos caracteres ainda faltam pra senha ser válida
                    supportingText = if ((criando || recuperar == 2) && senha.isNotEmpty() && senha.length < 8)
                        { { Text("Faltam ${8 - senha.length} caracteres", color = Color.White.copy(alpha = 0.7f)) } } else null,
                    colors = campos,
                    modifier = Modifier.fillMaxWidth(),
                )
            }

            // A fixed light red, independent of the theme.
            erro?.let { Text(it, color = Color(0xFFFF8A8A), style = MaterialTheme.typography.bodyMedium, textAlign = TextAlign.Center) }

            // ação principal: enviar código / salvar senha / entrar / criar conta
            Button(
                onClick = { enviar() },
                enabled = podeEnviar,
                modifier = Modifier.fillMaxWidth().height(54.dp),
            ) {
                // While enviando is true the label is replaced, and the button is already disabled
                // through podeEnviar.
                if (enviando) CircularProgressIndicator(Modifier.size(22.dp), strokeWidth = 2.dp)
                else Text(
                    when {
                        recuperar == 1 -> "Enviar código"
                        recuperar == 2 -> "Salvar nova senha e entrar"
                        criando -> "Criar conta"
                        else -> "Entrar"
                    },
                    fontWeight = FontWeight.SemiBold,
                )
            }

            // navegação entre os modos
            if (recuperar > 0) {
                // Resending goes back to step 1 with the email kept, so pressing the button sends
                // a new code. aviso stays set but step 1 doesn't display it.
                if (recuperar == 2) TextButton(onClick = { recuperar = 1; codigo = ""; erro = null }) { Text("Reenviar código") }
                // Leaves every recovery state behind. senha is not cleared, so whatever was typed
                // as the new password remains in the sign-in field.
                TextButton(onClick = { recuperar = 0; codigo = ""; erro = null; aviso = null }) { Text("Voltar para o login", color = Marca.gold400) }
            } else {
                // The reset link appears only outside sign-up, so criando is always false whenever
                // recuperar is above zero.
                if (!criando) TextButton(onClick = { recuperar = 1; erro = null }) { Text("Esqueci minha senha", color = Marca.gold400) }
                // Switching between sign-in and sign-up keeps the typed name, email and password;
                // only the error is cleared.
                TextButton(onClick = { criando = !criando; erro = null }) {
                    Text(if (criando) "Já tenho conta: entrar" else "Primeira vez? Criar conta", color = Marca.gold400)
                }
                if (criando) {
                    // Shown only in sign-up mode, under the toggle.
                    Text(
                        "Sua senha é guardada de forma criptografada e nunca fica salva no celular.",
                        color = Color.White.copy(alpha = 0.55f),
                        textAlign = TextAlign.Center,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }

            Spacer(Modifier.height(24.dp))
            Assinatura()
        }
    }
}
