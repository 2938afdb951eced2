/*
 * Pairs each commute direction with a stop code, title and fallback destination, chosen by time of
 * day.
 */
package com.example.gowidget

import java.time.LocalTime

enum class Mode(val stopCode: String, val title: String, val fallbackDest: String) {
    MORNING("ML", "Milton GO → Union", "Union Station"),
    EVENING("UN", "Union → Milton GO", "Milton GO");

    companion object {
        /**
         * Any hour before noon gives MORNING; 12:00 onward gives EVENING.
         */
        fun forTime(t: LocalTime = LocalTime.now()): Mode =
            if (t.hour < 12) MORNING else EVENING
    }
}
