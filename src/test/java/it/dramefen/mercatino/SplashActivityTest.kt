package it.dramefen.mercatino

import io.realm.Realm
import it.dramefen.mercatino.model.MercatinoItem
import it.dramefen.mercatino.ui.IntroActivity
import it.dramefen.mercatino.ui.SplashActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {

    @Test
    fun downloadsTheMarketsThenOpensTheIntro() {
        val backend = startBackend()
        try {
            val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
            idleUntil { splash.isFinishing }
            assertEquals(IntroActivity::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
            assertEquals(10, Realm.getDefaultInstance().where(MercatinoItem::class.java).findAll().size)
        } finally {
            backend.stop()
        }
    }
}
