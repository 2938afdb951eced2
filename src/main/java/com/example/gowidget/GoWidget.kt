/*
 * Home-screen widget built on Glance whose UI is supplied through provideContent.
 */
package com.example.gowidget

import android.content.Context
import androidx.glance.GlanceId
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.provideContent
import androidx.glance.state.GlanceStateDefinition
import androidx.glance.state.PreferencesGlanceStateDefinition

class GoWidget : GlanceAppWidget() {

    /**
     * Widget state is kept per instance in a Preferences-backed store.
     */
    override val stateDefinition: GlanceStateDefinition<*> = PreferencesGlanceStateDefinition

    override suspend fun provideGlance(context: Context, id: GlanceId) {
        provideContent {
        }
    }
}
