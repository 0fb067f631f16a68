// Stand-in for Places' entry point (play-services-places is not served by any registry here): only
// the members the app calls.
package com.google.android.gms.location.places

import android.content.Context

object Places {
    @JvmStatic
    fun getGeoDataClient(context: Context) = GeoDataClient()

    @JvmStatic
    fun getPlaceDetectionClient(context: Context) = PlaceDetectionClient(context.applicationContext)
}
