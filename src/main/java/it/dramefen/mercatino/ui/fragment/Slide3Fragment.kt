/*
 * Inflates fragment_slide3 through the Fragment constructor; it has no code of its own.
 */
package it.dramefen.mercatino.ui.fragment

import androidx.fragment.app.Fragment
import it.dramefen.mercatino.R

class Slide3Fragment : Fragment(R.layout.fragment_slide3)
