// Stand-in for Places' place picker screen (play-services-places is not served by any registry
// here): built in code, it offers the current place only.
package com.google.android.gms.location.places.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.gms.location.places.Place
import com.google.android.gms.location.places.Places

/**
 * A TextView with the current place's name and address, and a Button "Select" (enabled once a
 * place is found) that finishes with RESULT_OK and the place as PlacePicker.EXTRA_PLACE; Back gives
 * RESULT_CANCELED.
 */
class StandInPlacePickerActivity : Activity() {
    private var place: Place? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val label = TextView(this).apply { text = "Looking for the current place…" }
        val select = Button(this).apply {
            text = "Select"
            isEnabled = false
            setOnClickListener {
                setResult(RESULT_OK, Intent().putExtra(PlacePicker.EXTRA_PLACE, place))
                finish()
            }
        }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(label)
            addView(select)
        })

        Places.getPlaceDetectionClient(this).getCurrentPlace(null).addOnCompleteListener(this) { task ->
            place = if (task.isSuccessful) task.result?.takeIf { it.count > 0 }?.get(0)?.place else null
            label.text = place?.let { "${it.name}\n${it.address}" } ?: "No current place"
            select.isEnabled = place != null
        }
    }
}
