package com.welmerel.bizcal.watch.misc;

/**
 * Results of talking to the phone: whether a request reached it (path = the message path, "" for
 * a change of the phone's reachability), whether the phone app is there, and its pro status.
 */
public interface ConnectionInfoListener {

    void isDeviceConnectedResult(boolean connected, String path, boolean nothingLoaded);

    void isPhoneAppInstalledResult(boolean installed, String path);

    void proStatusResult(boolean pro, boolean trialEnded);
}
