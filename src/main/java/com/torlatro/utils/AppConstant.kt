package com.torlatro.utils

object AppConstant {

    /**
     * Retry delays are in milliseconds as Long, e.g. INTERNET_RETRY_TIME is 2000L.
     */
    const val CONNECTION_RETRY_TIME = 1000 * 30L    //30 sec
    const val INTERNET_SWITCH_RETRY_TIME: Long = 5000 //5 SEC
    const val INTERNET_RETRY_TIME = (1000 * 2).toLong()   //2 SEC
    const val REQUEST_CODE_OVERLAY = 2020
    const val IS_WEB_OPEN = "web_open"
    const val KEY_BASE_URL = "base_url"
    const val KEY_VISUAL_ID = "visual_id"
    const val KEY_DEVICE_ID = "device_id"


    //Shared Preference
    const val SP_STATUS = "status";
    const val SP_NAME = "name";
    const val SP_REASON = "reason";
    const val SP_WARNING = "warning";
    const val SP_APP_CLOSE = "app_close"

    /**
     * The extra key and the broadcast action use the same string.
     */
    const val KEY_EXTRA_DATA = "status_update"
    const val SERVICE_STATUS_ACTION = "status_update"

}
