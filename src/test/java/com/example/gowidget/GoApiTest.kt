/*
 * Feeds GoApi.parse hand-built NextService bodies and checks which trains it keeps for each Mode
 * and how it sorts, cuts and words each Departure. The helper line builds one entry on a fixed
 * date, and parse wraps the entries in a body whose Metadata reports 200. The last tests cover
 * error metadata and the hour at which Mode.forTime switches.
 */
package com.example.gowidget

import java.time.LocalTime
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class GoApiTest {
    /**
     * Times are "HH:mm" and become full timestamps. Computed defaults to the scheduled time, so a
     * row is on time unless told otherwise, and the trip number is derived from the time.
     */
    private fun line(
        time: String?, computed: String? = time, dir: String = "MI - Union Station", line: String = "MI",
        status: String = "", actual: String = "", scheduled: String = "3", trip: String = "T$time",
    ) = JSONObject().put("LineCode", line).put("DirectionName", dir)
        .put("ScheduledDepartureTime", time?.let { "2026-12-16 $it:00" })
        .put("ComputedDepartureTime", computed?.let { "2026-12-16 $it:00" })
        .put("DepartureStatus", status).put("ActualPlatform", actual)
        .put("ScheduledPlatform", scheduled).put("TripNumber", trip)

    private fun parse(mode: Mode, vararg lines: JSONObject) = GoApi.parse(
        JSONObject().put("Metadata", JSONObject().put("ErrorCode", "200"))
            .put("NextService", JSONObject().put("Lines", JSONArray(lines.toList()))).toString(), mode)

    @Test fun keepsMiltonLineTrainsLeavingThisStop() {
        // Line codes match in any case. In the morning the Milton-bound train is dropped, and in
        // the evening the Union-bound one.
        val morning = parse(Mode.MORNING, line("07:05", line = "LW"), line("07:10", line = "mi"),
            line("07:15", dir = "MI - Milton GO"))
        assertEquals(listOf("T07:10"), morning.map { it.tripNumber })
        val evening = parse(Mode.EVENING, line("17:05"), line("17:10", dir = "MI - Milton GO"))
        assertEquals(listOf("T17:10"), evening.map { it.tripNumber })
    }

    @Test fun statusFromCancellationAndDelay() {
        val rows = parse(Mode.MORNING,
            line("07:00", "07:05", status = "Cancelled"),
            line("07:10", "07:12"),
            line("07:20", "07:21"),
            line(null, null, status = "Wait", trip = "a"),
            line(null, null, trip = "b"))
        // Rows without a time come first, in input order. A given DepartureStatus is shown as is,
        // and none gives a dash. A 2-minute slip shows the expected time, while 1 minute still
        // counts as on time.
        assertEquals(listOf("Wait", "\u2014", "Cancelled", "Exp 07:12", "On time"), rows.map { it.status })
        assertEquals(listOf(StatusKind.UNKNOWN, StatusKind.UNKNOWN, StatusKind.CANCELLED, StatusKind.DELAYED,
            StatusKind.ON_TIME), rows.map { it.kind })
        assertEquals("--:--", rows[0].time)
    }

    @Test fun platformAndDestinationFallbacks() {
        val rows = parse(Mode.EVENING,
            line("17:00", dir = "MI - Milton GO", actual = "12", scheduled = "11"),
            line("17:10", dir = "MI - Milton GO", actual = "-", scheduled = "11"),
            line("17:20", dir = "Milton GO", actual = "", scheduled = "-"),
            line("17:30", dir = "", actual = "", scheduled = ""))
        // The actual platform is used first, then the scheduled one, and "TBA" last; "-" or empty
        // counts as unset. The line prefix is cut from the direction, and an empty direction falls
        // back to Milton GO in the evening.
        assertEquals(listOf("12", "11", "TBA", "TBA"), rows.map { it.platform })
        assertEquals(listOf("Milton GO", "Milton GO", "Milton GO", "Milton GO"), rows.map { it.destination })
        assertEquals("Kitchener GO", parse(Mode.MORNING, line("07:00", dir = "MI - Kitchener GO"))[0].destination)
    }

    @Test fun sortedByTimeAndCutToFive() {
        val times = listOf("08:30", "07:05", "09:00", "07:45", "08:00", "07:30")
        // Six trains give the five earliest, in time order.
        assertEquals(listOf("07:05", "07:30", "07:45", "08:00", "08:30"),
            parse(Mode.MORNING, *times.map { line(it) }.toTypedArray()).map { it.time })
    }

    @Test fun errorMetadataFailsAndNoContentIsEmpty() {
        val error = assertThrows(GoApi.ApiException::class.java) {
            GoApi.parse("""{"Metadata":{"ErrorCode":"401","ErrorMessage":"Unauthorized"}}""", Mode.MORNING)
        }
        assertEquals("API 401: Unauthorized", error.message)
        // A 204 body carries no NextService and parses to an empty list.
        assertEquals(emptyList<Departure>(), GoApi.parse("""{"Metadata":{"ErrorCode":"204"}}""", Mode.MORNING))
    }

    @Test fun modeByHour() {
        assertEquals(Mode.MORNING, Mode.forTime(LocalTime.of(11, 59)))
        assertEquals(Mode.EVENING, Mode.forTime(LocalTime.of(12, 0)))
    }
}
