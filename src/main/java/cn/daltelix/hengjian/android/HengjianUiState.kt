/*
 * Holds one immutable snapshot of the screen: auth status, busy flags, error and notice text, form
 * inputs, the selected tab, the active conversation's messages with flags for loading older ones,
 * and the lists shown on the other tabs.
 */
package cn.daltelix.hengjian.android

/**
 * Every field has a default, so HengjianUiState() starts with empty inputs and lists on the Chat
 * tab with no conversation selected; as a data class, updates come from copy with named fields.
 */
data class HengjianUiState(
    val auth: AuthState = AuthState(false, false),
    val authChecking: Boolean = false,
    val loading: Boolean = false,
    val sending: Boolean = false,
    val error: String? = null,
    val notice: String? = null,
    val usernameInput: String = "",
    val passwordInput: String = "",
    val messageInput: String = "",
    val taskInput: String = "",
    val selectedTab: HengjianTab = HengjianTab.Chat,
    val activeConversationId: String? = null,
    val messages: List<HengjianMessage> = emptyList(),
    val hasMoreMessages: Boolean = false,
    val loadingOlderMessages: Boolean = false,
    val improvements: List<ImprovementCandidate> = emptyList(),
    val memoryCandidates: List<MemoryCandidate> = emptyList(),
    val memories: List<MemoryItem> = emptyList(),
    val materials: List<MaterialItem> = emptyList(),
    val tasks: List<HengjianTask> = emptyList(),
    val reminders: List<ReminderItem> = emptyList(),
    val capabilityText: String = "",
)
