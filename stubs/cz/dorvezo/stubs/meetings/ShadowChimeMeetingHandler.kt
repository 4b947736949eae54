// Stands in for the softphone's native core and the meetings server behind ChimeMeetingHandler's
// native methods: an in-memory backend (account, rooms, join attempts, recordings, chat, attendees)
// that answers through the given MeetingHandlerCallback on the main looper. Its starting state is
// read from the JSON file named by -Dmeetings.backend (default stubs/meetings-backend.json).
package cz.dorvezo.stubs.meetings

import android.content.Context
import android.net.ConnectivityManager
import android.os.Handler
import android.os.Looper
import android.text.format.DateUtils
import com.amazonaws.services.chime.sdk.meetings.audiovideo.AttendeeInfo
import com.amazonaws.services.chime.sdk.meetings.audiovideo.MediaServer
import cz.dorvezo.ali.Json
import cz.dorvezo.libsoftphone.event.Timestamp
import cz.dorvezo.softphone.chime.data.*
import cz.dorvezo.softphone.chime.handler.ChimeMeetingHandler
import cz.dorvezo.softphone.chime.handler.callback.MeetingHandlerCallback
import cz.dorvezo.softphone.chime.role.UserRole
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.Resetter
import java.io.File

/**
 * Each native method returns a new request number at once and posts its work to the main looper,
 * where it runs against the shared Backend and answers through the callback; until then,
 * cancelRequest can drop it from pending. The Backend is built from the settings file on first use
 * and built again whenever RuntimeEnvironment's application changes, and reset clears it. Room
 * edits go through changeRoom, which raises the stored version and rejects a stale given version
 * with 409. Rooms handed back pass through view, which sets the signed-in user's role from
 * createdBy and the moderators.
 */
@Implements(ChimeMeetingHandler::class)
class ShadowChimeMeetingHandler {
    private class Attendee(val attendeeId: String, val userId: String, val displayName: String, val moderator: Boolean)
    private class Recording(val meetingId: Long, val meetingName: String, val fileName: String, val state: RecordingState,
                            val createdAt: Long, val expiresAt: Long, val endedAt: Long, val url: String, val content: ByteArray)
    private class Message(val id: String, val sender: String, val name: String, val content: String, val at: Long)

    /** The backend's state, read from the settings file. */
    private class Backend(json: JSONObject) {
        val account: MutableMap<String, Any?> = json.getJSONObject("account").toMap()
        val users = json.getJSONArray("users").objects().map { it.toMap() }
        val linkBase: String = json.getString("linkBase")
        val mediaHost: String = json.getString("mediaHost")
        val rooms = LinkedHashMap<Long, ChimeMeetingRoom>()
        val createdBy = HashMap<Long, String>()
        val attendees = HashMap<Long, MutableList<Attendee>>()
        val recordingStatus = HashMap<Long, Pair<RecordingStatus, String>>()
        val attempts = json.getJSONArray("joinAttempts").objects()
            .map { ChimeMeetingAttempt(it.getLong("meetingId"), it.getString("meetingName"), Timestamp(it.getLong("createdAt"))) }.toMutableList()
        val recordings = json.getJSONArray("recordings").objects().mapIndexed { index, r ->
            Recording(r.getLong("meetingId"), r.getString("meetingName"), r.getString("fileName"), RecordingState.valueOf(r.getString("state")),
                r.getLong("createdAt"), r.getLong("expiresAt"), r.getLong("endedAt"), linkBase + "recordings/$index", r.getString("content").toByteArray())
        }.toMutableList()
        val messages = HashMap<Long, MutableList<Message>>()
        var lastId = 0L

        init {
            json.getJSONArray("rooms").objects().forEach { r ->
                val room = ChimeMeetingRoom()
                r.keys().forEach { key ->
                    when (key) {
                        "moderators" -> room.moderators = r.getJSONArray(key).strings().map { moderator(it)!! }.toTypedArray()
                        "attendees" -> attendees[r.getLong("id")] = r.getJSONArray(key).objects()
                            .map { Attendee(newId("attendee"), it.getString("userId"), it.getString("displayName"), it.optBoolean("moderator")) }.toMutableList()
                        "createdBy" -> createdBy[r.getLong("id")] = r.getString(key)
                        else -> setField(room, key, r.get(key))
                    }
                }
                rooms[room.id] = room
            }
        }

        fun newId(prefix: String) = "$prefix-${++lastId}"

        fun moderator(cloudUsername: String) = users.firstOrNull { it["cloudUsername"] == cloudUsername }
            ?.let { ChimeMeetingModerator(it["id"] as String, it["displayName"] as String, cloudUsername) }

        fun chimeAccount() = account.let {
            ChimeAccount(it["id"] as String, (it["personalMeetingId"] as Number).toLong(), it["displayName"] as String, it["email"] as String,
                it["cloudUsername"] as String, it["joinAsMuted"] as Boolean, (it["version"] as Number).toLong())
        }

        /** The room as the signed-in user sees it. */
        fun view(room: ChimeMeetingRoom): ChimeMeetingRoom {
            val me = account["id"]
            val role = when {
                createdBy[room.id] == me -> UserRole.OWNER
                room.moderators.any { it.id == me } -> UserRole.MODERATOR
                else -> UserRole.AUTHORIZED_USER
            }
            return room.copy(myRole = role, createdBy = createdBy[room.id] ?: "",
                passwordRequired = if (room.password.isEmpty()) PasswordRequiredType.NotRequired else PasswordRequiredType.Required)
        }
    }

    private fun answer(block: (Backend) -> Unit): Int {
        val id = ++requestIds
        val task = Runnable { pending.remove(id); block(backend()) }
        pending[id] = task
        main.post(task)
        return id
    }

    private fun failed(message: String, reason: FailureReason = FailureReason.NotFound, code: String = "404") =
        StatusInfo(false, code, message, reason)

    private fun page(page: Int, size: Int, total: Int) =
        PageInfo(size.toLong(), total.toLong(), ((total + size - 1) / size).toLong(), page.toLong())

    private fun <T> slice(items: List<T>, page: Int, size: Int) = items.drop(page * size).take(size)

    private fun room(b: Backend, meetingId: Long) = b.rooms[meetingId]

    @Implementation
    fun getAccount(callback: MeetingHandlerCallback): Int = answer {
        // Without an active network the server can't be reached.
        val network = (RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).activeNetworkInfo
        if (network?.isConnected == true) callback.onGetAccount(it.chimeAccount(), StatusInfo(true))
        else callback.onGetAccount(ChimeAccount("", 0, "", "", "", false, 0), failed("No network connection", FailureReason.None, "0"))
    }

    @Implementation
    fun updateAccount(accountId: String, fieldChanges: Array<FieldChange>, version: Long, callback: MeetingHandlerCallback): Int = answer { b ->
        val status = when {
            accountId != b.account["id"] -> failed("Unknown account $accountId")
            version != (b.account["version"] as Number).toLong() -> failed("Account changed meanwhile", FailureReason.Conflict, "409")
            else -> {
                val changes = fieldChanges.map { change(it) }
                changes.firstOrNull { (key, _) -> ACCOUNT_KEYS.getOrDefault(key, key) !in b.account }?.let { failed("Unknown field ${it.first}") }
                    ?: StatusInfo(true).also {
                        changes.forEach { (key, value) -> b.account[ACCOUNT_KEYS.getOrDefault(key, key)] = value }
                        b.account["version"] = version + 1
                    }
            }
        }
        callback.onUpdateAccount(b.chimeAccount(), status)
    }

    @Implementation
    fun createMeeting(meetingRoom: ChimeMeetingRoom, callback: MeetingHandlerCallback): Int = answer { b ->
        val id = (b.rooms.keys.maxOrNull() ?: 1000000000L) + 1
        val room = meetingRoom.copy(id = id, version = 1, invitationLink = b.linkBase + id, personal = false)
        b.rooms[id] = room
        b.createdBy[id] = b.account["id"] as String
        callback.onCreateMeeting(b.view(room), StatusInfo(true))
    }

    @Implementation
    fun getMeeting(meetingId: Long, callback: MeetingHandlerCallback): Int = answer { b ->
        val room = room(b, meetingId)
        callback.onGetMeeting(room?.let { b.view(it) } ?: ChimeMeetingRoom(), room?.let { StatusInfo(true) } ?: failed("Meeting $meetingId not found"))
    }

    @Implementation
    fun getMeetings(callback: MeetingHandlerCallback, page: Int, size: Int): Int = answer { b ->
        val rooms = b.rooms.values.toList()
        callback.onGetMeetings(slice(rooms, page, size).map { b.view(it) }.toTypedArray(), page(page, size, rooms.size), StatusInfo(true))
    }

    @Implementation
    fun updateMeeting(meetingId: Long, fieldChanges: Array<FieldChange>, version: Long, callback: MeetingHandlerCallback): Int =
        changeRoom(meetingId, version, callback::onUpdateMeeting) { room ->
            val updated = room.copy()
            fieldChanges.map { change(it) }.firstNotNullOfOrNull { (key, value) ->
                if (runCatching { setField(updated, key, value) }.isSuccess) null else failed("Unknown field $key", FailureReason.None, "400")
            } ?: updated
        }

    @Implementation
    fun updateMeeting(meetingRoom: ChimeMeetingRoom, callback: MeetingHandlerCallback): Int =
        changeRoom(meetingRoom.id, meetingRoom.version, callback::onUpdateMeeting) { meetingRoom.copy() }

    @Implementation
    fun deleteMeeting(meetingId: Long, callback: MeetingHandlerCallback): Int = answer { b ->
        callback.onDeleteMeeting(if (b.rooms.remove(meetingId) != null) StatusInfo(true) else failed("Meeting $meetingId not found"))
    }

    @Implementation
    fun assignModerator(meetingId: Long, cloudUsername: String, callback: MeetingHandlerCallback): Int =
        changeRoom(meetingId, null, callback::onAssignModerator) { room ->
            backend().moderator(cloudUsername)?.let { m -> room.copy(moderators = room.moderators.filter { it.id != m.id }.toTypedArray() + m) }
                ?: failed("No user $cloudUsername")
        }

    @Implementation
    fun assignPstnPin(meetingId: Long, callback: MeetingHandlerCallback): Int = changeRoom(meetingId, null, callback::onAssignPstnPin) { room ->
        val used = backend().rooms.values.map { it.pstnPin }.toSet()
        room.copy(pstnPin = generateSequence(100000L + meetingId % 900000L) { 100000L + (it + 7919L) % 900000L }.first { it !in used })
    }

    @Implementation
    fun deletePstnPin(meetingId: Long, callback: MeetingHandlerCallback): Int =
        changeRoom(meetingId, null, callback::onDeletePstnPin) { it.copy(pstnPin = 0) }

    /** Applies a change to a stored room: an unknown room fails, a stale version fails with 409. */
    private fun changeRoom(meetingId: Long, version: Long?, reply: (ChimeMeetingRoom, StatusInfo) -> Unit, change: (ChimeMeetingRoom) -> Any): Int = answer { b ->
        val room = room(b, meetingId)
        when {
            room == null -> reply(ChimeMeetingRoom(), failed("Meeting $meetingId not found"))
            version != null && version != room.version -> reply(b.view(room), failed("Meeting changed meanwhile", FailureReason.Conflict, "409"))
            else -> when (val result = change(room)) {
                is StatusInfo -> reply(b.view(room), result)
                else -> (result as ChimeMeetingRoom).apply { this.id = meetingId; this.version = room.version + 1 }
                    .also { b.rooms[meetingId] = it; reply(b.view(it), StatusInfo(true)) }
            }
        }
    }

    @Implementation
    fun joinMeeting(meetingId: Long, password: String, callback: MeetingHandlerCallback): Int = answer { b ->
        val room = room(b, meetingId)
        val me = b.account["id"] as String
        val present = b.attendees.getOrPut(meetingId) { mutableListOf() }
        val status = when {
            room == null -> failed("Meeting $meetingId not found")
            room.password.isNotEmpty() && room.password != password -> failed("Wrong password", FailureReason.WrongPassword, "403")
            else -> {
                b.attempts.add(0, ChimeMeetingAttempt(meetingId, room.name, Timestamp(System.currentTimeMillis())))
                val moderator = b.view(room).myRole == UserRole.OWNER || b.view(room).myRole == UserRole.MODERATOR
                if (room.moderatorRequired && !moderator && present.none { it.moderator })
                    failed("A moderator has not joined yet", FailureReason.ModeratorRequired, "412")
                else StatusInfo(true).also {
                    present.removeAll { it.userId == me }
                    present.add(Attendee(b.newId("attendee"), me, b.account["displayName"] as String, moderator))
                    tellMediaServer(b, meetingId)
                }
            }
        }
        val self = present.firstOrNull { it.userId == me && status.success }
        val url = "${b.mediaHost}/$meetingId"
        val info = ChimeJoinMeetingInfo("chime-$meetingId", meetingId, room?.mediaRegion ?: "",
            ChimeMediaPlacementInfo("$url/audio", "$url/audio-fallback", "$url/screen-data", "$url/screen-sharing", "$url/screen-viewing", "$url/signal", "$url/turn"),
            ChimeAttendeeInfo(self?.attendeeId ?: "", me, if (self != null) b.newId("token") else ""))
        callback.onJoinMeeting(info, room?.let { b.view(it) } ?: ChimeMeetingRoom(),
            if (status.success) present.map { it.toChime() }.toTypedArray() else emptyArray(), status)
    }

    /** An attendee's external user id is its cloud username, which moderator rights are given by. */
    private fun Attendee.toChime() = ChimeMeetingAttendee(attendeeId, externalId(backend()), displayName)

    private fun Attendee.externalId(b: Backend) = b.users.firstOrNull { it["id"] == userId }?.get("cloudUsername") as String? ?: userId

    /** The meeting media service (the media engine's stand-in) hears who is present. */
    private fun tellMediaServer(b: Backend, meetingId: Long) =
        MediaServer.setPresent("chime-$meetingId", b.attendees[meetingId].orEmpty().map { AttendeeInfo(it.attendeeId, it.externalId(b)) })

    @Implementation
    fun getAttendees(meetingId: String, attendeeIds: Array<String>, callback: MeetingHandlerCallback): Int = answer { b ->
        val present = meetingId.removePrefix("chime-").toLongOrNull()?.let { b.attendees[it] }
        callback.onGetAttendees(present.orEmpty().filter { it.attendeeId in attendeeIds }.map { it.toChime() }.toTypedArray(),
            present?.let { StatusInfo(true) } ?: failed("Meeting $meetingId not found"))
    }

    @Implementation
    fun kickAttendee(attendeeId: String, meetingId: Long, callback: MeetingHandlerCallback): Int = answer { b ->
        callback.onKickAttendee(if (b.attendees[meetingId]?.removeAll { it.attendeeId == attendeeId } == true) StatusInfo(true).also { tellMediaServer(b, meetingId) }
            else failed("Attendee $attendeeId not found"))
    }

    @Implementation
    fun terminateMeeting(meetingId: Long, callback: MeetingHandlerCallback): Int = answer { b ->
        if (room(b, meetingId) == null) return@answer callback.onTerminateMeeting(failed("Meeting $meetingId not found"))
        if (b.recordingStatus[meetingId]?.first == RecordingStatus.Running) storeRecording(b, meetingId)
        b.attendees.remove(meetingId)
        tellMediaServer(b, meetingId)
        callback.onTerminateMeeting(StatusInfo(true))
    }

    @Implementation
    fun getJoinAttempts(callback: MeetingHandlerCallback, page: Int, size: Int): Int = answer { b ->
        callback.onGetJoinAttempts(slice(b.attempts, page, size).toTypedArray(), page(page, size, b.attempts.size), StatusInfo(true))
    }

    @Implementation
    fun getRecordings(callback: MeetingHandlerCallback, page: Int, size: Int): Int = answer { b ->
        val items = slice(b.recordings, page, size).map {
            ChimeRecording(it.meetingId, it.meetingName, it.fileName, it.state, Timestamp(it.createdAt), Timestamp(it.expiresAt), Timestamp(it.endedAt), it.url)
        }
        callback.onGetRecordings(items.toTypedArray(), page(page, size, b.recordings.size), StatusInfo(true))
    }

    @Implementation
    fun startRecording(meetingId: Long, callback: MeetingHandlerCallback): Int = answer { b ->
        if (room(b, meetingId) == null) return@answer callback.onStartRecording(failed("Meeting $meetingId not found"), RecordingStatus.Stopped, "")
        val current = b.recordingStatus[meetingId]
        if (current?.first == RecordingStatus.Running) return@answer callback.onStartRecording(failed("Already recording", FailureReason.Conflict, "409"), current.first, current.second)
        b.recordingStatus[meetingId] = RecordingStatus.Running to (b.account["id"] as String)
        callback.onStartRecording(StatusInfo(true), RecordingStatus.Running, b.account["id"] as String)
    }

    @Implementation
    fun stopRecording(meetingId: Long, callback: MeetingHandlerCallback): Int = answer { b ->
        callback.onStopRecording(if (b.recordingStatus[meetingId]?.first == RecordingStatus.Running) StatusInfo(true).also { storeRecording(b, meetingId) }
            else failed("Meeting $meetingId is not recording"))
    }

    private fun storeRecording(b: Backend, meetingId: Long) {
        val started = b.recordingStatus.put(meetingId, RecordingStatus.Stopped to "")
        val now = System.currentTimeMillis()
        val name = b.rooms[meetingId]?.name ?: ""
        b.recordings.add(0, Recording(meetingId, name, "recording-$meetingId-$now.mp4", RecordingState.Available, now, now + 30L * DateUtils.DAY_IN_MILLIS, now,
            b.linkBase + "recordings/" + b.newId("rec"), "recording of $name by ${started?.second}".toByteArray()))
    }

    @Implementation
    fun getRecordingStatus(meetingId: Long, callback: MeetingHandlerCallback): Int = answer { b ->
        val current = b.recordingStatus[meetingId] ?: (RecordingStatus.Stopped to "")
        callback.onGetRecordingStatus(if (room(b, meetingId) != null) StatusInfo(true) else failed("Meeting $meetingId not found"), current.first, current.second)
    }

    /** Writes the recording into the file in chunks, reporting (totalBytes, downloadedBytes) after each. */
    @Implementation
    fun downloadRecording(url: String, path: File, callback: MeetingHandlerCallback): Int = answer { b ->
        val recording = b.recordings.firstOrNull { it.url == url } ?: return@answer callback.onDownloadComplete(failed("No recording at $url"))
        val data = recording.content
        path.outputStream().use { out ->
            for (start in data.indices step CHUNK) {
                val end = minOf(data.size, start + CHUNK)
                out.write(data, start, end - start)
                callback.onDownloadProgress(data.size.toLong(), end.toLong())
            }
        }
        callback.onDownloadComplete(StatusInfo(true))
    }

    @Implementation
    fun saveMessageOnBackend(meetingId: Long, message: String, callback: MeetingHandlerCallback): Int = answer { b ->
        if (room(b, meetingId) == null) return@answer callback.onMessageSaveResult("", failed("Meeting $meetingId not found"))
        val saved = Message(b.newId("message"), b.account["id"] as String, b.account["displayName"] as String, message, System.currentTimeMillis())
        b.messages.getOrPut(meetingId) { mutableListOf() }.add(saved)
        callback.onMessageSaveResult(saved.id, StatusInfo(true))
    }

    /** Pages run from the newest message back; pageStart is the index the next older page ends at ("" = from the newest). */
    @Implementation
    fun getChatMessages(meetingId: Long, callback: MeetingHandlerCallback, pageStart: String, notBefore: String, size: Int): Int = answer { b ->
        if (room(b, meetingId) == null) return@answer callback.onGetMessages(emptyArray(), "", failed("Meeting $meetingId not found"))
        val all = b.messages[meetingId].orEmpty().filter { notBefore.isEmpty() || it.at >= notBefore.toLong() }
        val end = pageStart.toIntOrNull()?.coerceAtMost(all.size) ?: all.size
        val start = maxOf(0, end - size)
        val page = all.subList(start, end).map { ChimeChatMessage(it.id, it.sender, it.name, it.content, Timestamp(it.at)) }
        callback.onGetMessages(page.toTypedArray(), if (start > 0) start.toString() else "", StatusInfo(true))
    }

    @Implementation
    fun cancelRequest(requestId: Int): Boolean = pending.remove(requestId)?.let { main.removeCallbacks(it); true } ?: false

    companion object {
        private const val CHUNK = 16
        /** Field-change keys the server names differently from the account's fields. */
        private val ACCOUNT_KEYS = mapOf("micDisabledWhenJoining" to "joinAsMuted")
        private val main by lazy { Handler(Looper.getMainLooper()) }
        private val pending = HashMap<Int, Runnable>()
        private var requestIds = 0
        private var state: Backend? = null
        private var stateApplication: Any? = null

        /** A new application (each test has its own) starts from the settings file again: Robolectric runs no resetter of a configured shadow. */
        private fun backend() = state?.takeIf { stateApplication === RuntimeEnvironment.getApplication() }
            ?: Backend(JSONObject(File(System.getProperty("meetings.backend") ?: "stubs/meetings-backend.json").readText()))
                .also { state = it; stateApplication = RuntimeEnvironment.getApplication(); pending.clear() }

        /** Another user joins a meeting from their own device; the room's owner or a moderator of it counts as its moderator. */
        @JvmStatic
        fun joinFromElsewhere(meetingId: Long, cloudUsername: String) {
            val b = backend()
            val user = b.users.first { it["cloudUsername"] == cloudUsername }
            val moderator = b.createdBy[meetingId] == user["id"] || b.rooms[meetingId]!!.moderators.any { it.id == user["id"] }
            b.attendees.getOrPut(meetingId) { mutableListOf() }.add(Attendee(b.newId("attendee"), user["id"] as String, user["displayName"] as String, moderator))
        }

        @Resetter
        @JvmStatic
        fun reset() {
            state = null
            pending.clear()
            MediaServer.reset()
        }

        /** Reads a FieldChange through its fields, as the native core does. */
        private fun change(change: FieldChange): Pair<String, Any?> {
            val key = FieldChange::class.java.getDeclaredField("key").apply { isAccessible = true }.get(change) as String
            val json = FieldChange::class.java.getDeclaredField("value").apply { isAccessible = true }.get(change) as Json
            return key to Json::class.java.getDeclaredField("value").apply { isAccessible = true }.get(json)
        }

        /** Sets a room's field by its name, as the native core fills the object. */
        private fun setField(room: ChimeMeetingRoom, key: String, value: Any?) {
            val field = ChimeMeetingRoom::class.java.getDeclaredField(key).apply { isAccessible = true }
            val type = field.type
            field.set(room, when {
                type == java.lang.Long.TYPE -> (value as Number).toLong()
                type == java.lang.Double.TYPE -> (value as Number).toDouble()
                type == java.lang.Boolean.TYPE -> value as Boolean
                type == String::class.java -> value.toString()
                type.isEnum -> type.enumConstants.first { (it as Enum<*>).name == value }
                else -> throw IllegalArgumentException(key)
            })
        }

        private fun JSONArray.objects() = (0 until length()).map { getJSONObject(it) }
        private fun JSONArray.strings() = (0 until length()).map { getString(it) }
        private fun JSONObject.toMap(): MutableMap<String, Any?> = keys().asSequence().associateWith { get(it) }.toMutableMap()
    }
}
