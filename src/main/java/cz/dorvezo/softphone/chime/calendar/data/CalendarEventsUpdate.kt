package cz.dorvezo.softphone.chime.calendar.data

import cz.dorvezo.ali.JNI

/**
 * POSO class supplying basic information about calendar events. JNI annotations provide
 * values needed for mapping between Java code and C++ implementations on native side.
 * */
class CalendarEventsUpdate @JNI constructor(
    @JNI
    val totalCount: Int,
    @JNI
    val recentIds: Array<String>,
    @JNI
    val success: Boolean
)
