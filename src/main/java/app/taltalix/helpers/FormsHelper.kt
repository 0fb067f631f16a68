/*
 * Reads and writes form widgets in one Activity by view id: spinners backed by string-array
 * resources, a dd/MM/yyyy date field with a picker, a gender radio group, switches and text
 * inputs. The populate and extract methods convert between stored strings and widget states.
 * Spinner position 0 acts as "nothing chosen" in the boolean, error and display helpers.
 */
package app.taltalix.helpers

import android.app.Activity
import android.app.DatePickerDialog
import android.support.design.widget.TextInputLayout
import android.view.View
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.RadioGroup
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView

import app.taltalix.R

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class FormsHelper(val activity: Activity) {
    /**
     * options is a string-array resource id, which becomes the spinner's entries.
     */
    fun setupSpinner(spinner: Spinner, options: Int) {
        ArrayAdapter.createFromResource(activity,
            options,
            android.R.layout.simple_spinner_item
        ).also {
            it.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
            spinner.adapter = it
        }
    }

    fun setupDate(birthDate: EditText) {
        // The listener and the click handler both use this calendar, so the picker opens on the
        // last chosen date; before any choice, the field shows the current date.
        val myCalendar = Calendar.getInstance()

        fun updateLabel() = populateDate(birthDate, myCalendar)

        updateLabel()

        val dateSetListener = DatePickerDialog.OnDateSetListener { _, year, monthOfYear, dayOfMonth ->
            myCalendar.set(year, monthOfYear, dayOfMonth)
            updateLabel()
        }

        birthDate.setOnClickListener {
            DatePickerDialog(
                activity, dateSetListener,
                myCalendar.get(Calendar.YEAR),
                myCalendar.get(Calendar.MONTH),
                myCalendar.get(Calendar.DAY_OF_MONTH)
            ).show()
        }
    }

    fun populateGender(radioGroupId: Int, value: String) {
        // Any value other than "male", including an empty string, checks the female button.
        val id = when {
            value == "male" -> R.id.gender_male
            else -> R.id.gender_female
        }

        activity.findViewById<RadioGroup>(radioGroupId).check(id)
    }

    fun populateSpinner(id: Int, value: String?, values: Array<String>) {
        // A null value selects the first entry; otherwise the selection is the value's position in
        // values.
        val index = if (value != null) values.indexOf(value) else 0
        activity.findViewById<Spinner>(id).setSelection(index)
    }

    fun populateDate(birthDate: EditText, calendar: Calendar) {
        // This is the same pattern extractDate parses, so a displayed date can be read back.
        val myFormat = "dd/MM/yyyy"
        val sdf = SimpleDateFormat(myFormat, Locale.ENGLISH)
        birthDate.setText(sdf.format(calendar.time))
    }

    fun extractSpinner(id: Int, values: Array<String>, nullWhenEmpty: Boolean = true): String? {
        val selected = activity.findViewById<Spinner>(id).selectedItemPosition
        // With values ["", "a"] and position 0, the result is null, or "" when nullWhenEmpty is
        // false; position 1 gives "a".
        return if (nullWhenEmpty && values[selected] == "") null else values[selected]
    }

    fun extractBooleanSpinner(id: Int): Boolean? {
        // Position 1 gives true, position 2 gives false, and 0 or any other position gives null
        // for "not answered".
        return when (activity.findViewById<Spinner>(id).selectedItemPosition) {
            1 -> true
            2 -> false
            else -> null
        }
    }

    fun extractDate(id: Int): Date {
        val format = SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH)
        // Parsing in UTC yields midnight UTC of the typed day; text that does not match the
        // pattern makes parse throw ParseException.
        format.timeZone = TimeZone.getTimeZone("UTC")
        return format.parse(extractText(id))!!
    }

    fun extractBoolean(id: Int): Boolean {
        return activity.findViewById<Switch>(id).isChecked
    }

    fun extractText(id: Int): String {
        return activity.findViewById<EditText>(id).text.toString()
    }

    fun extractGender(radioGroupId: Int): String {
        val id = activity.findViewById<RadioGroup>(radioGroupId).checkedRadioButtonId
        return when {
            // Any other id, including -1 when no button is checked, gives "male".
            id == R.id.gender_female -> "female"
            else -> "male"
        }
    }

    fun applySpinnerError(inputId: Int): Boolean {
        val spinner = activity.findViewById<Spinner>(inputId)
        // True means the spinner still sits on its first entry, so true signals the error case
        // here.
        return spinner.selectedItemPosition == 0
    }

    fun applyTextError(inputId: Int, layoutId: Int, messageId: Int): Boolean {
        val layout = activity.findViewById<TextInputLayout>(layoutId)
        val input = activity.findViewById<EditText>(inputId)
        // Only a fully empty field gets the message; whitespace counts as filled. The method
        // returns true when the field is valid, the opposite sense of applySpinnerError.
        layout.error = if (input.text.isEmpty()) activity.getString(messageId) else null
        val error = layout.error
        return error == null || error.isEmpty()
    }

    fun displaySpinnerValue(textId: Int, spinnerId: Int) {
        val value = spinnerValue(spinnerId)
        val textView = activity.findViewById<TextView>(textId)
        // spinnerValue returns "" for position 0, so the text view is hidden until a real option
        // is chosen.
        if (value.isNotBlank()) {
            textView.text = value
            textView.visibility = View.VISIBLE
        } else {
            textView.visibility = View.GONE
        }
    }

    fun spinnerValue(id: Int): String {
        return if (activity.findViewById<Spinner>(id).selectedItemPosition > 0) {
            activity.findViewById<Spinner>(id).selectedItem.toString()
        } else {
            ""
        }
    }
}
