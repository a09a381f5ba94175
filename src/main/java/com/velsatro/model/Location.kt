/*
 * A Parcelable holder for four nullable Int bounds (top, left, width, height). Each starts at 0
 * and is written and read in that fixed order.
 */
package com.velsatro.model

import android.os.Parcel
import android.os.Parcelable

class Location() : Parcelable {

    private var top: Int? = 0
    private var left: Int? = 0
    private var width: Int? = 0
    private var height: Int? = 0

    constructor(parcel: Parcel) : this() {
        // Reads must follow the write order in writeToParcel. readValue carries nulls, and as?
        // turns a non-Int value into null instead of throwing.
        top = parcel.readValue(Int::class.java.classLoader) as? Int
        left = parcel.readValue(Int::class.java.classLoader) as? Int
        width = parcel.readValue(Int::class.java.classLoader) as? Int
        height = parcel.readValue(Int::class.java.classLoader) as? Int
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeValue(top)
        parcel.writeValue(left)
        parcel.writeValue(width)
        parcel.writeValue(height)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Android finds this companion through the CREATOR field to rebuild instances from a Parcel.
     */
    companion object CREATOR : Parcelable.Creator<Location> {
        override fun createFromParcel(parcel: Parcel): Location {
            return Location(parcel)
        }

        override fun newArray(size: Int): Array<Location?> {
            return arrayOfNulls(size)
        }
    }

}
