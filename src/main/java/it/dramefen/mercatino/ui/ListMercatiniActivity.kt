/*
 * Shows a list of markets stored in a local Realm database, sorted by distance from a coordinate
 * passed in by the caller when one is given, and returns the user's choice to that caller.
 * onCreate reads the coordinate, initGui builds the RecyclerView and adapter around an empty list,
 * and retriveDataList loads the items in a background transaction. It then swaps the list, the
 * suggestions and the adapter's data on the UI thread. Submitting a search replaces the adapter's
 * list with the result of a synchronous query, and the reset menu item reloads the full list. Any
 * item click, or a forwarded detail result, ends the activity with an ACTION_TYPE and MERCATINO_ID
 * result, and the Realm opened in onCreate is closed in onDestroy.
 */
package it.dramefen.mercatino.ui

import android.content.Intent
import android.location.Location
import android.os.Build
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.WindowManager

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.claudiodegio.msv.OnSearchViewListener

import io.realm.Realm
import io.realm.RealmResults

import it.dramefen.mercatino.R
import it.dramefen.mercatino.http.dto.MercatinoBean
import it.dramefen.mercatino.model.MercatinoItem
import it.dramefen.mercatino.ui.adapter.MercatiniListAdapter
import it.dramefen.mercatino.utils.DtoConverter
import it.dramefen.mercatino.utils.ItemSpace
import it.dramefen.mercatino.utils.MercatinoCostant
import it.dramefen.mercatino.utils.Tools
import it.dramefen.mercatino.utils.callback.ClickAction

import kotlinx.android.synthetic.main.activity_listmercatini.*

import java.util.ArrayList
import java.util.Collections

class ListMercatiniActivity : AppCompatActivity() {

    /**
     * Built once in initGui, so it can be null only before then; the load and the search both
     * replace its mercatiniList rather than changing it in place.
     */
    private var mercatinoAdapter: MercatiniListAdapter? = null
    /**
     * Holds whichever list the adapter was given last: the full load or the latest search result.
     * It starts empty so initGui has a list to give the adapter.
     */
    var mercatiniBeanList: MutableList<MercatinoBean>? = null
    var suggestionList:MutableList<String>? = null
    /**
     * UI-thread instance, used by the synchronous search; the async load works on its own
     * instance, received as mRealm.
     */
    private lateinit var realm: Realm
    /**
     * A 0.0 on either coordinate means "no location". Missing extras leave these at 0.0, which
     * turns off both the distance sort and the adapter's location.
     */
    private var lat: Double = 0.0
    private var lon: Double = 0.0
    private lateinit var currentLocation: Location

    val TAG = ListMercatiniActivity::class.qualifiedName

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // statusBarColor is set only from Lollipop on; the translucent-status flag is cleared and
        // system bar drawing enabled before the colour is applied.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.statusBarColor = ContextCompat.getColor(this, R.color.primary_dark)
        }
        setContentView(R.layout.activity_listmercatini)

        suggestionList = ArrayList<String>()
        mercatiniBeanList = ArrayList()

        this.realm = Realm.getDefaultInstance()

        // The keys are "lat" and "lng"; a missing key, or no extras at all, gives 0.0.
        val bundle = intent.extras
        if (bundle != null) {
            lat = bundle.getDouble("lat", 0.0)
            lon = bundle.getDouble("lng", 0.0)
        }

        // The provider string is just a label; the distance calls use only the latitude and
        // longitude set below.
        currentLocation = Location("B")
        currentLocation.latitude = lat
        currentLocation.longitude = lon

        initGui()
        retriveDataList()
    }

    private fun initGui() {
        toolbar?.setTitle(getString(R.string.title_activity_list))
        toolbar?.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp)
        setSupportActionBar(toolbar)

        recyclerMercatini?.visibility = View.GONE
        progressBar?.visibility = View.VISIBLE

        recyclerMercatini!!.setHasFixedSize(false)
        recyclerMercatini!!.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        recyclerMercatini!!.addItemDecoration(ItemSpace(resources.getDimensionPixelSize(R.dimen.space)))
        // The adapter starts with the empty list and is filled when the async load finishes.
        // Without a fix (0.0, 0.0) it gets no location, so the rows show the sites, not distances.
        mercatinoAdapter = MercatiniListAdapter(mercatiniBeanList!!, this, currentLocation.takeIf { lat != 0.0 && lon != 0.0 })
        recyclerMercatini!!.adapter = mercatinoAdapter

        setListner()
    }

    private fun retriveDataList() {
        recyclerMercatini?.visibility = View.GONE
        progressBar?.visibility = View.VISIBLE

        // execute runs off the UI thread, so it touches no views itself and posts its results
        // through runOnUiThread at the end.
        realm.executeTransactionAsync(object : Realm.Transaction {
            override fun execute(mRealm: Realm) {
                val mercatiniModelsList: RealmResults<MercatinoItem>

                // New lists are built here and handed to the fields and the adapter only on the UI
                // thread, so a search submitted meanwhile never gets these rows in its list.
                val mercatiniBeanList = ArrayList<MercatinoBean>()
                val suggestionList = ArrayList<String>()
                // Lists only items with both coordinates strictly above 0.0 and visible set to
                // true. A null name or address on any of them makes the !! below throw.
                mercatiniModelsList = mRealm.where(MercatinoItem::class.java).greaterThan("lat", 0.0).and()
                        .greaterThan("lon", 0.0).and().equalTo("visible", true).findAll()

                for (mercatinoModel in mercatiniModelsList) {
                    val mercatinoBean = DtoConverter.convertToDto(mercatinoModel)
                    suggestionList.add(mercatinoBean.name!!)
                    suggestionList.add(mercatinoBean.address!!)
                    mercatiniBeanList.add(mercatinoBean)
                }
                // The fixed categories come after the names and addresses, so a load gives 2
                // suggestions per item plus these 8; for example, 5 items give 18.
                suggestionList.add("Abbigliamento")
                suggestionList.add("Elettronica/Informatica")
                suggestionList.add("Generale")
                suggestionList.add("Infanzia")
                suggestionList.add("Articoli Musicali")
                suggestionList.add("Articoli di Natale")
                suggestionList.add("Articoli Sportivi")
                suggestionList.add("Articoli Vintage")

                // Sort by distance from the current location, when one is known
                if (lat != 0.0 && lon != 0.0) {
                    // Orders by ascending distance from currentLocation.
                    Collections.sort(mercatiniBeanList) { o1, o2 ->
                        Tools.calculateDistance(
                                o1.lat!!,
                                o1.lon!!,
                                currentLocation).compareTo(
                                Tools.calculateDistance(
                                            o2.lat!!,
                                            o2.lon!!,
                                            currentLocation)) }
                }

                // Fields, suggestions and adapter data change together in this block, so the
                // screen never shows a half-built list; it also ends the loading state that
                // retriveDataList began.
                runOnUiThread {
                    this@ListMercatiniActivity.mercatiniBeanList = mercatiniBeanList
                    this@ListMercatiniActivity.suggestionList = suggestionList
                    searchView?.setSuggestion(suggestionList)
                    mercatinoAdapter?.mercatiniList = mercatiniBeanList
                    mercatinoAdapter?.notifyDataSetChanged()
                    recyclerMercatini?.visibility = View.VISIBLE
                    progressBar?.visibility = View.GONE
                }
            }
        })
    }

    private fun setListner() {
        toolbar?.setNavigationOnClickListener { finish() }

        searchView?.setOnSearchViewListener(object : OnSearchViewListener {
            override fun onQueryTextSubmit(query: String): Boolean {
                // A search replaces mercatiniBeanList but leaves suggestionList as it is; the
                // reset menu item brings back the full list through retriveDataList.
                mercatiniBeanList = ArrayList()
                // Runs synchronously on the UI thread, using the query as a Realm like pattern on
                // all three fields, so without * or ? wildcards it matches only whole values.
                // Unlike the load, it filters neither on visible nor on coordinates and does not
                // sort by distance.
                for (mercatinoModel in realm.where(MercatinoItem::class.java)
                        .like("name", query).or().like("address", query).or()
                        .like("specializzazione", query).findAll()) {
                    val mercatinoBean = DtoConverter.convertToDto(mercatinoModel)
                    mercatiniBeanList?.add(mercatinoBean)
                }
                mercatinoAdapter?.mercatiniList = mercatiniBeanList!!
                mercatinoAdapter?.notifyDataSetChanged()
                searchView?.closeSearch()
                return true
            }

            // Left empty: the list changes only when a query is submitted, not while typing.
            override fun onQueryTextChange(newText: String) {

            }

            override fun onSearchViewShown() {

            }

            override fun onSearchViewClosed() {

            }
        })

        // This works because initGui calls setListner only after creating the adapter. Every click
        // ends the activity through returningIntent.
        mercatinoAdapter?.clickAction = object : ClickAction {
            override fun onAddressClick(mercatinoId: Long) {
                // The action codes go back to the caller as ACTION_TYPE, together with the item
                // id.
                returningIntent(MercatinoCostant.ActionAddressClick, mercatinoId)
            }

            override fun onMapClick(mercatinoId: Long) {
                returningIntent(MercatinoCostant.ActiononMapClick,mercatinoId)
            }

            override fun onWebSiteClick(mercatinoId: Long) {
                returningIntent(MercatinoCostant.ActiononWebSiteClick, mercatinoId)
            }

            override fun onNameClick(mercatinoId: Long) {
                returningIntent(MercatinoCostant.ActiononNameClick, mercatinoId)
            }
        }
    }

    /**
     * The caller reads ACTION_TYPE and MERCATINO_ID; finish follows setResult, so the result goes
     * back as this activity closes.
     */
    private fun returningIntent(actionType: Int, mercatinoId: Long) {
        val resultIntent = Intent()
        resultIntent.putExtra("ACTION_TYPE", actionType)
        resultIntent.putExtra("MERCATINO_ID", mercatinoId)
        setResult(RESULT_OK, resultIntent)
        finish()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.list_mercatini_menu, menu)
        val item = menu?.findItem(R.id.search)
        searchView?.setMenuItem(item)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Reset re-runs the full load, which undoes a search; every item, reset included, still
        // goes on to super.
        if (item.itemId == R.id.resetsearch) {
            retriveDataList()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == RESULT_OK) {
            // A result for REQUEST_DETAILS is forwarded to this activity's own caller unchanged. data
            // must be present, and missing extras become 0.
            if (requestCode == MercatinoCostant.REQUEST_DETAILS) {
                val actionType = data?.getIntExtra("ACTION_TYPE", 0)
                val mercatinoId = data?.getLongExtra("MERCATINO_ID", 0)

                // The !! throws only when data is null, since the two extras default to 0.
                returningIntent(actionType!!, mercatinoId!!)
            }
        }
    }

    override fun onDestroy() {
        // Closed before super; it was opened once in onCreate, so there is one close per activity
        // instance.
        realm.close()
        super.onDestroy()
    }
}
