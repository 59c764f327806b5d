// Stand-in for Expo's module core (expo-modules-core), which cannot be built here: only the members
// that DalveroVpn calls.
package expo.modules.kotlin

import android.app.Activity
import android.content.Context
import expo.modules.kotlin.exception.CodedException
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** What the host hands a module: the app's context and the Activity in front, if any. */
class AppContext(val reactContext: Context?, var currentActivity: Activity?)

/** The JavaScript promise of one call. It settles once; the caller can wait for the outcome. */
class Promise {
  /**
   * Unlike Expo's Promise, which passes the outcome on to JavaScript, this one only keeps the
   * outcome for await and the getters.
   */
  private val settled = CountDownLatch(1)

  @Volatile var value: Any? = null
    private set

  @Volatile var error: CodedException? = null
    private set

  val isSettled: Boolean get() = settled.count == 0L

  @Synchronized fun resolve(value: Any?) {
    if (isSettled) return
    this.value = value
    settled.countDown()
  }

  @Synchronized fun reject(error: CodedException) {
    if (isSettled) return
    this.error = error
    settled.countDown()
  }

  /** Waits for the outcome; false if the promise is still open after [millis]. */
  fun await(millis: Long = 10_000): Boolean = settled.await(millis, TimeUnit.MILLISECONDS)
}
