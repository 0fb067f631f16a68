// Stand-in for Places' PlaceDetectionClient (play-services-places is not served by any registry
// here): the current place is the device's last known location, named by android.location.Geocoder.
package com.google.android.gms.location.places

import android.content.Context
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class PlaceDetectionClient internal constructor(private val context: Context) {

    class PlaceLikelihood internal constructor(val place: Place)

    /** Holds one likelihood, or none when the device has no last known location. */
    class PlaceLikelihoodBufferResponse internal constructor(private val likelihoods: List<PlaceLikelihood>) {
        val count get() = likelihoods.size

        /** Throws past the end. */
        fun get(index: Int): PlaceLikelihood? = likelihoods[index]

        fun release() {}
    }

    /**
     * [filter] is ignored. Looks up on a background thread; listeners run on the main thread. Fails
     * with SecurityException without the location permission.
     */
    fun getCurrentPlace(filter: Any?): Task<PlaceLikelihoodBufferResponse> =
        Tasks.call({ Thread(it).start() }) {
            PlaceLikelihoodBufferResponse(listOfNotNull(lastLocation()?.let { PlaceLikelihood(describe(it)) }))
        }

    @Throws(SecurityException::class)
    private fun lastLocation(): Location? {
        val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        return manager.getLastKnownLocation(LocationManager.GPS_PROVIDER)
            ?: manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
    }

    /** Name and address from the Geocoder, or the coordinates as text when it has nothing. */
    private fun describe(location: Location): Place {
        val coordinates = "%.5f, %.5f".format(java.util.Locale.US, location.latitude, location.longitude)
        val address = try {
            Geocoder(context).getFromLocation(location.latitude, location.longitude, 1)?.firstOrNull()
        } catch (e: Exception) {
            null
        }
        val line = address?.takeIf { it.maxAddressLineIndex >= 0 }?.getAddressLine(0)
        return Place(
            coordinates,
            address?.featureName ?: line ?: coordinates,
            line ?: coordinates,
            LatLng(location.latitude, location.longitude))
    }
}
