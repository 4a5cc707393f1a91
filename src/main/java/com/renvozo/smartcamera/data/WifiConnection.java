/*
 * Holds the one shared record of the camera Wi-Fi connection: a state code from the STATE_
 * constants, the chosen scan result, network id, SSID and password, and two WifiInfo snapshots.
 * Callers reach it only through getInstance, so every reader and writer sees the same fields.
 */
package com.renvozo.smartcamera.data;

import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;

public class WifiConnection {

    /**
     * The rescan period is 2 * 1000, which is 2000 milliseconds.
     */
    public static final int WIFI_RESCAN_INTERVAL_MS = 2 * 1000;

    public  static final int STATE_NONE = -1;
    public static final int STATE_NOT_OPEN_WIFI = 0;
    public static final int STATE_NOT_CONNECT = 1;
    public  static final int STATE_CONNECT_SUCCESSED = 2;
    public static final int STATE_CONNECT_FAILED = 3;
    public  static final int STATE_SEARCHING = 4;

    /**
     * Key names for the last connected network's id, BSSID, password and SSID; this class only
     * defines the strings.
     */
    public static final String LAST_CONNECT_SSID_NETWORK_ID = "last_connect_ssid_network_id";
    public static final String LAST_CONNECT_SSID_NETWORK_BSSID = "last_connect_ssid_network_bssid";
    public static final String LAST_CONNECT_SSID_PASSWORD = "last_connect_ssid_password";
    public static final String LAST_CONNECT_SSID = "last_connect_ssid";

    public ScanResult mWifiResult = null;
    public int mCurrentState = STATE_NONE;

    /**
     * Stays -1 until a network id is set.
     */
    private int mNetId = -1;
    private String mWifiSsid = "";
    private String mWifiPwd = null;

    private WifiInfo mPreNoCameraInfo = null;
    private WifiInfo mPreCameraInfo = null;


    private WifiConnection(){

    }

    private static WifiConnection mWifiConnection = null;

    /**
     * Creates the object on the first call and returns that same object on later calls; the
     * private constructor means no other instance can be made.
     */
    public static WifiConnection getInstance(){
        if(mWifiConnection == null){
            mWifiConnection = new WifiConnection();
        }
        return mWifiConnection;
    }

    public int getNetId() {
        return mNetId;
    }

    /**
     * Returns the shared instance rather than this, so calls can be chained; both are the same
     * object because only getInstance constructs one.
     */
    public WifiConnection setNetId(int pNetId) {
        this.mNetId = pNetId;
        return mWifiConnection;
    }

    public String getWifiSsid() {
        return mWifiSsid;
    }

    public void setWifiSsid(String pWifiSsid) {
        this.mWifiSsid = pWifiSsid;
    }

    public String getWifiPwd() {
        return mWifiPwd;
    }

    public void setWifiPwd(String pWifiPwd) {
        this.mWifiPwd = pWifiPwd;
    }

    public WifiInfo getPreCameraInfo() {
        return mPreCameraInfo;
    }

    public void setPreCameraInfo(WifiInfo pPreCameraInfo) {
        this.mPreCameraInfo = pPreCameraInfo;
    }

    public WifiInfo getPreNoCameraInfo() {
        return mPreNoCameraInfo;
    }

    public void setPreNoCameraInfo(WifiInfo pPreNoCameraInfo) {
        this.mPreNoCameraInfo = pPreNoCameraInfo;
    }
}
