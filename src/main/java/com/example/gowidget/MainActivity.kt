/*
 * Hosts one Compose settings screen where the user enters an API key, saves it, and then either
 * refreshes the widgets or runs a test fetch whose outcome is shown as text. On creation, the
 * activity asks RefreshWorker to schedule work before it builds the UI. Both buttons save the key
 * first. They then run the suspending repository calls in a coroutine tied to the composition and
 * write a status string into local state, which re-renders the result text.
 */
package com.example.gowidget

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This runs on every onCreate, including recreation after a configuration change, so
        // schedule is called each time the activity is rebuilt.
        RefreshWorker.schedule(this)
        setContent {
            MaterialTheme(colorScheme = darkColorScheme()) {
                Surface(Modifier.fillMaxSize()) { SettingsScreen() }
            }
        }
    }

    @Composable
    private fun SettingsScreen() {
        // The stored key is read once per composition entry, and edits live only in this state
        // until a button saves them.
        var key by remember { mutableStateOf(BoardRepository.apiKey(this)) }
        // An empty string means nothing to report, and the check further down hides the result
        // text until a button sets a message.
        var result by remember { mutableStateOf("") }
        // This scope is cancelled when SettingsScreen leaves composition, so a fetch still running
        // then never writes its result.
        val scope = rememberCoroutineScope()
        Column(
            Modifier
                .safeDrawingPadding()
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Text("GO Board", style = MaterialTheme.typography.headlineSmall)
            Text(
                "Widget shows Milton GO → Union before noon and Union → Milton GO after. It refreshes about every 30 minutes (not overnight), or tap ↻ on the widget.",
                style = MaterialTheme.typography.bodyMedium
            )
            OutlinedTextField(
                value = key,
                onValueChange = { key = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("API key (Opportunity 02 / GTFS-RT)") },
                singleLine = true
            )
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                Button(
                    onClick = {
                        BoardRepository.saveApiKey(this@MainActivity, key)
                        scope.launch {
                            // saveApiKey runs synchronously before this coroutine starts, so the
                            // refresh already sees the newly typed key.
                            BoardRepository.refreshWidgets(this@MainActivity)
                            result = "Saved. Widgets refreshed."
                        }
                    }
                ) {
                    Text("Save & refresh")
                }
                OutlinedButton(
                    onClick = {
                        BoardRepository.saveApiKey(this@MainActivity, key)
                        result = "Testing…"
                        scope.launch {
                            val b = BoardRepository.fetch(this@MainActivity)
                            // Branch order matters: a sample board reports the missing key even if
                            // error is also set. Otherwise each departure becomes one line of
                            // time, destination, P plus platform, and status.
                            result = when {
                                b.sample -> "No key entered – widget shows sample data."
                                b.error != null -> "Error: ${b.error}"
                                else -> "OK: ${b.departures.size} departures for ${b.mode.title}\n" +
                                    b.departures.joinToString("\n") {
                                        "${it.time}  ${it.destination}  P${it.platform}  ${it.status}"
                                    }
                            }
                        }
                    }
                ) {
                    Text("Test fetch")
                }
            }
            if (result.isNotEmpty()) {
                Text(result, style = MaterialTheme.typography.bodyMedium)
            }
            // This attribution line is always shown, below any result text.
            Text(
                "Data used in this product or service is provided with the permission of Metrolinx.",
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
}
