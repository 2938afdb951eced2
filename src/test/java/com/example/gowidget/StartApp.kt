/*
 * Starts the app in its host here, Robolectric, and plays the user and the launcher: it opens
 * MainActivity, types the key given as -Dgowidget.key, presses Test fetch, places a widget,
 * presses Save & refresh and prints what the screen and the widget show. Run by name only (see
 * README), with the stand-in API running; the test suite leaves it out.
 */
package com.example.gowidget

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import com.example.gowidget.Host.press
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartApp {
    @get:Rule val compose = createEmptyComposeRule()

    private fun printScreen() {
        println("== Screen")
        compose.onAllNodes(SemanticsMatcher("any") { true }, useUnmergedTree = true).fetchSemanticsNodes()
            .forEach { node ->
                node.config.getOrNull(SemanticsProperties.EditableText)?.let { println("[$it]") }
                node.config.getOrNull(SemanticsProperties.Text)?.forEach { println(it) }
            }
    }

    @Test fun start() {
        Host.startWorkManager()
        Host.openApp()
        compose.press("Test fetch", Host.KEY)
        printScreen()
        val id = Host.placeWidget(1)
        compose.press("Save & refresh", Host.KEY)
        printScreen()
        Host.idleUntil { Host.widgetTexts(id).size > 3 }
        println("== Widget\n" + Host.widgetTexts(id).joinToString("\n"))
    }
}
