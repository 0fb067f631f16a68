// Stand-in for Places' Place (play-services-places is not served by any registry here): a
// Parcelable place so it can travel in an Intent; only the members the app calls.
package com.google.android.gms.location.places

import android.os.Parcel
import android.os.Parcelable
import com.google.android.gms.maps.model.LatLng

class Place(val id: String, val name: String, val address: String, val latLng: LatLng) : Parcelable {

    /** Already immutable. */
    fun freeze(): Place = this

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(id)
        dest.writeString(name)
        dest.writeString(address)
        dest.writeDouble(latLng.latitude)
        dest.writeDouble(latLng.longitude)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<Place> {
            override fun createFromParcel(source: Parcel) = Place(
                source.readString()!!, source.readString()!!, source.readString()!!,
                LatLng(source.readDouble(), source.readDouble()))

            override fun newArray(size: Int) = arrayOfNulls<Place>(size)
        }
    }
}
