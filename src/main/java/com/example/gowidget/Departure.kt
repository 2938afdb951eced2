/*
 * Holds one departure row for display and converts it to and from a JSON object. The JSON keys are
 * "dest" and "trip" rather than the property names, so toJson and fromJson must change together to
 * keep the round trip intact.
 */
package com.example.gowidget

import org.json.JSONException
import org.json.JSONObject

data class Departure(
    val time: String,
    val destination: String,
    val platform: String,
    val status: String,
    val kind: StatusKind,
    val tripNumber: String = "",
    val departed: Boolean = false,
) {
    @Throws(JSONException::class)
    fun toJson(): JSONObject = JSONObject().apply {
        put("time", time); put("dest", destination); put("platform", platform)
        put("status", status); put("kind", kind.name); put("trip", tripNumber)
        put("departed", departed)
    }

    companion object {
        /**
         * Time, dest, platform, status and kind are required, and kind must be a StatusKind
         * constant name or valueOf throws; a missing trip reads as empty and a missing departed
         * reads as false.
         */
        @Throws(JSONException::class)
        fun fromJson(d: JSONObject): Departure = Departure(
            time = d.getString("time"),
            destination = d.getString("dest"),
            platform = d.getString("platform"),
            status = d.getString("status"),
            kind = StatusKind.valueOf(d.getString("kind")),
            tripNumber = d.optString("trip"),
            departed = d.optBoolean("departed"),
        )
    }
}
