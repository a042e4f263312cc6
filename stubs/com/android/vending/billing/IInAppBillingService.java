package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Stand-in for the Play store's in-app billing service interface (written by hand, as the build
 * compiles no AIDL). Only the call the tracker makes, getSkuDetails, and Stub.asInterface.
 * asInterface serves a binder of this process (the service stand-in InAppBillingService); it
 * gives null for any other binder.
 */
public interface IInAppBillingService extends IInterface {

    /**
     * skusBundle holds "ITEM_ID_LIST"; the answer holds "RESPONSE_CODE" (0 is OK) and
     * "DETAILS_LIST", one sku details JSON per known product of the given type.
     */
    Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException;

    abstract class Stub extends Binder implements IInAppBillingService {
        private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IInAppBillingService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            return local instanceof IInAppBillingService ? (IInAppBillingService) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
