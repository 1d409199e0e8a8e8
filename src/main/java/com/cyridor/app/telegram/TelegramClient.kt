/*
 * Wraps one TDLib client in a process-wide singleton that signs the user in, uploads documents to
 * the user's own private chat, searches them and downloads files. initialize creates the client,
 * whose update callback feeds handleUpdate and handleAuthState; these hand the library its
 * parameters and publish each login step on authState, and the UI answers with sendPhoneNumber,
 * sendCode or sendPassword as those states ask. Requests go either through send, which turns any
 * error into AuthState.Error, or through sendAsync, which suspends until the callback delivers the
 * result. Uploads share messageSendDeferred, pendingMessageId and sentMessageId with the update
 * handler, so only one upload is tracked at a time. resetAuth, clientClosed and databaseReset
 * order three steps: closing the old client, deleting its files and starting a new one.
 */
package com.cyridor.app.telegram

import android.content.Context
import android.util.Log
import com.cyridor.app.data.SecurePreferences
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import org.drinkless.tdlib.Client
import org.drinkless.tdlib.TdApi

/**
 * As an object, its state lasts for the whole process and is shared by every caller; fields are
 * written both from the library's callback thread and from IO coroutines.
 */
object TelegramClient {
    private const val TAG = "TelegramClient"
    
    // Telegram API credentials
    private const val API_ID = 0
    private const val API_HASH = "YOUR_API_HASH"
    
    /**
     * Null until initialize, and set back to null on Closed or by resetAuth; every request goes
     * through client?.send, so while it is null, send drops the request and sendAsync answers with
     * a local error.
     */
    private var client: Client? = null
    // Completes when the client made with it reports Closed; a reset deletes the database only then
    private var clientClosed: CompletableDeferred<Unit>? = null
    // A reset's deletion of the database, which a new client waits for before it opens its own
    private var databaseReset: Job? = null
    /**
     * Holds the application context rather than the caller's, because it lives as long as this
     * object.
     */
    private var appContext: Context? = null
    private var pendingResult: CompletableDeferred<TdApi.Object>? = null
    
    /**
     * The SupervisorJob keeps one failing coroutine, such as a delete or a reset, from cancelling
     * the others on the same scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    
    /**
     * Stays Initial through the parameter step, because handleAuthState publishes nothing for
     * WaitTdlibParameters.
     */
    private val _authState = MutableStateFlow<AuthState>(AuthState.Initial)
    val authState: StateFlow<AuthState> = _authState
    
    /**
     * Percent from 0 to 100, written by handleUpdate for any file whose upload is active, not only
     * the tracked one.
     */
    private val _uploadProgress = MutableStateFlow(0)
    val uploadProgress: StateFlow<Int> = _uploadProgress
    
    private val _downloadProgress = MutableStateFlow(0)
    val downloadProgress: StateFlow<Int> = _downloadProgress
    
    // Track upload state
    @Volatile
    var isUploading: Boolean = false
        private set
    
    /**
     * Completed with true or false by handleUpdate, or with false by cancelUpload;
     * sendDocumentToSavedMessages awaits it.
     */
    private var messageSendDeferred: CompletableDeferred<Boolean>? = null
    /**
     * 0 means no message is pending; cancelUpload checks for it.
     */
    private var pendingMessageId: Long = 0L
    // The id the service gave the sent message; pendingMessageId is only its temporary local one
    private var sentMessageId: Long = 0L
    
    /**
     * Error carries a timestamp so that two errors with the same message are usually unequal, and
     * the StateFlow, which drops equal values, still emits the second.
     */
    sealed class AuthState {
        object Initial : AuthState()
        object WaitPhoneNumber : AuthState()
        object WaitCode : AuthState()
        data class WaitPassword(val hint: String) : AuthState()
        object Ready : AuthState()
        object LoggedOut : AuthState()
        data class Error(val message: String, val timestamp: Long = System.currentTimeMillis()) : AuthState()
    }
    
    fun initialize(context: Context) {
        // An existing client is kept unless the state is LoggedOut; then the old reference is
        // dropped and a fresh client is created below.
        if (client != null && _authState.value != AuthState.LoggedOut) return
        if (client != null && _authState.value == AuthState.LoggedOut) {
            client = null
        }
        appContext = context.applicationContext
        
        // Set TDLib log level
        Client.execute(TdApi.SetLogVerbosityLevel(2))
        
        // Each client gets its own deferred; the callback captures it and compares it with
        // clientClosed to tell whether it still belongs to the current client.
        val closed = CompletableDeferred<Unit>()
        clientClosed = closed
        client = Client.create(
            { update ->
                if ((update as? TdApi.UpdateAuthorizationState)?.authorizationState is TdApi.AuthorizationStateClosed) {
                    // Completed before the identity check, so a reset waiting to delete files
                    // still proceeds for a client whose other updates are ignored.
                    closed.complete(Unit)
                }
                // A replaced client's late updates, its Closed among them, must not touch the newer one
                if (clientClosed === closed) handleUpdate(update)
            },
            null,
            null
        )
    }
    
    private fun handleUpdate(update: TdApi.Object) {
        when (update) {
            is TdApi.UpdateAuthorizationState -> {
                handleAuthState(update.authorizationState)
            }
            is TdApi.UpdateFile -> {
                val file = update.file
                // Example: expectedSize 2000000 and uploadedSize 500000 give 500000 * 100 /
                // 2000000 = 25; an expectedSize of 0 means the size is unknown, and the value is
                // then left as it was.
                if (file.remote.isUploadingActive) {
                    val expectedSize = file.expectedSize
                    val uploadedSize = file.remote.uploadedSize
                    if (expectedSize > 0) {
                        _uploadProgress.value = (uploadedSize * 100 / expectedSize).toInt()
                    }
                } else if (file.remote.isUploadingCompleted) {
                    _uploadProgress.value = 100
                }
            }
            is TdApi.UpdateMessageSendSucceeded -> {
                // Updates for other messages are ignored, and if messageSendDeferred is already
                // null, because of a cancel or a failed send, nothing is completed.
                if (update.oldMessageId == pendingMessageId) {
                    Log.d(TAG, "Message send succeeded! oldId=${update.oldMessageId}, newId=${update.message.id}")
                    sentMessageId = update.message.id
                    messageSendDeferred?.complete(true)
                }
            }
            is TdApi.UpdateMessageSendFailed -> {
                if (update.oldMessageId == pendingMessageId) {
                    Log.e(TAG, "Message send failed! error=${update.error.message}")
                    messageSendDeferred?.complete(false)
                }
            }
            else -> {}
        }
    }
    
    private fun handleAuthState(state: TdApi.AuthorizationState) {
        when (state) {
            is TdApi.AuthorizationStateWaitTdlibParameters -> {
                Log.d(TAG, "State: AuthorizationStateWaitTdlibParameters")
                appContext?.let { ctx ->
                    val params = TdApi.SetTdlibParameters().apply {
                        // resetAuth deletes exactly these two directories, so the paths there must
                        // stay the same as here.
                        databaseDirectory = ctx.filesDir.resolve("tdlib").absolutePath
                        filesDirectory = ctx.cacheDir.resolve("tdlib_files").absolutePath
                        useTestDc = false
                        useMessageDatabase = true
                        useSecretChats = false
                        apiId = API_ID
                        apiHash = API_HASH
                        systemLanguageCode = "en"
                        deviceModel = "Android"
                        applicationVersion = "1.0"
                    }
                    // A reset's deletion of the old files finishes before this client opens them
                    val reset = databaseReset
                    // A coroutine is launched so the join can suspend off the library's callback
                    // thread; the job read above is the reset in effect when this client asked for
                    // parameters.
                    scope.launch {
                        reset?.join()
                        send(params)
                    }
                }
            }
            is TdApi.AuthorizationStateWaitPhoneNumber -> {
                Log.d(TAG, "State: WaitPhoneNumber")
                _authState.value = AuthState.WaitPhoneNumber
            }
            is TdApi.AuthorizationStateWaitCode -> {
                Log.d(TAG, "State: WaitCode")
                _authState.value = AuthState.WaitCode
            }
            is TdApi.AuthorizationStateWaitPassword -> {
                Log.d(TAG, "State: WaitPassword (2FA enabled)")
                _authState.value = AuthState.WaitPassword(state.passwordHint)
            }
            is TdApi.AuthorizationStateReady -> {
                Log.d(TAG, "State: Ready (authenticated)")
                // Save login state to prefs before publishing Ready, so the screens that react to
                // Ready already see the user as logged in
                appContext?.let { SecurePreferences.setLoggedIn(it, true) }
                _authState.value = AuthState.Ready
            }
            is TdApi.AuthorizationStateClosed -> {
                Log.d(TAG, "State: Closed")
                // Dropping the client here lets the next initialize create a new one.
                client = null
                _authState.value = AuthState.LoggedOut
                appContext?.let { SecurePreferences.setLoggedIn(it, false) }
            }
            is TdApi.AuthorizationStateClosing -> {
                Log.d(TAG, "State: Closing")
            }
            else -> {
                Log.d(TAG, "State: ${state.javaClass.simpleName}")
            }
        }
    }
    
    fun sendPhoneNumber(phoneNumber: String) {
        // Strip leading + if present
        val cleanNumber = phoneNumber.removePrefix("+")
        Log.d(TAG, "sendPhoneNumber: original=$phoneNumber, cleaned=$cleanNumber")
        
        // Flash calls and missed calls are both turned off in the settings sent with the number.
        val settings = TdApi.PhoneNumberAuthenticationSettings().apply {
            allowFlashCall = false
            allowMissedCall = false
            isCurrentPhoneNumber = false
        }
        send(TdApi.SetAuthenticationPhoneNumber(cleanNumber, settings))
    }
    
    fun sendCode(code: String) {
        Log.d(TAG, "Sending auth code")
        // A wrong code surfaces as AuthState.Error; on success the next step arrives as an
        // authorization update, not through this result.
        client?.send(TdApi.CheckAuthenticationCode(code)) { result ->
            when (result) {
                is TdApi.Error -> {
                    Log.e(TAG, "sendCode error: ${result.code} - ${result.message}")
                    _authState.value = AuthState.Error(result.message)
                }
                else -> {
                    Log.d(TAG, "sendCode result: ${result.javaClass.simpleName}")
                }
            }
        }
    }
    
    fun sendPassword(password: String) {
        send(TdApi.CheckAuthenticationPassword(password))
    }
    
    fun logout() {
        // LoggedOut is published at once, before Closed arrives, so initialize treats the
        // still-set client as replaceable.
        send(TdApi.LogOut())
        _authState.value = AuthState.LoggedOut
    }
    
    /**
     * Reset TDLib authentication state and delete database.
     */
    fun resetAuth() {
        Log.d(TAG, "Resetting auth: closing client and deleting TDLib database")
        
        // First close the client; its files are deleted once it reports Closed
        val closing = clientClosed
        try {
            client?.send(TdApi.Close()) { }
        } catch (e: Exception) {
            Log.e(TAG, "Error closing client during reset: ${e.message}")
        }
        // Cleared at once so initialize can build the next client while this one is still closing;
        // the identity check in the old callback keeps its late updates out.
        client = null
        
        // Delete TDLib database files
        val ctx = appContext
        if (ctx != null) {
            // Stored so the next client's parameter step joins it and does not open files that are
            // still being deleted.
            databaseReset = scope.launch {
                // The closing library still holds its files until it reports Closed
                closing?.await()
                val tdlibDir = ctx.filesDir.resolve("tdlib")
                val tdlibFilesDir = ctx.cacheDir.resolve("tdlib_files")
                try {
                    tdlibDir.deleteRecursively()
                    tdlibFilesDir.deleteRecursively()
                    Log.d(TAG, "TDLib database deleted successfully")
                } catch (e: Exception) {
                    Log.e(TAG, "Error deleting TDLib database: ${e.message}")
                }
            }
        }
        
        // Published at once, before any new client exists, so the UI can show phone entry straight
        // away.
        _authState.value = AuthState.WaitPhoneNumber
    }
    
    /**
     * Returns 0 on any failure, which every caller checks; each call makes two round trips, GetMe
     * and then CreatePrivateChat with the user's own id.
     */
    suspend fun getSavedMessagesChatId(): Long {
        // First get our user ID
        val me = sendAsync(TdApi.GetMe())
        if (me !is TdApi.User) {
            Log.e(TAG, "GetMe failed: ${me.javaClass.simpleName}")
            if (me is TdApi.Error) Log.e(TAG, "Error: ${me.code} - ${me.message}")
            return 0
        }
        
        val chat = sendAsync(TdApi.CreatePrivateChat(me.id, false))
        return when (chat) {
            is TdApi.Chat -> {
                Log.d(TAG, "Saved Messages chat_id: ${chat.id}")
                chat.id
            }
            else -> {
                Log.e(TAG, "Failed to create private chat: ${chat.javaClass.simpleName}")
                if (chat is TdApi.Error) Log.e(TAG, "Error: ${chat.code} - ${chat.message}")
                0
            }
        }
    }
    
    /**
     * Returns the service-assigned message id on success and -1 on any failure, after suspending
     * until the upload ends, fails or is cancelled.
     */
    suspend fun sendDocumentToSavedMessages(filePath: String, caption: String): Long {
        val chatId = getSavedMessagesChatId()
        if (chatId == 0L) {
            Log.e(TAG, "Cannot send: chatId is 0")
            return -1
        }
        
        Log.d(TAG, "Sending document to chatId=$chatId, file=$filePath")
        _uploadProgress.value = 0
        isUploading = true
        
        val inputFile = TdApi.InputFileLocal(filePath)
        
        val inputContent = TdApi.InputMessageDocument(
            inputFile,
            null,
            false,  // disableContentTypeDetection
            TdApi.FormattedText(caption, emptyArray())
        )
        
        // Create deferred to wait for upload completion
        messageSendDeferred = CompletableDeferred()
        
        // If there is no client, the elvis branch completes the result with a local error, which
        // takes the failure path below.
        val sendResult = CompletableDeferred<TdApi.Object>().also { result ->
            client?.send(TdApi.SendMessage().apply {
                this.chatId = chatId
                inputMessageContent = inputContent
            }) {
                // Recorded on the client's thread, before it hands on this message's send update
                if (it is TdApi.Message) pendingMessageId = it.id
                result.complete(it)
            } ?: result.complete(TdApi.Error(0, "Client not initialized"))
        }.await()
        
        // A SendMessage error ends the upload at once; the deferred and flag are cleared so the
        // next upload starts clean.
        val localId = when (sendResult) {
            is TdApi.Message -> sendResult.id
            else -> {
                Log.e(TAG, "SendMessage failed: ${sendResult.javaClass.simpleName}")
                if (sendResult is TdApi.Error) {
                    Log.e(TAG, "Error: ${sendResult.code} - ${sendResult.message}")
                }
                messageSendDeferred = null
                isUploading = false
                return -1
            }
        }
        
        // Track this message ID for the completion update
        pendingMessageId = localId
        Log.d(TAG, "Message queued with localId=$localId, waiting for send completion...")
        
        // Wait for UpdateMessageSendSucceeded which indicates upload complete
        val uploadSuccess = messageSendDeferred?.await() ?: false
        messageSendDeferred = null
        isUploading = false
        
        if (uploadSuccess) {
            Log.d(TAG, "Document uploaded and sent successfully!")
            // Return the message ID the service gave it, from the succeeded update
            return sentMessageId
        } else {
            Log.e(TAG, "Document send failed")
            return -1
        }
    }
    
    /**
     * Cancel current upload and delete pending message
     */
    fun cancelUpload() {
        // Completing the deferred with false wakes a waiting sendDocumentToSavedMessages, which
        // then returns -1.
        Log.d(TAG, "Cancelling upload, pendingMessageId=$pendingMessageId")
        isUploading = false
        messageSendDeferred?.complete(false)
        messageSendDeferred = null
        
        // Remove the pending message if we have its ID
        if (pendingMessageId != 0L) {
            // The delete runs asynchronously on the IO scope, and pendingMessageId is reset only
            // after the attempt, unless a newer upload has set its own. A failure there does not
            // cancel the scope, because the scope uses a SupervisorJob.
            val messageId = pendingMessageId
            // Looks up the chat id again because the delete needs it; if that lookup fails, no
            // delete is sent.
            scope.launch {
                val chatId = getSavedMessagesChatId()
                if (chatId != 0L) {
                    // revoke=true deletes for all participants
                    sendAsync(TdApi.DeleteMessages(
                        chatId,
                        longArrayOf(messageId),
                        true  // revoke = true (delete for all)
                    ))
                }
                if (pendingMessageId == messageId) pendingMessageId = 0L
            }
        }
        
        // Progress is zeroed here, but a late UpdateFile for the file can still set it again.
        _uploadProgress.value = 0
    }
    
    /**
     * Collects every document message matching the query in pages of 50, starting from
     * fromMessageId, where 0 means the newest message.
     */
    suspend fun searchSavedMessages(query: String, fromMessageId: Long = 0): List<TdApi.Message> {
        val chatId = getSavedMessagesChatId()
        if (chatId == 0L) return emptyList()
        
        val allMessages = mutableListOf<TdApi.Message>()
        var nextFromMessageId = fromMessageId
        
        // Loop to fetch all pages
        while (true) {
            val result = sendAsync(TdApi.SearchChatMessages().apply {
                this.chatId = chatId
                this.query = query
                this.fromMessageId = nextFromMessageId
                offset = 0
                limit = 50
                filter = TdApi.SearchMessagesFilterDocument()
            })
            
            when (result) {
                is TdApi.FoundChatMessages -> {
                    if (result.messages.isEmpty()) {
                        break // No more results
                    }
                    allMessages.addAll(result.messages)
                    val lastMsg = result.messages.last()
                    // The next request starts from the last message of this page; the loop ends on
                    // an empty page, on a next offset of 0, or on a failed request.
                    nextFromMessageId = lastMsg.id
                    
                    // A page may hold fewer than 50 though more follow; 0 as the next offset is the end
                    if (result.nextFromMessageId == 0L) {
                        break
                    }
                }
                else -> {
                    Log.e(TAG, "searchSavedMessages failed: ${result.javaClass.simpleName}")
                    if (result is TdApi.Error) {
                        Log.e(TAG, "Error: ${result.code} - ${result.message}")
                    }
                    break // Return what we have so far
                }
            }
        }
        
        return allMessages
    }
    
    suspend fun downloadFile(fileId: Int): String? {
        _downloadProgress.value = 0
        
        // Because of synchronous = false the call returns while the download runs, so completion
        // is found by polling below; priority 32 is the highest the library accepts.
        val downloadResult = sendAsync(TdApi.DownloadFile().apply {
            this.fileId = fileId
            priority = 32
            synchronous = false
        })
        
        if (downloadResult is TdApi.Error) {
            Log.e(TAG, "Download start failed: ${downloadResult.code} - ${downloadResult.message}")
            return null
        }
        
        // Use get_file to check status
        while (true) {
            // Polls every 200 ms; for example, expectedSize 1000 and downloadedSize 250 set the
            // progress to 25.
            val fileResult = sendAsync(TdApi.GetFile(fileId))
            when (fileResult) {
                is TdApi.File -> {
                    val expected = fileResult.expectedSize
                    val downloaded = fileResult.local.downloadedSize
                    if (expected > 0) {
                        _downloadProgress.value = (downloaded * 100 / expected).toInt()
                    }
                    
                    if (fileResult.local.isDownloadingCompleted) {
                        _downloadProgress.value = 100
                        Log.d(TAG, "File downloaded: ${fileResult.local.path}")
                        return fileResult.local.path
                    }
                    
                    // A file that is neither downloading nor complete has stopped, through a
                    // cancel or a failure, so null is returned instead of polling forever.
                    if (!fileResult.local.isDownloadingActive && !fileResult.local.isDownloadingCompleted) {
                        Log.e(TAG, "Download stopped unexpectedly")
                        return null
                    }
                }
                is TdApi.Error -> {
                    Log.e(TAG, "Download check failed: ${fileResult.code} - ${fileResult.message}")
                    return null
                }
                else -> {}
            }
            delay(200)
        }
    }
    
    /**
     * Used for login steps and logout; any error, even from a non-login request, replaces
     * authState with an Error.
     */
    private fun send(function: TdApi.Function<*>) {
        client?.send(function) { result ->
            when (result) {
                is TdApi.Error -> {
                    Log.e(TAG, "TDLib error: ${result.code} - ${result.message}")
                    _authState.value = AuthState.Error(result.message)
                }
                else -> {
                    Log.d(TAG, "TDLib result: ${result.javaClass.simpleName}")
                }
            }
        }
    }
    
    /**
     * Turns the callback into a suspending call that returns the raw result, Error included; with
     * no client it returns Error(0, "Client not initialized") at once.
     */
    suspend fun sendAsync(function: TdApi.Function<*>): TdApi.Object {
        val deferred = CompletableDeferred<TdApi.Object>()
        client?.send(function) { result ->
            deferred.complete(result)
        } ?: deferred.complete(TdApi.Error(0, "Client not initialized"))
        return deferred.await()
    }
    
    /**
     * True from initialize until Closed or resetAuth clears the client.
     */
    fun isInitialized(): Boolean = client != null
}
