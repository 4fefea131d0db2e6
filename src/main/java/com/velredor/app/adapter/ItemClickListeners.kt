/*
 * Declares the callbacks that each table's adapter calls when a row or one of its buttons is
 * tapped. There is one interface per table, each with a plain row click plus the buttons that
 * table shows: edit, cancel or delete, AI, or therapy. The screen implements the interface and
 * receives the tapped view with the row's list index.
 */
package com.velredor.app.adapter

import android.view.View

/**
 * Row callbacks of the table adapters; each position is an index into the list, the header
 * already skipped.
 */
interface OnClosedCycleItemClickListener {
    fun onClick(view: View, position: Int)
}

interface OnVisitCycleItemClickListener {
    fun onClick(view: View, position: Int)
    fun onEditClicked(view: View, position: Int)
    fun onCancelClicked(view: View, position: Int)
    fun onAiClicked(view: View, position: Int)
}

interface OnPastClosedVisitItemClickListener {
    fun onClick(view: View, position: Int)
    fun onAiClicked(view: View, position: Int)
    fun onTherapyClicked(view: View, position: Int)
}

interface PrVisitItemClickListener {
    fun onClick(view: View, position: Int)
    fun onEdit(view: View, position: Int)
    fun onDelete(view: View, position: Int)
}

interface OnTreatmentItemClickListener {
    fun onClick(view: View, position: Int)
    fun onDeleteClick(view: View, position: Int)
    fun onEditClick(view: View, position: Int)
}
