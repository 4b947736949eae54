package cz.dorvezo.softphone.chime.data

import cz.dorvezo.ali.JNI
import cz.dorvezo.libsoftphone.event.Timestamp

/**
 * A data class that wraps the basic information in a chat message.
 */
data class ChimeChatMessage @JNI constructor (
    val id: ChimeMessageId,
    val senderAccountId: AccountId,
    val displayName: String,
    val content: String,
    val createdAt: Timestamp,
    val status: Int = 0
)
