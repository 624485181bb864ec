/*
 * Shows details of one installed package along with the ad networks the caller passes in, and
 * offers to uninstall it. onCreate checks that the package exists, reads the two intent extras and
 * binds the views, then calls loadAppDetails. That method fills the header and an eight-row
 * name/value list at once. It also starts a background thread that asks the package manager for
 * the app size through reflection, and that size reaches the adapter later on the main thread. The
 * uninstall button opens the system delete screen, and onActivityResult closes this screen with
 * RESULT_OK once the package can no longer be found.
 */
package com.gn.codebase.trashcleaner.activity;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.gn.clean.codebase.icon.IconLoader;
import com.gn.codebase.customview.decoration.ItemDividerDecoration;
import com.gn.codebase.storage.FileSizeFormatter;
import com.gn.codebase.storage.TimeFormatUtils;
import com.gn.codebase.trashcleaner.R;
import com.gn.codebase.trashcleaner.adapter.AdWareDetailAdapter;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;

public class AdWareDetailActivity extends AppCompatActivity {
    private String packageName;
    /**
     * Comes from the EXTRA_KEY_ADWARE extra and is null if the caller left it out; loadAppDetails
     * then ends in finish().
     */
    private ArrayList<String> adwareNetworks;

    private ImageView iconView;
    private TextView titleView;
    private RecyclerView recyclerView;

    private FloatingActionButton uninstallButton;

    /**
     * Must run after the views are bound, because it writes to iconView, titleView and
     * recyclerView. The icon load starts before the try block, so the icon is requested even when
     * the package lookup then fails.
     */
    private void loadAppDetails() {
        IconLoader.getInstance(getApplicationContext()).loadIcon(packageName, iconView);
        try {
            PackageManager packageManager = getPackageManager();
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(packageName, 0);
            PackageInfo info = packageManager.getPackageInfo(packageName, 0);
            // System apps, internal-only installs and apps with no stated install location get the
            // phone storage label. Otherwise the external-storage flag decides: an auto-location
            // app whose flags include FLAG_EXTERNAL_STORAGE gets the SD storage label, and without
            // that flag it gets phone storage.
            String installLocation = getString((applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == ApplicationInfo.FLAG_SYSTEM
                    || info.installLocation == PackageInfo.INSTALL_LOCATION_INTERNAL_ONLY ? R.string.app_detail_phone_storage
                    : info.installLocation == PackageInfo.INSTALL_LOCATION_UNSPECIFIED ? R.string.app_detail_phone_storage
                    : info.installLocation == PackageInfo.INSTALL_LOCATION_INTERNAL_ONLY
                    || (applicationInfo.flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) == ApplicationInfo.FLAG_EXTERNAL_STORAGE ?
                    R.string.app_detail_sd_storage : R.string.app_detail_phone_storage);

            titleView.setText(applicationInfo.loadLabel(packageManager).toString());

            // Joins the networks one per line, so A, B and C become three lines. An empty or null
            // list throws here, and the RuntimeException catch below closes the screen.
            String networkNames = adwareNetworks.get(0);
            for (int i = 1; i < adwareNetworks.size(); i++) {
                networkNames = networkNames + "\n" + adwareNetworks.get(i);
            }
            // load details
            String[] names = new String[]{
                    getString(R.string.app_detail_package_name),
                    getString(R.string.app_detail_version_code),
                    getString(R.string.app_detail_version_name),
                    getString(R.string.app_detail_size),
                    getString(R.string.app_detail_install_time),
                    getString(R.string.app_detail_install_location),
                    getString(R.string.app_detail_install_path),
                    getString(R.string.app_detail_adware_network)
            };
            // Each value matches the label in names at the same index, so both arrays must keep
            // the same length and order. The size value starts as an empty string; the size found
            // in the background is later passed to the adapter's updateValue.
            String[] vals = new String[]{packageName,
                    info.versionCode + "",
                    info.versionName,
                    "",
                    TimeFormatUtils.formatInstallTime(this, info.firstInstallTime),
                    installLocation,
                    info.applicationInfo.publicSourceDir,
                    networkNames
            };

            // Each row is a map with the keys name and value, which is the form
            // AdWareDetailAdapter receives.
            ArrayList<HashMap<String,String>> items = new ArrayList<HashMap<String,String>>();
            for (int i = 0; i < names.length; i++) {
                HashMap<String,String> hashMap = new HashMap<String,String>();
                hashMap.put("name", names[i]);
                hashMap.put("value", vals[i]);
                items.add(hashMap);
            }
            if (items.size() > 0) {
                recyclerView.setAdapter(new AdWareDetailAdapter(this, items));
            } else
                finish();
        } catch (PackageManager.NameNotFoundException | RuntimeException ignore) {
            // Any lookup or runtime failure while building the rows closes the screen, and no
            // size query starts for the missing adapter.
            finish();
            return;
        }
        // the app size is only available through the hidden getPackageSizeInfo API
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Runs off the main thread. If the method is missing or the call fails, the
                // exceptions are dropped and the size value stays empty.
                try {
                    PackageManager pm = getPackageManager();
                    Method method = pm.getClass().getMethod("getPackageSizeInfo", String.class, IPackageStatsObserver.class);
                    method.invoke(getPackageManager(), packageName, new IPackageStatsObserver.Stub() {
                        @Override
                        public void onGetStatsCompleted(final PackageStats stats, boolean succeeded) {
                            // The observer is called back on a binder thread, so the adapter is
                            // changed only on the main thread.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The adapter exists here because loadAppDetails returns
                                    // before starting this thread when building the rows fails.
                                    AdWareDetailAdapter adapter = ((AdWareDetailAdapter) recyclerView.getAdapter());
                                    // Only the code size is used. When it is zero the APK file
                                    // length is used instead, so codeSize 0 with a 3,145,728-byte
                                    // APK shows 3,145,728 bytes formatted. If the package is gone
                                    // by then, taken stays 0.
                                    long taken = stats.codeSize;
                                    if (taken == 0) {
                                        try {
                                            File apk = new File(getPackageManager().getApplicationInfo(packageName, 0).publicSourceDir);
                                            taken = apk.length();
                                        } catch (PackageManager.NameNotFoundException e1) {
                                            e1.printStackTrace();
                                        }
                                    }
                                    adapter.updateValue(FileSizeFormatter.formatBytes(taken));
                                }
                            });
                        }
                    });
                } catch (NoSuchMethodException | InvocationTargetException | IllegalAccessException ignore) {
                }
            }
        }).start();
    }

    /**
     * Ignores the request and result codes and looks the package up again. A cancelled uninstall
     * leaves this screen open, and a completed one closes it with RESULT_OK for the caller.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // the package is gone when the uninstall succeeded
        try {
            getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e1) {
            setResult(RESULT_OK);
            finish();
        }
    }

    /**
     * On Lollipop and later the exit plays the activity's return transition. On older versions it
     * finishes with a slide animation set right after finish().
     */
    @Override
    public void onBackPressed() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            supportFinishAfterTransition();
        else {
            finish();
            overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The package is checked before any layout is set, so a package that is no longer
        // installed shows a toast and closes the screen at once.
        packageName = getIntent().getStringExtra("EXTRA_KEY_PACKAGE_ID");
        try {
            getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException ignore) {
            Toast.makeText(this, R.string.app_is_not_installed, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        adwareNetworks = getIntent().getStringArrayListExtra("EXTRA_KEY_ADWARE");

        setContentView(R.layout.activity_adware_detail);

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        iconView = (ImageView) findViewById(R.id.app_icon);
        titleView = (TextView) findViewById(R.id.app_title);
        recyclerView = (RecyclerView) findViewById(android.R.id.list);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.addItemDecoration(new ItemDividerDecoration(this, LinearLayoutManager.VERTICAL));

        uninstallButton = (FloatingActionButton) findViewById(R.id.uninstall_fab);
        uninstallButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Uri packageUri = Uri.parse("package:" + packageName);
                    Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageUri);
                    // Request code 0 sends the result to onActivityResult, which judges success by
                    // the package lookup. Any failure to start the delete screen is only printed.
                    startActivityForResult(uninstallIntent, 0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        loadAppDetails();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The toolbar's home button goes through onBackPressed so it gets the same exit animation.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
