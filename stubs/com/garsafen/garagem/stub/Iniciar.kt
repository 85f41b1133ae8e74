/*
 * THE START COMMAND (not a test; see README): starts the stand-in server on 127.0.0.1, launches
 * MainActivity in its host, Robolectric, goes through the screens a first-time user reaches and
 * saves a picture of each one to target/telas/.
 */
package com.garsafen.garagem.stub

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.garsafen.garagem.MainActivity
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode

@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Iniciar {
    @get:Rule val compose = createEmptyComposeRule()
    private var numero = 0
    private lateinit var tela: ActivityScenario<MainActivity>

    @Test fun iniciar() {
        val servidor = Servidor.compartilhado()
        println("Stand-in server on http://127.0.0.1:${servidor.porta}/api")
        compose.mainClock.autoAdvance = false
        tela = ActivityScenario.launch(MainActivity::class.java)
        compose.mainClock.advanceTimeBy(2500)
        foto("abertura")
        compose.mainClock.autoAdvance = true

        tocar("Primeira vez? Criar conta", "login")
        digitar("Nome", "Visitante")
        digitar("E-mail", "visitante@exemplo.com")
        digitar("Crie uma senha (mín. 8)", "visitante1")
        tocar("Criar conta")
        tocar("Pular", "apresentacao")
        for (aba in listOf("Painel", "Garagem", "Viagens", "Mais")) {
            tocar(aba)
            Thread.sleep(500)  // as telas carregam do stand-in
            compose.waitForIdle()
            foto(aba.lowercase())
        }
    }

    /** Espera o texto, fotografa a tela (se pedido) e toca nele. */
    private fun tocar(texto: String, fotoAntes: String? = null) {
        runCatching { compose.waitUntil(20_000) { compose.onAllNodesWithText(texto).fetchSemanticsNodes().isNotEmpty() } }
            .onFailure { foto("erro"); println(compose.onRoot().printToString()); throw it }
        compose.waitForIdle()
        fotoAntes?.let { foto(it) }
        compose.onAllNodesWithText(texto)[0].performClick()
        compose.waitForIdle()
    }

    private fun digitar(campo: String, texto: String) = compose.onAllNodesWithText(campo)[0].performTextInput(texto)

    private fun foto(nome: String) {
        val arquivo = File("target/telas/%02d-%s.png".format(++numero, nome))
        arquivo.parentFile.mkdirs()
        tela.onActivity { a ->
            val v = a.window.decorView
            val imagem = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
            v.draw(Canvas(imagem))
            arquivo.outputStream().use { imagem.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        println("Screen saved: $arquivo")
    }
}
