/*
 * Inflates the meetings frame layout, passes bottom-navigation selections on to every registered
 * listener, and shows or hides the progress view.
 */
package chimeviews

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.google.android.material.bottomnavigation.BottomNavigationView
import cz.dorvezo.gui.softphone.R

class ChimeFragmentViewMvxImpl(inflater: LayoutInflater, container: ViewGroup?) : ChimeFragmentViewMvx {
    override val rootView: View = inflater.inflate(R.layout.chime_fragment, container, false)
    private val navigation: BottomNavigationView = rootView.findViewById(R.id.chime_bottom_navigation)
    private val progress: View = rootView.findViewById(R.id.chime_progress)
    private val listeners = LinkedHashSet<ChimeFragmentViewMvx.Listener>()

    init {
        navigation.setOnItemSelectedListener { item ->
            listeners.toList().forEach { it.onNavigationItemSelected(item.itemId) }
            true
        }
    }

    override fun registerListener(listener: ChimeFragmentViewMvx.Listener) {
        listeners.add(listener)
        // A new listener learns the current tab at once; registering the same listener twice keeps
        // one entry but calls it again.
        listener.onNavigationItemSelected(navigation.selectedItemId)
    }

    override fun showProgress(visible: Boolean) {
        progress.visibility = if (visible) View.VISIBLE else View.GONE
    }
}
