/*
 * Adds an in-app purchase of the premium upgrade on top of BaseMainActivity. onCreate calls
 * initBilling, which decrypts the public key and starts asynchronous helper setup; on success it
 * registers a purchases-updated receiver and queries the inventory. The inventory and purchase
 * listeners check each purchase with verifyPurchase and write "GG" as the ad flag, then refresh
 * the pager fragments so the menu and ads update. onDestroy unregisters the receiver and disposes
 * of the helper, setting billingHelper to null, which every pending callback checks before acting.
 */
package com.gn.droidoptimizer.activity;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.util.Log;

import com.gn.codebase.settings.AppSettings;
import com.gn.codebase.storage.CryptoUtils;
import com.gn.droidcleaner.R;
import com.gn.droidoptimizer.receiver2.BillingInventory;
import com.gn.droidoptimizer.receiver2.BillingPurchase;
import com.gn.droidoptimizer.receiver2.BillingResult;
import com.gn.droidoptimizer.receiver2.BillingHelper;
import com.gn.droidoptimizer.receiver2.CallbackReceiver;

/**
 * Main activity; adds the in-app purchase of the premium (ad-free) upgrade.
 */
public class MainActivity extends BaseMainActivity implements CallbackReceiver.Listener {
    private CallbackReceiver billingReceiver;
    private BillingHelper billingHelper;
    /**
     * Request code for launchPurchaseFlow, which handleActivityResult recognizes. It stays
     * distinct from the settings request code 1 used in BaseMainActivity.
     */
    private static final int RC_REQUEST = 10001;

	/*
     * In app purchase
	 */

    private void initBilling() {
        String base64EncodedPublicKey;
        try {
            // If decryption throws, the method returns before the helper is created. billingHelper
            // then stays null and purchasePremium does nothing.
            base64EncodedPublicKey = CryptoUtils.decrypt("B3i2WEtsyPbRU3oPhWXiJ6+Mmqv1W05xfNjOotocLlgRf+QREL1B3q5RGEs0ub9fDtV8bmOdyfYk4KslYt9mV0ZA2QgmWhDy48tq8M862kFIhHjqzQLouAqsP0xX7e5Rume8ek8Wh4PoSnFzkAefdwSqbY+8qpm68jiErq4fDmrVHuSVAiLYonLUKCf2dH2nq/QmkWEU8s+UU+fjZiX4x0TCEOH+PLhCn3S3rZvAq6Iwmlc9dNjj3URf6RxP/6BXoMpISvqjHl64/gPQigPn1Lpo/qOr1XlugBfD0igiF2tjFAHL3exQj2kzEmpIjPQyokGMsAhB2nyzjgmozXCwEoeBWkf/WuX/I1gMU00QzxU0HFNct3rBg/Fm3hSwVT7MJz69ub5kvtZZUDoEzTea7mT4HFcD3UkC5lihvOqOtiDkusL+ZJCbv93YS2/zf5pOzmY/B0tXzPQzLeiuRtk3Vxbed79MqXC0A3p8UAUAaDmewsucHoTAAif4IuJSNtQ/3s9BelSKZILO6bL9D66bNg==");
        }catch (Exception ex){
            return;
        }

        billingHelper = new BillingHelper(this, base64EncodedPublicKey);

        // enable debug logging
        billingHelper.enableDebugLogging(true);

        // Start setup; the listener is called once setup completes.
        Log.d("In App Purchase", "Starting setup.");
        // Setup completes asynchronously. The receiver registration and the first inventory query
        // happen only inside this callback, and only on success.
        billingHelper.startSetup(new BillingHelper.SetupListener() {
            @Override
            public void onSetupFinished(BillingResult result) {
                Log.d("In App Purchase", "Setup finished.");

                // On failure nothing is registered, and the stored "GG" value from earlier runs
                // stays in effect.
                if (!result.isSuccess()) {
                    // Oh noes, there was a problem.
                    String message = "**** TrivialDrive Error: Problem setting up in-app billing: " + result;
                    Log.e("In App Purchase", message);
                    return;
                }

                // Have we been disposed of in the meantime? If so, quit.
                if (billingHelper == null) return;

                // Register for broadcast messages about updated purchases.
                billingReceiver = new CallbackReceiver(MainActivity.this);
                // A purchases-updated broadcast reaches CallbackReceiver, which calls onAction
                // below to query the inventory again.
                IntentFilter broadcastFilter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
                registerReceiver(billingReceiver, broadcastFilter);

                // Query the inventory of owned items.
                Log.d("In App Purchase", "Setup successful. Querying inventory.");
                billingHelper.queryInventoryAsync(inventoryListener);
            }
        });
    }

    BillingHelper.InventoryListener inventoryListener = new BillingHelper.InventoryListener() {
        @Override
        public void onInventoryQueried(BillingResult result, BillingInventory inventory) {
            Log.d("In App Purchase", "Query inventory finished.");

            // Have we been disposed of in the meantime? If so, quit.
            if (billingHelper == null) return;

            // Is it a failure?
            if (result.isFailure()) {
                Log.e("In App Purchase", "**** TrivialDrive Error: Failed to query inventory: " + result);
                return;
            }

            Log.d("In App Purchase", "Query inventory was successful.");

	        /*
             * Check for items we own; each purchase goes through
	         * verifyPurchase().
	         */

            // Do we have Premium?
            boolean premium = false;
            BillingPurchase premiumPurchase = inventory.getPurchase("cleaner_master_premium");

            // A premium purchase counts only if it passes verifyPurchase. A missing or failing
            // purchase leaves premium false.
            if (premiumPurchase != null && verifyPurchase(premiumPurchase))
                premium = true;

            Log.d("In App Purchase", "User is " + (premium ? "PREMIUM" : "NOT PREMIUM"));
            // "GG" means ads are shown, so it is written as the inverse of premium on every
            // successful query. Other screens read it with a default of true until the first query
            // completes.
            AppSettings.store.getPreferences().putBoolean("GG", !premium);
            pagerAdapter.refreshFragments();

            Log.d("In App Purchase", "Initial inventory query finished; enabling main UI.");
        }
    };

    /**
     * Unlike the inventory listener, this listener only ever sets "GG" to false. A failed or
     * unverified purchase leaves the stored value unchanged.
     */
    BillingHelper.PurchaseListener purchaseListener = new BillingHelper.PurchaseListener() {
        @Override
        public void onPurchaseFinished(BillingResult result, BillingPurchase purchase) {
            Log.d("In App Purchase", "Purchase finished: " + result + ", purchase: " + purchase);

            // if we were disposed of in the meantime, quit.
            if (billingHelper == null) return;

            if (result.isFailure()) {
                String message = "**** Error: Error purchasing: " + result;
                Log.e("In App Purchase", message);
                return;
            }
            if (!verifyPurchase(purchase)) {
                String message = "**** Error: Error purchasing. Authenticity verification failed.";
                Log.e("In App Purchase", message);
                return;
            }

            if (purchase.getSku().equals("cleaner_master_premium")) {
                // bought the premium upgrade!
                AppSettings.store.getPreferences().putBoolean("GG", false);
                pagerAdapter.refreshFragments();
            }
        }
    };

    /**
     * Decrypts the purchase's developer payload and accepts it only when it equals the fixed value
     * that purchasePremium encrypts. Any exception during decryption makes the result false.
     */
    boolean verifyPurchase(BillingPurchase purchase) {
        String developerPayload = purchase.getDeveloperPayload();
        String accessData;
        try {
            accessData = CryptoUtils.decrypt(developerPayload);
            if (accessData.equals("89QGanVcKmMiNdCaneM"))
                return true;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    @Override
    protected MainPagerAdapter createPagerAdapter() {
        // The side-menu page takes .75 of the pager width, the same .75 that transformPage and
        // computeTransition use as the scroll range.
        return new DefaultMainPagerAdapter(getSupportFragmentManager(), .75f);
    }

    public void purchasePremium() {
        if (billingHelper == null) return;
        String base64EncodedAccessToken;
        try {
            // The access value is encrypted into the developer payload that verifyPurchase later
            // decrypts and compares. If encryption fails, the flow still launches with an empty
            // payload.
            base64EncodedAccessToken = CryptoUtils.encrypt("89QGanVcKmMiNdCaneM");
        } catch (Exception ex) {
            ex.printStackTrace();
            base64EncodedAccessToken = "";
        }
        billingHelper.launchPurchaseFlow(this, "cleaner_master_premium", RC_REQUEST, purchaseListener, base64EncodedAccessToken);
    }

    @Override
    public void onAction() {
        // Called from CallbackReceiver. The receiver is registered only after the helper is set up
        // and is unregistered before the helper is disposed in onDestroy.
        billingHelper.queryInventoryAsync(inventoryListener);
    }

    /**
     * The billing helper gets the result first. Anything it does not handle, or any result when
     * billing is unset, goes to BaseMainActivity, which handles the settings restart.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("In App Purchase", "onActivityResult(" + requestCode + "," + resultCode + "," + data);
        // Pass on the activity result to the helper for handling
        if (billingHelper == null || !billingHelper.handleActivityResult(requestCode, resultCode, data)) {
            // not handled, so handle it ourselves
            super.onActivityResult(requestCode, resultCode, data);
        } else {
            Log.d("In App Purchase", "onActivityResult handled by IABUtil.");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Any exception from billing setup is swallowed, so the main screen still opens without
        // purchase support.
        try {
            initBilling();
        }catch (Exception ex){
        }
    }

    /**
     * Unregisters the purchase receiver and disposes of the billing helper.
     */
    @Override
    public void onDestroy() {

        // The receiver is null when setup failed or has not finished yet.
        if (billingReceiver != null) {
            unregisterReceiver(billingReceiver);
        }

        Log.d("In App Purchase", "Destroying helper.");
        if (billingHelper != null) {
            billingHelper.dispose();
            // Setting the field to null is how in-flight setup, inventory and purchase callbacks
            // learn to stop.
            billingHelper = null;
        }

        super.onDestroy();
    }

    @Override
    public void onSideMenuItemSelected(@IdRes int id) {
        // The base class runs first. side_menu_no_ads starts nothing there, so this switch handles
        // it alone.
        super.onSideMenuItemSelected(id);

        switch (id) {
            case R.id.side_menu_no_ads:
                purchasePremium();
                break;
        }
    }
}
