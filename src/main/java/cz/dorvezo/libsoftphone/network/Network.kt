package cz.dorvezo.libsoftphone.network

/** The network the device reaches the internet through, None while offline. */
enum class Network { None, Connected }
