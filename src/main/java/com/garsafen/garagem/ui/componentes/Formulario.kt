/*
 * Renders a bottom-sheet form from a list of Campo descriptors and keeps every editable value as a
 * string in one state map, keyed by each field's chave. Values come in through paraTela, which
 * turns stored JSON values into editable text. They go out through the local montar, which checks
 * required and numeric fields and builds the JSONObject passed to onSalvar. Each field kind has
 * its own composable, and field edits write back through one mudar callback that also fires
 * aoMudar. Save and delete run in coroutines while the salvando flag disables the action buttons,
 * and any failure message is shown under the fields.
 */
@file:OptIn(ExperimentalMaterial3Api::class)

package com.garsafen.garagem.ui.componentes

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.MenuAnchorType
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import com.garsafen.garagem.data.dataDe
import com.garsafen.garagem.data.txt
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.time.LocalDate
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import kotlin.math.floor

/**
 * Used in this file only to format dates for display; CampoData still writes the stored value in
 * ISO form.
 */
private val fmtData: DateTimeFormatter = DateTimeFormatter.ofPattern("dd/MM/yyyy")

/** Aceita "1234,56" / "1234.56"; vazio ou inválido vira null. */
fun numeroDigitado(v: String?, decimal: Boolean = true): Double? {
    // Null and blank input both become the empty string, so the next line returns null for either.
    val t = v?.trim().orEmpty()
    if (t.isEmpty()) return null
    // Integer mode removes both separators, so "1.234" becomes "1234" and "12,5" becomes "125". If
    // there is a comma, dots are treated as grouping, so "1.234,56" becomes "1234.56". Otherwise
    // the text passes unchanged, so "1.5" stays 1.5.
    val limpo = when {
        !decimal -> t.replace(".", "").replace(",", "")
        t.contains(',') -> t.replace(".", "").replace(',', '.')
        else -> t
    }
    // Anything still not a plain number gives null. For example, "1,2,3" turns into "1.2.3" and
    // fails to parse.
    return limpo.toDoubleOrNull()
}

/** Converte o valor gravado no texto que o campo edita: número com vírgula decimal (inteiro sem casas)
 *  e SimNao como "1"/"0". */
private fun paraTela(campo: Campo, bruto: String?): String {
    // A missing value, as in inclusion mode or an absent key, shows as an empty field.
    if (bruto == null) return ""
    return when (campo) {
        is Campo.Numero -> {
            // The stored text is parsed with the dot-decimal rule. Text that fails to parse is
            // shown as it is.
            val d = bruto.toDoubleOrNull()
            when {
                d == null -> bruto
                // A decimal field shows "1234.5" as "1234,5" and "12.0" as "12". A non-decimal
                // field goes through toLong, so "12.7" shows as "12".
                campo.decimal && d != floor(d) -> d.toString().replace('.', ',')
                else -> d.toLong().toString()
            }
        }
        is Campo.SimNao -> if (bruto == "1" || bruto == "true") "1" else "0"
        else -> bruto
    }
}

/**
 * Formulário genérico de inclusão/edição: monta os campos a partir de um esquema declarativo.
 * A UI não conhece o domínio — só tipos de campo (texto, número, data, opções, marca). [onSalvar]
 * recebe o JSON com as chaves de domínio prontas para o repositório. [iniciais] (null em inclusão)
 * preenche para editar. [onApagar], quando não-null, mostra um botão "Apagar" com confirmação.
 */
@Composable
fun Formulario(
    titulo: String,
    campos: List<Campo>,
    iniciais: JSONObject? = null,
    textoSalvar: String = "Salvar",
    // efeitos colaterais de um campo (ex.: preencher os campos) — rodam fora da composição, uma vez por mudança
    aoMudar: (valores: Map<String, String>, alterado: String) -> Unit = { _, _ -> },
    onApagar: (suspend () -> Unit)? = null,
    // apagar por um fluxo próprio, no lugar da confirmação padrão
    onPedirApagar: (() -> Unit)? = null,
    onFechar: () -> Unit,
    onSalvar: suspend (JSONObject) -> Unit,
) {
    // skipPartiallyExpanded makes the sheet open fully instead of stopping at half height.
    val estadoFolha = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // The save and delete coroutines run in this scope, which is tied to this composable's time in
    // composition.
    val escopo = rememberCoroutineScope()
    // remember has no keys, so the map is filled from campos and iniciais only on first
    // composition. Later changes to those parameters do not reset what was typed.
    val valores = remember {
        mutableStateMapOf<String, String>().apply {
            for (campo in campos) {
                if (campo.chave.isEmpty()) continue // coluna auto do modo genérico: sem valor editável
                // Every editable key is seeded, even as "", so aoMudar always receives the full
                // set of fields and not only the touched ones.
                put(campo.chave, paraTela(campo, iniciais?.txt(campo.chave)))
            }
        }
    }
    // Holds the last validation, save or delete message. Each save attempt clears it first.
    var erro by remember { mutableStateOf<String?>(null) }
    // True while a save or delete coroutine runs. It disables Salvar, Apagar and Botao fields, but
    // Cancelar stays enabled.
    var salvando by remember { mutableStateOf(false) }
    // Opens the built-in Confirmar dialog. It is only set when onPedirApagar is null.
    var confirmarApagar by remember { mutableStateOf(false) }

    /** Monta o JSON das chaves de domínio a partir dos valores do formulário. Texto vazio vira null;
     *  obrigatórios são checados e número é validado. Em erro, preenche [erro] e devolve null. */
    fun montar(): JSONObject? {
        // Fields are checked in campos order, and the build stops at the first failure, so only
        // one error is reported at a time.
        val out = JSONObject()
        for (campo in campos) {
            if (campo.chave.isEmpty()) continue // auto: sem valor editável
            val texto = valores[campo.chave].orEmpty().trim()
            // The required check uses trimmed text, so a field holding only spaces counts as
            // empty.
            if (campo.obrigatorio && texto.isEmpty()) { erro = "Preencha \"${campo.rotulo}\"."; return null }
            // Numbers go through numeroDigitado and are stored as Double or as Long, depending on
            // the decimal flag. SimNao becomes a JSON boolean that is true only for "1". Every
            // other kind keeps its trimmed text, or JSON null when empty.
            when (campo) {
                is Campo.Numero -> {
                    // An empty optional number is written as an explicit JSON null, so the key is
                    // still present.
                    if (texto.isEmpty()) out.put(campo.chave, JSONObject.NULL)
                    else (numeroDigitado(texto, campo.decimal) ?: run {
                        // The return inside run leaves montar itself, so unparseable input aborts
                        // the whole build. An integer field typed as "12" is stored as 12L.
                        erro = "\"${campo.rotulo}\" precisa ser um número."; return null
                    }).also { out.put(campo.chave, if (campo.decimal) it else it.toLong()) }
                }
                is Campo.SimNao -> out.put(campo.chave, texto == "1")
                else -> out.put(campo.chave, texto.ifEmpty { JSONObject.NULL })
            }
        }
        return out
    }

    /** Salva e, dando certo, roda [depois] no lugar de fechar (botões que pedem salvar antes). */
    fun salvarEntao(depois: () -> Unit) {
        // Clears the previous error before validating, so a stale message does not survive a
        // successful build.
        erro = null
        val json = montar() ?: return
        salvando = true
        // depois takes the place of onFechar, so this path does not close the sheet itself. If
        // onSalvar throws, depois is skipped and the message is shown under the fields.
        escopo.launch {
            try { onSalvar(json); depois() }
            catch (e: Exception) { erro = e.message ?: "Falha ao salvar." }
            finally { salvando = false }
        }
    }

    // Dismissing the sheet calls onFechar directly, without saving.
    ModalBottomSheet(onDismissRequest = onFechar, sheetState = estadoFolha) {
        // The column scrolls, so a form longer than the sheet's height stays reachable.
        Column(
            Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(titulo, style = MaterialTheme.typography.titleMedium)
            for (campo in campos) {
                // Fields with an empty chave have no entry in the map and read as "".
                val valor = valores[campo.chave] ?: ""
                // aoMudar is called after the write, with the live state map, so it sees the new
                // value together with all the others.
                val mudar: (String) -> Unit = { novo ->
                    valores[campo.chave] = novo
                    aoMudar(valores, campo.chave) // side-effect fora da composição
                }
                // Acao writes its fixed acao string into its own key, which reaches aoMudar like a
                // typed change. Botao runs code instead, after saving first when salvarAntes is
                // set.
                when (campo) {
                    is Campo.SimNao -> Row(verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f)) { Text(campo.rotulo); campo.dica?.let { Dica(it) } }
                        // The switch stores "1" or "0", matching the output of paraTela and the ==
                        // "1" test in montar.
                        Switch(checked = valor == "1", onCheckedChange = { mudar(if (it) "1" else "0") })
                    }
                    is Campo.Opcoes -> CampoOpcoes(campo, valor, mudar)
                    is Campo.Data -> CampoData(campo, valor, mudar)
                    is Campo.Marca -> CampoMarca(campo, valor, mudar)
                    is Campo.Autoc -> CampoAutoc(campo, valor, mudar)
                    is Campo.Multi -> CampoMulti(campo, valor, mudar)
                    is Campo.Texto -> OutlinedTextField(
                        value = valor,
                        onValueChange = mudar,
                        label = { Text(campo.rotulo + if (campo.obrigatorio) " *" else "") },
                        placeholder = if (campo.autocompletar) ({ Text("Toque pra escolher") }) else null,
                        trailingIcon = if (campo.autocompletar) ({ Text("›") }) else null,
                        supportingText = campo.dica?.let { { Text(it) } },
                        visualTransformation = if (campo.senha) PasswordVisualTransformation() else VisualTransformation.None,
                        keyboardOptions = KeyboardOptions(keyboardType = campo.tipo),
                        minLines = campo.linhas,
                        singleLine = campo.linhas == 1,
                        modifier = Modifier.fillMaxWidth(),
                    )
                    is Campo.Numero -> OutlinedTextField(
                        value = valor,
                        onValueChange = mudar,
                        label = { Text(campo.rotulo + if (campo.obrigatorio) " *" else "") },
                        suffix = campo.sufixo?.let { { Text(it) } },
                        prefix = campo.prefixo?.let { { Text(it) } },
                        supportingText = campo.dica?.let { { Text(it) } },
                        singleLine = true,
                        keyboardOptions = KeyboardOptions(keyboardType = if (campo.decimal) KeyboardType.Decimal else KeyboardType.Number),
                        modifier = Modifier.fillMaxWidth(),
                    )
                    is Campo.Acao -> Button(onClick = { mudar(campo.acao) }, modifier = Modifier.fillMaxWidth()) { Text(campo.rotulo) }
                    is Campo.Aviso -> Dica(campo.texto)
                    is Campo.Botao -> OutlinedButton(
                        onClick = { if (campo.salvarAntes) salvarEntao(campo.acao) else campo.acao() },
                        enabled = !salvando,
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        // The icon has no content description, because the text that follows
                        // already labels the button.
                        campo.icone?.let { Icon(it, null); Spacer(Modifier.width(8.dp)) }
                        Text(campo.texto)
                    }
                }
            }
            // Errors appear below all the fields, which is why validation messages name the field
            // by its rotulo.
            erro?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            // There are two footers. With a delete option, Apagar sits on the left and Cancelar
            // and save on the right. Otherwise only Cancelar and save are shown, aligned to the
            // end.
            if (onApagar != null || onPedirApagar != null) {
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    // onPedirApagar takes priority when both are given, so the built-in
                    // confirmation is then never shown.
                    TextButton(
                        onClick = { if (onPedirApagar != null) onPedirApagar() else confirmarApagar = true },
                        enabled = !salvando,
                        colors = ButtonDefaults.textButtonColors(contentColor = MaterialTheme.colorScheme.error),
                    ) { Text("Apagar") }
                    // The weighted spacer pushes Cancelar and save to the right edge.
                    Spacer(Modifier.weight(1f))
                    TextButton(onClick = onFechar) { Text("Cancelar") }
                    Spacer(Modifier.width(8.dp))
                    // salvando is set before validating and reset if validation fails. So the
                    // button stays disabled from the tap until the coroutine's finally block runs.
                    Button(
                        enabled = !salvando,
                        onClick = {
                            salvando = true
                            erro = null
                            val json = montar() ?: run {
                                // return@Button leaves only this onClick lambda; nothing is
                                // launched.
                                salvando = false; return@Button
                            }
                            escopo.launch {
                                // onFechar runs only if onSalvar returns normally. Any exception
                                // keeps the sheet open and shows its message.
                                try { onSalvar(json); onFechar() }
                                catch (e: Exception) { erro = e.message ?: "Falha ao salvar." }
                                finally { salvando = false }
                            }
                        },
                    ) { Text(textoSalvar) }
                }
                // Bottom margin, so the last row is not flush with the sheet's edge.
                Spacer(Modifier.height(20.dp))
            } else {
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                    TextButton(onClick = onFechar) { Text("Cancelar") }
                    Spacer(Modifier.width(8.dp))
                    // This behaves the same as the save button of the other footer.
                    Button(
                        enabled = !salvando,
                        onClick = {
                            salvando = true
                            erro = null
                            val json = montar() ?: run {
                                // Validation failed, so salvando is re-enabled and the error set
                                // by montar is shown.
                                salvando = false; return@Button
                            }
                            escopo.launch {
                                // The sheet closes only after a successful save.
                                try { onSalvar(json); onFechar() }
                                catch (e: Exception) { erro = e.message ?: "Falha ao salvar." }
                                finally { salvando = false }
                            }
                        },
                    ) { Text(textoSalvar) }
                }
                // The same bottom margin as the other footer.
                Spacer(Modifier.height(20.dp))
            }
        }
    }

    // The dialog also needs onApagar, because that is what its OK action runs.
    if (confirmarApagar && onApagar != null) {
        Confirmar(
            titulo = "Apagar?",
            mensagem = "Esta ação não pode ser desfeita.",
            acaoOk = {
                salvando = true
                escopo.launch {
                    // The sheet closes only after onApagar succeeds. A failure leaves it open with
                    // "Falha ao apagar." or the exception's message.
                    try { onApagar(); onFechar() }
                    catch (e: Exception) { erro = e.message ?: "Falha ao apagar." }
                    finally { salvando = false }
                }
            },
            aoFechar = { confirmarApagar = false },
        )
    }
}

/** Seletor de marca curada: mostra logo+nome do valor atual no lugar do combo simples. */
@Composable
private fun CampoMarca(c: Campo.Marca, valor: String, mudar: (String) -> Unit) {
    // Controls whether the brand picker is showing.
    var abrir by remember { mutableStateOf(false) }
    Box {
        // The field is read-only; the logo is drawn only once a value is set.
        OutlinedTextField(
            value = valor,
            onValueChange = {},
            readOnly = true,
            label = { Text(c.rotulo + if (c.obrigatorio) " *" else "") },
            placeholder = { Text("Toque pra escolher") },
            leadingIcon = if (valor.isNotBlank()) ({ LogoMarca(valor, 32.dp) }) else null,
            trailingIcon = { Text("›") },
            modifier = Modifier.fillMaxWidth(),
        )
        // This overlay is drawn after the field, so it sits on top and turns any tap into opening
        // the picker.
        Box(Modifier.matchParentSize().clickable { abrir = true }) // intercepta o toque
    }
    // The picker's choice is written through mudar, and onFechar hides it again.
    if (abrir) SeletorMarca(onEscolher = mudar, onFechar = { abrir = false })
}

/** Seletor de data: mostra dd/MM/yyyy no campo e abre o calendário Material3 ao tocar; grava em ISO.
 *  Com hora, mantém a hora do valor (ou a atual). */
@Composable
private fun CampoData(c: Campo.Data, valor: String, mudar: (String) -> Unit) {
    var abrir by remember { mutableStateOf(false) }
    // When dataDe returns null, the field shows empty and the calendar opens on today. In the hora
    // lines below, a value written as "$ymd $hora:00" has a 10-character date, a space at index 10
    // and HH:mm at 11..15, which substring(11, 16) returns. Shorter values fall back to the
    // current time, and take(5) cuts it to HH:mm.
    val data = dataDe(valor)
    // hora atual do valor, ou a de agora quando ainda não tem
    val hora = if (c.comHora && valor.length >= 16) valor.substring(11, 16)
        else LocalTime.now().withSecond(0).withNano(0).toString().take(5)
    Box {
        // With a time, the field shows the date, two spaces, then HH:mm.
        OutlinedTextField(
            value = data?.format(fmtData)?.let { if (c.comHora) "$it  $hora" else it }.orEmpty(),
            onValueChange = {},
            readOnly = true,
            label = { Text(c.rotulo + if (c.obrigatorio) " *" else "") },
            placeholder = { Text("Toque pra escolher") },
            trailingIcon = { Text("🗓", modifier = Modifier.padding(end = 4.dp)) },
            modifier = Modifier.fillMaxWidth(),
        )
        // Same tap overlay as in CampoMarca: it keeps the read-only field from handling the touch.
        Box(Modifier.matchParentSize().clickable { abrir = true }) // intercepta o toque
    }
    if (abrir) {
        // Epoch day times 86,400,000 ms gives that day's UTC midnight. For example, day 1 becomes
        // 86,400,000.
        val estado = rememberDatePickerState(
            initialSelectedDateMillis = (data ?: LocalDate.now()).toEpochDay() * 86_400_000L,
        )
        DatePickerDialog(
            onDismissRequest = { abrir = false },
            confirmButton = {
                TextButton(onClick = {
                    // millis do DatePicker é meia-noite UTC, então LocalDate.ofEpochDay devolve exatamente o dia clicado
                    estado.selectedDateMillis?.let {
                        // Integer division turns the millis back into an epoch day, and toString
                        // gives ISO yyyy-MM-dd.
                        val ymd = LocalDate.ofEpochDay(it / 86_400_000L).toString()
                        // ":00" adds seconds, producing the layout the hora substring reads back.
                        // If no day is selected, OK only closes the dialog.
                        mudar(if (c.comHora) "$ymd $hora:00" else ymd)
                    }
                    abrir = false
                }) { Text("OK") }
            },
            dismissButton = { TextButton(onClick = { abrir = false }) { Text("Cancelar") } },
        ) { DatePicker(state = estado) }
    }
}

/** Dropdown: o CÓDIGO é gravado; mostra o rótulo. */
@Composable
private fun CampoOpcoes(c: Campo.Opcoes, valor: String, mudar: (String) -> Unit) {
    // Tracks whether the menu is expanded; the box toggles it through onExpandedChange.
    var aberto by remember { mutableStateOf(false) }
    ExposedDropdownMenuBox(expanded = aberto, onExpandedChange = { aberto = it }) {
        // opcoes maps code to label. A stored code that is not in the map shows as empty text.
        OutlinedTextField(
            value = c.opcoes[valor].orEmpty(),
            onValueChange = {},
            readOnly = true,
            label = { Text(c.rotulo + if (c.obrigatorio) " *" else "") },
            trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = aberto) },
            modifier = Modifier.fillMaxWidth().menuAnchor(MenuAnchorType.PrimaryNotEditable, enabled = true),
        )
        // Each entry writes its code, not its label, then closes the menu.
        ExposedDropdownMenu(expanded = aberto, onDismissRequest = { aberto = false }) {
            c.opcoes.forEach { (cod, rot) ->
                DropdownMenuItem(
                    text = { Text(rot) },
                    onClick = { mudar(cod); aberto = false },
                )
            }
        }
    }
}

@Composable
private fun Dica(texto: String) {
    // Smaller, muted text used for hints and for Aviso fields.
    Text(texto, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
}

/** Texto livre com a lista de sugestões que contêm o que foi digitado. */
@Composable
private fun CampoAutoc(c: Campo.Autoc, valor: String, mudar: (String) -> Unit) {
    var aberto by remember { mutableStateOf(false) }
    // Options are matched case-insensitively by substring, an exact match is excluded, and at most
    // 8 are kept. Empty input matches every option, so the first 8 appear. Typing an option
    // exactly removes it from the list.
    val sugestoes = c.opcoes.filter { it.contains(valor.trim(), ignoreCase = true) && !it.equals(valor.trim(), true) }.take(8)
    // The menu is shown only while there are suggestions. Typing sets aberto again, so the list
    // comes back after a choice.
    ExposedDropdownMenuBox(expanded = aberto && sugestoes.isNotEmpty(), onExpandedChange = { aberto = it }) {
        OutlinedTextField(
            value = valor,
            onValueChange = { mudar(it); aberto = true },
            label = { Text(c.rotulo + if (c.obrigatorio) " *" else "") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth().menuAnchor(MenuAnchorType.PrimaryEditable, enabled = true),
        )
        ExposedDropdownMenu(expanded = aberto && sugestoes.isNotEmpty(), onDismissRequest = { aberto = false }) {
            // Choosing writes the option text. Since the value then equals that option, the option
            // drops out on the next pass.
            sugestoes.forEach { DropdownMenuItem(text = { Text(it) }, onClick = { mudar(it); aberto = false }) }
        }
    }
}

/** Opções marcáveis; o valor são os códigos marcados, separados por vírgula. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun CampoMulti(c: Campo.Multi, valor: String, mudar: (String) -> Unit) {
    // Blank pieces are dropped, so "" gives an empty set and "a,,b" gives {a, b}. toSet also
    // removes duplicates and keeps the order in which codes were first seen.
    val marcados = valor.split(',').filter { it.isNotBlank() }.toSet()
    Column {
        Text(c.rotulo, style = MaterialTheme.typography.bodyMedium)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // Each chip toggles its code and writes the set back joined by commas. With {a, b}
            // marked, tapping b writes "a" and tapping c writes "a,b,c".
            c.opcoes.forEach { (cod, rot) ->
                FilterChip(
                    selected = cod in marcados,
                    onClick = { mudar((if (cod in marcados) marcados - cod else marcados + cod).joinToString(",")) },
                    label = { Text(rot) },
                )
            }
        }
    }
}
