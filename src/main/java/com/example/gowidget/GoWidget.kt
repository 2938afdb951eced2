/*
 * Home-screen widget built on Glance whose UI is supplied through provideContent.
 *
 * Renders a nullable Board as a Glance widget layout: a header with the mode title, the last
 * update time and a refresh tap target, then notes, then a table of departures. BoardView chooses
 * one of three states: no board yet, nothing to list, or the table. It hands each departure to
 * DepartureRow, which picks colours and text from the departed flag and status kind. Cell and Note
 * build all the text, and every column has a fixed width except destination, which takes the
 * remaining space.
 */
package com.example.gowidget

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.datastore.preferences.core.Preferences
import androidx.glance.GlanceId
import androidx.glance.GlanceModifier
import androidx.glance.Image
import androidx.glance.ImageProvider
import androidx.glance.action.actionParametersOf
import androidx.glance.action.clickable
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.action.actionRunCallback
import androidx.glance.appwidget.cornerRadius
import androidx.glance.appwidget.provideContent
import androidx.glance.background
import androidx.glance.currentState
import androidx.glance.layout.Alignment
import androidx.glance.layout.Box
import androidx.glance.layout.Column
import androidx.glance.layout.Row
import androidx.glance.layout.Spacer
import androidx.glance.layout.fillMaxSize
import androidx.glance.layout.fillMaxWidth
import androidx.glance.layout.height
import androidx.glance.layout.padding
import androidx.glance.layout.size
import androidx.glance.layout.width
import androidx.glance.state.GlanceStateDefinition
import androidx.glance.state.PreferencesGlanceStateDefinition
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextStyle
import androidx.glance.unit.ColorProvider

class GoWidget : GlanceAppWidget() {

    /**
     * Widget state is kept per instance in a Preferences-backed store.
     */
    override val stateDefinition: GlanceStateDefinition<*> = PreferencesGlanceStateDefinition

    override suspend fun provideGlance(context: Context, id: GlanceId) {
        provideContent {
            BoardView(Board.fromJson(currentState<Preferences>()[BoardRepository.BOARD_KEY]))
        }
    }
}

/**
 * Departure board for the widget:
 *   header   accent bar, mode title, update time + refresh control
 *   notes    sample-data / error / "no more Milton line trains listed"
 *   rows of  Time | Dest | Plat | Status
 *
 * Drawing is done with Glance, so the whole board is plain composables.
 */

private val BG             = Color(0xFF15181C)
/**
 * Each dim colour pairs with a bright one and is used only for rows whose departed flag is set.
 */
private val MILTON_ORANGE  = Color(0xFFF57F25)   // accent bar
private val WHITE          = Color(0xFFFFFFFF)
private val GREY           = Color(0xFF9AA0A6)
private val PLATFORM       = Color(0xFFFFD54F)
private val GREEN          = Color(0xFF6CCB5F)   // on time
private val AMBER          = Color(0xFFFFB74D)   // delayed
private val RED            = Color(0xFFFF6B6B)   // cancelled
private val DIM            = Color(0xFF6B7178)   // departed rows
private val DIM_GREEN      = Color(0xFF4F7F4A)
private val DIM_AMBER      = Color(0xFFA9804A)
private val DIM_RED        = Color(0xFFA85656)

/**
 * Wraps a fixed Color, so the board keeps the same colours under light and dark system themes.
 */
private fun cp(c: Color) = ColorProvider(c)

@Composable
internal fun BoardView(board: Board?) {
    Column(
        modifier = GlanceModifier
            .fillMaxSize()
            .background(cp(BG))
            .cornerRadius(16.dp)
            .padding(10.dp),
    ) {
        // ── Header: accent bar, title, timestamp, refresh button ──
        Row(
            modifier = GlanceModifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                modifier = GlanceModifier
                    .width(4.dp)
                    .height(18.dp)
                    .background(cp(MILTON_ORANGE)),
            ) {}
            Spacer(GlanceModifier.width(6.dp))
            // With no board loaded, the title still comes from Mode.forTime(), so the header is
            // never blank.
            Text(
                text = board?.mode?.title ?: Mode.forTime().title,
                modifier = GlanceModifier.defaultWeight(),
                style = TextStyle(
                    color = cp(WHITE),
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold,
                ),
                maxLines = 1,
            )
            // Shows an empty string when there is no board or no update time, so the refresh icon
            // stays at the right edge.
            Text(
                text = board?.updatedAt?.let { "Upd $it" } ?: "",
                style = TextStyle(color = cp(GREY), fontSize = 11.sp),
            )
            Spacer(GlanceModifier.width(6.dp))
            // Tapping runs RefreshAction with no parameters, and this is the board's only control.
            Image(
                provider = ImageProvider(R.drawable.ic_refresh),
                contentDescription = "Refresh",
                modifier = GlanceModifier
                    .size(24.dp)
                    .clickable(actionRunCallback<RefreshAction>(actionParametersOf())),
            )
        }

        Spacer(GlanceModifier.height(6.dp))

        // ── Notes (sample / error) ──
        if (board?.sample == true) {
            // Compared with true because board may be null, and the sample and error notes can
            // both appear.
            Note("SAMPLE DATA – open GO Board app to add API key", AMBER)
        }
        board?.error?.let { Note(it, RED) }

        // The null case must come first so the later branches can read board without null checks.
        // An empty list with an error skips the empty-list note and falls through to the table,
        // where only the error note explains it.
        if (board == null) {
            Note("Tap ↻ to load departures", GREY)
        } else if (board.departures.isEmpty() && board.error == null) {
            Note("No more Milton line trains listed", GREY)
        } else {
            // ── Column header row ──
            Row(GlanceModifier.fillMaxWidth()) {
                // The 46, 36 and 74 dp widths must match those in DepartureRow, or headers and
                // values stop lining up.
                Cell("Time", 46, GREY, 10)
                Text(
                    text = "Destination",
                    modifier = GlanceModifier.defaultWeight(),
                    style = TextStyle(color = cp(GREY), fontSize = 10.sp),
                )
                Cell("Plat", 36, GREY, 10)
                Cell("Status", 74, GREY, 10)
            }

            board.departures.forEach { d -> DepartureRow(d) }

            // Covers the case the earlier branch cannot: departures exist but all have left, such
            // as two rows both marked departed. An empty list also passes all(), but it only
            // reaches here with an error set, which suppresses the note.
            if (board.error == null && board.departures.all { it.departed }) {
                Note("No more Milton line trains listed", GREY)
            }
        }
    }
}

@Composable
private fun DepartureRow(d: Departure) {
    // UNKNOWN stays grey whether or not the train has left, while every other kind switches to its
    // dim variant once departed.
    val statusColor = when (d.kind) {
        StatusKind.DELAYED   -> if (d.departed) DIM_AMBER else AMBER
        StatusKind.CANCELLED -> if (d.departed) DIM_RED   else RED
        StatusKind.UNKNOWN   -> GREY
        StatusKind.ON_TIME   -> if (d.departed) DIM_GREEN else GREEN
    }
    val main = if (d.departed) DIM else WHITE
    Row(
        GlanceModifier
            .fillMaxWidth()
            .padding(vertical = 2.dp),
    ) {
        // Departed rows drop bold from time and platform so live trains stand out.
        Cell(d.time, 46, main, 14, bold = !d.departed)
        // Destination shows "Departed" for trains that have already left
        Text(
            text = if (d.departed) "Departed" else d.destination,
            modifier = GlanceModifier.defaultWeight(),
            style = TextStyle(color = cp(main), fontSize = 14.sp),
            maxLines = 1,
        )
        Cell(d.platform, 36, if (d.departed) DIM else PLATFORM, 14, bold = !d.departed)
        // Any status other than on time is shown bold.
        Cell(d.status, 74, statusColor, 13, bold = d.kind != StatusKind.ON_TIME)
    }
}

@Composable
private fun Cell(
    text: String,
    widthDp: Int,
    color: Color,
    sizeSp: Int,
    bold: Boolean = false,
) {
    // Kept to one line at a fixed width, so long text is cut off and never widens the column.
    Text(
        text = text,
        modifier = GlanceModifier.width(widthDp.dp),
        style = TextStyle(
            color = cp(color),
            fontSize = sizeSp.sp,
            fontWeight = if (bold) FontWeight.Bold else FontWeight.Normal,
        ),
        maxLines = 1,
    )
}

@Composable
private fun Note(text: String, color: Color) {
    // Allows two lines so longer error messages wrap before being cut off.
    Text(
        text = text,
        modifier = GlanceModifier.padding(bottom = 4.dp),
        style = TextStyle(color = cp(color), fontSize = 11.sp),
        maxLines = 2,
    )
}
