/*
 * Permission handler subclass whose constructor passes null for all four base-class arguments.
 */
package com.welmerel.bizcal.permissions;

public class CalendarPermissionGroupHandler extends PermissionGroupHandler {

    protected CalendarPermissionGroupHandler() {
        super(null, null, null, null);
    }
}
