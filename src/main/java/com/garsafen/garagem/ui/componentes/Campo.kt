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
        val tipo: KeyboardType = KeyboardType.Text,
        /** Esconde o texto digitado. */
        val senha: Boolean = false,
        /** Campo que abre uma escolha ao tocar. */
        val autocompletar: Boolean = false,
    ) : Campo(chave, rotulo, obrigatorio)

    /** Sufixo = unidade do valor. Dica = texto de exemplo. */
    class Numero(
        chave: String, rotulo: String, obrigatorio: Boolean = false,
        val decimal: Boolean = true,
        val sufixo: String? = null,
        val dica: String? = null,
        /** Prefixo = moeda ou unidade antes do valor (ex.: "R$"). */
        val prefixo: String? = null,
    ) : Campo(chave, rotulo, obrigatorio)

    class Opcoes(
        chave: String, rotulo: String,
        val opcoes: Map<String, String>,
        obrigatorio: Boolean = false,
    ) : Campo(chave, rotulo, obrigatorio)

    class Data(chave: String, rotulo: String, obrigatorio: Boolean = false, val comHora: Boolean = false) : Campo(chave, rotulo, obrigatorio)
    class Marca(chave: String, rotulo: String, obrigatorio: Boolean = false) : Campo(chave, rotulo, obrigatorio)

    /** Texto livre com sugestões da [opcoes] conforme se digita. */
    class Autoc(chave: String, rotulo: String, val opcoes: List<String>, obrigatorio: Boolean = false) :
        Campo(chave, rotulo, obrigatorio)

    /** Várias opções marcadas; grava os códigos separados por vírgula. */
    class Multi(chave: String, rotulo: String, val opcoes: Map<String, String>) : Campo(chave, rotulo, false)

    /** Botão que grava o valor [acao] no campo (ex.: "hoje"). */
    class Acao(chave: String, rotulo: String, val acao: String) : Campo(chave, rotulo, false)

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
