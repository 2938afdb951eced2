/*
 * Runs a unique 30-minute periodic job, only while connected, that refreshes widgets during
 * daytime hours; schedule enqueues it and cancel removes it by name.
 */
package com.example.gowidget

import android.content.Context
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.Operation
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import java.time.LocalTime
import java.util.concurrent.TimeUnit

class RefreshWorker(ctx: Context, params: WorkerParameters) : CoroutineWorker(ctx, params) {
    override suspend fun doWork(): Result {
        // The hour comes from the device clock at run time, so 21:59 refreshes while 22:00 and
        // 04:59 skip.
        val h = LocalTime.now().hour
        // Only refresh between 05:00 and 22:00; outside that range the run
        // succeeds without doing anything.
        if (h in 5..21) {
            BoardRepository.refreshWidgets(applicationContext)
        }
        // Returning success for skipped runs too means WorkManager never retries them.
        return Result.success()
    }

    companion object {
        /**
         * schedule and cancel must share this name so cancel finds the enqueued job.
         */
        private const val NAME = "go-board-refresh"

        fun schedule(ctx: Context) {
            val req = PeriodicWorkRequest.Builder(RefreshWorker::class.java, 30, TimeUnit.MINUTES)
                .setConstraints(
                    Constraints(
                        requiredNetworkType = NetworkType.CONNECTED,
                    )
                )
                .build()
            WorkManager.getInstance(ctx)
                .enqueueUniquePeriodicWork(NAME, ExistingPeriodicWorkPolicy.KEEP, req)
        }

        fun cancel(ctx: Context): Operation =
            WorkManager.getInstance(ctx).cancelUniqueWork(NAME)
    }
}
