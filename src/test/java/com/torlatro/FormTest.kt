package com.torlatro

import android.provider.Settings
import android.view.View
import com.torlatro.activities.MainActivity
import com.torlatro.activities.TVMainActivity
import com.torlatro.fragments.ErrorFragment
import com.torlatro.fragments.MainFragment
import com.torlatro.fragments.SplashFragment
import com.torlatro.services.AlertsService
import com.torlatro.utils.Actions
import com.torlatro.utils.getSharedPreference
import com.torlatro.utils.updateBooleanSharedPreference
import com.torlatro.utils.updateSharedPreference
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class FormTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun phoneLaunchAsksForOverlayPermissionThenShowsSplashAndTheSavedForm() {
        updateSharedPreference(app, "base_url", "http://localhost")
        updateSharedPreference(app, "device_id", "1")
        val host = AndroidHost(MainActivity::class.java)
        val asked = shadowOf(host.activity).peekNextStartedActivityForResult()
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, asked.intent.action)
        host.step()
        assertTrue(host.fragment is SplashFragment)
        host.step(2000)
        assertTrue(host.fragment is MainFragment)
        assertEquals("http://localhost", host.text(R.id.etBaseUrl))
        assertEquals("1", host.text(R.id.etDeviceId))
    }

    @Test
    fun tvLaunchSkipsThePermissionAndShowsSplashThenTheForm() {
        val host = AndroidHost(TVMainActivity::class.java, tv = true)
        assertNull(shadowOf(host.activity).peekNextStartedActivityForResult())
        assertTrue(host.fragment is SplashFragment)
        host.step(2000)
        assertTrue(host.fragment is MainFragment)
    }

    @Test
    fun saveChecksBothFieldsThenSavesThemAndStartsTheService() {
        val host = AndroidHost(MainActivity::class.java).showForm()
        host.click(R.id.btnSave)
        assertEquals(app.getString(R.string.url_error), ShadowToast.getTextOfLatestToast())
        assertTrue(host.activity.findViewById<View>(R.id.etBaseUrl)!!.isFocused)
        host.type(R.id.etBaseUrl, " http://localhost ")
        host.click(R.id.btnSave)
        assertEquals(app.getString(R.string.device_id_error), ShadowToast.getTextOfLatestToast())
        assertTrue(host.activity.findViewById<View>(R.id.etDeviceId)!!.isFocused)
        assertNull(shadowOf(app).peekNextStartedService())

        host.type(R.id.etDeviceId, "7")
        host.click(R.id.btnSave)
        assertEquals("http://localhost", getSharedPreference(app, "base_url"))
        assertEquals("7", getSharedPreference(app, "device_id"))
        val started = shadowOf(app).nextStartedService
        assertEquals(AlertsService::class.java.name, started.component?.className)
        assertEquals(Actions.START.name, started.action)
        assertEquals(View.VISIBLE, host.activity.findViewById<View>(R.id.layout_progress)!!.visibility)
    }

    @Test
    fun theFormShowsTheStatusSavedEarlier() {
        updateBooleanSharedPreference(app, "status", true)
        updateSharedPreference(app, "name", "Lobby screen")
        var host = AndroidHost(MainActivity::class.java).showForm()
        assertEquals(app.getString(R.string.registered), host.text(R.id.tvStatus))
        assertEquals("Lobby screen", host.text(R.id.tvDeviceName))
        assertEquals(View.GONE, host.activity.findViewById<View>(R.id.layoutReason)!!.visibility)

        updateBooleanSharedPreference(app, "status", false)
        updateSharedPreference(app, "name", "")
        updateSharedPreference(app, "reason", "Device 9 is not known")
        host = AndroidHost(MainActivity::class.java).showForm()
        assertEquals(app.getString(R.string.not_registered), host.text(R.id.tvStatus))
        assertEquals("Device 9 is not known", host.text(R.id.tvReason))
        assertEquals(View.GONE, host.activity.findViewById<View>(R.id.layoutDevice)!!.visibility)
    }

    @Test
    fun offlineTheErrorScreenReplacesTheFormOnOpenAndOnSaveAndBackReturns() {
        val host = AndroidHost(MainActivity::class.java, online = false).showForm()
        assertTrue(host.fragment is ErrorFragment)
        host.activity.onBackPressed()
        host.step()
        assertTrue(host.fragment is MainFragment)

        host.type(R.id.etBaseUrl, "http://localhost")
        host.type(R.id.etDeviceId, "1")
        host.click(R.id.btnSave)
        host.step()
        assertTrue(host.fragment is ErrorFragment)
        assertNull(shadowOf(app).peekNextStartedService())
        host.setOnline(true)
        host.activity.onBackPressed()
        host.step()
        assertTrue(host.fragment is MainFragment)
    }

    @Test
    fun closeFinishesTheActivity() {
        val host = AndroidHost(MainActivity::class.java).showForm()
        host.click(R.id.btnClose)
        assertTrue(host.activity.isFinishing)
    }
}
