package cz.dorvezo.softphone.chime.fragment

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import cz.dorvezo.gui.softphone.R

/**
 * A list of title and detail rows for the history and recordings tabs; asks for the next page
 * when the last row scrolls into view.
 */
class ChimeRowsAdapter(
    private val list: RecyclerView,
    private val onNextPage: () -> Unit,
    private val onClick: (Int) -> Unit = {}
) : RecyclerView.Adapter<ChimeRowsAdapter.Row>() {
    private var rows: List<Pair<String, String>> = emptyList()
    private var hasMore = false

    class Row(view: View) : RecyclerView.ViewHolder(view) {
        val title: TextView = view.findViewById(R.id.chime_row_title)
        val detail: TextView = view.findViewById(R.id.chime_row_detail)
    }

    init {
        list.layoutManager = LinearLayoutManager(list.context)
        list.adapter = this
        list.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) = askForMore()
        })
    }

    /** Shows the rows; with more pages to come, the next is asked for once the last row shows. */
    fun show(rows: List<Pair<String, String>>, hasMore: Boolean) {
        this.rows = rows
        this.hasMore = hasMore
        notifyDataSetChanged()
        list.post { askForMore() }
    }

    private fun askForMore() {
        val last = (list.layoutManager as LinearLayoutManager).findLastVisibleItemPosition()
        if (hasMore && rows.isNotEmpty() && last >= rows.size - 1) {
            hasMore = false
            onNextPage()
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Row(LayoutInflater.from(parent.context).inflate(R.layout.chime_list_row, parent, false))

    override fun onBindViewHolder(holder: Row, position: Int) {
        holder.title.text = rows[position].first
        holder.detail.text = rows[position].second
        holder.itemView.setOnClickListener { onClick(holder.bindingAdapterPosition) }
    }

    override fun getItemCount() = rows.size
}
