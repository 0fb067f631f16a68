package app.taltalix

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

import app.taltalix.api.TaltalixService
import app.taltalix.api.User
import app.taltalix.helpers.PreferenceHelper
import app.taltalix.helpers.UploadsHelper
import app.taltalix.host.Backend

import com.firebase.ui.auth.AuthUI
import com.firebase.ui.auth.StandInSignInActivity
import com.google.firebase.auth.FirebaseAuth

import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

import java.util.concurrent.Executors

/**
 * Base of the job tests: a fresh backend replacement that the app is pointed at, accounts signed
 * in through the sign-in stand-in's screen, and a main looper kept idling while calls are in flight.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    protected lateinit var backend: Backend
    protected val context get() = RuntimeEnvironment.getApplication()
    private val background = Executors.newSingleThreadExecutor()

    @Before
    fun startBackend() {
        backend = Backend().start()
        System.setProperty("taltalix.api.url", backend.url)
    }

    @After
    fun stopBackend() {
        call { AuthUI.getInstance().signOut(context) }
        background.shutdownNow()
        backend.stop()
    }

    /** Idles the main looper until done() holds; fails after 10 s. */
    fun idleUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(10)
        }
    }

    /** Runs a blocking call off the main thread, idling the main looper until it answers. */
    fun <T> call(block: () -> T): T {
        val result = background.submit(block)
        idleUntil { result.isDone }
        return result.get()
    }

    /** Signs the account in as a person would, on the sign-in stand-in's screen. */
    fun signIn(email: String, name: String = email.substringBefore('@')) {
        val screen = Robolectric.buildActivity(StandInSignInActivity::class.java, Intent()).setup().get()
        val fields = views(screen.window.decorView).filterIsInstance<EditText>()
        fields[0].setText(email)
        fields[1].setText(name)
        views(screen.window.decorView).filterIsInstance<Button>().first().performClick()
    }

    /**
     * Signs the account in and creates its profile on the server as the profile form does; with
     * mine, the profile is stored as the app's own, as LoginActivity does.
     */
    fun account(email: String, user: User = User(name = email.substringBefore('@')), mine: Boolean = true): User {
        signIn(email, user.name)
        val uid = FirebaseAuth.getInstance().currentUser!!.uid
        val profile = user.copy(firebase_uid = uid, email = email)
        val created = call {
            TaltalixService.create().createUser(null, null, null, null, UploadsHelper.setupDataParts(profile)).execute().body()!!
        }
        if (mine) PreferenceHelper(context).saveMyProfile(created)
        return created
    }

    /** The user as the server has it now; by default the signed-in one. */
    fun server(uid: String = FirebaseAuth.getInstance().currentUser!!.uid) =
        call { TaltalixService.create().getUser(uid).execute().body()!! }

    fun <T : View> Activity.v(id: Int): T = findViewById(id)
    fun Activity.text(id: Int) = v<TextView>(id).text.toString()

    fun views(view: View): List<View> =
        listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { views(view.getChildAt(it)) } else emptyList()

    inline fun <reified T : Activity> start(intent: Intent = Intent(RuntimeEnvironment.getApplication(), T::class.java)): T =
        Robolectric.buildActivity(T::class.java, intent).setup().get()
}
