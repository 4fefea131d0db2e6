/*
 * Holds one visit record as thirteen nullable string fields plus an optional list of Treatment,
 * and lets it travel through an Android Parcel. writeToParcel writes the strings in declaration
 * order, then the list as a presence flag, an element count and the elements, each written by
 * Treatment itself. The Parcel constructor reads the same sequence back, rebuilding each element
 * through Treatment.CREATOR. getTreatmentName gives callers a single treatment label.
 */
package com.velredor.app.data.model

import android.os.Parcel
import android.os.Parcelable

data class EcVisit(
    val id: String?,
    var status: String?,
    val estrous_cycle: String?,
    var date: String?,
    var ovary_left: String?,
    var ovary_right: String?,
    var uterus_edema: String?,
    var uterus_state: String?,
    var cervix_state: String?,
    var insemination: String?,
    var tests: String?,
    var next_visit: String?,
    var created: String?,
    var treatments: List<Treatment>?
) : Parcelable {
    /**
     * The thirteen string reads must match the first thirteen writes exactly, and each Treatment
     * read must consume exactly what Treatment.writeToParcel wrote, or every later element reads
     * misaligned data.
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
        // presence flag, then element count, then the elements
        parcel.readInt().let { if (it == 0) null else ArrayList<Treatment>().apply { repeat(parcel.readInt()) { add(Treatment.CREATOR.createFromParcel(parcel)) } } }
    )

    /**
     * Returns the first treatment's name, or an empty string when the list is null, is empty, or
     * that first name is null.
     */
    fun getTreatmentName(): String {
        return treatments?.firstOrNull()?.name ?: ""
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(status)
        parcel.writeString(estrous_cycle)
        parcel.writeString(date)
        parcel.writeString(ovary_left)
        parcel.writeString(ovary_right)
        parcel.writeString(uterus_edema)
        parcel.writeString(uterus_state)
        parcel.writeString(cervix_state)
        parcel.writeString(insemination)
        parcel.writeString(tests)
        parcel.writeString(next_visit)
        parcel.writeString(created)
        // A null list writes just 0, while a non-null list writes 1, its size, then each element;
        // an empty list therefore writes 1 and 0 and reads back as an empty list rather than null.
        treatments.let { treatmentList ->
            if (treatmentList == null) {
                parcel.writeInt(0)
            } else {
                parcel.writeInt(1)
                parcel.writeInt(treatmentList.size)
                for (treatment in treatmentList)
                    // The caller's flags are passed through unchanged to each element.
                    treatment.writeToParcel(parcel, flags)
            }
        }
    }

    /**
     * Zero declares that the parcel holds no file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * The name CREATOR lets the framework unparcel EcVisit; newArray returns an array with every
     * slot null.
     */
    companion object CREATOR : Parcelable.Creator<EcVisit> {
        override fun createFromParcel(parcel: Parcel): EcVisit {
            return EcVisit(parcel)
        }

        override fun newArray(size: Int): Array<EcVisit?> {
            return arrayOfNulls(size)
        }
    }
}
