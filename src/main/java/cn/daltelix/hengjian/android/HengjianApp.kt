/*
 * Draws the whole app from one HengjianUiState snapshot and sends every user action to
 * HengjianViewModel, which produces the next state. HengjianApp chooses between the auth-check
 * spinner, the login form and the main screen; the main screen adds a top bar with an overflow
 * menu, error and notice banners, a tab row and the selected tab's content. Menu dialogs, menu
 * expansion, scroll following and the pending camera URI are local Compose state, while
 * conversation data comes only from the state argument. Email notification checks are scheduled on
 * sign-in or after a granted permission, and cancelled before logout.
 */
package cn.daltelix.hengjian.android

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconToggleButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SmallFloatingActionButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import java.io.File
import kotlinx.coroutines.launch

/**
 * Must equal the authority of a FileProvider declared for the app whose paths cover every file
 * passed to getUriForFile here; getUriForFile throws IllegalArgumentException for an unknown
 * authority or a file outside those paths.
 */
private const val FILE_PROVIDER_AUTHORITY = "cn.daltelix.hengjian.android.fileprovider"

/**
 * Shared grey for secondary text and small icons, also read by copyReplyIcon.
 */
internal val MutedTextColor = Color(0xFF64748B)

/**
 * Server category keys mapped to display names; a key missing from the map is shown as the raw
 * key.
 */
private val ImprovementCategoryLabels = mapOf(
    "response_style" to "回复风格",
    "format" to "格式",
    "retrieval" to "检索",
)

/**
 * Passed whole to ImprovementCardContent rather than looked up here.
 */
private val ImprovementRiskLabels = mapOf(
    "low" to "低风险",
    "medium" to "中风险",
    "high" to "高风险",
)

/**
 * Which overflow-menu dialog is open; MainScreen holds null when none is, so at most one shows at
 * a time.
 */
private enum class MenuDialog { About, Improvements, Debug }

@Composable
fun HengjianApp(state: HengjianUiState, viewModel: HengjianViewModel) {
    val context = LocalContext.current
    // The periodic email check runs while signed in.
    LaunchedEffect(state.auth.authenticated) {
        // The effect also reruns when authenticated turns false, and this check skips scheduling
        // then; cancelling happens in the logout menu item, not here.
        if (state.auth.authenticated) {
            EmailNotificationScheduler.schedule(context)
        }
    }
    Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        // Branch order matters: while authChecking is true neither the login nor the main screen
        // is drawn, and with auth disabled the main screen shows even when not authenticated.
        when {
            state.authChecking -> AuthCheckingScreen()
            state.auth.enabled && !state.auth.authenticated -> LoginScreen(state, viewModel)
            else -> MainScreen(state, viewModel)
        }
    }
}

@Composable
private fun AuthCheckingScreen() {
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        CircularProgressIndicator()
        Text("正在检查登录状态…")
    }
}

@Composable
private fun LoginScreen(state: HengjianUiState, viewModel: HengjianViewModel) {
    // Plain remember, so the password is hidden again whenever the login screen leaves
    // composition.
    var passwordVisible by remember { mutableStateOf(false) }
    Column(
        modifier = Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text("恒见", style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.SemiBold)
        OutlinedTextField(
            value = state.usernameInput,
            onValueChange = viewModel::onUsernameChange,
            label = accountLabel,
            singleLine = true,
            modifier = Modifier.fillMaxWidth().testTag("username"),
        )
        OutlinedTextField(
            value = state.passwordInput,
            onValueChange = viewModel::onPasswordChange,
            label = passwordLabel,
            singleLine = true,
            visualTransformation = if (passwordVisible) VisualTransformation.None else PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            trailingIcon = {
                IconButton(onClick = { passwordVisible = !passwordVisible }) {
                    Icon(
                        painter = painterResource(if (passwordVisible) R.drawable.ic_visibility_off else R.drawable.ic_visibility),
                        contentDescription = if (passwordVisible) "隐藏密码" else "显示密码",
                    )
                }
            },
            modifier = Modifier.fillMaxWidth().testTag("password"),
        )
        // Disabled while state.loading is true, so a second login cannot start while one is
        // running.
        Button(onClick = viewModel::login, enabled = !state.loading, modifier = Modifier.fillMaxWidth()) {
            Text("登录")
        }
        // Errors appear under the button here; the main screen shows them in a dismissible banner
        // instead.
        state.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    }
}

@Composable
private fun MainScreen(state: HengjianUiState, viewModel: HengjianViewModel) {
    val context = LocalContext.current
    var menuExpanded by remember { mutableStateOf(false) }
    var dialog by remember { mutableStateOf<MenuDialog?>(null) }
    // Only a grant schedules the email check; a denial leaves it unscheduled and shows no message.
    val notificationPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) EmailNotificationScheduler.schedule(context)
    }
    Column(modifier = Modifier.fillMaxSize()) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(start = 16.dp, end = 4.dp, top = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                "恒见",
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.SemiBold,
            )
            Box {
                IconButton(
                    onClick = { menuExpanded = true },
                    modifier = Modifier.semantics { contentDescription = "更多" },
                    content = moreMenuIcon,
                )
                DropdownMenu(expanded = menuExpanded, onDismissRequest = { menuExpanded = false }) {
                    DropdownMenuItem(text = aboutMenuLabel, onClick = {
                        menuExpanded = false
                        dialog = MenuDialog.About
                    })
                    DropdownMenuItem(text = improvementsMenuLabel, onClick = {
                        menuExpanded = false
                        dialog = MenuDialog.Improvements
                    })
                    DropdownMenuItem(text = statusMenuLabel, onClick = {
                        menuExpanded = false
                        viewModel.selectTab(HengjianTab.Status)
                    })
                    DropdownMenuItem(text = notificationSettingsMenuLabel, onClick = {
                        menuExpanded = false
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !canPostNotifications(context)) {
                            notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
                        } else {
                            EmailNotificationScheduler.schedule(context)
                        }
                    })
                    DropdownMenuItem(text = debugInfoMenuLabel, onClick = {
                        menuExpanded = false
                        dialog = MenuDialog.Debug
                    })
                    // The check is cancelled before logout, so it does not keep running without a
                    // signed-in user.
                    DropdownMenuItem(text = logoutMenuLabel, onClick = {
                        menuExpanded = false
                        EmailNotificationScheduler.cancel(context)
                        viewModel.logout()
                    })
                }
            }
        }
        // Error and notice can show together, error first; each has its own dismiss action.
        state.error?.let { StatusBanner(it, MaterialTheme.colorScheme.error, viewModel::dismissError) }
        state.notice?.let { StatusBanner(it, Color(0xFF31445F), viewModel::dismissNotice) }
        // The selected index is the enum ordinal and tabs are drawn in entries order, so both stay
        // in step if HengjianTab is reordered.
        TabRow(selectedTabIndex = state.selectedTab.ordinal) {
            HengjianTab.entries.forEach { tab ->
                Tab(
                    selected = state.selectedTab == tab,
                    onClick = { viewModel.selectTab(tab) },
                    text = { Text(tab.label) },
                )
            }
        }
        // weight(1f) gives the tab content all the height left after the top bar, banners and tab
        // row.
        Box(modifier = Modifier.weight(1f)) {
            when (state.selectedTab) {
                HengjianTab.Chat -> ChatTab(state, viewModel)
                HengjianTab.Memory -> MemoryTab(state, viewModel)
                HengjianTab.Materials -> MaterialsTab(state)
                HengjianTab.Tasks -> TasksTab(state, viewModel)
                HengjianTab.Status -> StatusTab(state)
            }
        }
    }
    // Dialogs are placed after the Column; closing one only clears the local state and leaves the
    // selected tab untouched.
    when (dialog) {
        MenuDialog.About -> AlertDialog(
            onDismissRequest = { dialog = null },
            confirmButton = { TextButton(onClick = { dialog = null }, content = gotItButtonLabel) },
            text = { Text(installedAppVersion(context).dialogText) },
        )
        MenuDialog.Improvements -> ImprovementsDialog(state, viewModel, onClose = { dialog = null })
        MenuDialog.Debug -> AlertDialog(
            onDismissRequest = { dialog = null },
            confirmButton = { TextButton(onClick = { dialog = null }, content = closeButtonLabel) },
            text = { Text(debugInfoText(context, state, viewModel)) },
        )
        null -> Unit
    }
}

/** The client's own diagnostic values; nothing is read from the server here. */
private fun debugInfoText(context: Context, state: HengjianUiState, viewModel: HengjianViewModel): String {
    // Reads the installed version each time the text is built, and shows - when no user or
    // conversation is set.
    val version = installedAppVersion(context)
    return listOf(
        "版本：${version.name} (${version.code})",
        "User-Agent：${version.userAgent}",
        "认证开启：${state.auth.enabled}",
        "已登录：${state.auth.authenticated}",
        "用户：${state.auth.username ?: "-"}",
        "已恢复会话：${viewModel.api.hasRestoredSession}",
        "当前对话：${state.activeConversationId ?: "-"}",
        "消息数：${state.messages.size}",
    ).joinToString("\n")
}

@Composable
private fun StatusBanner(text: String, color: Color, onDismiss: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(text, modifier = Modifier.weight(1f), color = color, style = MaterialTheme.typography.bodySmall)
        TextButton(onClick = onDismiss, content = closeButtonLabel)
    }
}

@Composable
private fun ImprovementsDialog(state: HengjianUiState, viewModel: HengjianViewModel, onClose: () -> Unit) {
    val improvements = state.improvements
    // heightIn caps the list at 480 dp, so a long list scrolls inside the dialog.
    AlertDialog(
        onDismissRequest = onClose,
        confirmButton = { TextButton(onClick = onClose, content = closeButtonLabel) },
        title = improvementsDialogTitle,
        text = {
            LazyColumn(
                modifier = Modifier.heightIn(max = 480.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Notice and error are repeated inside the dialog, so results of approve, reject
                // or rollback are visible while it is open.
                state.notice?.let { item(content = ImprovementStatusItem(it).asComposable()) }
                state.error?.let { item(content = ImprovementStatusItem(it).asComposable()) }
                if (improvements.isEmpty()) {
                    item(content = noPendingImprovementsItem)
                } else {
                    // With key null, items are identified by position, so a card's remembered
                    // state stays with the index when the list changes.
                    items(
                        count = improvements.size,
                        key = null,
                        contentType = ItemKeyLookup(NullContentType, improvements),
                    ) { index ->
                        val improvement = improvements[index]
                        Card(
                            modifier = Modifier.fillMaxWidth(),
                            content = ImprovementCardContent(
                                improvement = improvement,
                                category = ImprovementCategoryLabels[improvement.category] ?: improvement.category,
                                riskLabels = ImprovementRiskLabels,
                                onRollback = viewModel::rollbackImprovement,
                                onApprove = viewModel::approveImprovement,
                                onReject = viewModel::rejectImprovement,
                            ).asComposable(),
                        )
                    }
                }
            }
        },
    )
}

/**
 * Reports true when nothing is visible yet, such as before the first layout, so following starts
 * on. Otherwise it compares the last visible index with the total count, which includes the end
 * spacer: with 30 messages the count is 31, and the result is true only when index 30 is on
 * screen.
 */
private fun LazyListState.isLastItemVisible(): Boolean {
    val info = layoutInfo
    val last = info.visibleItemsInfo.lastOrNull() ?: return true
    return last.index >= info.totalItemsCount - 1
}

@Composable
private fun ChatTab(state: HengjianUiState, viewModel: HengjianViewModel) {
    val context = LocalContext.current
    val messages = state.messages
    val listState = rememberLazyListState()
    val scope = rememberCoroutineScope()
    // Set after the first automatic scroll; older pages are requested only after that, since the
    // list starts at index 0 and would otherwise page at once.
    var initialHistoryPositioned by remember { mutableStateOf(false) }
    // Whether new content should pull the list to the bottom; the floating jump button appears
    // when it is false.
    var followLatest by remember { mutableStateOf(true) }
    // True only during a programmatic scroll, so the scroll collector can tell it apart from the
    // user's.
    var autoScrolling by remember { mutableStateOf(false) }
    var attachMenuExpanded by remember { mutableStateOf(false) }
    // Target of the pending camera capture, kept until the TakePicture result arrives.
    var cameraUri by remember { mutableStateOf<Uri?>(null) }

    // Following changes only by the user's scrolling; a reply growing past the bottom keeps following.
    LaunchedEffect(listState) {
        // snapshotFlow emits each time the last item's visibility flips. Reaching the bottom turns
        // following on in any case; leaving it turns following off only while isScrollInProgress
        // is true and autoScrolling is false, which excludes the scroll started below.
        snapshotFlow { listState.isLastItemVisible() }.collect { lastVisible ->
            if (lastVisible || (listState.isScrollInProgress && !autoScrolling)) followLatest = lastVisible
        }
    }
    // Keyed on the message list, so it reruns for each new list and cancels a scroll still running
    // for the previous one.
    LaunchedEffect(messages) {
        if (messages.isNotEmpty() &&
            shouldAutoScrollToLatest(initialHistoryPositioned, followLatest, listState.isScrollInProgress)
        ) {
            // The last item is the 1 dp end spacer, so the list ends exactly at the bottom.
            autoScrolling = true
            try {
                // Index messages.size is the spacer after the last message: with 30 messages it is
                // item 30. Empty lists never reach here.
                listState.scrollToItem(messages.size)
            } finally {
                // finally clears the flag even when a newer list cancels this scroll.
                autoScrolling = false
            }
            initialHistoryPositioned = true
        }
    }
    // Older pages load when the top of the list is reached.
    val atTop by remember { derivedStateOf { listState.firstVisibleItemIndex == 0 } }
    // The loading flags are keys, so when a page finishes while the list still sits at the top,
    // the effect runs again and requests the next page; hasMoreMessages false stops it.
    LaunchedEffect(atTop, initialHistoryPositioned, state.hasMoreMessages, state.loadingOlderMessages) {
        if (atTop && initialHistoryPositioned && state.hasMoreMessages && !state.loadingOlderMessages) {
            viewModel.loadOlderMessages()
        }
    }

    // Images and files use separate launchers only to filter by MIME type; a null URI means the
    // picker was cancelled.
    val pickImage = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        uri?.let { viewModel.sendAttachment(context, it) }
    }
    val pickFile = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        uri?.let { viewModel.sendAttachment(context, it) }
    }
    // The URI is taken and cleared first, so a later capture cannot reuse it; a cancelled capture
    // or a missing URI sends nothing.
    val takePicture = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { saved ->
        val uri = cameraUri
        cameraUri = null
        if (saved && uri != null) viewModel.sendAttachment(context, uri)
    }

    Column(modifier = Modifier.fillMaxSize()) {
        Box(modifier = Modifier.weight(1f)) {
            LazyColumn(
                state = listState,
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // An empty conversation shows a placeholder instead of messages, but the end
                // spacer is added either way.
                if (messages.isEmpty()) {
                    item(content = noConversationsItem)
                } else {
                    // Messages are keyed by id, so rows keep their state when older pages are
                    // inserted above; LazyColumn requires these ids to be unique.
                    @Suppress("UNCHECKED_CAST")
                    items(
                        count = messages.size,
                        key = ItemKeyLookup({ (it as HengjianMessage).id }, messages) as (Int) -> Any,
                        contentType = ItemKeyLookup(NullContentType, messages),
                        itemContent = ChatMessageItemContent(messages, viewModel).asComposable(),
                    )
                }
                item(content = messageListEndSpacer)
            }
            // The jump button appears only when following is off, and animates to the same spacer
            // index as the automatic scroll.
            if (!followLatest && messages.isNotEmpty()) {
                SmallFloatingActionButton(
                    onClick = { scope.launch { listState.animateScrollToItem(messages.size) } },
                    modifier = Modifier.align(Alignment.BottomEnd).padding(12.dp),
                    content = scrollToLatestIcon,
                )
            }
        }
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box {
                IconButton(onClick = { attachMenuExpanded = true }, content = attachIcon)
                DropdownMenu(expanded = attachMenuExpanded, onDismissRequest = { attachMenuExpanded = false }) {
                    DropdownMenuItem(text = imageMenuLabel, onClick = {
                        attachMenuExpanded = false
                        pickImage.launch("image/*")
                    })
                    DropdownMenuItem(text = fileMenuLabel, onClick = {
                        attachMenuExpanded = false
                        pickFile.launch("*/*")
                    })
                    DropdownMenuItem(text = generateImageMenuLabel, onClick = {
                        attachMenuExpanded = false
                        viewModel.generateImage()
                    })
                }
            }
            // Each capture gets a new timestamped JPEG under cache/camera; the URI is stored
            // before launch because the result callback reports only success.
            IconButton(
                onClick = {
                    val directory = File(context.cacheDir, "camera").apply { mkdirs() }
                    val file = File(directory, "photo-${System.currentTimeMillis()}.jpg")
                    val uri = FileProvider.getUriForFile(context, FILE_PROVIDER_AUTHORITY, file)
                    cameraUri = uri
                    takePicture.launch(uri)
                },
                content = cameraInputIcon,
            )
            OutlinedTextField(
                value = state.messageInput,
                onValueChange = viewModel::onMessageInputChange,
                modifier = Modifier.weight(1f).testTag("messageInput"),
                maxLines = 5,
            )
            // shouldShowSendAction decides visibility from the input text; while sending, a shown
            // button stays visible but disabled.
            if (shouldShowSendAction(state.messageInput)) {
                FilledIconButton(
                    onClick = viewModel::sendMessage,
                    enabled = !state.sending,
                    modifier = Modifier.padding(start = 4.dp),
                    content = sendIcon,
                )
            }
        }
    }
}

@Composable
fun MessageCard(message: HengjianMessage, actions: HengjianViewModel) {
    // Only role user is drawn as the user's bubble; every other role, including unknown ones, goes
    // through the assistant layout.
    val isUser = message.role == "user"
    Row(
        modifier = Modifier.fillMaxWidth().padding(start = if (isUser) 48.dp else 0.dp),
        horizontalArrangement = if (isUser) Arrangement.End else Arrangement.Start,
    ) {
        // Assistant cards fill the row; user cards take at most the remaining width without
        // filling it, and with the 48 dp start padding and End arrangement they sit on the right.
        Card(
            modifier = Modifier.weight(1f, fill = !isUser),
            colors = CardDefaults.cardColors(
                containerColor = if (isUser) Color(0xFFDCE8FF) else MaterialTheme.colorScheme.surface,
            ),
        ) {
            Column(
                modifier = Modifier.padding(12.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                if (isUser) {
                    Text(message.content)
                } else {
                    AssistantMessageBody(message, actions)
                }
            }
        }
    }
}

@Composable
private fun AssistantMessageBody(message: HengjianMessage, actions: HengjianViewModel) {
    val context = LocalContext.current
    val clipboard = LocalClipboardManager.current
    val displayText = formatAssistantDisplayText(message.content)
    // A pending reply with no text yet shows an ellipsis, so the card is not empty.
    Text(if (message.pending && displayText.isBlank()) "…" else displayText)
    // key ties each ArtifactRow, including its remembered save launcher, to the artifact id rather
    // than to its position.
    message.artifacts.forEach { artifact ->
        key(artifact.id) { ArtifactRow(artifact, actions) }
    }
    message.sources.forEach { source ->
        Column {
            Text(
                source.title.ifBlank { source.url },
                style = MaterialTheme.typography.bodySmall,
                fontWeight = FontWeight.SemiBold,
            )
            if (source.provider.isNotBlank()) {
                Text(source.provider, color = MutedTextColor, style = MaterialTheme.typography.labelSmall)
            }
            if (source.snippet.isNotBlank()) {
                Text(source.snippet, style = MaterialTheme.typography.bodySmall, maxLines = 3)
            }
            if (source.url.isNotBlank()) {
                TextButton(
                    onClick = {
                        try {
                            // Uri.parse does not validate the URL; when no app can handle it, the
                            // exception is ignored and nothing opens.
                            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(source.url)))
                        } catch (_: ActivityNotFoundException) {
                        }
                    },
                    content = viewSourceButtonLabel,
                )
            }
        }
    }
    // Copy and feedback appear only once the reply is no longer pending.
    if (!message.pending) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(
                onClick = { clipboard.setText(AnnotatedString(message.content)) },
                content = copyReplyIcon,
            )
            // Feedback needs a server message, so local placeholders get none.
            if (!message.id.startsWith("local-")) {
                val rated = message.feedbackRating != null
                // Checked reflects whether a rating exists; every toggle calls sendFeedback with
                // the id alone, whatever the new checked value.
                IconToggleButton(checked = rated, onCheckedChange = { actions.sendFeedback(message.id) }) {
                    Icon(
                        painter = painterResource(R.drawable.ic_thumb_down),
                        contentDescription = "反馈",
                        modifier = Modifier.size(17.dp),
                        tint = if (rated) MaterialTheme.colorScheme.primary else MutedTextColor,
                    )
                }
            }
        }
    }
}

@Composable
private fun ArtifactRow(artifact: HengjianArtifact, actions: HengjianViewModel) {
    val context = LocalContext.current
    // The MIME type is fixed when the launcher is registered, and a blank type falls back to
    // application/octet-stream. The chosen destination goes to saveArtifact; a cancelled picker
    // gives null and does nothing.
    val saveLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument(artifact.mimeType.ifBlank { "application/octet-stream" }),
    ) { destination ->
        destination?.let { actions.saveArtifact(context, artifact, it) }
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
        Column(modifier = Modifier.weight(1f)) {
            Text(artifact.fileName, style = MaterialTheme.typography.bodySmall, fontWeight = FontWeight.SemiBold)
            Text(formatEmailAttachmentSize(artifact.sizeBytes), color = MutedTextColor, style = MaterialTheme.typography.labelSmall)
        }
        TextButton(
            onClick = {
                actions.openArtifact(context, artifact) { file ->
                    val uri = FileProvider.getUriForFile(context, FILE_PROVIDER_AUTHORITY, file)
                    val intent = Intent(Intent.ACTION_VIEW)
                        .setDataAndType(uri, artifact.mimeType.ifBlank { "*/*" })
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    try {
                        context.startActivity(intent)
                    } catch (_: ActivityNotFoundException) {
                    }
                }
            },
            content = openArtifactButtonLabel,
        )
        // The artifact's file name is the suggested document title.
        TextButton(onClick = { saveLauncher.launch(artifact.fileName) }) {
            Text("保存")
        }
    }
}

/**
 * Common scrolling list for the non-chat tabs, with 16 dp padding and 10 dp gaps.
 */
@Composable
private fun TabList(content: androidx.compose.foundation.lazy.LazyListScope.() -> Unit) {
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        content = content,
    )
}

/**
 * Blank lines are dropped, so callers pass optional fields as they are, and empty ones simply
 * disappear.
 */
@Composable
private fun InfoCard(title: String, vararg lines: String) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(title, fontWeight = FontWeight.SemiBold)
            lines.filter { it.isNotBlank() }.forEach { line ->
                Text(line, color = MutedTextColor, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}

@Composable
private fun MemoryTab(state: HengjianUiState, viewModel: HengjianViewModel) {
    TabList {
        item(content = memoryCandidatesHeader)
        if (state.memoryCandidates.isEmpty()) {
            item(content = noMemoryCandidatesItem)
        } else {
            // Candidates are keyed by position; each action passes the candidate id to the view
            // model.
            items(state.memoryCandidates) { candidate ->
                Card(modifier = Modifier.fillMaxWidth()) {
                    Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        Text(candidate.content)
                        if (candidate.source.isNotBlank()) {
                            Text(candidate.source, color = MutedTextColor, style = MaterialTheme.typography.labelSmall)
                        }
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            Button(onClick = { viewModel.confirmMemoryCandidate(candidate.id) }, content = confirmMemoryButtonLabel)
                            OutlinedButton(onClick = { viewModel.rejectMemoryCandidate(candidate.id) }, content = rejectMemoryButtonLabel)
                        }
                    }
                }
            }
        }
        item(content = memoriesHeader)
        if (state.memories.isEmpty()) {
            item(content = noMemoriesItem)
        } else {
            // Each confirmed memory shows its content as the title and its source as the only
            // line, hidden when blank.
            items(state.memories) { memory -> InfoCard(memory.content, memory.source) }
        }
    }
}

@Composable
private fun MaterialsTab(state: HengjianUiState) {
    TabList {
        item(content = materialsHeader)
        if (state.materials.isEmpty()) {
            item(content = noMaterialsItem)
        } else {
            // Empty parts are removed before joining: purpose ref, a blank status and 3 chunks
            // give ref · 3 个分块. The chunk part is never blank.
            items(state.materials) { material ->
                InfoCard(
                    material.originalName,
                    listOf(material.purpose, material.parseStatus, "${material.chunkCount} 个分块")
                        .filter { it.isNotBlank() }
                        .joinToString(" · "),
                )
            }
        }
    }
}

@Composable
private fun TasksTab(state: HengjianUiState, viewModel: HengjianViewModel) {
    Column(modifier = Modifier.fillMaxSize()) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(start = 16.dp, end = 16.dp, top = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            OutlinedTextField(
                value = state.taskInput,
                onValueChange = viewModel::onTaskInputChange,
                label = newTaskFieldLabel,
                singleLine = true,
                modifier = Modifier.weight(1f).testTag("taskInput"),
            )
            Button(onClick = viewModel::createTask, content = addTaskButtonLabel)
        }
        TabList {
            item(content = tasksHeader)
            if (state.tasks.isEmpty()) {
                item(content = noTasksItem)
            } else {
                // listOfNotNull drops null fields and the filter drops blank ones; for status
                // open, priority 2 and no due date, the line reads open · P2.
                items(state.tasks) { task ->
                    InfoCard(
                        task.title,
                        task.description,
                        listOfNotNull(task.status, "P${task.priority}", task.dueAt).filter { it.isNotBlank() }.joinToString(" · "),
                        task.nextAction,
                    )
                }
            }
            item(content = remindersHeader)
            if (state.reminders.isEmpty()) {
                item(content = noRemindersItem)
            } else {
                // A reminder with neither a due date nor a status gives an empty line, which
                // InfoCard hides.
                items(state.reminders) { reminder ->
                    InfoCard(reminder.title, listOfNotNull(reminder.dueAt, reminder.reminderStatus).filter { it.isNotBlank() }.joinToString(" · "))
                }
            }
        }
    }
}

@Composable
private fun StatusTab(state: HengjianUiState) {
    TabList {
        item(content = capabilitiesHeader)
        item {
            Card(modifier = Modifier.fillMaxWidth()) {
                // capabilityText arrives prepared in the state; this card only shows it.
                Text(state.capabilityText, modifier = Modifier.padding(12.dp), style = MaterialTheme.typography.bodySmall)
            }
        }
        // One card per entry of the fixed HengjianMobileSyncRules list, after the server
        // capability text.
        items(HengjianMobileSyncRules) { rule ->
            InfoCard(rule.domain, rule.desktopContract, rule.mobileCache, rule.offlineBoundary)
        }
    }
}

/**
 * Placeholder card for empty sections.
 */
@Composable
fun EmptyCard(text: String) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Text(text, modifier = Modifier.padding(16.dp), color = MutedTextColor)
    }
}

/**
 * Title and muted subtitle, used by the section header lambdas such as capabilitiesHeader.
 */
@Composable
fun SectionHeader(title: String, subtitle: String) {
    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Text(title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
        Text(subtitle, color = MutedTextColor, style = MaterialTheme.typography.bodySmall)
    }
}
