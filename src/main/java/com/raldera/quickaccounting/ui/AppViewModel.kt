package com.raldera.quickaccounting.ui

import android.content.Context
import android.net.Uri
import android.webkit.MimeTypeMap
import android.app.Application
import android.util.Base64
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.raldera.quickaccounting.BuildConfig
import com.raldera.quickaccounting.data.ApiClient
import com.raldera.quickaccounting.data.AuthSession
import com.raldera.quickaccounting.domain.AppSettings
import com.raldera.quickaccounting.domain.AssistantClientContext
import com.raldera.quickaccounting.domain.AssistantDraft
import com.raldera.quickaccounting.domain.AssistantMessage
import com.raldera.quickaccounting.domain.AssistantSendResult
import com.raldera.quickaccounting.domain.AssistantSession
import com.raldera.quickaccounting.domain.AssistantVoiceResult
import com.raldera.quickaccounting.domain.BookkeepingEntry
import com.raldera.quickaccounting.domain.ParseResult
import com.raldera.quickaccounting.domain.PlannedBudgetMutation
import com.raldera.quickaccounting.domain.QuickAccountingContext
import com.raldera.quickaccounting.domain.QuickEntryParser
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

private const val AVATAR_MAX_BYTES = 10 * 1024 * 1024
private val AVATAR_SUPPORTED_TYPES = setOf("image/png", "image/jpeg", "image/webp")

internal fun Context.readAvatarBytes(uri: Uri): ByteArray {
    return contentResolver.openInputStream(uri)?.use { it.readBytes() }
        ?.also {
            check(it.isNotEmpty()) { "头像数据为空" }
            check(it.size <= AVATAR_MAX_BYTES) { "头像不能超过 10MB" }
        } ?: error("无法读取头像")
}

internal fun Context.avatarContentType(uri: Uri): String {
    val resolved = contentResolver.getType(uri).orEmpty().lowercase()
    val type = when {
        resolved == "image/jpg" -> "image/jpeg"
        // No type from the resolver: fall back to the file extension in the URI
        resolved.isBlank() -> MimeTypeMap.getSingleton().getMimeTypeFromExtension(
            MimeTypeMap.getFileExtensionFromUrl(uri.toString()).lowercase()
        ).orEmpty().lowercase()
        else -> resolved
    }
    check(type in AVATAR_SUPPORTED_TYPES) { "头像仅支持 PNG、JPG 或 WebP" }
    return type
}

class AppViewModel(application: Application) : AndroidViewModel(application) {
    private val prefs = application.getSharedPreferences("quick_accounting", Context.MODE_PRIVATE)
    internal val _state = MutableStateFlow(AppUiState())
    val state: StateFlow<AppUiState> = _state.asStateFlow()
    internal var token: String = prefs.getString(KEY_TOKEN, "") ?: ""
    private val _darkTheme = MutableStateFlow(prefs.getBoolean(KEY_DARK_THEME, false))
    val darkTheme: StateFlow<Boolean> = _darkTheme.asStateFlow()

    init {
        apiBaseUrl = normalizeApiBaseUrl(prefs.getString(KEY_API_BASE_URL, BuildConfig.API_BASE_URL).orEmpty())
        boot()
    }

    fun clearToast() = _state.update { it.copy(toast = null) }

    /** The light / dark choice stays on this device, like the saved token. */
    fun setDarkTheme(dark: Boolean) {
        prefs.edit().putBoolean(KEY_DARK_THEME, dark).apply()
        _darkTheme.value = dark
    }

    fun sendVerificationCode(email: String) = launchBusy {
        val delivery = api().sendVerificationCode(email)
        showToast(if (delivery == "console") "验证码已输出到服务端控制台" else "验证码已发送")
    }

    fun login(email: String, password: String) = launchBusy { signIn(api().login(email, password), "已登录") }

    fun register(email: String, name: String, password: String, code: String) = launchBusy {
        signIn(api().register(email, name, password, code), "注册成功")
    }

    /** Keeps the new session's token on this device and shows its ledger. */
    private suspend fun signIn(session: AuthSession, toast: String) {
        token = session.token
        prefs.edit().putString(KEY_TOKEN, token).apply()
        val data = api().loadData(token)
        _state.update {
            it.copy(
                user = session.user,
                entries = data.entries.sortedWith(entryComparator),
                settings = data.settings,
                toast = toast,
            )
        }
    }

    fun logout() {
        viewModelScope.launch {
            runCatching { api().logout(token) }
            token = ""
            prefs.edit().remove(KEY_TOKEN).apply()
            _state.value = AppUiState(isBooting = false, toast = "已退出登录")
        }
    }

    fun saveEntries(entries: List<BookkeepingEntry>, onResult: (SaveEntriesResult) -> Unit = {}) {
        if (entries.isEmpty()) {
            onResult(SaveEntriesResult(success = false, message = "没有可保存的记录"))
            return
        }
        viewModelScope.launch {
            _state.update { it.copy(isLoading = true) }
            var latestEntries = _state.value.entries
            var latestSettings = _state.value.settings
            val failedEntries = mutableListOf<BookkeepingEntry>()
            var successCount = 0
            val failureMessages = mutableListOf<String>()
            entries.forEach { entry ->
                val result = runCatching { api().createEntry(token, entry) }
                result.onSuccess { data ->
                    latestEntries = data.entries
                    latestSettings = data.settings
                    successCount += 1
                }.onFailure { error ->
                    failedEntries += entry
                    failureMessages += error.message ?: "保存失败"
                }
            }
            if (successCount > 0) {
                val message = if (successCount > 1) "已保存 $successCount 笔记录" else "已保存一笔记录"
                _state.update {
                    it.copy(
                        entries = latestEntries.sortedWith(entryComparator),
                        settings = latestSettings,
                        toast = message
                    )
                }
            }
            if (failedEntries.isEmpty()) {
                val message = if (successCount > 1) "已保存 $successCount 笔记录" else "已保存一笔记录"
                onResult(SaveEntriesResult(success = true, message = message, savedCount = successCount))
            } else if (successCount > 0) {
                val message = "已保存 $successCount 笔，失败 ${failedEntries.size} 笔"
                showToast(message)
                onResult(
                    SaveEntriesResult(
                        success = false,
                        message = message,
                        savedCount = successCount,
                        failedCount = failedEntries.size,
                        failedEntries = failedEntries
                    )
                )
            } else {
                val message = failureMessages.firstOrNull() ?: "保存失败"
                showToast(message)
                onResult(
                    SaveEntriesResult(
                        success = false,
                        message = message,
                        failedCount = failedEntries.size,
                        failedEntries = failedEntries
                    )
                )
            }
            _state.update { it.copy(isLoading = false) }
        }
    }

    fun deleteEntry(entryId: String) = launchBusy {
        if (_state.value.pendingAiEntries.any { it.id == entryId }) return@launchBusy removePendingAiEntry(entryId)
        val data = api().deleteEntry(token, entryId)
        _state.update {
            it.copy(
                entries = data.entries.sortedWith(entryComparator),
                settings = data.settings,
                toast = "记录已删除"
            )
        }
    }

    fun updateEntry(entry: BookkeepingEntry) = launchBusy {
        if (_state.value.pendingAiEntries.any { it.id == entry.id }) return@launchBusy _state.update { state ->
            state.copy(pendingAiEntries = state.pendingAiEntries.map { if (it.id == entry.id) entry else it })
        }
        val data = api().updateEntry(token, entry)
        _state.update {
            it.copy(
                entries = data.entries.sortedWith(entryComparator),
                settings = data.settings,
                toast = "记录已更新"
            )
        }
    }

    fun removePendingAiEntry(entryId: String) {
        _state.update { state ->
            state.copy(pendingAiEntries = state.pendingAiEntries.filterNot { it.id == entryId })
        }
    }

    fun updateSettings(settings: AppSettings, mutation: PlannedBudgetMutation? = null) {
        _state.update { it.copy(settings = settings) }
        launchBusy {
            val data = api().updateSettings(token, settings, mutation)
            _state.update {
                it.copy(
                    entries = data.entries.sortedWith(entryComparator),
                    settings = data.settings,
                    toast = "设置已保存"
                )
            }
        }
    }

    fun refreshLedger() {
        if (token.isBlank()) return
        viewModelScope.launch {
            runCatching { api().loadData(token) }.onSuccess { data ->
                _state.update {
                    it.copy(
                        entries = data.entries.sortedWith(entryComparator),
                        settings = data.settings
                    )
                }
            }
        }
    }

    fun uploadAvatar(uri: Uri) = launchBusy {
        val context = getApplication<Application>()
        val mimeType = context.avatarContentType(uri)
        val bytes = context.readAvatarBytes(uri)
        val avatarData = Base64.encodeToString(bytes, Base64.NO_WRAP)
        val updatedUser = api().uploadAvatar(token, mimeType, avatarData)
        cacheUserAvatar(context, updatedUser, bytes)
        _state.update { it.copy(user = updatedUser, toast = "头像已更新") }
    }

    fun updateProfile(name: String, avatarText: String) = launchBusy {
        val user = api().updateUserProfile(token, name.trim(), avatarText.trim())
        _state.update { it.copy(user = user, toast = "资料已保存") }
    }

    fun syncAssistantMessage(
        sessionId: String,
        content: String,
        draft: List<BookkeepingEntry>,
        clientContext: AssistantClientContext = AssistantClientContext(versionCode = BuildConfig.VERSION_CODE, versionName = BuildConfig.VERSION_NAME),
        onResult: (AssistantSendResult?) -> Unit
    ) {
        if (token.isBlank()) {
            onResult(null)
            return
        }
        viewModelScope.launch {
            runCatching { api().sendAssistantMessage(token, sessionId, content, draft, clientContext) }
                .onSuccess { onResult(it) }
                .onFailure {
                    showToast(it.message ?: "AI 助手请求失败")
                    onResult(null)
                }
        }
    }

    fun parseQuickEntryWithAi(
        content: String,
        localDraft: List<BookkeepingEntry>,
        localCategoryName: String,
        localWarnings: List<String>,
        onResult: (List<BookkeepingEntry>?) -> Unit
    ) {
        if (token.isBlank() || content.isBlank()) {
            onResult(null)
            return
        }
        viewModelScope.launch {
            runCatching {
                val resolved = api().resolveAssistantDraft(
                    token = token,
                    text = content,
                    localCategoryName = localCategoryName,
                    localWarnings = localWarnings
                )
                resolved.applyLocalQuickEntrySplit(localDraft, content)
            }.onSuccess {
                onResult(it)
            }.onFailure {
                showToast(it.message ?: "AI 解析失败")
                onResult(null)
            }
        }
    }

    fun saveQuickEntryWithAi(content: String, note: String = "") {
        val safeContent = content.trim()
        if (token.isBlank() || safeContent.isBlank()) return
        val localDraft = parseLocalQuickEntries(safeContent).map { if (note.isEmpty()) it else it.copy(note = note) }
        val highConfidenceDraft = localDraft.filterHighConfidenceQuickEntries().takeIf { it.isNotEmpty() }
        if (highConfidenceDraft != null) {
            saveEntries(highConfidenceDraft)
            return
        }
        viewModelScope.launch { saveQuickEntryWithAiBody(safeContent, localDraft, note) }
    }

    fun syncAssistantVoice(
        sessionId: String,
        audioBytes: ByteArray,
        clientContext: AssistantClientContext = AssistantClientContext(versionCode = BuildConfig.VERSION_CODE, versionName = BuildConfig.VERSION_NAME),
        onResult: (AssistantVoiceResult?) -> Unit
    ) {
        if (token.isBlank()) {
            onResult(null)
            return
        }
        viewModelScope.launch {
            runCatching {
                api().sendAssistantVoice(
                    token,
                    sessionId,
                    Base64.encodeToString(audioBytes, Base64.NO_WRAP),
                    clientContext,
                )
            }
                .onSuccess { onResult(it) }
                .onFailure {
                    showToast(it.message ?: "语音识别失败")
                    onResult(null)
                }
        }
    }

    fun createAssistantSession(title: String = "记账助手", onResult: (AssistantSession?) -> Unit) {
        if (token.isBlank()) {
            onResult(null)
            return
        }
        viewModelScope.launch {
            runCatching { api().createAssistantSession(token, title) }
                .onSuccess {
                    val key = "$KEY_ASSISTANT_SESSION_PREFIX${_state.value.user?.id.orEmpty().ifBlank { "default" }}"
                    prefs.edit().putString(key, it.id).apply()
                    onResult(it)
                }
                .onFailure { onResult(null) }
        }
    }

    fun listAssistantSessions(onResult: (List<AssistantSession>) -> Unit) {
        if (token.isBlank()) {
            onResult(emptyList())
            return
        }
        viewModelScope.launch {
            runCatching { api().listAssistantSessions(token).data }
                .onSuccess(onResult)
                .onFailure { onResult(emptyList()) }
        }
    }

    fun loadAssistantMessages(sessionId: String, onResult: (List<AssistantMessage>) -> Unit) {
        if (token.isBlank() || sessionId.isBlank()) {
            onResult(emptyList())
            return
        }
        viewModelScope.launch {
            runCatching { api().listAssistantMessages(token, sessionId).data }
                .onSuccess(onResult)
                .onFailure { onResult(emptyList()) }
        }
    }

    fun updateAssistantDraft(draftId: String, entries: List<BookkeepingEntry>) {
        if (token.isBlank() || draftId.isBlank()) return
        viewModelScope.launch {
            runCatching {
                _state.value.user?.let {
                    api().updateAssistantDraft(
                        token,
                        AssistantDraft(draftId, assistantSessionId(), "", "pending", entries, createdAt = "", updatedAt = "")
                    )
                }
            }
        }
    }

    fun cancelAssistantDraft(draftId: String) {
        if (token.isBlank() || draftId.isBlank()) return
        viewModelScope.launch { runCatching { api().cancelAssistantDraft(token, draftId) } }
    }

    fun confirmAssistantDraft(draftId: String, onResult: (SaveEntriesResult) -> Unit) {
        if (token.isBlank() || draftId.isBlank()) {
            onResult(SaveEntriesResult(false, "服务端草稿不存在"))
            return
        }
        viewModelScope.launch {
            _state.update { it.copy(isLoading = true) }
            runCatching {
                val response = api().confirmAssistantDraft(token, draftId)
                val data = api().loadData(token)
                _state.update {
                    it.copy(
                        entries = data.entries.sortedWith(entryComparator),
                        settings = data.settings
                    )
                }
                if (response.failedCount == 0) {
                    SaveEntriesResult(
                        success = true,
                        message = if (response.createdEntryIds.size > 1) {
                            "已保存 ${response.createdEntryIds.size} 笔记录"
                        } else {
                            "已保存一笔记录"
                        },
                        savedCount = response.createdEntryIds.size
                    )
                } else {
                    SaveEntriesResult(
                        success = false,
                        message = "已保存 ${response.createdEntryIds.size} 笔，失败 ${response.failedCount} 笔",
                        savedCount = response.createdEntryIds.size,
                        failedCount = response.failedCount,
                        failedEntries = response.failedEntries
                    )
                }
            }.onSuccess(onResult)
                .onFailure {
                    onResult(SaveEntriesResult(false, it.message ?: "保存失败"))
                }
            _state.update { it.copy(isLoading = false) }
        }
    }

    private fun boot() {
        viewModelScope.launch {
            if (token.isBlank()) {
                _state.update { it.copy(isBooting = false) }
                return@launch
            }
            runCatching {
                val user = api().session(token) ?: error("登录状态已失效")
                val data = api().loadData(token)
                _state.update {
                    it.copy(
                        isBooting = false,
                        user = user,
                        entries = data.entries.sortedWith(entryComparator),
                        settings = data.settings
                    )
                }
                if (data.settings.autoCheckUpdates) {
                    // the check at start speaks only when there is news; 已是最新版 is left to the 检查更新 button
                    viewModelScope.launch {
                        checkForUpdate(mutableStateOf(false), { if (it != "已是最新版") showToast(it) }, getApplication())
                    }
                }
            }.onFailure { error ->
                token = ""
                prefs.edit().remove(KEY_TOKEN).apply()
                _state.update {
                    it.copy(
                        isBooting = false,
                        user = null,
                        entries = emptyList(),
                        toast = error.message ?: "登录状态已失效"
                    )
                }
            }
        }
    }

    private fun launchBusy(block: suspend () -> Unit) {
        viewModelScope.launch {
            _state.update { it.copy(isLoading = true) }
            runCatching { block() }
                .onFailure { showToast(it.message ?: "操作失败") }
            _state.update { it.copy(isLoading = false) }
        }
    }

    private fun showToast(message: String) {
        _state.update { it.copy(toast = message) }
    }

    internal fun api(): ApiClient = ApiClient(apiBaseUrl)

    // Cached per user; otherwise reuses the latest server session or creates a new one.
    internal suspend fun assistantSessionId(): String {
        val userId = state.value.user?.id.orEmpty().ifBlank { "default" }
        val storageKey = "$KEY_ASSISTANT_SESSION_PREFIX$userId"
        val cached = prefs.getString(storageKey, "").orEmpty()
        if (cached.isNotBlank()) return cached
        val existing = runCatching { api().listAssistantSessions(token, limit = 1).data.firstOrNull() }.getOrNull()
        val sessionId = existing?.id ?: api().createAssistantSession(token).id
        prefs.edit().putString(storageKey, sessionId).apply()
        return sessionId
    }

    private fun parseLocalQuickEntries(raw: String): List<BookkeepingEntry> =
        (QuickEntryParser.parse(raw) as? ParseResult.Success)?.entries.orEmpty().map { entry ->
            entry.entry
        }.filter { it.amount > 0.0 }

    // Returns the entries only when none needs review or falls back to the generic expense category.
    internal fun List<BookkeepingEntry>.filterHighConfidenceQuickEntries(): List<BookkeepingEntry> =
        takeIf { entries ->
            entries.isNotEmpty() && entries.all { !it.needsReview && it.categoryName != "其他支出" }
        }.orEmpty()

    internal suspend fun classifyLocalQuickEntriesWithAi(entries: List<BookkeepingEntry>): List<BookkeepingEntry> {
        val expenseCategories = QuickAccountingContext.categories.filter { it.type == "expense" }
        val categoryNames = expenseCategories.map { it.name }
        return entries.map { entry ->
            if (entry.categoryName == "其他支出" && entry.type == "expense") {
                val categoryName = api().classifyAssistantQuickCategory(
                    token = token,
                    item = entry.item,
                    amount = entry.amount,
                    candidateCategories = categoryNames,
                    readTimeoutMs = 8000
                )
                val category = expenseCategories.firstOrNull { it.name == categoryName && it.name != "其他支出" }
                    ?: error("AI 没有解析出可保存的分类")
                entry.copy(
                    categoryId = category.id,
                    categoryName = category.name,
                    confidenceScore = 90
                )
            } else {
                entry
            }
        }
    }

    internal fun BookkeepingEntry.toManualReviewQuickEntry(): BookkeepingEntry {
        val category = QuickAccountingContext.categories.firstOrNull {
            it.type == "expense" && it.name == "其他支出"
        }
        return copy(
            id = "ai-review-${UUID.randomUUID()}",
            type = "expense",
            transactionKind = "expense",
            categoryId = category?.id.orEmpty(),
            categoryName = category?.name ?: "其他支出",
            warnings = listOf("AI 未识别出完整账单，请确认名称、金额和分类"),
            confidenceScore = 0,
            needsReview = true
        )
    }

    private fun normalizeApiBaseUrl(value: String): String {
        val trimmed = value.trim().trimEnd('/')
        if (trimmed.isBlank()) return BuildConfig.API_BASE_URL
        if (trimmed.startsWith("http://") || trimmed.startsWith("https://")) return trimmed
        return "http://$trimmed"
    }

    internal companion object {
        const val KEY_API_BASE_URL = "api_base_url"
        const val KEY_TOKEN = "auth_token"
        const val KEY_DARK_THEME = "dark_theme"
        const val KEY_ASSISTANT_SESSION_PREFIX = "assistant_session_"

        /** The API base URL, read from the settings when the view model starts; also for code with no view model. */
        @Volatile
        var apiBaseUrl: String = BuildConfig.API_BASE_URL
        val entryComparator: Comparator<BookkeepingEntry> =
            compareByDescending<BookkeepingEntry> { it.date }.thenByDescending { it.time }
    }
}

/**
 * Where the local parse split the sentence into more entries than the server's draft, the local
 * split stands and each part takes the server's category for the same item; otherwise the
 * server's draft stands, with the sentence as its raw text.
 */
internal fun List<BookkeepingEntry>.applyLocalQuickEntrySplit(
    localDraft: List<BookkeepingEntry>,
    content: String,
): List<BookkeepingEntry> {
    if (localDraft.size <= size) return map { it.copy(rawText = it.rawText.ifBlank { content }) }
    return localDraft.map { local ->
        val remote = firstOrNull { it.item == local.item } ?: return@map local
        local.copy(categoryId = remote.categoryId, categoryName = remote.categoryName)
    }
}
