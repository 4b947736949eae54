// Stands in for the softphone's native core as it places a call (Utils.performCallAction):
// records each call handed to it.
package cz.dorvezo.stubs

import cz.dorvezo.libsoftphone.data.DialActionSet
import cz.dorvezo.softphone.util.Utils
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.Resetter

@Implements(Utils::class)
class ShadowUtils {
    data class PlacedCall(val uri: String, val dialActions: DialActionSet?, val origin: String, val account: String?)

    companion object {
        @JvmField
        val placedCalls = ArrayList<PlacedCall>()

        @JvmStatic
        @Implementation
        fun performCallAction(uri: String, dialActions: DialActionSet?, origin: String, account: String?) {
            placedCalls += PlacedCall(uri, dialActions, origin, account)
        }

        @JvmStatic
        @Resetter
        fun reset() = placedCalls.clear()
    }
}
