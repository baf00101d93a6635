package com.torlatro

import android.webkit.WebView
import com.torlatro.activities.MainActivity
import com.torlatro.fragments.MainFragment
import com.torlatro.fragments.WebViewFragment
import com.torlatro.utils.Actions
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.AlertsServer

@RunWith(RobolectricTestRunner::class)
class AlertTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = AlertsServer(80)
    private lateinit var host: AndroidHost<MainActivity>

    @Before
    fun registerAndStartAnAlert() {
        server.start()
        host = AndroidHost(MainActivity::class.java)
        host.register("http://localhost", "1")
        server.command("start 5")
        host.waitUntil { host.fragment is WebViewFragment }
    }

    @After
    fun stop() {
        host.command(Actions.STOP)
        server.stop()
    }

    @Test
    fun aStartedAlertShowsItsVisualAndBackReturnsToTheForm() {
        val webView = host.fragment!!.view as WebView
        assertEquals("http://localhost/visual/5", shadowOf(webView).lastLoadedUrl)
        host.activity.onBackPressed()
        host.step()
        assertTrue(host.fragment is MainFragment)
    }

    @Test
    fun anEndedAlertClosesTheAppAndTheNextLaunchShowsTheForm() {
        server.command("end")
        host.waitUntil { host.activity.isDestroyed }
        assertTrue(AndroidHost(MainActivity::class.java).showForm().fragment is MainFragment)
    }
}
