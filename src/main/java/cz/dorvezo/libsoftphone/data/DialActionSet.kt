package cz.dorvezo.libsoftphone.data

/**
 * The ways the native core may dial a call; none given means its default.
 */
class DialActionSet
