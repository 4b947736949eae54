package cz.dorvezo.deeplink.entity

import android.content.Context
import android.net.Uri
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException
import java.io.IOException
import java.util.Locale
import java.util.Optional

/**
 * A URI scheme the app handles, and what its links are for.
 */
data class SupportedScheme(val value: String, val type: Type) {

    /** What a link is for; where several types share a scheme, the link names its type as host. */
    enum class Type { CALL, MEETING }

    companion object {
        /**
         * Reads `<supported-schemes>` with `<scheme value="..." type="..."/>` entries, in file order.
         * Anything else in the file throws IllegalArgumentException.
         */
        @JvmStatic
        fun parseSupportedSchemes(context: Context, xml: Int): List<SupportedScheme> {
            val schemes = mutableListOf<SupportedScheme>()
            context.resources.getXml(xml).use { parser ->
                try {
                    while (parser.next() != XmlPullParser.END_DOCUMENT) {
                        if (parser.eventType != XmlPullParser.START_TAG || parser.name == "supported-schemes") continue
                        require(parser.name == "scheme") { "Unknown element ${parser.name}" }
                        val value = requireNotNull(parser.getAttributeValue(null, "value")) { "Scheme without value" }
                        val type = parser.getAttributeValue(null, "type").orEmpty().uppercase(Locale.ROOT)
                        schemes += SupportedScheme(value, Type.valueOf(type))
                    }
                } catch (e: XmlPullParserException) {
                    throw IllegalArgumentException(e)
                } catch (e: IOException) {
                    throw IllegalArgumentException(e)
                }
            }
            return schemes
        }

        /** The one scheme whose type the URI's host names, e.g. `dorvezo://meeting/42`. */
        @JvmStatic
        fun tryDetectSupportedScheme(schemes: List<SupportedScheme>, uri: Uri): Optional<SupportedScheme> =
            Optional.ofNullable(schemes.singleOrNull { it.type.name.equals(uri.host, ignoreCase = true) })
    }
}
