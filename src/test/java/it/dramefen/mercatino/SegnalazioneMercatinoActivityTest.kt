/*
 * Drives the new-market report form through Robolectric, with FixedGeocoder shadowing the Geocoder
 * so that the address lookup for the pin at 41.9, 12.45 returns a chosen list or fails. Helpers
 * type into fields, open a picker and choose an item, or press send followed by the positive
 * button of the newest dialog. They idle the main looper after each click so that dialogs and
 * results are in place before the next step. The tests cover a full send reaching the backend's
 * data file and Realm, the order of the send checks, a form destroyed before the reply, and a pin
 * outside Italy.
 */
package it.dramefen.mercatino

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Bitmap
import android.location.Address
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.EditText
import com.google.gson.JsonParser
import io.realm.Realm
import it.dramefen.mercatino.model.SegnalazioneMercatinoItem
import it.dramefen.mercatino.ui.SegnalazioneMercatinoActivity
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [FixedGeocoder::class])
class SegnalazioneMercatinoActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    /** The form as the map opens it for the confirmed pin; the Geocoder finds [found] there (null: it fails, as offline). */
    private fun start(found: List<Address>?): ActivityController<SegnalazioneMercatinoActivity> {
        // Set before setup(), since the lookup result is already in the address field when form()
        // returns.
        FixedGeocoder.results = found
        return Robolectric.buildActivity(SegnalazioneMercatinoActivity::class.java,
            Intent(app, SegnalazioneMercatinoActivity::class.java).putExtra("lat", 41.9).putExtra("lng", 12.45)).setup()
    }
    private fun form(vararg found: Address) = start(found.toList()).get()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    private fun type(a: Activity, id: Int, s: String) = a.findViewById<EditText>(id).setText(s)
    private fun click(a: Activity, id: Int) = a.findViewById<View>(id).performClick().also { idle() }
    private fun yes() = ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick().also { idle() }
    private fun message() = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString()
    /**
     * The positive click answers whatever dialog the send opens, either a confirmation or a
     * warning, and message() then reads that same dialog.
     */
    private fun send(a: Activity) = click(a, R.id.btnSend).also { yes() }
    private fun choose(a: Activity, id: Int, item: Int) {
        click(a, id)
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item)
        idle()
    }

    @Test
    fun aFilledReportIsSentWithItsPhotoAndKeptAwaitingValidation() {
        val backend = startBackend()
        try {
            val form = form(address("Via dei Fori Imperiali, Roma", "IT"))
            assertEquals("Via dei Fori Imperiali, Roma", form.findViewById<EditText>(R.id.edtAddress).text.toString())
            type(form, R.id.edtTitle, "Mercatino dei Fori")
            choose(form, R.id.specializzazione, 4) // "Articoli musicali"
            type(form, R.id.description, "Ogni domenica")
            choose(form, R.id.prefixWebSite, 0) // "http://"
            type(form, R.id.edtWebSite, "fori.it")
            choose(form, R.id.fab, 0) // gallery
            // Choosing the gallery starts an ACTION_PICK for a result. Answering it with the file
            // Uri of an 8×8 PNG written to the cache gives the form a photo to upload.
            val pick = shadowOf(form).nextStartedActivityForResult
            assertEquals(Intent.ACTION_PICK, pick.intent.action)
            val photo = File(app.cacheDir, "pick.png")
            photo.outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
            shadowOf(form).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
            send(form)
            // The thanks dialog appears only after the backend has replied, so this wait also
            // covers the upload.
            idleUntil { message() == app.getString(R.string.grazie_segnalazione) }

            val sent = JsonParser.parseString(backendData.readText()).asJsonObject["segnalazioni"].asJsonArray.last().asJsonObject
            assertEquals("Mercatino dei Fori", sent["name"].asString)
            assertEquals("Articoli Musicali", sent["specializzazione"].asString)
            assertEquals("http://fori.it", sent["website"].asString)
            // The coordinates come from the intent extras; the backend stores them as numbers,
            // which read back as "41.9" and "12.45".
            assertEquals("Lazio/Roma/41.9/12.45", listOf("region", "city", "lat", "lon").joinToString("/") { sent[it].asString })
            // The backend records photoSize only for a part sent with a filename, taken from its
            // byte length, so a positive size shows the photo went as a file.
            assertTrue(sent["photoSize"].asInt > 0)
            val kept = Realm.getDefaultInstance().where(SegnalazioneMercatinoItem::class.java).findFirst()!!
            assertEquals(sent["segnalazioneId"].asLong, kept.segnalazioneId)
            assertEquals(app.getString(R.string.attesa_validazione), kept.stato)
            // Confirming the thanks dialog closes the form.
            yes()
            assertTrue(form.isFinishing)
        } finally {
            backend.stop()
        }
    }

    @Test
    fun sendStopsAtEachMissingPiece() {
        val form = form() // nothing found there: the address stays empty
        val network = shadowOf(app.getSystemService(ConnectivityManager::class.java))
        val online = app.getSystemService(ConnectivityManager::class.java).activeNetworkInfo
        // With no active network, the connection check answers before any field is looked at.
        network.setActiveNetworkInfo(null)
        send(form)
        assertEquals(app.getString(R.string.connessione_assente), message())
        network.setActiveNetworkInfo(online)
        // Each warning names the first empty field, title before address. Filling that field lets
        // the next send reach the following check.
        for ((field, warning) in listOf(R.id.edtTitle to R.string.title_empty, R.id.edtAddress to R.string.address_empty)) {
            send(form)
            assertEquals(app.getString(warning), message())
            type(form, field, "Piazza Navona")
        }
        // With title and address filled, the speciality left unchosen stops the send, and nothing
        // is stored in Realm.
        send(form)
        assertEquals(app.getString(R.string.specializzazione_empty), message())
        assertNull(Realm.getDefaultInstance().where(SegnalazioneMercatinoItem::class.java).findFirst())
    }

    @Test
    fun offlineTheAddressIsTypedAndAReplyAfterTheFormIsGoneIsDropped() {
        val backend = startBackend()
        try {
            // null makes the lookup fail, so the address field starts empty and has to be typed.
            val started = start(null)
            val form = started.get()
            assertEquals("", form.findViewById<EditText>(R.id.edtAddress).text.toString())
            type(form, R.id.edtTitle, "Mercatino dei Fori")
            type(form, R.id.edtAddress, "Via dei Fori Imperiali, Roma")
            choose(form, R.id.specializzazione, 0)
            send(form)
            // The form is destroyed before the reply comes. The test then needs only that the run
            // goes on and that the typed address reached the backend.
            started.pause().stop().destroy()
            idleUntilAnswered()
            val sent = JsonParser.parseString(backendData.readText()).asJsonObject["segnalazioni"].asJsonArray.last().asJsonObject
            assertEquals("Via dei Fori Imperiali, Roma", sent["address"].asString)
        } finally {
            backend.stop()
        }
    }

    @Test
    fun aPointOutsideItalyIsRefused() {
        // A result whose country is FR makes the form refuse the pin with not_italy_mes;
        // confirming that dialog closes the form.
        val form = form(address("Rue de Rivoli, Paris", "FR"))
        assertEquals(app.getString(R.string.not_italy_mes), message())
        yes()
        assertTrue(form.isFinishing)
    }
}
