/*
 * Shows one market entry, looked up in the default Realm by the "id" long extra, by filling the
 * collapsing toolbar and text views from it, then wires the click handlers. Address, website and
 * map taps hand the chosen action and id back to the caller as an activity result and close. Phone
 * taps ask for CALL_PHONE and confirm before dialing. The report button opens
 * SegnalazioneAnomaliaActivity with the same id. The Realm opened in onCreate stays open, keeping
 * the managed mercatinoItem readable, until onDestroy closes it.
 */
package it.dramefen.mercatino.ui

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import com.google.android.material.snackbar.Snackbar
import io.realm.Realm
import it.dramefen.mercatino.R
import it.dramefen.mercatino.model.MercatinoItem
import it.dramefen.mercatino.utils.GlideApp
import it.dramefen.mercatino.utils.MercatinoCostant
import kotlinx.android.synthetic.main.activity_details.*
import org.jetbrains.anko.alert
import org.jetbrains.anko.longToast
import permission.auron.com.permissionhelper.ActivityManagePermission
import permission.auron.com.permissionhelper.PermissionResult

class DetailsActivity : ActivityManagePermission() {

    /**
     * Null only when the intent carries no extras; Bundle.getLong returns 0 for a missing key. The
     * click handlers unwrap it with !!.
     */
    private var mercatinoId: Long? = null
    private lateinit var realm: Realm
    /**
     * Live Realm object, readable only while realm is open. It is null when no row has the id, and
     * then every text view is set to null.
     */
    private var mercatinoItem: MercatinoItem? = null

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_details)

        mercatinoId = intent.extras?.getLong("id")
        realm = Realm.getDefaultInstance()
        mercatinoItem =
            realm.where(MercatinoItem::class.java).equalTo("id", mercatinoId).findFirst()

        toolbar?.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp)
        setSupportActionBar(toolbar)

        updateGui()
        setListner()

    }

    /**
     * Must run after setContentView and the Realm lookup. A null or blank description hides both
     * its title and its text. A null or empty image URL skips the Glide load, so the layout's own
     * drawable stays.
     */
    fun updateGui(){

        toolbarLayout.title = mercatinoItem?.name
        toolbarLayout.setCollapsedTitleTextColor(ContextCompat.getColor(this,R.color.white))
        toolbarLayout.setExpandedTitleColor(ContextCompat.getColor(this,R.color.white))

        // The same font is set for the collapsed and expanded states, so the title keeps its face
        // while the toolbar collapses.
        val comming = ResourcesCompat.getFont(this,R.font.coming_soon)
        toolbarLayout.setCollapsedTitleTypeface(comming)
        toolbarLayout.setExpandedTitleTypeface(comming)

        titleTxt.text = mercatinoItem?.name
        addressTxt.text = mercatinoItem?.address
        webSiteTxt.text = mercatinoItem?.webSite
        telefonoTxt.text = mercatinoItem?.phone
        specializzazioneTxt.text = mercatinoItem?.specializzazione

        if (mercatinoItem?.description.isNullOrBlank()){
            descrizioneTxt.visibility = View.GONE
            descriptionTitle.visibility = View.GONE
        }else{
            descrizioneTxt.text = mercatinoItem?.description
        }

        if (!TextUtils.isEmpty(mercatinoItem?.imageUrl)) {

            GlideApp.with(this)
                .load(mercatinoItem?.imageUrl)
                .fitCenter()
                .placeholder(R.drawable.ic_crop_original_white_36dp)
                .into(mercatinoImage)
        }
    }

    private fun setListner() {

        toolbar.setNavigationOnClickListener { finish() }

        // Address, website and map all end this screen through returningIntent. Only the action
        // code differs, and the caller decides what to do with it.
        addressTxt.setOnClickListener { returningIntent(MercatinoCostant.ActionAddressClick, mercatinoId!!) }

        webSiteTxt.setOnClickListener {
            // Checks the displayed text rather than the model. With no website, a toast is shown
            // and the activity stays open.
            if (webSiteTxt.text.isNullOrBlank()) {
               longToast(R.string.website_not_avaible)
            } else {
                returningIntent(MercatinoCostant.ActiononWebSiteClick, mercatinoId!!)
            }
        }
        fabGo.setOnClickListener { returningIntent(MercatinoCostant.ActiononMapClick, mercatinoId!!) }

        telefonoTxt.setOnClickListener {
            if (!mercatinoItem?.phone.isNullOrBlank()) {
                // Dialing happens only after both the runtime permission and the yes/no dialog.
                // Temporary and permanent denial show the same snackbar.
                askCompactPermission(Manifest.permission.CALL_PHONE, object: PermissionResult {
                    override fun permissionDenied() {
                        Snackbar.make(coordinator, R.string.permission_phone_required, Snackbar.LENGTH_LONG).show()
                    }

                    override fun permissionForeverDenied() {
                        Snackbar.make(coordinator, R.string.permission_phone_required, Snackbar.LENGTH_LONG).show()
                    }

                    override fun permissionGranted() {
                        alert(getString(R.string.chiamare_mes), getString(R.string.chiamare)) {
                            positiveButton(R.string.si) {
                                startActivity(Intent(Intent.ACTION_CALL).apply {
                                    // Whitespace around the stored number is trimmed before the
                                    // tel: URI is built.
                                    data = Uri.parse("tel:" + mercatinoItem?.phone?.trim())
                                })
                                it.dismiss()
                            }
                            negativeButton(R.string.no) {
                                it.dismiss()
                            }
                        }.show()
                    }
                })
            } else {
               longToast(R.string.phone_number_empty)
            }
        }

        segnalaBtn.setOnClickListener {

            alert(getString(R.string.segnala_anomalia_mes), getString(R.string.segnala_anomalia)){
                positiveButton(R.string.si){
                    // Unlike the other actions, this one does not finish, so coming back from the
                    // report screen returns here.
                    startActivity(Intent(this@DetailsActivity, SegnalazioneAnomaliaActivity::class.java).apply {

                        this.putExtra("id", mercatinoItem?.id)
                    })
                }
                negativeButton(R.string.no){
                    it.dismiss()
                }
            }.show()

        }
    }

    /**
     * The caller reads ACTION_TYPE (an address, map or website action) and MERCATINO_ID. setResult must come
     * before finish for the caller to receive them.
     */
    private fun returningIntent(actionType: Int, mercatinoId: Long){
        val returnIntent = Intent()
        returnIntent.putExtra("ACTION_TYPE",actionType)
        returnIntent.putExtra("MERCATINO_ID",mercatinoId)
        setResult(Activity.RESULT_OK,returnIntent)
        finish()
    }

    override fun onDestroy() {
        // Closed before the superclass teardown. After this, mercatinoItem must not be read.
        realm.close()
        super.onDestroy()
    }
}
