/*
 * Launches MainActivity under Robolectric and checks two things once it has started: the two
 * notification channels exist with their user-facing names, and tapping the Sessions, Settings and
 * Live labels shows each screen's text for having no node connected.
 */
package uk.co.beltebex.kelvin

import android.app.NotificationManager
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun startsWithChannelsAndAllThreeDestinations() {
        // The rule has already started the activity, so both channels must exist by then. If a
        // channel were missing, getNotificationChannel would give null and reading its name would
        // throw.
        val manager = compose.activity.getSystemService(NotificationManager::class.java)!!
        assertEquals("Recording", manager.getNotificationChannel(KelvinApplication.CHANNEL_LOGGING).name)
        assertEquals("Alarms", manager.getNotificationChannel(KelvinApplication.CHANNEL_ALARM).name)

        compose.onNodeWithText("Connect to a node").assertExists()
        compose.onNodeWithText("Sessions").performClick()
        compose.onNodeWithText("No sessions yet.", substring = true).assertExists()
        compose.onNodeWithText("Settings").performClick()
        compose.onNodeWithText("Connect to a node to change its settings.").assertExists()
        // Going back to Live checks that the connect prompt is still there after switching away.
        compose.onNodeWithText("Live").performClick()
        compose.onNodeWithText("Connect to a node").assertExists()
    }
}
