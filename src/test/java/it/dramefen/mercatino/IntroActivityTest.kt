/*
 * A Robolectric test for the intro. It pages through its three slides with the next button,
 * checking that exactly one fragment is shown at a time. The done button must then open the map
 * and finish the intro.
 */
package it.dramefen.mercatino

import android.content.Context
import android.view.View
import it.dramefen.mercatino.ui.IntroActivity
import it.dramefen.mercatino.ui.MapsActivity
import it.dramefen.mercatino.ui.fragment.Slide1Fragment
import it.dramefen.mercatino.ui.fragment.Slide2Fragment
import it.dramefen.mercatino.ui.fragment.Slide3Fragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class IntroActivityTest {

    @Test
    fun threeSlidesSaveTheFlagAndDoneOpensTheMap() {
        val intro = Robolectric.buildActivity(IntroActivity::class.java).setup().get()
        // The flag is already saved once setup() returns, before any slide has been seen. The
        // default of false makes the check fail if the flag is missing.
        assertTrue(intro.getSharedPreferences("PREFERENCE_MERCATINO_USATO", Context.MODE_PRIVATE).getBoolean("PREFERENCE_SHOW_INTRO", false))
        val slides = mutableListOf<Class<*>>()
        repeat(3) {
            // single() fails if the pager ever holds more or fewer than one fragment.
            slides += intro.supportFragmentManager.fragments.single().javaClass
            // button3 is the next button; button1, pressed after the loop, is done.
            intro.findViewById<View>(android.R.id.button3).performClick()
        }
        assertEquals(listOf(Slide1Fragment::class.java, Slide2Fragment::class.java, Slide3Fragment::class.java), slides)
        intro.findViewById<View>(android.R.id.button1).performClick()
        assertEquals(MapsActivity::class.java.name, shadowOf(intro).nextStartedActivity.component!!.className)
        assertTrue(intro.isFinishing)
    }
}
