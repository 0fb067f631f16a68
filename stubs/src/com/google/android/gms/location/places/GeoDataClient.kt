// Stand-in for Places' GeoDataClient (play-services-places is not served by any registry here):
// there are no place photos; only the members the app calls.
package com.google.android.gms.location.places

import android.graphics.Bitmap
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class GeoDataClient internal constructor() {

    class PlacePhotoMetadata private constructor()

    class PlacePhotoMetadataBuffer internal constructor() {
        val count = 0

        fun get(index: Int): PlacePhotoMetadata = throw IndexOutOfBoundsException("No place photos")

        fun release() {}
    }

    class PlacePhotoMetadataResponse internal constructor(val photoMetadata: PlacePhotoMetadataBuffer)

    class PlacePhotoResponse private constructor(val bitmap: Bitmap)

    /** Always an empty buffer. */
    fun getPlacePhotos(placeId: String): Task<PlacePhotoMetadataResponse> =
        Tasks.forResult(PlacePhotoMetadataResponse(PlacePhotoMetadataBuffer()))

    fun getPhoto(photoMetadata: PlacePhotoMetadata): Task<PlacePhotoResponse> =
        Tasks.forException(IllegalStateException("No place photos"))
}
