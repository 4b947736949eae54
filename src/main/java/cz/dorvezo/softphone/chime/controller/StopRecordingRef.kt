/*
 * Forwards each StatusInfo to the bound controller's onStopRecording.
 */
package cz.dorvezo.softphone.chime.controller

import cz.dorvezo.softphone.chime.data.StatusInfo

private class StopRecordingRef(
    private val receiver: MeetingController
) : (StatusInfo) -> Unit by receiver::onStopRecording
