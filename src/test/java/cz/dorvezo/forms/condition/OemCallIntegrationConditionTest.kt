/*
 * Builds one OemCallIntegrationCondition for each support value and checks which ones hold as
 * system features change. With neither connection service nor telephony only "unsupported" holds,
 * with connection service alone only "confirmation", and with both only "supported".
 */
package cz.dorvezo.forms.condition

import android.content.pm.PackageManager
import cz.dorvezo.ali.Json
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class OemCallIntegrationConditionTest {
    @Test
    fun holdsOnlyForTheMatchingSupportLevel() {
        val conditions = listOf("supported", "unsupported", "confirmation")
            .associateWith { OemCallIntegrationCondition(Json.Dict(mapOf("support" to Json(it)))) }
        // holding() evaluates all three conditions again, so each assert sees the current
        // features.
        fun holding() = conditions.filterValues { it.evaluate() }.keys
        val packageManager = shadowOf(RuntimeEnvironment.getApplication().packageManager)
        packageManager.setSystemFeature(PackageManager.FEATURE_CONNECTION_SERVICE, false)
        packageManager.setSystemFeature(PackageManager.FEATURE_TELEPHONY, false)
        assertEquals(setOf("unsupported"), holding())
        packageManager.setSystemFeature(PackageManager.FEATURE_CONNECTION_SERVICE, true)
        assertEquals(setOf("confirmation"), holding())
        packageManager.setSystemFeature(PackageManager.FEATURE_TELEPHONY, true)
        assertEquals(setOf("supported"), holding())
    }
}
