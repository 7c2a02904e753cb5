package widget.weather.no.yr

import com.crashlytics.android.Crashlytics

class Log {
    companion object {

        @JvmStatic
        fun i(message: String) {
            android.util.Log.i(">>", message)
            Crashlytics.log(message)
        }

        @JvmStatic
        fun logNonFatal(throwable: Throwable) {
            // Records the throwable as a non-fatal Crashlytics report only; nothing is written to
            // logcat.
            Crashlytics.logException(throwable)
        }

        @JvmStatic
        fun stackTrace(tr: Throwable) {
            // Goes through i, so the formatted trace reaches both logcat and the Crashlytics log.
            i(android.util.Log.getStackTraceString(tr))
        }
    }
}
