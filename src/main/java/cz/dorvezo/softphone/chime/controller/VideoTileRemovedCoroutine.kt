package cz.dorvezo.softphone.chime.controller

import model.ActiveSpeaker
import m2.r_2

/**
 * Creates and launches a coroutine which removes the given video [tile] from
 * the video tiles.
 */
fun removeVideoTile(
    tile: r_2,
    controller: MeetingController
) = controller.launch {
    val tileId = tile.c()

    // The tile is still in videoTiles during this call; it is dropped below.
    controller.handleVideoTileRemoval(tileId)

    // If the local video tile was removed, mark the local camera as disabled.
    if (tile.g()) {
        controller.localCameraEnabled.f()?.let { enabled ->
            if (enabled) {
                controller.localCameraEnabled.q(false)
            }
        }
    }

    controller.meetingModel.videoTiles.removeAll { it.tileId == tileId }
    controller.notifyVideoTileRemoved(ActiveSpeaker.keyOf(tile.a()))
}
