/*
 * What Android and the launcher do around the app in the tests: WorkManager's start, a widget
 * placed on the home screen, its views read back, and the GO API stand-in from stubs/ started on
 * the address the surefire configuration gives GoApi (system property gowidget.api).
 */
package com.example.gowidget

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import java.net.Socket
import java.net.URI
import java.time.Duration
import org.robolectric.Shadows.shadowOf

object Host {
    val KEY: String = System.getProperty("gowidget.key", "test-key")
    val context: Context get() = ApplicationProvider.getApplicationContext()
    private val receiver get() = ComponentName(context, GoWidgetReceiver::class.java)
    private val widgets get() = AppWidgetManager.getInstance(context)

    /** Starts the stand-in API unless one already listens on gowidget.api's port. */
    fun startApi() {
        val port = URI(System.getProperty("gowidget.api")).port
        if (listening(port)) return
        val stub = ProcessBuilder("java", "stubs/GoApiStub.java", "$port", KEY).inheritIO().start()
        Runtime.getRuntime().addShutdownHook(Thread { stub.destroy() })
        repeat(100) { if (listening(port)) return; Thread.sleep(200) }
        error("stand-in API did not start")
    }

    private fun listening(port: Int) = runCatching { Socket("127.0.0.1", port).close() }.isSuccess

    /** As the app's startup does: WorkManager, here on the test executor. */
    fun startWorkManager() = WorkManagerTestInitHelper.initializeTestWorkManager(
        context, Configuration.Builder().setExecutor(SynchronousExecutor()).build()
    )

    /** The launcher binds widget [id] to GoWidgetReceiver, and the system tells the receiver. */
    fun placeWidget(id: Int): Int {
        shadowOf(widgets).addInstalledProvider(AppWidgetProviderInfo().apply { provider = receiver })
        shadowOf(widgets).setAllowedToBindAppWidgets(true)
        widgets.bindAppWidgetIdIfAllowed(id, receiver)
        if (widgets.getAppWidgetIds(receiver).size == 1) {
            broadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED))
        }
        broadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(id)))
        idleUntil { "Tap ↻ to load departures" in widgetTexts(id) }
        return id
    }

    fun broadcast(intent: Intent) {
        context.sendBroadcast(intent.setComponent(receiver))
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Opens the app as the launcher does, from its launch intent. */
    fun openApp() {
        ActivityScenario.launch<MainActivity>(context.packageManager.getLaunchIntentForPackage(context.packageName)!!)
    }

    /** Types [key] into the settings screen, presses [button] and returns the new result it shows. */
    fun ComposeTestRule.press(button: String, key: String): String {
        val matcher = listOf("OK:", "Error:", "No key entered", "Saved.")
            .map { hasText(it, substring = true) }.reduce { a, b -> a or b }
        val result = { onAllNodes(matcher).fetchSemanticsNodes().firstOrNull()?.config?.get(SemanticsProperties.Text)?.joinToString() }
        val before = result()
        onNode(hasSetTextAction()).performTextReplacement(key)
        onNodeWithText(button).performClick()
        waitUntil(10_000) { result().let { it != null && it != before } }
        return result()!!
    }

    /** Runs the main looper, its clock going on, until [done] holds: Glance draws there. */
    fun idleUntil(done: () -> Boolean) {
        repeat(150) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            if (done()) return
            Thread.sleep(50)
        }
        error("timed out")
    }

    /** The texts widget [id] shows, in order. */
    fun widgetTexts(id: Int): List<String> = texts(shadowOf(widgets).getViewFor(id))

    private fun texts(v: View?): List<String> = when (v) {
        is TextView -> listOf(v.text.toString())
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    /** The first view of widget [id] that shows [text] or has it as content description. */
    fun widgetView(id: Int, text: String): View = ArrayList<View>().also {
        shadowOf(widgets).getViewFor(id).findViewsWithText(
            it, text, View.FIND_VIEWS_WITH_TEXT or View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION)
    }.first()
}
