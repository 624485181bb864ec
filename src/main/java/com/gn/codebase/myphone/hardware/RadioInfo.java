/*
 * Builds the radio page on each refresh. getItems reads the TelephonyManager, turns numeric codes
 * into names through lookup, adds the cell signal when coarse location is granted, and pairs
 * eleven labels with eleven values through addRows. Two header rows split the list into a phone
 * section and a SIM section. Apart from the name tables the class keeps no state, so every call
 * reads the system afresh.
 */
package com.gn.codebase.myphone.hardware;

import android.Manifest;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.TelephonyManager;

import com.gn.codebase.myphone.R;
import com.gn.codebase.storage.PermissionUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Telephony state: phone, SIM and the registered cell's signal. The cell needs coarse location;
 * without it the signal row shows the permission text until a later refresh finds the grant.
 */
public class RadioInfo extends InfoProvider {

    /** Indexed by TelephonyManager.PHONE_TYPE_* */
    private static final String[] PHONE_TYPES = {"None", "GSM", "CDMA", "SIP"};
    /** Indexed by TelephonyManager.NETWORK_TYPE_* */
    private static final String[] NETWORK_TYPES = {"Unknown", "GPRS", "EDGE", "UMTS", "CDMA",
            "EVDO rev. 0", "EVDO rev. A", "1xRTT", "HSDPA", "HSUPA", "HSPA", "iDEN", "EVDO rev. B",
            "LTE", "eHRPD", "HSPA+", "GSM", "TD-SCDMA", "IWLAN", "LTE CA", "NR"};
    /** Indexed by TelephonyManager.SIM_STATE_* */
    private static final String[] SIM_STATES = {"Unknown", "Absent", "PIN required", "PUK required",
            "Network locked", "Ready", "Not ready", "Disabled", "Card error", "Card restricted"};
    /** Indexed by TelephonyManager.DATA_* */
    private static final String[] DATA_STATES = {"Disconnected", "Connecting", "Connected",
            "Suspended", "Disconnecting"};

    public RadioInfo(Context context, Handler handler) {
        super(context, handler);
    }

    /**
     * Falls back to the number itself when the code is outside the table, so a newer constant
     * shows as digits instead of failing: network type 20 gives "NR", 21 gives "21" and -1 gives
     * "-1".
     */
    private static String lookup(String[] names, int index) {
        return index >= 0 && index < names.length ? names[index] : String.valueOf(index);
    }

    /**
     * Signal of the first registered cell in dBm, empty when none is reported.
     */
    private String readCellSignal(TelephonyManager telephonyManager) {
        // CellInfoWcdma needs API 18, so older releases get an empty signal.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            return "";
        }
        // May be null when nothing is reported, which leads to the empty result below.
        List<CellInfo> cells = telephonyManager.getAllCellInfo();
        if (cells != null) {
            for (CellInfo cell : cells) {
                // Neighbouring cells are listed too; only the one the phone is registered on
                // describes its own signal.
                if (!cell.isRegistered()) {
                    continue;
                }
                // The first registered cell of these four kinds wins. A registered cell of any
                // other kind is skipped and the loop goes on.
                if (cell instanceof CellInfoGsm) {
                    return ((CellInfoGsm) cell).getCellSignalStrength().getDbm() + " dBm";
                } else if (cell instanceof CellInfoCdma) {
                    return ((CellInfoCdma) cell).getCellSignalStrength().getDbm() + " dBm";
                } else if (cell instanceof CellInfoLte) {
                    return ((CellInfoLte) cell).getCellSignalStrength().getDbm() + " dBm";
                } else if (cell instanceof CellInfoWcdma) {
                    return ((CellInfoWcdma) cell).getCellSignalStrength().getDbm() + " dBm";
                }
            }
        }
        return "";
    }

    @Override
    public ArrayList<HashMap<String, String>> getItems(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        // Checked on every refresh, so a grant made while the page is open shows on the next tick
        // without restarting the provider.
        String cellSignal = PermissionUtils.hasPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)
                ? readCellSignal(telephonyManager) : context.getString(R.string.need_permission);

        // 0: phone, 1: phone type, 2: operator, 3: network type, 4: data, 5: roaming, 6: signal,
        // 7: sim, 8: sim state, 9: sim operator, 10: sim country
        String[] names = new String[] {
                "header",
                context.getString(R.string.radio_phone_type),
                context.getString(R.string.radio_operator),
                context.getString(R.string.radio_network_type),
                context.getString(R.string.radio_data_state),
                context.getString(R.string.radio_roaming),
                context.getString(R.string.signal_strength),
                "header",
                context.getString(R.string.radio_sim_state),
                context.getString(R.string.radio_operator),
                context.getString(R.string.radio_country)
        };
        // Must match names in length and order, because addRows pairs them by index. A missing
        // value throws ArrayIndexOutOfBoundsException and an extra one is dropped.
        String[] values = new String[] {
                context.getString(R.string.radio_phone_header),
                lookup(PHONE_TYPES, telephonyManager.getPhoneType()),
                telephonyManager.getNetworkOperatorName(),
                lookup(NETWORK_TYPES, telephonyManager.getNetworkType()),
                lookup(DATA_STATES, telephonyManager.getDataState()),
                context.getString(telephonyManager.isNetworkRoaming() ? R.string.yes : R.string.no),
                cellSignal,
                context.getString(R.string.radio_sim_header),
                lookup(SIM_STATES, telephonyManager.getSimState()),
                telephonyManager.getSimOperatorName(),
                telephonyManager.getSimCountryIso()
        };
        ArrayList<HashMap<String, String>> items = new ArrayList<>();
        addRows(items, names, values);
        return items;
    }
}
