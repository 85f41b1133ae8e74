/*
 * Lists the account's cars and hosts the dialogs that create or edit a car, take it out of use, or
 * delete it. Garagem loads the cars through carregarCarros, keeps a copy in state and hands that
 * copy to FormVeiculo, so a new car can copy another car's maintenance plan. FormVeiculo builds
 * its fields for the current mode and sends either a create or an update request. When the owner
 * asks to delete, it shows RemoverCarro in its place until that dialog closes. RemoverCarro picks
 * one of three requests from its radio choice and the car's "ativo" flag, and reports whether the
 * car was deleted.
 */
package com.garsafen.garagem.ui.telas

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.DirectionsCar
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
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
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp

import com.garsafen.garagem.data.Api
import com.garsafen.garagem.data.Rotulos
import com.garsafen.garagem.data.hojeIso
import com.garsafen.garagem.data.json
import com.garsafen.garagem.data.porcento
import com.garsafen.garagem.data.sim
import com.garsafen.garagem.data.txt
import com.garsafen.garagem.ui.Nav
import com.garsafen.garagem.ui.componentes.Campo
import com.garsafen.garagem.ui.componentes.Carga
import com.garsafen.garagem.ui.componentes.Formulario
import com.garsafen.garagem.ui.componentes.LinhaCarro
import com.garsafen.garagem.ui.componentes.Tela
import com.garsafen.garagem.ui.componentes.Vazio

import kotlinx.coroutines.launch

import org.json.JSONObject

/** Os carros da conta (os próprios e os compartilhados com ela). */
internal suspend fun carregarCarros(): List<JSONObject> = Api.lista("veiculos")

/** Aba Garagem: os carros do usuario. Tocar num carro abre os detalhes do veiculo. */
@Composable
fun Garagem(nav: Nav) {
    // True while the new-car form is open: the floating button sets it and the form's onFechar
    // clears it.
    var novo by remember { mutableStateOf(false) }
    // Filled as a side effect of the loader lambda, so it stays empty until the first load
    // finishes. Until then the form offers only the suggested-plan option.
    var carros by remember { mutableStateOf<List<JSONObject>>(emptyList()) }

    Tela("Garagem",
        acaoFlutuante = {
            ExtendedFloatingActionButton(
                text = { Text("Carro") },
                icon = { Icon(Icons.Default.Add, "Carro") },
                onClick = { novo = true }
            )
        }) { pad ->
        Carga("garagem", { carregarCarros().also { carros = it } }, Modifier.padding(top = pad.calculateTopPadding())) { lista ->
            if (lista.isEmpty()) {
                // An empty result shows the placeholder, not an empty list.
                Vazio(Icons.Default.DirectionsCar, "Nenhum carro ainda", "Toque em “Carro” para cadastrar.")
            } else {
                // Cards get 16dp of outer padding and 12dp between them.
                LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    // Tapping a car navigates with its "id". A missing id is passed on as the
                    // default "".
                    items(lista) { c ->
                        LinhaCarro(c, { nav.veiculo(txt(c, "id", "")) }) {
                            // A missing "plano_concluido" falls back to "0", so it shows
                            // porcento(0). A value of "75" is read as the integer 75.
                            Text("Plano concluído: ${porcento(txt(c, "plano_concluido", "0").toInt())}")
                        }
                    }
                }
            }
        }
    }

    // Drawn after Tela, so the form is composed on top of the list. After a successful create, the
    // new id goes to nav.veiculo.
    if (novo) {
        FormVeiculo(atual = null, outros = carros, onFechar = { novo = false }) { novoId -> nav.veiculo(novoId) }
    }
}

/**
 * Formulario de VEICULO: cadastro novo (atual == null) ou edicao de um carro existente.
 * No cadastro, permite copiar o plano de manutencao de outro carro.
 */
@Composable
fun FormVeiculo(atual: JSONObject?, outros: List<JSONObject>, onFechar: () -> Unit, onApagado: () -> Unit = { }, onCriado: (String) -> Unit = { }) {
    // A LinkedHashMap, so the options keep the order in which they are added.
    val copiar = linkedMapOf("" to "Sugerido para este carro (recomendado)")
    // Keys are each car's "id" and values are labels. The empty key comes first and stands
    // for the suggested plan, since linkedMapOf keeps insertion order.
    outros.forEach { copiar[txt(it, "id", "")] = "Copiar do ${txt(it, "apelido", "")}" }

    // Rebuilt on every composition. Only the last entry depends on the mode: creating adds the
    // plan-copy choice, and editing adds the in-use switch.
    val campos = buildList {
        add(Campo.Texto("apelido", "Apelido", true, dica = "Ex.: Freemont, Carro da Ana"))
        add(Campo.Marca("marca", "Marca", true))
        add(Campo.Texto("modelo", "Modelo", true))
        add(Campo.Texto("versao", "Versão"))
        add(Campo.Numero("ano_modelo", "Ano do modelo", decimal = false))
        add(Campo.Texto("placa", "Placa"))
        add(Campo.Opcoes("combustivel", "Combustível", Rotulos.combustivelVeiculo, true))
        add(Campo.Numero("tanque_litros", "Tanque", true, sufixo = "litros"))
        add(Campo.Numero("consumo_urbano_kml", "Consumo na cidade", true, sufixo = "km/l"))
        add(Campo.Numero("consumo_rodovia_kml", "Consumo na estrada", true, sufixo = "km/l"))
        add(Campo.Aviso("Os consumos são só o ponto de partida: o app aprende o consumo real com seus abastecimentos de tanque cheio."))
        add(Campo.Aviso("Perfil técnico — usado para sugerir o plano de manutenção certo para o seu carro:"))
        add(Campo.Opcoes("tipo_cambio", "Câmbio", Rotulos.tipoCambio))
        add(Campo.SimNao("turbo", "Motor turbo", "Ex.: TSI, T200, T270, 1.0 Turbo"))
        add(Campo.Opcoes("comando", "Comando do motor", Rotulos.comando, true))
        add(Campo.SimNao("uso_severo", "Uso severo", "Muito trânsito, trajetos curtos, poeira, ruas ruins, app de transporte"))
        // The same "km_inicial" key is labelled as current mileage when creating and as initial
        // mileage when editing.
        add(Campo.Numero("km_inicial", if (atual == null) "Quilometragem atual" else "Quilometragem inicial", true, decimal = false, sufixo = "km"))
        if (atual == null) {
            add(Campo.Opcoes("copiar_plano_de", "Plano de manutenção", copiar))
        } else {
            add(Campo.SimNao("ativo", "Carro em uso", "Desligue se vendeu o carro (o histórico fica guardado)"))
        }
    }
    // Remover: so faz sentido na edicao, e so para o DONO do carro.
    val remover = remember { mutableStateOf(false) }
    // While the remove dialog is open, the early return skips the form, so the two are never
    // composed together. onFeito closes both, and it calls onApagado only when the car was
    // actually deleted.
    if (remover.value && atual != null) {
        RemoverCarro(atual,
            onFechar = { remover.value = false },
            onFeito = { excluido ->
                remover.value = false
                onFechar()
                if (excluido) onApagado()
            })
        return
    }

    // When editing, the car's own JSON gives the starting values. A new car starts as FLEX with a
    // 50-litre tank, the suggested-plan option, "NAO_SEI" for the camshaft drive, and turbo and
    // severe use both off.
    val iniciais = atual ?: json(
        "combustivel" to "FLEX",
        "tanque_litros" to 50,
        "copiar_plano_de" to "",
        "comando" to "NAO_SEI",
        "turbo" to 0,
        "uso_severo" to 0,
    )
    // onPedirApagar is set only when editing a car whose "papel" is "DONO". In every other case it
    // is null.
    Formulario(
        titulo = if (atual == null) "Novo carro" else "Editar carro",
        campos = campos,
        iniciais = iniciais,
        onPedirApagar = if (atual != null && txt(atual, "papel") == "DONO") { { remover.value = true } } else null,
        onFechar = onFechar
    ) { dados ->
        if (atual == null) {
            // The start date is set to today, and only on creation.
            dados.put("data_inicial", hojeIso())
            // If txt reads the chosen plan source as null, the key is dropped, so the create
            // request carries no "copiar_plano_de" field.
            if (txt(dados, "copiar_plano_de") == null) dados.remove("copiar_plano_de")
            // The id from the create response goes to onCriado, which Garagem uses to open the new
            // car.
            val criado = Api.criar("veiculo", dados)
            onCriado(txt(criado, "id", ""))
        } else {
            // Editing sends the collected fields to the update call under the existing car's id.
            Api.alterar("veiculo", txt(atual, "id", ""), dados)
        }
    }
}

/**
 * Dialogo de remocao do carro: tirar de uso (ou voltar a usar) ou excluir definitivamente.
 * A exclusao pede a senha do usuario.
 */
@Composable
private fun RemoverCarro(carro: JSONObject, onFechar: () -> Unit, onFeito: (Boolean) -> Unit) {
    // Tied to this dialog's composition, so requests launched here run in a scope that lives only
    // as long as the dialog.
    val escopo = rememberCoroutineScope()
    // The MutableState object is kept so it can be passed to RotuloConfirmarRemocao. Reads and
    // writes of `excluir` go to that same state.
    val excluirEstado = remember { mutableStateOf(false) }
    var excluir by excluirEstado
    var senha by remember { mutableStateOf("") }
    var erro by remember { mutableStateOf<String?>(null) }
    var enviando by remember { mutableStateOf(false) }
    // Read from the car passed in. It decides whether the option that keeps the car deactivates it
    // or reactivates it.
    val emUso = sim(carro, "ativo")

    // Taps outside the dialog are ignored while a request is in flight. Confirm needs a non-blank
    // password only when deleting, so "   " keeps it disabled.
    AlertDialog(
        onDismissRequest = { if (!enviando) onFechar() },
        confirmButton = {
            TextButton(enabled = !enviando && (!excluir || senha.isNotBlank()), onClick = {
                enviando = true
                escopo.launch {
                    // Any exception from these calls is caught below, and enviando is reset after
                    // both success and failure.
                    try {
                        // The branch order matters: deletion is checked first, so it wins whatever
                        // the car's current status. Only deletion reports true to onFeito.
                        when {
                            // The password travels in the body of the delete request.
                            excluir -> { Api.remover("veiculo", txt(carro, "id", ""), json("senha" to senha)); onFeito(true) }
                            // A car in use is switched off; otherwise the else branch switches it
                            // back on.
                            emUso -> { Api.alterar("veiculo", txt(carro, "id", ""), json("ativo" to false)); onFeito(false) }
                            else -> { Api.alterar("veiculo", txt(carro, "id", ""), json("ativo" to true)); onFeito(false) }
                        }
                    } catch (e: Exception) {
                        // If the exception has no message, a fixed fallback text is shown.
                        erro = e.message ?: "Não foi possível remover o carro."
                    }
                    enviando = false
                }
            }) { with(RotuloConfirmarRemocao(emUso, excluirEstado)) { invoke() } }
        },
        dismissButton = { TextButton(enabled = !enviando, onClick = onFechar) { Text("Cancelar") } },
        title = { Text("Remover ${txt(carro, "apelido", "carro")}") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // A opcao marcada de inicio e a que nao apaga nada.
                OpcaoRemover(marcada = !excluir, titulo = if (emUso) "Marcar como fora de uso" else "Voltar a usar este carro",
                    texto = if (emUso) "Para carro vendido ou parado. Sai do painel, mas todo o histórico fica guardado e dá para reativar." else "O carro volta para o painel e para os alertas.",
                    onClick = { excluir = false; erro = null })
                // Choosing either option clears any earlier error.
                OpcaoRemover(marcada = excluir, titulo = "Excluir definitivamente",
                    texto = "Apaga o carro, o plano, os serviços, as fotos e as viagens dele. Não dá para desfazer.",
                    onClick = { excluir = true; erro = null })
                // The password field appears only in delete mode. Its text is kept if the user
                // switches back, but it is sent only with a delete.
                if (excluir) {
                    OutlinedTextField(senha, { senha = it; erro = null }, Modifier.fillMaxWidth(), label = { Text("Senha") },
                        visualTransformation = PasswordVisualTransformation(), singleLine = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password))
                }
                // The error is cleared when the user changes option or edits the password.
                erro?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        }
    )
}

/**
 * One radio option. Tapping anywhere on the row calls the same onClick as the button itself.
 */
@Composable
private fun OpcaoRemover(marcada: Boolean, titulo: String, texto: String, onClick: () -> Unit) {
    Row(Modifier.fillMaxWidth().clickable(onClick = onClick), verticalAlignment = Alignment.Top) {
        RadioButton(selected = marcada, onClick = onClick)
        // The text is pushed down 12dp relative to the top-aligned radio button.
        Column(Modifier.padding(top = 12.dp)) {
            Text(titulo, style = MaterialTheme.typography.titleSmall)
            Text(texto, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}
