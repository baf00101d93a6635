package com.torlatro.utils

import android.content.Context
import android.content.SharedPreferences

/**
 * Every helper in this file uses one preferences file; this key holds the service state.
 */
private val serviceStateKey = "SPYSERVICE_STATE"

private val preferencesName = "SPYSERVICE_KEY"


fun setServiceState(context: Context, state: ServiceState) {
    val sharedPrefs = getPreferences(context)
    // apply() writes to disk asynchronously, but readers see the new value at once.
    sharedPrefs.edit()
        .let {
            it.putString(serviceStateKey, state.name)
            it.apply()
        }
}

/**
 * Defaults to STOPPED when nothing is saved; valueOf throws IllegalArgumentException if the stored
 * text is not a ServiceState name.
 */
fun getServiceState(context: Context): ServiceState {
    val sharedPrefs = getPreferences(context)
    val value = sharedPrefs.getString(serviceStateKey, ServiceState.STOPPED.name)
    return ServiceState.valueOf(value!!)
}

fun updateSharedPreference(context: Context, key: String, value: String) {
    val sharedPrefs = getPreferences(context)
    sharedPrefs.edit()
        .let {
            it.putString(key, value)
            it.apply()
        }
}

/**
 * Returns an empty string, not null, when the key is absent.
 */
fun getSharedPreference(context: Context, key: String): String?{
    val sharedPrefs = getPreferences(context)
    return sharedPrefs.getString(key, "")
}

fun updateBooleanSharedPreference(context: Context, key: String, value: Boolean) {
    val sharedPrefs = getPreferences(context)
    sharedPrefs.edit()
        .let {
            it.putBoolean(key, value)
            it.apply()
        }
}

fun getBooleanSharedPreference(context: Context, key: String): Boolean{
    val sharedPrefs = getPreferences(context)
    return sharedPrefs.getBoolean(key, false)
}

fun removeSharedPreferenceKey(context: Context, key: String) {
    val sharedPrefs = getPreferences(context)
    sharedPrefs.edit()
        .let {
            it.remove(key)
            it.apply()
        }
}

private fun getPreferences(context: Context): SharedPreferences {
    return context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE)
}
