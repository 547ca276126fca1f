package com.welmerel.bizcal.data.model.birthday;

/**
 * A kind of contact date shown as birthdays (one of ContactsContract.CommonDataKinds.Event's types).
 */
public class BirthdayType {

    private final String mName;

    public BirthdayType(String name) {
        mName = name;
    }

    public String getName() {
        return mName;
    }
}
