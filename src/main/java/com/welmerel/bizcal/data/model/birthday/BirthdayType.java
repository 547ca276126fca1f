package com.welmerel.bizcal.data.model.birthday;

import android.content.Context;

import com.welmerel.bizcal.data.model.BaseCollection;

/**
 * A kind of contact date shown as birthdays (one of ContactsContract.CommonDataKinds.Event's types).
 */
public class BirthdayType extends BaseCollection {

    public BirthdayType(String name) {
        mName = name;
        // the name stands for the type: collections are told apart by id
        mId = name;
        mAccountType = "LOCAL";
    }

    /** Stores whether birthdays of this type are shown, in the "birthday_types" preferences. */
    @Override
    public void save(Context context) {
        context.getSharedPreferences("birthday_types", Context.MODE_PRIVATE).edit().putBoolean(mName, mVisible).apply();
    }
}
