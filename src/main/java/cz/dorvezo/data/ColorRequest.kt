/*
 * Names a color either by theme color id or by hex string; every constructor and getter is marked
 * @JNI.
 */
package cz.dorvezo.data

import cz.dorvezo.ali.JNI

@JNI
sealed interface ColorRequest {
    data class IdColorRequest @JNI constructor(@get:JNI val colorId: String) : ColorRequest

    data class HexColorRequest @JNI constructor(@get:JNI val hexColor: String) : ColorRequest
}
