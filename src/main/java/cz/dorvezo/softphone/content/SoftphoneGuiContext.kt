/*
 * Holds the GUI's preference keys, each with its default as the second argument, in a single
 * instance reached through instance(). The private constructor keeps that instance the only one.
 */
package cz.dorvezo.softphone.content

import cz.dorvezo.provisioning.PreferenceKey

/**
 * The softphone GUI's preferences.
 */
class SoftphoneGuiContext private constructor() {
    val collectDiagnosticData = PreferenceKey("collectDiagnosticData", false)
    /**
     * callIntegrationMode and incomingCallsMode default to null.
     */
    val callIntegrationMode = PreferenceKey<String?>("callIntegrationMode", null)
    val incomingCallsMode = PreferenceKey<String?>("incomingCallsMode", null)
    val conferencingRegion = PreferenceKey("conferencingRegion", "us-east-1")

    companion object {
        private val INSTANCE = SoftphoneGuiContext()

        @JvmStatic
        fun instance(): SoftphoneGuiContext = INSTANCE
    }
}
