package com.torlatro

import android.app.Activity
import android.app.UiModeManager
import android.content.Intent
import android.content.res.Configuration
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.torlatro.services.AlertsService
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowSettings

/**
 * Plays Android's part for the app under Robolectric, for the launcher and the tests: it starts
 * the activity with the network connected (on a TV when asked), returns from the overlay-permission
 * screen as the user grants it, creates AlertsService when needed and hands it each intent that the
 * app starts it with, and hands the app's activity intents to the running singleTask activity.
 */
class AndroidHost<T : FragmentActivity>(activityClass: Class<T>, tv: Boolean = false, online: Boolean = true) {
    val app = RuntimeEnvironment.getApplication()!!
    val controller: ActivityController<T>
    val activity: T get() = controller.get()
    val fragment get() = activity.supportFragmentManager.findFragmentById(R.id.main_frame)
    fun text(id: Int) = activity.findViewById<TextView>(id)!!.text.toString()
    fun type(id: Int, text: String) = activity.findViewById<TextView>(id)!!.setText(text)
    fun click(id: Int) = activity.findViewById<View>(id)!!.performClick()
    var service: ServiceController<AlertsService>? = null
    private var startId = 0

    init {
        if (tv) {
            shadowOf(app.getSystemService(UiModeManager::class.java)).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION)
        }
        setOnline(online)
        controller = Robolectric.buildActivity(activityClass).setup()
    }

    fun setOnline(online: Boolean) {
        val connectivity = app.getSystemService(ConnectivityManager::class.java)!!
        val capabilities = ShadowNetworkCapabilities.newInstance()
        if (online) shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
    }

    /** Hands on what the app asked of the system since the last step, then runs the main looper. */
    fun step(millis: Long = 0) {
        generateSequence { shadowOf(activity).nextStartedActivityForResult }
            .filter { it.intent.action == Settings.ACTION_MANAGE_OVERLAY_PERMISSION }
            .forEach {
                ShadowSettings.setCanDrawOverlays(true)
                shadowOf(activity).receiveResult(it.intent, Activity.RESULT_OK, null)
            }
        val shadowApp = shadowOf(app)
        generateSequence { shadowApp.nextStartedService }.forEach { startService(it) }
        generateSequence { shadowApp.nextStartedActivity }
            .filter { it.component?.className == activity.javaClass.name }
            .forEach { controller.newIntent(it) }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
        if (activity.isFinishing && !activity.isDestroyed) controller.pause().stop().destroy()
    }

    /** Returns from the overlay-permission screen where asked, and waits out the splash. */
    fun showForm() = apply {
        step()
        step(2000)
    }

    fun startService(intent: Intent?) {
        service?.takeIf { shadowOf(it.get()).isStoppedBySelf }?.destroy()?.also { service = null }
        val controller = service ?: Robolectric.buildService(AlertsService::class.java).create()
        service = controller
        // A restart by the system hands the service no intent, which ServiceController can't do.
        if (intent == null) controller.get().onStartCommand(null, 0, ++startId) else controller.withIntent(intent).startCommand(0, ++startId)
    }

    /** Steps in real time until the condition holds; fails after ten seconds. */
    fun waitUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "Timed out" }
            Thread.sleep(50)
            step(50)
        }
    }
}
