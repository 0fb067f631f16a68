// Stand-in for FirebaseUI's sign-in screens (not served by any registry here): a screen built in
// code where an e-mail and a name sign an account in.
package com.firebase.ui.auth

import android.app.Activity
import android.os.Bundle
import android.text.InputType
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import java.util.UUID

/**
 * Views, in order: EditText hint "E-mail", EditText hint "Name", Button "Sign in". Signing in makes
 * the account (uid = name-based UUID of the lower-cased e-mail) the current user and finishes with
 * RESULT_OK; an empty e-mail does nothing; Back gives RESULT_CANCELED.
 */
class StandInSignInActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        val theme = intent.getIntExtra(EXTRA_THEME, 0)
        if (theme != 0) setTheme(theme)
        super.onCreate(savedInstanceState)

        val email = EditText(this).apply {
            hint = "E-mail"
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
        }
        val name = EditText(this).apply { hint = "Name" }
        val signIn = Button(this).apply {
            text = "Sign in"
            setOnClickListener { signIn(email.text.toString().trim(), name.text.toString().trim()) }
        }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            val padding = (16 * resources.displayMetrics.density).toInt()
            setPadding(padding, padding, padding, padding)
            addView(email)
            addView(name)
            addView(signIn)
        })
    }

    private fun signIn(email: String, name: String) {
        if (email.isEmpty()) return
        val uid = UUID.nameUUIDFromBytes(email.lowercase().toByteArray()).toString()
        FirebaseAuth.getInstance().currentUser = FirebaseUser(uid, email, name.ifEmpty { null }, null)
        setResult(RESULT_OK)
        finish()
    }

    companion object {
        internal const val EXTRA_THEME = "com.firebase.ui.auth.THEME"
    }
}
