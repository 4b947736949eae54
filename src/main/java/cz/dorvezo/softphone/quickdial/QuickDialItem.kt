package cz.dorvezo.softphone.quickdial

import java.io.Serializable

/**
 * A quick-dial entry: a name, the URI it dials and its avatar's file id, if it has one.
 */
class QuickDialItem(val displayName: String, val uri: String, val fileId: String?) : Serializable
