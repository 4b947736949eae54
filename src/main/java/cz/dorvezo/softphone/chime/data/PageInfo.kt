/*
 * Carries paging details from native code: page size, totals and page number.
 */
package cz.dorvezo.softphone.chime.data

import cz.dorvezo.ali.JNI

class PageInfo @JNI constructor(
    private val size: Long,
    private val totalElements: Long,
    val totalPages: Long,
    val number: Long
)
