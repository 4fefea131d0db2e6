/*
 * Models one visit of a pregnancy cycle. It is read from the records of a PrVisitResponse page and
 * sent as the body of pr_visit add and update. Parcelable lets it travel in extras and fragment
 * arguments. The Parcel constructor reads the nine strings purely by position, so it and
 * writeToParcel must list the fields in the same order.
 */
package com.velredor.app.data.model

import android.os.Parcel
import android.os.Parcelable

data class PrVisit(
    val id: String?,
    val pregnancy_cycle: String?,
    var date: String?,
    var ovary_left: String?,
    var ovary_right: String?,
    var placenta_unity: String?,
    var fetus: String?,
    var next_visit: String?,
    var created: String? = null
) : Parcelable {
    /**
     * Reads fields in the order writeToParcel writes them.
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
        parcel.readString()
    )

    /**
     * readString returns null for a null that was written, so a new visit with no id keeps its
     * null id through the round trip. A new field must be added here and in the Parcel constructor
     * at the same position.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(pregnancy_cycle)
        parcel.writeString(date)
        parcel.writeString(ovary_left)
        parcel.writeString(ovary_right)
        parcel.writeString(placenta_unity)
        parcel.writeString(fetus)
        parcel.writeString(next_visit)
        parcel.writeString(created)
    }

    /**
     * Zero, because only strings are written and none of them is a file descriptor.
     */
    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<PrVisit> {
        override fun createFromParcel(parcel: Parcel): PrVisit {
            return PrVisit(parcel)
        }

        override fun newArray(size: Int): Array<PrVisit?> {
            return arrayOfNulls(size)
        }
    }
}
