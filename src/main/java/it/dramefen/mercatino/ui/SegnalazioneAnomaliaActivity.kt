/*
 * Lets the user report a problem with one stored market and records the accepted report locally.
 * onCreate loads the MercatinoItem from the default Realm by the id in the intent extras, then
 * fills the collapsing toolbar and image and wires the listeners. On send, the chosen reason label
 * is mapped to a fixed code and posted with the description and market id through FluidRequest's
 * service, behind a blocking progress dialog. A success reply with errorCode 0 stores a
 * SegnalazioneMercatinoItem in the same Realm, whose lifetime runs from onCreate to onDestroy.
 */
package it.dramefen.mercatino.ui

import android.os.Bundle
import android.text.TextUtils
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import io.realm.Realm
import it.dramefen.mercatino.R
import it.dramefen.mercatino.http.FluidRequest
import it.dramefen.mercatino.http.dto.SegnalazioneResponse
import it.dramefen.mercatino.http.dto.SegnalazioniDTO
import it.dramefen.mercatino.model.MercatinoItem
import it.dramefen.mercatino.model.SegnalazioneMercatinoItem
import it.dramefen.mercatino.utils.GlideApp
import kotlinx.android.synthetic.main.activity_segnalazione_anomalia.*
import org.jetbrains.anko.alert
import org.jetbrains.anko.indeterminateProgressDialog
import org.jetbrains.anko.selector
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class SegnalazioneAnomaliaActivity : AppCompatActivity() {

    /**
     * Opened in onCreate and closed in onDestroy; the query, the callback's write transaction and
     * the managed mercatinoItem all depend on it staying open in between.
     */
    lateinit var realm: Realm
    /**
     * Null when no stored market matches the id; later code reads it only through safe calls, so
     * missing fields become null rather than throwing.
     */
    var mercatinoItem: MercatinoItem? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_segnalazione_anomalia)
        val extras = intent.extras
        // Bundle.getLong returns 0 for an absent key, so id is null only when the intent carries
        // no extras at all.
        val id: Long? = if (extras != null) {
            extras.getLong("id")
        } else null
        realm = Realm.getDefaultInstance()
        mercatinoItem =
            realm.where(MercatinoItem::class.java).equalTo("id", id).findFirst()
        toolbar.title = mercatinoItem?.name
        toolbar?.setNavigationIcon(
            R.drawable.ic_arrow_back_white_24dp
        )
        toolbarLayout.setCollapsedTitleTextColor(ContextCompat.getColor(this, R.color.white))
        toolbarLayout.setExpandedTitleColor(ContextCompat.getColor(this, R.color.white))
        val font = ResourcesCompat.getFont(this, R.font.coming_soon)
        toolbarLayout.setCollapsedTitleTypeface(font)
        toolbarLayout.setExpandedTitleTypeface(font)
        setSupportActionBar(toolbar)

        // The alert cannot be cancelled, so leaving it means pressing OK, which finishes; the rest
        // of onCreate still runs underneath.
        if (mercatinoItem == null) {
            alert(getString(R.string.problema_mess), getString(R.string.error)) {
                cancellable(false)
                positiveButton(R.string.ok) { finish() }
            }.show()
        }

        // TextUtils.isEmpty counts null as empty, so no Glide load starts when the item or its
        // imageUrl is missing.
        if (!TextUtils.isEmpty(mercatinoItem?.imageUrl)) {
            GlideApp
                .with(this)
                .load(mercatinoItem?.imageUrl)
                .fitCenter()
                .placeholder(R.drawable.ic_broken_image_white_24dp)
                .into(mercatinoImage)
        }

        setListner()
    }

    private fun setListner() {
        toolbar?.setNavigationOnClickListener { finish() }

        tipoSegnalazione.setOnClickListener {
            val motivations = listOf(
                getString(R.string.motivation_not_exist),
                getString(R.string.motivation_close),
                getString(R.string.motivation_spostamento),
                getString(R.string.motivation_altro)
            )
            // The index from the selector picks the label from the same list, so the field always
            // shows one of the four localized reasons after a choice.
            selector(getString(R.string.choose_motivation), motivations) { i ->
                tipoSegnalazione.text = motivations[i]
            }
        }
        btnSend.setOnClickListener {
            // Maps the displayed label back to a locale-independent code by comparing it with the
            // current resource strings; any other text, such as an untouched prompt, falls back to
            // MOTIVATION_ALTRO.
            val motivation: String =
                if (tipoSegnalazione.text.toString() == getString(R.string.motivation_not_exist)) {
                    "MOTIVATION_NOT_EXIST"
                } else if (tipoSegnalazione.text.toString() == getString(R.string.motivation_close)) {
                    "MOTIVATION_CLOSE"
                } else if (tipoSegnalazione.text.toString() == getString(R.string.motivation_spostamento)) {
                    "MOTIVATION_SPOSTAMENTO"
                } else if (tipoSegnalazione.text.toString() == getString(R.string.motivation_altro)) {
                    "MOTIVATION_ALTRO"
                } else "MOTIVATION_ALTRO"

            // When the field still equals the prompt, a warning is shown and the send is aborted
            // before any dialog or request is created.
            if (tipoSegnalazione.text == getString(R.string.choose_motivation)) {
                alert(R.string.motivation_empty, R.string.attenzione) {
                    okButton { dismiss() }
                }.show()
                return@setOnClickListener
            }
            val dialog =
                indeterminateProgressDialog(
                    getString(R.string.richiesta_in_corso),
                    getString(R.string.attendere)
                )
            // The dialog cannot be dismissed by the user, so only the two callbacks below close
            // it.
            dialog.setCancelable(false)
            dialog.setCanceledOnTouchOutside(false)
            dialog.show()

            val payload: SegnalazioniDTO = SegnalazioniDTO()
            payload.description = descrizione.text.toString()
            payload.segnalazioneType = motivation
            payload.mercatinoToUpdateId = mercatinoItem?.id
            val call =
                FluidRequest.getMercatinoService()
                    .deleteMarket("YOUR_API_KEY", mercatinoItem?.id, payload)
            // On Android, Retrofit delivers these callbacks on the main thread, the same thread
            // that opened realm, so the write below is allowed.
            call.enqueue(object : Callback<SegnalazioneResponse> {
                override fun onFailure(call: Call<SegnalazioneResponse>, t: Throwable) {
                    // Once the screen is gone, its dialogs and its Realm are too.
                    if (isDestroyed) return
                    dialog.dismiss()
                    alert(getString(R.string.sorry_error), getString(R.string.errore)) {
                        okButton { }
                    }.show()
                }

                override fun onResponse(
                    call: Call<SegnalazioneResponse>,
                    response: Response<SegnalazioneResponse>
                ) {
                    if (isDestroyed) return
                    dialog.dismiss()
                    // A non-200 code or an empty body gets the generic error; a 200 with a
                    // non-zero errorCode shows the server's own message instead.
                    if (response.code() == 200 && response.body() != null) {
                        if (response.body()?.errorCode == 0) {

                            // createObject needs an open write transaction; the server's
                            // segnalazioneId becomes the primary key, so a reply with id 42 yields
                            // a stored report keyed 42.
                            realm.beginTransaction()
                            val segnalazioneItem: SegnalazioneMercatinoItem? =
                                realm.createObject(
                                    SegnalazioneMercatinoItem::class.java,
                                    response.body()?.segnalazioneId
                                )

                            segnalazioneItem?.tipoSegnazione = "NEW"
                            segnalazioneItem?.address = mercatinoItem?.address
                            segnalazioneItem?.name = mercatinoItem?.name
                            segnalazioneItem?.segnalazioneId =
                                response.body()?.segnalazioneId
                            // The status is stored as localized display text, not as a code.
                            segnalazioneItem?.stato = getString(R.string.attesa_validazione)
                            segnalazioneItem?.lat = mercatinoItem?.lat
                            segnalazioneItem?.lon = mercatinoItem?.lon
                            segnalazioneItem?.description = descrizione.text.toString()
                            segnalazioneItem?.regione = mercatinoItem?.regione

                            realm.insert(segnalazioneItem)
                            // Only after the commit does the new report become visible to other
                            // queries on this Realm.
                            realm.commitTransaction()
                            alert(getString(R.string.grazie_segnalazione), getString(R.string.successo)) {
                                // The qualifier is needed because inside the alert builder an
                                // unqualified finish would not refer to the activity.
                                okButton { this@SegnalazioneAnomaliaActivity.finish() }
                            }.show()

                        } else {
                            alert(response.body()?.message!!, getString(R.string.errore)) {
                                okButton { }
                            }.show()
                        }
                    } else {
                        alert(getString(R.string.sorry_error), getString(R.string.errore)) {
                            okButton { }
                        }.show()
                    }
                }
            })
        }
    }

    override fun onDestroy() {
        // Closing here releases this activity's Realm instance; the isDestroyed guards keep late
        // callbacks from using it afterwards.
        realm.close()
        super.onDestroy()
    }
}
