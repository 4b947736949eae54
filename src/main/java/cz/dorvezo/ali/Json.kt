package cz.dorvezo.ali

/**
 * A JSON value as the native core exchanges it: null, a boolean, a number, a string, a [Dict] or
 * an [Array].
 */
open class Json(@JNI val value: Any?) {

    class Dict(private val map: Map<String, Json?> = emptyMap()) : Json(map) {
        operator fun get(key: String): Json? = map[key]
    }

    class Array(items: List<Json?> = emptyList()) : Json(items)
}
