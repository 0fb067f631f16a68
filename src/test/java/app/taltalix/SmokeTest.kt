package app.taltalix

import app.taltalix.activities.EditProfileActivity
import app.taltalix.activities.LoginActivity
import app.taltalix.activities.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class SmokeTest : AppTest() {
    @Test
    fun knownAccountLandsHome() {
        account("ann@example.com")
        val login = start<LoginActivity>()
        idleUntil { login.isFinishing }
        assertEquals(MainActivity::class.java.name, shadowOf(login).nextStartedActivity.component!!.className)
    }

    @Test
    fun newAccountLandsOnForm() {
        signIn("bob@example.com")
        val login = start<LoginActivity>()
        idleUntil { shadowOf(login).peekNextStartedActivityForResult() != null }
        assertEquals(EditProfileActivity::class.java.name, shadowOf(login).nextStartedActivityForResult.intent.component!!.className)
    }
}
