package com.garsafen.garagem.ui.componentes

/** Tipo de um anexo. */
private enum class Tipo { IMAGEM, VIDEO, AUDIO, PDF, DOCUMENTO }
