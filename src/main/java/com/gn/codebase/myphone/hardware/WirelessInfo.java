/*
 * Builds the wireless page on each refresh. getItems reads Wi-Fi state through the application's
 * WifiManager and Bluetooth through the default adapter, then pairs thirteen labels with thirteen
 * values through addRows. Two header rows split the list into a Wi-Fi section and a Bluetooth
 * section, and nothing is kept between calls.
 */
package com.gn.codebase.myphone.hardware;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.text.format.Formatter;

import com.gn.codebase.myphone.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Wi-Fi and Bluetooth state. Connection rows stay empty while Wi-Fi is off or not connected, and
 * the Bluetooth rows while the device has no adapter.
 */
public class WirelessInfo extends InfoProvider {

    public WirelessInfo(Context context, Handler handler) {
        super(context, handler);
    }

    @Override
    public ArrayList<HashMap<String, String>> getItems(Context context) {
        // The application's Wi-Fi manager: the activity's would keep the activity alive.
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // A null manager counts as Wi-Fi off, which empties every connection row.
        boolean wifiOn = wifiManager != null && wifiManager.isWifiEnabled();
        WifiInfo wifiInfo = wifiOn ? wifiManager.getConnectionInfo() : null;
        // getNetworkId is -1 when the device is not associated with a network. A radio that is on
        // but unconnected therefore shows empty SSID, BSSID, IP, speed and signal.
        boolean connected = wifiInfo != null && wifiInfo.getNetworkId() != -1;

        // Null on a device without Bluetooth; each Bluetooth value checks it before use.
        BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();

        // 0: wifi, 1: enabled, 2: ssid, 3: bssid, 4: ip, 5: speed, 6: signal, 7: mac,
        // 8: bluetooth, 9: supported, 10: enabled, 11: name, 12: address
        String[] names = new String[] {
                "header",
                context.getString(R.string.wireless_enabled),
                context.getString(R.string.wireless_ssid),
                context.getString(R.string.wireless_bssid),
                context.getString(R.string.wireless_ip),
                context.getString(R.string.wireless_link_speed),
                context.getString(R.string.signal_strength),
                context.getString(R.string.wireless_mac),
                "header",
                context.getString(R.string.wireless_supported),
                context.getString(R.string.wireless_enabled),
                context.getString(R.string.wireless_name),
                context.getString(R.string.wireless_mac)
        };
        // Paired by index with names, so both must keep thirteen entries in the same order.
        // Formatter.formatIpAddress turns the IP int into dotted text, low byte first. The MAC row
        // needs only wifiInfo, so it shows while Wi-Fi is on even when not connected.
        String[] values = new String[] {
                context.getString(R.string.wireless_wifi_header),
                context.getString(wifiOn ? R.string.yes : R.string.no),
                connected ? wifiInfo.getSSID() : "",
                connected ? wifiInfo.getBSSID() : "",
                connected ? Formatter.formatIpAddress(wifiInfo.getIpAddress()) : "",
                connected ? wifiInfo.getLinkSpeed() + " " + WifiInfo.LINK_SPEED_UNITS : "",
                connected ? wifiInfo.getRssi() + " dBm" : "",
                wifiInfo != null ? wifiInfo.getMacAddress() : "",
                context.getString(R.string.wireless_bluetooth_header),
                context.getString(bluetooth != null ? R.string.yes : R.string.no),
                context.getString(bluetooth != null && bluetooth.isEnabled() ? R.string.yes : R.string.no),
                bluetooth != null ? bluetooth.getName() : "",
                bluetooth != null ? bluetooth.getAddress() : ""
        };
        ArrayList<HashMap<String, String>> items = new ArrayList<>();
        addRows(items, names, values);
        return items;
    }
}
