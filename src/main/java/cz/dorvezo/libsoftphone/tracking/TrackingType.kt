package cz.dorvezo.libsoftphone.tracking

/** What a piece of tracking data is. */
enum class TrackingType {
    SCREEN_VIEW,
    EVENT,
}
