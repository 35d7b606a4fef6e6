/*
 * Bound mutable reference to MapsActivity.mMap: get returns the map, and set casts to a nullable
 * GoogleMap and asserts non-null, so null throws NullPointerException and a wrong type throws
 * ClassCastException.
 */
package it.dramefen.mercatino.ui

import com.google.android.gms.maps.GoogleMap

import kotlin.jvm.internal.MutablePropertyReference0Impl

internal class OnOptionsItemSelectedMMap(activity: MapsActivity) :
  MutablePropertyReference0Impl(activity, MapsActivity::class.java, "mMap",
      "getMMap()Lcom/google/android/gms/maps/GoogleMap;", 0) {
  override fun get(): Any? {
    return (this.receiver as MapsActivity).mMap
  }

  override fun set(value: Any?) {
    (this.receiver as MapsActivity).mMap = (value as GoogleMap?)!!
  }
}
