/*
 * Holds one treatment given during an estrous cycle, optionally tied to a visit through ecVisitId.
 * It is sent as the body of treatment add and update, and it is parceled between screens. Gson
 * uses the SerializedName to write and read ecVisitId under the JSON key ec_visit, so the Kotlin
 * name can differ from the wire name. Parceling ignores that key and works by position only.
 */
package com.velredor.app.data.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class Treatment(
    val id: String?,
    val owner: String?,
    val doses: String?,
    val name: String?,
    val es_cycle: String?,
    @SerializedName("ec_visit")
    val ecVisitId: String?,
    val notes: String?,
    val cost: String?,
    val created: String?
) : Parcelable {
    /**
     * Reads fields in the order writeToParcel writes them; EcVisit relies on both when it parcels
     * its treatments.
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
     * Nine strings, written in the same order the Parcel constructor reads them. Reordering one
     * line here without changing the constructor shifts every later value into the wrong field.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(owner)
        parcel.writeString(doses)
        parcel.writeString(name)
        parcel.writeString(es_cycle)
        parcel.writeString(ecVisitId)
        parcel.writeString(notes)
        parcel.writeString(cost)
        parcel.writeString(created)
    }

    /**
     * Zero, since only strings go into the parcel and none of them is a file descriptor.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * The CREATOR companion is what Android looks up to rebuild a Treatment, including each item
     * of a parceled list of treatments.
     */
    companion object CREATOR : Parcelable.Creator<Treatment> {
        override fun createFromParcel(parcel: Parcel): Treatment {
            return Treatment(parcel)
        }

        override fun newArray(size: Int): Array<Treatment?> {
            return arrayOfNulls(size)
        }
    }
}
