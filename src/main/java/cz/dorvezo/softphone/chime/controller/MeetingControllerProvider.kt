package cz.dorvezo.softphone.chime.controller

/**
 * Provides access to the [MeetingController] instance lazily.
 * @see MeetingController.getInstanceLazy
 */
private object MeetingControllerProvider : () -> MeetingController by MeetingController::getInstanceLazy
