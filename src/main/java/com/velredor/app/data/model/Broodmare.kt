/*
 * Holds one broodmare record as seventeen nullable string fields and lets it travel through an
 * Android Parcel. writeToParcel writes the fields in declaration order, and the Parcel
 * constructor, reached through CREATOR.createFromParcel, reads them back in that same order, so
 * the two lists must always change together.
 */
package com.velredor.app.data.model

import android.os.Parcel
import android.os.Parcelable

data class Broodmare(
    val id: String?,
    val owner: String?,
    val team_id: String?,
    var breeder: String?,
    var firstname: String?,
    var name: String?,
    var birth_year: String?,
    var race: String?,
    var attitude: String?,
    var mantle: String?,
    var document: String?,
    var pregnancies: String?,
    var body_condition_score: String?,
    var notes: String?,
    var reproductive_status: String?,
    var photo: String?,
    var created: String?
) : Parcelable {

    /**
     * Reads positionally: each readString fills the next primary-constructor parameter, so an
     * added or reordered field that is not mirrored in writeToParcel shifts values into the wrong
     * properties.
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
        parcel.readString()
    )

    /**
     * flags is not consulted; every field is written even when null, since writeString records
     * null and the matching readString returns null.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(owner)
        parcel.writeString(team_id)
        parcel.writeString(breeder)
        parcel.writeString(firstname)
        parcel.writeString(name)
        parcel.writeString(birth_year)
        parcel.writeString(race)
        parcel.writeString(attitude)
        parcel.writeString(mantle)
        parcel.writeString(document)
        parcel.writeString(pregnancies)
        parcel.writeString(body_condition_score)
        parcel.writeString(notes)
        parcel.writeString(reproductive_status)
        parcel.writeString(photo)
        parcel.writeString(created)
    }

    /**
     * Zero declares that the parcel holds no file descriptors, which fits a record of plain
     * strings.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * The name CREATOR lets the Android framework find this factory when unparceling; newArray
     * returns an array of the requested size with every slot null.
     */
    companion object CREATOR : Parcelable.Creator<Broodmare> {
        override fun createFromParcel(parcel: Parcel): Broodmare {
            return Broodmare(parcel)
        }

        override fun newArray(size: Int): Array<Broodmare?> {
            return arrayOfNulls(size)
        }
    }

}
