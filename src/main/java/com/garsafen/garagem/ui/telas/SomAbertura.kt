package com.garsafen.garagem.ui.telas

import android.content.Context
import android.media.AudioManager
import android.media.MediaPlayer
import com.garsafen.garagem.R

/** Som tocado na abertura do app, com preferência para ligar ou desligar. */
object SomAbertura {

    private const val PREFS = "garagem_preferencias"

    fun ligado(context: Context): Boolean =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean("som_abertura", true)

    fun definir(context: Context, ligado: Boolean) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean("som_abertura", ligado).apply()
    }

    fun tocar(context: Context) {
        if (!ligado(context)) return
        // Só toca quando o modo de toque do aparelho está normal.
        val audio = context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
        if (audio?.ringerMode != AudioManager.RINGER_MODE_NORMAL) return

        runCatching {
            MediaPlayer.create(context, R.raw.partida)?.apply {
                setVolume(0.8f, 0.8f)
                setOnCompletionListener { it.release() }
                start()
            }
        }
    }
}
