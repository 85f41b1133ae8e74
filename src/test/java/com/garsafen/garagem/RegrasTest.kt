/*
 * Tests the rules the screens depend on without going through the app's navigation. `Formulario`
 * is hosted alone in a bare `ComponentActivity`, `Marcas` is searched by alias and prefix, and
 * `Lembretes.verificar` runs over data created through `Api`. The notifications it posts are read
 * back from Robolectric's shadow `NotificationManager` after the notification permission is
 * granted.
 */
package com.garsafen.garagem

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.core.app.NotificationCompat
import androidx.test.core.app.ActivityScenario
import com.garsafen.garagem.data.Api
import com.garsafen.garagem.data.Lembretes
import com.garsafen.garagem.data.json
import com.garsafen.garagem.ui.componentes.Campo
import com.garsafen.garagem.ui.componentes.Formulario
import com.garsafen.garagem.ui.componentes.Marcas
import java.time.LocalDate
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** As regras em que as telas se apoiam: o formulário, a busca de marcas e os lembretes. */
@Config(qualifiers = "w320dp-h860dp")
class RegrasTest : Base() {

    @Test fun formularioObrigatorioNumeroComVirgulaVazioESimNao() {
        var salvo: JSONObject? = null
        // A plain activity hosts only the form, and `onSalvar` captures the JSON the form produces
        // in `salvo`.
        val tela = ActivityScenario.launch(ComponentActivity::class.java)
        tela.onActivity {
            it.setContent {
                Formulario("Gasto", listOf(Campo.Texto("nome", "Nome", obrigatorio = true), Campo.Numero("valor", "Valor", prefixo = "R$"),
                    Campo.Numero("km", "Km", decimal = false), Campo.SimNao("cheio", "Tanque cheio")),
                    onFechar = {}, onSalvar = { salvo = it })
            }
        }
        // Saving while empty fails first on the required Nome field, whose label carries " *".
        compose.onNodeWithText("Salvar").performClick()
        compose.onNodeWithText("Preencha \"Nome\".").assertExists()
        compose.onNodeWithText("Nome *").performTextInput("Troca de óleo")
        // The trailing letter makes the number invalid; without it "1.234,5" reads the dot as a
        // thousands separator and the comma as the decimal mark, giving 1234.5.
        compose.onNodeWithText("Valor").performTextInput("1.234,5x")
        compose.onNodeWithText("Salvar").performClick()
        compose.onNodeWithText("\"Valor\" precisa ser um número.").assertExists()
        compose.onNodeWithText("Valor").performTextReplacement("1.234,5")
        // The SimNao field is the only toggleable node, so this click sets `cheio` to true, while
        // the untouched integer Km field is saved as null.
        compose.onNode(isToggleable()).performClick()
        compose.onNodeWithText("Salvar").performClick()
        // `onSalvar` may run on a later frame, so the test polls for `salvo`.
        compose.waitUntil(15_000) { compose.waitForIdle(); salvo != null }
        tela.close()
        // The expected string relies on the keys appearing in the same order as the fields.
        assertEquals("""{"nome":"Troca de óleo","valor":1234.5,"km":null,"cheio":true}""", salvo.toString())
    }

    @Test fun marcasPorApelidoPrefixoEVendas() {
        // The expected order lists names that start with "ch" first, then "Caoa Chery", where a
        // later word starts with it, then "Porsche", where it only appears inside a word.
        assertEquals(listOf("Chevrolet", "Chrysler", "Caoa Chery", "Porsche"), Marcas.buscar(context, "ch").map { it.nome })
        // No brand name starts with "mb", so Mercedes-Benz has to be found through an alias.
        assertEquals("Mercedes-Benz", Marcas.buscar(context, "mb").first().nome)
        // `achar` has to tolerate upper case and a trailing space, and it returns the brand's
        // slug.
        assertEquals("volkswagen" to "alfa-romeo", Marcas.achar(context, "VW ")?.slug to Marcas.achar(context, "Alfa")?.slug)
    }

    @Test fun lembretesSoDaManutencaoVencidaEDaViagemProxima() {
        shadowOf(context as Application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        conta()
        val hoje = LocalDate.now()
        api {
            // The odometer at 50000 and both last services at 49000 km keep every item within its
            // 10000 km interval, so only time can make one due.
            val c = Api.criar("veiculo", json("apelido" to "Onix", "marca" to "Chevrolet", "modelo" to "Onix", "km_inicial" to 50000)).getString("id")
            // Óleo was last done 400 days ago, past the 12-month interval; Freios was done 30 days
            // ago and is not due.
            for ((nome, dias) in listOf("Óleo" to 400L, "Freios" to 30L))
                Api.criar("plano_item", json("veiculo_id" to c, "servico" to nome, "intervalo_km" to 10000, "intervalo_meses" to 12,
                    "ultima_data" to hoje.minusDays(dias).toString(), "ultimo_km" to 49000))
            // Serra starts in 3 days and Litoral in 20, so only Serra is expected to raise a
            // reminder.
            for ((titulo, dias) in listOf("Serra" to 3L, "Litoral" to 20L))
                Api.criar("viagem", json("titulo" to titulo, "veiculo_id" to c, "origem" to "Curitiba", "destino_final" to "Floripa", "pessoas" to 2,
                    "data_inicio" to hoje.plusDays(dias).toString(), "data_fim" to hoje.plusDays(dias + 1).toString()))
        }
        // `verificar` returns the number of notifications it posted: one overdue item plus one
        // upcoming trip.
        assertEquals(2, api { Lembretes.verificar(context) })
        val avisos = shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications
            .map { it.extras.getString(NotificationCompat.EXTRA_TITLE) to it.extras.getString(NotificationCompat.EXTRA_TEXT) }
        assertEquals(setOf("Manutenção vencida" to "Óleo · Onix", "Serra" to "Faltam 3 dia(s) para a viagem."), avisos.toSet())
    }
}
