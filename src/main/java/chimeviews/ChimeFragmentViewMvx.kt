package chimeviews

import android.view.View

/**
 * The meetings part's frame: the selected tab in content_view, overlays in fragment_view, the
 * bottom navigation and a progress indicator.
 */
interface ChimeFragmentViewMvx {
    interface Listener {
        fun onNavigationItemSelected(itemId: Int)
    }

    val rootView: View

    /** Registers a listener and tells it the tab selected now. */
    fun registerListener(listener: Listener)

    fun showProgress(visible: Boolean)
}
