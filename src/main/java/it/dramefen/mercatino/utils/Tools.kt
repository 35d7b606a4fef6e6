package it.dramefen.mercatino.utils

import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.widget.Toast

object Tools {

    private var lastExitPress = 0L

    /**
     * True when a network is active and connected.
     */
    fun isDataAvailable(context: Context): Boolean {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return connectivityManager.activeNetworkInfo?.isConnected == true
    }

    fun isGpsEnabled(context: Context): Boolean {
        val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
    }

    /**
     * A first press shows the message and returns false; a second one within
     * DOUBLE_PRESS_INTERVAL returns true.
     */
    fun confirmExitWithMessage(context: Context, message: String): Boolean {
        val now = System.currentTimeMillis()
        if (now - lastExitPress < MercatinoCostant.DOUBLE_PRESS_INTERVAL) {
            lastExitPress = 0L
            return true
        }
        lastExitPress = now
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
        return false
    }

    /**
     * Distance in metres from the given point to the location.
     */
    fun calculateDistance(lat: Double, lon: Double, location: Location): Double {
        val results = FloatArray(1)
        Location.distanceBetween(lat, lon, location.latitude, location.longitude, results)
        return results[0].toDouble()
    }
}
