package com.welmerel.bizcal.data.ops;

import android.content.Context;

import com.welmerel.bizcal.R;
import com.welmerel.bizcal.data.model.birthday.BirthdayType;

/**
 * Loads the birthday collections.
 */
public class BirthdayLoaderHelper {

    /**
     * The kinds of contact dates shown as birthdays, in the order of the contact event types
     * TYPE_BIRTHDAY, TYPE_ANNIVERSARY, TYPE_OTHER.
     */
    public static BirthdayType[] loadBirthdayTypes(Context context) {
        return new BirthdayType[]{
                new BirthdayType(context.getString(R.string.birthday_type_birthday)),
                new BirthdayType(context.getString(R.string.birthday_type_anniversary)),
                new BirthdayType(context.getString(R.string.birthday_type_other))};
    }
}
