/*
 * Shows saved packing lists and a form that creates one from a template chosen in
 * AutocompleteActivity. The template's title is looked up in the packing_templates array, and the
 * same index in packing_template_items names the string array whose items are copied. save writes
 * the list through DatabaseHandler and reload rebuilds the adapter from the database; reload runs
 * when the view is created and after each save. shouldOpenNewList, set before the view is created,
 * shows the form once.
 */
package com.garvero.airport.traveltools.packinglist

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import com.garvero.airport.R
import com.garvero.airport.activities.AutocompleteActivity
import com.garvero.airport.common.AutoCompleteType
import com.garvero.airport.common.TwoLineAdapter
import com.garvero.airport.database.DatabaseHandler
import com.garvero.airport.databinding.FragmentPackingListHomeBinding

/** The saved packing lists with their items; a new list copies the items of a picked template. */
class PackingListHome : Fragment() {

    var shouldOpenNewList = false
    private lateinit var binding: FragmentPackingListHomeBinding
    private lateinit var db: DatabaseHandler
    /**
     * The chosen template's title; "" means none chosen.
     */
    private var template = ""

    private val pickTemplate = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            template = result.data?.getStringExtra("title") ?: ""
            binding.packingTemplate.text = template
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = FragmentPackingListHomeBinding.inflate(inflater, container, false)
        db = DatabaseHandler(requireContext())
        binding.packingLists.layoutManager = LinearLayoutManager(requireContext())
        binding.packingNew.setOnClickListener { binding.packingForm.visibility = View.VISIBLE }
        binding.packingTemplate.setOnClickListener {
            pickTemplate.launch(Intent(activity, AutocompleteActivity::class.java).putExtra("type", AutoCompleteType.PACKINGTEMPLATE))
        }
        binding.packingSave.setOnClickListener { save() }
        if (shouldOpenNewList) {
            shouldOpenNewList = false
            binding.packingForm.visibility = View.VISIBLE
        }
        reload()
        return binding.root
    }

    private fun save() {
        val name = binding.packingName.text.toString().trim()
        // indexOf gives -1 for an empty or unknown title, and save then does nothing.
        val index = resources.getStringArray(R.array.packing_templates).indexOf(template)
        if (name == "" || index < 0) return
        // Each entry of this typed array references a string array, so its positions must match
        // packing_templates.
        val templates = resources.obtainTypedArray(R.array.packing_template_items)
        val items = resources.getStringArray(templates.getResourceId(index, 0))
        // The TypedArray is recycled once the resource id has been read.
        templates.recycle()
        db.addPackingList(name, items.toList())
        binding.packingForm.visibility = View.GONE
        reload()
    }

    private fun reload() {
        // Each list becomes a row of its name and its items joined by ", ", so a list of Towel and
        // Sunscreen shows "Towel, Sunscreen". A list with no items has an empty subtitle and shows
        // as a section header.
        binding.packingLists.adapter = TwoLineAdapter(db.getPackingLists().map { Pair(it.first, it.second.joinToString(", ")) })
    }

    companion object {
        @JvmStatic
        fun newInstance() = PackingListHome()
    }
}
