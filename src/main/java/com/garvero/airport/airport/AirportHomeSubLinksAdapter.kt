/*
 * Each row inflates RowSublinkBinding. bind sets the text chosen by label for the link's type and
 * sends taps to the listener given in setListener, passing the SubLink itself. The list is read
 * only by position and size.
 */
package com.garvero.airport.airport

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.garvero.airport.R
import com.garvero.airport.common.SubLink
import com.garvero.airport.common.SubLinkType
import com.garvero.airport.databinding.RowSublinkBinding

/** The airport home's grid of sub-links: one labelled tile per SubLink. */
class AirportHomeSubLinksAdapter(private val subLinks: ArrayList<SubLink>) :
    RecyclerView.Adapter<AirportHomeSubLinksAdapter.SubLinkViewHolder>() {

    interface AirportHomeSubLinksListener {
        fun subMenuSelected(item: SubLink)
    }

    /**
     * The listener stays null until setListener is called. Taps before then are ignored through
     * the safe call.
     */
    private var listener: AirportHomeSubLinksListener? = null

    fun setListener(listener: AirportHomeSubLinksListener) {
        this.listener = listener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        SubLinkViewHolder(RowSublinkBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    /**
     * Holders are reused, so bind replaces the click listener each time and a recycled row never
     * reports its previous item.
     */
    override fun onBindViewHolder(holder: SubLinkViewHolder, position: Int) = holder.bind(subLinks[position])

    override fun getItemCount() = subLinks.size

    /**
     * As an inner class, the holder reads the adapter's listener at tap time, so a listener set
     * after binding still receives taps.
     */
    inner class SubLinkViewHolder(private val binder: RowSublinkBinding) : RecyclerView.ViewHolder(binder.root) {
        fun bind(item: SubLink) {
            binder.sublinkTitle.setText(label(item.type))
            binder.root.setOnClickListener { listener?.subMenuSelected(item) }
        }
    }

    /**
     * As an expression over the enum, this when covers all 13 SubLinkType values without an else.
     * Adding a value therefore fails to compile until it is given a label.
     */
    private fun label(type: SubLinkType) = when (type) {
        SubLinkType.PHONE -> R.string.sublink_phone
        SubLinkType.NEXTFLIGHT -> R.string.sublink_next_flight
        SubLinkType.BOOKFLIGHTS -> R.string.sublink_book_flights
        SubLinkType.TOPDESTINATIONS -> R.string.sublink_top_destinations
        SubLinkType.EXPLORE -> R.string.sublink_explore
        SubLinkType.FOODSHOPS -> R.string.sublink_food_shops
        SubLinkType.LOUNGES -> R.string.sublink_lounges
        SubLinkType.ADDFLIGHTTRIP -> R.string.sublink_add_flight_trip
        SubLinkType.NEWPACKINGLIST -> R.string.sublink_new_packing_list
        SubLinkType.DIRECTIONS -> R.string.sublink_directions
        SubLinkType.WEBLINK -> R.string.sublink_web
        SubLinkType.WIKILINK -> R.string.sublink_wiki
        SubLinkType.LOCATIONMAP -> R.string.sublink_location_map
    }
}
