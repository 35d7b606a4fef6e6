/*
 * Shows a splash screen that waits for three things before moving on: a two-second timer, a
 * refresh of the locally stored MercatinoItem list, and a status refresh of the stored
 * SegnalazioneMercatinoItem records. Each of these sets its own flag and then calls
 * startMapsActivity, which proceeds only once all three flags are true. Online, onCreate starts
 * checkUpdate, which compares the installed version with two versions sent by the server and
 * either blocks on a mandatory update, offers an optional one, or starts both list updates.
 * Offline or on a server error, both request flags are set at once, so only the timer gates the
 * exit. A single Realm instance opened in onCreate is shared by both updates and closed in
 * onDestroy.
 */
package it.dramefen.mercatino.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.widget.ProgressBar
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.iid.InstanceIdResult
import com.google.gson.JsonObject

import io.realm.Realm

import it.dramefen.mercatino.R
import it.dramefen.mercatino.http.FluidRequest
import it.dramefen.mercatino.http.dto.MercatinoBean
import it.dramefen.mercatino.http.dto.SegnalazioniDTO
import it.dramefen.mercatino.model.MercatinoItem
import it.dramefen.mercatino.model.SegnalazioneMercatinoItem
import it.dramefen.mercatino.utils.MercatinoCostant
import it.dramefen.mercatino.utils.Tools

import org.jetbrains.anko.alert

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class SplashActivity : AppCompatActivity() {


    /**
     * Log tag built from the fully qualified class name; the non-null assertion holds because a
     * named class always has one.
     */
    val TAG = SplashActivity::class.qualifiedName!!

    private var progress: ProgressBar? = null

    /**
     * Set only by the two-second timer in onCreate, so the splash never closes before that delay.
     */
    private var isFinishAnim = false
    /**
     * Set when the MercatinoItem refresh ends, whether it succeeds or fails, or when that refresh
     * is skipped.
     */
    var isFinishRequest = false
    /**
     * Set when the SegnalazioneMercatinoItem refresh ends, whether it succeeds or fails, or when
     * there is nothing to check or no network.
     */
    var isFinishRequestSegnalazione = false

    /**
     * Opened in onCreate, reopened in onResume if it was closed, and used by both list updates
     * from their Retrofit callbacks.
     */
    private lateinit var realm :Realm

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)

        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        realm = Realm.getDefaultInstance()

        MobileAds.initialize(this, getString(R.string.admobs_keys))
        val mAdView = findViewById<AdView>(R.id.adView)
        val adRequest = AdRequest.Builder()
                .addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
                .addTestDevice("89U7N18308009941")
                .build()
        mAdView.loadAd(adRequest)

        // A Handler created here posts to the main looper, and Retrofit on Android also calls back
        // on the main thread, so the three flags are only read and written on one thread and need
        // no locking.
        Handler().postDelayed({
            isFinishAnim = true
            startMapsActivity()
        }, 2000)


        progress?.visibility = View.GONE

        // With no data connection neither request is sent; marking both as done lets the timer's
        // own call to startMapsActivity open the next screen.
        if (!Tools.isDataAvailable(this)) {
            Toast.makeText(this, getString(R.string.no_interner), Toast.LENGTH_LONG).show()
            isFinishRequest = true
            isFinishRequestSegnalazione = true
            startMapsActivity()
        } else {

            // The token request runs on its own; its result is only logged and sets no flag, so it
            // never delays or blocks the splash.
            FirebaseInstanceId.getInstance().instanceId
                    .addOnCompleteListener(object : OnCompleteListener<InstanceIdResult> {
                        override fun onComplete(task: Task<InstanceIdResult>) {
                            if (!task.isSuccessful()) {
                                Log.w(TAG, "getInstanceId failed", task.getException())
                                return
                            }

                            // Get new Instance ID token
                            val token = task.getResult()?.token

                            // Logs only whether a token came back, not the token's value.
                            Log.d(TAG, "token received: ${token != null}")
                        }
                    })

            // check update
            checkUpdate()
        }

    }

    /** Check appupdate */

    fun checkUpdate() {


        // A network failure here means neither list update will run, so both request flags are set
        // at once.
        FluidRequest.getMercatinoService().appUpdate("YOUR_API_KEY").enqueue(object : Callback<JsonObject> {
            override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                Toast.makeText(this@SplashActivity, getString(R.string.error_server), Toast.LENGTH_LONG).show()
                isFinishRequest = true
                isFinishRequestSegnalazione = true
                startMapsActivity()
            }

            override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {

                if (response.code() == 200) {

                    val responseBody = response.body()!!

                    // The reply is expected to hold an integer error_code; only 0 goes on to the
                    // version check.
                    val error_code = responseBody.get("error_code").asInt

                    when (error_code) {

                        0 -> {

                            val packageInfo = packageManager.getPackageInfo(getPackageName(), 0)
                            val currentVersion = packageInfo.versionName
                            // Versions are compared part by part: "1.4.2" becomes 1004002 and
                            // "1.5" becomes 1005000, so 1.4.2 comes before 1.5.
                            val current = versionNumber(currentVersion)

                            // Example: installed "1.10" gives 1010000 and required "2.0" gives
                            // 2000000, so 1010000 < 2000000 and the mandatory dialog is shown.
                            val required_android_version = versionNumber(responseBody.get("required_android_version").asString)


                            // Both buttons of the mandatory dialog, and Back, finish the activity
                            // without setting any flag, so this path never opens MapsActivity or
                            // IntroActivity.
                            if (current < required_android_version) {

                                alert(R.string.updateAvaibleObligatorioMes){

                                    title = getString(R.string.updateAvaibleObligatorio)
                                    positiveButton(R.string.si){
                                        it.dismiss()
                                        // The market scheme opens the store page for this package.
                                        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=it.dramefen.mercatino"))
                                        startActivity(intent)
                                        this@SplashActivity.finish()
                                    }
                                    negativeButton(R.string.no) {
                                        it.dismiss()
                                        this@SplashActivity.finish()
                                    }
                                    onCancelled { this@SplashActivity.finish() }

                                }.show()

                            }else{
                                // check non obbligatorio
                                val current_android_version = versionNumber(responseBody.get("current_android_version").asString)

                                // An optional update can be declined. Choosing "no", or leaving the
                                // dialog with Back, continues with the same two list updates as the
                                // up-to-date case.
                                if (current < current_android_version) {

                                    // The optional check is reached only when the installed
                                    // version is at least the required one; for example, installed
                                    // 1.5 (1005000) and current 1.6 (1006000) shows this dialog.
                                    alert(R.string.updateAvaibleFacoltativoMes){

                                        title = getString(R.string.updateAvaibleFacoltativo)
                                        positiveButton(R.string.si){
                                            it.dismiss()
                                            val intent = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=it.dramefen.mercatino"))
                                            startActivity(intent)
                                            // Accepting leaves for the store and finishes the
                                            // splash without starting either list update.
                                            this@SplashActivity.finish()
                                        }
                                        negativeButton(R.string.no) {
                                            it.dismiss()
                                            // Both updates run in parallel, and each sets only its
                                            // own flag, so the screen changes only after the
                                            // slower one ends.
                                            updateMercatiniList()
                                            updateSegnalazioniList()
                                        }
                                        onCancelled {
                                            updateMercatiniList()
                                            updateSegnalazioniList()
                                        }

                                    }.show()

                                } else {

                                    // c'è l'ultima versione
                                    updateMercatiniList()
                                    // The installed version is already current, so no dialog is
                                    // shown.
                                    updateSegnalazioniList()
                                }
                            }

                        }
                        // Any other error code fails the check like a non-200 reply below.
                        else -> {
                            Toast.makeText(this@SplashActivity, getString(R.string.error_server), Toast.LENGTH_LONG).show()
                            isFinishRequest = true
                            isFinishRequestSegnalazione = true
                            startMapsActivity()
                        }
                    }
                } else {

                    // A non-200 reply is handled like a failure, and the stored lists are kept as
                    // they are.
                    Log.d(TAG, "RESPONSE CODE: " + response.code())
                    Toast.makeText(this@SplashActivity, getString(R.string.error_server), Toast.LENGTH_LONG).show()
                    isFinishRequest = true
                    isFinishRequestSegnalazione = true
                    startMapsActivity()
                }

            }
        })

    }


    /**
     * aggiorna la lista delle segnalazioni
     * */
    fun updateSegnalazioniList() {

        // Only records already saved on the device are checked; the server is asked about their
        // ids and nothing else.
        val allSegnalazioni = realm.where(SegnalazioneMercatinoItem::class.java).findAll()

        // With no saved records no request is made, and the flag is set straight away.
        if (allSegnalazioni.isEmpty()){

            isFinishRequestSegnalazione = true
            startMapsActivity()

        }else{

            // Builds the list of segnalazioneId values sent in the request.
            val list = allSegnalazioni.map { it.segnalazioneId }

            FluidRequest.getMercatinoService().checkSegnalazioni("YOUR_API_KEY", list).enqueue(object : Callback<List<SegnalazioniDTO>> {
                override fun onFailure(call: Call<List<SegnalazioniDTO>>, t: Throwable) {
                    Toast.makeText(this@SplashActivity, getString(R.string.error_server), Toast.LENGTH_LONG).show()
                    isFinishRequestSegnalazione = true
                    startMapsActivity()
                }

                override fun onResponse(call: Call<List<SegnalazioniDTO>>, response: Response<List<SegnalazioniDTO>>) {

                    Log.d(TAG, "On Response: " + response.code())

                    if (response.code() == 200) {

                        val body = response.body()
                        if (body?.isNotEmpty()!!) {

                            for (segnalazione in body) {
                                // Each returned entry is matched to a local record by
                                // segnalazioneId; an entry with no local match is ignored.
                                val segnalazioneItem = realm.where(SegnalazioneMercatinoItem::class.java).equalTo("segnalazioneId", segnalazione.segnalazioneId).findFirst()
                                if (segnalazioneItem != null) {
                                    // Each matched record is updated in its own write transaction.
                                    realm.beginTransaction()
                                    // Server status strings become localized labels: "ACCETTATO"
                                    // and "RIFIUTATO" have their own labels, and any other value,
                                    // null included, shows as awaiting validation.
                                    val stato_segnalazione = when (segnalazione.statoSegnalazione) {

                                        "ACCETTATO" -> getString(R.string.stato_accettato)
                                        "RIFIUTATO" -> getString(R.string.stato_rifiutato)
                                        else -> getString(R.string.attesa_validazione)
                                    }

                                    segnalazioneItem.stato = stato_segnalazione

                                    realm.commitTransaction()
                                }
                            }
                        }
                    } else {

                        // On a non-200 reply the stored statuses stay unchanged, but the flag
                        // below is still set so the splash can move on.
                        Toast.makeText(this@SplashActivity, getString(R.string.error_server), Toast.LENGTH_LONG).show()
                    }

                    // Reached after both success and non-200 replies, so this refresh always
                    // counts as finished once a reply arrives.
                    isFinishRequestSegnalazione = true
                    startMapsActivity()

                }
            })
        }
    }



    fun updateMercatiniList() {
        FluidRequest.getMercatinoService().mercatiniList("YOUR_API_KEY").enqueue(object : Callback<List<MercatinoBean>> {
            override fun onFailure(call: Call<List<MercatinoBean>>, t: Throwable) {
                // On a network failure the stored MercatinoItem rows are kept, because the delete
                // below runs only on a 200 reply.
                t.printStackTrace()
                Toast.makeText(this@SplashActivity, getString(R.string.error_server), Toast.LENGTH_LONG).show()
                isFinishRequest = true
                startMapsActivity()
            }

            override fun onResponse(call: Call<List<MercatinoBean>>, response: Response<List<MercatinoBean>>) {

                Log.d(TAG, "On Response: " + response.code())

                if (response.code() == 200) {

                    // All stored items are removed in a separate, already committed transaction,
                    // so a 200 reply with a null or empty body leaves the table empty.
                    realm.beginTransaction()
                    realm.delete(MercatinoItem::class.java)
                    realm.commitTransaction()

                    val body = response.body()
                    // All new items are written in one transaction and committed together after
                    // the loop.
                    realm.beginTransaction()
                    if (body != null && body.isNotEmpty()) {

                        for (mercatino in body) {

                            // The object is created with mercatino.id as its primary key, so the
                            // server's id becomes the stored id, and a repeated id in one reply
                            // makes Realm throw.
                            val mercatinoItem = realm.createObject(MercatinoItem::class.java, mercatino.id)
                            mercatinoItem.address = mercatino.address
                            mercatinoItem.name = mercatino.name
                            mercatinoItem.prov = mercatino.prov
                            mercatinoItem.phone = mercatino.phone
                            mercatinoItem.webSite = mercatino.webSite
                            mercatinoItem.lat = mercatino.lat
                            mercatinoItem.lon = mercatino.lon
                            mercatinoItem.visible = mercatino.visible
                            mercatinoItem.nextOpening = mercatino.nextOpening
                            mercatinoItem.imageUrl = mercatino.imageUrl
                            mercatinoItem.startDate = mercatino.startDate
                            mercatinoItem.endTime = mercatino.endTime
                            mercatinoItem.description = mercatino.description
                            mercatinoItem.type = mercatino.type
                            mercatinoItem.specializzazione = mercatino.specializzazione
                            mercatinoItem.mq = mercatino.mq

                            realm.insert(mercatinoItem)

                        }

                    }
                    realm.commitTransaction()
                } else {
                    Toast.makeText(this@SplashActivity, getString(R.string.error_server), Toast.LENGTH_LONG).show()
                }

                // The flag is set after both 200 and non-200 replies; a non-200 reply keeps the
                // previous list.
                isFinishRequest = true
                startMapsActivity()
            }
        })
    }

    /** "x.y.z" as one number, three digits a part; a part's non-digit suffix ("2-beta") is left out. */
    private fun versionNumber(version: String) =
        (version.split(".").map { it.takeWhile(Char::isDigit).toIntOrNull() ?: 0 } + listOf(0, 0, 0))
            .take(3).fold(0L) { number, part -> number * 1000 + part }

    /**
     * Called after each of the three tasks ends, but it only acts for the call that sees all flags
     * true. Example: the lists finish at one second, so those calls do nothing; the timer's call
     * at two seconds opens the next screen.
     */
    fun startMapsActivity() {
        if (isFinishAnim && isFinishRequest && isFinishRequestSegnalazione) {

            val sharedPreferences = getSharedPreferences(MercatinoCostant.PREFERENCE_APP_NAME, Context.MODE_PRIVATE)
            // Defaults to false, so a first run, or a device where the flag was never written,
            // goes to IntroActivity.
            val introShown = sharedPreferences.getBoolean(MercatinoCostant.PREFERENCE_SHOW_INTRO, false)

            if(introShown){

                startActivity(Intent(this@SplashActivity, MapsActivity::class.java))

            }else{

                startActivity(Intent(this@SplashActivity, IntroActivity::class.java))
            }
            // Finishing removes the splash from the back stack, so Back from the next screen does
            // not return here.
            finish()
        }
    }

    override fun onResume() {
        // The instance is closed in onDestroy; opening a new one here keeps the update callbacks
        // supplied with an open Realm if this method runs on an instance whose Realm was closed.
        if (realm.isClosed) realm = Realm.getDefaultInstance()
        super.onResume()
    }

    override fun onDestroy() {
        // Releases this activity's Realm reference, which was opened in onCreate or reopened in
        // onResume.
        realm.close()
        super.onDestroy()
    }
}
