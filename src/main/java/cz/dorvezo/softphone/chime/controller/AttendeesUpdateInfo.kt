package cz.dorvezo.softphone.chime.controller

/** One change of the meeting's attendees (or of their video state), by attendee id. */
class AttendeesUpdateInfo(
    private val type: UpdateType,
    private val added: Set<String> = emptySet(),
    private val removed: Set<String> = emptySet(),
    private val changed: Set<String> = emptySet(),
    private val pinned: Set<String> = emptySet()
) {
    enum class UpdateType { ATTENDEE, VIDEO_STATE }

    fun getType() = type
    fun getChanged() = changed
    fun getPinned() = pinned
    fun hasAdded() = added.isNotEmpty()
    fun hasRemoved() = removed.isNotEmpty()
    fun hasChanged() = changed.isNotEmpty()
    fun hasPinned() = pinned.isNotEmpty()
}
