package cz.dorvezo.deeplink.entity

import java.io.Serializable

/** A cloud account to sign in with, and the theme that comes with it. */
data class ThemedCloudAccount(
    val cloudUsername: String,
    val cloudPassword: String,
    val theme: String?,
) : Serializable
