/*
 * Stallion keeps seventeen nullable string fields, including numeric-looking ones such as
 * birth_year and the dose counts, and implements Parcelable by hand. writeToParcel writes every
 * field in declaration order, and Creator.createFromParcel reads them back by position straight
 * into the constructor.
 */
package com.velredor.app.data.model

import android.os.Parcel
import android.os.Parcelable

data class Stallion (
    var id: String?,
    var firstname: String?,
    val owner: String?,
    val team_id: String?,
    var name: String?,
    var birth_year: String?,
    var race: String?,
    var mantle: String?,
    var semen_type: String?,
    var available_semen_doses: String?,
    var used_semen_doses: String?,
    var document: String?,
    var agent_name: String?,
    var agent_phone: String?,
    var agent_email: String?,
    var photo: String?,
    var created: String?
) : Parcelable {

    /**
     * Zero means the parcel carries no file descriptors, since every field is a plain string.
     */
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        // This order must match the constructor order read back in createFromParcel; reordering or
        // adding a field on one side only shifts every later value.
        out.writeString(id)
        out.writeString(firstname)
        out.writeString(owner)
        out.writeString(team_id)
        out.writeString(name)
        out.writeString(birth_year)
        out.writeString(race)
        out.writeString(mantle)
        out.writeString(semen_type)
        out.writeString(available_semen_doses)
        out.writeString(used_semen_doses)
        out.writeString(document)
        out.writeString(agent_name)
        out.writeString(agent_phone)
        out.writeString(agent_email)
        out.writeString(photo)
        out.writeString(created)
    }

    class Creator : Parcelable.Creator<Stallion> {
        override fun createFromParcel(parcel: Parcel): Stallion {
            // Each readString fills the next constructor parameter in order, and a null written
            // earlier comes back as null.
            return Stallion(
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
                parcel.readString())
        }

        override fun newArray(size: Int): Array<Stallion?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        /**
         * JvmField exposes CREATOR as a static field, which the Android framework looks up by
         * reflection when unparcelling.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<Stallion> = Creator()
    }
}
