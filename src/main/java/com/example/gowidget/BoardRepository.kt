/*
 * Builds a departure board for the current time-based mode from the GO API, or a sample board when
 * no API key is stored, and writes it into every placed widget. Between refreshes, the "tracking"
 * preferences hold the scope (date and mode), the last list of upcoming trips and the held
 * departed trip. fetch compares the new list with the stored one to find a train that has just
 * left, applies its live delay, and puts it ahead of the upcoming trips. If the API call fails,
 * fetch falls back to the stored departed train along with the error text.
 */
package com.example.gowidget

import android.content.Context

import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.glance.appwidget.GlanceAppWidgetManager
import androidx.glance.appwidget.state.updateAppWidgetState

import java.time.LocalTime
import java.time.format.DateTimeFormatter

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONObject

/**
 * Pulls live data and publishes the same board to every placed widget.
 */
object BoardRepository {

    private const val PREFS = "settings"
    private const val API_KEY = "api_key"

    /**
     * Glance state key. refreshWidgets stores the board's JSON under this key for each widget
     * instance.
     */
    val BOARD_KEY = stringPreferencesKey("board")

    /**
     * Returns an empty string when no key has been saved, and fetch then serves the sample board.
     */
    fun apiKey(ctx: Context): String =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(API_KEY, "") ?: ""

    fun saveApiKey(ctx: Context, key: String) {
        // The key is trimmed, so a whitespace-only entry counts as blank and leads to the sample
        // board.
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString(API_KEY, key.trim()).apply()
    }

    private fun now(): String =
        LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm"))

    suspend fun fetch(ctx: Context): Board = withContext(Dispatchers.IO) {
        val mode = Mode.forTime()
        val key = apiKey(ctx)
        // The sample path returns before any tracking preferences are read or written.
        if (key.isBlank()) return@withContext sample(mode)
        try {
            val upcoming = GoApi.nextService(key, mode)

            // Detect a train that has dropped off the list since the last
            // refresh and keep showing it ahead of the upcoming ones.
            val lastDeparted = updateLastDeparted(ctx, mode, upcoming)
            // saveLast must run after updateLastDeparted, because that call may have removed
            // "last"; this write replaces the stored copy with the delay-adjusted status.
            val last = lastDeparted?.let { withLiveDelay(key, it) }
            last?.let { saveLast(ctx, it) }
            // The departed train, when there is one, always comes first; otherwise only the
            // upcoming trips are shown.
            val departures = listOfNotNull(last) + upcoming

            Board(
                mode = mode,
                departures = departures,
                updatedAt = now(),
            )
        } catch (e: Exception) {
            // If the API fails, keep showing the stored departed train
            // together with the error.
            val stored = loadLast(ctx, mode)
            // loadLast gives null once the day or mode has changed, so an error board then lists
            // no departures.
            Board(
                mode = mode,
                departures = listOfNotNull(stored),
                error = e.message ?: e.javaClass.simpleName,
                updatedAt = now(),
            )
        }
    }

    // ---------------------------------------------------------------------------
    // Last-departed tracking
    //
    // A trip that was listed on the previous refresh but is no longer listed
    // has departed; it is held and shown as the last departure for the rest
    // of the same day and mode. Trips are matched by trip number.
    // ---------------------------------------------------------------------------

    private const val TRACK = "tracking"

    private fun trackPrefs(ctx: Context) =
        ctx.getSharedPreferences(TRACK, Context.MODE_PRIVATE)

    /** Scope key (date + mode) so a new morning/evening or day clears stale state. */
    private fun scope(mode: Mode): String =
        "${java.time.LocalDate.now()}|${mode.name}"

    /** Stores the current list and returns the most recently departed trip, if any. */
    private fun updateLastDeparted(
        ctx: Context,
        mode: Mode,
        upcoming: List<Departure>,
    ): Departure? {
        val prefs = trackPrefs(ctx)
        // When the scope differs, the old list is ignored, so trips seen yesterday or in the other
        // mode are never reported as departed.
        val sameScope = prefs.getString("scope", null) == scope(mode)

        val seen = if (sameScope) readList(prefs.getString("seen", null)) else emptyList()
        // Example: the stored list has trips A at 07:00 and B at 07:15, and the current IDs are
        // {B, C}. A becomes the departed trip. If several trips vanish together, the one with the
        // greatest time is kept.
        val currentIds = upcoming.map { it.tripNumber }.toSet()

        // A previously seen trip whose trip number vanished from the list just ran.
        val justDeparted = seen
            .filter { it.tripNumber.isNotBlank() && it.tripNumber !in currentIds }
            .maxByOrNull { it.time }
            ?.copy(departed = true)

        // Keep a newly-detected departure; otherwise keep the stored one.
        val last = justDeparted ?: if (sameScope) loadLast(ctx, mode) else null

        // The current list and scope are stored on every call. Inside the scope-function apply,
        // "last" is removed when nothing is held, so a stale trip cannot reappear later.
        prefs.edit()
            .putString("scope", scope(mode))
            .putString("seen", JSONArray().apply { upcoming.forEach { put(it.toJson()) } }.toString())
            .apply { if (last == null) remove("last") }
            .apply()

        return last
    }


    /** Looks up the live delay of a departed train by trip number and applies it:
     * two minutes or more shows as "+N min", less as "On time". Cancelled trains
     * are left as they are; any lookup failure keeps the stored status. */
    private fun withLiveDelay(apiKey: String, d: Departure): Departure {
        // Cancelled trains skip the delay lookup and keep their stored status.
        if (d.kind == StatusKind.CANCELLED) return d
        val delay = try {
            // The delay is divided by 60 to get minutes. For example, 180 gives "+3 min" and 60
            // gives "On time".
            GoApi.inServiceDelays(apiKey)[d.tripNumber]
        } catch (e: Exception) {
            // Any exception leaves the departure exactly as it was passed in.
            return d
        }
        // A trip number that is missing from the delay map also leaves the departure unchanged.
        return if (delay != null) {
            val mins = delay / 60
            if (mins >= 2) d.copy(status = "+$mins min", kind = StatusKind.DELAYED)
            else d.copy(status = "On time", kind = StatusKind.ON_TIME)
        } else d
    }

    private fun saveLast(ctx: Context, d: Departure) {
        trackPrefs(ctx).edit().putString("last", d.toJson().toString()).apply()
    }

    /**
     * Returns null when the stored scope does not match the current date and mode, or when the
     * stored JSON cannot be parsed.
     */
    private fun loadLast(ctx: Context, mode: Mode): Departure? {
        val prefs = trackPrefs(ctx)
        if (prefs.getString("scope", null) != scope(mode)) return null
        return try {
            prefs.getString("last", null)?.let { Departure.fromJson(JSONObject(it)) }
        } catch (e: Exception) { null }
    }

    /**
     * Null or malformed input yields an empty list, which means no departure is detected on this
     * refresh.
     */
    private fun readList(s: String?): List<Departure> {
        if (s == null) return emptyList()
        return try {
            JSONArray(s).let { arr ->
                (0 until arr.length()).map { Departure.fromJson(arr.getJSONObject(it)) }
            }
        } catch (e: Exception) { emptyList() }
    }

    /** Fetch once and push the same board to every placed widget. */
    suspend fun refreshWidgets(ctx: Context) {
        // fetch and serialisation run once, and the same JSON string is then stored for every
        // instance.
        val board = fetch(ctx)
        val manager = GlanceAppWidgetManager(ctx)
        val json = board.toJson()
        // One call covers every placed instance of GoWidget.
        val ids = manager.getGlanceIds(GoWidget::class.java)
        for (id in ids) {
            // State is written before update, so the redraw sees the new board.
            updateAppWidgetState(ctx, id) { it[BOARD_KEY] = json }
            GoWidget().update(ctx, id)
        }
    }

    private fun sample(mode: Mode): Board {
        val d = if (mode == Mode.MORNING) {
            listOf(
                Departure("07:00", "Union Station", "2", "+6 min", StatusKind.DELAYED, departed = true),
                Departure("07:15", "Union Station", "2", "On time", StatusKind.ON_TIME),
                Departure("07:30", "Union Station", "2", "Exp 07:36", StatusKind.DELAYED),
                Departure("07:45", "Union Station", "2", "On time", StatusKind.ON_TIME),
                Departure("08:00", "Union Station", "2", "Cancelled", StatusKind.CANCELLED),
            )
        } else {
            listOf(
                Departure("16:25", "Milton GO", "12", "On time", StatusKind.ON_TIME, departed = true),
                Departure("16:40", "Milton GO", "11", "On time", StatusKind.ON_TIME),
                Departure("16:55", "Milton GO", "TBA", "On time", StatusKind.ON_TIME),
                Departure("17:10", "Milton GO", "TBA", "Exp 17:14", StatusKind.DELAYED),
            )
        }
        // sample is set so the board is marked as sample data. The first entry of each list is
        // flagged departed, matching the layout of a held departed train.
        return Board(mode, d, updatedAt = now(), sample = true)
    }
}
