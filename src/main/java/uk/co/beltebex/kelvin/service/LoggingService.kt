package uk.co.beltebex.kelvin.service

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import uk.co.beltebex.kelvin.KelvinApplication
import uk.co.beltebex.kelvin.R
import uk.co.beltebex.kelvin.data.NodeRepository
import uk.co.beltebex.kelvin.data.model.AlarmConfig
import uk.co.beltebex.kelvin.data.model.NodeConfig
import uk.co.beltebex.kelvin.data.model.Telemetry

/**
 * Keeps the process in the foreground while a session records on the phone, and posts an alarm
 * notice when a reading passes an enabled limit of the node's config. It stops itself when the
 * session ends.
 */
@AndroidEntryPoint
class LoggingService : Hilt_LoggingService() {

    @Inject
    lateinit var repository: NodeRepository

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /** Channels now past a limit, so one excursion posts one notice. */
    private val alarming = mutableSetOf<Int>()

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val ongoing = Notification.Builder(this, KelvinApplication.CHANNEL_LOGGING)
            .setSmallIcon(R.drawable.ic_launcher_monochrome)
            .setContentTitle(getString(R.string.app_name))
            .setContentText("Recording a session")
            .setOngoing(true)
            .build()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION_ID, ongoing, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        } else {
            startForeground(NOTIFICATION_ID, ongoing)
        }
        scope.launch {
            repository.activeSession.first { it == null }
            stopSelf()
        }
        scope.launch {
            combine(repository.telemetry, repository.config) { t, c -> t to c }
                .collect { (t, c) -> if (t != null && c != null) checkAlarms(t, c) }
        }
        return START_NOT_STICKY
    }

    private fun checkAlarms(telemetry: Telemetry, config: NodeConfig) {
        for (alarm in config.alarms.filter { it.enabled }) {
            val reading = telemetry.ch.getOrNull(alarm.ch)?.c ?: continue
            val past = breach(alarm, reading)
            if (past == null) {
                alarming.remove(alarm.ch)
            } else if (alarming.add(alarm.ch)) {
                val name = if (alarm.ch == 0) "A" else "B"
                val notice = Notification.Builder(this, KelvinApplication.CHANNEL_ALARM)
                    .setSmallIcon(R.drawable.ic_launcher_monochrome)
                    .setContentTitle("Channel $name alarm")
                    .setContentText("%.1f °C is %s".format(reading, past))
                    .build()
                getSystemService(NotificationManager::class.java)?.notify(ALARM_ID + alarm.ch, notice)
            }
        }
    }

    /** Which limit [reading] passes, in words, or null while it is within them. */
    private fun breach(alarm: AlarmConfig, reading: Double): String? = when {
        alarm.useHigh && reading > alarm.high -> "above %.1f °C".format(alarm.high)
        alarm.useLow && reading < alarm.low -> "below %.1f °C".format(alarm.low)
        else -> null
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    private companion object {
        const val NOTIFICATION_ID = 1
        const val ALARM_ID = 100
    }
}
