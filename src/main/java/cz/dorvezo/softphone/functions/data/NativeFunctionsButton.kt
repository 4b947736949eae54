/*
 * Mirrors a function button as the native core describes it. Its style holds two labels, five
 * icons and a tooltip, and its interactions hold optional press and long-press callbacks. The
 * constructors and getters are marked for JNI, so renaming them or changing their order changes
 * what the native side sees.
 */
package cz.dorvezo.softphone.functions.data

import cz.dorvezo.ali.JNI
import cz.dorvezo.data.AssetRequest
import cz.dorvezo.libsoftphone.data.TranslationRequest

/** A function button as the native core describes it. */
data class NativeFunctionsButton @JNI constructor(@get:JNI val style: Style, @get:JNI val interactions: Interactions) {
    data class Style @JNI constructor(
        @get:JNI val labels: Labels,
        @get:JNI val icons: Icons,
        @get:JNI val tooltip: TranslationRequest,
    )

    /**
     * Only the normal and active states carry labels.
     */
    data class Labels @JNI constructor(@get:JNI val normal: TranslationRequest, @get:JNI val active: TranslationRequest)

    data class Icons @JNI constructor(
        @get:JNI val normal: AssetRequest,
        @get:JNI val active: AssetRequest,
        @get:JNI val pressed: AssetRequest,
        @get:JNI val hover: AssetRequest,
        @get:JNI val disabled: AssetRequest,
    )

    /**
     * Either callback may be null when the button lacks that action.
     */
    data class Interactions @JNI constructor(@get:JNI val press: Callback?, @get:JNI val longPress: Callback?)

    /** A native action; the native core sets [isClosed] once the action is gone. */
    class Callback @JNI constructor(private val action: Runnable) {
        /**
         * A plain field, so it can be set directly as a field rather than through a setter.
         */
        @JNI
        @JvmField
        var isClosed = false

        fun invoke() = action.run()
    }
}
