package cz.dorvezo.softphone.chime.data

import android.os.Parcel
import android.os.Parcelable
import cz.dorvezo.ali.JNI
import cz.dorvezo.softphone.chime.role.UserRole

/**
 * A representation of a Chime meeting room.
 *
 * The properties are filled in from native code.
 *
 * @property id The identifier of the room.
 * @property name A name given to the room.
 * @property password The password used to enter the room.
 * @property pstnPassword The password used for accessing the room through the PSTN.
 * @property pstnPin The PIN used for accessing the room through the PSTN.
 * @property createdBy The creator of the meeting.
 * @property recordingCreatedBy The creator of the recording.
 * @property personal Boolean indicating whether the room was created for personal use or not.
 * @property lockedMeetingSession Whether the meeting session is locked.
 * @property lockedScreenSharing If `true` the room prohibits screen sharing.
 * @property lockedScreenSharingSession If `true` the room prohibits screen sharing just for the current session.
 * @property chatHistoryEnabled Whether chat history is enabled.
 * @property mediaRegion The region the room belongs to.
 * @property moderatorRequired Whether a moderator is required in the room.
 * @property passwordRequired Whether the room is password protected.
 * @property expiresAt The time when the room expires.
 * @property recordingStartedAt The time when recording has been started.
 * @property startedAt The time when the room has started.
 * @property myRole The role of the logged in user in the room.
 * @property invitationLink The invitation link of the room.
 * @property version The version of the room state.
 * @property moderators The moderators of the room.
 * @property pstnPhoneNumbers A list of PSTN phone numbers the room can be accessed from.
 */
data class ChimeMeetingRoom @JNI constructor(
    @JNI var id: Long = 0,
    @JNI var name: String = "",
    @JNI var password: String = "",
    @JNI var pstnPassword: Long = 0,
    @JNI var pstnPin: Long = 0,
    @JNI private var createdBy: String = "",
    @JNI var recordingCreatedBy: String = "",
    @JNI var personal: Boolean = false,
    @JNI var lockedMeetingSession: Boolean = false,
    @JNI var lockedScreenSharing: Boolean = false,
    @JNI var lockedScreenSharingSession: Boolean = false,
    @JNI var chatHistoryEnabled: Boolean = false,
    @JNI var mediaRegion: String = "",
    @JNI var moderatorRequired: Boolean = true,
    @JNI var passwordRequired: PasswordRequiredType = PasswordRequiredType.Unknown,
    @JNI var expiresAt: Double = 0.0,
    @JNI private var recordingStartedAt: Double = 0.0,
    @JNI private var startedAt: Double = 0.0,
    @JNI var myRole: UserRole = UserRole.NONE,
    @JNI var invitationLink: String = "",
    @JNI var version: Long = 0,
    @JNI var moderators: Array<ChimeMeetingModerator> = emptyArray(),
    @JNI var pstnPhoneNumbers: Array<ChimePstnPhoneNumberInfo> = emptyArray(),
) : Parcelable {

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ChimeMeetingRoom> = RoomParcelCreator()
    }

    /**
     * Zero, because no field written here is a file descriptor.
     */
    override fun describeContents(): Int = 0

    /**
     * The write order here is the parcel format. createFromParcel reads the same fields in the
     * same order and with the same types, so adding, removing or moving a field means changing
     * both methods together.
     */
    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeLong(id)
        out.writeString(name)
        out.writeString(password)

        out.writeLong(pstnPassword)
        out.writeLong(pstnPin)

        out.writeString(createdBy)
        out.writeString(recordingCreatedBy)
        // Booleans are written as ints, 1 for true and 0 for false. The reader treats any non-zero
        // value as true.
        out.writeInt(if (personal) 1 else 0)
        out.writeInt(if (lockedMeetingSession) 1 else 0)
        out.writeInt(if (lockedScreenSharing) 1 else 0)
        out.writeInt(if (lockedScreenSharingSession) 1 else 0)
        out.writeInt(if (chatHistoryEnabled) 1 else 0)
        out.writeString(mediaRegion)
        out.writeInt(if (moderatorRequired) 1 else 0)
        // Enums are written by constant name and restored with valueOf, which throws
        // IllegalArgumentException for an unknown name. The writer and reader must therefore share
        // the same constant names.
        out.writeString(passwordRequired.name)
        out.writeDouble(expiresAt)
        out.writeDouble(recordingStartedAt)
        out.writeDouble(startedAt)
        out.writeString(myRole.name)
        out.writeString(invitationLink)
        out.writeLong(version)

        // Each array is written as its element count followed by the elements, so an empty array
        // writes just 0. Elements carry no type tag and must be read back with their own class's
        // CREATOR.
        out.writeInt(moderators.size)
        moderators.forEach { moderator -> moderator.writeToParcel(out, flags) }

        out.writeInt(pstnPhoneNumbers.size)
        pstnPhoneNumbers.forEach { pstn -> pstn.writeToParcel(out, flags) }
    }

    /**
     * Rebuilds a room from a parcel written by writeToParcel. The parcel holds no field names or
     * layout marker, so data written with a different field order misreads every field after the
     * first mismatch.
     */
    class RoomParcelCreator : Parcelable.Creator<ChimeMeetingRoom> {
        override fun createFromParcel(parcel: Parcel): ChimeMeetingRoom {
            val id = parcel.readLong()
            // No string is ever written as null because every String property is non-null. A null
            // here means the parcel does not match this layout, and the !! throws
            // NullPointerException.
            val name = parcel.readString()!!
            val password = parcel.readString()!!
            val pstnPassword = parcel.readLong()
            val pstnPin = parcel.readLong()
            val createdBy = parcel.readString()!!
            val recordingCreatedBy = parcel.readString()!!
            val personal = parcel.readInt() != 0
            val lockedMeetingSession = parcel.readInt() != 0
            val lockedScreenSharing = parcel.readInt() != 0
            val lockedScreenSharingSession = parcel.readInt() != 0
            val chatHistoryEnabled = parcel.readInt() != 0
            val mediaRegion = parcel.readString()!!
            val moderatorRequired = parcel.readInt() != 0
            val passwordRequired = PasswordRequiredType.valueOf(parcel.readString()!!)
            val expiresAt = parcel.readDouble()
            val recordingStartedAt = parcel.readDouble()
            val startedAt = parcel.readDouble()
            val myRole = UserRole.valueOf(parcel.readString()!!)
            val invitationLink = parcel.readString()!!
            val version = parcel.readLong()

            // The count read here sizes the array, and the initializer reads one moderator per
            // slot in index order, matching the write loop.
            val moderators = Array(parcel.readInt()) {
                ChimeMeetingModerator.CREATOR.createFromParcel(parcel)
            }

            val pstnPhoneNumbers = Array(parcel.readInt()) {
                ChimePstnPhoneNumberInfo.CREATOR.createFromParcel(parcel)
            }

            // Private fields such as createdBy and startedAt are parcelled too, so a round trip
            // keeps them.
            return ChimeMeetingRoom(
                id = id,
                name = name,
                password = password,
                pstnPassword = pstnPassword,
                pstnPin = pstnPin,
                createdBy = createdBy,
                recordingCreatedBy = recordingCreatedBy,
                personal = personal,
                lockedMeetingSession = lockedMeetingSession,
                lockedScreenSharing = lockedScreenSharing,
                lockedScreenSharingSession = lockedScreenSharingSession,
                chatHistoryEnabled = chatHistoryEnabled,
                mediaRegion = mediaRegion,
                moderatorRequired = moderatorRequired,
                passwordRequired = passwordRequired,
                expiresAt = expiresAt,
                recordingStartedAt = recordingStartedAt,
                startedAt = startedAt,
                myRole = myRole,
                invitationLink = invitationLink,
                version = version,
                moderators = moderators,
                pstnPhoneNumbers = pstnPhoneNumbers,
            )
        }

        /**
         * Required by Parcelable.Creator. The slots stay null until the caller fills them.
         */
        override fun newArray(size: Int): Array<ChimeMeetingRoom?> {
            return arrayOfNulls(size)
        }
    }
}
