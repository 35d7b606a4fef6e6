/*
 * A function object that only dismisses the dialog it is given.
 */
package it.dramefen.mercatino.ui

import android.content.DialogInterface

internal object OnNavigationItemSelectedDismiss : (DialogInterface) -> Unit {
  override fun invoke(it: DialogInterface) {
    it.dismiss()
  }
}
