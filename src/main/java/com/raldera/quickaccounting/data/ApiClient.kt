/*
 * Wraps a JSON-over-HTTP backend for authentication, ledger data, settings, user profile and an
 * assistant feature. Each public method sends a request to a fixed path and maps the response
 * object into domain types. All calls go through request, which runs on the IO dispatcher and
 * tries each distinct base URL in order, and requestOnce, which does one blocking
 * HttpURLConnection exchange. A failure moves on to the next base URL only when the response looks
 * like the wrong server rather than a real API answer. The client keeps no state beyond the URL
 * list, so the bearer token is passed on every call.
 */
package com.raldera.quickaccounting.data

import com.raldera.quickaccounting.domain.AppSettings
import com.raldera.quickaccounting.domain.AssistantClientContext
import com.raldera.quickaccounting.domain.AssistantDraft
import com.raldera.quickaccounting.domain.AssistantDraftConfirmResult
import com.raldera.quickaccounting.domain.AssistantMessage
import com.raldera.quickaccounting.domain.AssistantSendResult
import com.raldera.quickaccounting.domain.AssistantSession
import com.raldera.quickaccounting.domain.AssistantVoiceResult
import com.raldera.quickaccounting.domain.BookkeepingEntry
import com.raldera.quickaccounting.domain.PlannedBudgetMutation
import com.raldera.quickaccounting.domain.User
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import com.raldera.quickaccounting.domain.AssistantClientAction
import com.raldera.quickaccounting.domain.AssistantReportAction
import com.raldera.quickaccounting.domain.AssistantReportCard
import com.raldera.quickaccounting.domain.AssistantReportItem
import com.raldera.quickaccounting.domain.AssistantReportRange
import com.raldera.quickaccounting.domain.AssistantReportSection
import com.raldera.quickaccounting.domain.AssistantServerActionResult
import com.raldera.quickaccounting.domain.CategoryBudget
import com.raldera.quickaccounting.domain.PlannedBudgetItem
import com.raldera.quickaccounting.domain.QuickTemplateItem
import com.raldera.quickaccounting.domain.SavingsPlanItem
import com.raldera.quickaccounting.domain.defaultAssistantQuickInputs
import com.raldera.quickaccounting.domain.defaultQuickTemplates
import com.raldera.quickaccounting.domain.normalizeAssistantQuickInputs
import com.raldera.quickaccounting.domain.normalizeQuickTemplates
import java.net.URLEncoder
import java.time.LocalDate
import java.util.UUID

/**
 * The order of baseUrls is the order of attempts. Duplicates are dropped on each request, not
 * here.
 */
class ApiClient(
    private val baseUrls: List<String>,
) {
    /**
     * With a single URL there is never a fallback, because that one target is always the last and
     * gets allowFallback set to false.
     */
    constructor(baseUrl: String) : this(listOf(baseUrl))

    /**
     * A 2xx response without a user object yields null instead of an exception. Non-2xx responses
     * still throw from request.
     */
    suspend fun session(token: String): User? {
        val data = request("/api/v1/auth/session", token = token)
        return data.optJSONObject("user")?.toUser()
    }

    suspend fun sendVerificationCode(email: String): String {
        val data = request(
            path = "/api/v1/auth/verification-code",
            method = "POST",
            body = JSONObject().put("email", email),
        )
        // Falls back to "email" when the response carries no delivery value.
        return data.optString("delivery", "email")
    }

    suspend fun login(email: String, password: String): AuthSession {
        val data = request(
            path = "/api/v1/auth/login",
            method = "POST",
            body = JSONObject()
                .put("email", email)
                .put("password", password),
        )
        return data.toAuthSession()
    }

    suspend fun register(email: String, name: String, password: String, code: String): AuthSession {
        val data = request(
            path = "/api/v1/auth/register",
            method = "POST",
            body = JSONObject()
                .put("email", email)
                .put("name", name)
                .put("password", password)
                .put("code", code),
        )
        return data.toAuthSession()
    }

    suspend fun logout(token: String) {
        request("/api/v1/auth/logout", method = "POST", token = token)
    }

    suspend fun loadData(token: String): LedgerData {
        return request("/api/v1/data", token = token).toLedgerData()
    }

    /**
     * Unlike deleteEntry and updateEntry, the ledger is read from a nested data object.
     * getJSONObject throws a JSONException when that key is absent.
     */
    suspend fun createEntry(token: String, entry: BookkeepingEntry): LedgerData {
        return request(
            path = "/api/v1/bookkeeping",
            method = "POST",
            token = token,
            body = entry.toJson(),
        ).getJSONObject("data").toLedgerData()
    }

    suspend fun deleteEntry(token: String, entryId: String): LedgerData {
        // The id is passed through encodePathSegment before being placed between slashes in the
        // path.
        return request("/api/v1/bookkeeping/${entryId.encodePathSegment()}", method = "DELETE", token = token).toLedgerData()
    }

    suspend fun updateEntry(token: String, entry: BookkeepingEntry): LedgerData {
        return request(
            path = "/api/v1/bookkeeping/${entry.id.encodePathSegment()}",
            method = "PATCH",
            token = token,
            body = entry.toJson(),
        ).toLedgerData()
    }

    /**
     * The planned-budget mutation travels in the same settings body under an underscore-prefixed
     * key. It is added only when a mutation is given.
     */
    suspend fun updateSettings(token: String, settings: AppSettings, mutation: PlannedBudgetMutation? = null): LedgerData {
        val body = settings.toJson()
        if (mutation != null) {
            body.put(
                "_plannedBudgetMutation",
                JSONObject()
                    .put("planId", mutation.planId)
                    .put("mode", mutation.mode),
            )
        }
        return request("/api/v1/settings", method = "PATCH", token = token, body = body).toLedgerData()
    }

    suspend fun updateUserProfile(token: String, name: String, avatarText: String): User {
        val data = request(
            path = "/api/v1/users/me",
            method = "PATCH",
            token = token,
            body = JSONObject()
                .put("name", name)
                .put("avatarText", avatarText),
        )
        return data.getJSONObject("user").toUser()
    }

    suspend fun uploadAvatar(token: String, contentType: String, base64: String): User {
        val data = request(
            path = "/api/v1/users/me/avatar",
            method = "POST",
            token = token,
            body = JSONObject()
                .put("contentType", contentType)
                .put("base64", base64),
        )
        return data.getJSONObject("user").toUser()
    }

    suspend fun createAssistantSession(token: String, title: String = "记账助手"): AssistantSession {
        val data = request(
            path = "/api/v1/assistant/sessions",
            method = "POST",
            token = token,
            body = JSONObject().put("title", title),
        )
        return data.getJSONObject("data").toAssistantSession()
    }

    suspend fun listAssistantSessions(token: String, limit: Int = 20, offset: Int = 0): PagedData<AssistantSession> {
        // limit and offset are Ints, so they are interpolated without encoding. The defaults give
        // "?limit=20&offset=0".
        val data = request("/api/v1/assistant/sessions?limit=$limit&offset=$offset", token = token)
        return data.toPagedData { it.toAssistantSession() }
    }

    suspend fun listAssistantMessages(token: String, sessionId: String, limit: Int = 50, offset: Int = 0): PagedData<AssistantMessage> {
        val data = request(
            path = "/api/v1/assistant/sessions/${sessionId.encodePathSegment()}/messages?limit=$limit&offset=$offset",
            token = token,
        )
        return data.toPagedData { it.toAssistantMessage() }
    }

    /**
     * readTimeoutMs reaches the connection's read timeout. The connect timeout stays at request's
     * 15,000 ms default.
     */
    suspend fun sendAssistantMessage(
        token: String,
        sessionId: String,
        content: String,
        draft: List<BookkeepingEntry> = emptyList(),
        clientContext: AssistantClientContext = AssistantClientContext(),
        readTimeoutMs: Int = 15_000,
    ): AssistantSendResult {
        val data = request(
            path = "/api/v1/assistant/sessions/${sessionId.encodePathSegment()}/messages",
            method = "POST",
            token = token,
            body = JSONObject()
                .put("content", content)
                .put("draft", JSONArray(draft.map { it.toJson() }))
                .put("clientContext", clientContext.toJson()),
            readTimeoutMs = readTimeoutMs,
        )
        return data.getJSONObject("data").toAssistantSendResult()
    }

    suspend fun createAssistantQuickDraft(
        token: String,
        content: String,
        clientContext: AssistantClientContext = AssistantClientContext(),
        readTimeoutMs: Int = 15_000,
    ): List<BookkeepingEntry> {
        val data = request(
            path = "/api/v1/assistant/quick-draft",
            method = "POST",
            token = token,
            body = JSONObject()
                .put("content", content)
                .put("clientContext", clientContext.toJson()),
            readTimeoutMs = readTimeoutMs,
        ).getJSONObject("data")
        // optJSONArray gives null when draft is absent or not an array. That null is routed
        // through orEmpty before each object is mapped to an entry.
        return data.optJSONArray("draft").orEmpty().mapObjects { it.toEntry() }
    }

    /**
     * Asks the server for a draft of the text even where the local parse found one, handing it the
     * local category and warnings to weigh.
     */
    suspend fun resolveAssistantDraft(
        token: String,
        text: String,
        localCategoryName: String,
        localWarnings: List<String>,
    ): List<BookkeepingEntry> = createAssistantQuickDraft(
        token = token,
        content = text,
        clientContext = AssistantClientContext(
            forceAiDraft = true,
            localParseCategoryName = localCategoryName,
            localParseWarnings = localWarnings,
        ),
    )

    /**
     * Uses a shorter 8,000 ms default read timeout. optString returns an empty string when
     * categoryName is missing.
     */
    suspend fun classifyAssistantQuickCategory(
        token: String,
        item: String,
        amount: Double,
        candidateCategories: List<String>,
        readTimeoutMs: Int = 8_000,
    ): String {
        val data = request(
            path = "/api/v1/assistant/quick-category",
            method = "POST",
            token = token,
            body = JSONObject()
                .put("item", item)
                .put("amount", amount)
                .put("candidateCategories", JSONArray(candidateCategories)),
            readTimeoutMs = readTimeoutMs,
        )
        return data.getJSONObject("data").optString("categoryName")
    }

    /**
     * The body always declares audio/wav at 16,000 Hz, whatever audioBase64 holds. The audio must
     * match that format for the declaration to be accurate.
     */
    suspend fun sendAssistantVoice(
        token: String,
        sessionId: String,
        audioBase64: String,
        clientContext: AssistantClientContext = AssistantClientContext(),
    ): AssistantVoiceResult {
        val data = request(
            path = "/api/v1/assistant/sessions/${sessionId.encodePathSegment()}/voice",
            method = "POST",
            token = token,
            body = JSONObject()
                .put("audioBase64", audioBase64)
                .put("mimeType", "audio/wav")
                .put("sampleRate", 16_000)
                .put("clientContext", clientContext.toJson()),
        )
        return data.getJSONObject("data").toAssistantVoiceResult()
    }

    /**
     * Only the status and the entry list are sent. The draft returned from the data object is what
     * this method gives back.
     */
    suspend fun updateAssistantDraft(token: String, draft: AssistantDraft): AssistantDraft {
        val data = request(
            path = "/api/v1/assistant/drafts/${draft.id.encodePathSegment()}",
            method = "PATCH",
            token = token,
            body = JSONObject()
                .put("status", draft.status)
                .put("draft", JSONArray(draft.draft.map { it.toJson() })),
        )
        return data.getJSONObject("data").toAssistantDraft()
    }

    /**
     * Sent with no body, so requestOnce never opens the output stream for this call.
     */
    suspend fun confirmAssistantDraft(token: String, draftId: String): AssistantDraftConfirmResult {
        val data = request(
            path = "/api/v1/assistant/drafts/${draftId.encodePathSegment()}/confirm",
            method = "POST",
            token = token,
        )
        return data.getJSONObject("data").toAssistantDraftConfirmResult()
    }

    suspend fun cancelAssistantDraft(token: String, draftId: String): AssistantDraft {
        val data = request(
            path = "/api/v1/assistant/drafts/${draftId.encodePathSegment()}/cancel",
            method = "POST",
            token = token,
        )
        return data.getJSONObject("data").toAssistantDraft()
    }

    /**
     * The newest published version: versionCode, versionName and apkUrl (possibly relative).
     */
    suspend fun latestAppVersion(): JSONObject = request("/api/v1/app/latest")

    /**
     * Returns the parsed response of the first base URL that answers with 2xx. Every public method
     * depends on it, and it throws when all targets fail or one returns a non-fallback
     * ApiException.
     */
    private suspend fun request(
        path: String,
        method: String = "GET",
        token: String? = null,
        body: JSONObject? = null,
        connectTimeoutMs: Int = 15_000,
        readTimeoutMs: Int = 15_000,
    ): JSONObject = withContext(Dispatchers.IO) {
        // distinct keeps first occurrences in order. For example, ["a","b","a"] becomes ["a","b"],
        // so lastIndex is 1 and only "a" may fall back.
        val targets = baseUrls.distinct()
        var lastError: Throwable? = null
        targets.forEachIndexed { index, baseUrl ->
            val isLast = index == targets.lastIndex
            try {
                // On the first success, return@withContext leaves the whole request, skipping the
                // remaining base URLs.
                return@withContext requestOnce(
                    baseUrl = baseUrl,
                    path = path,
                    method = method,
                    token = token,
                    body = body,
                    connectTimeoutMs = connectTimeoutMs,
                    readTimeoutMs = readTimeoutMs,
                    allowFallback = !isLast,
                )
            } catch (error: Throwable) {
                // Errors that are not ApiException, such as connection failures or timeouts,
                // always continue to the next target. The last such error is kept for the final
                // throw.
                lastError = error
                // On the last target requestOnce receives allowFallback false. An ApiException
                // from it therefore always stops here.
                if (error is ApiException && !error.allowFallback) {
                    throw error
                }
            }
        }
        // Reached only if every target failed with a fallback-allowed or non-API error. An empty
        // URL list also ends here with IllegalStateException.
        throw lastError ?: IllegalStateException("请求失败")
    }

    private fun requestOnce(
        baseUrl: String,
        path: String,
        method: String,
        token: String?,
        body: JSONObject?,
        connectTimeoutMs: Int,
        readTimeoutMs: Int,
        allowFallback: Boolean,
    ): JSONObject {
        // Base URL and path are joined as-is, and every path given here starts with a slash.
        val connection = (URL("$baseUrl$path").openConnection() as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = connectTimeoutMs
            readTimeout = readTimeoutMs
            setRequestProperty("Accept", "application/json")
            setRequestProperty("Content-Type", "application/json; charset=utf-8")
            // A null or blank token leaves out the Authorization header, which is how the login,
            // register and verification-code calls are sent.
            if (!token.isNullOrBlank()) {
                setRequestProperty("Authorization", "Bearer $token")
            }
        }

        // The body must be written before responseCode is read, because reading the code sends the
        // request.
        if (body != null) {
            connection.doOutput = true
            connection.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
        }

        // responseCode throws an IOException on network failure. request treats that as a plain
        // error and tries the next URL.
        val code = connection.responseCode
        // errorStream may be null for some failures. The safe call then yields an empty text.
        val stream = if (code in 200..299) connection.inputStream else connection.errorStream
        val responseText = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
        // A blank or non-JSON body becomes an empty JSONObject. A 2xx reply with non-JSON text
        // therefore returns {}, and callers using getJSONObject then throw.
        val json = responseText.takeIf { it.isNotBlank() }?.let {
            runCatching { JSONObject(it) }.getOrElse { JSONObject() }
        } ?: JSONObject()

        if (code !in 200..299) {
            // The message is chosen in this order: top-level message, then error.message, then a
            // text containing the status code. For example, 404 with {"error":{"message":"x"}}
            // yields "x".
            val message = json.optString("message").ifBlank {
                json.optJSONObject("error")?.optString("message").orEmpty()
            }.ifBlank {
                "请求失败：$code"
            }
            // Only move on to the next base URL when this server looks wrong rather than giving a real API error.
            val pathMismatch = code == 403 || code >= 500 || responseText.isBlank() || json.length() == 0
            // A 404 with {"message":"missing"} makes pathMismatch false and is thrown at once. A
            // 502, a 403, or any error whose body is blank or unparseable can move on when a later
            // target exists.
            throw ApiException(
                message = message,
                statusCode = code,
                allowFallback = allowFallback && pathMismatch,
            )
        }
        return json
    }
}

/*
 * Converts between the server's JSON payloads and the app's domain types: auth sessions, ledger
 * entries and settings, assistant chats, drafts and report cards, and paged lists. Readers are
 * JSONObject extension functions built on opt* lookups with explicit defaults, so missing or
 * mistyped fields become defaults instead of exceptions. Only the fields read with get* are
 * required, and those throw JSONException when absent. Nested arrays go through orEmpty and
 * mapObjects or mapStrings, which treat a missing array as empty and skip elements of the wrong
 * kind. Writers build JSONObjects under the same keys the readers use, and report cards are
 * located by a recursive search over several wrapper shapes before being parsed.
 */
/**
 * Requires both "token" and "user": getString and getJSONObject throw JSONException if either is
 * missing, unlike the lenient readers elsewhere in this file.
 */
internal fun JSONObject.toAuthSession(): AuthSession {
    return AuthSession(
        token = getString("token"),
        user = getJSONObject("user").toUser()
    )
}

/**
 * Every field is optional and missing strings become empty, except avatarText, which falls back to
 * "?" so a placeholder character is always present.
 */
internal fun JSONObject.toUser(): User {
    return User(
        id = optString("id"),
        email = optString("email"),
        name = optString("name"),
        avatarText = optString("avatarText", "?"),
        avatarUrl = optString("avatarUrl")
    )
}

internal fun JSONObject.toLedgerData(): LedgerData {
    // A missing bookkeepingEntries array yields an empty list, and array elements that are not
    // objects are dropped by mapObjects.
    val entries = optJSONArray("bookkeepingEntries").orEmpty()
        .mapObjects { it.toEntry() }
    // Without a settings object every value comes from the AppSettings constructor defaults; with
    // one, each absent key falls back to the literal default written here. For
    // assistantQuickInputs and quickTemplates a null array gives the defaults, but a present
    // array, even an empty one, is normalized and kept. homeDashboardStyle accepts only "classic"
    // or "upgraded", so a stored "dark" reads as "upgraded".
    val settings = optJSONObject("settings")?.let { settingsJson ->
        AppSettings(
            monthlyBudget = settingsJson.optDouble("monthlyBudget", 3000.0),
            plannedBudgetItems = settingsJson.optJSONArray("plannedBudgetItems").orEmpty()
                .mapObjects { it.toPlannedBudgetItem() },
            savingsPlans = settingsJson.optJSONArray("savingsPlans").orEmpty()
                .mapObjects { it.toSavingsPlanItem() },
            categoryBudgets = settingsJson.optJSONArray("categoryBudgets").orEmpty()
                .mapObjects { it.toCategoryBudget() },
            quickSaveNeedsReview = settingsJson.optBoolean("quickSaveNeedsReview", true),
            quickEntryAlwaysUseAi = settingsJson.optBoolean("quickEntryAlwaysUseAi", false),
            notificationEnabled = settingsJson.optBoolean("notificationEnabled", false),
            autoCheckUpdates = settingsJson.optBoolean("autoCheckUpdates", true),
            dailyBudgetCarryoverEnabled = settingsJson.optBoolean("dailyBudgetCarryoverEnabled", true),
            dailyBudgetMin = settingsJson.optDouble("dailyBudgetMin", 0.0),
            dailyBudgetMax = settingsJson.optDouble("dailyBudgetMax", 0.0),
            autoDailyBudgetMax = settingsJson.optBoolean("autoDailyBudgetMax", false),
            assistantQuickInputs = settingsJson.optJSONArray("assistantQuickInputs")
                ?.mapStrings()
                ?.let(::normalizeAssistantQuickInputs)
                ?: defaultAssistantQuickInputs(),
            quickTemplates = settingsJson.optJSONArray("quickTemplates")
                ?.mapObjects { it.toQuickTemplateItem() }
                ?.let(::normalizeQuickTemplates)
                ?: defaultQuickTemplates(),
            homeDashboardVisible = settingsJson.optBoolean("homeDashboardVisible", true),
            homeDashboardStyle = settingsJson.optString("homeDashboardStyle", "upgraded")
                .takeIf { it == "classic" || it == "upgraded" }
                ?: "upgraded",
            homeDashboardRow1Visible = settingsJson.optBoolean("homeDashboardRow1Visible", true),
            homeDashboardRow2Visible = settingsJson.optBoolean("homeDashboardRow2Visible", true),
            homeDashboardRow3Visible = settingsJson.optBoolean("homeDashboardRow3Visible", true),
            homeDailyBudgetCardVisible = settingsJson.optBoolean("homeDailyBudgetCardVisible", true),
            homeSavingCardVisible = settingsJson.optBoolean("homeSavingCardVisible", true)
        )
    } ?: AppSettings()
    return LedgerData(entries = entries, settings = settings)
}

private fun JSONObject.toPlannedBudgetItem(): PlannedBudgetItem {
    // today is read once so the startMonth and dayOfMonth defaults come from the same date;
    // take(7) keeps the yyyy-MM part of the ISO date string.
    val today = LocalDate.now()
    // A blank id gets a fresh random "plan-" id, so parsing the same id-less item twice gives two
    // different ids. intervalMonths is clamped to 1..120, so 0 becomes 1 and 240 becomes 120.
    return PlannedBudgetItem(
        id = optString("id").ifBlank { "plan-${UUID.randomUUID()}" },
        name = optString("name"),
        amount = optDouble("amount", 0.0),
        categoryName = optString("categoryName"),
        kind = optString("kind", "one_time"),
        startMonth = optString("startMonth", today.toString().take(7)),
        dayOfMonth = optInt("dayOfMonth", today.dayOfMonth),
        time = optString("time", "12:00"),
        intervalMonths = optInt("intervalMonths", 1).coerceIn(1, 120),
        months = optInt("months", 1),
        enabled = optBoolean("enabled", true)
    )
}

/**
 * Period counts are floored (totalPeriods at least 1, completedPeriods at least 0), so a stored
 * total of 0 reads as 1. startDate defaults to today's ISO date and a blank id to a random
 * "saving-" id.
 */
private fun JSONObject.toSavingsPlanItem(): SavingsPlanItem {
    return SavingsPlanItem(
        id = optString("id").ifBlank { "saving-${UUID.randomUUID()}" },
        name = optString("name"),
        type = optString("type", "flexible"),
        targetAmount = optDouble("targetAmount", 0.0),
        savedAmount = optDouble("savedAmount", 0.0),
        periodAmount = optDouble("periodAmount", 0.0),
        totalPeriods = optInt("totalPeriods", 1).coerceAtLeast(1),
        completedPeriods = optInt("completedPeriods", 0).coerceAtLeast(0),
        startDate = optString("startDate", LocalDate.now().toString()),
        enabled = optBoolean("enabled", true)
    )
}

private fun JSONObject.toCategoryBudget(): CategoryBudget {
    return CategoryBudget(
        categoryName = optString("categoryName"),
        amount = optDouble("amount", 0.0)
    )
}

/**
 * Blank ids are replaced with a random "template-" id; normalizeQuickTemplates runs on the whole
 * list in toLedgerData, not here.
 */
private fun JSONObject.toQuickTemplateItem(): QuickTemplateItem {
    return QuickTemplateItem(
        id = optString("id").ifBlank { "template-${UUID.randomUUID()}" },
        label = optString("label"),
        amount = optDouble("amount", 0.0),
        category = optString("category")
    )
}

/**
 * Writes the entry fields under keys that toEntry reads back, with tag ids, tag names and warnings
 * as JSON arrays.
 */
private fun BookkeepingEntry.toJson(): JSONObject {
    return JSONObject()
        .put("type", type)
        .put("transactionKind", transactionKind)
        .put("amount", amount)
        .put("item", item)
        .put("categoryId", categoryId)
        .put("categoryName", categoryName)
        .put("date", date)
        .put("time", time)
        .put("note", note)
        .put("rawText", rawText)
        .put("tagIds", JSONArray(tagIds))
        .put("tagNames", JSONArray(tagNames))
        .put("generatedPlanId", generatedPlanId)
        .put("generatedPlanOccurrence", generatedPlanOccurrence)
        .put("locked", locked)
        .put("lockReason", lockReason)
        .put("needsReview", needsReview)
        .put("warnings", JSONArray(warnings))
        .put("confidence", confidence)
        .put("confidenceScore", confidenceScore)
}

/**
 * Keys mirror those read in toLedgerData. Quick inputs and templates are normalized on write as
 * well as on read, so the outgoing lists are already in normalized form.
 */
private fun AppSettings.toJson(): JSONObject {
    return JSONObject()
        .put("monthlyBudget", monthlyBudget)
        .put("plannedBudgetItems", JSONArray(plannedBudgetItems.map { it.toJson() }))
        .put("savingsPlans", JSONArray(savingsPlans.map { it.toJson() }))
        .put("categoryBudgets", JSONArray(categoryBudgets.map { it.toJson() }))
        .put("quickSaveNeedsReview", quickSaveNeedsReview)
        .put("quickEntryAlwaysUseAi", quickEntryAlwaysUseAi)
        .put("notificationEnabled", notificationEnabled)
        .put("autoCheckUpdates", autoCheckUpdates)
        .put("dailyBudgetCarryoverEnabled", dailyBudgetCarryoverEnabled)
        .put("dailyBudgetMin", dailyBudgetMin)
        .put("dailyBudgetMax", dailyBudgetMax)
        .put("autoDailyBudgetMax", autoDailyBudgetMax)
        .put("assistantQuickInputs", JSONArray(normalizeAssistantQuickInputs(assistantQuickInputs)))
        .put("quickTemplates", JSONArray(normalizeQuickTemplates(quickTemplates).map { it.toJson() }))
        .put("homeDashboardVisible", homeDashboardVisible)
        .put("homeDashboardStyle", homeDashboardStyle)
        .put("homeDashboardRow1Visible", homeDashboardRow1Visible)
        .put("homeDashboardRow2Visible", homeDashboardRow2Visible)
        .put("homeDashboardRow3Visible", homeDashboardRow3Visible)
        .put("homeDailyBudgetCardVisible", homeDailyBudgetCardVisible)
        .put("homeSavingCardVisible", homeSavingCardVisible)
}

/**
 * Writes every field that toPlannedBudgetItem reads, including the id, so a reparse keeps the same
 * id instead of generating a new one.
 */
private fun PlannedBudgetItem.toJson(): JSONObject {
    return JSONObject()
        .put("id", id)
        .put("name", name)
        .put("amount", amount)
        .put("categoryName", categoryName)
        .put("kind", kind)
        .put("startMonth", startMonth)
        .put("dayOfMonth", dayOfMonth)
        .put("time", time)
        .put("intervalMonths", intervalMonths)
        .put("months", months)
        .put("enabled", enabled)
}

/**
 * Counterpart of toSavingsPlanItem; writing the id keeps it stable, since the reader only
 * generates one when the id is blank.
 */
private fun SavingsPlanItem.toJson(): JSONObject {
    return JSONObject()
        .put("id", id)
        .put("name", name)
        .put("type", type)
        .put("targetAmount", targetAmount)
        .put("savedAmount", savedAmount)
        .put("periodAmount", periodAmount)
        .put("totalPeriods", totalPeriods)
        .put("completedPeriods", completedPeriods)
        .put("startDate", startDate)
        .put("enabled", enabled)
}

private fun CategoryBudget.toJson(): JSONObject {
    return JSONObject()
        .put("categoryName", categoryName)
        .put("amount", amount)
}

/**
 * Writing the id keeps templates stable across a reparse, because toQuickTemplateItem only invents
 * an id when it is blank.
 */
private fun QuickTemplateItem.toJson(): JSONObject {
    return JSONObject()
        .put("id", id)
        .put("label", label)
        .put("amount", amount)
        .put("category", category)
}

/**
 * Flat serialization of the client context; localParseWarnings becomes a JSON array and the
 * remaining fields are written as plain values.
 */
private fun AssistantClientContext.toJson(): JSONObject {
    return JSONObject()
        .put("darkTheme", darkTheme)
        .put("versionCode", versionCode)
        .put("versionName", versionName)
        .put("forceAiDraft", forceAiDraft)
        .put("localParseCategoryName", localParseCategoryName)
        .put("localParseWarnings", JSONArray(localParseWarnings))
}

/**
 * transactionKind falls back to the entry's own type and then to "expense", so a payload without
 * it still gets a kind that matches its type. confidence defaults to "medium" and confidenceScore
 * to 0.
 */
internal fun JSONObject.toEntry(): BookkeepingEntry {
    return BookkeepingEntry(
        id = optString("id"),
        type = optString("type", "expense"),
        transactionKind = optString("transactionKind", optString("type", "expense")),
        amount = optDouble("amount", 0.0),
        item = optString("item"),
        categoryId = optString("categoryId"),
        categoryName = optString("categoryName"),
        date = optString("date"),
        time = optString("time"),
        note = optString("note"),
        rawText = optString("rawText"),
        tagIds = optJSONArray("tagIds").orEmpty().mapStrings(),
        tagNames = optJSONArray("tagNames").orEmpty().mapStrings(),
        generatedPlanId = optString("generatedPlanId"),
        generatedPlanOccurrence = optString("generatedPlanOccurrence"),
        locked = optBoolean("locked", false),
        lockReason = optString("lockReason"),
        needsReview = optBoolean("needsReview", false),
        warnings = optJSONArray("warnings").orEmpty().mapStrings(),
        confidence = optString("confidence", "medium"),
        confidenceScore = optInt("confidenceScore", 0)
    )
}

internal fun JSONObject.toAssistantSession(): AssistantSession {
    return AssistantSession(
        id = optString("id"),
        title = optString("title"),
        createdAt = optString("createdAt"),
        updatedAt = optString("updatedAt")
    )
}

internal fun JSONObject.toAssistantMessage(): AssistantMessage {
    return AssistantMessage(
        id = optString("id"),
        sessionId = optString("sessionId"),
        role = optString("role"),
        messageType = optString("messageType"),
        content = optString("content"),
        createdAt = optString("createdAt")
    )
}

/**
 * Each draft element is parsed with toEntry, and status defaults to "pending" when absent.
 */
internal fun JSONObject.toAssistantDraft(): AssistantDraft {
    return AssistantDraft(
        id = optString("id"),
        sessionId = optString("sessionId"),
        messageId = optString("messageId"),
        status = optString("status", "pending"),
        draft = optJSONArray("draft").orEmpty().mapObjects { entryJson -> entryJson.toEntry() },
        createdEntryIds = optJSONArray("createdEntryIds").orEmpty().mapStrings(),
        createdAt = optString("createdAt"),
        updatedAt = optString("updatedAt")
    )
}

/**
 * userMessage and assistantMessage are required and throw if missing, while draft is nullable and
 * the three action lists default to empty.
 */
internal fun JSONObject.toAssistantSendResult(): AssistantSendResult {
    return AssistantSendResult(
        userMessage = getJSONObject("userMessage").toAssistantMessage(),
        assistantMessage = getJSONObject("assistantMessage").toAssistantMessage(),
        draft = optJSONObject("draft")?.toAssistantDraft(),
        actions = optJSONArray("actions").orEmpty().mapStrings(),
        clientActions = optJSONArray("clientActions").orEmpty().mapObjects { it.toAssistantClientAction() },
        serverActionResults = optJSONArray("serverActionResults").orEmpty().mapObjects { it.toAssistantServerActionResult() }
    )
}

/**
 * The nested result is required and parsed as a full send result; provider defaults to "vosk" when
 * absent.
 */
internal fun JSONObject.toAssistantVoiceResult(): AssistantVoiceResult {
    return AssistantVoiceResult(
        transcript = optString("transcript"),
        provider = optString("provider", "vosk"),
        result = getJSONObject("result").toAssistantSendResult()
    )
}

private fun JSONObject.toAssistantClientAction(): AssistantClientAction {
    // Arguments are taken from "arguments", then "params", then "payload", and stored as a JSON
    // string, "{}" when none is present; a blank type falls back to "name".
    val args = optJSONObject("arguments") ?: optJSONObject("params") ?: optJSONObject("payload") ?: JSONObject()
    return AssistantClientAction(
        type = optString("type").ifBlank { optString("name") },
        argumentsJson = args.toString()
    )
}

private fun JSONObject.toAssistantServerActionResult(): AssistantServerActionResult {
    val artifacts = optJSONObject("artifacts") ?: JSONObject()
    val artifactType = optString("type")
    // The artifacts object is searched first, passing the result's own type as fallbackType so a
    // card without a type field can still match. Only if that fails is the whole result object
    // searched, with no fallback type.
    val reportCard = artifacts.findAssistantReportCard(artifactType) ?: findAssistantReportCard()
    return AssistantServerActionResult(
        type = optString("type"),
        ok = optBoolean("ok", false),
        status = optString("status"),
        summary = optString("summary"),
        message = optString("message"),
        nextActions = optJSONArray("nextActions").orEmpty().mapStrings(),
        artifactsJson = artifacts.toString(),
        reportCard = reportCard
    )
}

// Searches nested wrapper objects first, then the "display" block, then this object itself.
private fun JSONObject.findAssistantReportCard(fallbackType: String = ""): AssistantReportCard? {
    // Depth-first: the first wrapper key that leads to a valid card wins, so a card under
    // reportCard is returned even when another exists under data. fallbackType is passed down
    // every level unchanged.
    for (key in listOf("reportCard", "report", "card", "data", "payload")) {
        optJSONObject(key)?.findAssistantReportCard(fallbackType)?.let { return it }
    }
    optJSONObject("display")?.let { display ->
        for (key in listOf("reportCard", "report", "card", "data")) {
            display.optJSONObject(key)?.findAssistantReportCard(fallbackType)?.let { return it }
        }
        display.toAssistantReportCardOrNull(fallbackType)?.let { return it }
    }
    // Last resort is this object itself, which gives null unless its resolved type is a known
    // report type.
    return toAssistantReportCardOrNull(fallbackType)
}

private fun JSONObject.toAssistantReportCardOrNull(fallbackType: String = ""): AssistantReportCard? {
    // Type comes from "type", then "reportType", then fallbackType; {"reportType":"weekly_report"}
    // resolves to weekly_report, while an unknown type such as "summary" means the object is not a
    // card.
    val type = optString("type").ifBlank { optString("reportType") }.ifBlank { fallbackType }
    if (type !in assistantReportTypes) return null
    val sections = optJSONArray("sections").orEmpty().mapObjects { it.toAssistantReportSection() }
    // A nested range object is preferred; otherwise the range is assembled from flat rangeLabel,
    // startDate, endDate and unit fields, each empty when missing.
    val range = optJSONObject("range")?.toAssistantReportRange()
        ?: AssistantReportRange(
            label = optString("rangeLabel"),
            startDate = optString("startDate"),
            endDate = optString("endDate"),
            unit = optString("unit")
        )
    // Markdown is the first non-blank of markdownFallback, markdown and display.markdown, or empty
    // if none exists.
    val markdownFallback = optString("markdownFallback")
        .ifBlank { optString("markdown") }
        .ifBlank { optJSONObject("display")?.optString("markdown").orEmpty() }
    // When both title and name are blank, the default title for the report type is used.
    val title = optString("title").ifBlank { optString("name") }.ifBlank { defaultAssistantReportTitle(type) }
    if (title.isBlank() && range.label.isBlank() && range.startDate.isBlank() && sections.isEmpty() && markdownFallback.isBlank()) {
        return null
    }
    // rawJson keeps the full JSON text of the object the card was parsed from.
    return AssistantReportCard(
        type = type,
        title = title,
        range = range,
        generatedAt = optString("generatedAt"),
        sections = sections,
        markdownFallback = markdownFallback,
        rawJson = toString()
    )
}

private fun JSONObject.toAssistantReportRange(): AssistantReportRange {
    return AssistantReportRange(
        label = optString("label"),
        startDate = optString("startDate"),
        endDate = optString("endDate"),
        unit = optString("unit")
    )
}

/**
 * Section title falls back to name and markdown falls back to text; rawJson keeps the section's source
 * JSON.
 */
private fun JSONObject.toAssistantReportSection(): AssistantReportSection {
    return AssistantReportSection(
        type = optString("type"),
        title = optString("title").ifBlank { optString("name") },
        items = optJSONArray("items").orEmpty().mapObjects { it.toAssistantReportItem() },
        actions = optJSONArray("actions").orEmpty().mapObjects { it.toAssistantReportAction() },
        markdown = optString("markdown").ifBlank { optString("text") },
        rawJson = toString()
    )
}

/**
 * The label is the first non-blank of label, name, title, categoryName and item. amount and count
 * stay null when none of their keys exist, which keeps an absent value distinct from 0.
 */
private fun JSONObject.toAssistantReportItem(): AssistantReportItem {
    return AssistantReportItem(
        label = optString("label")
            .ifBlank { optString("name") }
            .ifBlank { optString("title") }
            .ifBlank { optString("categoryName") }
            .ifBlank { optString("item") },
        value = optString("value"),
        amount = optNullableDouble("amount", "total", "sum"),
        count = optNullableInt("count"),
        note = optString("note").ifBlank { optString("description") }.ifBlank { optString("summary") },
        rawJson = toString()
    )
}

private fun JSONObject.toAssistantReportAction(): AssistantReportAction {
    // Arguments use the same arguments, params, payload fallback as client actions, serialized to
    // a string.
    val args = optJSONObject("arguments") ?: optJSONObject("params") ?: optJSONObject("payload") ?: JSONObject()
    return AssistantReportAction(
        type = optString("type").ifBlank { optString("name") },
        label = optString("label").ifBlank { optString("title") },
        target = optString("target"),
        argumentsJson = args.toString()
    )
}

/**
 * Returns the first usable value among the given names. A present key that is neither a finite
 * number nor a numeric string is skipped, so {"amount":"n/a","total":40} yields 40.0. NaN is the
 * optDouble default so that a failed read shows up through isFinite.
 */
private fun JSONObject.optNullableDouble(vararg names: String): Double? {
    for (name in names) {
        if (has(name)) {
            val number = optDouble(name, Double.NaN)
            if (number.isFinite()) return number
            optString(name).toDoubleOrNull()?.let { return it }
        }
    }
    return null
}

/**
 * Only the first present key is consulted: a numeric string such as "7" parses directly, otherwise
 * optInt's coercion applies, giving 3 for "3.9" and 0 for a non-numeric value rather than null.
 */
private fun JSONObject.optNullableInt(vararg names: String): Int? {
    for (name in names) {
        if (has(name)) return optString(name).toIntOrNull() ?: optInt(name)
    }
    return null
}

/**
 * Non-blank default titles exist only for the three report types in assistantReportTypes; any
 * other type maps to an empty string.
 */
private fun defaultAssistantReportTitle(type: String): String {
    return when (type) {
        "daily_report" -> "账本日报"
        "weekly_report" -> "账本周报"
        "monthly_report" -> "账本月报"
        else -> ""
    }
}

/**
 * Gate for toAssistantReportCardOrNull: an object whose resolved type is outside this set is never
 * treated as a report card.
 */
private val assistantReportTypes = setOf("daily_report", "weekly_report", "monthly_report")

/**
 * failedEntries are parsed as full entries, giving the caller the draft items that were not
 * created. failedCount is read on its own and defaults to 0 regardless of that list's length.
 */
internal fun JSONObject.toAssistantDraftConfirmResult(): AssistantDraftConfirmResult {
    return AssistantDraftConfirmResult(
        draftId = optString("draftId"),
        status = optString("status"),
        createdEntryIds = optJSONArray("createdEntryIds").orEmpty().mapStrings(),
        failedCount = optInt("failedCount", 0),
        failedEntries = optJSONArray("failedEntries").orEmpty().mapObjects { it.toEntry() }
    )
}

/**
 * Items sit in "data" and paging values in "meta"; a missing meta gives total 0, limit 20, offset
 * 0 and hasMore false.
 */
internal fun <T> JSONObject.toPagedData(transform: (JSONObject) -> T): PagedData<T> {
    val meta = optJSONObject("meta") ?: JSONObject()
    return PagedData(
        data = optJSONArray("data").orEmpty().mapObjects(transform),
        total = meta.optInt("total", 0),
        limit = meta.optInt("limit", 20),
        offset = meta.optInt("offset", 0),
        hasMore = meta.optBoolean("hasMore", false)
    )
}

/**
 * Lets every reader treat an absent array as an empty one instead of null-checking.
 */
internal fun JSONArray?.orEmpty(): JSONArray = this ?: JSONArray()

/**
 * Blank strings are dropped, so ["a","","b"] becomes [a, b] and positions are not preserved.
 */
private fun JSONArray.mapStrings(): List<String> = (0 until length()).map { optString(it) }.filter { it.isNotBlank() }

/**
 * Elements that are not JSON objects are skipped before transform runs, so [{...}, 5, {...}] maps
 * to two items.
 */
internal fun <T> JSONArray.mapObjects(transform: (JSONObject) -> T): List<T> {
    return (0 until length()).mapNotNull { optJSONObject(it) }.map(transform)
}

/**
 * URLEncoder does form encoding and turns spaces into "+". Replacing "+" with "%20" gives the
 * path-segment form, and a literal plus is already "%2B" by then, so "a b+c" becomes "a%20b%2Bc".
 */
internal fun String.encodePathSegment(): String {
    return URLEncoder.encode(this, Charsets.UTF_8.name()).replace("+", "%20")
}
