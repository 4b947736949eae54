package chat

import cz.dorvezo.softphone.chime.data.ChimeChatMessage

/** The chat's messages, oldest first; olderAdded tells how many a page back put in front. */
class ChatMessagesState(val messages: List<ChimeChatMessage>, val olderAdded: Int = 0)
