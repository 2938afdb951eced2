/*
 * Drives MainActivity against the local GO API server started by Host.startApi. It covers opening
 * the app from the launcher, the Test fetch result for a good, a wrong and a blank key, and Save &
 * refresh redrawing every placed widget. Each press waits until the result text changes from what
 * it was before.
 */
package com.example.gowidget

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.example.gowidget.Host.press
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * An empty rule launches nothing itself; Host.openApp starts the activity from its launch
     * intent.
     */
    @get:Rule val compose = createEmptyComposeRule()

    @Before fun setUp() {
        Host.startApi()
        Host.startWorkManager()
    }

    @Test fun launcherOpensSettingsScreenAndSchedulesRefresh() {
        BoardRepository.saveApiKey(Host.context, "stored-key")
        Host.openApp()
        compose.onNodeWithText("GO Board").assertExists()
        compose.onNodeWithText("Widget shows Milton GO → Union", substring = true).assertExists()
        compose.onNode(hasSetTextAction() and hasText("stored-key")).assertExists()
        compose.onNodeWithText("Save & refresh").assertExists()
        compose.onNodeWithText("Test fetch").assertExists()
        compose.onNodeWithText("Data used in this product or service is provided with the permission of Metrolinx.").assertExists()
        // After the app opens, the unique refresh work must be enqueued exactly once; single fails
        // on none or several.
        val work = WorkManager.getInstance(Host.context).getWorkInfosForUniqueWork("go-board-refresh").get()
        assertEquals(WorkInfo.State.ENQUEUED, work.single().state)
    }

    @Test fun testFetchShowsDeparturesErrorOrSampleNote() {
        Host.openApp()
        val ok = compose.press("Test fetch", Host.KEY).lines()
        val n = Regex("OK: (\\d) departures for (.*)").matchEntire(ok[0])!!.groupValues
        assertEquals(Mode.forTime().title, n[2])
        // There is one line per departure after the header: "OK: 3 departures for …" gives four
        // lines. Each line holds the time, destination, P plus platform, and status, split by two
        // spaces.
        assertEquals(n[1].toInt() + 1, ok.size)
        assertTrue(ok.drop(1).all { it.matches(Regex("\\d\\d:\\d\\d  .+  P\\S+  .+")) })

        assertTrue(compose.press("Test fetch", "wrong-key").startsWith("Error: API 401: "))
        // A key of only spaces counts as no key entered.
        assertEquals("No key entered – widget shows sample data.", compose.press("Test fetch", "  "))
    }

    @Test fun saveAndRefreshStoresTheBoardInEveryWidget() {
        val ids = listOf(Host.placeWidget(7), Host.placeWidget(8))
        Host.openApp()
        // The key is typed with spaces around it, and it must be stored trimmed.
        assertEquals("Saved. Widgets refreshed.", compose.press("Save & refresh", " ${Host.KEY} "))
        assertEquals(Host.KEY, BoardRepository.apiKey(Host.context))
        for (id in ids) {
            // The second text turns to "Upd …" once that widget has drawn the refreshed board.
            Host.idleUntil { Host.widgetTexts(id)[1].startsWith("Upd ") }
            assertTrue(Host.widgetTexts(id).containsAll(listOf("Time", "Destination", "Plat", "Status")))
        }
    }
}
