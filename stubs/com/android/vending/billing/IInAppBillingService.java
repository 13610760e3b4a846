package com.android.vending.billing;

import android.os.Bundle;
import android.os.IBinder;

import java.util.ArrayList;

/**
 * Stand-in for Play's in-app billing service (its v3 interface; a billing service is not rebuilt).
 * It always answers unpaid: no purchases, no price, and a buy that ends without one. Only a test's
 * own call to setPurchaseForTesting makes it report a purchase (which UpgradeVerifier still checks).
 */
public interface IInAppBillingService {
    int RESULT_OK = 0;
    int RESULT_BILLING_UNAVAILABLE = 3;

    Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle);

    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload);

    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken);

    class Stub {
        private static String purchaseData;
        private static String signature;

        public static void setPurchaseForTesting(String data, String dataSignature) {
            purchaseData = data;
            signature = dataSignature;
        }

        /** The binder is not read: every connection gets the unpaid stand-in. */
        public static IInAppBillingService asInterface(IBinder binder) {
            return new IInAppBillingService() {
                @Override
                public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
                    Bundle result = new Bundle();
                    result.putInt("RESPONSE_CODE", RESULT_OK);
                    result.putStringArrayList("DETAILS_LIST", new ArrayList<>());
                    return result;
                }

                @Override
                public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
                    Bundle result = new Bundle();
                    result.putInt("RESPONSE_CODE", RESULT_BILLING_UNAVAILABLE);
                    return result;
                }

                @Override
                public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
                    Bundle result = new Bundle();
                    result.putInt("RESPONSE_CODE", RESULT_OK);
                    ArrayList<String> data = new ArrayList<>();
                    ArrayList<String> signatures = new ArrayList<>();
                    if (purchaseData != null) {
                        data.add(purchaseData);
                        signatures.add(signature);
                    }
                    result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
                    result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
                    return result;
                }
            };
        }
    }
}
