package listeners

/** The meeting chat tells its screen when it closes. */
interface ChatListener {
    fun onDismiss()
}
