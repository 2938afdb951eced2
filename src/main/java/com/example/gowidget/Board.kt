/*
 * Holds a departure board snapshot and round-trips it through a JSON string. toJson writes each
 * field under a fixed key, and fromJson reads those same keys back, so the two must change
 * together.
 */
package com.example.gowidget

import org.json.JSONArray
import org.json.JSONObject

/**
 * A snapshot of upcoming departures, serializable to and from JSON.
 */
data class Board(
    val mode: Mode,
    val departures: List<Departure>,
    val updatedAt: String,
    val error: String? = null,      // optional error message
    val sample: Boolean = false,    // sample data, not real departures
) {
    fun toJson(): String {
        val obj = JSONObject().apply {
            put("mode", mode.name)
            put("updatedAt", updatedAt)
            // With org.json, putting a null value omits the "error" key entirely, and fromJson
            // reads a missing key as null.
            put("error", error)
            put("sample", sample)
            put("departures", JSONArray().apply { departures.forEach { put(it.toJson()) } })
        }
        return obj.toString()
    }

    companion object {
        fun fromJson(s: String?): Board? {
            if (s == null) return null
            return try {
                val obj = JSONObject(s)
                val arr = obj.getJSONArray("departures")
                Board(
                    mode = Mode.valueOf(obj.getString("mode")),
                    updatedAt = obj.getString("updatedAt"),
                    error = if (obj.has("error") && !obj.isNull("error")) obj.optString("error") else null,
                    sample = obj.optBoolean("sample"),
                    departures = (0 until arr.length()).map { Departure.fromJson(arr.getJSONObject(it)) },
                )
            } catch (_: Exception) {
                // Any failure yields null instead of throwing, whether from malformed JSON, a
                // missing required key, or a mode name not in Mode.
                null
            }
        }
    }
}
