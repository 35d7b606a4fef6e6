package it.dramefen.mercatino.ui

import android.location.Location

import kotlin.jvm.internal.MutablePropertyReference0Impl

/**
 * Reads and writes lastLocation on the given activity. A null or non-Location value throws a
 * cast exception.
 */
internal class OnNavigationItemSelectedLastLocation(activity: MapsActivity) :
  MutablePropertyReference0Impl(activity, MapsActivity::class.java, "lastLocation", "getLastLocation()Landroid/location/Location;", 0) {
  override fun get(): Any? {
    return (this.receiver as MapsActivity).lastLocation
  }

  override fun set(value: Any?) {
    (this.receiver as MapsActivity).lastLocation = value as Location
  }
}
