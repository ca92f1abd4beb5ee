package app.ui.event

import androidx.annotation.MainThread
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import java.util.concurrent.atomic.AtomicBoolean

/**
 * A lifecycle-aware observable that sends only new updates after subscription.
 *
 *
 * This LiveData only calls the observable if there's an explicit call to setValue().
 *
 *
 * Note that only one observer is going to be notified of changes.
 */
class SingleLiveEvent<T> : MutableLiveData<T>() {
    private val pending = AtomicBoolean(false)

    @MainThread
    override fun observe(owner: LifecycleOwner, observer: Observer<in T>) {
        // Multiple observers may be registered, but only one will be notified of changes.
        this.hasActiveObservers()

        // Observe the internal MutableLiveData
        super.observe(owner, Observer { t -> notifyIfPending(this, observer, t) })
    }

    @MainThread
    override fun setValue(value: T) {
        // The flag is set before dispatch so the wrapping observer sees a pending value. The first
        // observer to run clears it, so other observers and redelivery after a restart get
        // nothing.
        pending.set(true)
        super.setValue(value)
    }

    companion object {
        private const val TAG = "SingleLiveEvent"
        private fun <T> notifyIfPending(event: SingleLiveEvent<T>, observer: Observer<in T>, t: T) {
            // compareAndSet makes delivery one-shot: at most one notification passes per setValue.
            if (event.pending.compareAndSet(true, false)) {
                observer.onChanged(t)
            }
        }
    }
}
