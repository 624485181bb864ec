/*
 * Shows saved Wi-Fi networks, with the active one in bold and each labelled by its security type,
 * and lets the user remove them. A tap on a row's button goes from the view holder to
 * onRemoveClick, which opens a confirmation dialog. Confirming removes the network through
 * WifiManager, saves the configuration and drops the row. The list passed to the constructor is
 * kept by reference, so removals also change the caller's list.
 */
package com.gn.codebase.trashcleaner.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.gn.codebase.adapter.BaseRecyclerAdapter;
import com.gn.codebase.settings.AppSettings;
import com.gn.codebase.trashcleaner.R;

import java.util.ArrayList;
import java.util.BitSet;

public class SavedWifiAdapter extends BaseRecyclerAdapter implements UninstallListener {

    private Context context;
    private LayoutInflater inflater;

    /**
     * Shared with the caller; a null list shows no rows.
     */
    private ArrayList<WifiNetwork> networks;

    public SavedWifiAdapter(Context context, ArrayList<WifiNetwork> list) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        networks = list;
        setHasStableIds(true);
    }

    /**
     * Position is fixed when the dialog opens. Confirming removes the network from the system
     * first, then the row; a network the system refuses to remove keeps its row.
     */
    private void showRemoveDialog(final int position) {
        // The dialog theme comes from the KEY_DIALOG_THEME preference, with the app's alert style
        // as the default.
        AlertDialog.Builder builder = new AlertDialog.Builder(context
                , AppSettings.store.getPreferences().getInt("KEY_DIALOG_THEME", R.style.AppCompatTrashCleanerAlertDialogStyle));
        builder.setMessage(context.getString(R.string.dialog_remove_saved_wifi_message))
                .setPositiveButton(R.string.title_remove, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                        if (!wifiManager.removeNetwork(networks.get(position).getNetworkId()))
                            return;
                        // Persists the removal before the row is dropped.
                        wifiManager.saveConfiguration();
                        // The entry is removed before notifyItemRemoved so the count the
                        // RecyclerView reads next matches.
                        networks.remove(position);
                        notifyItemRemoved(position);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    public void onRemoveClick(int position) {
        showRemoveDialog(position);
    }

    @Override
    public int getItemCount() {
        return networks == null ? 0 : networks.size();
    }

    @Override
    public long getItemId(int position) {
        // WifiNetwork does not override hashCode, so the id is the object's identity hash, which
        // stays the same for as long as the object lives.
        return networks.get(position).hashCode();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        WifiNetwork network = networks.get(position);
        WifiViewHolder viewHolder = (WifiViewHolder) holder;
        // Bold marks a network flagged by activate(); all others are normal weight.
        viewHolder.titleView.setTypeface(null, network.isActive() ? Typeface.BOLD : Typeface.NORMAL);
        viewHolder.titleView.setText(network.getSsid());
        viewHolder.subtitleView.setText(network.getSecurityLabel());
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new WifiViewHolder(inflater.inflate(R.layout.layout_list_item_wifi, parent
                , false), this);
    }

    static class WifiViewHolder extends RecyclerView.ViewHolder {
        TextView titleView;
        TextView subtitleView;
        Button actionButton;

        private UninstallListener listener;

        /**
         * Only the button, not the whole row, starts a removal.
         */
        public WifiViewHolder(View itemView, final SavedWifiAdapter adapter) {
            super(itemView);
            listener = adapter;
            titleView = (TextView) itemView.findViewById(R.id.list_item_primary_wifi);
            subtitleView = (TextView) itemView.findViewById(R.id.list_item_secondary_wifi);
            actionButton = (Button) itemView.findViewById(R.id.list_item_wifi_btn);
            actionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Taps during removal or pending layout are ignored.
                    if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
                    listener.onRemoveClick(getAdapterPosition());
                }
            });
        }
    }

    /**
     * Holds one saved network's SSID, security label resource and network id. active starts false
     * and is set only by activate().
     */
    public static class WifiNetwork {
        private boolean active;

        private String ssid;
        private int securityLabel;
        private int networkId;

        /**
         * The first key type found, checked in the order NONE, WPA_EAP, WPA_PSK, picks the label.
         * A set with both WPA_EAP and WPA_PSK shows the WPA EAP label, and a set with none of the
         * three shows unknown.
         */
        public WifiNetwork(String ssid, BitSet security, int networkId) {
            this.ssid = ssid;
            securityLabel = security.get(WifiConfiguration.KeyMgmt.NONE) ? R.string.wifi_security_none
                    : security.get(WifiConfiguration.KeyMgmt.WPA_EAP) ? R.string.wifi_security_wpa_eap
                    : security.get(WifiConfiguration.KeyMgmt.WPA_PSK) ? R.string.wifi_security_wpa_psk
                    : R.string.wifi_security_unknown;
            this.networkId = networkId;
        }

        public String getSsid() {
            return ssid;
        }

        public int getSecurityLabel() {
            return securityLabel;
        }

        public boolean isActive() {
            return active;
        }

        /**
         * One-way: nothing in this class clears the flag.
         */
        public void activate() {
            active = true;
        }

        public int getNetworkId() {
            return networkId;
        }
    }
}
