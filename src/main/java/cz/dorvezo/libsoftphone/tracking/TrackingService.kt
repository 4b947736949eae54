package cz.dorvezo.libsoftphone.tracking

import cz.dorvezo.libsoftphone.support.SDKServices

/**
 * Hands tracking data, testing events and exceptions to the native core.
 */
interface TrackingService : SDKServices.Service {

    /** Tracking data: its type and its fields. */
    class Data(val type: TrackingType, private val fields: Map<String, String>) {
        fun toMap(): Map<String, String> = fields
    }

    fun submitData(data: Data)

    fun submitTestingEvent()

    fun submitException(throwable: Throwable)

    fun isFirebaseTrackingEnabled(): Boolean
}
