/*
 * Initializes the Fresco image library once, when the application process starts.
 */
package app.taltalix

import android.app.Application

import com.facebook.drawee.backends.pipeline.Fresco

open class TaltalixApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        Fresco.initialize(this)
    }
}
