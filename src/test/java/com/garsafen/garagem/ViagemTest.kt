/*
 * Drives trip planning through the Viagens tab and checks the server's trip math through what the
 * screens show. Every trip leaves on `ida`, 14 days after today, so dated labels are computed from
 * it. `carro` sets up the account and a car with a 50 L tank and equal city and road consumption.
 * `viagem` creates the trip, and `trecho` adds a leg to a given day after looking that day's id up
 * in `servidor.banco`. The UI helpers wait or scroll because lazy lists compose only the rows on
 * screen.
 */
package com.garsafen.garagem

import android.app.Application
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isOn
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.garsafen.garagem.data.Api
import com.garsafen.garagem.data.json
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class ViagemTest : Base() {
    /**
     * It is fixed once per test instance, so every date label in a test derives from the same day.
     */
    private val ida = LocalDate.now().plusDays(14)

    /** Um carro da conta (50 L, 10 km/l na estrada). */
    private fun carro(consumo: Double = 10.0): String {
        // Calls `conta()` first, so one call gives each test both its account and its car.
        conta()
        return api { Api.criar("veiculo", json("apelido" to "Fusca", "marca" to "Fiat", "modelo" to "Uno", "combustivel" to "FLEX", "comando" to "CORRENTE",
            "tanque_litros" to 50, "consumo_urbano_kml" to consumo, "consumo_rodovia_kml" to consumo, "km_inicial" to 50000)) }.getString("id")
    }

    /**
     * A trip of `dias` days ends on `ida + dias - 1`, and its `viagem_dia` rows exist once it is
     * created, which `trecho` relies on.
     */
    private fun viagem(carro: String, dias: Long = 2, vararg extra: Pair<String, Any?>): String = api {
        Api.criar("viagem", json("titulo" to "Litoral", "veiculo_id" to carro, "origem" to "Curitiba", "destino_final" to "Floripa", "pessoas" to 2,
            "data_inicio" to ida.toString(), "data_fim" to ida.plusDays(dias - 1).toString(), *extra)).getString("id")
    }

    private fun trecho(viagem: String, dia: Int, origem: String, destino: String, km: Int, via: String = "RODOVIA", vararg extra: Pair<String, Any?>) {
        // `first` throws NoSuchElementException when the trip has no day with that `dia_num`.
        val d = servidor.banco.onde("viagem_dia", "viagem_id", viagem).first { it.getInt("dia_num") == dia }.getString("id")
        api { Api.criar("viagem_trecho", json("dia_id" to d, "origem" to origem, "destino" to destino, "distancia_km" to km, "tipo_via" to via, *extra)) }
    }

    private fun abrirViagens() { abrir(); espera("Viagens").performClick() }
    /** O botão "Nova viagem" (o ExtendedFloatingActionButton tira o texto da semântica): o único botão da lista vazia. */
    private fun novaViagem() { espera("Nenhuma viagem"); compose.onNode(SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Button)).performClick() }
    private fun abrirViagem() { espera("Litoral").performClick(); espera("Roteiro") }
    private fun campo(rotulo: String, texto: String) = espera(rotulo).performTextInput(texto)
    /**
     * Waits for the button's text to disappear, meaning the form closed after saving; if a
     * validation error keeps the form open, the wait fails after 15 s.
     */
    private fun salvar(botao: String = "Salvar") {
        compose.onNodeWithText(botao).performScrollTo().performClick()
        compose.waitUntil(15_000) { compose.onAllNodesWithText(botao).fetchSemanticsNodes().isEmpty() }
    }
    /**
     * Scrolls the lazy list until a node with this text is composed; `performScrollToNode` fails
     * if none is ever found.
     */
    private fun rolarAte(texto: String) { compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText(texto)) }

    @Test fun novaViagemCriaOsDiasEAbre() {
        carro(); abrirViagens()
        novaViagem()
        campo("Nome da viagem *", "Serra"); campo("Saindo de *", "Curitiba"); campo("Destino final *", "Gramado")
        // With no dates typed, the new trip starts on `ida` and reaches at least day 5, which the
        // next line checks by scrolling.
        salvar("Criar viagem")
        espera("DIA 1 · " + ida.format(DateTimeFormatter.ofPattern("dd/MM")))
        rolarAte("DIA 5 · " + ida.plusDays(4).format(DateTimeFormatter.ofPattern("dd/MM")))
        // Back in the list, the trip appears under Planejando.
        compose.onNodeWithContentDescription("Voltar").performClick()
        espera("Planejando"); compose.onNodeWithText("Serra").assertExists()
    }

    @Test fun voltaAntesDaIdaMostraAMensagem() {
        carro(); abrirViagens()
        novaViagem()
        campo("Nome da viagem *", "Serra"); campo("Saindo de *", "Curitiba"); campo("Destino final *", "Gramado")
        compose.onNodeWithText("Volta *").performClick()
        // The date picker is switched to text input so the date can be typed as MMddyyyy, here the
        // day before `ida`.
        compose.onNodeWithContentDescription("Switch to text input mode").performClick()
        compose.onNodeWithText("Date").performTextReplacement(ida.minusDays(1).format(DateTimeFormatter.ofPattern("MMddyyyy")))
        compose.onNodeWithText("OK").performClick()
        compose.onNodeWithText("Criar viagem").performScrollTo().performClick()
        espera("A volta precisa ser depois da ida.")
    }

    @Test fun trechoSomaOKmDoDiaEDaViagem() {
        viagem(carro())
        abrirViagens(); abrirViagem()
        // `[0]` picks the first of the matching "Adicionar trecho" buttons.
        compose.onAllNodesWithText(" Adicionar trecho")[0].performClick()
        campo("Saindo de *", "Curitiba"); campo("Chegando a *", "Joinville"); campo("Distância *", "240"); campo("Pedágios", "30")
        salvar()
        // 240 km in 3h 00min is 80 km/h on a RODOVIA leg, and the extra 15 min is stop time added
        // to the day's total.
        espera("240 km · 3h 00min ao volante · 3h 15min com paradas")
        compose.onNodeWithText("240 km · Rodovia · 3h 00min · pedágio R$ 30,00").assertExists()
        compose.onNodeWithText("240 km").assertExists() // a distância prevista da viagem
        compose.onNodeWithContentDescription("Abrir no Maps").performClick()
        val mapa = shadowOf(ApplicationProvider.getApplicationContext<Application>()).nextStartedActivity
        // The Maps button starts an activity whose URI must be a Google Maps directions link.
        assertTrue(mapa.dataString!!.startsWith("https://www.google.com/maps/dir/"))
    }

    @Test fun gastoApareceEmGastosECustos() {
        viagem(carro())
        abrirViagens(); abrirViagem()
        compose.onNodeWithText("Gastos").performClick()
        espera(" Adicionar gasto").performClick()
        compose.onNodeWithText("Categoria *").performClick(); compose.onNodeWithText("Alimentação").performClick()
        campo("Valor *", "85,50"); campo("Descrição", "Almoço na estrada")
        salvar()
        espera("R$ 85,50"); compose.onNodeWithText("Almoço na estrada").assertExists()
        compose.onNodeWithText("Custos").performClick()
        // The Custos tab must list the new expense in its own line.
        rolarAte("Gasto: R$ 85,50")
    }

    @Test fun marcarItemEAdicionarNoChecklist() {
        viagem(carro())
        abrirViagens(); abrirViagem()
        // A new trip has 7 checklist items, 4 of them mandatory; ticking the first one drops the
        // pending count to 3, so that item is mandatory.
        espera("4 item(ns) obrigatório(s) do checklist pendente(s)", substring = true)
        compose.onNodeWithText("Checklist").performClick()
        espera("0 de 7 feitos", substring = true)
        compose.onAllNodes(isToggleable())[0].performClick()
        espera("3 item(ns) obrigatório(s) do checklist pendente(s)", substring = true)
        // Exactly one toggle is on after the click.
        compose.onAllNodes(isToggleable() and isOn()).fetchSemanticsNodes().let { assertEquals(1, it.size) }
        rolarAte(" Adicionar item"); compose.onNodeWithText(" Adicionar item").performClick()
        campo("Item *", "Adaptador de tomada")
        // "Bagagem" matches more than one node, and the last match is the one tapped.
        compose.onNodeWithText("Categoria *").performClick(); compose.onAllNodesWithText("Bagagem").onLast().performClick()
        salvar()
        espera("Adaptador de tomada")
    }

    @Test fun editarEApagarAViagem() {
        viagem(carro())
        abrirViagens(); abrirViagem()
        compose.onNodeWithContentDescription("Editar viagem").performClick()
        espera("Nome da viagem *").performTextClearance(); campo("Nome da viagem *", "Serra Gaúcha")
        salvar()
        espera("Serra Gaúcha")
        compose.onNodeWithContentDescription("Editar viagem").performClick()
        // Deleting needs a confirmation and then returns to the empty trip list.
        espera("Apagar").performScrollTo().performClick(); espera("Confirmar").performClick()
        espera("Nenhuma viagem")
    }

    @Test fun diaNovoComHospedagem() {
        viagem(carro())
        abrirViagens(); abrirViagem()
        rolarAte(" Adicionar dia"); compose.onNodeWithText(" Adicionar dia").performClick()
        campo("Título do dia", "Praia"); campo("Hospedagem", "Pousada Sol"); campo("Valor da hospedagem", "200")
        salvar()
        // A day added to a 2-day trip becomes day 3, dated `ida + 2`.
        rolarAte("DIA 3 · " + ida.plusDays(2).format(DateTimeFormatter.ofPattern("dd/MM")))
        // The lodging row shows its name and price, and its status reads A reservar.
        rolarAte(" Pousada Sol · R$ 200,00"); compose.onNodeWithText("A reservar").assertExists()
    }

    @Test fun aprovarIniciarEConcluir() {
        viagem(carro())
        abrirViagens(); abrirViagem()
        compose.onNodeWithText("Aprovar").performClick()
        espera("Iniciar viagem").performClick()
        // The status moves from Aprovar to Na estrada to Concluída.
        espera("Na estrada"); compose.onNodeWithText("Concluir viagem").performClick()
        espera("Concluída")
    }

    @Test fun itemCriticoVencidoBloqueiaAViagem() {
        val c = carro()
        // A critical item last done at 20000 km in 2020 is overdue by distance, since the car is
        // at 50000, and by time, and that blocks starting the trip.
        api { Api.criar("plano_item", json("veiculo_id" to c, "servico" to "Pastilhas de freio", "critico" to true, "intervalo_km" to 10000,
            "intervalo_meses" to 12, "ultimo_km" to 20000, "ultima_data" to "2020-01-10")) }
        viagem(c)
        abrirViagens(); abrirViagem()
        espera("Item crítico vencido", substring = true)
        compose.onNodeWithText("Aprovar").performClick()
        espera("Iniciar viagem").performClick()
        espera("A viagem está bloqueada", substring = true)
        // The Carro tab lists the overdue item as Vencida.
        compose.onNodeWithText("Carro").performClick()
        espera("Vencida")
    }

    // --- regras -------------------------------------------------------------------------

    @Test fun custosSomamCombustivelPedagioHospedagemEAlimentacao() {
        // 240 km a 12 km/l com ar (+10%) = 22 L a R$ 6,00; pedágio 30; hospedagem 200; 2 pessoas x 3 dias x R$ 150
        val v = viagem(carro(12.0), 3, "preco_litro_previsto" to 6.0, "ar_condicionado" to true, "orcamento_total" to 1000)
        trecho(v, 1, "Curitiba", "Joinville", 240, "RODOVIA", "pedagio_valor" to 30)
        // Puts the 200 of lodging on one of this trip's day rows.
        api { Api.alterar("viagem_dia", servidor.banco.onde("viagem_dia", "viagem_id", v)[0].getString("id"), json("hospedagem_valor" to 200)) }
        abrirViagens(); abrirViagem()
        espera("Alimentação estimada em R$ 150 por pessoa por dia.", substring = true)
        compose.onNodeWithText("Custos").performClick()
        espera("Total previsto")
        // Fuel is 240 / 12 × 1,1 = 22 L × 6 = R$ 132 and food is 2 × 3 × 150 = R$ 900. The total
        // is 132 + 30 + 200 + 900 = R$ 1.262, which is R$ 631 per person and R$ 262 over the
        // budget of 1000.
        for (t in listOf("R$ 1.262,00", "R$ 631,00", "Estouro previsto", "R$ 262,00", "22,0 L", "R$ 132,00", "R$ 900,00")) rolarAte(t)
    }

    @Test fun temposPorTipoDeViaEAbastecimentoOndeOTanqueAcaba() {
        // 50 L a 10 km/l = 500 km, abastecendo antes dos últimos 15%: 425 km
        val v = viagem(carro(), 3)
        // Day 1 is 300 km of road, day 2 is 100 km of Serra and day 3 is 100 km of road. The
        // running total goes from 400 to 500 km on C → D, which crosses the 425 km point, so only
        // that leg should carry the refuel hint.
        trecho(v, 1, "A", "B", 300); trecho(v, 2, "B", "C", 100, "SERRA"); trecho(v, 3, "C", "D", 100)
        abrirViagens(); abrirViagem()
        // A Serra leg takes 2h for 100 km, or 50 km/h, against 1h 15min for 100 km of road at 80
        // km/h.
        rolarAte("100 km · Serra · 2h 00min")
        rolarAte("100 km · 2h 00min ao volante · 2h 15min com paradas")
        rolarAte("100 km · 1h 15min ao volante · 1h 30min com paradas")
        // The hint must sit next to C → D, and the next line checks that it appears nowhere else.
        compose.onNode(hasText(" Abasteça neste trecho") and hasAnySibling(hasText("C → D"))).assertExists()
        assertEquals(1, compose.onAllNodesWithText(" Abasteça neste trecho").fetchSemanticsNodes().size)
    }

}
