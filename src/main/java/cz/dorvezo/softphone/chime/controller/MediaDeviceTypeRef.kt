/*
 * Function object that forwards each media device type to the bound controller's
 * onMediaDeviceTypeChanged.
 */
package cz.dorvezo.softphone.chime.controller

import com.amazonaws.services.chime.sdk.meetings.device.MediaDeviceType

private class MediaDeviceTypeRef(
    private val receiver: MeetingController,
) : (MediaDeviceType) -> Unit by receiver::onMediaDeviceTypeChanged
