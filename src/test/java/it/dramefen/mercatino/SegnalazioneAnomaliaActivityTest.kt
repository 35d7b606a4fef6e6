/*
 * Drives the anomaly-report form through Robolectric against the local test backend. open() starts
 * the activity for a market id. send() can pick a reason from the picker dialog, then presses send
 * and waits for the dialog that answers. The tests check that dialog, the reports saved in Realm
 * and, after a successful send, the last report the backend wrote to its data file. Stopping the
 * backend before a send makes the request fail, which gives the error paths.
 */
package it.dramefen.mercatino

import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.widget.EditText
import android.widget.TextView
import com.google.gson.JsonParser
import io.realm.Realm
import it.dramefen.mercatino.model.SegnalazioneMercatinoItem
import it.dramefen.mercatino.ui.SegnalazioneAnomaliaActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class SegnalazioneAnomaliaActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    /** Opens the report form as the details screen does. */
    private fun open(id: Long) = Robolectric.buildActivity(SegnalazioneAnomaliaActivity::class.java,
        Intent(app, SegnalazioneAnomaliaActivity::class.java).putExtra("id", id)).setup().get()

    private fun dialog(): AlertDialog? = ShadowAlertDialog.getLatestAlertDialog()
    /** A market stored here but unknown to the backend. */
    private val unknown = market(77, "Sconosciuto", "Altro", 41.9, 12.5)
    private fun reports() = Realm.getDefaultInstance().where(SegnalazioneMercatinoItem::class.java).findAll()

    /** Picks the reason (index in the picker, or none) and sends; returns the dialog that answers. */
    private fun send(a: SegnalazioneAnomaliaActivity, reason: Int?): AlertDialog {
        // With no reason the picker is never opened, so the activity's own check for an empty
        // reason is what answers the send.
        if (reason != null) {
            a.findViewById<TextView>(R.id.tipoSegnalazione).performClick()
            shadowOf(dialog()).clickOnItem(reason)
        }
        // Captured after the picker has closed, so neither the picker nor a dialog left by an
        // earlier send can end the wait.
        val before = dialog()
        a.findViewById<TextView>(R.id.btnSend).performClick()
        // A ProgressDialog shown while the request runs does not count; the wait ends at the first
        // new dialog that is showing and is not one.
        idleUntil { dialog() !== before && dialog()!!.isShowing && dialog() !is ProgressDialog }
        return dialog()!!
    }

    @Test
    fun sendsTheReasonAndKeepsTheReportAwaitingValidation() {
        val backend = startBackend()
        try {
            downloadMarkets()
            val a = open(2)
            a.findViewById<EditText>(R.id.descrizione).setText("Spostato in Piazza Municipio")
            // Index 1 of the picker is the closing reason: the field then shows motivation_close
            // and the backend receives MOTIVATION_CLOSE.
            val thanks = send(a, 1)
            assertEquals(app.getString(R.string.motivation_close), a.findViewById<TextView>(R.id.tipoSegnalazione).text)
            assertEquals(app.getString(R.string.grazie_segnalazione), shadowOf(thanks).message)
            val r = reports().single()
            // The backend numbers a new report one above the largest stored id and never below
            // 501, so 504 means the highest id in its data is 503. The name comes from market 2 as
            // downloaded.
            assertEquals(listOf<Any?>(504L, "Mercatino di Natale di Piazza Walther", "Spostato in Piazza Municipio", app.getString(R.string.attesa_validazione)),
                listOf(r.segnalazioneId, r.name, r.description, r.stato))
            // The backend stores the ids as JSON numbers; asString reads them back as "504" and
            // "2" for the comparison below.
            val sent = JsonParser.parseString(backendData.readText()).asJsonObject["segnalazioni"].asJsonArray.last().asJsonObject
            assertEquals(listOf("504", "MOTIVATION_CLOSE", "2", "Spostato in Piazza Municipio"),
                listOf("segnalazioneId", "segnalazioneType", "mercatinoToUpdateId", "description").map { sent[it].asString })
            // Confirming the thanks dialog closes the form.
            clickDialog(BUTTON_POSITIVE)
            assertTrue(a.isFinishing)
        } finally {
            backend.stop()
        }
    }

    @Test
    fun withoutAReasonOnlyWarns() {
        startBackend().stop() // a request, if any, fails on loopback
        // Market 77 exists only in Realm, so the form opens without any download, while the
        // backend has no market with that id.
        seed(unknown)
        val a = open(77)
        val warning = send(a, null)
        assertEquals(app.getString(R.string.motivation_empty), shadowOf(warning).message)
        assertTrue(reports().isEmpty())
    }

    @Test
    fun rejectedReportOrServerErrorShowsAnErrorAndTheFormStaysOpen() {
        seed(unknown)
        val backend = startBackend()
        val a = open(77)
        // The backend answers with its own message for a market id missing from its list, and the
        // activity shows that text unchanged.
        assertEquals("Il mercatino indicato non esiste", shadowOf(send(a, 3)).message) // errorCode 1
        backend.stop()
        // This is a second send on the same form with the server gone: the failed request gives
        // the generic sorry_error instead.
        assertEquals(app.getString(R.string.sorry_error), shadowOf(send(a, 3)).message)
        assertFalse(a.isFinishing)
        assertTrue(reports().isEmpty())
    }

    @Test
    fun unknownMarketShowsAProblemThatClosesTheScreen() {
        // 404 is an id this test never stores, so the activity finds no market and shows
        // problema_mess as soon as it opens.
        val a = open(404)
        assertEquals(app.getString(R.string.problema_mess), shadowOf(dialog()).message)
        clickDialog(BUTTON_POSITIVE)
        assertTrue(a.isFinishing)
    }
}
