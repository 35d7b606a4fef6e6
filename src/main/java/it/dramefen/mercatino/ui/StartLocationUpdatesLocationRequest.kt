package it.dramefen.mercatino.ui

import com.google.android.gms.location.LocationRequest

import kotlin.jvm.internal.MutablePropertyReference0Impl

/**
 * A bound reference to locationRequest. Like the client reference, setting null throws because the property is non-null.
 */
internal class StartLocationUpdatesLocationRequest(activity: MapsActivity) : MutablePropertyReference0Impl(activity,
    MapsActivity::class.java, "locationRequest",
    "getLocationRequest()Lcom/google/android/gms/location/LocationRequest;", 0) {
  override fun get(): Any? {
    return (this.receiver as MapsActivity).locationRequest
  }

  override fun set(value: Any?) {
    (this.receiver as MapsActivity).locationRequest = value as LocationRequest
  }
}
