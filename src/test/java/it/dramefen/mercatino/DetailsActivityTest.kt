/*
 * Robolectric tests for the details screen, which is opened with the market id in an "id" extra.
 * Before each test a new backend is started on its default data and the splash downloads it, so
 * Realm holds the markets the screen reads. After each test that backend is stopped. The tests
 * check four things: the shown fields, the result each click hands back before finishing, the call
 * permission and confirmation, and the toasts for a market with no site or phone.
 */
package it.dramefen.mercatino

import android.Manifest
import android.app.Activity
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.content.pm.PackageManager
import android.view.View
import android.widget.TextView
import backend.MercatinoBackend
import io.realm.Realm
import it.dramefen.mercatino.model.MercatinoItem
import it.dramefen.mercatino.ui.DetailsActivity
import it.dramefen.mercatino.ui.SegnalazioneAnomaliaActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class DetailsActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var backend: MercatinoBackend

    /**
     * startBackend must run first: it points the app at the new backend, and only then does
     * downloadMarkets let the splash fetch and store its markets.
     */
    @Before
    fun download() { backend = startBackend(); downloadMarkets() }

    @After
    fun stopBackend() = backend.stop()

    /** Opens the details as the map does. */
    private fun details(id: Long) = Robolectric.buildActivity(DetailsActivity::class.java,
        Intent(app, DetailsActivity::class.java).putExtra("id", id)).setup().get()

    @Test
    fun showsEveryFieldAndReturnsTheChosenActionToTheMap() {
        // The market is read back from Realm as the download stored it, so the expected texts come
        // from the data rather than from the test.
        val m = Realm.getDefaultInstance().where(MercatinoItem::class.java).equalTo("id", 1L).findFirst()!!
        val fields = listOf(m.name, m.address, m.webSite, m.phone, m.specializzazione, m.description)
        // This check guards the comparison below: a blank field would match an empty TextView, and
        // the test would then prove nothing.
        assertFalse(fields.any { it.isNullOrBlank() })
        val d = details(1)
        assertEquals(fields, listOf(R.id.titleTxt, R.id.addressTxt, R.id.webSiteTxt, R.id.telefonoTxt,
            R.id.specializzazioneTxt, R.id.descrizioneTxt).map { d.findViewById<TextView>(it).text.toString() })
        // Each pair links a clicked view to the ACTION_TYPE value the caller is expected to
        // receive.
        for ((view, action) in listOf(R.id.addressTxt to 1000, R.id.webSiteTxt to 1002, R.id.fabGo to 1001)) {
            // A new screen is built for each click, because every click finishes the screen it
            // runs on.
            val a = details(1)
            a.findViewById<View>(view).performClick()
            assertTrue(a.isFinishing)
            assertEquals(Activity.RESULT_OK, shadowOf(a).resultCode)
            assertEquals(action, shadowOf(a).resultIntent.getIntExtra("ACTION_TYPE", 0))
            assertEquals(1L, shadowOf(a).resultIntent.getLongExtra("MERCATINO_ID", 0))
        }
    }

    @Test
    fun phoneAsksThePermissionThenConfirmsAndCalls() {
        val d = details(1)
        d.findViewById<TextView>(R.id.telefonoTxt).performClick()
        // The click only requests CALL_PHONE. The test grants it on the application and delivers
        // the result itself, since Robolectric shows no system dialog.
        val request = shadowOf(d).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.CALL_PHONE), request.requestedPermissions.toList())
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE)
        d.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        // The call is started only after the confirmation dialog's positive button is pressed.
        clickDialog(BUTTON_POSITIVE)
        val call = shadowOf(d).nextStartedActivity
        assertEquals(Intent.ACTION_CALL, call.action)
        assertEquals("tel:+39 06 5817 4210", call.dataString)
    }

    @Test
    fun marketWithoutSiteOrPhoneOnlyToasts() {
        // The test relies on market 9 in the backend data having neither a site nor a phone. Both
        // clicks must then toast and leave the screen open.
        val d = details(9)
        d.findViewById<TextView>(R.id.webSiteTxt).performClick()
        assertEquals(app.getString(R.string.website_not_avaible), ShadowToast.getTextOfLatestToast())
        d.findViewById<TextView>(R.id.telefonoTxt).performClick()
        assertEquals(app.getString(R.string.phone_number_empty), ShadowToast.getTextOfLatestToast())
        assertFalse(d.isFinishing)
        // No permission is requested when there is no number to call.
        assertNull(shadowOf(d).lastRequestedPermission)
    }

    @Test
    fun segnalaConfirmsThenOpensTheAnomalyReportForThisMarket() {
        val d = details(3)
        d.findViewById<TextView>(R.id.segnalaBtn).performClick()
        // Segnala first asks for confirmation. The positive button opens the anomaly report, which
        // receives this market's id under "id".
        clickDialog(BUTTON_POSITIVE)
        val report = shadowOf(d).nextStartedActivity
        assertEquals(SegnalazioneAnomaliaActivity::class.java.name, report.component!!.className)
        assertEquals(3L, report.extras!!.getLong("id"))
    }
}
