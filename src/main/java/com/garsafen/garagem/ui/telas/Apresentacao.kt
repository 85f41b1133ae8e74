/*
 * Builds three onboarding and help screens in Compose. Apresentacao pages through the fixed
 * PAGINAS list with a horizontal pager and shows a dot indicator. Its main button moves forward
 * one page, or calls onFim on the last page, and the "Pular" shortcut also calls onFim.
 * PrimeirosPassos shows a collapsible card whose count and progress bar come only from the passos
 * list it receives. Ajuda lists the fixed PERGUNTAS pairs as cards that each expand on tap, keeps
 * the set of open indices in remembered state, and offers a link that calls onRever.
 */
package com.garsafen.garagem.ui.telas

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowForward
import androidx.compose.material.icons.rounded.AttachFile
import androidx.compose.material.icons.rounded.Build
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.DirectionsCar
import androidx.compose.material.icons.rounded.KeyboardArrowDown
import androidx.compose.material.icons.rounded.KeyboardArrowUp
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material.icons.rounded.Map
import androidx.compose.material.icons.rounded.Traffic
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.garsafen.garagem.ui.Nav
import com.garsafen.garagem.ui.componentes.Barra
import com.garsafen.garagem.ui.componentes.Tela
import com.garsafen.garagem.ui.componentes.WdqCard
import com.garsafen.garagem.ui.theme.Marca
import com.garsafen.garagem.ui.theme.Sinal
import kotlinx.coroutines.launch

/**
 * The order here is the page order. The pager's page count, the number of dots and the last-page
 * test all read this list, so adding or removing an entry changes all three together. Each entry
 * passes an icon, an accent colour, a title and a body text, in that order.
 */
private val PAGINAS = listOf(
    Pagina(Icons.Rounded.DirectionsCar, Marca.gold400, "Bem-vindo ao WDQ Garagem",
        "Seu carro em dia e sua viagem tranquila. Veja em 1 minuto o que o app faz por você."),
    Pagina(Icons.Rounded.DirectionsCar, Marca.teal300, "Seus carros",
        "Cadastre cada carro escolhendo a marca. Pelo combustível, câmbio, turbo e tipo de uso, o app monta o plano de manutenção certo para ele."),
    Pagina(Icons.Rounded.Build, Marca.gold400, "Manutenção sem esquecer",
        "Informe quando cada item foi feito pela última vez. O app acompanha por km e por tempo, mostra quanto falta e avisa no celular quando está vencendo."),
    Pagina(Icons.Rounded.AttachFile, Marca.teal300, "Serviços com notas e fotos",
        "Registre cada serviço com peças e valores e anexe notas fiscais, fotos, vídeos e áudios. Tudo fica guardado e fácil de achar."),
    Pagina(Icons.Rounded.Map, Marca.gold400, "Viagens planejadas",
        "Monte o roteiro por dias: o app calcula combustível, tempo ao volante, onde abastecer, pedágios, hospedagem e o custo para cada pessoa."),
    Pagina(Icons.Rounded.Traffic, Sinal.verdeNeon, "Pronto para viajar?",
        "O semáforo confere o carro e o checklist antes de você sair. Com um item crítico vencido, como freio ou óleo, a viagem fica bloqueada."),
    Pagina(Icons.Rounded.Lock, Marca.teal300, "Família e segurança",
        "Compartilhe um carro com a família pelo e-mail. Seus dados ficam protegidos por senha, com backup diário, e você pode exportá-los quando quiser."),
)

/**
 * Full-screen introduction that ends only through onFim: from "Pular" on any page but the last, or
 * from the main button on the last page. The caller decides what happens afterwards.
 */
@Composable
fun Apresentacao(onFim: () -> Unit) {
    // The page count is a lambda over PAGINAS.size, so it follows the list length; with the 7
    // entries above, pages 0 to 6 exist.
    val estado = rememberPagerState(pageCount = { PAGINAS.size })
    // Scope tied to this composition, needed because the page scroll is a suspending call and the
    // click handler is not.
    val escopo = rememberCoroutineScope()
    // Recomputed on each recomposition from currentPage. With 7 pages it is true only when
    // currentPage is 6, and it drives the button label, the button action and whether "Pular"
    // appears.
    val ultima = estado.currentPage == PAGINAS.lastIndex
    Box(
        Modifier.fillMaxSize()
            .background(Brush.verticalGradient(listOf(Marca.navy800, Marca.navy950)))
            .systemBarsPadding(),
    ) {
        // The 140dp bottom padding keeps page content clear of the indicator and button column,
        // which is aligned to the bottom of the same Box.
        HorizontalPager(estado, Modifier.fillMaxSize().padding(bottom = 140.dp)) { i ->
            val p = PAGINAS[i]
            Column(
                Modifier.fillMaxSize().padding(horizontal = 36.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The icon sits in a 132dp circle filled with the page colour at 14% alpha and is
                // tinted with the full colour, so every page reuses one layout with its own
                // accent.
                Box(
                    Modifier.size(132.dp).clip(CircleShape).background(p.cor.copy(alpha = 0.14f)),
                    contentAlignment = Alignment.Center,
                ) { Icon(p.icone, null, tint = p.cor, modifier = Modifier.size(68.dp)) }
                Spacer(Modifier.height(30.dp))
                Text(
                    p.titulo, color = Color.White, style = MaterialTheme.typography.titleLarge,
                    textAlign = TextAlign.Center, fontWeight = FontWeight.SemiBold,
                )
                Spacer(Modifier.height(16.dp))
                // Body text is white at 78% alpha, dimmer than the full-white title above it.
                Text(
                    p.texto, color = Color.White.copy(alpha = 0.78f),
                    textAlign = TextAlign.Center, style = MaterialTheme.typography.bodyLarge,
                )
            }
        }
        // depois do pager, para ficar por cima dele e receber o toque
        if (!ultima) {
            // Skipping calls the same onFim as finishing, so from the caller's side the two ways
            // out look identical.
            TextButton(onClick = onFim, Modifier.align(Alignment.TopEnd).padding(8.dp)) {
                Text("Pular", color = Color.White.copy(alpha = 0.7f))
            }
        }
        // Indicator and button are pinned to the bottom of the Box, independent of the page being
        // shown.
        Column(
            Modifier.align(Alignment.BottomCenter).fillMaxWidth().padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // One dot per page index. Each dot animates its own width and colour, so when
                // currentPage changes from 2 to 3, dot 2 shrinks from 24dp to 8dp while dot 3
                // grows and turns gold.
                PAGINAS.indices.forEach { i ->
                    val largura by animateDpAsState(if (i == estado.currentPage) 24.dp else 8.dp, label = "ponto")
                    val cor by animateColorAsState(
                        if (i == estado.currentPage) Marca.gold400 else Color.White.copy(alpha = 0.3f),
                        label = "cor",
                    )
                    // Clipping to CircleShape gives the 8dp-high dot round ends at both widths, so
                    // the active one reads as a pill.
                    Box(Modifier.height(8.dp).width(largura).clip(CircleShape).background(cor))
                }
            }
            Spacer(Modifier.height(24.dp))
            // On the last page the click calls onFim. Otherwise it launches an animated scroll to
            // currentPage + 1, and since ultima is false that target is at most lastIndex.
            Button(
                onClick = {
                    if (ultima) onFim()
                    else escopo.launch { estado.animateScrollToPage(estado.currentPage + 1) }
                },
                Modifier.fillMaxWidth().height(54.dp),
                colors = ButtonDefaults.buttonColors(Marca.gold400, Marca.navy950),
            ) {
                // The label follows ultima: "Começar" on the last page, "Próximo" on all others.
                Text(if (ultima) "Começar" else "Próximo", fontWeight = FontWeight.SemiBold)
            }
        }
    }
}

/** Card de primeiros passos, com progresso e lista que abre e fecha. */
@Composable
fun PrimeirosPassos(passos: List<Passo>, onEsconder: () -> Unit) {
    // Count of done steps. With 5 steps of which 2 are done, the card reads "2 de 5 concluídos"
    // and the bar fills to 0.4.
    val feitos = passos.count { it.feito }
    // Open by default. remember keeps the flag across recompositions but not after the card leaves
    // composition, so it opens again when shown anew.
    var aberto by remember { mutableStateOf(true) }
    WdqCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The title column and the arrow button flip the same flag, so tapping anywhere on the
            // text also expands or collapses the list.
            Column(Modifier.weight(1f).clickable { aberto = !aberto }) {
                Text("Primeiros passos", style = MaterialTheme.typography.titleMedium)
                Text(
                    "$feitos de ${passos.size} concluídos",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            IconButton(onClick = { aberto = !aberto }) {
                // Arrow up while open and down while closed, the same convention used by the
                // question cards in Ajuda.
                Icon(if (aberto) Icons.Rounded.KeyboardArrowUp else Icons.Rounded.KeyboardArrowDown, null)
            }
            // Hiding is left to the caller; this card keeps no hidden state of its own.
            IconButton(onClick = onEsconder) {
                Icon(Icons.Rounded.Close, "Ocultar", tint = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
        Spacer(Modifier.height(6.dp))
        // Each count is converted to float before dividing so the result is a fraction. For
        // example, 3 done of 4 gives 0.75, where integer division would give 0.
        Barra(feitos.toFloat() / passos.size, Sinal.verde)
        // The steps list is shown only while aberto. ListaPassos(passos) is called, and its result
        // is invoked with this AnimatedVisibility scope as the argument.
        AnimatedVisibility(aberto) { ListaPassos(passos)(this) }
    }
}

/** Perguntas mais frequentes mostradas na tela de Ajuda. */
private val PERGUNTAS = listOf(
    "Como começo?" to
        "Em Garagem, toque em \"Novo carro\", escolha a marca e preencha o perfil (combustível, câmbio, turbo, correia ou corrente e tipo de uso). O app cria o plano de manutenção. Depois, abra o carro e informe a última vez que cada item foi feito.",
    "O que significam as cores?" to
        "Verde: em dia / pronta para viajar. Amarelo: atenção (vence em breve, sem histórico ou falta algo no checklist). Vermelho: vencido ou bloqueado. Itens marcados como críticos (freios, óleo, pneus…) bloqueiam a viagem quando vencem.",
    "O que é \"uso severo\"?" to
        "Muito trânsito, trajetos curtos, poeira, ruas ruins, reboque ou trabalho com aplicativo de transporte. Nesses casos o óleo, os filtros e a suspensão pedem revisões mais frequentes, e o plano sugerido já considera isso.",
    "Como o app sabe o km do carro?" to
        "Pelo maior km que você registrar: em \"Atualizar km\", nos abastecimentos ou nos serviços. Atualize de vez em quando para os alertas por km ficarem certos.",
    "Como o consumo é calculado?" to
        "Ao abastecer, marque \"Encheu o tanque\". Entre dois tanques cheios o app mede o consumo real do seu carro e passa a usá-lo nas estimativas das viagens.",
    "Como anexo nota fiscal, foto, vídeo ou áudio?" to
        "No formulário do serviço, toque em \"Anexar notas, fotos, vídeos e áudios\" (o \"Salvar\" só salva). Depois, no cartão do serviço (aba Serviços do carro) ou pelo atalho \"Notas e fotos\", toque em \"Anexar\". Dá para tirar foto, gravar vídeo ou áudio, ou escolher vários arquivos.",
    "Como planejo uma viagem?" to
        "Em Viagens, \"Nova viagem\": informe carro, datas e pessoas. Os dias do roteiro já são criados; em cada dia adicione os trechos (distância e tipo de estrada) e a hospedagem. O app calcula o resto e mostra onde abastecer.",
    "Como compartilho um carro com a família?" to
        "A pessoa instala o app e cria a conta. Depois, abra o carro e toque no ícone de pessoa com +, no alto, e informe o e-mail dela.",
    "Meus dados estão seguros?" to
        "Ficam no servidor, acessíveis só com a sua senha (as fotos também). O servidor faz backup diário. Em Mais você vê os aparelhos conectados, pode sair deles, exportar tudo ou excluir a conta.",
    "Esqueci a senha. E agora?" to
        "Na tela de entrar, toque em \"Esqueci minha senha\". Enviamos um código de 6 dígitos para o seu e-mail (veja também o spam).",
    "Como atualizo o app?" to
        "Quando houver versão nova, aparece um aviso no Painel. Você também pode ir em Mais → Atualizações. Atualizar não apaga nada.",
)

/**
 * Help screen built as one lazy list: a link to rerun the introduction, a hint, one expandable
 * card per PERGUNTAS entry and a closing note.
 */
@Composable
fun Ajuda(nav: Nav, onRever: () -> Unit) {
    // Indices of the expanded questions. Because it is a set, several answers can be open at once,
    // and adding an index that is already there leaves a single entry. It is held by remember, so
    // everything collapses when the screen leaves composition.
    val abertas = remember { mutableStateOf(setOf<Int>()) }
    // Only the top inset from Tela's padding values is applied to the list; the list's own 16dp
    // content padding covers the other sides.
    Tela("Ajuda", onVoltar = nav::voltar) { pad ->
        LazyColumn(
            Modifier.fillMaxSize().padding(top = pad.calculateTopPadding()),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            item {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Only the text is clickable and calls onRever; the arrow beside it is
                    // decoration.
                    Text(
                        "Ver a apresentação de novo",
                        color = MaterialTheme.colorScheme.primary,
                        style = MaterialTheme.typography.labelLarge,
                        modifier = Modifier.weight(1f).clickable(onClick = onRever),
                    )
                    Icon(Icons.AutoMirrored.Rounded.ArrowForward, null, tint = MaterialTheme.colorScheme.primary)
                }
            }
            item {
                Text(
                    "Toque em uma pergunta para ler a resposta.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier.padding(top = 4.dp, bottom = 6.dp),
                )
            }
            // Open state is stored by position in PERGUNTAS, not by question text, so index i
            // always refers to the i-th pair.
            items(PERGUNTAS.size) { i ->
                val (pergunta, resposta) = PERGUNTAS[i]
                // Read from the set on every composition of this item, so a toggle recomposes the
                // card with the new arrow and visibility.
                val aberta = i in abertas.value
                WdqCard(
                    Modifier.fillMaxWidth().clickable {
                        // The toggle assigns a new set instead of mutating the old one, so the
                        // state object sees a changed value. For example, with {1, 3} open,
                        // tapping index 3 gives {1}, and then tapping 0 gives {0, 1}.
                        abertas.value = if (aberta) abertas.value - i else abertas.value + i
                    },
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // The question takes the remaining width, which keeps the arrow at the
                        // right edge even for long questions.
                        Text(pergunta, Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
                        Icon(if (aberta) Icons.Rounded.KeyboardArrowUp else Icons.Rounded.KeyboardArrowDown, null)
                    }
                    // The answer animates in and out with the card's open flag, and the 8dp top
                    // padding separates it from the question row.
                    AnimatedVisibility(aberta) {
                        Text(
                            resposta, Modifier.padding(top = 8.dp),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                }
            }
            item {
                // This closing note is static text; it points to the contact entry in Mais rather
                // than linking to it.
                Text(
                    "Ainda com dúvida? Fale com o desenvolvedor em Mais → Fale com o desenvolvedor.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier.padding(top = 6.dp),
                )
            }
        }
    }
}
