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
