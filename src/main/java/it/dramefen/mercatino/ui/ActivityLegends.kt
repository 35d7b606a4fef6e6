/*
 * Shows the legend layout under a toolbar titled with the legend string, whose back arrow finishes
 * the activity. On Lollipop and later the status bar is tinted with the primary dark color before
 * the layout is inflated.
 */
package it.dramefen.mercatino.ui

import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import it.dramefen.mercatino.R
import kotlinx.android.synthetic.main.activity_legend.*

class ActivityLegends : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The translucent flag is cleared and system bar background drawing is enabled, or the
            // statusBarColor set next would have no visible effect.
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.statusBarColor = ContextCompat.getColor(this, R.color.primary_dark)
        }
        setContentView(R.layout.activity_legend)

        toolbar?.apply { title = getString(R.string.legend) }
        toolbar?.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp)
        setSupportActionBar(toolbar)
        toolbar?.setNavigationOnClickListener { finish() }
    }
}
