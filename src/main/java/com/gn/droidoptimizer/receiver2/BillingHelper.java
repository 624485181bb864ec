/*
 * Wraps the store's billing service, which startSetup binds. The service field is set on
 * connection and read by the inventory query and the purchase launch, so both need setup to have
 * connected first. A query runs on its own thread and reports back on the main thread. A purchase
 * stores its request code and listener until handleActivityResult matches the result, purchase
 * data counts only when its signature verifies against the given public key, and dispose unbinds.
 */
package com.gn.droidoptimizer.receiver2;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;

/**
 * Talks to the store's in-app billing service: setup, inventory query, purchase flow and its
 * activity result. Purchases are accepted only with a valid signature for the app's public key.
 */
public class BillingHelper {
    /**
     * Response codes of the billing service; only 0 counts as success in BillingResult.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int BILLING_RESPONSE_RESULT_ERROR = 6;

    /**
     * The application context, so holding the helper does not keep an activity alive.
     */
    private final Context context;
    private final String publicKey;
    /**
     * Posts results to the main thread, so inventory listeners run there even though the query
     * itself does not.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean debugLogging;
    private IInAppBillingService service;
    private ServiceConnection connection;
    private int requestCode;
    private PurchaseListener purchaseListener;

    public BillingHelper(Context context, String base64PublicKey) {
        this.context = context.getApplicationContext();
        this.publicKey = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable) {
        debugLogging = enable;
    }

    public void startSetup(final SetupListener listener) {
        connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                service = IInAppBillingService.Stub.asInterface(binder);
                // Stays 3 when the binder yields no interface; a thrown call turns it into 6.
                int response = BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE;
                try {
                    // Version 3 of the billing API for in-app items, the same version and type
                    // that every call below uses.
                    if (service != null)
                        response = service.isBillingSupported(3, context.getPackageName(), "inapp");
                } catch (Exception e) {
                    response = BILLING_RESPONSE_RESULT_ERROR;
                }
                listener.onSetupFinished(new BillingResult(response, response == BILLING_RESPONSE_RESULT_OK
                        ? "Setup successful." : "Billing is not available."));
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Later calls then find service null, catch the resulting exception and report an
                // error result.
                service = null;
            }
        };
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        intent.setPackage("com.android.vending");
        // When the bind fails, the listener hears at once, and connection is cleared so that
        // dispose does not unbind something that was never bound.
        if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
            connection = null;
            listener.onSetupFinished(new BillingResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Billing service unavailable on device."));
        }
    }

    public void queryInventoryAsync(final InventoryListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final BillingInventory inventory = new BillingInventory();
                BillingResult result;
                try {
                    // Without a connected service this throws, and the query reports an error
                    // result.
                    Bundle owned = service.getPurchases(3, context.getPackageName(), "inapp", null);
                    int response = owned.getInt("RESPONSE_CODE");
                    ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                    ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                    // The response check comes first, so the lists are never read when the code is
                    // not 0. Each entry's signature sits at the same index as its data.
                    for (int i = 0; response == BILLING_RESPONSE_RESULT_OK && i < data.size(); i++) {
                        // An entry that fails verification is left out without an error, so the
                        // inventory holds only verified items. A later entry with the same SKU
                        // replaces an earlier one.
                        if (verify(data.get(i), signatures.get(i))) {
                            BillingPurchase purchase = new BillingPurchase(data.get(i));
                            inventory.purchases.put(purchase.getSku(), purchase);
                        }
                    }
                    result = new BillingResult(response, "Inventory refreshed.");
                } catch (Exception e) {
                    // Any failure, including purchase JSON that cannot be parsed, yields an empty
                    // inventory with code 6.
                    result = new BillingResult(BILLING_RESPONSE_RESULT_ERROR, "Error refreshing inventory: " + e);
                }
                final BillingResult finalResult = result;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onInventoryQueried(finalResult, inventory);
                    }
                });
            }
        }).start();
    }

    public void launchPurchaseFlow(Activity activity, String sku, int requestCode, PurchaseListener listener, String payload) {
        try {
            Bundle buy = service.getBuyIntent(3, context.getPackageName(), sku, "inapp", payload);
            int response = buy.getInt("RESPONSE_CODE");
            // A non-zero code from the store ends the flow here, and the stored request code and
            // listener stay as they were.
            if (response != BILLING_RESPONSE_RESULT_OK) {
                listener.onPurchaseFinished(new BillingResult(response, "Unable to buy item."), null);
                return;
            }
            // Saved only once a buy intent exists, so handleActivityResult can match it. The
            // calling activity must pass its result there.
            this.requestCode = requestCode;
            this.purchaseListener = listener;
            PendingIntent pendingIntent = buy.getParcelable("BUY_INTENT");
            activity.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (Exception e) {
            listener.onPurchaseFinished(new BillingResult(BILLING_RESPONSE_RESULT_ERROR, "Failed to launch purchase flow: " + e), null);
        }
    }

    /**
     * Returns false for a request code that this helper did not start.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // A result also counts only once: the listener is cleared before it is called, so a repeat
        // with the same code returns false.
        if (purchaseListener == null || requestCode != this.requestCode)
            return false;
        PurchaseListener listener = purchaseListener;
        purchaseListener = null;
        // A null intent, a result other than RESULT_OK or a non-zero RESPONSE_CODE are all
        // reported as user canceled (1). A missing RESPONSE_CODE counts as 0.
        if (data == null || resultCode != Activity.RESULT_OK
                || data.getIntExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK) != BILLING_RESPONSE_RESULT_OK) {
            listener.onPurchaseFinished(new BillingResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "Purchase canceled."), null);
            return true;
        }
        String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
        try {
            // A failed signature check and purchase JSON that cannot be parsed both land in the
            // catch, which reports code 6 with the exception's message.
            if (!verify(purchaseData, data.getStringExtra("INAPP_DATA_SIGNATURE")))
                throw new SecurityException("Signature verification failed.");
            listener.onPurchaseFinished(new BillingResult(BILLING_RESPONSE_RESULT_OK, "Success"), new BillingPurchase(purchaseData));
        } catch (Exception e) {
            listener.onPurchaseFinished(new BillingResult(BILLING_RESPONSE_RESULT_ERROR, e.getMessage()), null);
        }
        return true;
    }

    public void dispose() {
        // Unbinds only when a bind succeeded.
        if (connection != null)
            context.unbindService(connection);
        connection = null;
        service = null;
        purchaseListener = null;
    }

    /**
     * Builds the RSA key from the Base64 X.509 key on every call and checks a SHA1withRSA
     * signature over the data's UTF-8 bytes. Any failure, such as null data or a malformed key or
     * signature, returns false.
     */
    private boolean verify(String data, String signature) {
        try {
            PublicKey key = KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(Base64.decode(publicKey, Base64.DEFAULT)));
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(key);
            sig.update(data.getBytes("UTF-8"));
            return sig.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            if (debugLogging)
                Log.d("In App Purchase", "Purchase not verified: " + e);
            return false;
        }
    }

    public interface SetupListener {
        void onSetupFinished(BillingResult result);
    }

    public interface InventoryListener {
        void onInventoryQueried(BillingResult result, BillingInventory inventory);
    }

    public interface PurchaseListener {
        void onPurchaseFinished(BillingResult result, BillingPurchase purchase);
    }
}
