/*
 * Drives AgeSignalsModule's async ask function through the Example host and checks the map it
 * resolves. Without a shadow the real factory runs, so the answer carries the library's own
 * failure, and a module loaded with no activity answers no activity. With ShadowFactory installed,
 * each step sets what the fake manager will answer next and then calls ask, so the steps must run
 * in this order.
 */
package net.pelvavo.agesignals

import android.content.Context
import com.google.android.play.agesignals.AgeSignalsAccessResult
import com.google.android.play.agesignals.AgeSignalsException
import com.google.android.play.agesignals.AgeSignalsManager
import com.google.android.play.agesignals.AgeSignalsManagerFactory
import com.google.android.play.agesignals.AgeSignalsResult
import com.google.android.play.agesignals.model.AgeSignalsErrorCode
import com.google.android.play.agesignals.model.AgeSignalsStatus
import com.google.android.play.agesignals.testing.FakeAgeSignalsManager
import example.Example
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@RunWith(RobolectricTestRunner::class)
class AgeSignalsModuleTest {

    /** Hands the module the library's fake manager in place of the Play Store's. */
    @Implements(AgeSignalsManagerFactory::class)
    class ShadowFactory {
        companion object {
            /**
             * One fake per class load, shared by every test that installs this shadow, so what a
             * step sets on it is what the next ask sees.
             */
            val fake = FakeAgeSignalsManager()

            @JvmStatic @Implementation
            fun create(context: Context): AgeSignalsManager = fake
        }
    }

    @Test
    fun askReportsTheServicesFailureOrNoActivity() {
        // This machine has no Play Store, so the library refuses in its own words.
        val ask = Example.load(AgeSignalsModule(), Example.activity())
        // The why is the library's error code, a colon, then its message text.
        assertEquals(mapOf("shared" to false, "why" to "-2: Age Signals Error: -2"), Example.await(ask, "ask"))

        val noActivity = Example.load(AgeSignalsModule(), null)
        assertEquals(mapOf("shared" to false, "why" to "no activity"), Example.await(noActivity, "ask"))
    }

    /**
     * Robolectric only shadows classes it instruments, so the factory's class is listed in
     * instrumentedPackages for ShadowFactory to take effect.
     */
    @Test
    @Config(shadows = [ShadowFactory::class], instrumentedPackages = ["com.google.android.play.agesignals.AgeSignalsManagerFactory"])
    fun askReadsTheAgeRangeOnlyWhenShared() {
        val fake = ShadowFactory.fake
        val ask = Example.load(AgeSignalsModule(), Example.activity())
        fun access(status: Int) = fake.setNextAgeSignalsAccessResult(
            AgeSignalsAccessResult.builder().setAgeSignalsStatus(status).build())

        access(AgeSignalsStatus.NOT_SHARED)
        assertEquals(mapOf("shared" to false, "why" to "not shared"), Example.await(ask, "ask"))
        // A shared answer needs two things set: the access status first, then the age range the
        // module reads after it.
        access(AgeSignalsStatus.SHARED)
        fake.setNextAgeSignalsResult(AgeSignalsResult.builder().setAgeLower(13).setAgeUpper(15).build())
        assertEquals(mapOf("shared" to true, "ageLower" to 13, "ageUpper" to 15), Example.await(ask, "ask"))
        fake.setNextAgeSignalsException(AgeSignalsException(AgeSignalsErrorCode.NETWORK_ERROR))
        assertEquals(mapOf("shared" to false, "why" to "-3: Age Signals Error: -3"), Example.await(ask, "ask"))
    }
}
