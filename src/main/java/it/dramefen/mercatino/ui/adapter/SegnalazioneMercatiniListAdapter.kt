/*
 * Binds each SegnalazioneMercatinoItem to an inflated row_segnalazione row, showing its name,
 * address and stato. The delete icon opens an Anko confirmation dialog. Only the yes button passes
 * the item's id to clickAction.onDeleteClick, and both buttons dismiss the dialog. The adapter
 * does not remove the row itself.
 */
package it.dramefen.mercatino.ui.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import it.dramefen.mercatino.R
import it.dramefen.mercatino.model.SegnalazioneMercatinoItem
import it.dramefen.mercatino.utils.callback.ClickActionSegnalazione
import org.jetbrains.anko.alert

class SegnalazioneMercatiniListAdapter(

        var mercatiniList: List<SegnalazioneMercatinoItem>
        , var context: Context

) : RecyclerView.Adapter<SegnalazioneMercatiniListAdapter.ViewHolder>() {

    /**
     * When null, confirming a delete only closes the dialog.
     */
    var clickAction : ClickActionSegnalazione? = null


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // create a new view
        val v = LayoutInflater.from(parent.context)
                .inflate(R.layout.row_segnalazione, parent, false)



        return ViewHolder(v)
    }

    override fun getItemCount(): Int {
        return mercatiniList.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        var mercatinoItem = mercatiniList[position]

        holder.mercatinoName.text = mercatinoItem.name

        holder.mercatinoAddress.text = mercatinoItem.address
        holder.mercatinoStato.text = mercatinoItem.stato


        // Set on every bind and capturing this position's item, so a recycled holder deletes the
        // row it currently shows.
        holder.deleteImage.setOnClickListener { _ ->
            context.alert(R.string.sei_sicuro_delete_segnalazione, R.string.eleminizazione_segnalazione) {
                yesButton {
                    // A null id throws here, after the user confirms.
                    clickAction?.onDeleteClick(mercatinoItem.id!!)
                    it.dismiss()
                }
                noButton { it.dismiss() }
            }.show()
        }
    }




    /**
     * Caches the row's four child views so they are looked up once per inflated layout.
     */
    inner class ViewHolder(v: View) : RecyclerView.ViewHolder(v) {

        internal var mercatinoName: TextView = v.findViewById(R.id.name)
        internal var mercatinoStato: TextView = v.findViewById(R.id.stato)

        internal var mercatinoAddress: TextView = v.findViewById(R.id.address)
        internal var deleteImage: ImageView = v.findViewById(R.id.delete)

    }
}
