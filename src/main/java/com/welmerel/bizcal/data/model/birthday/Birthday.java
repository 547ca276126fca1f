package com.welmerel.bizcal.data.model.birthday;

import com.welmerel.bizcal.data.model.BaseItem;

/**
 * A contact's date shown as a birthday. Callers only tell it apart from other items.
 */
public abstract class Birthday extends BaseItem {
}
