/*
 * Wraps native meeting, recording, chat and account requests in Kotlin callbacks, suspend
 * functions and a polling Flow, behind one shared instance. Each public method builds a
 * MeetingHandlerCallback that overrides only the hook for its request and forwards the results to
 * the caller's lambda. The account and the personal meeting room are cached in mutable fields:
 * successful account fetches and updates refill the account, and meeting fetches that ask for
 * caching refill the room. getPersonalMeeting and fetchMeetings run on a main-dispatcher scope so
 * they can first await the account and the room before answering.
 */
package cz.dorvezo.softphone.chime.handler

import cz.dorvezo.ali.AndroidUtil
import cz.dorvezo.ali.JNI
import cz.dorvezo.softphone.chime.data.ChimeAccount
import cz.dorvezo.softphone.chime.data.ChimeChatMessage
import cz.dorvezo.softphone.chime.data.ChimeJoinMeetingInfo
import cz.dorvezo.softphone.chime.data.ChimeMeetingAttempt
import cz.dorvezo.softphone.chime.data.ChimeMeetingAttendee
import cz.dorvezo.softphone.chime.data.ChimeMeetingRoom
import cz.dorvezo.softphone.chime.data.ChimeRecording
import cz.dorvezo.softphone.chime.data.FieldChange
import cz.dorvezo.softphone.chime.data.PageInfo
import cz.dorvezo.softphone.chime.data.RecordingStatus
import cz.dorvezo.softphone.chime.data.StatusInfo
import cz.dorvezo.softphone.chime.handler.callback.MeetingHandlerCallback
import recording.RecordingInfo
import java.io.File
import java.net.HttpURLConnection
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.launch
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

/**
 * The private constructor plus InstanceHolder make instance the only way to reach the handler, so
 * the cached account and room are shared by every caller.
 */
class ChimeMeetingHandler private constructor() {

    /**
     * Coroutines started here by getPersonalMeeting and fetchMeetings run on the main dispatcher.
     * The suspend helpers they call resume them from the native callbacks.
     */
    private val scope = CoroutineScope(Dispatchers.Main)

    /**
     * Cached account. It is written only on success by getAccountAsync and updateAccountAsync. A
     * failed fetch leaves the previous value in place.
     */
    private var account: ChimeAccount? = null
    /**
     * Cached personal meeting room. fetchMeeting writes it on success when cacheRoom is true,
     * which is how awaitMeeting always calls it; fetchMeetings also writes it. getPersonalMeeting
     * and fetchMeetings read it.
     */
    private var room: ChimeMeetingRoom? = null
    companion object {
        val instance: ChimeMeetingHandler by lazy { InstanceHolder.instance }
    }

    private object InstanceHolder {
        val instance = ChimeMeetingHandler()
    }

    /**
     * Each native entry point below takes a MeetingHandlerCallback and reports its result through
     * one of that callback's override hooks. The Int result is ignored by every wrapper except
     * joinMeetingWithPassword.
     */
    @JNI
    private external fun startRecording(
        meetingId: Long,
        callback: MeetingHandlerCallback
    ): Int

    @JNI
    private external fun stopRecording(
        meetingId: Long,
        callback: MeetingHandlerCallback
    ): Int

    @JNI
    private external fun getRecordingStatus(
        meetingId: Long,
        callback: MeetingHandlerCallback
    ): Int

    @JNI
    private external fun getMeeting(
        meetingId: Long,
        callback: MeetingHandlerCallback
    ): Int

    @JNI
    private external fun joinMeeting(
        meetingId: Long,
        password: String,
        callback: MeetingHandlerCallback
    ): Int

    @JNI
    private external fun terminateMeeting(
        meetingId: Long,
        callback: MeetingHandlerCallback
    ): Int

    /**
     * page and size are Ints. The Kotlin wrappers receive a Long page and narrow it with toInt(),
     * so values above Int.MAX_VALUE wrap around.
     */
    @JNI
    private external fun getMeetings(
        callback: MeetingHandlerCallback,
        page: Int,
        size: Int
    ): Int

    @JNI
    private external fun kickAttendee(
        attendeeId: String,
        meetingId: Long,
        callback: MeetingHandlerCallback
    ): Int

    @JNI
    private external fun getJoinAttempts(
        callback: MeetingHandlerCallback,
        page: Int,
        size: Int
    ): Int

    @JNI
    private external fun getAccount(callback: MeetingHandlerCallback): Int

    @JNI
    private external fun updateAccount(
        accountId: String,
        fieldChanges: Array<FieldChange>,
        version: Long,
        callback: MeetingHandlerCallback
    ): Int

    @JNI
    private external fun updateMeeting(
        meetingId: Long,
        fieldChanges: Array<FieldChange>,
        version: Long,
        callback: MeetingHandlerCallback
    ): Int

    private external fun updateMeeting(
        meetingRoom: ChimeMeetingRoom,
        callback: MeetingHandlerCallback
    ): Int

    @JNI
    private external fun createMeeting(
        meetingRoom: ChimeMeetingRoom,
        callback: MeetingHandlerCallback
    ): Int

    @JNI
    private external fun deleteMeeting(
        meetingId: Long,
        callback: MeetingHandlerCallback
    ): Int

    @JNI
    private external fun getChatMessages(
        meetingId: Long,
        callback: MeetingHandlerCallback,
        pageStart: String,
        notBefore: String,
        size: Int
    ): Int

    @JNI
    private external fun getRecordings(
        callback: MeetingHandlerCallback,
        page: Int,
        size: Int
    ): Int

    @JNI
    private external fun downloadRecording(
        url: String,
        path: File,
        callback: MeetingHandlerCallback
    ): Int

    @JNI
    private external fun saveMessageOnBackend(
        meetingId: Long,
        message: String,
        callback: MeetingHandlerCallback
    ): Int

    @JNI
    private external fun assignModerator(
        meetingId: Long,
        cloudUsername: String,
        callback: MeetingHandlerCallback
    ): Int

    @JNI
    private external fun assignPstnPin(
        meetingId: Long,
        callback: MeetingHandlerCallback
    ): Int

    @JNI
    private external fun deletePstnPin(
        meetingId: Long,
        callback: MeetingHandlerCallback
    ): Int

    @JNI
    private external fun getAttendees(
        meetingId: String,
        attendeeIds: Array<String>,
        callback: MeetingHandlerCallback
    ): Int

    /**
     * This is the only public native function, and it can be called directly by users of the
     * handler.
     */
    @JNI
    external fun cancelRequest(requestId: Int): Boolean

    /**
     * Requests up to 10 chat messages starting at nextPageStart. On success it passes the returned
     * pageStart forward together with the caller's lastMessageTime and isFirstTime, both
     * unchanged, so the caller can chain the next page. On failure only error is called.
     */
    private fun loadChatMessages(
        meetingId: Long,
        nextPageStart: String = "",
        lastMessageTime: String = "",
        isFirstTime: Boolean = false,
        success: (Array<ChimeChatMessage>, String, String, Boolean) -> Unit,
        error: (StatusInfo) -> Unit
    ): Unit {
        getChatMessages(meetingId, object : MeetingHandlerCallback {
            override fun onGetMessages(
                messages: Array<ChimeChatMessage>,
                pageStart: String,
                info: StatusInfo
            ): Unit {
                if (info.success) {
                    success(messages, pageStart, lastMessageTime, isFirstTime)
                    return
                }
                error.invoke(info)
            }
        }, nextPageStart, lastMessageTime, 10)
    }

    /**
     * Always sends an empty lastMessageTime and isFirstTime = false, so it only continues paging
     * from a pageStart returned by an earlier call.
     */
    fun fetchNextChatMessages(
        meetingId: Long,
        nextPageStart: String,
        success: (Array<ChimeChatMessage>, String, String, Boolean) -> Unit,
        error: (StatusInfo) -> Unit
    ): Unit = loadChatMessages(meetingId, nextPageStart, "", false, success, error)

    /**
     * Pairs a result with its StatusInfo, so suspend functions can return both values from one
     * callback.
     */
    class Response<T>(val data: T, val info: StatusInfo)

    /**
     * Loads the account first if it is missing, then answers from the cached room, or else fetches
     * the personal meeting by the account's personalMeetingId, which also caches it. If the
     * account is still null after awaiting, for example because the fetch failed, function is
     * never called.
     */
    fun getPersonalMeeting(function: (ChimeMeetingRoom, StatusInfo) -> Unit) {
        scope.launch {
            if (account == null) {
                awaitAccount()
            }
            val currentRoom = room
            if (currentRoom != null) {
                function(currentRoom, StatusInfo(true))
            } else {
                account?.let { currentAccount ->
                    val response = awaitMeeting(currentAccount.personalMeetingId)
                    function(response.data, response.info)
                }
            }
        }
    }

    /**
     * A thin adapter that observeRecordingStatus uses to turn the native recording-status callback
     * into a lambda.
     */
    private fun loadRecordingStatus(
        meetingId: Long,
        function: (StatusInfo, RecordingStatus, String) -> Unit
    ): Unit {
        getRecordingStatus(meetingId, object : MeetingHandlerCallback {
            override fun onGetRecordingStatus(
                info: StatusInfo,
                recordingStatus: RecordingStatus,
                createdBy: String
            ): Unit = function(info, recordingStatus, createdBy)
        })
    }

    /**
     * Fetches one page of 10 recordings. The default page is 0.
     */
    fun listRecordings(
        page: Long = 0L,
        function: (Array<ChimeRecording>, PageInfo, StatusInfo) -> Unit
    ): Unit {
        getRecordings(object : MeetingHandlerCallback {
            override fun onGetRecordings(
                recordings: Array<ChimeRecording>,
                pageInfo: PageInfo,
                info: StatusInfo
            ): Unit = function(recordings, pageInfo, info)
        }, page.toInt(), 10)
    }

    /**
     * Returns the native joinMeeting result directly to the caller. The other wrappers discard
     * that value.
     */
    fun joinMeetingWithPassword(
        meetingId: Long,
        password: String,
        function: (ChimeJoinMeetingInfo, ChimeMeetingRoom, Array<ChimeMeetingAttendee>, StatusInfo) -> Unit
    ): Int {
        return joinMeeting(meetingId, password, object : MeetingHandlerCallback {
            override fun onJoinMeeting(
                meetingInfo: ChimeJoinMeetingInfo,
                meetingRoom: ChimeMeetingRoom,
                meetingAttendees: Array<ChimeMeetingAttendee>,
                statusInfo: StatusInfo
            ): Unit = function(meetingInfo, meetingRoom, meetingAttendees, statusInfo)
        })
    }

    fun removeAttendee(
        attendeeId: String,
        meetingId: Long,
        function: (StatusInfo) -> Unit
    ): Unit {
        kickAttendee(attendeeId, meetingId, object : MeetingHandlerCallback {
            override fun onKickAttendee(info: StatusInfo): Unit = function.invoke(info)
        })
    }

    /**
     * Passes null as the room, so listeners receive no personal room here. Only fetchMeetings
     * supplies one.
     */
    fun listMeetings(
        page: Long,
        function: (Array<ChimeMeetingRoom>, ChimeMeetingRoom?, PageInfo, StatusInfo) -> Unit
    ): Unit = loadMeetingsPage(page, null, function)

    /**
     * Polls the recording status attempts times and emits one Response per poll. It sleeps timeOut
     * milliseconds after every emission, including the last one. For example, attempts = 3 and
     * timeOut = 2000 give three emissions and 6000 ms of delay in total. When attempts is 0 or
     * negative the range is empty, and the flow completes without emitting anything.
     */
    fun observeRecordingStatus(
        meetingId: Long,
        timeOut: Long,
        attempts: Int
    ): Flow<Response<RecordingInfo>> = flow {
        for (i in 1..attempts) {
            // Suspends the flow until the native callback arrives, so the polls never overlap. The
            // createdBy string becomes the first RecordingInfo argument.
            val response = suspendCoroutine<Response<RecordingInfo>> { continuation ->
                loadRecordingStatus(meetingId) { info, status, userId ->
                    continuation.resume(Response(RecordingInfo(userId, false, status), info))
                }
            }
            emit(response)
            delay(timeOut)
        }
    }

    fun saveMessage(
        meetingId: Long,
        message: String,
        function: (String, StatusInfo) -> Unit
    ): Unit {
        saveMessageOnBackend(meetingId, message, object : MeetingHandlerCallback {
            override fun onMessageSaveResult(
                messageId: String,
                info: StatusInfo
            ): Unit = function(messageId, info)
        })
    }

    fun beginRecording(meetingId: Long, function: (StatusInfo, RecordingStatus, String) -> Unit) {
        startRecording(meetingId, object : MeetingHandlerCallback {
            override fun onStartRecording(
                info: StatusInfo,
                recordingStatus: RecordingStatus,
                createdBy: String
            ) = function(info, recordingStatus, createdBy)
        })
    }

    fun stopRecordingAsync(meetingId: Long, function: (StatusInfo) -> Unit) {
        stopRecording(meetingId, object : MeetingHandlerCallback {
            override fun onStopRecording(info: StatusInfo) {
                function.invoke(info)
            }
        })
    }

    fun terminateMeetingAsync(meetingId: Long, function: (StatusInfo) -> Unit) {
        terminateMeeting(meetingId, object : MeetingHandlerCallback {
            override fun onTerminateMeeting(info: StatusInfo) {
                function.invoke(info)
            }
        })
    }

    /**
     * Replaces the cached account only when the update succeeded. The caller's function receives
     * the returned account in either case.
     */
    fun updateAccountAsync(
        accountId: String,
        fieldChanges: Array<FieldChange>,
        version: Long,
        function: (ChimeAccount, StatusInfo) -> Unit
    ) {
        updateAccount(
            accountId,
            fieldChanges,
            version,
            object : MeetingHandlerCallback {
                override fun onUpdateAccount(chimeAccount: ChimeAccount, info: StatusInfo) {
                    if (info.success) {
                        account = chimeAccount
                    }
                    function(chimeAccount, info)
                }
            })
    }

    /**
     * The suspend form of updateAccountAsync. It therefore also refreshes the cached account on
     * success.
     */
    suspend fun awaitAccountUpdate(
        accountId: String,
        fieldChanges: Array<FieldChange>,
        version: Long
    ): Response<ChimeAccount> = suspendCoroutine { cont ->
        updateAccountAsync(accountId, fieldChanges, version) { chimeAccount, info ->
            cont.resume(Response(chimeAccount, info))
        }
    }

    /**
     * Uses getAccountAsync(false), so it resumes immediately with StatusInfo(true) if an account
     * is already cached, and goes to the native code only otherwise.
     */
    suspend fun awaitAccount(): Response<ChimeAccount> = suspendCoroutine { cont ->
        getAccountAsync(false) { chimeAccount, info ->
            cont.resume(Response(chimeAccount, info))
        }
    }

    /**
     * Converts attendeeIds to an array for the native call. The meetingId here is a String, unlike
     * the Long ids used elsewhere.
     */
    suspend fun awaitAttendees(
        meetingId: String,
        attendeeIds: Collection<String>
    ): Response<Array<ChimeMeetingAttendee>> = suspendCoroutine { cont ->
        getAttendees(meetingId, attendeeIds.toTypedArray(), object : MeetingHandlerCallback {
            override fun onGetAttendees(
                attendees: Array<ChimeMeetingAttendee>,
                info: StatusInfo
            ): Unit = cont.resume(Response(attendees, info))
        })
    }

    /**
     * Fetches one page of 10 join attempts, with the same Long-to-Int page narrowing as the other
     * list calls.
     */
    fun fetchJoinAttempts(
        page: Long = 0L,
        function: (Array<ChimeMeetingAttempt>, PageInfo, StatusInfo) -> Unit
    ): Unit {
        getJoinAttempts(object : MeetingHandlerCallback {
            override fun onGetJoinAttempts(
                joinAttempts: Array<ChimeMeetingAttempt>,
                pageInfo: PageInfo,
                info: StatusInfo
            ): Unit = function(joinAttempts, pageInfo, info)
        }, page.toInt(), 10)
    }

    /**
     * With cacheRoom false, the room cache is left alone. updateMeetingWithRetry relies on this
     * when it reloads a meeting only to read its version.
     */
    fun fetchMeeting(
        meetingId: Long,
        cacheRoom: Boolean = false,
        function: (ChimeMeetingRoom, StatusInfo) -> Unit
    ): Unit {
        getMeeting(meetingId, object : MeetingHandlerCallback {
            override fun onGetMeeting(meetingRoom: ChimeMeetingRoom, info: StatusInfo) {
                if (info.success && cacheRoom) {
                    room = meetingRoom
                }
                function(meetingRoom, info)
            }
        })
    }

    /**
     * Always passes cacheRoom = true, so a successful fetch also becomes the cached personal room.
     */
    suspend fun awaitMeeting(meetingId: Long): Response<ChimeMeetingRoom> =
        suspendCoroutine { cont ->
            fetchMeeting(meetingId, true) { meetingRoom: ChimeMeetingRoom, info: StatusInfo ->
                cont.resume(Response(meetingRoom, info))
            }
        }

    /**
     * Always loads page 0. It first ensures an account exists and then chooses the room to pass
     * along: the cached room if there is one, otherwise the freshly fetched personal meeting.
     */
    fun fetchMeetings(function: (Array<ChimeMeetingRoom>, ChimeMeetingRoom?, PageInfo, StatusInfo) -> Unit) {
        scope.launch {
            if (account == null) {
                awaitAccount()
            }
            val currentRoom = room
            if (currentRoom != null) {
                loadMeetingsPage(0L, currentRoom, function)
                return@launch
            }
            // Reached when the account could not be loaded. The meetings page is still requested,
            // with the room field as it currently stands.
            val currentAccount = account
            if (currentAccount == null) {
                loadMeetingsPage(0L, room, function)
                return@launch
            }
            // awaitMeeting already caches the room on success. The assignment below repeats that
            // before the page request reads the field.
            val response = awaitMeeting(currentAccount.personalMeetingId)
            if (response.info.success) {
                room = response.data
            }
            loadMeetingsPage(0L, room, function)
        }
    }

    /**
     * The room parameter shadows the field. It is captured when the request is made and handed
     * back unchanged next to the 10-item page.
     */
    private fun loadMeetingsPage(
        page: Long = 0L,
        room: ChimeMeetingRoom? = null,
        function: (Array<ChimeMeetingRoom>, ChimeMeetingRoom?, PageInfo, StatusInfo) -> Unit
    ): Unit {
        getMeetings(object : MeetingHandlerCallback {
            override fun onGetMeetings(
                meetingRooms: Array<ChimeMeetingRoom>,
                pageInfo: PageInfo,
                info: StatusInfo
            ) {
                function(meetingRooms, room, pageInfo, info)
            }
        }, page.toInt(), 10)
    }

    fun assignModeratorTo(
        meetingId: Long,
        cloudUsername: String,
        function: (ChimeMeetingRoom, StatusInfo) -> Unit
    ): Unit {
        assignModerator(meetingId, cloudUsername, object : MeetingHandlerCallback {
            override fun onAssignModerator(meetingRoom: ChimeMeetingRoom, info: StatusInfo) =
                function(meetingRoom, info)
        })
    }

    fun assignPstnPinTo(meetingId: Long, function: (ChimeMeetingRoom, StatusInfo) -> Unit): Unit {
        assignPstnPin(meetingId, object : MeetingHandlerCallback {
            override fun onAssignPstnPin(meetingRoom: ChimeMeetingRoom, info: StatusInfo) =
                function(meetingRoom, info)
        })
    }

    fun createMeetingFor(room: ChimeMeetingRoom, function: (ChimeMeetingRoom, StatusInfo) -> Unit) {
        createMeeting(room, object : MeetingHandlerCallback {
            override fun onCreateMeeting(meetingRoom: ChimeMeetingRoom, info: StatusInfo) =
                function(meetingRoom, info)
        })
    }

    fun deleteMeetingAsync(meetingId: Long, function: (StatusInfo) -> Unit): Unit {
        deleteMeeting(meetingId, object : MeetingHandlerCallback {
            override fun onDeleteMeeting(info: StatusInfo) {
                function.invoke(info)
            }
        })
    }

    fun deletePstnPinAsync(meetingId: Long, function: (ChimeMeetingRoom, StatusInfo) -> Unit): Unit {
        deletePstnPin(meetingId, object : MeetingHandlerCallback {
            override fun onDeletePstnPin(meetingRoom: ChimeMeetingRoom, info: StatusInfo) =
                function(meetingRoom, info)
        })
    }

    /**
     * Routes two hooks of the same callback: progress may fire repeatedly with the total and
     * downloaded byte counts, and function receives the final status.
     */
    fun downloadRecordingTo(
        url: String,
        path: File,
        function: (StatusInfo) -> Unit,
        progress: (Long, Long) -> Unit
    ): Unit {
        downloadRecording(
            url,
            path,
            object : MeetingHandlerCallback {
                override fun onDownloadComplete(info: StatusInfo) {
                    function.invoke(info)
                }

                override fun onDownloadProgress(totalBytes: Long, downloadedBytes: Long) =
                    progress(totalBytes, downloadedBytes)
            })
    }

    /**
     * With forceFetch false and an account cached, it calls function synchronously with
     * StatusInfo(true). Otherwise it queries the native side, caches the account on success, and
     * forwards both results whatever the outcome.
     */
    fun getAccountAsync(forceFetch: Boolean = false, function: (ChimeAccount, StatusInfo) -> Unit) {
        val currentAccount = if (!forceFetch) account else null
        if (currentAccount != null) {
            function(currentAccount, StatusInfo(true))
        } else {
            getAccount(object : MeetingHandlerCallback {
                override fun onGetAccount(chimeAccount: ChimeAccount, info: StatusInfo) {
                    if (info.success) {
                        account = chimeAccount
                    }
                    function(chimeAccount, info)
                }
            })
        }
    }

    /**
     * Updates meeting fields under an optimistic version number and retries automatically after a
     * version conflict. errorResId only replaces the message when the reload that follows a
     * conflict fails. Pass -1 to keep the reload's own status.
     */
    fun updateMeetingWithRetry(
        meetingId: Long,
        fieldChanges: Array<FieldChange>,
        version: Long,
        errorResId: Int,
        error: ((StatusInfo) -> Unit)?,
        function: (ChimeMeetingRoom) -> Unit
    ): Unit {
        updateMeeting(
            meetingId,
            fieldChanges,
            version,
            object : MeetingHandlerCallback {
                override fun onUpdateMeeting(meetingRoom: ChimeMeetingRoom, info: StatusInfo) {
                    when {
                        info.success -> {
                            function.invoke(meetingRoom)
                        }

                        else -> {
                            // A 409 conflict reloads the meeting and retries with its current version
                            val code = info.errorCode.toIntOrNull()
                            if (code != HttpURLConnection.HTTP_CONFLICT) {
                                error?.invoke(info)
                            } else {
                                // Reloads the meeting without caching it and retries with the
                                // server's current version. For example, version 5 is rejected
                                // with "409", the reload returns version 7, and the update is sent
                                // again with 7 and the same fieldChanges.
                                fetchMeeting(meetingId, false) { latestRoom, latestStatus ->
                                    if (latestStatus.success) {
                                        updateMeetingWithRetry(
                                            meetingId,
                                            fieldChanges,
                                            latestRoom.version,
                                            errorResId,
                                            error,
                                            function
                                        )
                                        return@fetchMeeting
                                    }
                                    // On a failed reload, -1 forwards latestStatus unchanged. Any
                                    // other id copies the status with the message replaced by that
                                    // string resource.
                                    if (errorResId != -1) {
                                        error?.invoke(
                                            latestStatus.copy(
                                                message = AndroidUtil.getResources().getString(errorResId)
                                            )
                                        )
                                    } else {
                                        error?.invoke(latestStatus)
                                    }
                                }
                            }
                        }
                    }
                }
            })
    }
}
