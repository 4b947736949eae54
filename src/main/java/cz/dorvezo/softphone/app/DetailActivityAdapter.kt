/*
 * Shifts adapter positions by one: position 0 is the header view and position n shows item n−1.
 * getItems is called again on every count and bind. setHeaderView must run before the list first
 * creates its header holder.
 */
package cz.dorvezo.softphone.app

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

/**
 * A detail screen's list: the header view first, then one row per item.
 */
abstract class DetailActivityAdapter<T> : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private var headerView: View? = null

    fun setHeaderView(view: View) {
        headerView = view
    }

    protected abstract fun getItems(): List<T>

    protected abstract fun createItemView(parent: ViewGroup): View

    protected abstract fun bindItem(view: View, item: T)

    /**
     * The extra row is the header, so an empty item list still shows one row.
     */
    override fun getItemCount() = getItems().size + 1

    override fun getItemViewType(position: Int) = if (position == 0) HEADER else ITEM

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = if (viewType == HEADER) {
            // Throws if no header view was set. The one header view also becomes that holder's
            // view.
            headerView!!.apply {
                layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            }
        } else {
            createItemView(parent)
        }
        return object : RecyclerView.ViewHolder(view) {}
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (position > 0) {
            // Position 3 binds getItems()[2]; the header at position 0 is not bound.
            bindItem(holder.itemView, getItems()[position - 1])
        }
    }

    private companion object {
        const val HEADER = 0
        const val ITEM = 1
    }
}
