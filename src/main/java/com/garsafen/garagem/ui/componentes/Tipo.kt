package com.garsafen.garagem.ui.componentes

/** Tipo de um anexo. */
internal enum class Tipo { IMAGEM, VIDEO, AUDIO, PDF, DOCUMENTO }
