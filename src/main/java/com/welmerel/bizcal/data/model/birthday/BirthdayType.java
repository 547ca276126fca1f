package com.welmerel.bizcal.data.model.birthday;

import com.welmerel.bizcal.data.model.BaseCollection;

/**
 * A kind of contact date shown as birthdays (one of ContactsContract.CommonDataKinds.Event's types).
 */
public class BirthdayType extends BaseCollection {

    public BirthdayType(String name) {
        mName = name;
        mAccountType = "LOCAL";
    }
}
