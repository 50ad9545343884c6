/*
 * Creates the app's two notification channels when the process starts: a low-importance one for
 * logging and a high-importance one for alarms. Their names and descriptions come from string
 * resources, and their IDs are constants in the companion object.
 */
package uk.co.beltebex.kelvin

import android.app.NotificationChannel
import android.app.NotificationManager
import dagger.hilt.android.HiltAndroidApp

@HiltAndroidApp
class KelvinApplication : Hilt_KelvinApplication() {

    override fun onCreate() {
        super.onCreate()
        registerChannels()
    }

    private fun registerChannels() {
        // Without a NotificationManager, no channel is created and startup carries on.
        val manager = getSystemService(NotificationManager::class.java) ?: return
        manager.createNotificationChannel(
            NotificationChannel(
                CHANNEL_LOGGING,
                getString(R.string.logging_channel_name),
                NotificationManager.IMPORTANCE_LOW,
            ).apply { description = getString(R.string.logging_channel_desc) },
        )
        manager.createNotificationChannel(
            NotificationChannel(
                CHANNEL_ALARM,
                getString(R.string.alarm_channel_name),
                NotificationManager.IMPORTANCE_HIGH,
            ).apply { description = getString(R.string.alarm_channel_desc) },
        )
    }

    companion object {
        /**
         * The system keys each channel's user settings on its ID, so renaming an ID creates a new
         * channel.
         */
        const val CHANNEL_LOGGING = "logging"
        const val CHANNEL_ALARM = "alarms"
    }
}
