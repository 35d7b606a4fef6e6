/*
 * Runs a three-slide onboarding flow with a next-arrow button, no skip button and no vibration.
 * Both the skip and done handlers open MapsActivity and then finish, so pressing back does not
 * return to the intro.
 */
package it.dramefen.mercatino.ui

import android.content.Intent
import android.os.Bundle
import androidx.core.content.ContextCompat
import androidx.core.content.edit
import androidx.fragment.app.Fragment
import com.github.paolorotolo.appintro.AppIntro
import it.dramefen.mercatino.R
import it.dramefen.mercatino.ui.fragment.Slide1Fragment
import it.dramefen.mercatino.ui.fragment.Slide2Fragment
import it.dramefen.mercatino.ui.fragment.Slide3Fragment

class IntroActivity : AppIntro() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        addSlide(Slide1Fragment())
        addSlide(Slide2Fragment())
        addSlide(Slide3Fragment())

        setImageNextButton(ContextCompat.getDrawable(this, R.drawable.ic_appintro_navigate_next_white))
        showSkipButton(false)
        setProgressButtonEnabled(true)
        setVibrate(false)

        // The flag is written as soon as the intro is created, not when it is completed, so
        // leaving partway through still records it as true.
        val showIntro = getSharedPreferences("PREFERENCE_MERCATINO_USATO", MODE_PRIVATE)
        showIntro.edit {
            putBoolean("PREFERENCE_SHOW_INTRO", true)
        }
    }

    override fun onSkipPressed(currentFragment: Fragment?) {
        super.onSkipPressed(currentFragment)
        startActivity(Intent(this, MapsActivity::class.java))
        finish()
    }

    override fun onDonePressed(currentFragment: Fragment?) {
        super.onDonePressed(currentFragment)
        startActivity(Intent(this, MapsActivity::class.java))
        finish()
    }

}
