/*
 * Lists shortcuts to the history or settings screens of a fixed set of apps, keeping only the
 * installed ones, plus an in-app saved Wi-Fi entry below Android M. Rows are keyed by the strings
 * in packageNames. onBindViewHolder turns each key into an icon and a label, and a tap reaches
 * onItemClick through the view holder, which picks an intent for that key and starts it. Row order
 * follows PRIVACY_PACKAGES, and wifi comes last when present.
 */
package com.gn.codebase.trashcleaner.adapter;

import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.provider.CallLog;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.gn.codebase.adapter.BaseRecyclerAdapter;
import com.gn.codebase.trashcleaner.R;
import com.gn.codebase.trashcleaner.activity.SavedWifiActivity;

import java.util.ArrayList;
import java.util.HashMap;

public class PrivacyHistoryAdapter extends BaseRecyclerAdapter implements PrivacyItemListener {

    /**
     * Sets which apps are probed and the order in which they appear.
     */
    private static final String[] PRIVACY_PACKAGES = new String[] {
            "com.android.dialer",
            "com.android.mms",
            "com.android.vending",
            "com.google.android.gms",
            "com.google.android.googlequicksearchbox",
            "com.google.android.youtube",
            "com.android.chrome",
            "com.android.providers.downloads",
    };
    /**
     * Label resource for each row key; wifi is a row key, not a package. Every key that can enter
     * packageNames needs an entry here, because the looked-up Integer is unboxed to an int
     * resource id when a row is bound.
     */
    private static final HashMap<String, Integer> historyLabels = new HashMap<String, Integer>() {{
        put("com.android.dialer", R.string.history_call_log);
        put("com.android.mms", R.string.history_messages);
        put("com.android.vending", R.string.history_google_play);
        put("com.google.android.gms", R.string.history_google_play_service);
        put("com.google.android.googlequicksearchbox", R.string.history_google_search);
        put("com.google.android.youtube", R.string.history_youtube);
        put("com.android.chrome", R.string.history_chrome);
        put("com.android.providers.downloads", R.string.history_download);
        put("wifi", R.string.history_wifi);
    }};
    private Context context;
    private LayoutInflater inflater;
    private PackageManager packageManager;
    private ArrayList<String> packageNames = new ArrayList<>();

    /**
     * Probes each package with getPackageInfo, and a NameNotFoundException just leaves that
     * package out. The list is built once here and not changed afterwards.
     */
    public PrivacyHistoryAdapter(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        setHasStableIds(true);
        packageManager = context.getPackageManager();
        // only list the apps that are installed
        for (String pName : PRIVACY_PACKAGES) {
            try {
                packageManager.getPackageInfo(pName, 0);
                packageNames.add(pName);
            } catch (PackageManager.NameNotFoundException ignore) {
            }
        }
        // The Wi-Fi row is added only below API 23.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            packageNames.add("wifi");
    }

    /**
     * Each key gets its own intent: the call log by MIME type, the messaging app by directory
     * type, named settings activities for Play and Play services, the search settings action, the
     * Chrome history page, the system downloads view, or SavedWifiActivity. YouTube goes through
     * openYoutubeSettings and returns early, and an unknown key does nothing.
     */
    @Override
    public void onItemClick(int position) {
        String packageName = packageNames.get(position);
        Intent intent;
        if (packageName.equals("com.android.dialer")) {
            intent = new Intent();
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setAction(Intent.ACTION_VIEW);
            intent.setType(CallLog.Calls.CONTENT_TYPE);
        } else if (packageName.equals("com.android.mms")) {
            intent = new Intent(Intent.ACTION_MAIN);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.setType("vnd.android-dir/mms-sms");
        } else if (packageName.equals("com.android.vending")) {
            intent = new Intent();
            ComponentName componentName = new ComponentName("com.android.vending", "com.google.android.finsky.activities.SettingsActivity");
            intent.setComponent(componentName);
        } else if (packageName.equals("com.google.android.gms")) {
            intent = new Intent(Intent.ACTION_VIEW);
            ComponentName componentName = new ComponentName("com.google.android.gms", "com.google.android.gms.app.settings.ManageSpaceActivity");
            intent.setComponent(componentName);
        } else if (packageName.equals("com.google.android.googlequicksearchbox")) {
            intent = new Intent("android.search.action.SEARCH_SETTINGS");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
        } else if (packageName.equals("com.google.android.youtube")) {
            openYoutubeSettings(context);
            return;
        } else if (packageName.equals("com.android.chrome")) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://history.google.com"));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // setPackage sends the history URL to Chrome and not to whatever browser is the
            // default.
            intent.setPackage("com.android.chrome");
        } else if (packageName.equals("com.android.providers.downloads")) {
            intent = new Intent(DownloadManager.ACTION_VIEW_DOWNLOADS);
        } else if (packageName.equals("wifi")) {
            intent = new Intent(context, SavedWifiActivity.class);
        } else
            return;

        // A missing or refused target, such as ActivityNotFoundException, is printed and otherwise
        // ignored.
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The tablet activity is tried only when starting the phone activity throws. If both fail, the
     * tap has no visible effect.
     */
    public void openYoutubeSettings(Context context) {
        Intent intent = new Intent();
        intent.addCategory("android.intent.category.DEVELOPMENT_PREFERENCE");

        // the settings activity lives in a different class on tablets
        try {
            intent.setComponent(new ComponentName( "com.google.android.youtube","com.google.android.youtube" + ".SettingsActivity"));
            context.startActivity(intent);

        } catch (Exception e) {
            try {
                intent.setComponent(new ComponentName("com.google.android.youtube", "com.google.android.youtube" + ".app.tablet.SettingsActivity"));
                context.startActivity(intent);
            } catch (Exception ignored) {
            }
        }

    }

    @Override
    public int getItemCount() {
        return packageNames.size();
    }

    /**
     * Row keys are distinct, so their string hash codes serve as the stable ids turned on in the
     * constructor.
     */
    @Override
    public long getItemId(int position) {
        return packageNames.get(position).hashCode();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Wi-Fi uses a bundled drawable. For a package uninstalled since the list was built, the
        // icon stays null and the image is cleared.
        String packageName = packageNames.get(position);
        Drawable icon = null;
        if (packageName.equals("wifi")) {
            icon = ContextCompat.getDrawable(context, R.drawable.history_wifi);
        } else try {
            icon = packageManager.getApplicationIcon(packageName);
        } catch (PackageManager.NameNotFoundException ignore) {
        }
        PrivacyViewHolder viewHolder = (PrivacyViewHolder) holder;
        viewHolder.iconView.setImageDrawable(icon);
        viewHolder.titleView.setText(historyLabels.get(packageName));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new PrivacyViewHolder(inflater.inflate(R.layout.layout_list_item_manual, parent
                , false), this);
    }

    /**
     * Binds one row's views and forwards a tap to the adapter with the holder's adapter position
     * at the time of the tap.
     */
    static class PrivacyViewHolder extends RecyclerView.ViewHolder {
        ImageView iconView;
        TextView titleView;
        private PrivacyItemListener listener;

        public PrivacyViewHolder(View itemView, final PrivacyHistoryAdapter privacyAdapter) {
            super(itemView);
            listener = privacyAdapter;
            iconView = (ImageView) itemView.findViewById(R.id.list_item_trash_privacy_icon);
            titleView = (TextView) itemView.findViewById(R.id.list_item_trash_privacy_title);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onItemClick(PrivacyViewHolder.this.getAdapterPosition());
                }
            });
        }
    }
}
