// Stands in for the Chime SDK's audio devices: the phone's handset and speaker plus the wired and
// Bluetooth outputs Android's AudioManager reports. Called members only.
package com.amazonaws.services.chime.sdk.meetings.device

enum class MediaDeviceType { AUDIO_BLUETOOTH, AUDIO_WIRED_HEADSET, AUDIO_BUILTIN_SPEAKER, AUDIO_HANDSET }

data class MediaDevice(val label: String, val type: MediaDeviceType)
