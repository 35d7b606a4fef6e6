/*
 * Bound mutable reference to MapsActivity.lastLocation: get reads the receiver's property, and set
 * casts the value to Location, so null or another type throws.
 */
package it.dramefen.mercatino.ui

import android.location.Location

import kotlin.jvm.internal.MutablePropertyReference0Impl

internal class OffSegnalazioneLastLocation(activity: MapsActivity) :
  MutablePropertyReference0Impl(activity, MapsActivity::class.java, "lastLocation", "getLastLocation()Landroid/location/Location;", 0) {
  override fun get(): Any? {
    return (this.receiver as MapsActivity).lastLocation
  }

  override fun set(value: Any?) {
    (this.receiver as MapsActivity).lastLocation = value as Location
  }
}
