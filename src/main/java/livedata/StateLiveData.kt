package livedata

import androidx.lifecycle.LiveData
import observable.ObservableValue

/**
 * LiveData of a state object changed in place; each update is dispatched on the main thread.
 */
class StateLiveData<T : Any>(initial: T) : LiveData<T>(initial), ObservableValue<T> {
    override fun update(change: (T) -> Unit) {
        val state = value!!
        change(state)
        value = state
    }
}
