/*
 * Robolectric tests for the market list, which is opened from the map's drawer and hands its
 * choice back to the map. Five markets are seeded before each test. One is invisible and one sits
 * at 0.0, 0.0, so only three rows are expected. With a GPS fix, the map passes its position as a
 * "lat" extra. The list then sorts by distance and shows that distance in the website field.
 * Without a fix, the rows keep their stored order and show the site. Search, category filters,
 * reset and the cancelling of image loads on reused rows are tested through the toolbar.
 */
package it.dramefen.mercatino

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.location.LocationManager.GPS_PROVIDER
import android.graphics.Bitmap
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.maps.model.LatLng
import com.google.android.material.navigation.NavigationView
import it.dramefen.mercatino.ui.DetailsActivity
import it.dramefen.mercatino.ui.ListMercatiniActivity
import it.dramefen.mercatino.ui.MapsActivity
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivity.IntentForResult
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors

@RunWith(RobolectricTestRunner::class)
class ListMercatiniActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun markets() = seed(
        market(1, "Porta Portese", "Generale", 41.8806, 12.4706, "www.portaportese.it"),
        market(2, "Natale in Piazza Walther", "Articoli di Natale", 46.4983, 11.3548),
        market(3, "Bimbo alla Montagnola", "Infanzia", 44.5007, 11.343),
        market(4, "Santa Croce", "Generale", 43.7686, 11.2622, visible = false),
        market(5, "Senza posto", "Generale", 0.0, 0.0))

    private fun map(fix: Boolean = true): MapsActivity {
        // The permission and the last known location are set before the map starts, so the map has
        // a fix when it opens the list.
        if (fix) {
            shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION)
            // The fix is 0.0027° of latitude north of market 3, about 300 m, which gives the "300
            // m" expected below.
            shadowOf(app.getSystemService(LocationManager::class.java))
                .setLastKnownLocation(GPS_PROVIDER, Location(GPS_PROVIDER).apply { latitude = 44.5034; longitude = 11.343 })
        }
        return Robolectric.buildActivity(MapsActivity::class.java, Intent(app, MapsActivity::class.java)).setup().get()
    }

    /** Opens the list from the map's drawer, as the user does. */
    private fun list(map: MapsActivity): Pair<IntentForResult, ListMercatiniActivity> {
        // The list is opened the way the user opens it. The intent the map started for a result is
        // then reused to build the list, so the list sees exactly the map's extras.
        map.findViewById<NavigationView>(R.id.navigationView).menu.performIdentifierAction(R.id.list, 0)
        val asked = shadowOf(map).nextStartedActivityForResult
        val list = Robolectric.buildActivity(ListMercatiniActivity::class.java, asked.intent).setup().get()
        // The list makes its rows visible only once they are loaded, so the test waits for that
        // instead of idling once.
        idleUntil { list.findViewById<View>(R.id.recyclerMercatini).visibility == View.VISIBLE }
        return asked to list
    }

    private fun rows(list: ListMercatiniActivity, field: Int): List<View> {
        // Idling first lets pending binds and layout finish. Only attached children are read, so
        // this returns the rows laid out on screen, not every adapter item.
        shadowOf(Looper.getMainLooper()).idle()
        val rv = list.findViewById<RecyclerView>(R.id.recyclerMercatini)
        return (0 until rv.childCount).map { rv.getChildAt(it).findViewById<View>(field) }
    }

    private fun texts(list: ListMercatiniActivity, field: Int = R.id.name) = rows(list, field).map { (it as TextView).text.toString() }

    /** Taps [field] of row [i] and hands the list's result back to the map. */
    private fun pick(map: MapsActivity, opened: Pair<IntentForResult, ListMercatiniActivity>, i: Int, field: Int) {
        // This mirrors the round trip: the list finishes with a result, and the map receives it as
        // onActivityResult would.
        val (asked, list) = opened
        rows(list, field)[i].performClick()
        assertTrue(list.isFinishing)
        shadowOf(map).receiveResult(asked.intent, shadowOf(list).resultCode, shadowOf(list).resultIntent)
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun drawerListShowsVisibleMarketsByDistanceAndTheAddressCentresTheMap() {
        val map = map()
        val opened = list(map)
        // The map's fix travels to the list as the "lat" extra.
        assertEquals(44.5034, opened.first.intent.getDoubleExtra("lat", 0.0), 0.0)
        // Three items out of five seeded: the invisible market and the one at 0.0, 0.0 are left
        // out.
        assertEquals(3, opened.second.findViewById<RecyclerView>(R.id.recyclerMercatini).adapter!!.itemCount)
        assertEquals(listOf("Bimbo alla Montagnola", "Natale in Piazza Walther", "Porta Portese"), texts(opened.second))
        // Distances under a kilometre are shown in whole metres. Longer ones are shown in Km with
        // two decimals, for example Bolzano and Rome from Bologna.
        assertEquals(listOf("300 m", "221.72 Km", "305.46 Km"), texts(opened.second, R.id.website))
        // Row 1 is the Bolzano market. Its address centres the map on it at zoom 16 and fills the
        // sheet.
        pick(map, opened, 1, R.id.address)
        assertEquals(LatLng(46.4983, 11.3548), map.mMap.cameraPosition.target)
        assertEquals(16f, map.mMap.cameraPosition.zoom)
        assertEquals("Natale in Piazza Walther", map.findViewById<TextView>(R.id.sheetTitle).text.toString())
    }

    @Test
    fun marketsLessThanAMetreApartAreStillSortedByDistance() {
        // The three markets are spaced 0.000004° of latitude apart, about 0.4 m each way. The
        // expected order shows that the sort keeps differences under a metre.
        seed(market(6, "Lontano", "Generale", 44.500696, 11.343), market(7, "Vicino", "Generale", 44.500704, 11.343))
        assertEquals(listOf("Vicino", "Bimbo alla Montagnola", "Lontano"), texts(list(map()).second).take(3))
    }

    @Test
    fun nameAndImageOpenTheDetailsThroughTheMap() {
        val map = map()
        // Row 0 is market 3 (nearest) and row 2 is market 1 (farthest). Both the name and the
        // thumbnail lead to the details of that id.
        for ((row, field, id) in listOf(Triple(0, R.id.name, 3L), Triple(2, R.id.tumb, 1L))) {
            // A new list is opened on each pass, because picking a row finishes the previous one.
            pick(map, list(map), row, field)
            val details = shadowOf(map).nextStartedActivity
            assertEquals(DetailsActivity::class.java.name, details.component!!.className)
            assertEquals(id, details.getLongExtra("id", 0))
        }
    }

    @Test
    fun withoutAFixTheListIsNotSortedAndShowsTheSites() {
        val (asked, list) = list(map(fix = false))
        // With no fix, the map adds no "lat" extra at all.
        assertFalse(asked.intent.hasExtra("lat"))
        // The rows keep seed order (ids 1, 2, 3), not distance order.
        assertEquals(listOf("Porta Portese", "Natale in Piazza Walther", "Bimbo alla Montagnola"), texts(list))
        // The website field shows the site text, left empty for markets that have none.
        assertEquals(listOf("www.portaportese.it", "", ""), texts(list, R.id.website))
    }

    @Test
    fun aRowWithoutImageDropsTheLoadOfTheRowItReuses() {
        val png = ByteArrayOutputStream().also { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        val release = CountDownLatch(1)
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // Each request blocks on the latch, so the image load for market 1 is still pending when
        // the list is filtered.
        server.createContext("/") { ex -> release.await(); ex.sendResponseHeaders(200, png.size.toLong()); ex.responseBody.use { it.write(png) } }
        server.executor = Executors.newCachedThreadPool()
        server.start()
        try {
            // Market 1 is given an image URL on this local server, so its row starts a load that
            // cannot complete yet.
            seed(market(1, "Porta Portese", "Generale", 41.8806, 12.4706).apply { imageUrl = "http://127.0.0.1:${server.address.port}/1.png" })
            val (_, list) = list(map(fix = false))
            list.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.search, 0)
            list.findViewById<EditText>(android.R.id.input).setText("natale")
            val suggestions = list.findViewById<ListView>(android.R.id.list)
            // Filtering by the Bolzano category leaves one row. It can reuse the view of market
            // 1's row, while that row's load is still in flight.
            shadowOf(suggestions).performItemClick((0 until suggestions.adapter.count).first { suggestions.adapter.getItem(it) == "Articoli di Natale" })
            assertEquals(listOf("Natale in Piazza Walther"), texts(list))
            // The image is released only after the filter, so a load that was not dropped would
            // now land on the reused row.
            release.countDown()
            // Repeated idles with real sleeps give the server thread and the image loader time to
            // deliver.
            repeat(50) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
            val image = rows(list, R.id.tumb).single() as ImageView
            // The remaining row must show its placeholder resource, not the late PNG of market 1.
            assertEquals(R.drawable.ic_crop_original_white_36dp, shadowOf(image.drawable).createdFromResId)
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun searchSuggestsFiltersAndResetRestores() {
        val (_, list) = list(map())
        val menu = list.findViewById<Toolbar>(R.id.toolbar).menu
        menu.performIdentifierAction(R.id.search, 0)
        // A query is matched against both market names and categories: "natale" suggests one of
        // each.
        list.findViewById<EditText>(android.R.id.input).setText("natale")
        val suggestions = list.findViewById<ListView>(android.R.id.list)
        fun shown() = (0 until suggestions.adapter.count).map { suggestions.adapter.getItem(it) }
        val shown = shown()
        assertTrue(shown.toString(), shown.containsAll(listOf("Natale in Piazza Walther", "Articoli di Natale")))
        // Choosing a category suggestion filters the rows to that category and hides the search
        // view.
        shadowOf(suggestions).performItemClick(shown.indexOf("Articoli di Natale"))
        assertEquals(listOf("Natale in Piazza Walther"), texts(list))
        assertEquals(View.GONE, list.findViewById<View>(R.id.searchView).visibility)
        menu.performIdentifierAction(R.id.resetsearch, 0)
        // The reset refills the list later rather than at once, so the test waits for the item
        // count to return to 3.
        idleUntil { list.findViewById<RecyclerView>(R.id.recyclerMercatini).adapter!!.itemCount == 3 }
        assertEquals(3, texts(list).size)
        menu.performIdentifierAction(R.id.search, 0)
        list.findViewById<EditText>(android.R.id.input).setText("vint")
        // "Articoli Vintage" belongs to none of the seeded markets, so the category suggestions
        // are not taken from the stored rows.
        assertEquals(listOf("Articoli Vintage"), shown())
    }
}
