/*
 * Keeps a foreground service holding a WebSocket connection to a server whose base URL comes from
 * shared preferences, and turns its text frames into broadcasts and activity launches. onCreate
 * builds the launch intent and goes foreground; onStartCommand tears down any running loop and
 * engine, then calls startService, which takes a wake lock, builds a fresh HttpClient and hands it
 * to setupWs. setupWs runs a coroutine loop that opens a session over ws or wss, waits out a delay
 * after each session or failure, and connects again. The session handlers share appIntent,
 * serviceContext and the client field with the loop, and stopService closes the engine and stops
 * the service.
 */
package com.torlatro.services

import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import android.util.Log

import androidx.core.app.NotificationCompat

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.torlatro.R
import com.torlatro.activities.MainActivity
import com.torlatro.activities.TVMainActivity
import com.torlatro.model.ReceivedDataModel
import com.torlatro.utils.Actions
import com.torlatro.utils.AppConstant
import com.torlatro.utils.AppUtils
import com.torlatro.utils.ServiceState
import com.torlatro.utils.getSharedPreference
import com.torlatro.utils.setServiceState
import com.torlatro.utils.updateBooleanSharedPreference

import io.ktor.client.HttpClient
import io.ktor.client.engine.ClientEngineClosedException
import io.ktor.client.features.ClientRequestException
import io.ktor.client.features.websocket.WebSockets
import io.ktor.client.features.websocket.ws
import io.ktor.client.features.websocket.wss
import io.ktor.http.HttpMethod
import io.ktor.http.cio.websocket.Frame
import io.ktor.http.cio.websocket.readText
import io.ktor.util.KtorExperimentalAPI

import java.nio.channels.UnresolvedAddressException
import java.security.cert.X509Certificate

import javax.net.ssl.X509TrustManager

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.consumeEach

class AlertsService : Service() {
    private val TAG = "AlertsService"
    /**
     * Replaced on each startService call, and released only by stopService or onDestroy if still
     * held.
     */
    private var wakeLock: PowerManager.WakeLock? = null
    /**
     * Guards startService against a second start on one instance; cleared by stopService and by
     * each non-null start command.
     */
    private var isServiceStarted = false
    var client: HttpClient? = null
    private var job: Job? = null
    /**
     * Set by setupWs and cleared after the first toast is shown, so the error toast appears at
     * most once per setupWs call unless posts overlap.
     */
    private var isShow = false
    private lateinit var serviceContext: Context
    /**
     * One intent reused for every alert launch, so extras put on it stay for later launches,
     * including the one for an ended alert.
     */
    private lateinit var appIntent: Intent
    private var gson = Gson()

    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    /**
     * Both branches can reach startService, and both return START_STICKY, which asks the system to
     * recreate the service after it is killed; such a restart calls this with a null intent.
     */
    @SuppressLint("WakelockTimeout")
    @KtorExperimentalAPI
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        super.onStartCommand(intent, flags, startId)
        Log.i(TAG, "Starting..")
        if (intent != null) {
            val action = intent.action
            // Every start command resets the flag and shuts down the current connection loop and
            // engine, so START always opens a fresh connection.
            isServiceStarted=false
            // The old job and engine are cancelled before the when, so STOP also ends a loop that
            // was started earlier.
            job?.cancel()
            client?.engine?.cancel()
            client?.engine?.close()
            when (action) {
                Actions.START.name -> startService()
                Actions.STOP.name -> stopService()
                else -> Log.i(TAG, "This message should never be seen!")
            }
        } else {
            Log.i(TAG, "Hopefully this means the service was started by the system")
            startService()
        }
        return START_STICKY
    }

    override fun onCreate() {
        super.onCreate()
        Log.i(TAG, "The service has been created")
        // Kept so the coroutine and session lambdas can use the service as a Context for toasts,
        // preferences and startActivity.
        serviceContext = this
        appIntent = Intent(this, MainActivity::class.java)
        if (AppUtils.isAndroidTV(this)) {
            appIntent = Intent(this, TVMainActivity::class.java)
        }
        appIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        val notification = createNotification()
        // Going foreground in onCreate means the notification is up before the first
        // onStartCommand runs.
        startForeground(1, notification)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling the job only marks it; a loop thread blocked in SystemClock.sleep leaves the
        // loop when it next checks isActive.
        job?.cancel()
        wakeLock?.let {
            if (it.isHeld) {
                it.release()
            }
        }
        Log.i(TAG, "The service has been destroyed")
    }

    @KtorExperimentalAPI
    private fun startService() {
        // A non-null start command has already cleared the flag, so this guard only stops a repeat
        // call on the null-intent path within one instance.
        if (isServiceStarted) return
        isServiceStarted = true
        // we need this lock so our service can stay awake
        setServiceState(this, ServiceState.STARTED)
        val powerManager = getSystemService(POWER_SERVICE) as PowerManager
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
            "AlertService::lock").apply {
            // The timeout is 10 * 60 * 1000 = 600000 ms, so the lock lapses by itself after ten
            // minutes unless released sooner.
            acquire(10 * 60 * 1000L )
        }

        // A new client per start, with the WebSockets feature installed, which the ws and wss
        // calls below need.
        val client = HttpClient(){
            install(WebSockets)
        }
        this.client = client
        setupWs(client)
    }

    private fun setupWs(client: HttpClient){
        // Re-arms the one-time error toast for this connection loop.
        isShow =true
        job = GlobalScope.launch(Dispatchers.IO) {
            // Connects again whenever a session ends, until a new start command cancels the job.
            while (isActive){
                // Each pass checks connectivity first; without it no connection is tried and the
                // loop sleeps INTERNET_RETRY_TIME.
                if (AppUtils.isInternet(serviceContext)){
                    val baseUrl = getSharedPreference(this@AlertsService, AppConstant.KEY_BASE_URL)
                    try {
                        if (baseUrl?.startsWith("http://") == true){
                            incomingResponseWithoutSSL(baseUrl)
                        }else{
                            // A null base URL fails the test above and throws here, which lands in
                            // the generic Exception catch: toast, empty broadcast, then
                            // CONNECTION_RETRY_TIME.
                            incomingResponseWithSSL(baseUrl!!)
                        }
                        // The server closed the session.
                        handleRetryTime()
                    }catch (e: UnresolvedAddressException) {
                        showMessage()
                        sendData("")
                        Log.i(TAG, "An unresolved socket address.")
                        handleRetryTime()
                    }catch (e: ClientRequestException){
                        showMessage()
                        sendData("")
                        Log.i(TAG, "a client request fails")
                        SystemClock.sleep(AppConstant.CONNECTION_RETRY_TIME)
                    }catch (e: java.net.ConnectException){
                        showMessage()
                        sendData("")
                        Log.i(TAG, "Connection refused")
                        handleRetryTime()
                    }catch(e: ClientEngineClosedException){
                        Log.i(TAG, "Client engine is already closed")
                        handleRetryTime()
                    }catch (e: CancellationException){
                        // A new start command cancelled this job: no toast and no retry.
                        throw e
                    }
                    catch (e: Exception) {
                        showMessage()
                        sendData("")
                        Log.i(TAG, "Could not connect to the server")
                        SystemClock.sleep(AppConstant.CONNECTION_RETRY_TIME)
                    }
                }else{
                    // Each pass without connectivity broadcasts an empty payload and calls
                    // removeSavedKey again.
                    sendData("")
                    AppUtils.removeSavedKey(serviceContext)
                    Log.i(TAG,"No internet connection")
                    SystemClock.sleep(AppConstant.INTERNET_RETRY_TIME)
                }
            }
        }
    }
    @KtorExperimentalAPI
    @ExperimentalCoroutinesApi
    suspend fun incomingResponseWithSSL(baseUrl: String){
        val hostName = AppUtils.getHostFromUri(baseUrl)

        // The session path is always "/api/v2", whatever path the base URL has; if the client
        // field is null no session opens and the loop goes on to handleRetryTime.
        client?.wss(HttpMethod.Get, hostName,  path="/api/v2" ) {
            val deviceId = getSharedPreference(this@AlertsService, AppConstant.KEY_DEVICE_ID)
            Log.i(TAG, "Successfully connected to the server: $deviceId")
            // The device id is stored as a string and sent as an Int, so "42" becomes device_id
            // 42; a missing or non-numeric id throws here, ends the session and reaches the
            // generic catch in setupWs.
            val request = gson.toJson(RegisterSend(device_type = "visual", action = "register", device_id = deviceId!!.toInt()))
            send(Frame.Text(request))

            // Reads until the server closes the channel, then wss returns and the loop waits via
            // handleRetryTime before connecting again.
            incoming.consumeEach { frame ->
                if (frame is Frame.Text){
                    val data = frame.readText()
                    Log.i(TAG, data)
                    // Each text frame is broadcast raw before any parsing; non-text frames are
                    // skipped.
                    sendData(data)
                    // Tests are plain substring matches on the raw text, not on parsed fields, so
                    // any frame containing "register" anywhere is parsed and its values written to
                    // preferences.
                    if (data.contains("register")){
                        val mainModel = GsonBuilder().create().fromJson(
                            data, ReceivedDataModel::class.java)
                        AppUtils.updatePreference(serviceContext, mainModel)
                    }

                    if (data.contains("alert")){
                        // "started" is tested first, so a frame containing both "started" and
                        // "ended" is handled as a start.
                        if (data.contains("started")){
                            try {
                                val mainModel = GsonBuilder().create().fromJson(
                                    data, ReceivedDataModel::class.java)
                                if (mainModel.data?.visual_id != null){
                                    // visual_id is added only when present, so a frame without one
                                    // launches with the visual_id from an earlier alert still on
                                    // appIntent.
                                    appIntent.putExtra(AppConstant.KEY_VISUAL_ID, mainModel.data?.visual_id!!)
                                }
                                updateBooleanSharedPreference(this@AlertsService, AppConstant.IS_WEB_OPEN, true)
                                serviceContext.startActivity(appIntent)
                            }catch (e: Exception){
                                Log.i(TAG, "Could not open app")
                            }
                        }else if (data.contains("ended")){
                            Log.i(TAG, "Can close app here")
                            updateBooleanSharedPreference(this@AlertsService, AppConstant.SP_APP_CLOSE, true)
                            // This launch has no try, so if it throws, the session ends and
                            // setupWs treats it as a generic failure.
                            serviceContext.startActivity(appIntent)
                        }
                    }
                }
            }
        }
    }

    @KtorExperimentalAPI
    @ExperimentalCoroutinesApi
    suspend fun incomingResponseWithoutSSL(baseUrl: String){
        val hostName = AppUtils.getHostFromUri(baseUrl)
        client?.ws(HttpMethod.Get, hostName,  path="/api/v2" ) {
            val deviceId = getSharedPreference(this@AlertsService, AppConstant.KEY_DEVICE_ID)
            Log.i(TAG, "Successfully connected to the server: $deviceId")
            val request = gson.toJson(RegisterSend(device_type = "visual", action = "register", device_id = deviceId!!.toInt()))
            send(Frame.Text(request))

            incoming.consumeEach { frame ->
                if (frame is Frame.Text){
                    val data = frame.readText()
                    Log.i(TAG, data)
                    sendData(data)
                    if (data.contains("register")){
                        val mainModel = GsonBuilder().create().fromJson(
                            data, ReceivedDataModel::class.java)
                        AppUtils.updatePreference(serviceContext, mainModel)
                    }

                    if (data.contains("alert")){
                        if (data.contains("started")){
                            try {
                                val mainModel = GsonBuilder().create().fromJson(
                                    data, ReceivedDataModel::class.java)
                                if (mainModel.data?.visual_id != null){
                                    appIntent.putExtra(AppConstant.KEY_VISUAL_ID, mainModel.data?.visual_id!!)
                                }

                                updateBooleanSharedPreference(this@AlertsService, AppConstant.IS_WEB_OPEN, true)
                                serviceContext.startActivity(appIntent)
                            }catch (e: Exception){
                                Log.i(TAG, "Could not open app")
                            }
                        }else if (data.contains("ended")){
                            Log.i(TAG, "Can close app here")
                            updateBooleanSharedPreference(this@AlertsService, AppConstant.SP_APP_CLOSE, true)
                            serviceContext.startActivity(appIntent)
                        }
                    }
                }
            }
        }
    }

    /**
     * Picks the delay after a closed session or a connection failure: INTERNET_SWITCH_RETRY_TIME
     * if the device is still online, else INTERNET_RETRY_TIME.
     */
    private fun handleRetryTime(){
        if (AppUtils.isInternet(serviceContext)){
            SystemClock.sleep(AppConstant.INTERNET_SWITCH_RETRY_TIME)
        }else{
            SystemClock.sleep(AppConstant.INTERNET_RETRY_TIME)
        }
    }

    /**
     * Failure paths send an empty payload and live sessions send the frame text, both under the
     * same action and extra key.
     */
    private fun sendData(data: String){
        val localIntent = Intent()
        localIntent.putExtra(AppConstant.KEY_EXTRA_DATA, data)
        localIntent.action = AppConstant.SERVICE_STATUS_ACTION
        // An implicit broadcast, so any receiver registered for SERVICE_STATUS_ACTION gets it.
        sendBroadcast(localIntent)
    }

    /**
     * If any step in the try throws, the rest are skipped, but the flag is still cleared and
     * STOPPED is still saved.
     */
    private fun stopService() {
        Log.i(TAG, "Service is stopping")
        try {
            client?.engine?.cancel()
            client?.engine?.close()
            wakeLock?.let {
                if (it.isHeld) {
                    it.release()
                }
            }
            // Passing true removes the notification as the service leaves the foreground.
            stopForeground(true)
            stopSelf()
        } catch (e: Exception) {
            Log.i(TAG, "Service stopped without being started")
        }
        isServiceStarted = false
        setServiceState(this, ServiceState.STOPPED)
    }


    /**
     * The channel is needed only on API 26 and later; older versions build the notification
     * without it.
     */
    private fun createNotification(): Notification {
        val notificationChannelId = "PHOENIX_SERVICE_CHANNEL"

        // depending on the Android API that we're dealing with we will have
        // to use a specific method to create the notification
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationManager =
                getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            val channel = NotificationChannel(
                notificationChannelId,
                "Phoenix Service channel",
                NotificationManager.IMPORTANCE_DEFAULT
            ).let {
                it.description = "Phoenix Service channel"
                it.enableLights(true)
                it.lightColor = Color.RED
                it
            }
            notificationManager.createNotificationChannel(channel)
        }

        val notificationIntent = Intent(this, MainActivity::class.java)
        // Request code 0 with no flags; on a TV device the intent is rebuilt for TVMainActivity so
        // the tap opens the TV screen.
        var pendingIntent: PendingIntent =
            PendingIntent.getActivity(this, 0, notificationIntent, 0)

        if (AppUtils.isAndroidTV(this)) {
            val tvNotificationIntent = Intent(this, TVMainActivity::class.java)
            pendingIntent =
                PendingIntent.getActivity(this, 0, tvNotificationIntent, 0)
        }

        // The same channel id is given to the builder so that on API 26 and later the notification
        // is posted to the channel created above.
        return NotificationCompat.Builder(this, notificationChannelId)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(getString(R.string.notification_content))
            .setContentIntent(pendingIntent)
            .setSmallIcon(android.R.drawable.ic_dialog_alert)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .build()
    }

    class TrustAllX509TrustManager : X509TrustManager {

        override fun getAcceptedIssuers(): Array<X509Certificate> = arrayOf()

        override fun checkClientTrusted(certs: Array<X509Certificate>, authType: String) {}

        override fun checkServerTrusted(certs: Array<X509Certificate>, authType: String) {}
    }

    /**
     * Called from the IO thread of the connection loop, so the toast is posted to the main looper,
     * and isShow is cleared there once it has been shown.
     */
    private fun showMessage() {
        if (isShow){
            Handler(Looper.getMainLooper()).post {
                val message = getString(R.string.something_went_msg)
                AppUtils.showToast(this, message)
                isShow = false
            }
        }
    }
}
