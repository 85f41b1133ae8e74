package com.garsafen.garagem

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.core.content.FileProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.garsafen.garagem.data.Api
import com.garsafen.garagem.data.Sessao
import com.garsafen.garagem.stub.Servidor
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith

/** Base dos testes: o stand-in limpo, preferências limpas e o app aberto pelo MainActivity. */
@RunWith(AndroidJUnit4::class)
abstract class Base {
    @OptIn(ExperimentalTestApi::class)
    @get:Rule val compose = createEmptyComposeRule(NaPrincipal)

    /** Os efeitos voltam à thread principal, como no aparelho (a navegação exige). */
    private object NaPrincipal : CoroutineDispatcher() {
        private val principal = Handler(Looper.getMainLooper())
        override fun dispatch(context: CoroutineContext, block: Runnable) { principal.post(block) }
    }

    val servidor: Servidor = Servidor.compartilhado()
    val context: Context get() = ApplicationProvider.getApplicationContext()

    @Before fun limpar() {
        // o FileProvider guarda a pasta de cache do primeiro teste do processo; cada teste tem a sua
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
        servidor.limpar()
        servidor.admins.clear()
        Api.token = null
        for (p in listOf("garagem_sessao", "garagem_guia", "garagem_preferencias", "garagem_lembretes"))
            context.getSharedPreferences(p, Context.MODE_PRIVATE).edit().clear().commit()
    }

    /** Cria a conta pelo próprio app (a sessão fica guardada) e marca a apresentação como vista. */
    fun conta(email: String = "ana@exemplo.com", senha: String = "segredo123", nome: String = "Ana Souza"): Sessao.Usuario =
        runBlocking { Sessao.cadastrar(context, nome, email, senha) }.also {
            context.getSharedPreferences("garagem_guia", Context.MODE_PRIVATE).edit().putBoolean("apresentacao", true).commit()
        }

    private val abertas = mutableListOf<ActivityScenario<MainActivity>>()

    fun abrir(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java).also { abertas += it }

    @After fun fechar() { abertas.forEach { it.close() } }

    /** Espera o texto aparecer (as chamadas ao stand-in são assíncronas). */
    fun espera(texto: String, substring: Boolean = false): SemanticsNodeInteraction {
        compose.waitUntil(15_000) { compose.onAllNodesWithText(texto, substring = substring).fetchSemanticsNodes().isNotEmpty() }
        return compose.onAllNodesWithText(texto, substring = substring)[0]
    }

    fun <T> api(bloco: suspend () -> T): T = runBlocking { bloco() }
}
