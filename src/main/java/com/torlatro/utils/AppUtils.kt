package com.torlatro.utils

import android.app.UiModeManager
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.text.TextUtils
import android.util.Log
import android.widget.Toast
import com.torlatro.model.ReceivedDataModel
import com.torlatro.services.AlertsService
import java.net.MalformedURLException
import java.net.URL

object AppUtils {
    fun showToast(context : Context, msg : String){
        Toast.makeText(context,msg,Toast.LENGTH_LONG).show()
    }
    fun getHostFromUri(uri : String):String{
        try {
            return URL(uri).host
        } catch (e : MalformedURLException) {
            e.printStackTrace()
        }
        return uri
    }
    fun startService(context: Context){
        val startIntent =
            Intent(context, AlertsService::class.java)
        startIntent.action = Actions.START.name

        // Start Service Based API
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Log.i("StartService", ">= 26 API")
            context.startForegroundService(startIntent)
        } else {
            Log.i("StartService", "< 26 API")
            context.startService(startIntent)
        }
    }

    fun isAndroidTV(context: Context): Boolean {
        return (context.getSystemService(Context.UI_MODE_SERVICE) as UiModeManager).currentModeType == Configuration.UI_MODE_TYPE_TELEVISION
    }

    fun isInternet(context: Context): Boolean {

        var result = false
        val connectivityManager =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // activeNetwork and NetworkCapabilities need API 23; older versions fall back to the
        // deprecated NetworkInfo type.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // No active network, or no capabilities for it, counts as offline.
            val network = connectivityManager.activeNetwork ?: return false
            val networkCapabilities =
                connectivityManager.getNetworkCapabilities(network) ?: return false
            // A Wi-Fi, cellular or Ethernet transport is enough; actual reachability is not
            // checked, and other transports give false.
            result = when {
                networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> true
                networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> true
                networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> true
                else -> false
            }
        } else {
            connectivityManager.run {
                connectivityManager.activeNetworkInfo?.run {
                    result = when (type) {
                        ConnectivityManager.TYPE_WIFI -> true
                        ConnectivityManager.TYPE_MOBILE -> true
                        ConnectivityManager.TYPE_ETHERNET -> true
                        else -> false
                    }

                }
            }
        }

        return result
    }

    /**
     * SP_APP_CLOSE is not cleared here.
     */
    fun removeSavedKey(context: Context){
        removeSharedPreferenceKey(context, AppConstant.SP_STATUS)
        removeSharedPreferenceKey(context, AppConstant.SP_NAME)
        removeSharedPreferenceKey(context, AppConstant.SP_REASON)
        removeSharedPreferenceKey(context, AppConstant.SP_WARNING)
    }

    /**
     * A null success leaves all preferences untouched. On success, name must be non-null or !!
     * throws; an empty warning removes a previously stored one. On failure, reason must be
     * non-null.
     */
    fun updatePreference(context: Context, receivedDataModel: ReceivedDataModel){
        val status = receivedDataModel.success
        if(status != null){
            updateBooleanSharedPreference(context, AppConstant.SP_STATUS, status)
            if(status){
                updateSharedPreference(context, AppConstant.SP_NAME, receivedDataModel.name!!)
                if(!TextUtils.isEmpty(receivedDataModel.warning)){
                    updateSharedPreference(context, AppConstant.SP_WARNING, receivedDataModel.warning!!)
                }else{
                    removeSharedPreferenceKey(context, AppConstant.SP_WARNING)
                }
            }else{
                if(!status){
                    updateSharedPreference(context, AppConstant.SP_REASON, receivedDataModel.reason!!)
                }
            }
        }
    }

}
