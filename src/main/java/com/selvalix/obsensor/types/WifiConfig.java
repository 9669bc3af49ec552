package com.selvalix.obsensor.types;

/**
 * Config information of Wifi
 */
public final class WifiConfig {
    private final String mWifi;
    private final String mPassword;

    /**
     * Constructs a WifiConfig 
     * @param wifi name
     * @param pwd password
     */
    public WifiConfig(String wifi, String pwd) {
        // Stored as given, with no null or empty check; both fields are final, so the pair never
        // changes.
        mWifi = wifi;
        mPassword = pwd;
    }

    /**
     * Get the Wifi name
     * @return the name of Wifi
     */
    public String getWifi() {
        return mWifi;
    }

    /**
     * Get the password
     * @return the password
     */
    public String getPassword() {
        return mPassword;
    }
}
