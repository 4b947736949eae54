/*
 * Sends chat into the data-message path: each chat message is converted with toDataMessage and
 * handed to the controller's dataMessageHandler.
 */
package cz.dorvezo.softphone.chime.controller

import cz.dorvezo.softphone.chime.data.ChimeChatMessage
import cz.dorvezo.softphone.chime.utils.toDataMessage

private class ChatMessageHandler(
    private val controller: MeetingController
) : (ChimeChatMessage) -> Unit {
    override fun invoke(message: ChimeChatMessage) {
        controller.dataMessageHandler.handle(
            message.toDataMessage()
        )
    }
}
