/*
 * Shows the stored markets on a Google map as clustered markers whose icon depends on the market's
 * category, with a bottom sheet for the selected market and routes to its details, website,
 * directions and the reporting of a new market. onCreate opens Realm, loads every MercatinoItem,
 * prepares ads, the location callback and the place search intent, then asks for the map. When the
 * map arrives, onMapReady builds the icons, stores the map, loads the markers and asks for
 * location permission, in that order. Results from the list, details, search, settings and
 * reporting screens come back through onActivityResult. That method sets mercatinoItem, the
 * selected market which the sheet handlers, the ad close listeners and openMap all read.
 * lastLocation, filled by the location callback, feeds directions, the list screen and
 * recentering.
 */
package it.dramefen.mercatino.ui

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.IntentSender
import android.location.Location
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.provider.Settings
import android.text.TextUtils
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.Toolbar
import androidx.browser.customtabs.CustomTabsIntent
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.RequestConfiguration
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapsInitializer
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.libraries.places.compat.ui.PlaceAutocomplete
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.navigation.NavigationView
import com.google.maps.android.clustering.Cluster
import com.google.maps.android.clustering.ClusterManager
import com.mikepenz.aboutlibraries.Libs
import com.mikepenz.aboutlibraries.LibsBuilder

import io.realm.Realm

import it.dramefen.mercatino.R
import it.dramefen.mercatino.model.MercatinoItem
import it.dramefen.mercatino.ui.map.ClusterMarkerLocation
import it.dramefen.mercatino.ui.map.MapRender
import it.dramefen.mercatino.utils.MercatinoCostant
import it.dramefen.mercatino.utils.Tools

import java.util.ArrayList

import kotlin.math.floor

import org.jetbrains.anko.alert

import permission.auron.com.permissionhelper.ActivityManagePermission
import permission.auron.com.permissionhelper.PermissionResult

import rebus.header.view.HeaderView

/**
 * The base class comes from the permission helper library and supplies askCompactPermission. The
 * map arrives through onMapReady, and drawer taps arrive through onNavigationItemSelected.
 */
class MapsActivity : ActivityManagePermission(),
    OnMapReadyCallback, NavigationView.OnNavigationItemSelectedListener {

    private val TAG = MapsActivity::class.qualifiedName
    /**
     * Base zoom level. Address taps and centerMarker use cameraZoom + 2 = 16, while the position
     * item and offSegnalazione use 14 itself.
     */
    private val cameraZoom: Float = 14f

    /**
     * Assigned only in initMap, once getMapAsync has delivered the map. Code reached before that
     * would throw, which is why the position item checks ::mMap.isInitialized.
     */
    internal lateinit var mMap: GoogleMap
    internal lateinit var realm: Realm
    /**
     * Created in loadMarker from mMap, so it exists only after onMapReady.
     */
    internal lateinit var clusterManager: ClusterManager<ClusterMarkerLocation>

    /**
     * mInterstitialAd is shown before opening a market's website, and mInterstitialMap before
     * opening directions. Each close listener in setListener then carries out the action that was
     * deferred.
     */
    private lateinit var mInterstitialAd: InterstitialAd
    private lateinit var mInterstitialMap: InterstitialAd
    private lateinit var bottomSheet: View
    /**
     * These descriptors are built in onMapReady, after MapsInitializer has run in onCreate, and
     * loadMarker reads them to pick each marker's icon.
     */
    private lateinit var markerIconNatale: BitmapDescriptor
    private lateinit var markerIconGenerale: BitmapDescriptor
    private lateinit var markerIconInfanzia: BitmapDescriptor
    private lateinit var markerIconElettronica: BitmapDescriptor
    private lateinit var markerIconMusica: BitmapDescriptor
    private lateinit var markerIconVintage: BitmapDescriptor
    private lateinit var markerIconSport: BitmapDescriptor
    private lateinit var markerIconAbbigliamento: BitmapDescriptor
    private lateinit var markerIconNewMarket: BitmapDescriptor

    /**
     * Every MercatinoItem in Realm, read in onCreate; loadMarker keeps only the visible ones.
     */
    private var mercatiniList: List<MercatinoItem>? = null
    /**
     * Becomes true once location settings are accepted, and from then on onPostResume restarts
     * updates on every resume.
     */
    private var locationUpdateState: Boolean = false
    private var aboutLibraries: LibsBuilder? = null
    private var mBottomSheetBehavior: BottomSheetBehavior<*>? = null
    private var placeAutocompleteIntent: Intent? = null
    /**
     * The temporary marker a map tap adds in reporting mode. offSegnalazione removes it and sets
     * it back to null.
     */
    internal var clusterItemNewMarket: ClusterMarkerLocation? = null
    private var clusterMarkerLocations: MutableList<ClusterMarkerLocation>? = null

    /**
     * Set only by createLocationRequest; startLocationUpdates returns early while it is
     * uninitialized.
     */
    internal lateinit var locationRequest: LocationRequest
    private lateinit var locationCallback: LocationCallback
    /**
     * Written by locationCallback on each fix. Each reader checks ::lastLocation.isInitialized,
     * because no fix may have arrived yet.
     */
    internal lateinit var lastLocation: Location
    internal lateinit var fusedLocationClient: FusedLocationProviderClient

    /**
     * Reporting mode: set after the reporting screen returns RESULT_OK, and cleared by
     * offSegnalazione.
     */
    internal var activeSegnazione: Boolean = false
    /**
     * Lets only the first map tap in reporting mode place a marker; later taps just close the
     * sheet.
     */
    var markerSegnazioneAdded: Boolean = false

    /**
     * Selected market, set by onActivityResult. The ad close listeners read it when the ad closes,
     * so they act on whatever is selected at that moment.
     */
    var mercatinoItem: MercatinoItem? = null

    /**
     * Fade from alpha 0 to 1 over 3000 ms, played on the choose-point hint after a point is
     * placed.
     */
    internal lateinit var animIn: Animation

    /**
     * The order matters. initGui creates the bottom sheet behavior and adsInitializer creates both
     * interstitials, and setListener, called last, attaches listeners to both.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_maps)

        // Initialized before the map arrives so that BitmapDescriptorFactory can be used in
        // onMapReady.
        MapsInitializer.initialize(this)

        realm = Realm.getDefaultInstance()

        initGui()
        adsInitializer()

        mercatiniList = realm.where(MercatinoItem::class.java).findAll()

        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)

        // The callback only stores the newest fix. Nothing on screen moves when a fix arrives.
        locationCallback = object : LocationCallback() {
            override fun onLocationResult(p0: LocationResult) {
                super.onLocationResult(p0)
                lastLocation = p0.lastLocation
            }
        }

        // Built once and reused by the search menu item with request code AUTO_COMP_REQ_CODE.
        placeAutocompleteIntent = PlaceAutocomplete.IntentBuilder(PlaceAutocomplete.MODE_OVERLAY)
            .build(this)

        initAboutLibrariesInfo()
        setListener()
    }

    /**
     * Creates and starts loading both interstitials. The request configuration is set before
     * either loadAd call so that both requests use it.
     */
    private fun adsInitializer() {

        //Inizializzare per la prima volta le pubblicità
        MobileAds.initialize(this, getString(R.string.admobs_keys))

        mInterstitialAd = InterstitialAd(this)
        mInterstitialMap = InterstitialAd(this)

        mInterstitialAd.adUnitId = getString(R.string.admobs_website)
        mInterstitialMap.adUnitId = getString(R.string.admobs_webmap)

        val requestconfiguration = RequestConfiguration.Builder()
            .setTestDeviceIds(listOf("TEST_DEVICE_ID_PLACEHOLDER"))
            .build()

        MobileAds.setRequestConfiguration(requestconfiguration)

        mInterstitialAd.loadAd(AdRequest.Builder().build())
        mInterstitialMap.loadAd(AdRequest.Builder().build())
    }

    /**
     * Only prepares the builder here; it is started from the drawer's info item. withFields hands
     * it the string resource fields, from which it reads library information.
     */
    private fun initAboutLibrariesInfo() {
        aboutLibraries = LibsBuilder()
            //Pass the fields of your application to the lib so it can find all external lib information
            .withActivityStyle(Libs.ActivityStyle.LIGHT_DARK_TOOLBAR)
            .withFields(R.string::class.java.fields)
            .withActivityTitle(getString(R.string.app_name))
            .withAboutAppName(getString(R.string.app_name))
            .withAutoDetect(true)
            .withAboutIconShown(true)
            .withAboutVersionShown(true)
            .withAboutDescription(getString(R.string.about_about))
    }

    /**
     * Sets up the toolbar, the drawer header font, the hideable bottom sheet and the hidden fab,
     * then asks for the map asynchronously.
     */
    private fun initGui() {
        findViewById<Toolbar>(R.id.toolbar)?.title = getString(R.string.title_activity_maps)
        findViewById<Toolbar>(R.id.toolbar)?.setNavigationIcon(R.drawable.ic_menu_white_24dp)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))

        findViewById<NavigationView>(R.id.navigationView)
            .getHeaderView(0)
            .findViewById<HeaderView>(R.id.headerView)
            .setTypeface(ResourcesCompat.getFont(this, R.font.coming_soon))

        bottomSheet = findViewById(R.id.bottom_sheet)

        animIn = AlphaAnimation(0.0f, 1.0f)
        animIn.duration = 3000

        mBottomSheetBehavior = BottomSheetBehavior.from(bottomSheet)
        // The sheet must be hideable, because closeMarker and the reporting path set STATE_HIDDEN.
        mBottomSheetBehavior?.let { it.isHideable = true }

        // The sheet starts hidden until a market is selected.
        closeMarker()

        findViewById<FloatingActionButton>(R.id.fab).hide()

        (supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment).getMapAsync(this)
    }

    /**
     * Attaches the drawer, toolbar, sheet, reporting and ad listeners. It relies on the
     * interstitials and the sheet behavior having been created before it runs.
     */
    private fun setListener() {
        findViewById<NavigationView>(R.id.navigationView)?.setNavigationItemSelectedListener(this)

        // A first tap opens the drawer. With the drawer already open, the tap goes to the exit
        // confirmation instead, and a second one within the interval leaves.
        findViewById<Toolbar>(R.id.toolbar)?.setNavigationOnClickListener(View.OnClickListener { view ->
            if (!findViewById<DrawerLayout>(R.id.drawerLayout)
                    ?.isDrawerOpen(GravityCompat.START)!!
            ) {
                findViewById<DrawerLayout>(R.id.drawerLayout)?.openDrawer(GravityCompat.START, true)
            } else if (Tools.confirmExitWithMessage(
                    this@MapsActivity,
                    getString(R.string.press_again_exit)
                )
            ) {
                finish()
            }
        })

        mBottomSheetBehavior?.setBottomSheetCallback(SetListenerCallback(this))

        // The close icon on the reporting banner leaves reporting mode and drops any placed
        // marker.
        findViewById<ImageView>(R.id.exitSegnalazione).setOnClickListener({ offSegnalazione() })
        findViewById<FloatingActionButton>(R.id.fab).setOnClickListener({ openMap() })

        mInterstitialAd.adListener = object : AdListener() {
            override fun onAdLoaded() {}

            override fun onAdFailedToLoad(errorCode: Int) {}

            override fun onAdOpened() {}

            override fun onAdLeftApplication() {}

            //chiusura Ad: apri sito
            override fun onAdClosed() {
                // Runs after the website ad is dismissed, so the page opens only once the ad is
                // gone.
                openWebSite(mercatinoItem?.webSite)
            }
        }

        mInterstitialMap.adListener = object : AdListener() {
            override fun onAdLoaded() {}

            override fun onAdFailedToLoad(errorCode: Int) {}

            override fun onAdOpened() {}

            override fun onAdLeftApplication() {}

            //chiusura Ad: apri mappe
            override fun onAdClosed() {
                // Runs after the directions ad is dismissed and enters openMap again for the same
                // selected market.
                openMap()
            }
        }

        // Tapping the address only recenters at zoom 16, and only when the selected market has
        // both coordinates.
        findViewById<TextView>(R.id.sheetAddress).setOnClickListener {

            mercatinoItem?.takeIf { it.lat != null && it.lon != null }?.let {
                mMap.animateCamera(
                    CameraUpdateFactory.newLatLngZoom(
                        LatLng(it.lat!!, it.lon!!),
                        cameraZoom + 2
                    )
                )
            }

        }

        findViewById<TextView>(R.id.sheetTitle).setOnClickListener {
            openDetails(mercatinoItem?.id!!)
        }

        // If an ad is ready, it is shown and its close listener opens the site; otherwise the site
        // opens at once.
        findViewById<TextView>(R.id.sheetWebsite).setOnClickListener {
            if (mInterstitialAd.isLoaded) {
                mInterstitialAd.show()
            } else {
                openWebSite(mercatinoItem?.webSite)
            }
        }
    }

    /**
     * Requests fine location. The outcome is handled by LocationPermissionResult, which is given
     * this activity.
     */
    private fun askPermissionLocation() =
        askCompactPermission(
            Manifest.permission.ACCESS_FINE_LOCATION,
            LocationPermissionResult(this)
        )

    /**
     * The icons must exist before loadMarker, and initMap must store mMap before loadMarker builds
     * the ClusterManager on it. The permission request comes only after the markers are in place.
     */
    override fun onMapReady(googleMap: GoogleMap) {

        markerIconNatale =
            BitmapDescriptorFactory.fromResource(R.drawable.ic_ac_unit_red_900_36dp)

        markerIconGenerale =
            BitmapDescriptorFactory.fromResource(R.drawable.ic_store_generale_600_36dp)

        markerIconInfanzia =
            BitmapDescriptorFactory.fromResource(R.drawable.ic_child_friendly_pink_200_36dp)

        markerIconElettronica =
            BitmapDescriptorFactory.fromResource(R.drawable.ic_radio_black_36dp)

        markerIconMusica =
            BitmapDescriptorFactory.fromResource(R.drawable.ic_music_note_purple_500_36dp)

        markerIconVintage =
            BitmapDescriptorFactory.fromResource(R.drawable.ic_card_travel_brown_800_36dp)

        markerIconSport =
            BitmapDescriptorFactory.fromResource(R.drawable.ic_golf_course_lime_400_36dp)

        markerIconAbbigliamento =
            BitmapDescriptorFactory.fromResource(R.drawable.ic_accessibility_teal_700_36dp)

        markerIconNewMarket =
            BitmapDescriptorFactory.fromResource(R.drawable.ic_home_black_36dp)

        initMap(googleMap)
        loadMarker()
        askPermissionLocation()
    }

    /**
     * Builds one ClusterMarkerLocation per visible market and gives them to a new ClusterManager.
     * It then wires the map's click, camera idle and info window events through that manager.
     */
    private fun loadMarker() {

        clusterManager = ClusterManager(this, mMap)

        clusterMarkerLocations = ArrayList<ClusterMarkerLocation>()

        // Only items whose visible flag is true get a marker.
        mercatiniList?.filter { it.visible!! }?.forEach {

            // The category string is matched exactly. "Altro" and any unlisted value fall back to
            // the general icon, so "Abbigliamento" gets its own icon while "abbigliamento" gets
            // the general one.
            val markerIconSpecializzazione = when (it.specializzazione!!) {
                "Generale" -> markerIconGenerale
                "Articoli di Natale" -> markerIconNatale
                "Elettronica/Informatica" -> markerIconElettronica
                "Infanzia" -> markerIconInfanzia
                "Articoli Musicali" -> markerIconMusica
                "Articoli Vintage" -> markerIconVintage
                "Articoli Sportivi" -> markerIconSport
                "Abbigliamento" -> markerIconAbbigliamento
                "Altro" -> markerIconGenerale
                else -> markerIconGenerale
            }

            clusterMarkerLocations!!.add(
                ClusterMarkerLocation(
                    LatLng(it.lat!!, it.lon!!),
                    it.id!!,
                    it.name!!,
                    markerIconSpecializzazione
                )
            )
        }

        clusterManager.addItems(clusterMarkerLocations)
        clusterManager.setRenderer(MapRender(this, mMap, clusterManager))
        clusterManager.setOnClusterItemClickListener(ClusterItemClickListener<ClusterMarkerLocation>(this))
        // A cluster tap zooms in on the cluster over 300 ms to floor(zoom + 2), for example from
        // 11.6 to 13.0. It returns false, so the tap is not reported as consumed.
        clusterManager.setOnClusterClickListener(object :
            ClusterManager.OnClusterClickListener<ClusterMarkerLocation> {
            override fun onClusterClick(cluster: Cluster<ClusterMarkerLocation>): Boolean {
                mMap.animateCamera(
                    CameraUpdateFactory.newLatLngZoom(
                        cluster.position,
                        floor(mMap.cameraPosition.zoom + 2).toFloat()
                    ), 300, null
                )
                return false
            }
        })

        // Tapping a marker's info window opens the details screen for that marker's id.
        clusterManager.setOnClusterItemInfoWindowClickListener(object :
            ClusterManager.OnClusterItemInfoWindowClickListener<ClusterMarkerLocation> {
            override fun onClusterItemInfoWindowClick(location: ClusterMarkerLocation) {
                openDetails(location.id)
            }

        })

        // The map's marker click, camera idle and info window events are all routed to
        // clusterManager, which handles them for its markers and clusters.
        mMap.setOnMarkerClickListener(clusterManager)
        mMap.setOnCameraIdleListener(clusterManager)
        mMap.setInfoWindowAdapter(clusterManager.markerManager)
        mMap.setOnInfoWindowClickListener(clusterManager)

        // Every map tap hides the sheet. In reporting mode it also drops one new-market marker at
        // the tapped point and zooms one level in over 300 ms.
        mMap.setOnMapClickListener(object : GoogleMap.OnMapClickListener {
            override fun onMapClick(latLng: LatLng?) {
                closeMarker()
                if (activeSegnazione && !markerSegnazioneAdded) {
                    markerSegnazioneAdded = true
                    clusterItemNewMarket = ClusterMarkerLocation(
                        LatLng(latLng!!.latitude, latLng.longitude),
                        -300,
                        "nuovo mercatino",
                        markerIconNewMarket
                    )
                    clusterManager.addItem(clusterItemNewMarket)

                    mMap.animateCamera(
                        CameraUpdateFactory.newLatLngZoom(latLng, mMap.cameraPosition.zoom + 1),
                        300, null
                    )
                    // The hint switches to the second message and fades in to show that a point
                    // was chosen.
                    findViewById<TextView>(R.id.choosePointTextView).text =
                        getString(R.string.choose_point_message2)
                    findViewById<TextView>(R.id.choosePointTextView).startAnimation(animIn)
                }

            }
        })
    }

    /**
     * The market id travels as the "id" extra. The details screen's result returns under
     * REQUEST_DETAILS, which shares a branch with the list screen.
     */
    private fun openDetails(id: Long) {
        val intent = Intent(this, DetailsActivity::class.java)
        intent.putExtra("id", id)
        startActivityForResult(intent, MercatinoCostant.REQUEST_DETAILS)
    }

    /**
     * Dispatches on the request code. Each branch acts only on RESULT_OK, and codes not listed
     * here are ignored.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {

            // location settings resolution
            MercatinoCostant.REQUEST_CHECK_SETTINGS -> {
                if (resultCode == Activity.RESULT_OK) {
                    // Updates start only if the provider setting is readable after the user
                    // accepts the dialog, and then restart on each resume.
                    if (Settings.Secure.getString(
                            getContentResolver(),
                            Settings.Secure.LOCATION_PROVIDERS_ALLOWED
                        ) != null
                    ) {
                        locationUpdateState = true
                        startLocationUpdates()
                    }
                }
            }

            // place search
            MercatinoCostant.AUTO_COMP_REQ_CODE -> {
                if (resultCode == Activity.RESULT_OK) {
                    val place = PlaceAutocomplete.getPlace(this, data)
                    // A chosen place is shown at zoom 20.
                    mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(place.latLng, 20f))
                }
            }

            // market list or market details
            MercatinoCostant.REQUEST_LIST, MercatinoCostant.REQUEST_DETAILS -> {
                if (resultCode == Activity.RESULT_OK) {
                    // A missing extra reads as 0, and a null data intent leaves both values null.
                    val action = data?.getIntExtra("ACTION_TYPE", 0)
                    val id = data?.getLongExtra("MERCATINO_ID", 0)

                    // The selection is set before the action is handled, so centerMarker and the
                    // website ad listener see the returned market.
                    mercatinoItem = realm.where(MercatinoItem::class.java).equalTo("id", id)
                        .findFirst()!!

                    // Address action: recenter on the market and open its sheet.
                    if (action == MercatinoCostant.ActionAddressClick) {
                        centerMarker()
                    } else if (action == MercatinoCostant.ActiononWebSiteClick) {

                        // Website action: with a loaded ad, the site opens from onAdClosed, which
                        // reads the mercatinoItem just set.
                        if (mInterstitialAd.isLoaded) {
                            mInterstitialAd.show()
                        } else {

                            openWebSite(
                                realm.where(MercatinoItem::class.java).equalTo("id", id)
                                    .findFirst()?.webSite
                            )
                        }

                    } else if (action == MercatinoCostant.ActiononNameClick) {
                        // Details are opened with REQUEST_DETAILS so their result loops back into
                        // this same branch.
                        val intent = Intent(this, DetailsActivity::class.java)
                        intent.putExtra("id", id)
                        startActivityForResult(intent, MercatinoCostant.REQUEST_DETAILS)
                    } else if (action == MercatinoCostant.ActiononMapClick) {
                        // Map action: the selection is refreshed, then directions are opened
                        // through openMap.
                        mercatinoItem = realm.where(MercatinoItem::class.java).equalTo("id", id)
                            .findFirst()

                        openMap()
                    }
                }
            }

            //DRAWER - OPEN LIST
            MercatinoCostant.REQUEST_SEGNALAZIONE -> {

                if (resultCode == Activity.RESULT_OK) {

                    // Entering reporting mode hides the sheet, shows the first choose-point
                    // message and the banner. The next map tap places the marker.
                    closeMarker()
                    activeSegnazione = true
                    findViewById<TextView>(R.id.choosePointTextView).text =
                        getString(R.string.choose_point_message)
                    findViewById<LinearLayout>(R.id.viewActiveSegnalazione).visibility =
                        View.VISIBLE
                }
            }
        }
    }

    /**
     * Trims the address and builds a URL through buildUrlWebSite. A null or blank result shows a
     * toast; otherwise the page opens in a Custom Tab with the app's primary color and the page
     * title shown.
     */
    fun openWebSite(webSite: String?) {

        val url = buildUrlWebSite(webSite?.trim())

        when {
            url.isNullOrBlank() -> {
                Toast.makeText(
                    this,
                    getString(R.string.not_avaible_site),
                    Toast.LENGTH_LONG
                ).show()
            }
            else -> {

                Log.d("TAG", "The interstitial wasn't loaded yet.")

                val builder = CustomTabsIntent.Builder()
                builder.setShowTitle(true)
                builder.setToolbarColor(
                    ContextCompat.getColor(
                        this@MapsActivity,
                        R.color.primary
                    )
                )

                val customTabsIntent = builder.build()
                customTabsIntent.launchUrl(this, Uri.parse(url).normalizeScheme())
            }
        }
    }

    /**
     * Does nothing unless the selection has both coordinates. Otherwise it animates to zoom 16 on
     * the market and fills and expands the sheet.
     */
    fun centerMarker() {

        mercatinoItem?.takeIf { it.lat != null && it.lon != null }?.let {
            mMap.animateCamera(
                CameraUpdateFactory.newLatLngZoom(
                    LatLng(it.lat!!, it.lon!!),
                    cameraZoom + 2
                )
            )
            showBottomSheet(mercatinoItem)
        }
    }

    fun buildUrlWebSite(webSite: String?): String? {
        return when {
            TextUtils.isEmpty(webSite) || webSite.equals(" ") -> null
            else -> when {
                webSite!!.toLowerCase().startsWith("http") -> webSite
                else -> "http://$webSite"
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.map_menu, menu)
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * Search opens the place autocomplete, and its result comes back under AUTO_COMP_REQ_CODE.
     * Both branches fall through to the superclass call.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.search -> {
                startActivityForResult(placeAutocompleteIntent, MercatinoCostant.AUTO_COMP_REQ_CODE)
            }
            // If GPS is off or permission is missing, permission is requested again. It still
            // recenters at zoom 14 on the last fix when there is one and the map is ready.
            R.id.position -> {

                if (!Tools.isGpsEnabled(this) || !isPermissionGranted(this, Manifest.permission.ACCESS_FINE_LOCATION))
                    askPermissionLocation()

                val latLng = if (::lastLocation.isInitialized) LatLng(
                    lastLocation.latitude,
                    lastLocation.longitude
                ) else null

                if (latLng != null && ::mMap.isInitialized) {
                    mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, cameraZoom))
                }
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Every path returns false, so the tapped item is not shown as selected in the drawer.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {

        when (item.itemId) {

            R.id.info -> {
                closeDrawer()
                aboutLibraries?.start(this)
            }
            R.id.intro -> {
                closeDrawer()
                // The intro replaces this screen, which is finished right after starting it.
                startActivity(Intent(this, IntroActivity::class.java))
                finish()
            }
            R.id.list -> {
                closeDrawer()
                val intent = Intent(this, ListMercatiniActivity::class.java)
                // The current position is passed to the list only once a fix exists; otherwise the
                // extras are left out.
                if (::lastLocation.isInitialized) {
                    intent.putExtra("lat", lastLocation.latitude)
                    intent.putExtra("lng", lastLocation.longitude)
                }
                startActivityForResult(intent, MercatinoCostant.REQUEST_LIST)
            }
            R.id.segnalazione -> {
                closeDrawer()

                // Without a connection, an alert is shown and reporting is not started.
                if (!Tools.isDataAvailable(this)) {

                    alert(
                        R.string.connessione_assente, null
                        , {
                            title = getString(R.string.attenzione)
                            okButton(OnNavigationItemSelectedDismiss)
                        }
                    ).show()

                    return false

                } else {

                    // The sheet is hidden before the reporting list opens. Its result arrives
                    // under REQUEST_SEGNALAZIONE.
                    bottomSheet.post(
                        Runnable {
                            mBottomSheetBehavior?.let {
                                it.state = BottomSheetBehavior.STATE_HIDDEN
                            }
                        }
                    )

                    startActivityForResult(
                        Intent(this, ListSegnalazioniActivity::class.java),
                        MercatinoCostant.REQUEST_SEGNALAZIONE
                    )
                }
            }

            R.id.legend -> {

                closeDrawer()
                startActivity(Intent(this, ActivityLegends::class.java))
            }

            R.id.exit -> {
                closeDrawer()
                // The exit confirmation's button handling is given to
                // OnNavigationItemSelectedDialog.
                alert(R.string.sei_sicuro_uscire, null, OnNavigationItemSelectedDialog(this)).show()
            }

        }
        return false
    }

    /**
     * Closes the drawer after a 300 ms delay, checking again at that moment whether it is still
     * open.
     */
    private fun closeDrawer() {
        Handler().postDelayed({
            if (findViewById<DrawerLayout>(R.id.drawerLayout)
                    ?.isDrawerOpen(GravityCompat.START)!!
            ) {
                findViewById<DrawerLayout>(R.id.drawerLayout)
                    ?.closeDrawer(GravityCompat.START)
            }
        }, 300)
    }

    /**
     * Back closes an open drawer first. Only when the drawer is closed does it go through the exit
     * confirmation.
     */
    override fun onBackPressed() {

        if (findViewById<DrawerLayout>(R.id.drawerLayout)
                ?.isDrawerOpen(GravityCompat.START)!!
        ) {
            closeDrawer()
        } else {
            if (Tools.confirmExitWithMessage(this, getString(R.string.press_again_exit))) {
                super.onBackPressed()
            }
        }
    }

    /**
     * Fills the sheet's address, name and website, and maps the category to a label. "Altro",
     * unknown values and a null item all get the general label, and the sheet is then expanded.
     */
    fun showBottomSheet(mercatinoItem: MercatinoItem?) {

        val addressTextView = findViewById<TextView>(R.id.sheetAddress)
        addressTextView?.text = mercatinoItem?.address

        val titleTextView = findViewById<TextView>(R.id.sheetTitle)
        titleTextView?.text = mercatinoItem?.name

        val websiteTextView = findViewById<TextView>(R.id.sheetWebsite)
        websiteTextView?.text = mercatinoItem?.webSite

        findViewById<TextView>(R.id.sheetSpecializzazione)?.text =
                when (mercatinoItem?.specializzazione) {
                    "Generale" -> getString(R.string.specializzazione_generale)
                    "Articoli di Natale" -> getString(R.string.specializzazione_natale)
                    "Infanzia" -> getString(R.string.specializzazione_infanzia)
                    "Elettronica/Informatica" -> getString(R.string.specializzazione_elettronica_informatica)
                    "Articoli Musicali" -> getString(R.string.specializzazione_musica)
                    "Articoli Vintage" -> getString(R.string.specializzazione_vintage)
                    "Articoli Sportivi" -> getString(R.string.specializzazione_sport)
                    "Abbigliamento" -> getString(R.string.specializzazione_abbigliamento)
                    "Altro" -> getString(R.string.specializzazione_generale)
                    else -> getString(R.string.specializzazione_generale)
                }

        openMarker()
    }

    /**
     * The state change is posted to the sheet view, so it runs from that view's message queue
     * rather than at once.
     */
    private fun closeMarker() {
        bottomSheet.post(
            Runnable {
                mBottomSheetBehavior?.let {
                    it.state = BottomSheetBehavior.STATE_HIDDEN
                }
            }
        )
    }

    private fun openMarker() {

        bottomSheet.post(
            Runnable {
                mBottomSheetBehavior?.let {
                    it.state = BottomSheetBehavior.STATE_EXPANDED
                }
            }
        )
    }

    /**
     * Asks for high accuracy fixes every 10 s, and no more often than every 5 s. It then checks
     * the device settings against that request, and on success marks updates as wanted and starts
     * them.
     */
    fun createLocationRequest() {
        locationRequest = LocationRequest()
        locationRequest.interval = 10000
        locationRequest.fastestInterval = 5000
        locationRequest.priority =
            LocationRequest.PRIORITY_HIGH_ACCURACY


        val builder = LocationSettingsRequest.Builder()
            .addLocationRequest(locationRequest)

        val client = LocationServices.getSettingsClient(this)
        val task = client.checkLocationSettings(builder.build())

        task.addOnSuccessListener {
            locationUpdateState = true
            startLocationUpdates()
        }
        // Only resolvable failures show the settings dialog, and its answer arrives in
        // onActivityResult under REQUEST_CHECK_SETTINGS. Other failures leave updates stopped.
        task.addOnFailureListener { e ->
            if (e is ResolvableApiException) {
                // Location settings are not satisfied, but this can be fixed
                // by showing the user a dialog.
                try {
                    // Show the dialog by calling startResolutionForResult(),
                    // and check the result in onActivityResult().
                    e.startResolutionForResult(
                        this@MapsActivity,
                        MercatinoCostant.REQUEST_CHECK_SETTINGS
                    )
                } catch (sendEx: IntentSender.SendIntentException) {
                    // Ignore the error.
                }
            }
        }
    }

    /**
     * Starts delivering fixes to locationCallback. Passing a null looper delivers them on the
     * calling thread's looper.
     */
    fun startLocationUpdates() {

        // Can be reached from the settings result before permission is granted. In that case
        // createLocationRequest has not run and there is nothing to request yet.
        if (!::fusedLocationClient.isInitialized || !::locationRequest.isInitialized)
            return

        fusedLocationClient.requestLocationUpdates(
            locationRequest,
            locationCallback,
            null)

    }

    /**
     * Stores the map, then turns off zoom buttons, the map toolbar and the my-location button, and
     * keeps scroll and rotate gestures on.
     */
    fun initMap(googleMap: GoogleMap) {

        mMap = googleMap

        mMap.uiSettings.isZoomControlsEnabled = false
        mMap.uiSettings.isScrollGesturesEnabled = true
        mMap.uiSettings.isRotateGesturesEnabled = true
        mMap.uiSettings.isMapToolbarEnabled = false
        mMap.uiSettings.isMyLocationButtonEnabled = false
    }

    /**
     * Needs a selected market with coordinates and a known fix, or it shows the no_maps toast.
     * With a loaded ad it only shows the ad, and the ad's close listener calls openMap again.
     * Otherwise it opens directions, for example a fix at 45.1,9.2 and a market at 45.4,9.1 give
     * saddr=45.1,9.2&daddr=45.4,9.1.
     */
    fun openMap() {
        mercatinoItem?.takeIf { it.lat != null && it.lon != null && ::lastLocation.isInitialized }?.let {

            if (mInterstitialMap.isLoaded) {
                mInterstitialMap.show()
                return

            } else {

                val intent = Intent(
                    Intent.ACTION_VIEW, Uri.parse(
                        "http://maps.google.com/maps?saddr=${lastLocation.latitude},${lastLocation.longitude}" + "&daddr=${it.lat},${it.lon}"
                    )
                )
                // Directions open only if some app can handle the URL; otherwise the same toast is
                // shown.
                if (intent.resolveActivity(packageManager) != null) {
                    startActivity(intent)
                } else {
                    Toast.makeText(
                        this@MapsActivity,
                        getString(R.string.no_maps),
                        Toast.LENGTH_LONG
                    ).show()
                }

            }
        }
        ?: Toast.makeText(this@MapsActivity, getString(R.string.no_maps), Toast.LENGTH_LONG).show()
    }

    /**
     * Removes the temporary marker and, when a fix is known, recenters at zoom 14 over 300 ms. The
     * flags and the banner are reset even when no marker was placed.
     */
    fun offSegnalazione() {
        if (clusterItemNewMarket != null) {
            clusterManager.removeItem(clusterItemNewMarket)

            val latLng = if (::lastLocation.isInitialized) LatLng(
                lastLocation.latitude,
                lastLocation.longitude
            ) else null

            if (latLng != null) {
                mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, cameraZoom), 300, null)
            }
        }

        clusterItemNewMarket = null
        activeSegnazione = false
        markerSegnazioneAdded = false
        findViewById<LinearLayout>(R.id.viewActiveSegnalazione).visibility = View.GONE
    }

    override fun onPause() {
        super.onPause()

        // The client is created in onCreate, so it exists here. Updates stop on every pause, and
        // onPostResume restarts them when locationUpdateState is true.
        fusedLocationClient.removeLocationUpdates(locationCallback)
    }

    override fun onPostResume() {
        super.onPostResume()

        if (locationUpdateState) {
            startLocationUpdates()
        }
    }

    protected override fun onResume() {
        // The Realm instance is reopened before super.onResume if it has been closed.
        if (realm.isClosed) realm = Realm.getDefaultInstance()
        super.onResume()
    }

    protected override fun onDestroy() {
        realm.close()
        super.onDestroy()
    }

}
