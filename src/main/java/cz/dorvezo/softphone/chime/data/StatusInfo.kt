/*
 * Outcome record for an operation; only success is required, and the other fields default.
 */
package cz.dorvezo.softphone.chime.data

import cz.dorvezo.ali.JNI

data class StatusInfo @JNI constructor(
    val success: Boolean,
    val errorCode: String = "0",
    val message: String = "",
    val reason: FailureReason = FailureReason.None
)
