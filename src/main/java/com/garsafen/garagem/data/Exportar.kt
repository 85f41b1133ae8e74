package com.garsafen.garagem.data

import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Baixa a cópia de todos os dados da conta para um arquivo e o oferece pelo menu de compartilhar. */
suspend fun exportarDados(context: Context) {
    val dados = Api.obj("exportar")
    val arquivo = withContext(Dispatchers.IO) {
        val dir = File(context.cacheDir, "exportar").apply { mkdirs() }
        File(dir, "garagem-dados-${hojeIso()}.json").apply { writeText(dados.toString(2)) }
    }
    val uri = FileProvider.getUriForFile(context, "${context.packageName}.arquivos", arquivo)
    val enviar = Intent(Intent.ACTION_SEND)
        .setType("application/json")
        .putExtra(Intent.EXTRA_STREAM, uri)
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    context.startActivity(Intent.createChooser(enviar, "Exportar meus dados").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
}
