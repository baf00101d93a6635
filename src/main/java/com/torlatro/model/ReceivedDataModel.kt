package com.torlatro.model

/**
 * A frame from the alerts server as Gson reads it: the reply to a registration (success, name,
 * reason, warning) or an alert, whose data carries the visual to show.
 */
class ReceivedDataModel {
    var success: Boolean? = null
    var name: String? = null
    var reason: String? = null
    var warning: String? = null
    var data: Data? = null

    class Data {
        var visual_id: Int? = null
    }
}
