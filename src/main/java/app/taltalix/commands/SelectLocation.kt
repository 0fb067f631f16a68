/*
 * Fills a text field and an image view from Google Places, either from the device's most likely
 * current place or via a picker launched by tapping the field. setupGooglePlaces installs the
 * click listener and then starts the current-place lookup, which needs fine location permission.
 * Both paths feed a Place into updatePlaceInfo. That method starts an asynchronous photo fetch,
 * keeps a frozen copy in currentPlace and shows the place name.
 */
package app.taltalix.commands

import android.Manifest
import android.app.Activity
import android.support.design.widget.TextInputEditText
import android.view.View
import android.widget.ImageView

import app.taltalix.helpers.PermissionsHelper

import com.google.android.gms.location.places.GeoDataClient
import com.google.android.gms.location.places.Place
import com.google.android.gms.location.places.PlaceDetectionClient
import com.google.android.gms.location.places.Places
import com.google.android.gms.location.places.ui.PlacePicker

class SelectLocation(private val activity: Activity, private val textView: TextInputEditText, internal val imageView: ImageView) {

    internal val geoDataClient: GeoDataClient = Places.getGeoDataClient(activity)
    internal val placeDetectionClient: PlaceDetectionClient = Places.getPlaceDetectionClient(activity)

    /**
     * Assigned only in updatePlaceInfo, so reading it before the first place arrives throws
     * UninitializedPropertyAccessException.
     */
    lateinit var currentPlace: Place

    /**
     * The picker code tags the startActivityForResult call, and the location code goes to the
     * permission request, so the activity can tell their callbacks apart.
     */
    fun setupGooglePlaces(placePickerRequestCode: Int, locationRequestCode: Int) {
        textView.setOnClickListener {
            val builder = PlacePicker.IntentBuilder()
            activity.startActivityForResult(builder.build(activity), placePickerRequestCode)
        }

        setCurrentPlace(locationRequestCode)
    }

    // Once location permission is granted, takes the most likely current place
    @Throws(SecurityException::class)
    fun setCurrentPlace(requestCode: Int) {
        val permission = Manifest.permission.ACCESS_FINE_LOCATION

        PermissionsHelper.withPermission(activity, permission, requestCode) {
            // A null filter asks for the likely places with no filtering applied.
            val placeResult = placeDetectionClient.getCurrentPlace(null)
            placeResult.addOnCompleteListener { task ->
                val likelyPlaces = task.result

                // Takes index 0 as the most likely place; an empty result leaves the place unset.
                val placeLikelihood = if (likelyPlaces!!.count > 0) likelyPlaces.get(0) else null
                if (placeLikelihood != null) {
                    val place = placeLikelihood.place
                    updatePlaceInfo(place)
                }
                // Releasing here is allowed because updatePlaceInfo stored a frozen copy, which
                // does not depend on this buffer.
                likelyPlaces.release()
            }
        }
    }

    fun updatePlaceInfo(place: Place) {
        setCurrentPhoto(place)
        currentPlace = place.freeze()
        textView.setText(place.name)
    }

    /**
     * Returns latitude first and longitude second, so a place at 48.85, 2.35 gives [48.85, 2.35].
     */
    fun extractCoordinates(place: Place): DoubleArray {
        val latLng = place.latLng

        return doubleArrayOf(latLng.latitude, latLng.longitude)
    }

    /**
     * Only the first photo's metadata is used. If a place has no photos, the view is hidden so an
     * earlier place's image is not left showing.
     */
    private fun setCurrentPhoto(place: Place) {
        val photoResponse = geoDataClient.getPlacePhotos(place.id)
        photoResponse.addOnCompleteListener {
            val photos = it.result
            val photoMetadataBuffer = photos!!.photoMetadata
            if (photoMetadataBuffer.count > 0) {
                val photo = photoMetadataBuffer.get(0)
                geoDataClient.getPhoto(photo).addOnCompleteListener {
                    val photoBitmap = it.result
                    imageView.setImageBitmap(photoBitmap!!.bitmap)
                    imageView.visibility = View.VISIBLE
                }
            } else {
                imageView.visibility = View.GONE
            }
            photoMetadataBuffer.release()
        }
    }
}
