package com.garsafen.garagem.data

import android.Manifest
import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.garsafen.garagem.MainActivity
import com.garsafen.garagem.R
import java.time.LocalDate
import java.time.temporal.ChronoUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Lembretes no celular: duas vezes por dia o app consulta o painel do servidor e avisa da
 * manutenção vencida e dos dias que faltam para uma viagem.
 */
object Lembretes {
    private const val PREFS = "garagem_lembretes"
    private const val CANAL = "lembretes"

    /** Avisa da viagem a partir de tantos dias antes da ida. */
    const val DIAS_ANTES_DA_VIAGEM = 7

    fun ligados(context: Context): Boolean =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean("ligados", true)

    /** Liga ou desliga os lembretes (o alarme junto). */
    fun definir(context: Context, ligados: Boolean) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean("ligados", ligados).apply()
        if (ligados) agendar(context)
        else context.getSystemService(AlarmManager::class.java)?.cancel(alarme(context))
    }

    /** Agenda a consulta periódica, se os lembretes estão ligados. */
    fun agendar(context: Context) {
        if (!ligados(context)) return
        context.getSystemService(AlarmManager::class.java)?.setInexactRepeating(
            AlarmManager.RTC, System.currentTimeMillis() + AlarmManager.INTERVAL_HOUR,
            AlarmManager.INTERVAL_HALF_DAY, alarme(context),
        )
    }

    private fun alarme(context: Context): PendingIntent = PendingIntent.getBroadcast(
        context, 0, Intent(context, Alarme::class.java),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
    )

    fun permitidos(context: Context): Boolean =
        NotificationManagerCompat.from(context).areNotificationsEnabled() &&
            (Build.VERSION.SDK_INT < 33 || ContextCompat.checkSelfPermission(
                context, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED)

    /** Consulta o painel e posta os avisos; devolve quantos postou. */
    suspend fun verificar(context: Context): Int {
        if (!ligados(context) || !permitidos(context) || Sessao.carregar(context) == null) return 0
        val painel = Api.obj("painel")
        val hoje = LocalDate.now()
        val avisos = mutableListOf<Triple<String, String, String>>()  // (chave, título, texto)
        for (m in painel.objetos("manutencao")) {
            if (m.txt("status") != "VENCIDA") continue
            avisos += Triple("m${m.txt("veiculo_id")}-${m.txt("servico")}", "Manutenção vencida",
                "${m.txt("servico", "")} · ${m.txt("apelido", "")}")
        }
        for (v in painel.objetos("viagens")) {
            val ida = dataDe(v.txt("data_inicio")) ?: continue
            val dias = ChronoUnit.DAYS.between(hoje, ida)
            if (dias !in 0..DIAS_ANTES_DA_VIAGEM.toLong()) continue
            avisos += Triple("v${v.txt("id")}", v.txt("titulo", "Viagem"),
                if (dias == 0L) "A viagem é hoje. Boa estrada!" else "Faltam $dias dia(s) para a viagem.")
        }
        val gerente = context.getSystemService(NotificationManager::class.java) ?: return 0
        gerente.createNotificationChannel(NotificationChannel(CANAL, "Lembretes", NotificationManager.IMPORTANCE_DEFAULT))
        val abrir = PendingIntent.getActivity(
            context, 0, Intent(context, MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE)
        for ((chave, titulo, texto) in avisos) {
            gerente.notify(chave.hashCode(), NotificationCompat.Builder(context, CANAL)
                .setSmallIcon(R.drawable.ic_notificacao)
                .setContentTitle(titulo)
                .setContentText(texto)
                .setContentIntent(abrir)
                .setAutoCancel(true)
                .build())
        }
        return avisos.size
    }

    /** Disparado pelo alarme: consulta fora da tela. */
    class Alarme : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val pendente = goAsync()
            CoroutineScope(Dispatchers.IO).launch {
                try { runCatching { verificar(context.applicationContext) } } finally { pendente.finish() }
            }
        }
    }
}
