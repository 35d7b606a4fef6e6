/*
 * Ties the FAB's visibility to the bottom sheet in MapsActivity. When the sheet expands, the
 * button is shown and grown to full size. When the sheet hides, the button shrinks to zero and
 * becomes GONE once that animation ends. Other states leave it alone.
 */
package it.dramefen.mercatino.ui

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.view.View

import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.floatingactionbutton.FloatingActionButton

import it.dramefen.mercatino.R

class SetListenerCallback(private val activity: MapsActivity) : BottomSheetBehavior.BottomSheetCallback() {
  override fun onStateChanged(bottomSheet: View, newState: Int) {
    when (newState) {
      BottomSheetBehavior.STATE_EXPANDED -> {
        // mostriamo nuovamente il FAB
        activity.findViewById<FloatingActionButton>(R.id.fab).show()
        // The empty listener replaces the hide branch's listener on the view's animator, which
        // would otherwise set GONE when this animation ends.
        activity.findViewById<FloatingActionButton>(R.id.fab)
            .animate()
            .scaleX(1f)
            .scaleY(1f)
            .setDuration(500)
            .setListener(object : AnimatorListenerAdapter() {})
            .start()
      }
      BottomSheetBehavior.STATE_HIDDEN -> {
        activity.findViewById<FloatingActionButton>(R.id.fab)
            .animate()
            .scaleX(0f)
            .scaleY(0f)
            .setDuration(500)
            .setListener(object : AnimatorListenerAdapter() {
              override fun onAnimationEnd(animation: Animator) {
                super.onAnimationEnd(animation)
                activity.findViewById<FloatingActionButton>(R.id.fab).visibility = View.GONE
              }
            })
            .start()
      }
    }
  }

  override fun onSlide(bottomSheet: View, slideOffset: Float) {
  }
}
