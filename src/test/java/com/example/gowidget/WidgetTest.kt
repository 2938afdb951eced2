/*
 * Checks the home-screen widget: what a freshly placed widget shows, and how a stored Board is
 * drawn. It also covers the refresh tap and the periodic work that placing the first widget
 * enqueues and disabling the last cancels. Boards come either from show, which writes them into
 * Glance state, or from a refresh with no key saved, which stores the sample board.
 */
package com.example.gowidget

import android.appwidget.AppWidgetManager
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.glance.appwidget.GlanceAppWidgetManager
import androidx.glance.appwidget.state.updateAppWidgetState
import androidx.work.NetworkType
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import java.time.LocalTime
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WidgetTest {
    /**
     * WorkManager must be set up before any widget is placed, because placing the first one
     * enqueues the refresh work.
     */
    @Before fun setUp() = Host.startWorkManager()

    private fun show(id: Int, board: Board, expected: String) {
        runBlocking {
            val glanceId = GlanceAppWidgetManager(Host.context).getGlanceIdBy(id)
            // The board goes into the widget's Glance state as JSON under BOARD_KEY, and update
            // redraws from it. The wait for the expected text lets that redraw finish.
            updateAppWidgetState(Host.context, glanceId) { it[BoardRepository.BOARD_KEY] = board.toJson() }
            GoWidget().update(Host.context, glanceId)
        }
        Host.idleUntil { expected in Host.widgetTexts(id) }
    }

    @Test fun widgetShowsTheBoardThatWasStored() {
        val id = Host.placeWidget(1)
        assertEquals(listOf(Mode.forTime().title, "", "Tap ↻ to load departures"), Host.widgetTexts(id))

        // No key: the refresh stores the sample board, which holds a departed train.
        runBlocking { BoardRepository.refreshWidgets(Host.context) }
        Host.idleUntil { "Departed" in Host.widgetTexts(id) }
        val texts = Host.widgetTexts(id)
        // Texts after the title are the update time as "Upd HH:MM", the sample banner and the four
        // column heads.
        assertTrue(texts[1].matches(Regex("Upd \\d\\d:\\d\\d")))
        assertEquals(listOf("SAMPLE DATA – open GO Board app to add API key", "Time", "Destination", "Plat", "Status"),
            texts.subList(2, 7))
        val departed = Host.widgetView(id, "Departed") as TextView
        assertEquals(0xFF6B7178.toInt(), departed.currentTextColor)
    }

    @Test fun widgetNotesAndStatusColours() {
        val id = Host.placeWidget(2)
        val cancelled = Departure("08:00", "Union Station", "2", "Cancelled", StatusKind.CANCELLED)
        show(id, Board(Mode.MORNING, listOf(cancelled), "07:40"), "Cancelled")
        assertEquals(0xFFFF6B6B.toInt(), (Host.widgetView(id, "Cancelled") as TextView).currentTextColor)
        // The empty-list note stays hidden while a live train is listed.
        assertFalse("No more Milton line trains listed" in Host.widgetTexts(id))

        show(id, Board(Mode.EVENING, emptyList(), "22:10"), "No more Milton line trains listed")
        // A board holding only departed trains shows the note too, but an error replaces it.
        show(id, Board(Mode.EVENING, listOf(cancelled.copy(departed = true)), "22:15"), "Departed")
        assertTrue("No more Milton line trains listed" in Host.widgetTexts(id))

        show(id, Board(Mode.EVENING, emptyList(), "22:20", error = "API 500: down"), "API 500: down")
        assertFalse("No more Milton line trains listed" in Host.widgetTexts(id))
    }

    @Test fun refreshTapRefreshesTheWidget() {
        val id = Host.placeWidget(3)
        var target = Host.widgetView(id, "Refresh")
        // The view described as Refresh need not carry the click action itself, so the loop climbs
        // to the first ancestor that has a listener.
        while (!target.hasOnClickListeners()) target = target.parent as View
        target.performClick()
        Host.idleUntil { "Departed" in Host.widgetTexts(id) }
        assertTrue(Host.widgetTexts(id).any { it.startsWith("SAMPLE DATA") })
    }

    @Test fun firstWidgetSchedulesBackgroundRefreshAndLastCancelsIt() {
        val id = Host.placeWidget(4)
        val work = WorkManager.getInstance(Host.context)
        val info = work.getWorkInfosForUniqueWork("go-board-refresh").get().single()
        assertEquals(WorkInfo.State.ENQUEUED, info.state)
        // The work repeats every 30 minutes and runs only with a network connection.
        assertEquals(30 * 60 * 1000L, info.periodicityInfo!!.repeatIntervalMillis)
        assertEquals(NetworkType.CONNECTED, info.constraints.requiredNetworkType)

        // The job runs once its period and its network constraint are met.
        val driver = WorkManagerTestInitHelper.getTestDriver(Host.context)!!
        // Marking the constraints and the period as met makes the worker run once now.
        driver.setAllConstraintsMet(info.id)
        driver.setPeriodDelayMet(info.id)
        val hour = LocalTime.now().hour
        // From 05:00 to 21:59 the run stores the sample board. At other hours the widget must
        // still show the hint.
        if (hour in 5..21) Host.idleUntil { "Departed" in Host.widgetTexts(id) }
        else assertEquals("Tap ↻ to load departures", Host.widgetTexts(id).last())
        // Being periodic, the work is enqueued again after it runs.
        assertEquals(WorkInfo.State.ENQUEUED, work.getWorkInfoById(info.id).get()!!.state)

        // Disabling the widget must cancel the refresh work.
        Host.broadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED))
        assertEquals(WorkInfo.State.CANCELLED, work.getWorkInfoById(info.id).get()!!.state)
    }
}
