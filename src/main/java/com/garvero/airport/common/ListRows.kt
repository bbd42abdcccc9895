package com.garvero.airport.common

import android.view.View
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import com.garvero.airport.databinding.FragmentListBinding
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Runs load off the main thread, then lists its rows in binding, or shows emptyText when there
 * are none or the load failed. onClick gets the tapped row's position.
 */
fun Fragment.loadRows(binding: FragmentListBinding, emptyText: Int, onClick: ((Int) -> Unit)? = null, load: () -> List<Pair<String, String>>) {
    binding.listProgress.visibility = View.VISIBLE
    binding.listEmpty.visibility = View.GONE
    GlobalScope.launch(Dispatchers.Default) {
        val rows = try {
            load()
        } catch (e: Exception) {
            logd("loadRows: $e")
            emptyList()
        }
        withContext(Dispatchers.Main) {
            if (view == null) return@withContext
            binding.listProgress.visibility = View.GONE
            binding.listEmpty.setText(emptyText)
            binding.listEmpty.visibility = if (rows.isEmpty()) View.VISIBLE else View.GONE
            binding.listRecycler.layoutManager = LinearLayoutManager(requireContext())
            binding.listRecycler.adapter = TwoLineAdapter(rows, onClick)
        }
    }
}
