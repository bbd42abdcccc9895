package com.garvero.airport.common

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.garvero.airport.R
import com.garvero.airport.databinding.RowTwoLinesBinding

/**
 * Rows of a title and a subtitle, shared by the app's lists; a row with no subtitle is a section
 * header. onClick gets the tapped row's position.
 */
class TwoLineAdapter(private val rows: List<Pair<String, String>>, private val onClick: ((Int) -> Unit)? = null) :
    RecyclerView.Adapter<TwoLineAdapter.RowViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        RowViewHolder(RowTwoLinesBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: RowViewHolder, position: Int) {
        val (title, subtitle) = rows[position]
        holder.binder.rowTitle.text = title
        holder.binder.rowSubtitle.text = subtitle
        holder.binder.rowSubtitle.visibility = if (subtitle == "") View.GONE else View.VISIBLE
        holder.binder.root.setBackgroundResource(if (subtitle == "") R.color.section else R.color.panel)
        holder.binder.root.setOnClickListener { onClick?.invoke(position) }
    }

    override fun getItemCount() = rows.size

    class RowViewHolder(val binder: RowTwoLinesBinding) : RecyclerView.ViewHolder(binder.root)
}
