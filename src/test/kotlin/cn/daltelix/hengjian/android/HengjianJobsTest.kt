/*
 * Drives the whole app under Robolectric: each test launches MainActivity against a local test
 * server and works one user job through the Compose UI. Helpers click through semantics actions,
 * and they wait by polling while idling the main looper, where view-model results arrive. Checks
 * look at visible text, the server's request log, WorkManager state for the email work,
 * notification channels, the clipboard and started intents. Pickers and the camera are answered by
 * hand through Robolectric's activity shadows.
 */
package cn.daltelix.hengjian.android

import android.Manifest
import android.app.Activity
import android.app.Application
import android.app.NotificationManager
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.core.content.FileProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import cn.daltelix.hengjian.stubs.AndroidKeyStoreStandIn
import cn.daltelix.hengjian.stubs.HengjianStubServer
import java.io.File
import java.security.Security
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** One test a job of the app, from MainActivity against the stand-in server, as a user works it. */
@RunWith(RobolectricTestRunner::class)
class HengjianJobsTest {
    /**
     * The empty rule does not launch anything; it attaches to the activity that `ActivityScenario`
     * starts.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    private val context = ApplicationProvider.getApplicationContext<Application>()
    private val server = HengjianStubServer().start()
    private var scenario: ActivityScenario<MainActivity>? = null

    @Before
    fun setUp() {
        AndroidKeyStoreStandIn.install()
        // FileProvider keeps its roots per authority for the process; each test has new app folders.
        FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.let { (it.get(null) as MutableMap<*, *>).clear() }
        // Set before any launch so the app's client targets this test's server.
        System.setProperty("hengjian.baseUrl", server.baseUrl)
        // Replaces WorkManager with a test instance, so unique work state can be queried
        // synchronously.
        WorkManagerTestInitHelper.initializeTestWorkManager(context)
    }

    @After
    fun tearDown() {
        // The activity closes before the server, so the app's last requests do not hit a closed
        // port.
        scenario?.close()
        server.close()
    }

    private fun launch() {
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }

    /** Compose's wait doesn't run the main looper, where the view model's results arrive. */
    private fun waitUntil(condition: () -> Boolean) = compose.waitUntil(20_000) {
        // Runs the tasks queued on the main looper before each check. The whole wait times out
        // after 20 seconds.
        shadowOf(Looper.getMainLooper()).idle()
        condition()
    }

    /**
     * Matches substrings, because many labels embed the waited-for text inside longer sentences.
     */
    private fun waitFor(text: String) = waitUntil { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    private fun waitGone(text: String) = waitUntil { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isEmpty() }

    /** Clicks run the control's own click action, so a list still settling can't move the target. */
    private fun click(text: String) {
        waitFor(text)
        // Uses the first match, because the same text may appear in several nodes.
        compose.onAllNodesWithText(text).onFirst().performSemanticsAction(SemanticsActions.OnClick)
    }

    private fun clickIcon(description: String) {
        waitUntil { compose.onAllNodesWithContentDescription(description).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodesWithContentDescription(description).onFirst().performSemanticsAction(SemanticsActions.OnClick)
    }

    /**
     * Launches only when no activity is running yet. Both fields are cleared before typing, so a
     * retry after a failed login replaces the text instead of appending to it.
     */
    private fun signIn(password: String = "hengjian-demo") {
        if (scenario == null) launch()
        waitUntil { compose.onAllNodesWithTag("username").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithTag("username").performTextClearance()
        compose.onNodeWithTag("username").performTextInput("owner")
        compose.onNodeWithTag("password").performTextClearance()
        compose.onNodeWithTag("password").performTextInput(password)
        compose.onNodeWithText("登录").performSemanticsAction(SemanticsActions.OnClick)
    }

    private fun signedIn() {
        signIn()
        // The memory tab label shows that the signed-in screen is up. Waiting for the capabilities
        // request keeps later steps from racing the startup loads.
        waitFor("记忆")
        waitUntil { server.requests().any { it.startsWith("GET /api/capabilities") } }
        compose.waitForIdle()
    }

    private fun send(text: String) {
        compose.onNodeWithTag("messageInput").performTextInput(text)
        clickIcon("发送")
    }

    /** Menu items sit in a popup, the last root. */
    private fun menu(item: String) {
        clickIcon("更多")
        waitFor(item)
        compose.onAllNodesWithText(item).onLast().performSemanticsAction(SemanticsActions.OnClick)
    }

    /** Scrolls the list that holds [text] until it is composed. */
    private fun scrollTo(text: String) = waitUntil {
        // Tries every scrollable container, because which one holds the text is not known.
        // Containers that lack the text throw, and the error is caught so the next one is tried.
        compose.onAllNodes(hasScrollToNodeAction()).fetchSemanticsNodes().indices.any { index ->
            runCatching { compose.onAllNodes(hasScrollToNodeAction())[index].performScrollToNode(hasText(text, substring = true)) }.isSuccess
        }
    }

    /** Answers the activity-for-result the app started last, as the system's picker would. */
    private fun answerPicker(result: (Intent) -> Intent?) = scenario!!.onActivity { activity ->
        val request = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, result(request.intent))
    }

    /**
     * `single()` expects exactly one work entry under the app's unique name for email checks.
     */
    private fun workState() = WorkManager.getInstance(context)
        .getWorkInfosForUniqueWork("hengjian-email-notifications").get().single().state

    @Test
    fun startChecksAuthAndShowsLogin() {
        launch()
        // The account field means the login screen is showing. The email notification channel
        // already exists by this point, and the startup check of auth status has reached the
        // server.
        waitFor("账号")
        assertNotNull(context.getSystemService(NotificationManager::class.java)!!.getNotificationChannel("hengjian_email"))
        assertTrue(server.requests().any { it.startsWith("GET /api/auth/status") })
    }

    @Test
    fun loginShowsServerErrorThenSignsInAndSchedulesMail() {
        signIn(password = "wrong")
        // A wrong password shows the server's error text. The show-password toggle then reveals
        // the typed value in the field.
        waitFor("账号或密码错误")
        clickIcon("显示密码")
        compose.onNodeWithTag("password").assert(hasText("wrong"))
        signedIn()
        // A successful login enqueues the periodic email check.
        assertEquals(WorkInfo.State.ENQUEUED, workState())
    }

    @Test
    fun sessionIsRestoredOnNextStartOrWarnsWhenItCannotBeStored() {
        signedIn()
        scenario!!.close()
        // Relaunching without signing in reaches the main screen, and the debug dialog reports the
        // session as restored.
        launch()
        waitFor("记忆")
        menu("调试信息")
        waitFor("已恢复会话：true")
        scenario!!.close()

        // Without the key store provider the session cannot be saved: login still succeeds, but a
        // warning is shown. The `finally` block reinstalls the provider, because provider
        // registration is process-wide and would leak into other tests.
        Security.removeProvider("AndroidKeyStore")
        try {
            launch()
            signIn()
            waitFor("已登录，但本机无法安全保存自动登录状态")
        } finally {
            AndroidKeyStoreStandIn.install()
        }
    }

    @Test
    fun logoutReturnsToLoginAndStopsMailChecks() {
        signedIn()
        // Logging out returns to the login screen, sends the logout request and cancels the email
        // work.
        menu("退出")
        waitFor("账号")
        assertTrue(server.requests().any { it.startsWith("POST /api/auth/logout") })
        assertEquals(WorkInfo.State.CANCELLED, workState())
    }

    @Test
    fun chatHistoryShowsLatestPageAndLoadsOlderOnScrollUp() {
        // With 50 seeded messages, the newest page is shown first. Scrolling to the top makes the
        // app request older pages with `before_rowid`. The jump button then returns to the newest
        // reply.
        server.seedConversation("旧对话", 50)
        signedIn()
        waitFor("第 50 条消息")
        compose.onNode(hasScrollAction()).performScrollToIndex(0)
        scrollTo("收到：「第 1 条消息」")
        assertTrue(server.requests().any { it.contains("before_rowid") })
        clickIcon("回到最新回复")
        waitFor("收到：「第 50 条消息」")
    }

    @Test
    fun sendMessageStreamsReplyRestoresInputOnFailureAndRecoversBrokenStream() {
        signedIn()
        waitFor("暂无对话")
        // While the input is blank, the send button is not shown at all.
        assertTrue(compose.onAllNodesWithContentDescription("发送").fetchSemanticsNodes().isEmpty())
        send("你好恒见")
        waitFor("收到：「你好恒见」")

        // A rejected chat shows the server error and puts the text back into the input, so it can
        // be sent again.
        server.rejectNextChat = true
        send("第二条")
        waitFor("服务端暂时无法处理")
        compose.onNodeWithTag("messageInput").assert(hasText("第二条"))
        click("关闭")
        waitGone("服务端暂时无法处理")

        // Resending the restored text over a stream that breaks still ends with the reply on
        // screen, recovered after the break.
        server.breakNextStream = true
        clickIcon("发送")
        waitFor("收到：「第二条」")
    }

    @Test
    fun imageAndCameraPhotoAreUploaded() {
        signedIn()
        // The 300-byte file is returned by the picker as a file URI, and the message shows its
        // name and size.
        val picked = File(context.cacheDir, "picked.png").apply { writeBytes(ByteArray(300) { it.toByte() }) }
        clickIcon("添加图片或文件")
        click("图片")
        answerPicker { Intent().setData(Uri.fromFile(picked)) }
        waitFor("文件「picked.png」：300 字节")

        clickIcon("拍照输入")
        answerPicker { request ->
            val photo = request.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
            File(context.cacheDir, "camera/${photo.lastPathSegment}").writeBytes(ByteArray(1234))
            null
        }
        waitFor("：1234 字节，类型 image/jpeg")

        // Two syncs later (the second starts after the first has merged), the server's copy keeps the file's name.
        val fetches = { server.requests().count { it.startsWith("GET") && "/messages" in it } }
        val before = fetches()
        // Each poll moves the main looper clock one second ahead, so the timed syncs can fire.
        waitUntil { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); fetches() >= before + 2 }
        scrollTo("附件：picked.png")
    }

    @Test
    fun generateImageSendsPromptAndShowsArtifact() {
        signedIn()
        // The prompt is typed first; choosing image generation sends it, and the generated image's
        // file then appears.
        compose.onNodeWithTag("messageInput").performTextInput("一只橙色的猫")
        clickIcon("添加图片或文件")
        click("生成图片")
        waitFor("已按提示「一只橙色的猫」生成图片")
        waitFor(".png")
    }

    @Test
    fun messageSyncPicksUpMessagesFromAnotherDevice() {
        signedIn()
        waitFor("暂无对话")
        // A second client logs in as another device and sends a message over the stream.
        val desktop = HengjianApiClient(server.baseUrl)
        runBlocking {
            desktop.login("owner", "hengjian-demo", "desktop")
            desktop.sendChatStream("来自电脑的消息", null, {}, {})
        }
        // Moving the main looper clock six seconds ahead lets a timed sync fetch the other
        // device's message.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
        waitFor("收到：「来自电脑的消息」")
    }

    @Test
    fun copyReplyPutsItOnTheClipboard() {
        signedIn()
        send("复制我")
        waitFor("收到：「复制我」")
        clickIcon("复制回复")
        val clip = context.getSystemService(ClipboardManager::class.java)!!.primaryClip!!
        assertTrue(clip.getItemAt(0).text.startsWith("收到：「复制我」"))
    }

    @Test
    fun feedbackShowsTheServerNotice() {
        signedIn()
        send("评价这条")
        waitFor("收到：「评价这条」")
        // The server's feedback notice, naming the `down` rating, is shown after tapping feedback.
        clickIcon("反馈")
        waitFor("反馈已记录：down")
    }

    @Test
    fun artifactOpensAndSavesWithSizeAndDigestChecked() {
        signedIn()
        send("请生成图片：蓝色方块，参考季度经营报告")
        // The reply lists a PDF artifact, and the next wait is for text shown from it.
        waitFor("季度经营报告.pdf")
        waitFor("第三季度收入")
        click("打开")
        // The next started activity is kept in the `opened` field, because the lambda must store
        // it for the checks that follow.
        waitUntil { shadowOf(context).nextStartedActivity?.also { opened = it } != null }
        assertEquals(Intent.ACTION_VIEW, opened!!.action)
        assertEquals("image/png", opened!!.type)
        // The file is shared as a view intent with a PNG type, through the app's FileProvider
        // authority.
        assertEquals("cn.daltelix.hengjian.android.fileprovider", opened!!.data!!.authority)

        val destination = File(context.filesDir, "saved.png")
        click("保存")
        // The save picker is answered with a file URI. The saved bytes must match the single
        // cached artifact file exactly.
        answerPicker { Intent().setData(Uri.fromFile(destination)) }
        waitFor("已保存：hengjian-")
        val cached = File(context.cacheDir, "generated-artifacts").listFiles()!!.single()
        assertTrue(destination.readBytes().contentEquals(cached.readBytes()))
    }

    private var opened: Intent? = null

    @Test
    fun improvementsAreApprovedRejectedRolledBackAndStreamedIn() {
        signedIn()
        menu("改进建议")
        // Approves a pending suggestion, approves its review and revokes its rule, each step
        // confirmed by a status line.
        waitFor("回复先给结论")
        click("批准采用")
        waitFor("改进建议已更新：approved")
        scrollTo("批准评审")
        click("批准评审")
        waitGone("批准评审")
        scrollTo("撤销规则")
        click("撤销规则")
        waitFor("改进规则已撤销")
        click("关闭")

        // A chat message starting with the improvement prefix records a new suggestion, which is
        // then rejected from the list.
        send("改进：表格要有表头")
        waitFor("已记录改进建议")
        menu("改进建议")
        waitFor("表格要有表头")
        scrollTo("拒绝")
        click("拒绝")
        waitFor("改进建议已更新：rejected")
    }

    @Test
    fun memoryCandidatesAreConfirmedOrRejected() {
        signedIn()
        // Confirms one memory candidate and rejects another, until none are pending, then scrolls
        // to reach text lower in the same screen.
        click("记忆")
        waitFor("用户下个月计划出差上海")
        click("确认")
        waitFor("候选状态：confirmed")
        click("拒绝")
        waitFor("候选状态：rejected")
        waitFor("当前没有 pending 记忆候选。")
        scrollTo("背景—进展—风险—下一步")
    }

    @Test
    fun materialsTabListsServerMaterials() {
        signedIn()
        click("资料")
        waitFor("P57 资料库")
        waitFor("客户访谈纪要.docx")
    }

    @Test
    fun tasksAreCreatedBlankInputIsNotSentAndRemindersShow() {
        signedIn()
        click("任务")
        scrollTo("团队例会")
        scrollTo("整理季度经营报告要点")
        // Tapping add with an empty task input sends no create request; with text it does, and the
        // new task shows in the list.
        click("添加")
        compose.waitForIdle()
        assertFalse(server.requests().any { it.startsWith("POST /api/tasks") })
        compose.onNodeWithTag("taskInput").performTextInput("整理会议纪要")
        click("添加")
        scrollTo("整理会议纪要")
        assertTrue(server.requests().any { it.startsWith("POST /api/tasks") })
    }

    @Test
    fun statusShowsServerCapabilitiesAndSyncRules() {
        signedIn()
        menu("状态")
        // The status dialog shows the server's capabilities and its sync rules.
        waitFor("服务端能力状态")
        waitFor("恒见替身服务（stub）")
        scrollTo("不得把模型 API Key 放入 APK 或本地配置")
    }

    @Test
    fun menuDialogsAndNotificationSettings() {
        signedIn()
        // The about dialog and the debug dialog show the app version and the User-Agent; each one
        // closes.
        menu("关于")
        waitFor("恒见 Android 0.2.9 (209)")
        click("知道了")
        waitGone("恒见 Android 0.2.9")
        menu("调试信息")
        waitFor("User-Agent：HengjianAndroid/0.2.9 (209)")
        click("关闭")
        waitGone("User-Agent")

        // With the email work cancelled, the notification settings item first requests the
        // permission. Once the permission is granted, choosing the item again enqueues the work.
        WorkManager.getInstance(context).cancelUniqueWork("hengjian-email-notifications").result.get()
        menu("通知设置")
        scenario!!.onActivity { assertTrue(shadowOf(it).lastRequestedPermission.requestedPermissions.contains(Manifest.permission.POST_NOTIFICATIONS)) }
        shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        menu("通知设置")
        assertEquals(WorkInfo.State.ENQUEUED, workState())
    }
}
