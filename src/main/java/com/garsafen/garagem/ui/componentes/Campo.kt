package com.garsafen.garagem.ui.componentes

import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.input.KeyboardType

sealed class Campo(
    val chave: String,
    val rotulo: String,
    val obrigatorio: Boolean,
) {
    class Texto(
        chave: String, rotulo: String, obrigatorio: Boolean = false,
        val linhas: Int = 1,
        val dica: String? = null,
        /** Teclado a usar (ex.: KeyboardType.Number). */
        val teclado: KeyboardType = KeyboardType.Text,
    ) : Campo(chave, rotulo, obrigatorio)

    /** Sufixo = unidade do valor. Dica = texto de exemplo. */
    class Numero(
        chave: String, rotulo: String, obrigatorio: Boolean = false,
        val decimal: Boolean = true,
        val sufixo: String? = null,
        val dica: String? = null,
    ) : Campo(chave, rotulo, obrigatorio)

    class Opcoes(
        chave: String, rotulo: String,
        val opcoes: Map<String, String>,
        obrigatorio: Boolean = false,
    ) : Campo(chave, rotulo, obrigatorio)

    class Data(chave: String, rotulo: String, obrigatorio: Boolean = false, val comHora: Boolean = false) : Campo(chave, rotulo, obrigatorio)
    class Marca(chave: String, rotulo: String, obrigatorio: Boolean = false) : Campo(chave, rotulo, obrigatorio)

    /** Linha Sim/Não (ex.: "Usou gasolina?"). */
    class SimNao(chave: String, rotulo: String, val dica: String? = null) : Campo(chave, rotulo, false)

    /** Linha só informativa (sem entrada de dados). */
    class Aviso(val texto: String) : Campo("", "", false)

    /**
     * Botão dentro do formulário. Tocar dispara `acao`; `salvarAntes` indica
     * que o formulário deve ser salvo antes da ação rodar.
     */
    class Botao(
        val texto: String,
        val icone: ImageVector?,
        val salvarAntes: Boolean = false,
        val acao: () -> Unit,
    ) : Campo("", "", false)
}
