/*
 * Drives the car features through the Garagem tab and the car screen, then checks the server's
 * maintenance-plan rules through `Api` calls alone. `carro` creates a Chevrolet Onix through the
 * API, while `novoUno` fills the new-car form for a Fiat Uno. `garagem` and `abrirCarro` chain
 * navigation and pass on whatever `abrir()` returned, and tests call `onActivity` on that value to
 * feed results from file pickers and the camera. `plano` flattens a car's plan into a
 * service-to-status map that the rule tests compare.
 */
package com.garsafen.garagem

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.garsafen.garagem.data.Api
import com.garsafen.garagem.data.ApiErro
import com.garsafen.garagem.data.Sessao
import com.garsafen.garagem.data.json
import com.garsafen.garagem.data.objetos
import java.io.File
import java.time.LocalDate
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** O carro pela Garagem e pela tela dele, contra o stand-in; depois, as regras do plano. */
class VeiculoTest : Base() {

    /**
     * The defaults describe an Onix at 40000 km from 2026-01-10; `extra` pairs are added after
     * them, so callers can pass fields such as `copiar_plano_de` or a different `km_inicial`.
     */
    fun carro(vararg extra: Pair<String, Any?>): String = api {
        Api.criar("veiculo", json("apelido" to "Onix", "marca" to "Chevrolet", "modelo" to "Onix", "combustivel" to "FLEX",
            "km_inicial" to 40000, "data_inicial" to "2026-01-10", *extra))
    }.getString("id")

    /**
     * Scrolls the field into view before replacing its whole text, so long forms can be filled
     * from top to bottom.
     */
    fun campo(rotulo: String, valor: String) = compose.onNodeWithText(rotulo).performScrollTo().performTextReplacement(valor)
    fun toca(texto: String) = espera(texto).performClick()
    fun salvar() = espera("Salvar").performScrollTo().performClick()
    fun fab(rotulo: String) {
        // The button is found by its content description and may appear only after the tab has
        // loaded, hence the wait.
        compose.waitUntil(15_000) { compose.onAllNodesWithContentDescription(rotulo).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription(rotulo).performClick()
    }

    /** Abre o app na aba Garagem (depois da abertura, que também diz "Garagem"). */
    fun garagem() = abrir().also {
        // Viagens shows only once the tab bar is up, so the following lookup of "Garagem" reaches
        // the tab.
        espera("Viagens")
        espera("Garagem").performClick()
    }

    /**
     * Returns the same value as `garagem()`, so `tela` in the attachment test can reach the
     * activity.
     */
    fun abrirCarro() = garagem().also {
        espera("Onix").performClick()
        // "Manutenção" marks that the car screen has loaded.
        espera("Manutenção")
    }

    /**
     * Maps each `plano` entry's `servico` to its `status`; if two entries share a service name,
     * the last one wins.
     */
    fun plano(id: String) = api { Api.obj("veiculos/$id") }.objetos("plano").associate { it.getString("servico") to it.getString("status") }

    /** Abre a Garagem e preenche o formulário de carro novo (um Fiat Uno), sem salvar. */
    fun novoUno() {
        garagem()
        fab("Carro")
        campo("Apelido *", "Meu Uno")
        // Marca is a picker rather than a text field, so it is tapped and Fiat is chosen from the
        // list.
        compose.onNodeWithText("Marca *").performClick()
        toca("Fiat")
        campo("Modelo *", "Uno")
        campo("Consumo na cidade *", "11")
        campo("Consumo na estrada *", "14")
        campo("Quilometragem atual *", "85000")
    }

    @Test fun criaCarroComAMarcaEAbre() {
        conta()
        novoUno()
        salvar()
        espera("Fiat Uno")
        espera("85.000 km")
        espera("Bateria")
        // A new car gets a default plan, so Bateria is listed and the items without history are
        // counted.
        espera("item(ns) sem histórico", substring = true)
    }

    @Test fun novoCarroCopiaOPlanoDeOutroPeloFormulario() {
        conta(); val a = carro()
        // Only car A has this extra item, so equal key sets show that B's plan was copied rather
        // than generated afresh.
        api { Api.criar("plano_item", json("veiculo_id" to a, "servico" to "Lavar o radiador", "intervalo_meses" to 6)) }
        novoUno()
        // Opens the plan-source choice, shown on its default suggested option, and switches it to
        // copying from the Onix.
        compose.onNodeWithText("Sugerido para este carro (recomendado)").performScrollTo().performClick()
        toca("Copiar do Onix")
        salvar()
        espera("Fiat Uno")
        // Car B's id is found by the nickname typed into the form.
        val b = api { Api.lista("veiculos") }.first { it.getString("apelido") == "Meu Uno" }.getString("id")
        assertEquals(plano(a).keys, plano(b).keys)
    }

    @Test fun abreOCarroEVeAsAbas() {
        conta(); carro()
        abrirCarro()
        espera("Plano sugerido para o seu Onix")
        toca("Serviços"); espera("Nenhum serviço registrado", substring = true)
        toca("Gastos"); espera("Gastos por mês")
        toca("Problemas"); espera("Nenhum problema anotado", substring = true)
        fab("Problema")
        campo("O que está acontecendo *", "Barulho na roda")
        salvar()
        espera("Barulho na roda"); espera("Média")
    }

    @Test fun registraServicoEVeOTotal() {
        conta(); carro()
        abrirCarro()
        toca("Serviços"); fab("Serviço")
        campo("O que foi feito *", "Revisão")
        campo("Mão de obra", "150")
        salvar()
        // Labour of 150 alone gives a total of R$ 150,00.
        espera("Total em serviços: R$ 150,00")
        toca("+ Item")
        campo("Descrição *", "Filtro de óleo")
        campo("Quantidade", "2")
        campo("Preço unitário", "35,5")
        salvar()
        // The item adds 2 × 35,5 = 71, bringing the total to 150 + 71 = 221.
        espera("Total em serviços: R$ 221,00")
        // The Gastos split puts all 221 under Preventiva and nothing under Corretiva.
        toca("Gastos"); espera("Preventiva R$ 221,00 · Corretiva R$ 0,00")
    }

    @Test fun doisTanquesCheiosDaoOConsumo() {
        conta(); val id = carro()
        api {
            // A full tank at 41000 km followed by a partial fill at 41200 km leaves nothing
            // measurable yet, so the Gastos tab asks the user to mark a full tank.
            Api.criar("abastecimento", json("veiculo_id" to id, "data" to "2026-02-01", "km" to 41000, "litros" to 40, "tanque_cheio" to true))
            Api.criar("abastecimento", json("veiculo_id" to id, "data" to "2026-02-05", "km" to 41200, "litros" to 20, "tanque_cheio" to false))
        }
        abrirCarro()
        toca("Gastos"); espera("Marque “Encheu o tanque”", substring = true)
        fab("Abastecimento")
        campo("Quilometragem *", "41500")
        campo("Litros *", "30")
        campo("Preço por litro", "6")
        salvar()
        // 500 km com os 20 + 30 litros postos depois do primeiro tanque cheio
        espera("Consumo medido: 10,0 km/l")
        // The cost of this fill is 30 L × R$ 6 = R$ 180,00.
        espera("R$ 180,00")
    }

    @Test fun ultimaVezTiraOItemDeSemHistorico() {
        conta(); carro()
        abrirCarro()
        toca("Bateria")
        toca("Informar a última vez")
        // Confirming the picker with OK fills Data with its preset date, without typing one.
        compose.onNodeWithText("Data *").performClick()
        toca("OK")
        campo("Quilometragem", "40000")
        salvar()
        // The count falls by the item just recorded.
        espera("11 item(ns) sem histórico")
        // Bateria may be outside the visible part of the plan list; scrolling to it composes its
        // status row.
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Bateria"))
        espera("Em dia")
        espera("faltam 36", substring = true)
    }

    @Test fun aplicaASugestaoDoPlano() {
        conta(); val id = carro()
        // Turning on severe use makes the suggested plan differ from the current one, and all five
        // changes adjust existing items rather than create new ones.
        api { Api.alterar("veiculo", id, json("uso_severo" to true)) }
        abrirCarro()
        toca("Plano sugerido para o seu Onix")
        espera("5 sugestão(ões) de mudança", substring = true)
        toca("Aplicar 5 plano(s) ao meu carro")
        espera("0 criado(s), 5 ajustado(s)", substring = true)
        espera("Seu plano já está igual ao sugerido. 👍")
    }

    @Test fun anexaUmArquivoAoServico() {
        conta(); carro()
        // `tela` is kept so that activity results can be delivered through `onActivity`.
        val tela = abrirCarro()
        toca("Serviços"); fab("Serviço")
        campo("O que foi feito *", "Troca de pneus")
        espera("Anexar notas, fotos, vídeos e áudios").performScrollTo().performClick()
        toca("Arquivos\n(PDF, vários)")
        // The picked document is a file written to cacheDir; its URI comes back as the picker's
        // result.
        val nota = File(context.cacheDir, "nota.pdf").apply { writeText("%PDF-1.4 nota") }
        tela.onActivity {
            val s = shadowOf(it)
            // Answers the picker the app launched with RESULT_OK and the file URI as the result
            // data.
            s.receiveResult(s.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(nota)))
        }
        espera("1 anexo(s) enviado(s)", substring = true)
        toca("Foto")
        tela.onActivity {
            val s = shadowOf(it)
            val pedido = s.nextStartedActivityForResult.intent
            // The camera request carries its output URI in EXTRA_OUTPUT, and the test writes the
            // photo bytes to the file under cacheDir/anexos with the same last path segment before
            // reporting success with an empty Intent.
            val foto = pedido.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
            File(context.cacheDir, "anexos/" + foto.lastPathSegment).writeBytes(byteArrayOf(-1, -40, -1, -39))
            s.receiveResult(pedido, Activity.RESULT_OK, Intent())
        }
        espera("2 anexo(s) enviado(s)", substring = true)
        toca("Fechar")
        espera("📷 2 anexo(s)")
    }

    @Test fun abreOAnexoNoAppQueOAbre() {
        conta(); val id = carro()
        api {
            val s = Api.criar("servico", json("veiculo_id" to id, "descricao" to "Revisão", "data_servico" to "2026-03-01"))
            // The attachment is uploaded as raw bytes, with its type and name in the query string,
            // so the Serviços tab shows a pdf entry.
            Api.enviarBytes("servicos/${s.getString("id")}/anexos?tipo=NOTA&nome=nota.pdf", "%PDF nota".toByteArray(), "application/pdf")
        }
        abrirCarro()
        toca("Serviços"); toca("pdf")
        val app = shadowOf(context as Application)
        // The viewer intent is not started at once, so the test polls the shadow application until
        // an activity has been started.
        compose.waitUntil(15_000) { compose.waitForIdle(); app.peekNextStartedActivity() != null }
        val ver = app.nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "application/pdf", ver.action to ver.type)
        // The intent's data URI must be readable through the content resolver and must yield the
        // uploaded bytes.
        assertEquals("%PDF nota", context.contentResolver.openInputStream(ver.data!!)!!.reader().readText())
    }

    @Test fun compartilhaComAFamiliaPeloEmail() {
        // Bia's account is made first so that sharing has a real target, and the no-argument
        // `conta()` after it is the user that creates the car.
        conta("bia@exemplo.com", nome = "Bia Lima"); conta(); carro()
        abrirCarro()
        compose.onNodeWithContentDescription("Compartilhar").performClick()
        campo("E-mail da pessoa *", "ninguem@exemplo.com")
        toca("Compartilhar")
        // An unknown e-mail is refused with a message, and the dialog stays open for another try.
        espera("Não há conta", substring = true)
        campo("E-mail da pessoa *", "bia@exemplo.com")
        toca("Compartilhar")
        // Success closes the dialog, which shows as the e-mail field disappearing.
        compose.waitUntil(15_000) { compose.onAllNodesWithText("E-mail da pessoa *").fetchSemanticsNodes().isEmpty() }
        // Logging in as Bia switches the `Api` session, so her list holds only the shared car,
        // with role FAMILIA.
        val carrosDaBia = api { Sessao.entrar(context, "bia@exemplo.com", "segredo123"); Api.lista("veiculos") }
        assertEquals("FAMILIA", carrosDaBia.single().getString("papel"))
        // Even with her own password, a family member cannot delete the car.
        val erro = runCatching { api { Api.remover("veiculo", carrosDaBia[0].getString("id"), json("senha" to "segredo123")) } }
        assertEquals("Só o dono pode excluir o carro.", (erro.exceptionOrNull() as ApiErro).message)
    }

    // Um campo de texto num Dialog trava o Robolectric em janelas com mais de 320dp (robolectric#8460).
    @Config(qualifiers = "w320dp-h860dp")
    @Test fun tiraDeUsoEDepoisExcluiComSenha() {
        conta(); carro()
        abrirCarro()
        compose.onNodeWithContentDescription("Editar carro").performClick()
        // Apagar offers two paths, and the first pass only marks the car as out of use, which
        // changes its status label.
        espera("Apagar").performScrollTo().performClick()
        toca("Marcar fora de uso")
        espera("Fora de uso")
        compose.onNodeWithContentDescription("Editar carro").performClick()
        espera("Apagar").performScrollTo().performClick()
        toca("Excluir definitivamente")
        // Permanent deletion asks for the password, and afterwards the garage is empty.
        compose.onNodeWithText("Senha").performTextInput("segredo123")
        toca("Excluir")
        espera("Nenhum carro ainda")
    }

    // --- regras ------------------------------------------------------------------

    @Test fun statusPeloTempoOuPeloKmOQueVencerPrimeiro() {
        // The car starts at 50000 km, so each `ultimo_km` below fixes how far it has driven since
        // that item's last service.
        conta(); val id = carro("km_inicial" to 50000)
        val hoje = LocalDate.now()
        api {
            // All items use 10000 km or 12 months. Tempo was done 400 days ago, so it is overdue
            // by time. Km was done 11000 km ago, so it is overdue by distance. Perto is 9500 km
            // ago and Dias 350 days ago, so both are close. Longe is 5000 km and 30 days ago, so
            // it is OK.
            for ((nome, dias, km) in listOf(Triple("Tempo", 400L, 49000), Triple("Km", 30L, 39000), Triple("Perto", 30L, 40500),
                    Triple("Dias", 350L, 49000), Triple("Longe", 30L, 45000)))
                Api.criar("plano_item", json("veiculo_id" to id, "servico" to nome, "intervalo_km" to 10000, "intervalo_meses" to 12,
                    "ultima_data" to hoje.minusDays(dias).toString(), "ultimo_km" to km))
            // With no last date or km, the item stays SEM_HISTORICO.
            Api.criar("plano_item", json("veiculo_id" to id, "servico" to "Nunca", "intervalo_meses" to 12))
        }
        val p = plano(id)
        assertEquals(listOf("VENCIDA", "VENCIDA", "PROXIMA", "PROXIMA", "OK", "SEM_HISTORICO"),
            listOf("Tempo", "Km", "Perto", "Dias", "Longe", "Nunca").map { p[it] })
        // `single()` also checks that the account has exactly one car.
        val linha = api { Api.lista("veiculos") }.single()
        assertEquals("CRITICO", linha.getString("saude"))
        // Five items have history, so the expected percentage is 5 × 100 / p.size with integer
        // division, where p.size counts every plan item, default ones included.
        assertEquals(5 * 100 / p.size, linha.getInt("plano_concluido"))
    }

    @Test fun kmEhOMaiorRegistradoEServicoLigadoContaComoUltimaVez() {
        conta(); val id = carro()
        // The default Bateria item is fetched so that a service item can be linked to it.
        val bateria = api { Api.obj("veiculos/$id") }.objetos("plano").first { it.getString("servico") == "Bateria" }
        api {
            Api.criar("km_registro", json("veiculo_id" to id, "km" to 42000, "data" to "2026-02-01"))
            // This fill-up at 41000 km is lower than the 42000 km record and must not lower the
            // odometer.
            Api.criar("abastecimento", json("veiculo_id" to id, "km" to 41000, "litros" to 30, "tanque_cheio" to true))
        }
        assertEquals(42000, api { Api.obj("veiculos/$id") }.getInt("km_atual"))
        api {
            val s = Api.criar("servico", json("veiculo_id" to id, "descricao" to "Bateria nova", "data_servico" to LocalDate.now().toString(), "km" to 43000))
            // Linking the item to Bateria makes today's service at 43000 km count as that item's
            // last time, so the item becomes OK and km_atual rises to 43000.
            Api.criar("servico_item", json("servico_id" to s.getString("id"), "descricao" to "Bateria 60Ah", "plano_item" to bateria.getString("id")))
        }
        assertEquals(43000, api { Api.obj("veiculos/$id") }.getInt("km_atual"))
        assertEquals("OK", plano(id)["Bateria"])
    }

    @Test fun perfilMudaOPlanoSugerido() {
        // The car starts with a timing belt; switching to a chain together with severe use changes
        // the suggestions below.
        conta(); val id = carro("comando" to "CORREIA")
        fun sugestoes() = api { Api.obj("veiculos/$id/sugestoes") }.objetos("sugestoes").associateBy { it.getString("codigo") }
        api { Api.alterar("veiculo", id, json("uso_severo" to true, "comando" to "CORRENTE")) }
        val s = sugestoes()
        // uso severo encurta óleo, filtros e suspensão, não os freios
        assertEquals(listOf("DIFERENTE", "DIFERENTE", "DIFERENTE", "DIFERENTE", "IGUAL", "REMOVER", "NOVO"),
            listOf("OLEO", "FILTRO_AR", "FILTRO_CABINE", "SUSPENSAO", "FREIOS", "CORREIA_DENTADA", "CORRENTE").map { s[it]?.getString("situacao") })
        // Severe use gives oil a 5000 km interval.
        assertEquals(5000, s["OLEO"]!!.getInt("km"))
        // Applies three codes: the response reports 1 created, 1 updated and FREIOS in `puladas`,
        // because FREIOS already matches. Afterwards the belt item is gone, and the chain item
        // exists with no history.
        val r = api { Api.obj("veiculos/$id/sugestoes/aplicar", json("codigos" to JSONArray(listOf("CORREIA_DENTADA", "CORRENTE", "FREIOS")))) }
        assertEquals("1 1 [\"FREIOS\"]", "${r.getInt("criados")} ${r.getInt("atualizados")} ${r.getJSONArray("puladas")}")
        assertEquals(listOf(null, "SEM_HISTORICO"), listOf("Correia dentada", "Corrente de comando").map { plano(id)[it] })
    }

    @Test fun copiaOPlanoSoDeCarroDaConta() {
        // Bia's car is created while her account is the current one; the next `conta()` switches
        // to another user.
        conta("bia@exemplo.com"); val daBia = carro()
        conta(); val a = carro()
        api { Api.criar("plano_item", json("veiculo_id" to a, "servico" to "Lavar o radiador", "intervalo_meses" to 6)) }
        val b = carro("copiar_plano_de" to a)
        assertEquals(plano(a).keys, plano(b).keys)
        // Copying the plan from a car of another account is refused with 403 and creates nothing,
        // so the account still has two cars.
        val erro = runCatching { carro("copiar_plano_de" to daBia) }.exceptionOrNull() as ApiErro
        assertEquals(403, erro.code)
        assertEquals(2, api { Api.lista("veiculos") }.size)
    }
}
