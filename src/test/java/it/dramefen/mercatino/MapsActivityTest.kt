/*
 * Robolectric tests for the map screen, driven as a user drives it. Taps are touch events at the
 * screen point a LatLng projects to, and menu and drawer items are performed by id. Activities
 * started for a result are built from the map's own intent, and their results are fed back to it.
 * Geocoder is replaced by FixedGeocoder, so a test sets the address list or an offline failure
 * just before the tap that geocodes. After each action the helpers idle the main looper in
 * simulated time, so that posted work, camera moves and cluster rendering have settled before the
 * asserts run.
 */
package it.dramefen.mercatino

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.app.Activity
import android.app.AlertDialog
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import com.google.android.gms.maps.CameraUpdateFactory.newLatLngZoom
import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.libraries.places.compat.ui.PlaceAutocompleteActivity
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.navigation.NavigationView
import com.google.maps.android.clustering.view.DefaultClusterRenderer
import com.mikepenz.aboutlibraries.ui.LibsActivity
import it.dramefen.mercatino.ui.*
import it.dramefen.mercatino.ui.map.ClusterMarkerLocation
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
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [FixedGeocoder::class])
class MapsActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The LocationManager shadow is used to enable or disable the GPS provider and to deliver
     * fixes with simulateLocation.
     */
    private val gps = shadowOf(app.getSystemService(LocationManager::class.java))
    /**
     * This is the same point as Porta Portese in the seeds.
     */
    private val rome = LatLng(41.8806, 12.4706)

    /**
     * start returns the controller so that a test can pause and resume the map; open returns only
     * the activity.
     */
    private fun start() = Robolectric.buildActivity(MapsActivity::class.java, Intent(app, MapsActivity::class.java)).setup()
    private fun open() = start().get()
    /**
     * Advancing simulated time, not just running queued tasks, lets delayed callbacks such as
     * camera animations and debounced rendering run.
     */
    private fun idle(ms: Long = 500) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    private fun fix(lat: Double, lon: Double) = Location(LocationManager.GPS_PROVIDER).apply { latitude = lat; longitude = lon }
    private fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()
    private fun sheet(map: MapsActivity) = BottomSheetBehavior.from(map.findViewById<View>(R.id.bottom_sheet)).state
    private fun menu(map: MapsActivity, id: Int) = map.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(id, 0)
    private fun drawer(map: MapsActivity, id: Int) =
        map.findViewById<NavigationView>(R.id.navigationView).menu.performIdentifierAction(id, 0).also { idle() }
    private fun click(a: Activity, id: Int) = a.findViewById<View>(id).performClick().also { idle() }
    private fun button(which: Int) = ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick().also { idle() }
    /**
     * The renderer maps markers back to their cluster items and clusters. This only works for
     * DefaultClusterRenderer, hence the cast.
     */
    private fun renderer(map: MapsActivity) = map.clusterManager.renderer as DefaultClusterRenderer<ClusterMarkerLocation>
    /**
     * This counts items in the clustering algorithm, markets and report pin alike, whether or not
     * they are drawn.
     */
    private fun pins(map: MapsActivity) = map.clusterManager.algorithm.items.size

    /** Taps the map's view where [at] is, as a finger would. */
    private fun tap(map: MapsActivity, at: LatLng) {
        // The map fragment's view receives the touch, since the map reacts to it like a finger.
        // The projection turns the LatLng into pixels in that view.
        val v = map.supportFragmentManager.findFragmentById(R.id.map)!!.requireView()
        val p = map.mMap.projection.toScreenLocation(at)
        val t = SystemClock.uptimeMillis()
        for (a in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP))
            // DOWN and UP at the same time and point form a tap, not a drag.
            v.dispatchTouchEvent(MotionEvent.obtain(t, t, a, p.x.toFloat(), p.y.toFloat(), 0))
        idle()
    }

    /** The marker of the market [id], once the cluster manager has rendered it in place. */
    private fun marker(map: MapsActivity, id: Long): Marker {
        // A marker is matched through the renderer's item, because the item carries the market id.
        val find = { map.clusterManager.markerCollection.markers.find { renderer(map).getClusterItem(it)?.id == id } }
        // The renderer can place a marker first at its cluster's position and move it later. The
        // test waits until the marker sits at its item's position, so taps and asserts use the
        // final spot.
        idleUntil { find()?.let { it.position == renderer(map).getClusterItem(it).position } == true }
        return find()!!
    }

    private fun assertCamera(map: MapsActivity, at: LatLng, zoom: Float) {
        assertEquals(at, map.mMap.cameraPosition.target)
        assertEquals(zoom, map.mMap.cameraPosition.zoom)
    }

    private fun select(map: MapsActivity, id: Long, at: LatLng) {
        // Zoom 14 around the market splits it out of any cluster, so it renders as its own marker
        // and the tap selects just that market.
        map.mMap.moveCamera(newLatLngZoom(at, 14f))
        tap(map, marker(map, id).position)
    }

    @Test
    fun downloadedMarketsShowClusteredWithTheirIconAndSheet() {
        // The backend is stopped before the map opens, so everything the map shows comes from what
        // the splash stored.
        val backend = startBackend()
        try {
            val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
            idleUntil { splash.isFinishing }
        } finally { backend.stop() }
        val map = open()
        idleUntil { map.clusterManager.clusterMarkerCollection.markers.isNotEmpty() }
        // At the start zoom all markets collapse into one cluster.
        val cluster = map.clusterManager.clusterMarkerCollection.markers.single()
        assertEquals(9, renderer(map).getCluster(cluster).size) // the invisible one is left out
        tap(map, cluster.position)
        // Tapping a cluster centres the camera on it at zoom 4.
        assertCamera(map, cluster.position, 4f)

        select(map, 2, LatLng(46.4983, 11.3548))
        // BitmapDescriptor keeps its resource id in a private field, read here by reflection to
        // tell which icon the item got.
        val icon = BitmapDescriptor::class.java.getDeclaredField("resourceId").apply { isAccessible = true }
        // The Christmas-goods market is expected to get the red snowflake icon.
        assertEquals(R.drawable.ic_ac_unit_red_900_36dp, icon.getInt(renderer(map).getClusterItem(marker(map, 2)).bitmapDescriptor))
        assertEquals("Mercatino di Natale di Piazza Walther", text(map, R.id.sheetTitle))
        assertEquals("Piazza Walther, 39100 Bolzano", text(map, R.id.sheetAddress))
        assertEquals("https://www.mercatinonatalebolzano.it", text(map, R.id.sheetWebsite))
        assertEquals("Articoli di Natale", text(map, R.id.sheetSpecializzazione))
        // Selecting a marker fills the sheet from that market's data and expands it.
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, sheet(map))
        // A tap on empty map just south of the market hides the sheet again.
        tap(map, LatLng(46.495, 11.35))
        assertEquals(BottomSheetBehavior.STATE_HIDDEN, sheet(map))
    }

    @Test
    fun sheetZoomsOnTheAddressOpensDetailsAndTheSiteOrSaysThereIsNone() {
        val cagliari = LatLng(39.217, 9.108)
        val milano = LatLng(45.464, 9.19)
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION)
        // The sites cover a padded mixed-case host, an upper-case scheme with a path, and no site
        // at all (market 9 uses the default empty string).
        seed(market(1, "Porta Portese", "Generale", rome.latitude, rome.longitude, " WWW.PortaPortese.it "),
            market(5, "Vinili", "Dischi", milano.latitude, milano.longitude, "HTTPS://Vinili.Example.IT/Mercato"),
            market(9, "Baratto", "Altro", cagliari.latitude, cagliari.longitude))
        val map = open()
        select(map, 1, rome)
        // The camera is moved away first, so that the zoom-16 view of Rome after the click proves
        // the address click moved it.
        map.mMap.moveCamera(newLatLngZoom(LatLng(40.0, 10.0), 6f))
        click(map, R.id.sheetAddress)
        assertCamera(map, rome, 16f)
        click(map, R.id.sheetTitle)
        val details = shadowOf(map).nextStartedActivity
        assertEquals(DetailsActivity::class.java.name, details.component!!.className)
        assertEquals(1L, details.getLongExtra("id", 0))
        click(map, R.id.sheetWebsite)
        val site = shadowOf(map).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, site.action)
        assertEquals("http://WWW.PortaPortese.it", site.dataString)
        select(map, 5, milano)
        click(map, R.id.sheetWebsite)
        // An existing scheme is expected in lower case, with the rest of the address left as
        // written.
        assertEquals("https://Vinili.Example.IT/Mercato", shadowOf(map).nextStartedActivity.dataString)

        select(map, 9, cagliari)
        click(map, R.id.sheetWebsite)
        // With no site, nothing is started and a toast is shown instead.
        assertNull(shadowOf(map).nextStartedActivity)
        assertEquals(app.getString(R.string.not_avaible_site), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun directionsNeedAFixAndAMapsApp() {
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION)
        seed(market(1, "Porta Portese", "Generale", rome.latitude, rome.longitude))
        val map = open()
        select(map, 1, rome)
        click(map, R.id.fab)
        // With no fix yet, the first press only toasts.
        assertEquals(app.getString(R.string.no_maps), ShadowToast.getTextOfLatestToast())
        gps.simulateLocation(fix(41.9, 12.5))
        idle()
        click(map, R.id.fab)
        // A fix alone is not enough: with no app that handles the link, the second press toasts
        // too, making two toasts.
        assertEquals(2, ShadowToast.shownToastCount())
        val maps = ComponentName("com.google.android.apps.maps", "Maps")
        shadowOf(app.packageManager).addActivityIfNotPresent(maps)
        // Registering an activity that views http links makes the directions intent resolvable.
        shadowOf(app.packageManager).addIntentFilterForActivity(maps,
            IntentFilter(Intent.ACTION_VIEW).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("http") })
        click(map, R.id.fab)
        // The URL carries the fix as saddr and the market as daddr, e.g. saddr=41.9,12.5 and
        // daddr=41.8806,12.4706.
        assertEquals("http://maps.google.com/maps?saddr=41.9,12.5&daddr=41.8806,12.4706", shadowOf(map).nextStartedActivity.dataString)
    }

    /** Answers the system's location permission dialog as the user would. */
    private fun answerPermission(map: MapsActivity, grant: Boolean) {
        // The map's permission request shows up as an activity started for a result. The test
        // answers it with the system's extra names and codes: 0 means granted, -1 denied.
        val asked = shadowOf(map).nextStartedActivityForResult
        // Granting on the application as well keeps later permission checks in line with the
        // answer sent back.
        if (grant) shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION)
        shadowOf(map).receiveResult(asked.intent, Activity.RESULT_OK, Intent()
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", arrayOf(ACCESS_FINE_LOCATION))
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", intArrayOf(if (grant) 0 else -1)))
        idle()
    }

    /** Pauses and resumes the map, then checks that the camera still follows a new fix. */
    private fun followsTheFixAfterAResume(started: ActivityController<MapsActivity>) {
        started.pause().resume()
        // This fix differs from any earlier one, so a camera left on an old fix would fail the
        // check.
        gps.simulateLocation(fix(45.5, 9.5))
        idle()
        // The position menu centres the camera on the latest fix at zoom 14.
        menu(started.get(), R.id.position)
        assertCamera(started.get(), LatLng(45.5, 9.5), 14f)
    }

    @Test
    fun positionAsksPermissionThenFollowsTheFix() {
        val started = start()
        val map = started.get()
        // The map asks for the permission as soon as it starts. A refusal leaves my-location off.
        answerPermission(map, false)
        assertFalse(map.mMap.isMyLocationEnabled)
        // The position menu asks again while the permission is missing.
        menu(map, R.id.position)
        answerPermission(map, true)
        assertTrue(map.mMap.isMyLocationEnabled)
        gps.simulateLocation(fix(45.0, 9.0))
        idle()
        menu(map, R.id.position)
        assertCamera(map, LatLng(45.0, 9.0), 14f)
        followsTheFixAfterAResume(started)
    }

    @Test
    fun locationOffAsksForTheSettingsThenFollowsTheFix() {
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION)
        // The permission is granted but the GPS provider is off, so start-up asks for location
        // settings instead.
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        val started = start()
        val map = started.get()
        // The request goes out as an IntentSender with code 196, and the settings screen is
        // opened.
        assertEquals(196, shadowOf(map).lastIntentSenderRequest.requestCode)
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(app).nextStartedActivity.action)
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        // The result is delivered with that same code, after the provider has been turned back on.
        shadowOf(map).callOnActivityResult(196, Activity.RESULT_OK, null)
        gps.simulateLocation(fix(45.0, 9.0))
        idle()
        menu(map, R.id.position)
        assertCamera(map, LatLng(45.0, 9.0), 14f)
        followsTheFixAfterAResume(started)
    }

    @Test
    fun placeSearchMovesTheCameraOnThePlace() {
        val map = open()
        menu(map, R.id.search)
        val asked = shadowOf(map).nextStartedActivityForResult
        // The place search is started for a result with code 198.
        assertEquals(198, asked.requestCode)
        shadowOf(map).receiveResult(asked.intent, Activity.RESULT_CANCELED, null)
        // A cancelled search leaves the camera at zoom 2.
        assertEquals(2f, map.mMap.cameraPosition.zoom)
        // The place screen's search is answered by FixedGeocoder, so the address set here decides
        // where the camera goes.
        FixedGeocoder.results = listOf(address("Piazza del Colosseo, Roma", "IT", 41.8902, 12.4922))
        // The place screen is run from the exact intent the map sent, and its result is fed back
        // as the map would receive it.
        val search = Robolectric.buildActivity(PlaceAutocompleteActivity::class.java, asked.intent).setup().get()
        search.findViewById<EditText>(android.R.id.input).setText("Colosseo")
        click(search, android.R.id.button1)
        shadowOf(map).receiveResult(asked.intent, shadowOf(search).resultCode, shadowOf(search).resultIntent)
        // The camera lands on the place's coordinates at zoom 20.
        assertCamera(map, LatLng(41.8902, 12.4922), 20f)
    }

    /** Enters report mode as the app does: drawer "segnalazione", then "segnala" in the report list. */
    private fun reportMode(): MapsActivity {
        // Zoom 10 on Rome puts the test's tap points on screen.
        val map = open()
        map.mMap.moveCamera(newLatLngZoom(rome, 10f))
        drawer(map, R.id.segnalazione)
        val asked = shadowOf(map).nextStartedActivityForResult
        val list = Robolectric.buildActivity(ListSegnalazioniActivity::class.java, asked.intent).setup().get()
        click(list, R.id.segnalaText)
        // The list finishes with no data; the result code alone switches the map to report mode,
        // shown by the banner.
        shadowOf(map).receiveResult(asked.intent, shadowOf(list).resultCode, null)
        assertEquals(View.VISIBLE, map.findViewById<View>(R.id.viewActiveSegnalazione).visibility)
        return map
    }

    @Test
    fun reportModeDropsOnePinAndConfirmingItOpensTheForm() {
        val map = reportMode()
        tap(map, LatLng(41.9, 12.45))
        // The test finds the report pin under id -300.
        val pin = marker(map, -300).position
        tap(map, LatLng(41.95, 12.55))
        // Only one pin is kept: the second tap elsewhere does not add another. With no markets
        // seeded, that pin is the only item.
        assertEquals(1, pins(map))
        FixedGeocoder.results = listOf(address("Via Roma 1, Roma", "IT"))
        // A tap on the pin geocodes its point and asks the user to confirm, showing the address
        // line in the message.
        tap(map, pin)
        val ask = shadowOf(ShadowAlertDialog.getLatestAlertDialog())
        assertEquals(app.getString(R.string.verifica_posizione_mes, "Via Roma 1, Roma"), ask.message)
        button(AlertDialog.BUTTON_POSITIVE)
        val form = shadowOf(map).nextStartedActivity
        assertEquals(SegnalazioneMercatinoActivity::class.java.name, form.component!!.className)
        // The 0.01 tolerance covers the round trip from LatLng to screen pixels and back.
        assertEquals(41.9, form.getDoubleExtra("lat", 0.0), 0.01)
        assertEquals(12.45, form.getDoubleExtra("lng", 0.0), 0.01)
        // Confirming leaves report mode.
        assertEquals(View.GONE, map.findViewById<View>(R.id.viewActiveSegnalazione).visibility)
    }

    @Test
    fun refusingThePinFreesThePointAndTheBannersXLeavesReportMode() {
        val map = reportMode()
        val point = LatLng(41.9, 12.45)
        tap(map, point)
        // With results null, FixedGeocoder throws IOException, as the offline case does.
        FixedGeocoder.results = null // offline: no address, yet the pin can be confirmed or refused
        tap(map, marker(map, -300).position)
        // The address part of the message is left empty.
        assertEquals(app.getString(R.string.verifica_posizione_mes, ""), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
        button(AlertDialog.BUTTON_NEGATIVE)
        // Refusing removes the pin and restores the choose-a-point prompt, so a new tap drops a
        // pin again.
        assertEquals(0, pins(map))
        assertEquals(app.getString(R.string.choose_point_message), text(map, R.id.choosePointTextView))
        tap(map, point)
        assertEquals(1, pins(map))
        // The banner's X removes the pin and leaves report mode. After that, taps drop nothing.
        click(map, R.id.exitSegnalazione)
        assertEquals(0, pins(map))
        assertEquals(View.GONE, map.findViewById<View>(R.id.viewActiveSegnalazione).visibility)
        tap(map, point)
        assertEquals(0, pins(map))
    }

    @Test
    fun drawerLegendOpensTheLegend() {
        val map = open()
        drawer(map, R.id.legend)
        // The legend is built from the intent the drawer started, and its title is checked.
        val legend = Robolectric.buildActivity(ActivityLegends::class.java, shadowOf(map).nextStartedActivity).setup().get()
        assertEquals(app.getString(R.string.legend), legend.supportActionBar!!.title)
    }

    @Test
    fun drawerInfoOpensAboutLibraries() {
        val map = open()
        drawer(map, R.id.info)
        val about = shadowOf(map).nextStartedActivity
        assertEquals(LibsActivity::class.java.name, about.component!!.className)
        // The about screen is built from the started intent; its title is the app name.
        val libs = Robolectric.buildActivity(LibsActivity::class.java, about).setup().get()
        assertEquals(app.getString(R.string.app_name), libs.supportActionBar!!.title)
    }

    @Test
    fun drawerExitAsksThenFinishes() {
        val map = open()
        drawer(map, R.id.exit)
        // Negative keeps the map open; only positive finishes it.
        button(AlertDialog.BUTTON_NEGATIVE)
        assertFalse(map.isFinishing)
        drawer(map, R.id.exit)
        button(AlertDialog.BUTTON_POSITIVE)
        assertTrue(map.isFinishing)
    }

    @Test
    fun backLeavesOnlyWhenPressedTwiceWithinTwoSeconds() {
        val map = open()
        map.onBackPressed()
        assertEquals(app.getString(R.string.press_again_exit), ShadowToast.getTextOfLatestToast())
        // The wait is longer than the two-second window, so the next press counts as a new first
        // press and only toasts.
        Thread.sleep(2100) // the app reads the wall clock
        map.onBackPressed()
        assertFalse(map.isFinishing)
        // This press comes straight after the previous one, inside the window, so the map
        // finishes.
        map.onBackPressed()
        assertTrue(map.isFinishing)
    }

    @Test
    fun menuIconOpensTheDrawerAndBackClosesIt() {
        val map = open()
        val toolbar = map.findViewById<Toolbar>(R.id.toolbar)
        // The toolbar's only ImageButton is the navigation icon, which opens the drawer.
        val drawer = map.findViewById<DrawerLayout>(R.id.drawerLayout)
        // Robolectric draws no frames: one computeScroll settles the drawer's slide
        val settle = { idle(1000); drawer.computeScroll(); idle() }
        (0 until toolbar.childCount).map { toolbar.getChildAt(it) }.first { it is ImageButton }.performClick()
        settle()
        assertTrue(drawer.isDrawerOpen(GravityCompat.START))
        // Back with the drawer open closes the drawer and does not leave the map.
        map.onBackPressed()
        settle()
        assertFalse(drawer.isDrawerOpen(GravityCompat.START))
        assertFalse(map.isFinishing)
    }
}
