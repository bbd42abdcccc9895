package unnamed

import android.os.Handler
import android.os.Looper
import com.garvero.airport.common.logd

class AsyncContext<T>(val receiver: T)

/** Runs task on a new background thread; an exception it throws is logged. */
fun <T> T.doAsync(task: AsyncContext<T>.() -> Unit) {
    val context = AsyncContext(this)
    Thread {
        try {
            context.task()
        } catch (e: Exception) {
            logd("doAsync: $e")
        }
    }.start()
}

/** Runs f with the receiver of doAsync on the main thread. */
fun <T> AsyncContext<T>.uiThread(f: (T) -> Unit) {
    Handler(Looper.getMainLooper()).post { f(receiver) }
}
