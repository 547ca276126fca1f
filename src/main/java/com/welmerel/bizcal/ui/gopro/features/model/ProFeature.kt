/*
 * Describes one pro feature: string resource ids for its title and description, a Kindle Fire
 * availability flag, and a function that returns its feature group. The group is only produced
 * when getProFeatureGroup calls that function. It can be sent as a Parcel by writing the function
 * as a Serializable and reading the fields back in the same order.
 */
package com.welmerel.bizcal.ui.gopro.features.model

import android.content.Context
import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.StringRes
import com.welmerel.bizcal.ui.gopro.featuregroups.model.ProFeatureGroupNEW
import java.io.Serializable

class ProFeature(
    @param:StringRes val title: Int,
    @param:StringRes val description: Int,
    val availableOnKindleFire: Boolean = true,
    private val returnProFeatureGroup: () -> ProFeatureGroupNEW
) : Parcelable {

    /**
     * Returns "" when the resource id is 0 or no context is given.
     */
    fun getTitle(context: Context?) = if (title != 0 && context != null) context.getString(title) ?: "" else ""
    fun getDescription(context: Context?) = if (description != 0 && context != null) context.getString(description) ?: "" else ""

    fun getProFeatureGroup(): ProFeatureGroupNEW = returnProFeatureGroup()

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(title)
        parcel.writeInt(description)
        parcel.writeInt(if (availableOnKindleFire) 1 else 0)
        // The cast throws ClassCastException if the supplied function isn't Serializable.
        parcel.writeSerializable(returnProFeatureGroup as Serializable)
    }

    override fun describeContents() = 0

    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (other !is ProFeature) {
            return false
        }
        if (title != other.title) {
            return false
        }
        if (description != other.description) {
            return false
        }
        if (availableOnKindleFire != other.availableOnKindleFire) {
            return false
        }
        // The group functions are compared with their own equals, so features built with different
        // function instances count as unequal.
        if (returnProFeatureGroup != other.returnProFeatureGroup) {
            return false
        }
        return true
    }

    override fun hashCode(): Int {
        var result = title.hashCode()
        result = 31 * result + description.hashCode()
        result = 31 * result + availableOnKindleFire.hashCode()
        result = 31 * result + returnProFeatureGroup.hashCode()
        return result
    }

    override fun toString(): String {
        return "ProFeature(title=$title, description=$description, availableOnKindleFire=$availableOnKindleFire, returnProFeatureGroup=$returnProFeatureGroup)"
    }

    companion object CREATOR : Parcelable.Creator<ProFeature> {
        @Suppress("UNCHECKED_CAST")
        override fun createFromParcel(parcel: Parcel) = ProFeature(
            parcel.readInt(),
            parcel.readInt(),
            parcel.readInt() != 0,
            parcel.readSerializable() as () -> ProFeatureGroupNEW
        )

        override fun newArray(size: Int) = Array<ProFeature?>(size) { null }
    }
}
