/*
 * Handles a Glance widget action by asking BoardRepository to refresh widgets, ignoring which
 * widget fired and any parameters.
 */
package com.example.gowidget

import android.content.Context
import androidx.glance.GlanceId
import androidx.glance.action.ActionParameters
import androidx.glance.appwidget.action.ActionCallback

class RefreshAction : ActionCallback {
    override suspend fun onAction(
        context: Context,
        glanceId: GlanceId,
        parameters: ActionParameters
    ) {
        BoardRepository.refreshWidgets(context)
    }
}
