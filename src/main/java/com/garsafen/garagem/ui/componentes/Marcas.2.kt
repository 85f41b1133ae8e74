package com.garsafen.garagem.ui.componentes

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage

/**
 * Logotipo de uma marca, carregado de assets/logos;
 * se a marca não estiver no catálogo, mostra as iniciais do nome.
 */
@Composable
fun LogoMarca(
    marca: String?,
    tamanho: Dp = 44.dp,
    modifier: Modifier = Modifier,
) {
    val contexto = LocalContext.current
    val em = remember(marca) { Marcas.achar(contexto, marca) }

    val base = modifier
        .size(tamanho)
        .clip(RoundedCornerShape(tamanho / 4))
        .background(Color.White)
        .border(1.dp, Color.Black.copy(alpha = 0.06f), RoundedCornerShape(tamanho / 4))

    Box(base, contentAlignment = Alignment.Center) {
        if (em != null) {
            AsyncImage(
                model = "file:///android_asset/logos/${em.slug}.webp",
                contentDescription = em.nome,
                modifier = Modifier.padding(tamanho / 9).fillMaxWidth(),
            )
        } else {
            val iniciais = marca?.trim()?.split(Regex("\\s+"))?.take(2)
                ?.joinToString("") { it.take(1) }?.uppercase().orEmpty().ifEmpty { "?" }
            Text(iniciais, color = Color(0xFF13294B), fontSize = (tamanho.value * 0.36f).sp, fontWeight = FontWeight.Bold)
        }
    }
}

/**
 * Seletor de marca: grade de marcas com busca. Sem busca, mostra as mais comuns no Brasil.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SeletorMarca(
    onEscolher: (String) -> Unit,
    onFechar: () -> Unit,
) {
    val contexto = LocalContext.current
    var busca by remember { mutableStateOf("") }
    val resultado = remember(busca) { Marcas.buscar(contexto, busca) }

    ModalBottomSheet(
        onDismissRequest = onFechar,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
    ) {
        Column(
            Modifier
                .fillMaxHeight(0.92f)
                .padding(horizontal = 16.dp)
                .imePadding(),
            verticalArrangement = Arrangement.Top,
        ) {
            Text("Marca do carro", style = MaterialTheme.typography.titleLarge, modifier = Modifier.padding(bottom = 8.dp))
            OutlinedTextField(
                value = busca,
                onValueChange = { busca = it },
                placeholder = { Text("Digite o nome, ex: BYD") },
                leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            Text(
                text = if (busca.isBlank()) "Mais comuns no Brasil · digite para ver as ${Marcas.todas(contexto).size} marcas"
                else "${resultado.size} marca(s) encontrada(s)",
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.padding(vertical = 8.dp),
            )

            LazyVerticalGrid(
                columns = GridCells.Adaptive(96.dp),
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                items(resultado, key = { it.slug }) { m ->
                    Card(
                        modifier = Modifier.clickable { onEscolher(m.nome); onFechar() },
                        colors = CardDefaults.cardColors(containerColor = Color.White),
                        shape = RoundedCornerShape(14.dp),
                    ) {
                        Column(
                            Modifier.padding(vertical = 10.dp).fillMaxWidth(),
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            LogoMarca(marca = m.nome, tamanho = 44.dp)
                            Text(
                                m.nome, style = MaterialTheme.typography.labelSmall, color = Color(0xFF1B1B26),
                                fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(top = 6.dp),
                            )
                        }
                    }
                }
                if (busca.isNotBlank()) {
                    item(span = { GridItemSpan(maxLineSpan) }) {
                        OutlinedButton(
                            onClick = { onEscolher(busca.trim()); onFechar() },
                            modifier = Modifier.fillMaxWidth(),
                        ) { Text("Usar \"${busca.trim()}\" mesmo assim") }
                    }
                }
            }
        }
    }
}
