/*
 * Tests the background email worker end to end against the local test server. Each test signs in
 * first, so a stored session exists, and grants the notification permission. It then runs fresh
 * worker instances directly, adds mail to the server between runs, and inspects the posted
 * notifications. Order matters: the first run only records existing mail, and later runs announce
 * what arrived since.
 */
package cn.daltelix.hengjian.android

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import androidx.test.core.app.ApplicationProvider
import androidx.work.ListenableWorker.Result
import androidx.work.testing.TestListenableWorkerBuilder
import cn.daltelix.hengjian.stubs.AndroidKeyStoreStandIn
import cn.daltelix.hengjian.stubs.HengjianStubServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class EmailNotificationWorkerTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()
    private val server = HengjianStubServer().start()

    @Before
    fun signIn() {
        // Installs a key store provider so `EncryptedSessionStore` can create keys under
        // Robolectric.
        AndroidKeyStoreStandIn.install()
        // The base URL goes through a system property so the app-side code targets this test
        // server.
        System.setProperty("hengjian.baseUrl", server.baseUrl)
        val api = HengjianApiClient(server.baseUrl, EncryptedSessionStore(context))
        // Logs in through a client backed by the encrypted store, so a session is saved for the
        // worker to use.
        runBlocking { api.login("owner", "hengjian-demo", "恒见 Android") }
        shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    }

    @After
    fun stop() = server.close()

    /**
     * Builds a new worker for each run and calls `doWork` directly. All state carried between runs
     * is whatever the worker persisted.
     */
    private fun runWorker() = runBlocking { TestListenableWorkerBuilder<EmailNotificationWorker>(context).build().doWork() }

    private fun titles() = shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications
        .map { it.extras.getString(Notification.EXTRA_TITLE) }

    @Test
    fun firstRunRecordsMailThenNewMailIsNotified() {
        // The first run succeeds but posts nothing, because it only records the mail already on
        // the server.
        assertEquals(Result.success(), runWorker())
        assertTrue(titles().isEmpty())

        server.addEmail("mail-new", "李四", "周报", "本周进展顺利\n下周计划")
        assertEquals(Result.success(), runWorker())
        val notification = shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications.single()
        // The title is the subject, the text is the body's first line, and the big text opens with
        // the sender line.
        assertEquals("周报", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("本周进展顺利", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        assertTrue(notification.extras.getCharSequence(Notification.EXTRA_BIG_TEXT)!!.startsWith("发件人：李四"))

        server.addEmail("mail-a", "王五", "会议", "明天开会")
        server.addEmail("mail-b", "赵六", "报销", "请审批")
        runWorker()
        // Two new emails produce one notification each, plus a summary titled with the count.
        assertTrue(titles().containsAll(listOf("会议", "报销", "2 封新邮件")))
        runWorker()
        // A run with no new mail posts nothing more: one notification earlier, plus three here,
        // makes four.
        assertEquals(4, titles().size)
    }

    @Test
    fun withoutPermissionNothingIsPostedAndMailStaysUnseen() {
        // This first run records the existing mail, so the email added next counts as new.
        runWorker()
        shadowOf(context).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        server.addEmail("mail-new", "李四", "周报", "正文")
        assertEquals(Result.success(), runWorker())
        // Without the permission the run still succeeds and posts nothing.
        assertTrue(titles().isEmpty())
        shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        runWorker()
        // The mail is announced once the permission is granted, so the run that could not post it
        // did not mark it seen.
        assertEquals(listOf("周报"), titles())
    }

    @Test
    fun networkFailureRetries() {
        server.close()
        // An unreachable server makes the worker ask WorkManager to retry rather than fail.
        assertEquals(Result.retry(), runWorker())
    }
}
