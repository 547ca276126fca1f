/*
 * Holds one selectable time zone: an ICU TimeZone given at construction, plus display strings,
 * country codes and two offsets that callers fill in through setters. Items can be shallow-copied
 * with clone, so a copy's fields can be replaced without touching the original's. Items can also
 * be passed between Android components as a Parcelable: the zone travels as its ID, and every
 * other field is written and read back in one fixed order.
 */
package com.welmerel.bizcal.ui.dialogs.timezone;

import android.icu.util.TimeZone;
import android.os.Parcel;
import android.os.Parcelable;

public class TimeZoneItem implements Cloneable, Parcelable {

    /**
     * Required by the Parcelable contract. It rebuilds items through the protected Parcel
     * constructor, which must read fields in the same order that writeToParcel writes them.
     */
    public static final Creator<TimeZoneItem> CREATOR = new Creator<TimeZoneItem>() {
        @Override
        public TimeZoneItem createFromParcel(Parcel in) {
            return new TimeZoneItem(in);
        }

        @Override
        public TimeZoneItem[] newArray(int size) {
            return new TimeZoneItem[size];
        }
    };

    private String mDisplayableTimeZoneName;
    private String mCountryCode2Digits;
    private String mCountryCode3Digits;
    private String mCountryCodeExceptionalDigits;
    private String mDisplayableCountryName;
    private String mDisplayableCountryNameEnglish;
    private String mDisplayableCityName;
    /**
     * The filter sorts results by this offset and, together with mRawOffset, uses it to decide
     * whether two items are duplicates.
     */
    private int mOffset;
    private int mRawOffset;
    private String mDisplayableOffset;
    private String mCurrentTime;
    /**
     * The only field set by the public constructor; every other field stays null or zero until its
     * setter runs.
     */
    private TimeZone mTimeZone;

    public TimeZoneItem(TimeZone timeZone) {
        mTimeZone = timeZone;
    }

    public TimeZone getTimeZone() {
        return mTimeZone;
    }

    public String getDisplayableTimeZoneName() {
        return mDisplayableTimeZoneName;
    }

    public void setDisplayableTimeZoneName(String displayableTimeZoneName) {
        mDisplayableTimeZoneName = displayableTimeZoneName;
    }

    public String getCountryCode2Digits() {
        return mCountryCode2Digits;
    }

    public void setCountryCode2Digits(String countryCode) {
        mCountryCode2Digits = countryCode;
    }

    public String getCountryCode3Digits() {
        return mCountryCode3Digits;
    }

    public void setCountryCode3Digits(String countryCode) {
        mCountryCode3Digits = countryCode;
    }

    public String getCountryCodeExceptionalDigits() {
        return mCountryCodeExceptionalDigits;
    }

    public void setCountryCodeExceptionalDigits(String countryCode) {
        mCountryCodeExceptionalDigits = countryCode;
    }

    public String getDisplayableCountryName() {
        return mDisplayableCountryName;
    }

    public void setDisplayableCountryName(String displayableCountryName) {
        mDisplayableCountryName = displayableCountryName;
    }

    public String getDisplayableCountryNameEnglish() {
        return mDisplayableCountryNameEnglish;
    }

    public void setDisplayableCountryNameEnglish(String displayableCountryName) {
        mDisplayableCountryNameEnglish = displayableCountryName;
    }

    public String getDisplayableCityName() {
        return mDisplayableCityName;
    }

    public void setDisplayableCityName(String displayableCityName) {
        mDisplayableCityName = displayableCityName;
    }

    public int getOffset() {
        return mOffset;
    }

    public void setOffset(int offset) {
        mOffset = offset;
    }

    public int getRawOffset() {
        return mRawOffset;
    }

    public void setRawOffset(int rawOffset) {
        mRawOffset = rawOffset;
    }

    public String getDisplayableOffset() {
        return mDisplayableOffset;
    }

    public void setDisplayableOffset(String displayableOffset) {
        mDisplayableOffset = displayableOffset;
    }

    public String getCurrentTime() {
        return mCurrentTime;
    }

    public void setCurrentTime(String currentTime) {
        mCurrentTime = currentTime;
    }

    /**
     * Shallow copy through Object.clone: strings and ints are copied over and the TimeZone
     * instance is shared, so calling a setter on the copy leaves the original unchanged. The catch
     * cannot be reached, because the class implements Cloneable.
     */
    @Override
    public TimeZoneItem clone() {
        try {
            return (TimeZoneItem) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError();
        }
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. Adding, removing or reordering
     * a field on one side and not the other shifts every later read.
     */
    protected TimeZoneItem(Parcel in) {
        // Only the ID crosses the parcel, so the zone is looked up again by ID rather than
        // restored object for object.
        mTimeZone = TimeZone.getTimeZone(in.readString());
        mDisplayableTimeZoneName = in.readString();
        mCountryCode2Digits = in.readString();
        mCountryCode3Digits = in.readString();
        mCountryCodeExceptionalDigits = in.readString();
        mDisplayableCountryName = in.readString();
        mDisplayableCountryNameEnglish = in.readString();
        mDisplayableCityName = in.readString();
        mOffset = in.readInt();
        mRawOffset = in.readInt();
        mDisplayableOffset = in.readString();
        mCurrentTime = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // mTimeZone must be non-null here, since its ID is read directly; Parcel.writeString
        // accepts null for the remaining string fields.
        dest.writeString(mTimeZone.getID());
        dest.writeString(mDisplayableTimeZoneName);
        dest.writeString(mCountryCode2Digits);
        dest.writeString(mCountryCode3Digits);
        dest.writeString(mCountryCodeExceptionalDigits);
        dest.writeString(mDisplayableCountryName);
        dest.writeString(mDisplayableCountryNameEnglish);
        dest.writeString(mDisplayableCityName);
        dest.writeInt(mOffset);
        dest.writeInt(mRawOffset);
        dest.writeString(mDisplayableOffset);
        dest.writeString(mCurrentTime);
    }

    /**
     * No file descriptors are written, so no content flags are reported.
     */
    @Override
    public int describeContents() {
        return 0;
    }
}
