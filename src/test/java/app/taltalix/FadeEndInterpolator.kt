package app.taltalix

import android.graphics.Interpolator
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * Robolectric's legacy graphics leave Interpolator's native timing empty, so it never reports that
 * a fade has ended: a fading scroll bar then asks for another frame forever, each frame moves the
 * clock on, and the main looper never goes idle. Here every fade has ended.
 */
@Implements(Interpolator::class)
class FadeEndInterpolator {
    companion object {
        @JvmStatic
        @Implementation
        fun nativeTimeToValues(instance: Long, msec: Int, values: FloatArray?): Int = Interpolator.Result.FREEZE_END.ordinal
    }
}
