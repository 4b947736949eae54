/*
 * Wraps a MeetingController as a five-argument function value that passes every call on to that
 * controller's handleAction through a bound reference.
 */
package cz.dorvezo.softphone.chime.controller

import cz.dorvezo.ali.Json
import cz.dorvezo.softphone.chime.data.RosterAttendee
import cz.dorvezo.softphone.chime.utils.MessageType

private class ActionHandlerRef(
    private val receiver: MeetingController,
) : (MessageType, RosterAttendee?, RosterAttendee?, Json.Array?, Json.Dict?) -> Unit by receiver::handleAction
