/*
 * Runs background email checks through WorkManager, each job needing a connected network. schedule
 * registers the channel, enqueues a unique 15-minute periodic job and then triggers one immediate
 * run. cancel stops the periodic job, clears the email preferences and removes every posted
 * notification.
 */
package cn.daltelix.hengjian.android

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import androidx.core.app.NotificationManagerCompat
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

object EmailNotificationScheduler {
    fun schedule(context: Context) {
        createChannel(context)
        val request = PeriodicWorkRequestBuilder<EmailNotificationWorker>(15, TimeUnit.MINUTES)
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .build()
        // UPDATE keeps an existing job under this name but applies the new request, so calling
        // schedule repeatedly never stacks duplicate periodic jobs.
        WorkManager.getInstance(context.applicationContext).enqueueUniquePeriodicWork(
            EMAIL_WORK_NAME,
            ExistingPeriodicWorkPolicy.UPDATE,
            request
        )
        runNow(context)
    }

    fun runNow(context: Context) {
        val request = OneTimeWorkRequestBuilder<EmailNotificationWorker>()
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .build()
        // KEEP leaves an already pending or running immediate job untouched, so rapid repeated
        // calls collapse into one run.
        WorkManager.getInstance(context.applicationContext).enqueueUniqueWork(
            EMAIL_IMMEDIATE_WORK_NAME,
            ExistingWorkPolicy.KEEP,
            request
        )
    }

    fun cancel(context: Context) {
        WorkManager.getInstance(context.applicationContext).cancelUniqueWork(EMAIL_WORK_NAME)
        context.getSharedPreferences(EMAIL_PREFERENCES, Context.MODE_PRIVATE).edit().clear().apply()
        NotificationManagerCompat.from(context).cancelAll()
    }

    fun createChannel(context: Context) {
        val channel = NotificationChannel(EMAIL_CHANNEL_ID, "邮件提醒", NotificationManager.IMPORTANCE_DEFAULT).apply {
            description = "恒见自动收取到新邮件时提醒"
        }
        // Re-creating a channel with the same id only refreshes its name and description, so
        // repeated calls add nothing.
        context.getSystemService(NotificationManager::class.java)!!.createNotificationChannel(channel)
    }
}
