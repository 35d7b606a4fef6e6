/*
 * Lists the SegnalazioneMercatinoItem records stored in the default Realm, lets the user delete
 * them one at a time, and closes with RESULT_OK when segnalaText is tapped. onCreate opens the
 * Realm and queries every item, initGui builds the adapter from that result, and setListner then
 * attaches the delete callback to that adapter. That order is required, or the callback is never
 * set. The Realm stays open for the activity's whole life.
 */
package it.dramefen.mercatino.ui

import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.WindowManager
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import io.realm.Realm
import it.dramefen.mercatino.R
import it.dramefen.mercatino.model.SegnalazioneMercatinoItem
import it.dramefen.mercatino.ui.adapter.SegnalazioneMercatiniListAdapter
import it.dramefen.mercatino.utils.ItemSpace
import it.dramefen.mercatino.utils.callback.ClickActionSegnalazione

class ListSegnalazioniActivity : AppCompatActivity() {

    val TAG = ListSegnalazioniActivity::class.qualifiedName
    var segnalazioneMercatiniList: List<SegnalazioneMercatinoItem>? = null

    private  lateinit var realm: Realm
    private var mercatinoAdapter:SegnalazioneMercatiniListAdapter? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Status bar colouring runs only on API 21 and above; older devices keep the theme's
        // default.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.statusBarColor = ContextCompat.getColor(this, R.color.primary_dark)
        }

        setContentView(R.layout.activity_listsegnalazionimercatini)

        realm = Realm.getDefaultInstance()
        // A query with no records gives an empty list, not null.
        segnalazioneMercatiniList = realm.where(SegnalazioneMercatinoItem::class.java).findAll()
        Log.d(TAG,"segnalazioneMercatiniList size:${segnalazioneMercatiniList?.size}")
        initGui()
        setListner()
    }

    private fun initGui() {

        findViewById<Toolbar>(R.id.toolbar)?.title = getString(R.string.segnazioni)
        findViewById<Toolbar>(R.id.toolbar)?.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))

        findViewById<RecyclerView>(R.id.recyclerMercatini)!!.setHasFixedSize(false)
        findViewById<RecyclerView>(R.id.recyclerMercatini)!!.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)

        val space = resources.getDimensionPixelSize(R.dimen.space)
        findViewById<RecyclerView>(R.id.recyclerMercatini)!!.addItemDecoration(ItemSpace(space))


        // The `!!` depends on onCreate assigning the list before calling initGui; toMutableList
        // gives the adapter its own list.
        mercatinoAdapter = SegnalazioneMercatiniListAdapter(segnalazioneMercatiniList!!.toMutableList(),this)
        findViewById<RecyclerView>(R.id.recyclerMercatini)!!.adapter = mercatinoAdapter
        mercatinoAdapter?.notifyDataSetChanged()

    }

    private fun setListner() {

        findViewById<Toolbar>(R.id.toolbar)?.setNavigationOnClickListener { finish() }
        findViewById<TextView>(R.id.segnalaText).setOnClickListener{
            // The toolbar arrow finishes without a result, so the caller sees RESULT_CANCELED
            // there and RESULT_OK only from this tap.
            setResult(RESULT_OK)
            finish()
        }

        mercatinoAdapter?.clickAction = object : ClickActionSegnalazione  {
            override fun onDeleteClick(id: Long) {

                // If no record has this id, findFirst gives null, the delete is skipped and an
                // empty transaction still commits.
                var realmItem = realm.where(SegnalazioneMercatinoItem::class.java).equalTo("id" , id).findFirst()
                realm.beginTransaction()
                realmItem?.deleteFromRealm()
                realm.commitTransaction()

                // After the commit the list is queried again and handed to the adapter, which is
                // then fully redrawn.
                segnalazioneMercatiniList = realm.where(SegnalazioneMercatinoItem::class.java).findAll().toMutableList()
                mercatinoAdapter?.mercatiniList = segnalazioneMercatiniList!!
                mercatinoAdapter?.notifyDataSetChanged()
            }
        }
    }

    override fun onDestroy() {
        // Closes the Realm opened in onCreate before the activity is torn down.
        realm.close()
        super.onDestroy()
    }

}
