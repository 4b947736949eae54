// Stands in for the softphone native core's state as cz.dorvezo.libsoftphone.Instance reports it:
// the stand-in core needs no start, so it is initialized unless a test says otherwise.
package cz.dorvezo.stubs

import cz.dorvezo.libsoftphone.Instance
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.Resetter

@Implements(Instance::class)
class ShadowInstance {
    companion object {
        var initialized = true

        @JvmStatic
        @Implementation
        fun isInitialized(): Boolean = initialized

        @JvmStatic
        @Resetter
        fun reset() {
            initialized = true
        }
    }
}
