package helpers

import cz.dorvezo.ali.Json

/**
 * Reads plain values out of [Json].
 */
object JsonValues {
    /** The string held by [json], or [fallback] when it is missing or not a string. */
    @JvmStatic
    fun asString(json: Json?, fallback: String): String = json?.value as? String ?: fallback
}
