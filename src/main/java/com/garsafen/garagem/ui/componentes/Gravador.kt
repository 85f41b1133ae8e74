/*
 * Records one microphone clip to an AAC/MPEG-4 file in the cache's anexos folder. iniciar builds
 * and starts a MediaRecorder; parar or cancelar must follow, because only they release it. A null
 * rec means no recording is active.
 */
package com.garsafen.garagem.ui.componentes

import android.content.Context
import android.media.MediaRecorder
import android.os.Build

import java.io.File

/** Gravador de um clipe de áudio de voz (m4a), via MediaRecorder. */
internal class Gravador(private val context: Context) {
    private var rec: MediaRecorder? = null
    var arquivo: File? = null
        private set

    fun iniciar() {
        val dir = File(context.cacheDir, "anexos").apply { mkdirs() }
        val f = File(dir, "audio-${System.currentTimeMillis()}.m4a")
        // The MediaRecorder(Context) constructor exists only from API 31 (S); older devices use
        // the deprecated no-argument one.
        val r = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) MediaRecorder(context) else @Suppress("DEPRECATION") MediaRecorder()
        r.setAudioSource(MediaRecorder.AudioSource.MIC)
        r.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
        r.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
        r.setAudioEncodingBitRate(96_000)
        r.setAudioSamplingRate(44_100)
        r.setOutputFile(f.absolutePath)
        // Set before prepare and start, so if either throws, a later parar still finds and
        // releases the recorder.
        rec = r; arquivo = f
        r.prepare(); r.start()
    }

    /** Para e devolve o arquivo gravado (ou null se não havia gravação). */
    fun parar(): File? {
        val r = rec ?: return null
        rec = null
        // stop throws when no valid audio was captured; the partial file is then deleted and null
        // returned.
        val ok = runCatching { r.stop(); arquivo }.getOrElse { arquivo?.delete(); null }
        r.release()
        return ok
    }

    fun cancelar() {
        parar()?.delete()
        // arquivo is cleared only here; after parar it still points at the file.
        arquivo = null
    }
}
