package com.garsafen.garagem

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.garsafen.garagem.data.Sessao
import com.garsafen.garagem.ui.GaragemApp
import com.garsafen.garagem.ui.theme.GaragemTema

/** Entrada do app. */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { GaragemTema { GaragemApp(Sessao.carregar(this)) } }
    }
}
