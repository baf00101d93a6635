package com.torlatro.services

/**
 * The registration frame that AlertsService sends once the websocket opens; Gson writes it.
 */
data class RegisterSend(val device_type: String, val action: String, val device_id: Int)
