/*
 * Records sessions from a StandInNode through both the UI and the app's own singletons, reached
 * with singleton(). The node is started and configured when the test instance is built, before the
 * rule launches MainActivity. It samples every 100 ms and has an alarm on channel A with a high
 * limit of 0, which the first test expects to fire. The tests cover recording through the UI and
 * LoggingService, auto-record on connect, and two NodeRepository paths where pending samples must
 * still be written.
 */
package uk.co.beltebex.kelvin.log

import android.app.Notification
import android.app.NotificationManager
import android.util.Log
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import java.util.concurrent.CountDownLatch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import uk.co.beltebex.kelvin.KelvinApplication
import uk.co.beltebex.kelvin.MainActivity
import uk.co.beltebex.kelvin.click
import uk.co.beltebex.kelvin.connect
import uk.co.beltebex.kelvin.data.AppSettings
import uk.co.beltebex.kelvin.data.NodeRepository
import uk.co.beltebex.kelvin.data.db.KelvinDao
import uk.co.beltebex.kelvin.data.db.KelvinDatabase
import uk.co.beltebex.kelvin.service.LoggingService
import uk.co.beltebex.kelvin.singleton
import uk.co.beltebex.kelvin.standInNode
import uk.co.beltebex.kelvin.waitForText

@RunWith(RobolectricTestRunner::class)
class RecordingTest {
    /**
     * getOrThrow fails the test during construction if the node refuses this config.
     */
    private val node = standInNode().also {
        it.state.patchConfig(buildJsonObject {
            put("sampleMs", 100)
            putJsonArray("alarms") {
                addJsonObject { put("ch", 0); put("enabled", true); put("useHigh", true); put("high", 0.0) }
            }
        }).getOrThrow()
    }

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @After
    fun stopNode() {
        // Resets auto-record, which autoRecordStartsASessionWhenTheNodeConnects turns on.
        runBlocking { singleton<AppSettings>().setAutoRecord(false) }
        singleton<NodeRepository>().disconnect()
        node.close()
    }

    @Test
    fun recordsASessionInBatchesWithTheServiceRunningAndAlarming() {
        compose.connect()
        compose.onNodeWithText("Record on phone").performScrollTo().performClick()
        compose.waitForText("Recording to this phone")
        val app = compose.activity.application
        // Recording asked for LoggingService, but Robolectric does not run started services. So
        // the test builds the service from that intent and runs onCreate and onStartCommand
        // itself.
        val started = shadowOf(app).nextStartedService
        assertEquals(LoggingService::class.java.name, started.component?.className)
        val service = Robolectric.buildService(LoggingService::class.java, started).create().startCommand(0, 1).get()
        val ongoing = shadowOf(service).lastForegroundNotification
        assertEquals(KelvinApplication.CHANNEL_LOGGING, ongoing.channelId)
        // The recording notice is ongoing and on the logging channel. The alarm must arrive
        // separately on the alarm channel.
        assertTrue(ongoing.flags and Notification.FLAG_ONGOING_EVENT != 0)
        val notices = shadowOf(app.getSystemService(NotificationManager::class.java))
        compose.waitUntil(10_000) { notices.allNotifications.any { it.channelId == KelvinApplication.CHANNEL_ALARM } }

        val dao = singleton<KelvinDao>()
        // Exactly one session exists, the one just started.
        val id = runBlocking { dao.sessions().first() }.single().id
        // A batch lands while the session still records.
        compose.waitUntil(10_000) { runBlocking { dao.sampleCount(id) } > 0 }
        compose.onNodeWithText("Stop recording").performScrollTo().performClick()
        compose.waitForText("Session saved")
        val saved = runBlocking { dao.sessions().first() }.single()
        assertNotNull(saved.endedAt)
        assertTrue(saved.sampleCount > 0)
        // Ending the session makes the service stop itself.
        compose.waitUntil(5_000) { shadowOf(service).isStoppedBySelf }
    }

    @Test
    fun autoRecordStartsASessionWhenTheNodeConnects() {
        // Turned on before connecting, so recording must start without tapping Record.
        compose.click("Record on phone once connected")
        compose.connect()
        compose.waitForText("Stop recording")
        assertEquals(LoggingService::class.java.name, shadowOf(compose.activity.application).nextStartedService.component?.className)
    }

    /** Connects over Wi-Fi and starts recording once telemetry flows; gives the session's id. */
    private suspend fun recordOverWifi(repository: NodeRepository): Long {
        repository.connectHttp(node.address)
        // Waits for the first frame, so recording starts with telemetry already flowing.
        withTimeout(10_000) { repository.telemetry.filterNotNull().first() }
        return repository.startRecording()
    }

    @Test
    fun stopWritesTheSamplesStillPending() = runBlocking {
        val repository = singleton<NodeRepository>()
        val dao = singleton<KelvinDao>()
        val id = recordOverWifi(repository)
        // One more frame, so the session has samples pending.
        withTimeout(10_000) { repository.telemetry.drop(1).first() }
        // One sample a minute keeps further frames from arriving during the check.
        node.state.patchConfig(buildJsonObject { put("sampleMs", 60_000) })
        delay(300)
        // Well inside the flush interval, so nothing is written yet.
        assertEquals(0, dao.sampleCount(id))
        repository.stopRecording()
        // stopRecording writes the pending batch before it returns, so the count is positive right
        // after.
        assertTrue(dao.sampleCount(id) > 0)
    }

    @Test
    fun aBatchWaitingForTheDatabaseIsKeptWhenTheLinkGoes() = runBlocking {
        val repository = singleton<NodeRepository>()
        val dao = singleton<KelvinDao>()
        val id = recordOverWifi(repository)
        // Room's write thread stays busy past the 2 s flush interval, so the batch waits for it.
        val busy = CountDownLatch(1)
        // Holds Room's transaction executor until the latch opens.
        singleton<KelvinDatabase>().transactionExecutor.execute { busy.await() }
        delay(3_000)
        // The link goes while the batch is queued; releasing the writer afterwards lets that batch
        // land.
        repository.disconnect()
        busy.countDown()
        // Stopping after the release writes the kept batch along with anything still pending.
        repository.stopRecording()
        // The first batch, from the session's first seconds, is there and was not reported lost.
        assertTrue(dao.samples(id).first().first().timeMs - dao.session(id)!!.startedAt < 1_000)
        assertTrue(ShadowLog.getLogsForTag("NodeRepository").none { it.type == Log.ERROR })
    }
}
