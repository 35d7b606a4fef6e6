/*
 * Lets the user report a mercatino at coordinates taken from the launching intent. onCreate
 * reverse-geocodes those coordinates to prefill the address and to fill region and city, or closes
 * the screen after an alert when the place is outside Italy. The listeners set in setListner let
 * the user pick a photo from the gallery or camera, choose a URL prefix and a specializzazione,
 * and see the title mirrored in the toolbar. A returned photo is shown, then written to one cached
 * JPEG held in the file field, and sendRequest attaches that file later. sendRequest checks the
 * form, sends everything as multipart parts through FluidRequest and, when errorCode is zero,
 * stores a SegnalazioneMercatinoItem in Realm before closing.
 */
package it.dramefen.mercatino.ui

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.location.Geocoder
import android.os.Bundle
import android.provider.MediaStore
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher

import androidx.appcompat.widget.Toolbar

import io.realm.Realm

import it.dramefen.mercatino.R
import it.dramefen.mercatino.http.FluidRequest
import it.dramefen.mercatino.http.dto.SegnalazioneResponse
import it.dramefen.mercatino.model.SegnalazioneMercatinoItem
import it.dramefen.mercatino.utils.MercatinoCostant
import it.dramefen.mercatino.utils.Tools

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.util.Locale

import kotlinx.android.synthetic.main.activity_segnalazione.*

import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody

import org.jetbrains.anko.alert
import org.jetbrains.anko.indeterminateProgressDialog
import org.jetbrains.anko.selector
import org.jetbrains.anko.toast

import permission.auron.com.permissionhelper.ActivityManagePermission
import permission.auron.com.permissionhelper.PermissionResult

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Extends ActivityManagePermission so that askCompactPermission can request the camera permission
 * at runtime, before the capture intent is started.
 */
class SegnalazioneMercatinoStepActivity : ActivityManagePermission() {

    /**
     * Both stay 0.0 when the intent has no extras or lacks the keys, and are then geocoded, sent
     * and stored as they are.
     */
    private var lat = 0.0
    private var lon = 0.0
    private lateinit var realm: Realm
    /**
     * MIME type given to every text part of the multipart request; the coordinates are passed as
     * plain doubles instead.
     */
    private val MEDIA_TYPE_TEXT_PLAIN = "text/plain"
    /**
     * Points at the cached JPEG from the last photo. It stays null until a photo is written and is
     * set back to null when a write fails, and sendRequest reads it to decide whether to attach a
     * file part.
     */
    var file: File? = null

    /**
     * Set only from the geocoder result in onCreate; when they stay empty they are still sent as
     * empty text parts, and region is also stored in Realm.
     */
    private var region = ""
    private var city = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_segnalazione)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)

        // Held for the whole lifetime of the activity because the network callback writes the new
        // item into it; onResume reopens it and onDestroy closes it.
        realm = Realm.getDefaultInstance()

        val bundle = intent.extras
        if (bundle != null) {
            // The longitude is read from the key "lng", not "lon".
            lat = bundle.getDouble("lat", 0.0)
            lon = bundle.getDouble("lng", 0.0)
        }

        val geocoder = Geocoder(this, Locale.getDefault())
        // Only the first match is used. If nothing is found, or the lookup fails (offline or no
        // geocoder service), the address field stays blank and region and city stay empty, so
        // sending is blocked until the user types an address.
        val adressList = try {
            geocoder.getFromLocation(lat, lon, 1)
        } catch (e: IOException) {
            null
        }
        if (!adressList.isNullOrEmpty()) {
            val adress = adressList[0]
            edtAddress.setText(adress.getAddressLine(0))
            // The alert appears only when all three checks miss, so a country code of "IT" is
            // enough even when countryName is in another language. Pressing OK closes the screen,
            // and region and city stay empty.
            if (adress.countryName != "Italy" && adress.countryName != "Italia" && adress.countryCode != "IT") {
                alert(message = R.string.not_italy_mes, title = R.string.attenzione) {
                    positiveButton(R.string.ok, { it.dismiss();finish() })
                }.show()
            } else {
                adress.adminArea?.let {
                    region = it
                }
                adress.locality?.let {
                    city = it
                }
            }

        }

        // Defaults to the https label; the selector on this view can switch it to http.
        prefixWebSite.text = getString(R.string.https)

        setListner()
    }

    private fun setListner() {

        // The chosen entry is matched by its label text, so each branch depends on getString
        // returning the same text as the list entry.
        fab.setOnClickListener {
            val photoOptions = listOf(getString(R.string.galleria), getString(R.string.fotocamera))
            selector(getString(R.string.choose_photo), photoOptions) { i ->
                val option = photoOptions[i]
                if (option == getString(R.string.galleria)) {
                    takePhotoFromGallery()
                } else if (option == getString(R.string.fotocamera)) {
                    makePhoto()
                }
            }
        }

        prefixWebSite.setOnClickListener {
            val prefixOptions = listOf(getString(R.string.http), getString(R.string.https))
            selector(getString(R.string.choose_protocol), prefixOptions) { i ->
                prefixWebSite.text = prefixOptions[i]
            }
        }

        // Only onTextChanged does anything; it mirrors every keystroke of the title into the
        // toolbar.
        edtTitle.addTextChangedListener(object : TextWatcher {

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                toolbar.title = s
            }

            override fun afterTextChanged(s: Editable) {

            }
        })

        // Only the localized label is shown here; sendRequest maps it to the value the server
        // expects.
        specializzazione.setOnClickListener({
            val speOption = listOf(getString(R.string.specializzazione_generale), getString(R.string.specializzazione_natale),
                    getString(R.string.specializzazione_infanzia), getString(R.string.specializzazione_elettronica_informatica),
                    getString(R.string.specializzazione_musica), getString(R.string.specializzazione_vintage), getString(R.string.specializzazione_sport), getString(R.string.specializzazione_abbigliamento),
                    getString(R.string.specializzazione_altro)
            )
            selector(getString(R.string.choose_specializzazione), speOption) { i ->
                specializzazione.text = speOption[i]
            }
        })

        // Nothing is sent until the user confirms; the no button just closes the dialog.
        btnSend.setOnClickListener({
            alert(message = getString(R.string.invio_mercatino_mess), title = getString(R.string.invio_mercatino)) {
                yesButton { sendRequest() }
                noButton { }
            }.show()
        })
    }

    fun makePhoto() {
        // The capture intent starts only after the permission is granted; a denial and a permanent
        // denial both just show the same toast.
        askCompactPermission(Manifest.permission.CAMERA, object : PermissionResult {

            override fun permissionGranted() {
                // Without EXTRA_OUTPUT the camera app returns only a small thumbnail bitmap in the
                // "data" extra, and that thumbnail is what gets shown and uploaded.
                val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)

                    startActivityForResult(intent, MercatinoCostant.CAMERA_PIC_REQUEST)
            }

            override fun permissionDenied() {
                toast(getString(R.string.permission_photo_required))
            }

            override fun permissionForeverDenied() {
                toast(getString(R.string.permission_photo_required))
            }
        })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results with any other request code, or cancelled results, are ignored and leave any
        // earlier photo in place.
        if (requestCode == MercatinoCostant.CAMERA_PIC_REQUEST && resultCode == Activity.RESULT_OK) {
            try {

                val bundle = data!!.extras
                val bitmap = bundle!!.get("data") as Bitmap
                mercatinoImage.setImageBitmap(bitmap)

                createChachedFile(bitmap)

            } catch (e: FileNotFoundException) {
                e.printStackTrace()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        } else if (requestCode == MercatinoCostant.GALLERY_PIC_REQUEST && resultCode == Activity.RESULT_OK) {
            if (data != null) {
                val selectedImage = data.data

                val bitmap: Bitmap
                try {
                    // use closes the stream once decoding ends; the image is decoded at full size
                    // before it is re-encoded as JPEG.
                    bitmap = contentResolver.openInputStream(selectedImage!!).use { BitmapFactory.decodeStream(it) }
                    mercatinoImage.setImageBitmap(bitmap)

                    createChachedFile(bitmap)


                } catch (e: FileNotFoundException) {
                    e.printStackTrace()
                } catch (e: IOException) {
                    e.printStackTrace()
                }

            }
        }
    }

    /**
     * Compresses the bitmap to JPEG in memory first and then writes it to disk in one call. The
     * IOException is passed on to onActivityResult, which only prints it.
     */
    @Throws(IOException::class)
    fun createChachedFile(bitmap: Bitmap) {
        // The fixed name means every new photo overwrites the previous cached file, so only the
        // last image picked or taken is uploaded. createNewFile does nothing if the file already
        // exists, and FileOutputStream then truncates it. After a failed write the file field is
        // null, so no partial photo is sent.
        file = File(cacheDir, "image.jpg").apply { createNewFile() }
        // Marks the file for deletion only when the JVM exits normally; the same path is reused on
        // every call anyway.
        file?.deleteOnExit()

        val bos = ByteArrayOutputStream()
        // JPEG quality 70 on the 0 to 100 scale trades image detail for a smaller upload.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 70, bos)
        val bitmapdata = bos.toByteArray()

        try {
            FileOutputStream(file).use { fos ->
                fos.write(bitmapdata)
                fos.flush()
            }
        } catch (e: IOException) {
            file = null
            throw e
        }
    }

    fun takePhotoFromGallery() {
        // Lets the user choose any image content; the result comes back in the GALLERY_PIC_REQUEST
        // branch of onActivityResult.
        val photoPickerIntent = Intent(Intent.ACTION_PICK)
        photoPickerIntent.type = "image/*"
            startActivityForResult(photoPickerIntent, MercatinoCostant.GALLERY_PIC_REQUEST)
    }

    fun sendRequest() {
        // Connectivity is checked before any field, so offline the user sees only the connection
        // alert.
        if (!Tools.isDataAvailable(this)) {
            alert(message = R.string.connessione_assente, title = R.string.attenzione) {
                okButton { it.dismiss() }
            }.show()
            return
        } else {
            // Only the title and the address are required; website, description and photo may be
            // empty.
            if (TextUtils.isEmpty(edtTitle.text)) {
                alert(message = R.string.title_empty, title = R.string.attenzione) {
                    okButton { it.dismiss() }
                }.show()
                return
            }

            if (TextUtils.isEmpty(edtAddress.text)) {
                alert(message = R.string.address_empty, title = R.string.attenzione) {
                    okButton { it.dismiss() }
                }.show()
                return
            }
            // The prefix label and the typed text are joined with no separator, so any "://" has
            // to come from the prefix string itself; a blank field sends an empty website.
            var website = ""
            if (!TextUtils.isEmpty(edtWebSite.text)) {
                website = prefixWebSite.text.toString() + edtWebSite.text
            }

            // map the localized label to the value expected by the server
            var spe = "Altro"

            // Labels are compared with strings in the current locale. Any label that matches none
            // of them keeps the default "Altro", while the prompt text maps to the prompt string
            // so that the check below can stop the request.
            if (specializzazione.text.toString() == getString(R.string.specializzazione_generale)) {
                spe = "Generale"
            } else if (specializzazione.text.toString() == getString(R.string.specializzazione_natale)) {
                spe = "Articoli di Natale"
            } else if (specializzazione.text.toString() == getString(R.string.specializzazione_infanzia)) {
                spe = "Infanzia"
            } else if (specializzazione.text.toString() == getString(R.string.specializzazione_elettronica_informatica)) {
                spe = "Elettronica/Informatica"
            } else if (specializzazione.text.toString() == getString(R.string.specializzazione_musica)) {
                spe = "Articoli Musicali"
            } else if (specializzazione.text.toString() == getString(R.string.specializzazione_vintage)) {
                spe = "Articoli Vintage"
            } else if (specializzazione.text.toString() == getString(R.string.specializzazione_sport)) {
                spe = "Articoli Sportivi"
            } else if (specializzazione.text.toString() == getString(R.string.specializzazione_abbigliamento)) {
                spe = "Abbigliamento"
            } else if (specializzazione.text.toString() == getString(R.string.specializzazione_empty)) {
                spe = getString(R.string.choose_specializzazione)
            } else if (specializzazione.text.toString() == getString(R.string.specializzazione_altro)) {
                spe = "Altro"
            } else {
                if (specializzazione.text.toString() == getString(R.string.choose_specializzazione)) {
                    spe = getString(R.string.choose_specializzazione)
                }
            }

            // Stops the request while the field still shows the prompt text, that is, when no
            // specializzazione was chosen.
            if (specializzazione.text == getString(R.string.choose_specializzazione)) {
                alert(message = R.string.specializzazione_empty, title = R.string.attenzione) {
                    okButton { it.dismiss() }
                }.show()
                return
            }

            // The dialog cannot be cancelled, so the user cannot act while the request is in
            // flight; both callbacks dismiss it.
            val dialog = indeterminateProgressDialog(message = getString(R.string.richiesta_in_corso), title = getString(R.string.attendere))
            dialog.let {
                it.setCancelable(false)
                it.setCanceledOnTouchOutside(false)
            }
            dialog.show()

            // A file part is built only when a cached photo exists; otherwise null is passed in
            // its place.
            val fileUpload = if (file != null) {
                val reqFile = RequestBody.create(MediaType.parse("*/*"), file!!)
                MultipartBody.Part.createFormData("file", file?.name, reqFile)
            } else {
                null
            }
            val mercatinoService = FluidRequest.getMercatinoService()
            // Arguments are positional and must match the order of the mercatinoSegnalazione
            // signature; the call runs asynchronously and its callbacks run on the main thread.
            mercatinoService.mercatinoSegnalazione("YOUR_API_KEY",
                    RequestBody.create(MediaType.parse(MEDIA_TYPE_TEXT_PLAIN), edtTitle.text.toString()),
                    RequestBody.create(MediaType.parse(MEDIA_TYPE_TEXT_PLAIN), spe),
                    RequestBody.create(MediaType.parse(MEDIA_TYPE_TEXT_PLAIN), description.text.toString()),
                    lat,
                    lon,
                    RequestBody.create(MediaType.parse(MEDIA_TYPE_TEXT_PLAIN), edtAddress.text.toString()),
                    RequestBody.create(MediaType.parse(MEDIA_TYPE_TEXT_PLAIN), region),
                    RequestBody.create(MediaType.parse(MEDIA_TYPE_TEXT_PLAIN), city),
                    RequestBody.create(MediaType.parse(MEDIA_TYPE_TEXT_PLAIN), website),
                    fileUpload).enqueue(object : Callback<SegnalazioneResponse> {
                // Reached on network errors or when the response cannot be converted; the user
                // only sees a generic error.
                override fun onFailure(call: Call<SegnalazioneResponse>, t: Throwable) {
                    // Once the screen is gone, its dialogs and its Realm are too.
                    if (isDestroyed) return
                    dialog.dismiss()
                    alert(message = getString(R.string.sorry_error), title = getString(R.string.errore)) {
                        okButton {  }
                    }.show()

                }

                override fun onResponse(call: Call<SegnalazioneResponse>, response: Response<SegnalazioneResponse>) {

                    if (isDestroyed) return
                    dialog.dismiss()

                    // Any code other than 200, or a 200 without a body, gets the same generic
                    // error as a failure.
                    if (response.code() == 200 && response.body() != null) {

                        // Success needs errorCode to be exactly 0; any other value, or a missing
                        // errorCode, shows the message sent by the server.
                        if (response.body()?.errorCode != null && response.body()?.errorCode == 0) {

                            realm.beginTransaction()
                            // The returned segnalazioneId becomes the primary key of the new Realm
                            // object, so an id that is already stored makes createObject throw.
                            val item = realm.createObject(SegnalazioneMercatinoItem::class.java, response.body()?.segnalazioneId)
                            item?.tipoSegnazione = "NEW"
                            item?.address = edtAddress.text.toString()
                            item?.name = edtTitle.text.toString()
                            item?.segnalazioneId = response.body()?.segnalazioneId
                            // Every new report is stored as type "NEW" with a localized
                            // awaiting-validation status.
                            item?.stato = getString(R.string.attesa_validazione)
                            item?.lat = lat
                            item?.lon = lon
                            item?.description = description.text.toString()
                            item?.regione = region
                            realm.insert(item)
                            realm.commitTransaction()
                            // Only after the local save does the success alert appear, and its OK
                            // button closes the screen.
                            alert(message = getString(R.string.grazie_segnalazione), title = getString(R.string.successo)) {
                                okButton { finish() }
                            }.show()
                        } else {
                            alert(message = response.body()?.message!!, title = getString(R.string.errore)) {
                                okButton {  }
                            }.show()
                            return
                        }
                    } else {
                        alert(message = getString(R.string.sorry_error), title = getString(R.string.errore)) {
                            okButton { }
                        }.show()
                    }
                }
            })
        }
    }

    override fun onResume() {
        // Runs before super.onResume so that a Realm closed earlier is replaced before the
        // activity resumes.
        if (realm.isClosed) realm = Realm.getDefaultInstance()
        super.onResume()
    }

    override fun onDestroy() {
        // Closes the Realm opened in onCreate or onResume; the network callbacks return early once
        // the activity is destroyed, so they do not touch it afterwards.
        realm.close()
        super.onDestroy()
    }
}
