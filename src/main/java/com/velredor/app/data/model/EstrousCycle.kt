/*
 * Holds one broodmare estrous cycle record, read from JSON by Gson and passed between Android
 * components as a Parcelable. writeToParcel writes the eleven strings in declaration order, then a
 * 0/1 flag and, for 1, the nested Stallion. The Parcel constructor reads them back in that same
 * order, so adding or reordering a field means changing both.
 */
package com.velredor.app.data.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

/**
 * data class captures information for an estrous cycle of a broodmare
 */
data class EstrousCycle(
    val id : String?,
    val name: String?,
    val broodmare: String?,
    val open_date: String?,
    @SerializedName("closed_date")
    val close_date: String?,
    var status: String?,
    var insemination: String?,
    var diagnosis: String?,
    var stallion: String?,
    var pregnant: String?,
    var notes: String?,
    @SerializedName("stallion_match")
    val stallion_match: Stallion?
): Parcelable {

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
        // a leading 0/1 flag marks whether a stallion match follows
        if (parcel.readInt() == 0) null else Stallion.CREATOR.createFromParcel(parcel)
    ) {
    }

    /**
     * Only the exact string "1" counts as pregnant; null, "0" or any other text gives false.
     */
    fun isPregnant() : Boolean {
        return pregnant == "1"
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString (id)
        dest.writeString (name)
        dest.writeString (broodmare)
        dest.writeString (open_date)
        dest.writeString (close_date)
        dest.writeString (status)
        dest.writeString (insemination)
        dest.writeString (diagnosis)
        dest.writeString (stallion)
        dest.writeString (pregnant)
        dest.writeString (notes)
        // The flag lets the reader tell an absent match from Stallion data before it calls
        // Stallion.CREATOR.
        if (stallion_match == null) {
            dest.writeInt (0)
        } else{
            dest.writeInt (1)
            stallion_match.writeToParcel (dest, flags)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * It is named CREATOR so that Android's Parcelable lookup can find it.
     */
    companion object CREATOR : Parcelable.Creator<EstrousCycle> {
        override fun createFromParcel(parcel: Parcel): EstrousCycle {
            return EstrousCycle(parcel)
        }

        override fun newArray(size: Int): Array<EstrousCycle?> {
            return arrayOfNulls(size)
        }
    }


}
