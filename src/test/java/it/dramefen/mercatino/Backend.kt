package it.dramefen.mercatino

import android.location.Address
import android.location.Geocoder
import android.os.Looper
import backend.MercatinoBackend
import io.realm.Realm
import it.dramefen.mercatino.http.FluidRequest
import it.dramefen.mercatino.model.MercatinoItem
import it.dramefen.mercatino.ui.SplashActivity
import org.robolectric.Robolectric
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.io.File
import java.io.IOException
import java.time.Duration

/** The data file of the backend stand-in started last. */
lateinit var backendData: File

/** Starts the backend stand-in on a copy of its data file (or on the given data) and points the app at it. */
fun startBackend(required: String = "1.0", current: String = "1.0", json: String = File("stubs/backend/mercatini.json").readText()): MercatinoBackend {
    val data = File.createTempFile("mercatini", ".json").apply { writeText(json); deleteOnExit() }
    backendData = data
    val backend = MercatinoBackend.start(0, data, required, current)
    System.setProperty("mercatino.baseUrl", backend.baseUrl())
    return backend
}

/** Runs the main looper, in steps of simulated time, until the condition holds (30 s at most). */
fun idleUntil(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 30_000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "condition not reached" }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        Thread.sleep(20)
    }
}

/** Runs the main looper until the app's HTTP calls are over and their callbacks have run. */
fun idleUntilAnswered() {
    idleUntil { FluidRequest.client.dispatcher().runningCallsCount() == 0 }
    shadowOf(Looper.getMainLooper()).idle()
}

/** Stores the backend's markets through the app's own start: the splash downloads them. */
fun downloadMarkets() {
    val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
    idleUntil { splash.isFinishing }
}

/** Clicks a button (DialogInterface.BUTTON_...) of the latest dialog and runs what it posted. */
fun clickDialog(which: Int) {
    ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick()
    shadowOf(Looper.getMainLooper()).idle()
}

/** A stored market, as the download stores it. */
fun market(id: Long, name: String, cat: String, lat: Double, lon: Double, site: String = "", visible: Boolean = true) =
    MercatinoItem().also {
        it.id = id; it.name = name; it.address = "Via $name"; it.specializzazione = cat
        it.lat = lat; it.lon = lon; it.webSite = site; it.visible = visible
    }

fun seed(vararg markets: MercatinoItem) = Realm.getDefaultInstance().run {
    beginTransaction(); markets.forEach { insert(it) }; commitTransaction()
}

/** Every Geocoder answers with [results], or fails as offline when null (ShadowGeocoder's answers are set per instance; the app makes its own). */
@Implements(Geocoder::class)
class FixedGeocoder {
    companion object {
        var results: List<Address>? = emptyList()
        @JvmStatic @Implementation fun isPresent() = true
    }
    @Implementation fun getFromLocation(lat: Double, lon: Double, max: Int) = results?.take(max) ?: throw IOException("grpc failed")
    @Implementation fun getFromLocationName(name: String, max: Int, l: Geocoder.GeocodeListener) = l.onGeocode(results!!.take(max))
}

fun address(line: String, country: String, lat: Double = 0.0, lon: Double = 0.0) = Address(java.util.Locale.ITALY).apply {
    setAddressLine(0, line); countryCode = country; adminArea = "Lazio"; locality = "Roma"; latitude = lat; longitude = lon
}
