/*
 * Holds metadata for one cloud-storage file or folder and works on its path, which uses the token
 * "|noos-sep|" as the separator. Parent and child helpers build new instances by cutting or
 * extending that path. Equality and hashing use only the id. The Parcel constructor and
 * writeToParcel must keep the same field order.
 */
package com.welmerel.cloudstorage

import android.os.Parcel
import android.os.Parcelable

class CloudStorageFileData(val id: String, var path: String, val name: String) : Parcelable{
    var parentId: String? = null

    var size: Long = 0
    var mimeType: String? = null
    var isFolder: Boolean = false

    var createdTime: Long? = null
    var modifiedTime: Long? = null

    var thumbnailLink: String? = null
    var shareLink: String? = null

    /**
     * Example: "|noos-sep|docs|noos-sep|a.txt" becomes "/docs/a.txt" with a null separator.
     */
    fun getViewablePath(customSeparator: String?): String {
        if (customSeparator == null) return path.replace("|noos-sep|", "/")
        return path.replace("|noos-sep|", customSeparator)
    }

    fun getFileType(): String {
        // Returns the text after the last dot, e.g. "b.tar.gz" gives "gz"; a name with no dot
        // comes back whole.
        val splitArray = name.split(".").toList()
        return splitArray[splitArray.size - 1]
    }

    //Returns null when pathed file has no parent
    fun getParentPath(): String? {
        if (this.path == "|noos-sep|" || this.path == "") return null
        var parentPath = this.path
        // Example: "|noos-sep|docs|noos-sep|a.txt" named "a.txt" is cut to
        // "|noos-sep|docs|noos-sep|", then to "|noos-sep|docs".
        if (parentPath.endsWith(name)) parentPath = parentPath.removeSuffix(name)
        // A file sitting directly under the root, e.g. "|noos-sep|a.txt", gets the root token
        // itself as its parent.
        if (parentPath == "|noos-sep|") return "|noos-sep|"
        if (parentPath.endsWith("|noos-sep|")) parentPath = parentPath.removeSuffix("|noos-sep|")
        return parentPath
    }

    fun getParentName(): String? {
        val parentPath = this.getParentPath() ?: return null
        if (parentPath == "|noos-sep|") return "root"
        // "|noos-sep|docs" splits into "" and "docs", so the last part, "docs", is the name.
        val splitArray = parentPath.split("|noos-sep|").toList()
        return splitArray[splitArray.size - 1]
    }

    fun getParentFileDataFolder(parentId: String): CloudStorageFileData? {
        val parentPath = this.getParentPath() ?: return null
        val parentName = this.getParentName() ?: return null
        // Only id, path and name are set; parentId, size and the other fields keep their defaults.
        return CloudStorageFileData(parentId, parentPath, parentName)
    }

    fun getChildFileDataFolder(newFolderName: String): CloudStorageFileData {
        var newFolderPath = "${this.path}"
        // Example: "|noos-sep|docs" plus "new" gives "|noos-sep|docs|noos-sep|new"; for the root
        // path no extra separator is added.
        if (!newFolderPath.endsWith("|noos-sep|")) newFolderPath = "$newFolderPath|noos-sep|"
        newFolderPath = "$newFolderPath$newFolderName"
        // The child gets "" as its id and this object's id as its parentId.
        val newFileData = CloudStorageFileData("", newFolderPath, newFolderName)
        newFileData.parentId = "${this.id}"
        return newFileData
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || this::class != other::class) return false

        other as CloudStorageFileData

        if (id != other.id) return false

        return true
    }

    override fun hashCode(): Int {
        return id.hashCode()
    }

    /**
     * Reads fields in writeToParcel's order; !! throws if id, path or name was written as null.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!
    ) {
        parentId = parcel.readString()
        size = parcel.readLong()
        mimeType = parcel.readString()
        isFolder = parcel.readByte() != 0.toByte()
        // The times go through writeValue/readValue so that a null value comes back as null rather
        // than 0.
        createdTime = parcel.readValue(Long::class.java.classLoader) as? Long
        modifiedTime = parcel.readValue(Long::class.java.classLoader) as? Long
        thumbnailLink = parcel.readString()
        shareLink = parcel.readString()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(path)
        parcel.writeString(name)
        parcel.writeString(parentId)
        parcel.writeLong(size)
        parcel.writeString(mimeType)
        parcel.writeByte(if (isFolder) 1 else 0)
        parcel.writeValue(createdTime)
        parcel.writeValue(modifiedTime)
        parcel.writeString(thumbnailLink)
        parcel.writeString(shareLink)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<CloudStorageFileData> {
        override fun createFromParcel(parcel: Parcel): CloudStorageFileData {
            return CloudStorageFileData(parcel)
        }

        override fun newArray(size: Int): Array<CloudStorageFileData?> {
            return arrayOfNulls(size)
        }
    }

    override fun toString(): String {
        return "CloudStorageFileData(id=$id, path=$path, name=$name)"
    }

}
