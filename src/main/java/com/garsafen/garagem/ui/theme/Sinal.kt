package com.garsafen.garagem.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Cores SEMÂNTICAS de status.
 */
object Sinal {
    // Tons para fundo claro
    val verde = Color(0xFF12A87A)
    val amarelo = Color(0xFFF2A60D)
    val vermelho = Color(0xFFE5484D)
    /**
     * de() falls back to cinza for null and any unlisted status; matching is exact and
     * case-sensitive.
     */
    val cinza = Color(0xFF7C8AA0)

    // Versões "neon" para fundo escuro
    val verdeNeon = Color(0xFF39FF88)
    /**
     * neon() maps fewer statuses, and the rest, null included, fall back to Marca.teal300.
     */
    val amareloNeon = Color(0xFFFFE135)
    val vermelhoNeon = Color(0xFFFF4D7D)

    /** Cor semântica do status em fundo claro. */
    fun de(status: String?): Color = when (status) {
        "OK", "EM_DIA", "CONCLUIDA", "PRONTA" -> verde
        "ATENCAO", "PROXIMA", "MEDIA", "ALTA", "SEM_HISTORICO", "VENCE_NA_VIAGEM", "APROVADA" -> amarelo
        "CRITICO", "VENCIDA", "BLOQUEIA", "IMPEDITIVA", "BLOQUEADA" -> vermelho
        "EM_ANDAMENTO" -> Marca.teal500
        else -> cinza
    }

    /** Versão "neon" do status, para uso sobre fundo escuro. */
    fun neon(status: String?): Color = when (status) {
        "EM_DIA", "PRONTA" -> verdeNeon
        "ATENCAO" -> amareloNeon
        "CRITICO", "BLOQUEADA" -> vermelhoNeon
        else -> Marca.teal300
    }
}
