/*
 * Shows a list backed by a CryptoKeys adapter and, when an ad unit id is given, a smart banner ad
 * added as the last child of the root view. newInstance stores the id in the arguments bundle and
 * onCreate reads it back. onCreateView builds the list and, only if an id is present, creates the
 * AdView, which stays hidden until an ad has loaded. The pause, resume and destroy callbacks
 * forward to the AdView whenever one exists.
 */
package com.gn.codebase.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.gn.codebase.R;
import com.gn.codebase.adapter.CryptoKeys;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

public class PromotionFragment extends Fragment {
    /**
     * newInstance stores the ad unit id under this key, and onCreate reads it back from the same
     * key.
     */
    public static String AD_ID_KEY = "ad_id";
    public static byte[] encodedBytes = {0, 0, 0, 0, 0, 0, 0, 0};
    private String adUnitId;

    private AdView adView;

    /**
     * With a null adUnitId no banner is created.
     */
    public static PromotionFragment newInstance(String adUnitId) {
        // Keeping the id in the arguments bundle lets it survive when the system recreates the
        // fragment.
        PromotionFragment fragment = new PromotionFragment();
        Bundle args = new Bundle();
        args.putString(AD_ID_KEY, adUnitId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A fragment created without arguments keeps adUnitId null, so no banner is built.
        if (getArguments() != null) {
            adUnitId = getArguments().getString(AD_ID_KEY);

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_promotion, container, false);
        // The host activity's title is set again each time the view is created.
        getActivity().setTitle(getString(R.string.activity_title_promotion));

        RecyclerView listView = (RecyclerView) view.findViewById(R.id.list);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getActivity());
        listView.setLayoutManager(layoutManager);

        listView.setAdapter(new CryptoKeys(getActivity()));

        if (adUnitId != null) {
            adView = new AdView(getActivity());
            adView.setAdSize(AdSize.SMART_BANNER);
            // The banner stays GONE until onAdLoaded fires, so a failed or slow load leaves no
            // empty space.
            adView.setVisibility(View.GONE);
            adView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    adView.setVisibility(View.VISIBLE);
                }
            });

            adView.setAdUnitId(adUnitId);
            adView.setBackgroundResource(R.color.ripple_material_light);
            ((ViewGroup) view).addView(adView);

            final AdRequest adRequest = new AdRequest.Builder().build();
            // The load is posted to the view's message queue so it starts only after the banner
            // has been added to the hierarchy.
            adView.post(new Runnable() {
                @Override
                public void run() {
                    adView.loadAd(adRequest);
                }
            });
        }

        return view;
    }

    @Override
    public void onDestroy() {
        // adView is null whenever no ad unit id was given.
        if (adView != null) {
            adView.destroy();
        }

        super.onDestroy();
    }

    @Override
    public void onPause() {
        // The banner is paused before super.onPause and resumed after super.onResume, mirroring
        // each other.
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adView != null) {
            adView.resume();
        }
    }


}
