/*
 * Bound mutable reference to fusedLocationClient on a MapsActivity: get returns the receiver's
 * client, and set casts to a nullable client and asserts non-null, so null throws
 * NullPointerException and a wrong type throws ClassCastException.
 */
package it.dramefen.mercatino.ui

import com.google.android.gms.location.FusedLocationProviderClient

import kotlin.jvm.internal.MutablePropertyReference0Impl

internal class StartLocationUpdatesFusedClient(activity: MapsActivity) :
  MutablePropertyReference0Impl(activity, MapsActivity::class.java, "fusedLocationClient",
      "getFusedLocationClient()Lcom/google/android/gms/location/FusedLocationProviderClient;", 0) {
  override fun get(): Any? {
    return (this.receiver as MapsActivity).fusedLocationClient
  }

  override fun set(value: Any?) {
    (this.receiver as MapsActivity).fusedLocationClient = (value as FusedLocationProviderClient?)!!
  }
}
