// Stand-in for Places' PlacePicker (play-services-places is not served by any registry here): opens
// StandInPlacePickerActivity; only the members the app calls.
package com.google.android.gms.location.places.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.google.android.gms.location.places.Place

object PlacePicker {
    /** Extra (Place) of the picker's RESULT_OK Intent. */
    const val EXTRA_PLACE = "com.google.android.gms.location.places.ui.PLACE"

    class IntentBuilder {
        fun build(activity: Activity) = Intent(activity, StandInPlacePickerActivity::class.java)
    }

    @JvmStatic
    fun getPlace(context: Context, intent: Intent?): Place = intent!!.getParcelableExtra(EXTRA_PLACE)!!
}
