package com.torlatro.utils

/**
 * Intent actions for AlertsService; startService sends START by its name.
 */
enum class Actions {

    START,
    STOP

}
