/*
 * Holds one therapy record as sixteen nullable strings and flattens it into an Android Parcel. A
 * Parcel is read back in sequence with no field names, so the secondary constructor and
 * writeToParcel must handle the fields in the same order. CREATOR is the hook the framework calls
 * to rebuild instances.
 */
package com.velredor.app.data.model

import android.os.Parcel
import android.os.Parcelable

data class Therapy(
    val id: String?,
    val firstname: String?,
    val owner: String?,
    val status: String?,
    val es_cycle: String?,
    val name: String?,
    val category_id: String?,
    val drug: String?,
    val dose: String?,
    val route: String?,
    val frequency: String?,
    val start_date: String?,
    val days_duration: String?,
    val cost: String?,
    val notes: String?,
    val created: String?
) : Parcelable {
    /**
     * Reads the strings in declaration order; changing a field here without mirroring
     * writeToParcel shifts every later value into the wrong property.
     */
    constructor(source: Parcel) : this(
        source.readString(),
        source.readString(),
        source.readString(),
        source.readString(),
        source.readString(),
        source.readString(),
        source.readString(),
        source.readString(),
        source.readString(),
        source.readString(),
        source.readString(),
        source.readString(),
        source.readString(),
        source.readString(),
        source.readString(),
        source.readString()
    )

    /**
     * Returns 0 because no file descriptors are written.
     */
    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        with(dest) {
            writeString(id)
            writeString(firstname)
            writeString(owner)
            writeString(status)
            writeString(es_cycle)
            writeString(name)
            writeString(category_id)
            writeString(drug)
            writeString(dose)
            writeString(route)
            writeString(frequency)
            writeString(start_date)
            writeString(days_duration)
            writeString(cost)
            writeString(notes)
            writeString(created)
        }
    }

    companion object {
        /**
         * JvmField exposes CREATOR as a static field, which the Parcelable machinery looks up by
         * that exact name.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<Therapy> = object : Parcelable.Creator<Therapy> {
            override fun createFromParcel(source: Parcel): Therapy = Therapy(source)
            override fun newArray(size: Int): Array<Therapy?> = arrayOfNulls(size)
        }
    }
}
