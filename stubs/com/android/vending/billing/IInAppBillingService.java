// Stand-in for the Play Store's in-app billing service (version 3 interface), which cannot be had
// here. Its Stub answers as a store where nothing was bought: billing is supported, the inventory
// is empty unless a test itself calls setPurchase, and every purchase request is refused.
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import java.util.ArrayList;

public interface IInAppBillingService {

    int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;

    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;

    class Stub extends Binder implements IInAppBillingService {
        private final ArrayList<String> purchaseData = new ArrayList<>();
        private final ArrayList<String> signatures = new ArrayList<>();

        public static IInAppBillingService asInterface(IBinder binder) {
            return binder instanceof IInAppBillingService ? (IInAppBillingService) binder : null;
        }

        /** For tests only: records an owned item as the store would report it. */
        public void setPurchase(String data, String signature) {
            purchaseData.add(data);
            signatures.add(signature);
        }

        @Override
        public int isBillingSupported(int apiVersion, String packageName, String type) {
            // Returns a fixed 0 for any version and type, unlike the Play Store service, which
            // answers per request.
            return 0;
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            Bundle bundle = new Bundle();
            bundle.putInt("RESPONSE_CODE", 0);
            bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<>(purchaseData));
            bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<>(signatures));
            return bundle;
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
            Bundle bundle = new Bundle();
            // Always answers code 3 with no BUY_INTENT, unlike the Play Store service, which
            // answers 0 with one for a product it sells.
            bundle.putInt("RESPONSE_CODE", 3);
            return bundle;
        }
    }
}
