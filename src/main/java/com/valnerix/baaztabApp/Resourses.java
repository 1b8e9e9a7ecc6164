package com.valnerix.baaztabApp;

import android.os.Build;

public class Resourses {
    // The app's server; the system property baaztab.server points a run at another one.
    private final String server = System.getProperty("baaztab.server", "http://localhost:8080/");

    public String getApiUrl() {
        return server + "api.php?";
    }

    public String getVerifyUrl() {
        return server + "verify.php?";
    }

    public String getDeviceInfo() {
        return Build.MANUFACTURER + " " + Build.MODEL + " Android " + Build.VERSION.RELEASE;
    }
}
