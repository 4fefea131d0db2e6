/*
 * Holds one pregnancy-cycle record as eighteen nullable strings, dates and done flags included,
 * and lets Android pass it between components as a Parcelable. Gson's SerializedName maps the JSON
 * key closed_date onto close_date. writeToParcel writes the fields in declaration order, the
 * secondary constructor reads them back in that same order, and CREATOR calls that constructor to
 * rebuild an instance.
 */
package com.velredor.app.data.model

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

data class PregnancyCycle(
	val id: String?,
	val name: String?,
	val broodmare: String?,
	val estrous_cycle: String?,
	var ovulation_date: String?,
	var diagnosis_date: String?,
	var ehv_vaccination_date_1: String?,
	var ehv_vaccination_date_2: String?,
	var ehv_vaccination_date_3: String?,
	var ehv_vaccination_1_done: String?,
	var ehv_vaccination_2_done: String?,
	var ehv_vaccination_3_done: String?,
	var birth_preview_date: String?,
	var notes: String?,
	var status: String?,
	var open_date: String?,
	@SerializedName("closed_date")
	var close_date: String?,
	var birth_date: String?

) : Parcelable {

	/**
	 * Values are read by position, so adding, removing or reordering a field here without the same
	 * change in writeToParcel shifts every later value into the wrong property.
	 */
	constructor(parcel: Parcel) : this(
		parcel.readString(),
		parcel.readString(),
		parcel.readString(),
		parcel.readString(),
		parcel.readString(),
		parcel.readString(),
		parcel.readString(),
		parcel.readString(),
		parcel.readString(),
		parcel.readString(),
		parcel.readString(),
		parcel.readString(),
		parcel.readString(),
		parcel.readString(),
		parcel.readString(),
		parcel.readString(),
		parcel.readString(),
		parcel.readString()
	)

	/**
	 * flags goes unused because only plain strings are written.
	 */
	override fun writeToParcel(parcel: Parcel, flags: Int) {
		parcel.writeString(id)
		parcel.writeString(name)
		parcel.writeString(broodmare)
		parcel.writeString(estrous_cycle)
		parcel.writeString(ovulation_date)
		parcel.writeString(diagnosis_date)
		parcel.writeString(ehv_vaccination_date_1)
		parcel.writeString(ehv_vaccination_date_2)
		parcel.writeString(ehv_vaccination_date_3)
		parcel.writeString(ehv_vaccination_1_done)
		parcel.writeString(ehv_vaccination_2_done)
		parcel.writeString(ehv_vaccination_3_done)
		parcel.writeString(birth_preview_date)
		parcel.writeString(notes)
		parcel.writeString(status)
		parcel.writeString(open_date)
		parcel.writeString(close_date)
		parcel.writeString(birth_date)
	}

	/**
	 * Zero means the parcel carries no file descriptors.
	 */
	override fun describeContents(): Int {
		return 0
	}

	companion object CREATOR : Parcelable.Creator<PregnancyCycle> {
		override fun createFromParcel(parcel: Parcel): PregnancyCycle {
			return PregnancyCycle(parcel)
		}

		/**
		 * Returns an all-null array that the framework fills when unparceling arrays of cycles.
		 */
		override fun newArray(size: Int): Array<PregnancyCycle?> {
			return arrayOfNulls(size)
		}
	}
}
