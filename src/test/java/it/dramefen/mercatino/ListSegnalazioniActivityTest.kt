/*
 * Robolectric tests for the list of stored reports. Two reports are written straight into Realm,
 * and the tests check the rows shown and deletion behind a confirm dialog. They also check that
 * the segnala link finishes the list with RESULT_OK, which the map treats as the signal for report
 * mode.
 */
package it.dramefen.mercatino

import android.app.Activity
import android.content.DialogInterface.BUTTON_NEGATIVE
import android.content.DialogInterface.BUTTON_POSITIVE
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import io.realm.Realm
import it.dramefen.mercatino.model.SegnalazioneMercatinoItem
import it.dramefen.mercatino.ui.ListSegnalazioniActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ListSegnalazioniActivityTest {

    private fun open() = Robolectric.buildActivity(ListSegnalazioniActivity::class.java).setup().get()

    @Test
    fun showsTheStoredReportsAndDeletesOneAfterConfirming() {
        Realm.getDefaultInstance().run {
            beginTransaction()
            // The id is passed as the Realm primary key in createObject and also set as
            // segnalazioneId. The list shows each report's name and stato.
            for ((id, stato) in listOf(501L to "Accettato", 503L to "In attesa di validazione"))
                createObject(SegnalazioneMercatinoItem::class.java, id).apply { segnalazioneId = id; name = "M$id"; this.stato = stato }
            commitTransaction()
        }
        val list = open()
        val recycler = list.findViewById<RecyclerView>(R.id.recyclerMercatini)
        fun rows() = (0 until recycler.childCount).map { recycler.getChildAt(it) }
            .map { it.findViewById<TextView>(R.id.name).text.toString() + "/" + it.findViewById<TextView>(R.id.stato).text }
        // Rows appear in the order the reports were created.
        assertEquals(listOf("M501/Accettato", "M503/In attesa di validazione"), rows())
        recycler.getChildAt(0).findViewById<View>(R.id.delete).performClick()
        // The negative button must leave both the row and the stored report in place.
        clickDialog(BUTTON_NEGATIVE)
        assertEquals(2, rows().size)
        recycler.getChildAt(0).findViewById<View>(R.id.delete).performClick()
        // Only after the positive button is the first report removed, both from the screen and
        // from Realm, as the query below checks.
        clickDialog(BUTTON_POSITIVE)
        assertEquals(listOf("M503/In attesa di validazione"), rows())
        assertEquals(listOf(503L), Realm.getDefaultInstance().where(SegnalazioneMercatinoItem::class.java).findAll().map { it.id })
    }

    @Test
    fun segnalaReturnsToTheMapInReportMode() {
        val list = open()
        // The segnala link returns with no data; the map needs only the result code.
        list.findViewById<TextView>(R.id.segnalaText).performClick()
        assertTrue(list.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(list).resultCode)
    }
}
