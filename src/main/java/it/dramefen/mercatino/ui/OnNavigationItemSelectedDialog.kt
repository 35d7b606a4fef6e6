/*
 * Fills an Anko alert builder for leaving: it sets the activity title to the exit string, finishes
 * the activity on yes and dismisses the dialog on cancel.
 */
package it.dramefen.mercatino.ui

import it.dramefen.mercatino.R

import org.jetbrains.anko.AlertDialogBuilder

internal class OnNavigationItemSelectedDialog(private val activity: MapsActivity) : (AlertDialogBuilder) -> Unit {
  override fun invoke(builder: AlertDialogBuilder) {
    activity.title = activity.getString(R.string.uscita)
    builder.positiveButton(R.string.si) { activity.finish() }
    builder.negativeButton(R.string.annulla) { it.dismiss() }
  }
}
