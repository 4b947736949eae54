// Stands in for the softphone native core's tracking (analytics and crash reports): keeps what it is handed in memory.
package cz.dorvezo.softphone.tracking

import cz.dorvezo.libsoftphone.tracking.TrackingType
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(SoftphoneTrackingImpl::class)
class ShadowSoftphoneTrackingImpl {
    @Implementation
    protected fun submit(trackingType: TrackingType, fields: Map<String, String>) {
        submitted.add(trackingType to fields)
    }

    @Implementation
    protected fun raiseTestingEvent() {
        testingEvents++
    }

    @Implementation
    protected fun recordException(throwable: Throwable) {
        exceptions.add(throwable)
    }

    /** No analytics backend is configured in this build. */
    @Implementation
    protected fun isFirebaseEnabled(): Boolean = false

    @Implementation
    protected fun setCustomKey(key: String, value: String) {
        customKeys[key] = value
    }

    companion object {
        @JvmField val submitted = mutableListOf<Pair<TrackingType, Map<String, String>>>()
        @JvmField val exceptions = mutableListOf<Throwable>()
        @JvmField val customKeys = mutableMapOf<String, String>()
        @JvmField var testingEvents = 0
    }
}
