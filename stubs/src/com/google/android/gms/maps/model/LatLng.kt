// Stand-in for Maps' LatLng (play-services-maps is not served by any registry here): only the
// members the app calls.
package com.google.android.gms.maps.model

class LatLng(@JvmField val latitude: Double, @JvmField val longitude: Double)
