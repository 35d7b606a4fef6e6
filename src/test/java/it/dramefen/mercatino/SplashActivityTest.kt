/*
 * Runs the splash screen under Robolectric against the local backend. The backend is started with
 * a chosen data file or version pair, or stopped at once so that requests fail. The splash checks
 * the app version against the backend's info reply and may show a mandatory or an optional update
 * dialog. It then downloads the markets and refreshes the stored report states, and two seconds on
 * it opens IntroActivity, or MapsActivity once the intro preference is set. store() seeds market
 * 99 and reports in state "?" so the tests can see what a download replaces or keeps. The backend
 * field lets stopBackend() stop a server that a test keeps running.
 */
package it.dramefen.mercatino

import android.app.Activity
import android.content.Context
import android.content.DialogInterface.BUTTON_NEGATIVE
import android.content.DialogInterface.BUTTON_POSITIVE
import android.net.ConnectivityManager
import android.os.Looper
import backend.MercatinoBackend
import io.realm.Realm
import it.dramefen.mercatino.model.MercatinoItem
import it.dramefen.mercatino.model.SegnalazioneMercatinoItem
import it.dramefen.mercatino.ui.IntroActivity
import it.dramefen.mercatino.ui.MapsActivity
import it.dramefen.mercatino.ui.SplashActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private var backend: MercatinoBackend? = null

    @After
    fun stopBackend() { backend?.stop() }

    private fun start() = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
    /**
     * Returns the class of the next started activity, or null when none was started. Each call
     * takes that intent off the shadow's queue.
     */
    private fun next(a: Activity) = shadowOf(a).nextStartedActivity?.component?.className
    private fun marketIds() = Realm.getDefaultInstance().where(MercatinoItem::class.java).findAll().map { it.id }

    private fun store(vararg reports: Long) = Realm.getDefaultInstance().run {
        beginTransaction()
        createObject(MercatinoItem::class.java, 99L)
        reports.forEach { createObject(SegnalazioneMercatinoItem::class.java, it).apply { segnalazioneId = it; stato = "?" } }
        commitTransaction()
    }

    @Test
    fun downloadsTheMarketsAndReportStatesThenOpensTheIntroAfterTwoSeconds() {
        backend = startBackend()
        store(501, 502, 503, 504)
        val splash = start()
        // Up to 500 rounds of idling plus a 20 ms sleep give the background requests about 10 s of
        // real time to finish.
        for (i in 1..500) if (splash.isFinishRequest && splash.isFinishRequestSegnalazione) break
            else { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) } // no simulated time passes: still within 2 s
        // Both flags set while the activity is not yet finishing shows that the move waits for the
        // delay, not only for the downloads.
        assertTrue(splash.isFinishRequest && splash.isFinishRequestSegnalazione && !splash.isFinishing)
        idleUntil { splash.isFinishing }
        assertEquals(IntroActivity::class.java.name, next(splash))
        // The ten downloaded markets replace the seeded market 99.
        assertEquals((1L..10L).toList(), marketIds().sortedBy { it })
        val states = Realm.getDefaultInstance().where(SegnalazioneMercatinoItem::class.java).findAll().associate { it.segnalazioneId to it.stato }
        // 501 to 503 take the states the backend holds for them. 504 keeps "?" because the backend
        // leaves out any id it holds no report for.
        assertEquals(mapOf<Long?, String?>(501L to app.getString(R.string.stato_accettato), 502L to app.getString(R.string.stato_rifiutato),
            503L to app.getString(R.string.attesa_validazione), 504L to "?"), states)
    }

    @Test
    fun offlineShowsAToastAndOpensTheMapOnceTheIntroWasSeen() {
        // With the intro marked as seen, the splash goes to the map instead of the intro.
        app.getSharedPreferences("PREFERENCE_MERCATINO_USATO", Context.MODE_PRIVATE).edit().putBoolean("PREFERENCE_SHOW_INTRO", true).commit()
        startBackend().stop() // a request, if any, fails on loopback
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        val splash = start()
        idleUntil { splash.isFinishing }
        assertEquals(app.getString(R.string.no_interner), ShadowToast.getTextOfLatestToast())
        assertEquals(MapsActivity::class.java.name, next(splash))
    }

    @Test
    fun unreachableServerShowsAnErrorAndGoesOnWithTheStoredMarkets() {
        // With the server unreachable, the error toast is shown and market 99 stays, since no
        // download replaced it.
        startBackend().stop()
        store()
        val splash = start()
        idleUntil { splash.isFinishing }
        assertEquals(app.getString(R.string.error_server), ShadowToast.getTextOfLatestToast())
        assertEquals(IntroActivity::class.java.name, next(splash))
        assertEquals(listOf(99L), marketIds())
    }

    @Test
    fun failedMarketDownloadKeepsTheStoredMarkets() {
        backend = startBackend(json = """{"mercatini":"x","segnalazioni":[]}""") // mercatino/all -> 400
        // In this data "mercatini" is not an array, so the backend's getAsJsonArray throws and its
        // catch answers 400. The seeded market 99 must survive the failed download.
        store()
        val splash = start()
        idleUntil { splash.isFinishing }
        assertEquals(app.getString(R.string.error_server), ShadowToast.getTextOfLatestToast())
        assertEquals(IntroActivity::class.java.name, next(splash))
        assertEquals(listOf(99L), marketIds())
    }

    /** Waits for the update dialog and checks its title. */
    private fun updateDialog(title: Int) {
        idleUntil { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        assertEquals(app.getString(title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
    }

    @Test
    fun bothButtonsOfTheMandatoryUpdateFinishWithoutGoingOn() {
        // A required version above the installed one makes the update mandatory.
        backend = startBackend(required = "1.1")
        for (button in listOf(BUTTON_POSITIVE, BUTTON_NEGATIVE)) {
            val splash = start()
            updateDialog(R.string.updateAvaibleObligatorio)
            clickDialog(button)
            // Three simulated seconds pass the splash's two-second delay, so any move to the next
            // screen would already have started.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
            assertTrue(splash.isFinishing)
            if (button == BUTTON_POSITIVE)
                // Only the positive button opens the store page. Because that intent is taken off
                // the queue, next() then finding nothing shows that neither button goes on to the
                // intro or the map.
                assertEquals("market://details?id=it.dramefen.mercatino", shadowOf(splash).nextStartedActivity.dataString)
            assertNull(next(splash))
        }
        // No button led to the download, so Realm holds no markets.
        assertEquals(emptyList<Long>(), marketIds())
    }

    @Test
    fun versionsAreComparedPartByPartAndBackLeavesTheMandatoryUpdate() {
        backend = startBackend(required = "1.5")
        // 1.4.2 loses to 1.5 at the second part, 4 against 5; 1.4-beta must also count as older,
        // since it brings up the same mandatory dialog.
        for (installed in listOf("1.4.2", "1.4-beta")) {
            // Changes the versionName that the package manager reports for the app.
            shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).versionName = installed
            val splash = start()
            updateDialog(R.string.updateAvaibleObligatorio)
            // Cancelling is what the back key does; on the mandatory dialog it still ends the
            // splash without going on.
            ShadowAlertDialog.getLatestAlertDialog().cancel()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
            assertTrue(splash.isFinishing)
            assertNull(next(splash))
        }
    }

    @Test
    fun declinedOrCancelledOptionalUpdateGoesOnWithTheDownloads() {
        // Only the current version is raised, so the dialog is the optional one and declining it
        // lets start-up continue.
        backend = startBackend(current = "1.1")
        for (decline in listOf({ clickDialog(BUTTON_NEGATIVE) }, { ShadowAlertDialog.getLatestAlertDialog().cancel() })) {
            val splash = start()
            updateDialog(R.string.updateAvaibleFacoltativo)
            decline()
            idleUntil { splash.isFinishing }
            assertEquals(IntroActivity::class.java.name, next(splash))
        }
        // Both runs went on to the download, which leaves the ten markets.
        assertEquals(10, marketIds().size)
    }

    @Test
    fun anErrorCodeFromTheUpdateCheckShowsAnErrorAndGoesOn() {
        // An empty required version makes the backend's info reply carry error_code 1. The splash
        // treats it as a server error and goes on.
        backend = startBackend(required = "")
        val splash = start()
        idleUntil { splash.isFinishing }
        assertEquals(app.getString(R.string.error_server), ShadowToast.getTextOfLatestToast())
        assertEquals(IntroActivity::class.java.name, next(splash))
    }
}
