/*
 * Carries a breeder record of sixteen nullable string fields that can be passed between Android
 * components as a Parcelable. writeToParcel writes the fields in constructor order, and
 * Creator.createFromParcel reads them back positionally into the same constructor. The two
 * sequences must stay aligned: adding, removing or reordering a field in one without the other
 * shifts every later value into the wrong property.
 */
package com.velredor.app.data.model

import android.os.Parcel
import android.os.Parcelable

data class Breeder(
    var id: String?,
    var firstname: String?,
    var owner: String?,
    var team_id: String?,
    val name: String?,
    val address: String?,
    val postal_code: String?,
    val city: String?,
    val country: String?,
    val phone: String?,
    val email: String?,
    val vatid: String?,
    val contact_name: String?,
    val contact_phone: String?,
    val contact_email: String?,
    val created: String?
) : Parcelable {
    companion object {
        /**
         * JvmField exposes CREATOR as a public static field, which is where the Android framework
         * looks for the creator when unparcelling.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<Breeder> = Creator()
    }

    /**
     * Zero because the parcel holds only strings and no file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * writeString accepts null, so absent fields round-trip as null through readString.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(firstname)
        parcel.writeString(owner)
        parcel.writeString(team_id)
        parcel.writeString(name)
        parcel.writeString(address)
        parcel.writeString(postal_code)
        parcel.writeString(city)
        parcel.writeString(country)
        parcel.writeString(phone)
        parcel.writeString(email)
        parcel.writeString(vatid)
        parcel.writeString(contact_name)
        parcel.writeString(contact_phone)
        parcel.writeString(contact_email)
        parcel.writeString(created)
    }

    class Creator : Parcelable.Creator<Breeder> {
        override fun createFromParcel(parcel: Parcel): Breeder {
            return Breeder(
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
        }

        /**
         * Returns an array of size i filled with nulls, which the framework uses when unparcelling
         * typed Breeder arrays.
         */
        override fun newArray(i: Int): Array<Breeder?> {
            return arrayOfNulls(i)
        }
    }
}
