package cz.dorvezo.gui

import cz.dorvezo.startup.Embryo
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun applicationStartsItsServices() {
        var ready = false
        Embryo.getStartupHandler().lifecycle.whenReady { ready = true }
        assertTrue(ready)
    }
}
