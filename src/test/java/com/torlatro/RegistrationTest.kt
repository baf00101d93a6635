package com.torlatro

import android.app.Notification
import android.content.Intent
import android.view.View
import com.torlatro.activities.MainActivity
import com.torlatro.services.AlertsService
import com.torlatro.utils.Actions
import com.torlatro.utils.AppUtils
import com.torlatro.utils.ServiceState
import com.torlatro.utils.getBooleanSharedPreference
import com.torlatro.utils.getServiceState
import com.torlatro.utils.getSharedPreference
import com.torlatro.utils.updateBooleanSharedPreference
import com.torlatro.utils.updateSharedPreference
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowPowerManager
import org.robolectric.shadows.ShadowToast
import stubs.AlertsServer

/** Launches the form and registers through AlertsService against the alerts server stand-in. */
fun AndroidHost<*>.register(baseUrl: String, deviceId: String) {
    showForm()
    type(R.id.etBaseUrl, baseUrl)
    type(R.id.etDeviceId, deviceId)
    click(R.id.btnSave)
    waitUntil { text(R.id.tvStatus).isNotEmpty() }
}

/** Hands AlertsService a START or STOP command. */
fun AndroidHost<*>.command(action: Actions) = startService(Intent(app, AlertsService::class.java).setAction(action.name))

@RunWith(RobolectricTestRunner::class)
class RegistrationTest {
    private val app = RuntimeEnvironment.getApplication()
    private val servers = mutableListOf<AlertsServer>()
    private lateinit var host: AndroidHost<MainActivity>

    private fun serve(server: AlertsServer) = servers.add(server.apply { start() })

    @After
    fun stop() {
        host.command(Actions.STOP)
        servers.forEach { it.stop() }
    }

    @Test
    fun aKnownDeviceShowsRegisteredWithItsNameAndWarning() {
        serve(AlertsServer(80))
        host = AndroidHost(MainActivity::class.java)
        host.register("http://localhost", "2")
        assertEquals(app.getString(R.string.registered), host.text(R.id.tvStatus))
        assertEquals("Hall TV", host.text(R.id.tvDeviceName))
        assertEquals("The screen's clock is 5 minutes behind", host.text(R.id.tvWarning))
        assertEquals(View.GONE, host.activity.findViewById<View>(R.id.layout_progress)!!.visibility)
        assertTrue(getBooleanSharedPreference(app, "status"))
        assertEquals("Hall TV", getSharedPreference(app, "name"))
        assertEquals("The screen's clock is 5 minutes behind", getSharedPreference(app, "warning"))
    }

    @Test
    fun anUnknownDeviceShowsNotRegisteredWithTheReason() {
        serve(AlertsServer(80))
        host = AndroidHost(MainActivity::class.java)
        host.register("http://localhost", "9")
        assertEquals(app.getString(R.string.not_registered), host.text(R.id.tvStatus))
        assertEquals("Device 9 is not known to this server", host.text(R.id.tvReason))
        assertEquals(View.GONE, host.activity.findViewById<View>(R.id.layoutDevice)!!.visibility)
        assertFalse(getBooleanSharedPreference(app, "status"))
        assertEquals("Device 9 is not known to this server", getSharedPreference(app, "reason"))
    }

    @Test
    fun anHttpsBaseUrlRegistersOverWss() {
        serve(AlertsServer(443, AlertsServer.sslContext()))
        System.setProperty("javax.net.ssl.trustStore", AlertsServer.TRUST_STORE)
        host = AndroidHost(MainActivity::class.java)
        host.register("https://localhost", "1")
        assertEquals(app.getString(R.string.registered), host.text(R.id.tvStatus))
        assertEquals("Lobby screen", host.text(R.id.tvDeviceName))
    }

    @Test
    fun anUnreachableServerGivesOneToastHidesTheStatusAndClearsIt() {
        updateBooleanSharedPreference(app, "status", true)
        updateSharedPreference(app, "name", "Lobby screen")
        host = AndroidHost(MainActivity::class.java).showForm()
        assertEquals(View.VISIBLE, host.activity.findViewById<View>(R.id.layoutStatus)!!.visibility)
        host.type(R.id.etBaseUrl, "http://localhost")
        host.type(R.id.etDeviceId, "1")
        host.click(R.id.btnSave)
        host.waitUntil { ShadowToast.shownToastCount() > 0 && getSharedPreference(app, "name") == "" }
        assertEquals(app.getString(R.string.something_went_msg), ShadowToast.getTextOfLatestToast())
        assertEquals(View.GONE, host.activity.findViewById<View>(R.id.layoutStatus)!!.visibility)
        assertEquals(View.GONE, host.activity.findViewById<View>(R.id.layout_progress)!!.visibility)
        Thread.sleep(5500) // the service retries after 5 s, without a second toast
        host.step()
        assertEquals(1, ShadowToast.shownToastCount())
        serve(AlertsServer(80)) // and connects at its next try
        host.waitUntil { getSharedPreference(app, "name") == "Lobby screen" }
    }

    @Test
    fun stopEndsTheServiceAndStartConnectsAgain() {
        serve(AlertsServer(80))
        host = AndroidHost(MainActivity::class.java)
        host.register("http://localhost", "1")
        val first = host.service!!.get()
        host.command(Actions.STOP)
        assertTrue(shadowOf(first).isForegroundStopped)
        assertTrue(shadowOf(first).isStoppedBySelf)
        assertEquals(ServiceState.STOPPED, getServiceState(app))
        assertFalse(ShadowPowerManager.getLatestWakeLock()!!.isHeld)

        AppUtils.removeSavedKey(app)
        host.click(R.id.btnSave)
        host.waitUntil { getSharedPreference(app, "name") == "Lobby screen" }
        assertEquals(ServiceState.STARTED, getServiceState(app))

        host.command(Actions.STOP)
        AppUtils.removeSavedKey(app)
        host.startService(null) // a restart by the system
        host.waitUntil { getSharedPreference(app, "name") == "Lobby screen" }
    }

    @Test
    fun aSessionThatTheServerClosesConnectsAgain() {
        serve(AlertsServer(80))
        host = AndroidHost(MainActivity::class.java)
        host.register("http://localhost", "1")
        servers[0].stop()
        AppUtils.removeSavedKey(app)
        serve(AlertsServer(80))
        host.waitUntil { getSharedPreference(app, "name") == "Lobby screen" }
    }

    @Test
    fun aSecondStartAndAStopEachEndTheLoopThatRan() {
        updateSharedPreference(app, "base_url", "http://localhost")
        updateSharedPreference(app, "device_id", "1")
        host = AndroidHost(MainActivity::class.java)
        host.command(Actions.START)
        host.waitUntil { ShadowLog.getLogsForTag("AlertsService").any { it.msg == "Connection refused" } }
        host.command(Actions.START)
        serve(AlertsServer(80))
        host.waitUntil { getSharedPreference(app, "name") == "Lobby screen" }
        Thread.sleep(6000) // the first loop, were it still running, would have connected too
        assertEquals(1, servers[0].connections.size)

        val logged = ShadowLog.getLogsForTag("AlertsService").size
        host.command(Actions.STOP)
        Thread.sleep(1000)
        val logs = ShadowLog.getLogsForTag("AlertsService").drop(logged).map { it.msg }
        assertEquals(listOf("Starting..", "Service is stopping"), logs)
    }

    @Test
    fun offlineTheServiceClearsTheSavedStatusAndPollsUntilItIsBackOnLine() {
        updateBooleanSharedPreference(app, "status", true)
        updateSharedPreference(app, "name", "Lobby screen")
        updateSharedPreference(app, "base_url", "http://localhost")
        updateSharedPreference(app, "device_id", "2")
        host = AndroidHost(MainActivity::class.java, online = false)
        host.command(Actions.START)
        host.waitUntil { getSharedPreference(app, "name") == "" }
        serve(AlertsServer(80))
        host.setOnline(true)
        host.waitUntil { getSharedPreference(app, "name") == "Hall TV" }
    }

    @Test
    fun theNotificationNamesTheAppAndOpensMainActivity() {
        serve(AlertsServer(80))
        host = AndroidHost(MainActivity::class.java)
        host.register("http://localhost", "1")
        val notification = shadowOf(host.service!!.get()).lastForegroundNotification
        assertEquals(app.getString(R.string.app_name), notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals(app.getString(R.string.notification_content), notification.extras.getString(Notification.EXTRA_TEXT))
        val opens = shadowOf(notification.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, opens.component?.className)
    }
}
