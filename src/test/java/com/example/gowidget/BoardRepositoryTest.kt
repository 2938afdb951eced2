/*
 * Checks that BoardRepository keeps a train that has just left at the top of the board. It fetches
 * once, records a trip as though the last refresh had listed it, and fetches again. That trip
 * should then come first, marked departed, with the delay GoApi.inServiceDelays reports for it.
 */
package com.example.gowidget

import android.content.Context
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BoardRepositoryTest {
    private val mode = Mode.forTime()
    private val tracking get() = Host.context.getSharedPreferences("tracking", Context.MODE_PRIVATE)

    @Before fun setUp() {
        Host.startApi()
        BoardRepository.saveApiKey(Host.context, Host.KEY)
    }

    /** As if the last refresh had also listed [trip], a train that has left since. */
    private fun listedBefore(trip: String) {
        val seen = JSONArray(tracking.getString("seen", "[]"))
            .put(Departure("23:59", "Union Station", "2", "On time", StatusKind.ON_TIME, trip).toJson())
        // commit() writes before it returns, so the very next fetch already reads the longer list
        // under today's date and this mode.
        tracking.edit().putString("scope", "${LocalDate.now()}|${mode.name}").putString("seen", seen.toString()).commit()
    }

    @Test fun trainThatLeftIsHeldFirstWithItsLiveDelay() = runBlocking {
        val delays = GoApi.inServiceDelays(Host.KEY)
        // Delays are in seconds: 120 or more must show as late, and less as on time. first throws
        // if no trip of either kind is in service right now.
        val late = delays.entries.first { it.value >= 120 }
        val onTime = delays.entries.first { it.value < 120 }

        BoardRepository.fetch(Host.context)
        listedBefore(late.key)
        val board = BoardRepository.fetch(Host.context)
        assertEquals(mode, board.mode)
        val held = board.departures.first()
        assertTrue(held.departed)
        assertEquals(late.key, held.tripNumber)
        // Whole minutes from the seconds: 150 s gives "+2 min".
        assertEquals("+${late.value / 60} min", held.status)
        assertTrue(board.departures.drop(1).none { it.departed })

        // Still held on the next refresh, until another train leaves.
        assertEquals(held, BoardRepository.fetch(Host.context).departures.first())
        // Another trip leaving replaces the held one, and with a delay under 120 s its status
        // reads "On time".
        listedBefore(onTime.key)
        assertEquals("On time", BoardRepository.fetch(Host.context).departures.first().status)
    }

    @Test fun failedFetchShowsHeldTrainWithTheError() = runBlocking {
        BoardRepository.fetch(Host.context)
        listedBefore(GoApi.inServiceDelays(Host.KEY).keys.first())
        val held = BoardRepository.fetch(Host.context).departures.first()

        // When the fetch fails, the board keeps only the held train and carries the API's error
        // text.
        BoardRepository.saveApiKey(Host.context, "wrong-key")
        val board = BoardRepository.fetch(Host.context)
        assertEquals(listOf(held), board.departures)
        assertTrue(board.error!!.startsWith("API 401: "))
    }
}
