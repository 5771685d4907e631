package net.pelvavo.agesignals

import agecheck.AgeClientFactory
import agecheck.AgeRange
import example.Example
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AgeSignalsModuleTest {

    @After
    fun notShared() {
        AgeClientFactory.status = 0
        AgeClientFactory.range = null
    }

    @Test
    fun askReadsTheAgeRangeOnlyWhenShared() {
        val ask = Example.load(AgeSignalsModule(), Example.activity())
        assertEquals(mapOf("shared" to false, "why" to "not shared"), Example.await(ask, "ask"))
        AgeClientFactory.status = 1
        assertEquals(mapOf("shared" to false, "why" to "no age range is held"), Example.await(ask, "ask"))
        AgeClientFactory.range = AgeRange(13, 15)
        assertEquals(mapOf("shared" to true, "ageLower" to 13, "ageUpper" to 15), Example.await(ask, "ask"))

        val noActivity = Example.load(AgeSignalsModule(), null)
        assertEquals(mapOf("shared" to false, "why" to "no activity"), Example.await(noActivity, "ask"))
    }
}
