/*
 * Function object that sends each (StatusInfo, RecordingStatus, String) call to the bound
 * controller's onStartRecording.
 */
package cz.dorvezo.softphone.chime.controller

import cz.dorvezo.softphone.chime.data.RecordingStatus
import cz.dorvezo.softphone.chime.data.StatusInfo

private class StartRecordingRef(
    private val receiver: MeetingController
) : (StatusInfo, RecordingStatus, String) -> Unit by receiver::onStartRecording
