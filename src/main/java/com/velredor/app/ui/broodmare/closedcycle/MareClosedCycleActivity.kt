/*
 * Lists one mare's closed estrous cycles for a year the user picks. The full cycle list and the
 * mare come in as intent extras when the screen opens. Confirming a year in the picker dialog
 * stores it, updates the year field and heading, and refilters into filteredClosedCycles, which
 * the adapter then shows. A tapped row is looked up by position in that same filtered list and
 * opened in MarePastVisitCycleActivity along with the mare.
 */
package com.velredor.app.ui.broodmare.closedcycle

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.NumberPicker
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.velredor.app.R
import com.velredor.app.adapter.ClosedCycleRecyclerAdapter
import com.velredor.app.adapter.OnClosedCycleItemClickListener
import com.velredor.app.data.model.Broodmare
import com.velredor.app.data.model.EstrousCycle
import com.velredor.app.ui.BaseActivity
import com.google.android.material.textfield.TextInputEditText

import java.util.Calendar

class MareClosedCycleActivity : BaseActivity(), OnClosedCycleItemClickListener {

    private lateinit var adapter: ClosedCycleRecyclerAdapter
    /**
     * Full list from the intent; it is never changed here, and every filter pass reads it again.
     */
    private lateinit var estrousCycles: ArrayList<EstrousCycle>

    /**
     * Last filter result. Adapter positions index into it, so onClick must read this list and not
     * estrousCycles.
     */
    private var filteredClosedCycles = ArrayList<EstrousCycle>()
    /**
     * Stays 0 until a year is confirmed in the dialog.
     */
    private var year: Int = 0
    private var broodmare: Broodmare? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_mare_closed_cycle)

        // The cycle list extra is required, because the !! throws if it is absent, while the mare
        // extra may be null.
        estrousCycles = intent.extras?.getParcelableArrayList<EstrousCycle>("estrous_cycle")!!
        broodmare = intent.extras?.getParcelable<Broodmare>("broodmare")
        initOnClick()
        initView()
    }

    private fun initView() {
        findViewById<TextView>(R.id.txtTitle).text =
            getString(R.string.closed_cycles) + " - " + broodmare?.name

        adapter = ClosedCycleRecyclerAdapter(this)
        findViewById<RecyclerView>(R.id.recycler_closed_cycle).layoutManager =
            LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.recycler_closed_cycle).setHasFixedSize(true)
        findViewById<RecyclerView>(R.id.recycler_closed_cycle).adapter = adapter

        // Until a year is picked, this heading ends with the initial 0.
        findViewById<TextView>(R.id.tv_year_selected).text =
            getString(R.string.closed_cycles) + " - " + broodmare?.name + " - " + year
    }

    private fun initOnClick() {
        findViewById<TextInputEditText>(R.id.et_year).setOnClickListener { showDateDialog() }

        findViewById<ImageView>(R.id.iv_back).setOnClickListener { finish() }
    }

    /**
     * A non-empty result replaces the adapter data; an empty one clears the adapter and shows a
     * toast instead.
     */
    private fun getClosedCycles() {
        filteredClosedCycles = getFilteredCycles()
        if (filteredClosedCycles.size > 0) {
            adapter.setData(filteredClosedCycles)
            adapter.notifyDataSetChanged()
        } else {
            adapter.clearData()
            showToastMessage(getString(R.string.no_cycle_found))
        }
    }

    private fun showDateDialog() {
        val dialogView = layoutInflater.inflate(R.layout.custom_date_picker, null)
        val datePicker = dialogView.findViewById<NumberPicker>(R.id.datePicker)
        // The allowed range is 1970 through the current year, and the picker starts on the current
        // year.
        datePicker.maxValue = Calendar.getInstance().get(Calendar.YEAR)
        datePicker.minValue = 1970
        datePicker.value = Calendar.getInstance().get(Calendar.YEAR)

        val alertDialogBuilder = AlertDialog.Builder(this)
        alertDialogBuilder.setView(dialogView)
        alertDialogBuilder.setTitle(R.string.select_year)
        // OK stores the year, mirrors it into the field and the heading, then refilters; Cancel
        // leaves both the year and the list as they were.
        alertDialogBuilder.setPositiveButton(R.string.ok) { dialog, _ ->
            year = datePicker.value
            findViewById<TextInputEditText>(R.id.et_year).setText(year.toString())
            findViewById<TextView>(R.id.tv_year_selected).text =
                getString(R.string.closed_cycles) + " - " + broodmare?.name + " - " + year
            getClosedCycles()
        }
            .setNegativeButton(
                R.string.cancel
            ) { dialog, _ -> dialog.dismiss() }
        alertDialogBuilder.show()
    }

    private fun openPastVisitActivity(esCycle: EstrousCycle, broodmare: Broodmare?) {
        val intent = Intent(this, MarePastVisitCycleActivity::class.java)
        intent.putExtra("estrous_cycle", esCycle)
        intent.putExtra("broodmare", broodmare)
        startActivity(intent)
    }

    /**
     * Keeps only cycles whose status is exactly "close" and whose date year equals year. The first
     * non-null of diagnosis, close_date and open_date is used, even if it yields no year. For
     * example, a null diagnosis with a close_date of "2021-05-03" gives 2021.
     */
    private fun getFilteredCycles(): ArrayList<EstrousCycle> {
        val result = ArrayList<EstrousCycle>()
        for (cycle in estrousCycles) {
            if (cycle.status != "close") continue

            val date = cycle.diagnosis
                ?: cycle.close_date
                ?: cycle.open_date

            val cycleYear = date?.let { extractYear(it) }

            if (cycleYear != null && cycleYear == year)
                result.add(cycle)
        }
        return result
    }
    /**
     * For example, " 2019-04-01 " gives 2019, "0000-01-01" gives null, "20a1-…" gives null through
     * toIntOrNull, and "99" gives null because it is shorter than 4 characters.
     */
    private fun extractYear(raw: String): Int? {
        // Ignore les dates commençant par "0000"
        val trimmed = raw.trim()
        if (trimmed.startsWith("0000")) return null
        // On prend juste les 4 premiers caractères comme année
        return if (trimmed.length >= 4) trimmed.take(4).toIntOrNull() else null
    }

    override fun onClick(view: View, position: Int) {
        // Ignores positions outside the current filtered list, such as a click that arrives after
        // a refilter.
        if (position in 0 until filteredClosedCycles.size) {
            val currentItem = filteredClosedCycles[position]
            openPastVisitActivity(currentItem, broodmare)
        }
    }
}
