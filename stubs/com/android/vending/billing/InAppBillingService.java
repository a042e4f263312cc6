package com.android.vending.billing;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import org.json.JSONObject;

import java.util.ArrayList;

import stubs.StoreCatalog;

/**
 * Stand-in for the Play store's billing service (what binding the action
 * "com.android.vending.billing.InAppBillingService.BIND" in package com.android.vending reaches).
 * It answers sku details from the catalog in stubs/store-catalog.json. Under Robolectric a run
 * serves it with ShadowApplication.setComponentNameAndServiceForBindServiceForIntent (README).
 */
public class InAppBillingService extends Service {
    public static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
    public static final String STORE_PACKAGE = "com.android.vending";

    private final IInAppBillingService.Stub binder = new IInAppBillingService.Stub() {
        @Override
        public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
            ArrayList<String> details = new ArrayList<>();
            ArrayList<String> ids = skusBundle.getStringArrayList("ITEM_ID_LIST");
            if (ids != null) {
                for (String id : ids) {
                    JSONObject product = StoreCatalog.find(id);
                    if (product != null && product.optString("type").equals(type)) {
                        product.remove("consumable");
                        details.add(product.toString());
                    }
                }
            }
            Bundle answer = new Bundle();
            answer.putInt("RESPONSE_CODE", 0);
            answer.putStringArrayList("DETAILS_LIST", details);
            return answer;
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
