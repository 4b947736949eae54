package cz.dorvezo.libsoftphone.data

/**
 * A contact's busy lamp field, as the native core reports it.
 */
class BusyLampField
