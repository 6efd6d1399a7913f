/*
 * Stand-in for the Play Store's In-app Billing service (API version 3), which the app binds with
 * action com.android.vending.billing.InAppBillingService.BIND in package com.android.vending.
 * It is not the store and answers unpaid: billing is supported, getPurchases lists only the
 * purchases held here (none, unless a test adds one to Stub.held), getBuyIntent answers that the
 * user cancelled (response 1), and consumePurchase consumes a held purchase by its token.
 */
package com.android.vending.billing;

import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public interface IInAppBillingService {

    int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;

    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;

    int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException;

    class Stub {
        /** Purchases held by the stand-in, each {item type, purchase JSON, signature}. */
        public static final List<String[]> held = new CopyOnWriteArrayList<String[]>();

        private static final IInAppBillingService service = new IInAppBillingService() {
            @Override
            public int isBillingSupported(int apiVersion, String packageName, String type) {
                return 0;
            }

            @Override
            public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
                Bundle bundle = new Bundle();
                bundle.putInt("RESPONSE_CODE", 1);
                return bundle;
            }

            @Override
            public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
                ArrayList<String> data = new ArrayList<String>();
                ArrayList<String> signatures = new ArrayList<String>();
                for (String[] purchase : held) {
                    if (purchase[0].equals(type)) {
                        data.add(purchase[1]);
                        signatures.add(purchase[2]);
                    }
                }
                Bundle bundle = new Bundle();
                bundle.putInt("RESPONSE_CODE", 0);
                bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
                bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
                return bundle;
            }

            @Override
            public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
                for (String[] purchase : held) {
                    try {
                        if (new JSONObject(purchase[1]).optString("purchaseToken").equals(purchaseToken)) {
                            held.remove(purchase);
                            return 0;
                        }
                    } catch (JSONException e) {
                        // not a purchase of this token
                    }
                }
                return 8;
            }
        };

        /** Every binding, including the null binder of a test host, reaches the stand-in. */
        public static IInAppBillingService asInterface(IBinder binder) {
            return service;
        }
    }
}
