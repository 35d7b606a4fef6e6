/*
 * Builds a report from a location passed in the launching Intent and from the user's input,
 * uploads it as a multipart request, and stores an accepted report in Realm. onCreate reads the
 * coordinates, reverse-geocodes them to fill the address, region and city, and closes the screen
 * if the address is outside Italy. A camera or gallery photo comes back through onActivityResult,
 * is shown, and is written to a cache file by createChachedFile; sendRequest later attaches that
 * file. sendRequest checks the form, maps the chosen category to a server value and enqueues the
 * call. When the response has errorCode 0, it writes a SegnalazioneMercatinoItem inside a Realm
 * transaction on the realm field, which onCreate opens, onResume reopens and onDestroy closes.
 */
package it.dramefen.mercatino.ui

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.location.Address
import android.location.Geocoder
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher

import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat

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

class SegnalazioneMercatinoActivity : ActivityManagePermission() {

    /**
     * Cached JPEG of the last chosen photo. It is null until a photo has been written, and while
     * it is null sendRequest sends no file part.
     */
    var file: File? = null
    /**
     * Coordinates from the launching Intent. They stay 0.0 when there are no extras or a key is
     * missing, and they are geocoded, sent as they are, and saved with the stored item.
     */
    internal var lat = 0.0

    internal var lon = 0.0
    /**
     * Opened in onCreate before any listener is set, so the response callback in sendRequest can
     * write through it.
     */
    internal lateinit var realm: Realm
    /**
     * Media type of every text part in the multipart request built by sendRequest.
     */
    private val MEDIA_TYPE_TEXT_PLAIN = "text/plain"
    /**
     * Region and city are filled only for an Italian address that has an admin area or locality.
     * Otherwise they stay empty and are sent as empty text parts.
     */
    internal var region = ""
    private var city = ""
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_segnalazione)

        toolbar?.title = getString(R.string.title_activity_maps)
        toolbar?.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp)
        setSupportActionBar(toolbar)
        realm = Realm.getDefaultInstance()

        val bundle = intent.extras
        if (bundle != null) {
            // The longitude is read from the key "lng" but kept in the field lon.
            lat = bundle.getDouble("lat", 0.0)
            lon = bundle.getDouble("lng", 0.0)
        }
        val gc = Geocoder(this, Locale.getDefault())
        // At most one address is requested. If the list is empty, or the lookup fails (offline or
        // no geocoder service), the address field stays blank and region and city remain "", so
        // sendRequest later stops on the empty address check.
        val addresses = try {
            gc.getFromLocation(lat, lon, 1)
        } catch (e: IOException) {
            null
        }
        if (!addresses.isNullOrEmpty()) {
            val address: Address = addresses[0]
            edtAddress.setText(address.getAddressLine(0))


            // The address counts as Italian if the country name matches either spelling or the
            // country code is IT. Any other result shows an alert whose OK button finishes the
            // screen, and region and city are left empty.
            if (address.countryName != "Italy" && address.countryName != "Italia" && address.countryCode != "IT") {
                alert(R.string.not_italy_mes, R.string.attenzione) {
                    positiveButton(R.string.ok) {
                        it.dismiss()
                        finish()
                    }
                }.show()
            } else {
                // adminArea and locality can be null, while region and city are non-null Strings,
                // so each is copied only when present.
                if (address.adminArea != null) {
                    region = address.adminArea
                }

                if (address.locality != null) {
                    city = address.locality
                }
            }
        }

        // Sets the default website protocol. The label shown here is joined in front of the
        // website text in sendRequest.
        prefixWebSite.text = getString(R.string.https)

        toolbarLayout.setCollapsedTitleTextColor(ContextCompat.getColor(this, R.color.white))
        toolbarLayout.setExpandedTitleColor(ContextCompat.getColor(this, R.color.white))
        val font = ResourcesCompat.getFont(this, R.font.coming_soon)

        toolbarLayout.setCollapsedTitleTypeface(font)
        toolbarLayout.setExpandedTitleTypeface(font)

        // Listeners are attached only after the layout is inflated and realm is open, because
        // several of them read views or lead to sendRequest.
        setListner()
    }

    private fun setListner() {
        // The toolbar's back arrow asks for the same confirmation as onBackPressed, but it leaves
        // with finish().
        toolbar?.setNavigationOnClickListener {
            alert(R.string.sei_sicuro_uscire_segnalazione, R.string.attenzione) {
                positiveButton(R.string.si) {
                    it.dismiss()
                    finish()
                }
                negativeButton(R.string.no) {
                    it.dismiss()
                }
            }.show()
        }

        fab.setOnClickListener {
            val galleria = getString(R.string.galleria)
            val fotocamera = getString(R.string.fotocamera)
            val photo = listOf<String>(galleria, fotocamera)

            // The selector passes back an index, and the label at that index is compared with the
            // two option strings to pick the photo source.
            selector(getString(R.string.choose_photo), photo) { i ->
                val item = photo[i]
                if (item == galleria) {
                    takePhotoFromGallery()
                } else if (item == fotocamera) {
                    makePhoto()
                }

            }
        }

        prefixWebSite.setOnClickListener {
            val prefixOptions = listOf<String>(getString(R.string.http), getString(R.string.https))
            selector(getString(R.string.choose_protocol), prefixOptions) { i ->
                prefixWebSite.text = prefixOptions[i]
            }
        }

        // Only onTextChanged does work: it copies each change of the title into the collapsing
        // toolbar.
        edtTitle.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                toolbarLayout.setTitle(s)
            }

            override fun afterTextChanged(s: Editable) {

            }
        })

        // The chosen label becomes the button's text. sendRequest reads that text to pick the
        // category value it sends.
        specializzazione.setOnClickListener {
            val specializzazioneOptions = listOf<String>(getString(R.string.specializzazione_generale), getString(R.string.specializzazione_natale),
                    getString(R.string.specializzazione_infanzia), getString(R.string.specializzazione_elettronica_informatica), getString(R.string.specializzazione_musica),
                    getString(R.string.specializzazione_vintage), getString(R.string.specializzazione_sport), getString(R.string.specializzazione_abbigliamento),
                    getString(R.string.specializzazione_altro))
            selector(getString(R.string.choose_specializzazione), specializzazioneOptions) { i ->
                specializzazione.text = specializzazioneOptions[i]
            }
        }

        // sendRequest runs only after the user taps yes in the confirmation alert; no does
        // nothing.
        btnSend.setOnClickListener {
            val message = getString(R.string.invio_mercatino_mess)
            alert(message, getString(R.string.invio_mercatino)) {
                yesButton { sendRequest() }
                noButton { }
            }.show()
        }
    }

    /**
     * Asks for the camera permission through ActivityManagePermission. Both denial callbacks show
     * the same toast and start nothing.
     */
    fun makePhoto() {
        askCompactPermission(Manifest.permission.CAMERA, object : PermissionResult {
            override fun permissionGranted() { //permission granted
                val cameraIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                // CAMERA_PIC_REQUEST marks the camera result. It must match the check in
                // onActivityResult.
                startActivityForResult(cameraIntent, MercatinoCostant.CAMERA_PIC_REQUEST)

            }

            override fun permissionDenied() {//permission denied
                toast(getString(R.string.permission_photo_required))
            }

            override fun permissionForeverDenied() {// permission denied forever
                toast(getString(R.string.permission_photo_required))
            }

        })
    }

    /**
     * Each request code is handled only with RESULT_OK. A cancelled pick leaves the image view and
     * the file field as they were.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == MercatinoCostant.CAMERA_PIC_REQUEST && resultCode == Activity.RESULT_OK) {
            try {

                // With no EXTRA_OUTPUT set, the camera app returns only a small Bitmap under the
                // "data" extra, and that Bitmap is what gets displayed and cached.
                val picture = data!!.extras!!.get("data") as Bitmap
                mercatinoImage.setImageBitmap(picture)
                createChachedFile(picture)

            } catch (e: FileNotFoundException) {
                // Failures here are only logged. The image view may already show the picture even
                // when the file could not be written.
                e.printStackTrace()
            } catch (e: IOException) {
                e.printStackTrace()
            }

        } else if (requestCode == MercatinoCostant.GALLERY_PIC_REQUEST && resultCode == Activity.RESULT_OK) {
            val pickedImage: Uri?
            if (data != null) {
                pickedImage = data.data
                try {
                    val imageStream = contentResolver.openInputStream(pickedImage!!)
                    // use closes the stream once decoding is done. The full-size image is decoded
                    // from the content URI.
                    val picture = imageStream.use { BitmapFactory.decodeStream(it) }
                    mercatinoImage.setImageBitmap(picture)
                    createChachedFile(picture)

                } catch (e: FileNotFoundException) {
                    e.printStackTrace()
                } catch (e: IOException) {
                    e.printStackTrace()
                }

            }

        }
    }


    @Throws(IOException::class)
    fun createChachedFile(picture: Bitmap) {
        // The cache file name is always "image.jpg", so every new photo overwrites the previous
        // one. The file field points to the last photo taken or picked, and sendRequest attaches
        // only that one; after a failed write it is null, so no partial photo is sent.
        file = File(cacheDir, "image.jpg")
        // If the file already exists, createNewFile just returns false. Writing through
        // FileOutputStream then truncates the old contents.
        file!!.createNewFile()
        file?.deleteOnExit()

        val bos = ByteArrayOutputStream()
        // Quality is 70 on a 0 to 100 scale. The whole JPEG is built in memory first and then
        // written with one call.
        picture.compress(Bitmap.CompressFormat.JPEG, 70, bos)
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


    /**
     * Opens a picker limited to images. The result arrives in onActivityResult under
     * GALLERY_PIC_REQUEST, and no permission is requested on this path.
     */
    fun takePhotoFromGallery() {
        val photoPickerIntent = Intent(Intent.ACTION_PICK)
        photoPickerIntent.type = "image/*"
        // GALLERY_PIC_REQUEST marks the gallery result. It must match the check in
        // onActivityResult.
        startActivityForResult(photoPickerIntent, MercatinoCostant.GALLERY_PIC_REQUEST)
    }

    /**
     * The checks run in order: connectivity, title, address, category. The first one that fails
     * shows an alert and returns before the progress dialog, so nothing is sent.
     */
    fun sendRequest() {
        if (!Tools.isDataAvailable(this)) {
            alert(R.string.connessione_assente, R.string.attenzione) {
                okButton { dialog ->
                    dialog.dismiss()
                }
            }.show()
            return
        }

        if (TextUtils.isEmpty(edtTitle.text)) {
            alert(R.string.title_empty, R.string.attenzione) {
                okButton { dialog ->
                    dialog.dismiss()
                }
            }.show()
            return
        }

        if (TextUtils.isEmpty(edtAddress.text)) {
            alert(R.string.address_empty, R.string.attenzione) {
                okButton { dialog ->
                    dialog.dismiss()
                }
            }.show()
            return
        }
        var webSite = ""
        // The website stays empty when its field is empty. Otherwise the prefix label is joined
        // straight to the typed text, with nothing added between them.
        if (!TextUtils.isEmpty(edtWebSite.text)) webSite = prefixWebSite.text.toString() + edtWebSite.text

        // The button text is compared with each category label and mapped to a fixed server value;
        // for example, the natale label sends "Articoli di Natale". Text that matches no label
        // keeps the default "Altro", and the prompt labels map to the prompt string itself.
        var specializzazioneToSend = "Altro"
        if (specializzazione.text.toString() == getString(R.string.specializzazione_generale))
            specializzazioneToSend = "Generale" else
            if (specializzazione.text.toString() == getString(R.string.specializzazione_natale))
                specializzazioneToSend = "Articoli di Natale" else
                if (specializzazione.text.toString() == getString(R.string.specializzazione_infanzia))
                    specializzazioneToSend = "Infanzia" else
                    if (specializzazione.text.toString() == getString(R.string.specializzazione_elettronica_informatica))
                        specializzazioneToSend = "Elettronica/Informatica" else
                        if (specializzazione.text.toString() == getString(R.string.specializzazione_musica))
                            specializzazioneToSend = "Articoli Musicali" else
                            if (specializzazione.text.toString() == getString(R.string.specializzazione_vintage))
                                specializzazioneToSend = "Articoli Vintage" else
                                if (specializzazione.text.toString() == getString(R.string.specializzazione_sport))
                                    specializzazioneToSend = "Articoli Sportivi" else
                                    if (specializzazione.text.toString() == getString(R.string.specializzazione_abbigliamento))
                                        specializzazioneToSend = "Abbigliamento" else
                                        if (specializzazione.text.toString() == getString(R.string.specializzazione_empty))
                                            specializzazioneToSend = getString(R.string.choose_specializzazione) else if (specializzazione.text.toString() == getString(R.string.specializzazione_altro))
                                            specializzazioneToSend = "Altro" else if (specializzazione.text.toString() == getString(R.string.choose_specializzazione))
                                            specializzazioneToSend = getString(R.string.choose_specializzazione)

        // Sending stops while the button still shows the prompt, which means no category was
        // chosen.
        if (specializzazione.text == getString(R.string.choose_specializzazione)) {
            alert(R.string.specializzazione_empty, R.string.attenzione) {
                okButton { dialog ->
                    dialog.dismiss()
                }
            }.show()
            return
        }

        // The dialog cannot be cancelled by back or by an outside touch, so the form stays blocked
        // until a callback dismisses it.
        val dialog = indeterminateProgressDialog(getString(R.string.richiesta_in_corso), getString(R.string.attendere))
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)
        dialog.show()

        var filePart: MultipartBody.Part? = null

        // The cached photo goes in the form field "file" under its name "image.jpg". When no photo
        // was taken, the null part is passed on.
        if (file != null) {
            val requestFile: RequestBody = RequestBody.create(MediaType.parse("*/*"), file)
            filePart = MultipartBody.Part.createFormData("file", file?.name, requestFile)

        }


        // The call is queued asynchronously. Text fields go as text/plain parts, the coordinates
        // as doubles, and Retrofit on Android delivers the callbacks on the main thread.
        FluidRequest.getMercatinoService().mercatinoSegnalazione("YOUR_API_KEY",
                RequestBody.create(MediaType.parse(MEDIA_TYPE_TEXT_PLAIN), edtTitle.text.toString()),
                RequestBody.create(MediaType.parse(MEDIA_TYPE_TEXT_PLAIN), specializzazioneToSend),
                RequestBody.create(MediaType.parse(MEDIA_TYPE_TEXT_PLAIN), description.text.toString()),
                lat,
                lon,
                RequestBody.create(MediaType.parse(MEDIA_TYPE_TEXT_PLAIN), edtAddress.text.toString()),
                RequestBody.create(MediaType.parse(MEDIA_TYPE_TEXT_PLAIN), region),
                RequestBody.create(MediaType.parse(MEDIA_TYPE_TEXT_PLAIN), city),
                RequestBody.create(MediaType.parse(MEDIA_TYPE_TEXT_PLAIN), webSite),
                filePart).enqueue(object : Callback<SegnalazioneResponse> {
            override fun onFailure(call: Call<SegnalazioneResponse>, t: Throwable) {
                // Once the screen is gone, its dialogs and its Realm are too.
                if (isDestroyed) return
                dialog.dismiss()

                alert(this@SegnalazioneMercatinoActivity.getString(R.string.sorry_error), this@SegnalazioneMercatinoActivity.getString(R.string.errore)) {
                    cancellable(false)
                    okButton {
                        it.dismiss()
                    }
                }.show()
            }

            // There are three outcomes. Status 200 with a body and errorCode 0 saves the item and
            // shows thanks. A 200 body with any other errorCode shows the server's message. Any
            // other status, or a missing body, shows the generic error.
            override fun onResponse(call: Call<SegnalazioneResponse>, response: Response<SegnalazioneResponse>) {
                // Returns before touching dialogs or realm, which onDestroy has already closed.
                if (isDestroyed) return
                dialog.dismiss()
                if (response.code() == 200 && response.body() != null) {

                    if (response.body()?.errorCode == 0) {
                        // createObject makes a managed object whose primary key is the returned
                        // segnalazioneId. It must run inside this transaction, and the fields set
                        // afterwards are saved by commitTransaction.
                        realm.beginTransaction()
                        val segnalazione = realm.createObject(SegnalazioneMercatinoItem::class.java, response.body()?.segnalazioneId)

                        // The type "NEW" and the state taken from a string resource are stored
                        // locally; they are not returned by the server.
                        segnalazione?.tipoSegnazione = "NEW"
                        segnalazione?.address = edtAddress.text.toString()
                        segnalazione?.name = edtTitle.text.toString()
                        segnalazione?.segnalazioneId = response.body()?.segnalazioneId
                        segnalazione?.stato = getString(R.string.attesa_validazione)
                        segnalazione?.lat = lat
                        segnalazione?.lon = lon
                        segnalazione?.description = description.text.toString()
                        segnalazione?.regione = region

                        realm.insert(segnalazione)
                        realm.commitTransaction()
                        // This alert cannot be dismissed without OK, and OK closes the screen once
                        // the item is stored.
                        alert(this@SegnalazioneMercatinoActivity.getString(R.string.grazie_segnalazione), this@SegnalazioneMercatinoActivity.getString(R.string.successo)) {
                            cancellable(false)
                            okButton {
                                this@SegnalazioneMercatinoActivity.finish()
                            }
                        }.show()
                    } else {
                        alert(response.body()?.message!!, this@SegnalazioneMercatinoActivity.getString(R.string.errore)) {
                            cancellable(false)
                            okButton {
                                it.dismiss()
                            }
                        }.show()
                    }

                } else {
                    // Unlike the other error alerts, this one stays cancellable, and its OK button
                    // only closes the dialog.
                    alert(this@SegnalazioneMercatinoActivity.getString(R.string.sorry_error), this@SegnalazioneMercatinoActivity.getString(R.string.errore)) {
                        okButton { }
                    }.show()
                }

            }
        })

    }

    /**
     * A Realm instance is taken again when the screen resumes with it closed. The onResponse
     * callback writes through this field.
     */
    override fun onResume() {
        if (realm.isClosed) realm = Realm.getDefaultInstance()
        super.onResume()
    }

    /**
     * Closing realm here is why both network callbacks check isDestroyed before using it.
     */
    override fun onDestroy() {
        realm.close()
        super.onDestroy()
    }

    /**
     * Back leaves only after confirmation, because super.onBackPressed is called only from the
     * positive button.
     */
    override fun onBackPressed() {
        alert(R.string.sei_sicuro_uscire_segnalazione, R.string.attenzione) {
            positiveButton(R.string.si) {
                it.dismiss()
                super.onBackPressed()
            }
            negativeButton(R.string.no) {
                it.dismiss()
            }
        }.show()
    }

}
