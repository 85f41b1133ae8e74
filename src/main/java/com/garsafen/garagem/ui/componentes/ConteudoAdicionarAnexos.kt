/*
 * Renders the body of the sheet for adding attachments to a service. It shows a header, a type
 * picker and an optional caption, then either the live recording panel or the buttons for each
 * attachment source, and below them upload progress, the success count, any error and a close
 * button. The class keeps no state of its own: it reads and writes the MutableState holders passed
 * in, and it only launches the activity launchers, whose results are handled by the callbacks the
 * caller registered. Audio goes through the Gravador: comecarGravacao starts it, and the recording
 * panel either stops it and sends the file through enviar or cancels it. While ocupado is true,
 * all five source buttons are disabled and Fechar is hidden.
 */
package com.garsafen.garagem.ui.componentes

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AttachFile
import androidx.compose.material.icons.rounded.Mic
import androidx.compose.material.icons.rounded.PhotoCamera
import androidx.compose.material.icons.rounded.Videocam
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import kotlinx.coroutines.CoroutineScope

/**
 * Conteúdo do ModalBottomSheet de [AdicionarAnexos]: anexos a um serviço.
 */
internal class ConteudoAdicionarAnexos(
    private val titulo: String,
    private val gravador: Gravador,
    private val ocupado: Boolean,
    private val onFechar: () -> Unit,
    private val tipo: MutableState<String>,
    private val legenda: MutableState<String>,
    private val gravando: MutableState<Boolean>,
    private val escopo: CoroutineScope,
    private val context: Context,
    private val servicoId: String,
    private val segundos: MutableIntState,
    private val erro: MutableState<String?>,
    private val progresso: MutableState<Pair<Int, Int>?>,
    private val enviados: MutableIntState,
    private val camera: ManagedActivityResultLauncher<Uri, Boolean>,
    private val video: ManagedActivityResultLauncher<Uri, Boolean>,
    private val permissaoMic: ManagedActivityResultLauncher<String, Boolean>,
    private val arquivoCamera: MutableState<Uri?>,
    private val galeria: ManagedActivityResultLauncher<PickVisualMediaRequest, List<Uri>>,
    private val arquivos: ManagedActivityResultLauncher<Array<String>, List<Uri>>
) : @Composable (ColumnScope) -> Unit {

    /**
     * The ColumnScope receiver goes unused. The inner Column scrolls vertically and adds
     * navigation-bar padding, so the lower buttons stay reachable on short screens or behind
     * gesture bars.
     */
    @Composable
    override fun invoke(coluna: ColumnScope) {
        // Header
        Column(
            modifier = Modifier.verticalScroll(rememberScrollState())
                .padding(start = 20.dp, end = 20.dp, bottom = 24.dp).navigationBarsPadding(),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // Fixed sheet header made of an icon and a heading. The service title follows below in
            // a muted colour.
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Rounded.AttachFile, null, tint = MaterialTheme.colorScheme.primary)
                Spacer(Modifier.width(8.dp))
                Text("Anexos do serviço", style = MaterialTheme.typography.titleLarge)
            }
            Text(titulo, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)

            // Tipo da foto (opcional)
            Text("Do que se trata?", style = MaterialTheme.typography.titleSmall)
            // TIPOS_FOTO is split across two rows: the first three entries go here and the rest go
            // in the next row through drop(3). Each entry therefore appears exactly once. For
            // example, five entries give rows of 3 and 2. Clicking a chip writes its key into
            // tipo, and clicking the selected chip again leaves it selected, so a choice can be
            // changed but not cleared.
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                TIPOS_FOTO.entries.take(3).forEach { (k, r) ->
                    FilterChip(selected = tipo.value == k, onClick = { tipo.value = k }, label = rotuloChip(r))
                }
            }
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                TIPOS_FOTO.entries.drop(3).forEach { (k, r) ->
                    FilterChip(selected = tipo.value == k, onClick = { tipo.value = k }, label = rotuloChip(r))
                }
            }
            // The caption is bound to legenda. enviar receives this state together with tipo, so
            // it applies to whatever is sent next.
            OutlinedTextField(
                value = legenda.value, onValueChange = { legenda.value = it },
                modifier = Modifier.fillMaxWidth(), label = { Text("Legenda (opcional)") },
                placeholder = { Text("Ex.: chicote rompido, perto do alternador") },
                singleLine = true
            )

            // Gravação de áudio
            if (gravando.value) {
                // Shown only while gravando is true. In this mode it replaces the source buttons,
                // so no other capture can start during a recording.
                Row(
                    modifier = Modifier.fillMaxWidth()
                        .clip(RoundedCornerShape(16.dp))
                        .background(MaterialTheme.colorScheme.errorContainer).padding(14.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(Icons.Rounded.Mic, null, tint = MaterialTheme.colorScheme.error)
                    // The elapsed time is shown as minutes and zero-padded seconds. For example,
                    // 75 seconds gives 75 / 60 = 1 and 75 % 60 = 15, which displays as "1:15".
                    Text(
                        String.format("  Gravando… %d:%02d", segundos.intValue / 60, segundos.intValue % 60),
                        modifier = Modifier.weight(1f),
                        color = MaterialTheme.colorScheme.onErrorContainer
                    )
                    // gravando is cleared before parar is called, so the panel returns to the
                    // source buttons. If parar returns null, nothing is sent and no error is set.
                    // Otherwise the file becomes a one-element list of local URIs for enviar.
                    Button(
                        onClick = {
                            gravando.value = false
                            val arq = gravador.parar()
                            if (arq != null) enviar(escopo, erro, progresso, context, servicoId, tipo, legenda, enviados, listOf(uriLocal(context, arq)))
                        },
                        colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error)
                    ) { Text("Parar e enviar") }
                }
                // Cancelling also leaves recording mode. The recorder is told to cancel, and
                // nothing is sent.
                OutlinedButton(
                    onClick = { gravando.value = false; gravador.cancelar() },
                    modifier = Modifier.fillMaxWidth()
                ) { Text("Cancelar gravação") }
            } else {
                // Linha única de 3 origens: cada botão divide a largura em partes iguais.
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                    // Each of the three buttons takes weight 1f, so they share the row width
                    // equally. The camera launcher receives a new cache-file URI with a jpg
                    // extension, and novoArquivoCache also receives arquivoCamera.
                    Botao("Foto", Icons.Rounded.PhotoCamera, !ocupado, Modifier.weight(1f)) {
                        camera.launch(novoArquivoCache(context, arquivoCamera, "jpg"))
                    }
                    // Same as the photo button, but with an mp4 file. It uses the same
                    // arquivoCamera holder as the photo capture.
                    Botao("Vídeo", Icons.Rounded.Videocam, !ocupado, Modifier.weight(1f)) {
                        video.launch(novoArquivoCache(context, arquivoCamera, "mp4"))
                    }
                    // If RECORD_AUDIO is already granted, recording starts at once. Otherwise only
                    // the permission request is launched, and what happens after the user answers
                    // depends on the permMic callback supplied by the caller.
                    Botao("Áudio", Icons.Rounded.Mic, !ocupado, Modifier.weight(1f)) {
                        if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO)
                            == PackageManager.PERMISSION_GRANTED
                        ) comecarGravacao(gravador, gravando, erro)
                        else permissaoMic.launch(Manifest.permission.RECORD_AUDIO)
                    }
                }
                // Fontes que aceitam VÁRIOS de uma vez.
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                    // The gallery picker accepts both images and videos. Its launcher returns a
                    // list of URIs, so several items can be picked at once.
                    OutlinedButton(
                        onClick = { galeria.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageAndVideo)) },
                        modifier = Modifier.weight(1f).height(52.dp), enabled = !ocupado
                    ) { Text("Galeria\n(vários)", style = MaterialTheme.typography.labelMedium) }
                    OutlinedButton(
                        onClick = { arquivos.launch(arrayOf("*/*")) },
                        modifier = Modifier.weight(1f).height(52.dp), enabled = !ocupado
                    ) { Text("Arquivos\n(PDF, vários)", style = MaterialTheme.typography.labelMedium) }
                }
            }

            // Progresso / resultado
            progresso.value?.let { (feitos, total) ->
                Text("Enviando $feitos de $total…", style = MaterialTheme.typography.bodySmall)
                // progresso holds (done, total). For example, (2, 5) shows "Enviando 2 de 5…". No
                // progress value is passed to the bar, so it animates indefinitely.
                LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
            }
            // The success count appears only after an upload finishes, meaning progresso is null
            // and at least one item was sent. It is hidden while the next batch is in progress.
            if (enviados.intValue > 0 && progresso.value == null) {
                Text("${enviados.intValue} anexo(s) enviado(s). Pode adicionar mais ou fechar.",
                    color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodySmall)
            }
            // Shows the last error text, if there is one. This composable never clears it.
            erro.value?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
            // This is only a hint to the user. No check on file size or type happens in this
            // composable.
            Text(
                "Aceita fotos, vídeos, áudios, PDFs e documentos (até 60 MB cada). Na galeria e em Arquivos dá para marcar vários de uma vez.",
                color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall
            )
            // Hiding Fechar while ocupado prevents this button from closing the sheet
            // mid-operation.
            if (!ocupado) {
                FilledTonalButton(onClick = onFechar, modifier = Modifier.fillMaxWidth()) { Text("Fechar") }
            }
        }
    }
}
