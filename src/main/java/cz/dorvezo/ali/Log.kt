package cz.dorvezo.ali

/**
 * A logger named after its class. Messages are String.format patterns.
 */
class Log(cls: Class<*>) {
    private val tag = cls.simpleName

    fun info(format: String, vararg args: Any?) {
        android.util.Log.i(tag, format(format, args))
    }

    fun warning(format: String, vararg args: Any?) {
        android.util.Log.w(tag, format(format, args))
    }

    fun error(format: String, vararg args: Any?) {
        android.util.Log.e(tag, format(format, args))
    }

    /** An error that should not happen. */
    fun fail(format: String, vararg args: Any?) {
        android.util.Log.wtf(tag, format(format, args))
    }

    private fun format(format: String, args: Array<out Any?>): String =
        if (args.isEmpty()) format else String.format(format, *args)
}
