package com.torlatro

import android.provider.Settings
import com.torlatro.activities.MainActivity
import com.torlatro.fragments.MainFragment
import com.torlatro.fragments.SplashFragment
import com.torlatro.utils.updateSharedPreference
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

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
}
