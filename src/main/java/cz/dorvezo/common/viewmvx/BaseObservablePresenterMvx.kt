/*
 * Keeps an ordered set of listeners with no duplicates for subclasses to notify, and forwards the
 * lifecycle events of one owner at a time to onLifecycleEvent.
 */
package cz.dorvezo.common.viewmvx

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/**
 * A presenter with listeners, optionally following a lifecycle owner's events.
 */
abstract class BaseObservablePresenterMvx<L>(owner: LifecycleOwner? = null) {
    private val listenerSet = LinkedHashSet<L>()
    private var lifecycleOwner: LifecycleOwner? = null
    /**
     * A single observer instance, so the same object can later be removed from an old owner.
     */
    private val observer = LifecycleEventObserver { source, event -> onLifecycleEvent(source, event) }

    /** A copy, so a listener may unregister while being called. */
    protected val listeners: List<L>
        get() = listenerSet.toList()

    init {
        owner?.let { follow(it) }
    }

    fun registerListener(listener: L) {
        listenerSet.add(listener)
    }

    fun unregisterListener(listener: L) {
        listenerSet.remove(listener)
    }

    open fun onLifecycleEvent(source: LifecycleOwner, event: Lifecycle.Event) {}

    open fun updateLifecycleOwner(lifecycleOwner: LifecycleOwner) = follow(lifecycleOwner)

    /**
     * Detaching from the previous owner first means only one lifecycle feeds events; addObserver
     * then replays events up to the new owner's current state.
     */
    private fun follow(owner: LifecycleOwner) {
        lifecycleOwner?.lifecycle?.removeObserver(observer)
        lifecycleOwner = owner
        owner.lifecycle.addObserver(observer)
    }
}
