/*
 * Suspending pass-through to AppUpdate.ultima that returns its nullable version unchanged.
 */
package com.garsafen.garagem.ui.telas

import com.garsafen.garagem.data.AppUpdate

suspend fun buscarUltimaVersao(): AppUpdate.Versao? = AppUpdate.ultima()
