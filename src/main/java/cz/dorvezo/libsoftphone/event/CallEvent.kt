package cz.dorvezo.libsoftphone.event

/**
 * A call as the native core reports it, with its remote users.
 */
class CallEvent(private val remoteUsers: List<RemoteUser>) {
    val remoteUserCount: Int get() = remoteUsers.size

    val firstRemoteUser: RemoteUser? get() = remoteUsers.firstOrNull()
}
