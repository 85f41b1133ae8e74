package com.garsafen.garagem.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Cores SEMÂNTICAS de status.
 */
object Sinal {
    // Tons para fundo claro
    val Verde = Color(0xFF12A87A)
    val Amarelo = Color(0xFFF2A60D)
    val Vermelho = Color(0xFFE5484D)
    /**
     * de() falls back to Cinza for null and any unlisted status; matching is exact and
     * case-sensitive.
     */
    val Cinza = Color(0xFF7C8AA0)

    // Versões "neon" para fundo escuro
    val VerdeNeon = Color(0xFF39FF88)
    /**
     * neon() maps fewer statuses, and the rest, null included, fall back to Marca.Teal300.
     */
    val AmareloNeon = Color(0xFFFFE135)
    val VermelhoNeon = Color(0xFFFF4D7D)

    // os mesmos tons, com a grafia das telas
    @get:JvmName("verde") val verde get() = Verde
    @get:JvmName("amarelo") val amarelo get() = Amarelo
    @get:JvmName("vermelho") val vermelho get() = Vermelho
    @get:JvmName("verdeNeon") val verdeNeon get() = VerdeNeon

    /** Cor semântica do status em fundo claro. */
    fun de(status: String?): Color = when (status) {
        "OK", "EM_DIA", "CONCLUIDA", "PRONTA" -> Verde
        "ATENCAO", "PROXIMA", "MEDIA", "ALTA", "SEM_HISTORICO", "VENCE_NA_VIAGEM", "APROVADA" -> Amarelo
        "CRITICO", "VENCIDA", "BLOQUEIA", "IMPEDITIVA", "BLOQUEADA" -> Vermelho
        "EM_ANDAMENTO" -> Marca.Teal500
        else -> Cinza
    }

    /** Versão "neon" do status, para uso sobre fundo escuro. */
    fun neon(status: String?): Color = when (status) {
        "EM_DIA", "PRONTA" -> VerdeNeon
        "ATENCAO" -> AmareloNeon
        "CRITICO", "BLOQUEADA" -> VermelhoNeon
        else -> Marca.Teal300
    }
}
