/*
 * Fetches GO Transit OpenData JSON over HTTP and turns it into display rows or a per-trip delay
 * map. Each public call goes through get, then checkError, then walks the parsed arrays keeping
 * only the MI line. HTTP failures and API error codes both become ApiException.
 */
package com.example.gowidget

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.time.Duration
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import org.json.JSONException
import org.json.JSONObject

/**
 * GO Transit OpenData client.
 */
object GoApi {
    /** The system property gowidget.api points the client at another server, such as stubs/. */
    private val BASE = System.getProperty("gowidget.api", "https://api.openmetrolinx.com/OpenDataAPI/api/V1")
    private const val LINE = "MI"

    private val API_TIME: DateTimeFormatter =
        DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
    private val HHMM: DateTimeFormatter = DateTimeFormatter.ofPattern("HH:mm")

    /**
     * Thrown for a non-2xx HTTP response and for a Metadata error code other than 200 or 204.
     */
    class ApiException(msg: String) : Exception(msg)

    /** Fetch + parse the next departures for [mode], filtered to the [LINE] line only. */
    @Throws(ApiException::class, IOException::class, JSONException::class)
    fun nextService(key: String, mode: Mode, max: Int = 5): List<Departure> {
        val body = get("$BASE/Stop/NextService/${mode.stopCode}", key)
        return parse(body, mode, max)
    }

    @Throws(JSONException::class)
    fun parse(body: String, mode: Mode, max: Int = 5): List<Departure> {
        val root = JSONObject(body)
        checkError(root)
        // A response without NextService or Lines yields an empty list rather than an error.
        val lines = root.optJSONObject("NextService")?.optJSONArray("Lines") ?: return emptyList()

        val out = ArrayList<Pair<LocalDateTime?, Departure>>()
        for (i in 0 until lines.length()) {
            val l = lines.getJSONObject(i)
            // Line codes are compared ignoring case; a missing LineCode reads as "" and is
            // skipped.
            if (!str(l, "LineCode").equals(LINE, true)) continue

            val dir = str(l, "DirectionName")
            // Trains heading towards this stop are skipped
            val arrivingHere = when (mode) {
                Mode.MORNING -> dir.contains("Milton", ignoreCase = true)
                Mode.EVENING -> dir.contains("Union", ignoreCase = true)
            }
            if (arrivingHere) continue

            val sched = parseTime(str(l, "ScheduledDepartureTime"))
            val computed = parseTime(str(l, "ComputedDepartureTime"))
            // The two status fields are joined and trimmed, so one missing field leaves no stray
            // space.
            val statusRaw = "${str(l, "Status")} ${str(l, "DepartureStatus")}".trim()

            // Cancellation wins over the times. With a 07:10 schedule and 07:12 computed, the
            // delay is 2 and gives "Exp 07:12". A computed 07:11, or an early train, is on time.
            // toMinutes truncates, so 1m59s counts as 1.
            val (statusText, kind) = when {
                statusRaw.contains("cancel", ignoreCase = true) ->
                    "Cancelled" to StatusKind.CANCELLED
                sched != null && computed != null -> {
                    val delay = Duration.between(sched, computed).toMinutes()
                    if (delay >= 2) "Exp ${computed.format(HHMM)}" to StatusKind.DELAYED
                    else "On time" to StatusKind.ON_TIME
                }
                else -> statusRaw.ifBlank { "\u2014" } to StatusKind.UNKNOWN
            }

            // The actual platform is preferred; blank or "-" counts as absent, and "TBA" is used
            // when both are absent.
            val platform = listOf(str(l, "ActualPlatform"), str(l, "ScheduledPlatform"))
                .firstOrNull { it.isNotBlank() && it != "-" } ?: "TBA"
            // A direction with no " - " is kept whole; the mode's fallback is used only when the
            // result is blank.
            val dest = dir.substringAfter(" - ").trim().ifBlank { mode.fallbackDest }

            out += sched to Departure(
                time = sched?.format(HHMM) ?: "--:--",
                destination = dest,
                platform = platform,
                status = statusText,
                kind = kind,
                tripNumber = str(l, "TripNumber"),
            )
        }
        // sortedBy puts null scheduled times first, and the cut to max happens after sorting.
        return out.sortedBy { it.first }.take(max).map { it.second }
    }

    /**
     * Per-trip delay (whole seconds) for the [LINE] line, keyed by TripNumber.
     */
    @Throws(ApiException::class, IOException::class, JSONException::class)
    fun inServiceDelays(key: String): Map<String, Int> {
        val root = JSONObject(get("$BASE/ServiceataGlance/Trains/All", key))
        checkError(root)
        val trips = root.optJSONObject("Trips")?.optJSONArray("Trip") ?: return emptyMap()
        // For a repeated TripNumber the last entry wins; a missing DelaySeconds counts as 0.
        return (0 until trips.length())
            .map { trips.getJSONObject(it) }
            .filter { str(it, "LineCode").equals(LINE, true) }
            .associate { str(it, "TripNumber") to it.optInt("DelaySeconds", 0) }
    }

    // ---- internals ----

    private fun get(base: String, key: String): String {
        // The key is URL-encoded and appended as the only query parameter, so base must carry no
        // query of its own.
        val url = URL("$base?key=${URLEncoder.encode(key, "UTF-8")}")
        val conn = (url.openConnection() as HttpURLConnection).apply {
            connectTimeout = 8000
            readTimeout = 8000
        }
        try {
            // Reading responseCode sends the request; the finally block disconnects on success and
            // on failure.
            if (conn.responseCode !in 200..299) throw ApiException("HTTP ${conn.responseCode}")
            return conn.inputStream.bufferedReader().use { it.readText() }
        } finally {
            conn.disconnect()
        }
    }

    private fun checkError(root: JSONObject) {
        val meta = root.optJSONObject("Metadata")
        // A missing Metadata or ErrorCode becomes "", which passes the check.
        val code = meta?.optString("ErrorCode").orEmpty()
        // "200" and "204" are not treated as errors
        if (code.isNotEmpty() && code != "200" && code != "204") {
            throw ApiException("API $code: ${meta?.optString("ErrorMessage")}")
        }
    }

    private fun str(json: JSONObject, name: String): String =
        if (json.isNull(name)) "" else json.optString(name).trim()

    /**
     * Tries the API pattern first, then ISO form with a T; blank or unparseable input gives null,
     * which leads to "--:--" and the UNKNOWN status branch.
     */
    private fun parseTime(s: String): LocalDateTime? = try {
        if (s.isBlank()) null else LocalDateTime.parse(s, API_TIME)
    } catch (e: Exception) {
        try { LocalDateTime.parse(s) } catch (e2: Exception) { null }
    }
}
