/*
 * Binds each entry of mercatiniList to an inflated row_mercatino row: the name and address go into
 * their text views, and the third text view shows either the distance from location or the
 * website. The thumbnail is loaded through Glide, with a placeholder. Taps on the address, name or
 * image pass the entry's id to clickAction. The list, location and callback are read only when a
 * row is bound, so a change to them shows on rows bound after it.
 */
package it.dramefen.mercatino.ui.adapter

import android.content.Context
import android.location.Location
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import it.dramefen.mercatino.R
import it.dramefen.mercatino.http.dto.MercatinoBean
import it.dramefen.mercatino.utils.GlideApp
import it.dramefen.mercatino.utils.Tools
import it.dramefen.mercatino.utils.callback.ClickAction
import java.math.RoundingMode
import java.text.DecimalFormat
import kotlin.math.roundToInt

class MercatiniListAdapter(

        var mercatiniList: List<MercatinoBean>
        , var context: Context
        , var location: Location?

) : RecyclerView.Adapter<MercatiniListAdapter.ViewHolder>() {

    /**
     * When null, taps on a row do nothing, because every listener calls it through ?.
     */
    var clickAction : ClickAction? = null


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // create a new view
        val v = LayoutInflater.from(parent.context)
                .inflate(R.layout.row_mercatino, parent, false)



        return ViewHolder(v)
    }

    override fun getItemCount(): Int {
        return mercatiniList.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        var mercatinoItem = mercatiniList[position]

        holder.mercatinoName.text = mercatinoItem.name

        holder.mercatinoAddress.text = mercatinoItem.address
        if (location != null){
            // While location is set, each entry must have non-null lat and lon, or the !! throws
            // here.
            val dist = Tools.calculateDistance(mercatinoItem.lat!!, mercatinoItem.lon!!, location!!)
            var distStr = ""

            // Formats with up to two decimals and always rounds up: a dist of 1234 gives 1.234,
            // which is shown as "1.24 Km".
            val df = DecimalFormat("#.##")
            df.roundingMode = RoundingMode.CEILING
            // The result is treated as metres. Exactly 1000 stays on the metre branch, and 999.6
            // also shows as "1000 m" after roundToInt.
            if (dist > 1000){
                distStr = df.format(dist / 1000) + " Km"
            }else{
                distStr = dist.roundToInt().toString() + " m"
            }
            holder.mercatinoWebSite.text = distStr
        }else{
            holder.mercatinoWebSite.text = mercatinoItem.webSite
        }

        if (!TextUtils.isEmpty(mercatinoItem.imageUrl)) {
            GlideApp.with(context)
                    .load(mercatinoItem.imageUrl)
                    .fitCenter()
                    .placeholder(R.drawable.ic_crop_original_white_36dp)
                    .into(holder.tumbImage)
        } else {
            // A recycled holder may still show, or still be loading, the previous row's image, so
            // that load is cleared and the placeholder is set explicitly.
            GlideApp.with(context).clear(holder.tumbImage)
            holder.tumbImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_crop_original_white_36dp))
        }

        // Listeners are set again on every bind and capture this position's item, so a recycled
        // holder reports the id of the row it now shows. A null id throws on tap.
        holder.mercatinoAddress.setOnClickListener { view ->
            clickAction?.onAddressClick(mercatinoItem.id!!)
        }

        holder.mercatinoName.setOnClickListener { view ->
            clickAction?.onNameClick(mercatinoItem.id!!)
        }

        // A tap on the image is reported as a name click, not as a separate action.
        holder.tumbImage.setOnClickListener { view ->
            clickAction?.onNameClick(mercatinoItem.id!!)
        }
    }




    /**
     * Looks up the four child views once for each inflated row, so binding does not search the
     * layout again.
     */
    inner class ViewHolder(v: View) : RecyclerView.ViewHolder(v) {

        internal var mercatinoName: TextView = v.findViewById(R.id.name)
        internal var mercatinoWebSite: TextView = v.findViewById(R.id.website)
        internal var mercatinoAddress: TextView = v.findViewById(R.id.address)
        internal var tumbImage: ImageView = v.findViewById(R.id.tumb)

    }
}
