package app.taltalix

import com.facebook.soloader.SoLoader

/** Robolectric has no native library folder: SoLoader is put in test mode before Fresco starts. */
class TestApplication : TaltalixApplication() {
    override fun onCreate() {
        SoLoader.setInTestMode()
        super.onCreate()
    }
}
