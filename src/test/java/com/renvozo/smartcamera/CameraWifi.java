package com.renvozo.smartcamera;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import org.json.JSONObject;
import org.robolectric.annotation.HiddenApi;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The phone's part in the tests and the start: the WiFi radio. It shows the camera's access point (named
 * "SmartCamera-" and the camera's ssid setting) beside a home network, and joins a network when the app enables
 * it or reconnects to it: the camera's only with the camera's own ap_key, both asked of the camera on
 * camera.host:camera.port.
 */
@Implements(WifiManager.class)
public class CameraWifi extends ShadowWifiManager {

    public static final String HOME_SSID = "HomeNet";
    public static final String CAMERA_BSSID = "02:00:00:5c:00:01";
    private static final String HOME_BSSID = "02:00:00:00:00:09";

    /** Shows the camera and the home network in the scan, with the phone joined to the home network. */
    public static void showNetworks(Context pContext, boolean pWifiOn) {
        WifiManager wifi = (WifiManager) pContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(pWifiOn);
        List<ScanResult> results = new ArrayList<ScanResult>();
        // When the camera's ssid cannot be read, only the home network shows in the scan.
        if (cameraSetting("ssid") != null) {
            // The camera is listed with a stronger signal, -40 against the home network's -60.
            results.add(ShadowScanResult.newInstance(cameraSsid(), CAMERA_BSSID, "[WPA2-PSK-CCMP][ESS]", -40, 2437));
        }
        results.add(ShadowScanResult.newInstance(HOME_SSID, HOME_BSSID, "[WPA2-PSK-CCMP][ESS]", -60, 2412));
        shadowOf(wifi).setScanResults(results);
        WifiConfiguration home = new WifiConfiguration();
        // WifiConfiguration keeps SSIDs in double quotes.
        home.SSID = "\"" + HOME_SSID + "\"";
        // addNetwork gives the network id, and the phone starts joined to the home network.
        join(shadowOf(wifi), HOME_SSID, HOME_BSSID, wifi.addNetwork(home));
    }

    /** The camera's access point name, as the camera's own ssid setting gives it. */
    public static String cameraSsid() {
        return "SmartCamera-" + cameraSetting("ssid");
    }

    public static String cameraSetting(String pKey) {
        try {
            // Any failure, such as the camera being unreachable or the key missing, gives null.
            return new JSONObject(AppTest.camera("/ctrl/get?k=" + pKey)).getString("value");
        } catch (Exception e) {
            return null;
        }
    }

    @Implementation
    @Override
    protected boolean enableNetwork(int pNetId, boolean pAttemptConnect) {
        // super keeps its own bookkeeping; a join happens only when a connect is asked for and the
        // id is known.
        boolean known = super.enableNetwork(pNetId, pAttemptConnect);
        if (pAttemptConnect && getWifiConfiguration(pNetId) != null) {
            connect(getWifiConfiguration(pNetId), null);
        }
        return known;
    }

    /** Joins pConfig's network (reconnect() joins the last enabled one through here): the camera's only with its key. */
    @HiddenApi
    @Implementation
    @Override
    protected void connect(WifiConfiguration pConfig, WifiManager.ActionListener pListener) {
        // The quotes are stripped so the SSID compares with plain names.
        String ssid = pConfig.SSID.replace("\"", "");
        String key = cameraSetting("ap_key");
        // The key has to match in quotes, as preSharedKey stores it. Any other network leaves the
        // connection as it was.
        if (ssid.equals(cameraSsid()) && key != null && ("\"" + key + "\"").equals(pConfig.preSharedKey)) {
            join(this, ssid, CAMERA_BSSID, pConfig.networkId);
        } else if (ssid.equals(HOME_SSID)) {
            join(this, ssid, HOME_BSSID, pConfig.networkId);
        }
    }

    private static void join(ShadowWifiManager pWifi, String pSsid, String pBssid, int pNetId) {
        // A new WifiInfo is made for each join, and COMPLETED marks the phone as connected.
        WifiInfo info = ShadowWifiInfo.newInstance();
        ShadowWifiInfo shadow = shadowOf(info);
        shadow.setSSID(pSsid);
        shadow.setBSSID(pBssid);
        shadow.setNetworkId(pNetId);
        shadow.setSupplicantState(SupplicantState.COMPLETED);
        pWifi.setConnectionInfo(info);
    }
}
