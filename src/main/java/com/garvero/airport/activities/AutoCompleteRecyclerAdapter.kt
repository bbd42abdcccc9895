/*
 * Shows autocomplete results of one kind per adapter. stype picks the row layout and holder in
 * onCreateViewHolder, and onBindViewHolder casts both the holder and the item to the classes that
 * match stype. Since items is an untyped list, every element must be of the class that matches
 * stype, or the cast throws ClassCastException. Each row reports a tap by passing its bound item
 * to listener. Airline logos come from a web URL, and flags come from mipmap resources looked up
 * by name, both loaded through Glide.
 */
package com.garvero.airport.activities

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.garvero.airport.R
import com.garvero.airport.common.AirlineInfo
import com.garvero.airport.common.AirportInfo
import com.garvero.airport.common.AutoCompleteType
import com.garvero.airport.common.City
import com.garvero.airport.common.Currency
import com.garvero.airport.common.PackingListTemplateName
import com.garvero.airport.databinding.RowAutocompleteAirlineBinding
import com.garvero.airport.databinding.RowAutocompleteAirportBinding
import com.garvero.airport.databinding.RowAutocompleteCityBinding
import com.garvero.airport.databinding.RowAutocompleteCurrencyBinding
import com.garvero.airport.databinding.RowAutocompletePackingtemplateBinding
import java.util.Locale

class AutoCompleteRecyclerAdapter(private val items : ArrayList<Any>, var stype: AutoCompleteType)
    : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Receives the item object bound to the tapped row, so the receiver must cast it to the class
     * that matches stype.
     */
    interface autoCompleteListener{
        fun itemSelected(item : Any)
    }

    /**
     * Must be assigned before any row is tapped. It is read only inside the click handlers, so an
     * unassigned listener throws UninitializedPropertyAccessException on the first tap.
     */
    lateinit var listener: autoCompleteListener

    /**
     * viewType is ignored because every row in one adapter has the same kind. Any stype other than
     * the first four gets the packing-template row.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        if( stype == AutoCompleteType.AIRLINE){
            val binder = RowAutocompleteAirlineBinding.inflate(LayoutInflater.from(parent.context), parent, false)
            return AirlineViewHolder(binder)
        } else if ( stype == AutoCompleteType.AIRPORT ){
            val binder = RowAutocompleteAirportBinding.inflate(LayoutInflater.from(parent.context), parent, false)
            return AirportViewHolder(binder)
        } else if ( stype == AutoCompleteType.CITY ){
            val binder = RowAutocompleteCityBinding.inflate(LayoutInflater.from(parent.context), parent, false)
            return CityViewHolder(binder)
        } else if ( stype == AutoCompleteType.CURRENCY ){
            val binder = RowAutocompleteCurrencyBinding.inflate(LayoutInflater.from(parent.context), parent, false)
            return CurrencyViewHolder(binder)
        } else{
            val binder = RowAutocompletePackingtemplateBinding.inflate(LayoutInflater.from(parent.context), parent, false)
            return PackingListTemplateViewHolder(binder)
        }
    }

    /**
     * The holder was created for the same stype, so each cast matches what onCreateViewHolder
     * returned.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = items[position]

        if( stype == AutoCompleteType.AIRLINE){
            (holder as AirlineViewHolder).bind(item as AirlineInfo)
        } else if ( stype == AutoCompleteType.AIRPORT ){
            (holder as AirportViewHolder).bind(item as AirportInfo)
        } else if ( stype == AutoCompleteType.CITY ){
            (holder as CityViewHolder).bind(item as City)
        } else if ( stype == AutoCompleteType.CURRENCY ){
            (holder as CurrencyViewHolder).bind(item as Currency)
        } else if ( stype == AutoCompleteType.PACKINGTEMPLATE ){
            (holder as PackingListTemplateViewHolder).bind(item as PackingListTemplateName)
        }
    }

    override fun getItemCount(): Int {
        return items.size
    }

    inner class AirportViewHolder(private val binder: RowAutocompleteAirportBinding) :
        RecyclerView.ViewHolder(binder.root){
        fun bind(item: AirportInfo) {
            binder.txtAutocompleteAirportIata.text = item.iata
            binder.txtAutocompleteAirportTitle.text = item.title
            binder.txtAutocompleteAirportCity.text = item.city.cityTitle()
            // The listener is read when the tap happens, not when the row is bound.
            binder.root.setOnClickListener { listener.itemSelected(item) }
        }

    }
    inner class AirlineViewHolder(private val binder: RowAutocompleteAirlineBinding) :
        RecyclerView.ViewHolder(binder.root){
        fun bind(item: AirlineInfo) {
            // The logo URL is built from the IATA code. For example, "XA" gives a URL ending in
            // "/128/XA.png".
            val url = "https://images.kiwi.com/airlines/128/" + item.iata + ".png"
            Glide.with(binder.root.context).load(url).into(binder.imgLogo)
            // For example, title "Example Air" with iata "XA" shows "Example Air (XA)".
            binder.txtAirlineName.text= String.format( "%s (%s)", item.title, item.iata)
            binder.root.setOnClickListener { listener.itemSelected(item) }
        }

    }
    inner class CityViewHolder(private val binder: RowAutocompleteCityBinding):
            RecyclerView.ViewHolder( binder.root ){
        fun bind(item: City){
            binder.txtAutocompleteCityTitle.text = item.city
            binder.txtAutocompleteCitySubtitle.text = item.cityTitle()
            // A recycled row drops the flag it showed, for a city with no flag of its own.
            Glide.with(binder.root.context).clear(binder.autocompleteCityLogo)
            // An empty countryCode skips the lookup and leaves the image cleared.
            if( item.countryCode != "") {
                // For example, countryCode "ES" becomes the resource name "flag_es".
                val dr = "flag_" + item.countryCode.lowercase(Locale.getDefault())
                // getIdentifier returns 0 when no mipmap of that name exists. In that case the
                // image stays cleared, with no placeholder.
                val id = itemView.context.resources.getIdentifier(
                    dr,
                    "mipmap",
                    itemView.context.packageName
                )
                if (id != 0) Glide.with(binder.root.context).load(id).into(binder.autocompleteCityLogo)
            }
            binder.root.setOnClickListener { listener.itemSelected(item) }
        }
    }

    inner class CurrencyViewHolder(private val binder: RowAutocompleteCurrencyBinding) :
        RecyclerView.ViewHolder(binder.root){
        fun bind(item: Currency) {
            // A recycled row drops the flag it showed, for a currency with no flag_icon.
            Glide.with(binder.root.context).clear(binder.autocompleteCurFlag)
            // Unlike the city row, flag_icon is used as given without lowercasing. A name with no
            // matching mipmap falls back to flag_dummy.
            if( item.flag_icon != "" ) {
                val dr = "flag_" + item.flag_icon
                val id = binder.root.context.resources.getIdentifier(
                    dr,
                    "mipmap",
                    itemView.context.packageName
                )
                if (id != 0) Glide.with(binder.root.context).load(id).into(binder.autocompleteCurFlag)
                else Glide.with(binder.root.context).load(R.mipmap.flag_dummy).into(binder.autocompleteCurFlag)
            }
            // For example, code "EUR" with title "Euro" shows "EUR (Euro)".
            binder.autocompleteCurName.text = String.format( "%s (%s)", item.code, item.title)
            binder.root.setOnClickListener { listener.itemSelected(item) }
        }

    }
    inner class PackingListTemplateViewHolder(private val binder: RowAutocompletePackingtemplateBinding):
        RecyclerView.ViewHolder( binder.root ){
        fun bind(item: PackingListTemplateName){
            binder.autocompleteTemplateName.text = item.title
            binder.root.setOnClickListener { listener.itemSelected(item) }
        }
    }


}
