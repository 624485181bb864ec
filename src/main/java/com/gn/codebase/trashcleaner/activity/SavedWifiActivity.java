/*
 * Lists the device's saved Wi-Fi networks, with the currently connected one marked and placed
 * first. When Wi-Fi is on, onCreate reads the configured networks on a background task, wraps each
 * in a WifiNetwork and hands the list to SavedWifiAdapter. When Wi-Fi is off it only shows a toast
 * and leaves the list without an adapter.
 */
package com.gn.codebase.trashcleaner.activity;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.Toast;

import com.gn.codebase.customview.decoration.DividerDecoration;
import com.gn.codebase.settings.AppSettings;
import com.gn.codebase.trashcleaner.R;
import com.gn.codebase.trashcleaner.adapter.SavedWifiAdapter;
import com.gn.codebase.trashcleaner.adapter.SavedWifiAdapter.WifiNetwork;

import java.util.ArrayList;
import java.util.List;

public class SavedWifiActivity extends AppCompatActivity {

    private RecyclerView recyclerView;
    private WifiManager wifiManager;
    private SavedWifiAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        //set theme before anything
        setTheme(AppSettings.store.getPreferences().getInt("KEY_MAIN_THEME", R.style.TrashCleanerAppTheme));
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wifi);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        recyclerView = (RecyclerView) findViewById(android.R.id.list);

        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setHasFixedSize(true);
        recyclerView.addItemDecoration(new DividerDecoration(this));

        wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);

        // Configured networks are read only while Wi-Fi is enabled; otherwise no adapter is ever
        // set.
        if(wifiManager.isWifiEnabled())
            new AsyncTask(){

                        protected ArrayList<WifiNetwork> loadWifiItems(String... strings){

                            ArrayList<WifiNetwork> savedWifiItems = new ArrayList<>();

                            final List<WifiConfiguration> configuredWifis = wifiManager.getConfiguredNetworks();

                            // A null result from getConfiguredNetworks yields an empty list rather
                            // than an error.
                            if(configuredWifis != null){
                                for (WifiConfiguration wifi : configuredWifis) {
                                    // Surrounding quotes are stripped from each SSID, turning
                                    // "\"Home\"" into Home, so it compares equal to the connected
                                    // SSID, which is stripped the same way.
                                    WifiNetwork wifiNetwork = new WifiNetwork(wifi.SSID.replace("\"", ""),
                                            wifi.allowedKeyManagement, wifi.networkId);

                                    if(wifiManager.getConnectionInfo().getSSID().replace("\"", "")
                                            .equals(wifiNetwork.getSsid())) {
                                        // The connected network is activated and inserted at index
                                        // 0, so it leads the list while the others keep their
                                        // configured order.
                                        wifiNetwork.activate();
                                        savedWifiItems.add(0, wifiNetwork);
                                    }
                                    else savedWifiItems.add(wifiNetwork);
                                }
                            }
                            return savedWifiItems;
                        }

                        protected void showWifiItems(ArrayList<WifiNetwork> savedWifiItems) {
                            adapter = new SavedWifiAdapter(SavedWifiActivity.this, savedWifiItems);
                            recyclerView.setAdapter(adapter);
                        }

                        @Override
                        protected Object doInBackground(Object[] params) {
                            return loadWifiItems((String[])params);
                        }

                        @Override
                        protected void onPostExecute(Object result) {
                            showWifiItems((ArrayList<WifiNetwork>)result);
                        }
                    }.execute(new String[0]);
        else Toast.makeText(this, R.string.wifi_is_off, Toast.LENGTH_SHORT).show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId()==android.R.id.home)
        {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
