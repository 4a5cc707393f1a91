package com.renvozo.smartcamera.utils;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import com.renvozo.smartcamera.data.WifiConnection;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The phone's Wi-Fi through WifiManager: its on/off state, the camera networks of the scan, joining a
 * camera network with its password, and going back and forth between the camera network and the
 * network used before it (kept in WifiConnection).
 * A camera network is one whose SSID starts with CAMERA_SSID_PREFIX; the part after the last '-' is
 * the name the user can change.
 */
public class WifiConnectionUtil {

    private static final String TAG = "WifiConnectionUtil";

    private static final String CAMERA_SSID_PREFIX = "SmartCamera-";

    /**
     * connectWifi waits at most CONNECT_WAIT_COUNT * CONNECT_WAIT_INTERVAL_MS for the join.
     */
    private static final int CONNECT_WAIT_COUNT = 20;
    /**
     * 20 polls of 500 ms: connectWifi gives up after about 10 s.
     */
    private static final long CONNECT_WAIT_INTERVAL_MS = 500L;

    private static WifiConnectionUtil mInstance = null;

    private final WifiManager mWifiManager;

    private WifiConnectionUtil(Context pContext) {
        // The application context, so the shared instance holds on to no activity.
        mWifiManager = (WifiManager) pContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * Only the first caller's context is used.
     */
    public static synchronized WifiConnectionUtil getInstance(Context pContext) {
        if (mInstance == null) {
            mInstance = new WifiConnectionUtil(pContext);
        }
        return mInstance;
    }

    public boolean isOpen() {
        return mWifiManager.isWifiEnabled();
    }

    public void openWifi() {
        // This only asks for Wi-Fi; it may still be turning on when the call returns.
        if (!mWifiManager.isWifiEnabled()) {
            mWifiManager.setWifiEnabled(true);
        }
    }

    /**
     * Turns the phone's hotspot off, since Wi-Fi can't be turned on while it runs. The hotspot calls
     * are hidden API: where they are missing there is no hotspot to close.
     */
    public void closeWifiAp() {
        try {
            // Any failure of the reflective calls is logged and ignored.
            Method isApEnabled = WifiManager.class.getMethod("isWifiApEnabled");
            if ((Boolean) isApEnabled.invoke(mWifiManager)) {
                Method setApEnabled = WifiManager.class.getMethod("setWifiApEnabled",
                        WifiConfiguration.class, boolean.class);
                setApEnabled.invoke(mWifiManager, null, false);
            }
        } catch (Exception e) {
            Logger.w(TAG, "closeWifiAp: " + e);
        }
    }

    /**
     * The camera networks of the last scan, one per SSID (the strongest), strongest first. A new
     * scan is asked for, so the next call sees fresh results.
     */
    public List<ScanResult> getAllDevice() {
        // Read before startScan: this call returns the previous scan, and the new one is seen only
        // by the next call.
        List<ScanResult> results = mWifiManager.getScanResults();
        mWifiManager.startScan();
        Map<String, ScanResult> bySsid = new LinkedHashMap<String, ScanResult>();
        if (results != null) {
            for (ScanResult result : results) {
                if (isCameraSsid(result.SSID)) {
                    ScanResult known = bySsid.get(result.SSID);
                    // Several access points with one SSID keep the highest level: -40 beats -70.
                    if (known == null || known.level < result.level) {
                        bySsid.put(result.SSID, result);
                    }
                }
            }
        }
        List<ScanResult> devices = new ArrayList<ScanResult>(bySsid.values());
        Collections.sort(devices, new Comparator<ScanResult>() {
            @Override
            public int compare(ScanResult pLhs, ScanResult pRhs) {
                // Levels are small negative values, so the subtraction can't overflow; -40 sorts
                // ahead of -70.
                return pRhs.level - pLhs.level;
            }
        });
        return devices;
    }

    public WifiInfo getCurrentWifiInfo() {
        return mWifiManager.getConnectionInfo();
    }

    /**
     * True when the phone is joined to the network of this scan result.
     */
    public boolean isCurrentSsid(ScanResult pResult) {
        return pResult != null && isConnectedTo(pResult.SSID);
    }

    /**
     * Remembers the network in use before joining a camera, so disconnectWifi can go back to it.
     * A camera network in use is not taken for it.
     */
    public void saveWifiInfo() {
        WifiInfo info = mWifiManager.getConnectionInfo();
        // Only a completed connection to a non-camera network replaces the saved one; otherwise
        // the earlier one stays.
        if (isConnected(info) && !isCameraSsid(ssidOf(info))) {
            WifiConnection.getInstance().setPreNoCameraInfo(info);
            Logger.i(TAG, "saveWifiInfo: " + ssidOf(info));
        }
    }

    /**
     * Joins the network of pResult with the password pPwd and waits (bounded) until the phone is on
     * it. Runs off the main thread. On success the network is kept in WifiConnection as the camera
     * network to come back to.
     */
    public boolean connectWifi(ScanResult pResult, String pPwd) {
        if (pResult == null || TextUtils.isEmpty(pResult.SSID)) {
            return false;
        }
        WifiConfiguration config = createConfig(pResult, pPwd);
        int netId = -1;
        // An existing entry for the SSID is updated in place, so the phone keeps one entry per
        // camera.
        WifiConfiguration existing = findConfiguredNetwork(pResult.SSID);
        if (existing != null) {
            config.networkId = existing.networkId;
            netId = mWifiManager.updateNetwork(config);
        }
        if (netId == -1) {
            // Also reached when updateNetwork refuses with -1: the network is then added as a new
            // entry.
            netId = mWifiManager.addNetwork(config);
        }
        if (netId == -1) {
            Logger.w(TAG, "connectWifi: the network could not be added: " + pResult.SSID);
            return false;
        }
        mWifiManager.saveConfiguration();
        // true makes the phone drop its other networks and join this one.
        if (!mWifiManager.enableNetwork(netId, true)) {
            return false;
        }
        mWifiManager.reconnect();

        // Polls on the calling thread, which blocks for up to about 10 s.
        for (int i = 0; i < CONNECT_WAIT_COUNT; i++) {
            if (isConnectedTo(pResult.SSID)) {
                // Stored only once the join is confirmed, so a failed attempt leaves the
                // remembered camera network unchanged.
                WifiConnection.getInstance().setNetId(netId).setWifiPwd(pPwd);
                WifiConnection.getInstance().setPreCameraInfo(mWifiManager.getConnectionInfo());
                Logger.i(TAG, "connectWifi: joined " + pResult.SSID);
                return true;
            }
            try {
                Thread.sleep(CONNECT_WAIT_INTERVAL_MS);
            } catch (InterruptedException e) {
                // The interrupt is kept for the caller and counts as not joined.
                Thread.currentThread().interrupt();
                return false;
            }
        }
        Logger.w(TAG, "connectWifi: not joined " + pResult.SSID);
        return false;
    }

    /**
     * Leaves the camera network for the network used before it (so servers off the camera can be
     * reached). The camera network stays remembered for reconnectPreCameraWifi.
     */
    public void disconnectWifi() {
        WifiInfo info = mWifiManager.getConnectionInfo();
        // Remembered only when the phone is on a camera network now; otherwise the earlier memory
        // stays.
        if (isConnected(info) && isCameraSsid(ssidOf(info))) {
            WifiConnection.getInstance().setPreCameraInfo(info);
        }
        leaveCameraWifi();
    }

    /**
     * Goes back to the camera network remembered by connectWifi or disconnectWifi, unless the phone
     * is on it already.
     */
    public void reconnectPreCameraWifi() {
        WifiInfo preCamera = WifiConnection.getInstance().getPreCameraInfo();
        if (preCamera == null) {
            return;
        }
        String ssid = ssidOf(preCamera);
        if (isConnectedTo(ssid)) {
            return;
        }
        // The id falls back to the configured entry for the SSID, then to the id connectWifi
        // stored.
        int netId = preCamera.getNetworkId();
        if (netId == -1) {
            WifiConfiguration config = findConfiguredNetwork(ssid);
            netId = config != null ? config.networkId : WifiConnection.getInstance().getNetId();
        }
        // With no id found, nothing is done.
        if (netId != -1) {
            Logger.i(TAG, "reconnectPreCameraWifi: " + ssid);
            mWifiManager.enableNetwork(netId, true);
            mWifiManager.reconnect();
        }
    }

    /**
     * Leaves the camera network for good (the app is closing): nothing brings it back afterwards.
     */
    public void disconnectCameraWifi() {
        // Cleared first, so a later reconnectPreCameraWifi finds nothing to go back to.
        WifiConnection.getInstance().setPreCameraInfo(null);
        leaveCameraWifi();
    }

    private void leaveCameraWifi() {
        WifiInfo info = mWifiManager.getConnectionInfo();
        // Does nothing unless the phone is on a camera network now, so another network is never
        // dropped here.
        if (!isConnected(info) || !isCameraSsid(ssidOf(info))) {
            return;
        }
        Logger.i(TAG, "leave camera wifi: " + ssidOf(info));
        // Disabled so the phone does not rejoin the camera by itself; reconnectPreCameraWifi
        // enables it again.
        mWifiManager.disableNetwork(info.getNetworkId());
        mWifiManager.disconnect();
        WifiInfo preNoCamera = WifiConnection.getInstance().getPreNoCameraInfo();
        // Goes back only to a network saveWifiInfo recorded with an id; otherwise the phone picks
        // its own.
        if (preNoCamera != null && preNoCamera.getNetworkId() != -1) {
            mWifiManager.enableNetwork(preNoCamera.getNetworkId(), true);
            mWifiManager.reconnect();
        }
    }

    private WifiConfiguration createConfig(ScanResult pResult, String pPwd) {
        WifiConfiguration config = new WifiConfiguration();
        // WifiConfiguration reads a quoted SSID or key as text; unquoted it would be taken as hex.
        config.SSID = "\"" + pResult.SSID + "\"";
        String capabilities = pResult.capabilities == null ? "" : pResult.capabilities;
        // An empty password means an open network, whatever the capabilities say.
        if (TextUtils.isEmpty(pPwd)) {
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        } else if (capabilities.contains("WEP")) {
            // Both WEP authentication modes are allowed; any password on a network without WEP is
            // used as a WPA pre-shared key.
            config.wepKeys[0] = "\"" + pPwd + "\"";
            config.wepTxKeyIndex = 0;
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
            config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
        } else {
            config.preSharedKey = "\"" + pPwd + "\"";
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
        }
        return config;
    }

    private WifiConfiguration findConfiguredNetwork(String pSsid) {
        List<WifiConfiguration> configs = mWifiManager.getConfiguredNetworks();
        if (configs != null) {
            for (WifiConfiguration config : configs) {
                // Configured SSIDs carry quotes and scan SSIDs don't; unquoting makes them
                // comparable.
                if (config.SSID != null && unquote(config.SSID).equals(pSsid)) {
                    return config;
                }
            }
        }
        return null;
    }

    private boolean isConnectedTo(String pSsid) {
        WifiInfo info = mWifiManager.getConnectionInfo();
        return isConnected(info) && pSsid != null && pSsid.equals(ssidOf(info));
    }

    private static boolean isConnected(WifiInfo pInfo) {
        // COMPLETED means authentication is done; an IP address may still be on its way.
        return pInfo != null && pInfo.getSupplicantState() == SupplicantState.COMPLETED;
    }

    private static boolean isCameraSsid(String pSsid) {
        return pSsid != null && pSsid.startsWith(CAMERA_SSID_PREFIX);
    }

    private static String ssidOf(WifiInfo pInfo) {
        return pInfo == null ? null : unquote(pInfo.getSSID());
    }

    private static String unquote(String pSsid) {
        // Only one surrounding pair of quotes is removed: "\"Cam\"" becomes Cam, while "<unknown
        // ssid>" and hex SSIDs pass through unchanged.
        if (pSsid != null && pSsid.length() >= 2 && pSsid.startsWith("\"") && pSsid.endsWith("\"")) {
            return pSsid.substring(1, pSsid.length() - 1);
        }
        return pSsid;
    }
}
