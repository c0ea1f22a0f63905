package com.draveno.weathernotify;

public class AppConfig
{
    public static String appId = "WXN";
    public static String gcmSenderId;

    // AES key and IV used by Crypto.
    public static byte[] aesKey = null;
    /**
     * Crypto reads both on every call. AES needs a 16, 24 or 32 byte key, and CBC needs a 16-byte
     * IV.
     */
    public static byte[] aesIv = null;

    public static String serverHost;
    public static String registrationHost;

    public static boolean analyticsEnabled = true;
    public static int timestampUpdateSeconds = 0;
    public static boolean adsEnabled = false;
    public static boolean debugEnabled = true;

    public static int regMinDistanceMeters = 1000;
    // A cell refresh is skipped when the last one is younger than cacheAgeSeconds
    // and the position moved less than maxDistanceMeters.
    public static int cacheAgeSeconds = 60;
    public static int maxDistanceMeters = 3000;

    /**
     * Runs once, when AppConfig is first initialized.
     */
    static
    {
        NetUtils.getMacAddress("wlan0");
        NetUtils.getMacAddress("eth0");
        NetUtils.getIpAddress(true);
        NetUtils.getIpAddress(false);
    }
}
