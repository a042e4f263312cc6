/*
 * Connects billing to the service lifecycle. init registers this module as delegate for
 * BankCheckReceipt requests, creates the billing instance named in the options and loads the
 * Samsung SDK parameters. It then starts the Google or Samsung store client, depending on the
 * chosen billing name. onStart and onStop forward to the billing instance's resume and pause when
 * one exists. Server answers to receipt checks arrive through uploadFinished and uploadFailed,
 * which become requestSuccess or requestFail calls on the billing instance.
 */
package ru.pelraro.mrgservice;

import android.app.Activity;
import android.os.Bundle;

class MRGSBillingModule implements MRGSModule, MRGSTransferManager.MRGSTransferManagerDelegate {
    private static MRGSBillingModule self;
    private MRGSSamsungSDK samsungBillingSdk = new MRGSSamsungSDK();

    @Override
    public boolean init(MRGService mrgService, Bundle options, Bundle sdkParams) {
        self = this;
        mrgService.registerTransferManagerDelegate("BankCheckReceipt", this);
        // The non-short-circuit & makes updateSdkParams run even when updateOptions fails, so
        // Samsung parameters are always loaded. The result is true only if the options named a
        // billing.
        boolean initialized = updateOptions(options) & updateSdkParams(sdkParams);
        if (MRGSBilling.instance().getBillingName().equals(MRGSGoogleBillingV2.NAME)) {
            MRGSGoogleBillingV2.instance().init(MRGService.getAppContext());
        }
        // The Samsung client starts only if its SDK was also enabled by the parameters copied in
        // updateSdkParams.
        if (MRGSBilling.instance().getBillingName().equals(MRGSSamsungIAP.NAME) && this.samsungBillingSdk.isEnable()) {
            MRGSSamsungIAP.instance().init(MRGService.getAppContext(), this.samsungBillingSdk.getOperationMode());
        }
        return initialized;
    }

    @Override
    public void onStart(Activity activity) {
        if (MRGSBilling.isInstantiated()) {
            MRGSBilling.instance().onResume();
        }
    }

    @Override
    public void onAppStart(Activity activity) {
    }

    @Override
    public void onStop(Activity activity) {
        if (MRGSBilling.isInstantiated()) {
            MRGSBilling.instance().onPause();
        }
    }

    @Override
    public void onAppStop(Activity activity) {
    }

    @Override
    public String getBuild() {
        return MRGSBillingVersion.FRAMEWORK_BUILD;
    }

    @Override
    public String getName() {
        return "MRGSBillingModule";
    }

    @Override
    public String getVersion() {
        return MRGSBillingVersion.FRAMEWORK_VERSION;
    }

    @Override
    public String getVersionString() {
        return getVersion() + ":" + getBuild();
    }

    boolean updateOptions(Bundle options) {
        MRGSLog.function();
        // Null options create no billing instance and make init report failure.
        if (options == null) {
            return false;
        }
        if (options.containsKey("billing")) {
            // The billing value is cast to String, so a value of any other type throws
            // ClassCastException.
            MRGSBilling.createInstance((String) options.get("billing"));
            return true;
        }
        MRGSLog.error("MRGSBillingModule updateOptions billing is empty");
        return false;
    }

    boolean updateSdkParams(Bundle sdkParams) {
        MRGSLog.function();
        // sdkParams must be non-null. The Samsung sub-bundle is found under the SDK's own name,
        // and each entry is copied as a string parameter.
        Bundle samsungParams = sdkParams.getBundle(this.samsungBillingSdk.getSdkName());
        if (samsungParams != null) {
            for (String key : samsungParams.keySet()) {
                this.samsungBillingSdk.setParam(key, samsungParams.getString(key));
            }
        }
        // Reports success even when no Samsung bundle is present.
        return true;
    }

    @Override
    public void uploadFailed(MRGSMap params, String error, MRGSMap sendingParams) {
        MRGSLog.error("MRGSBillingModule uploadFailed error = " + error);
        // The action is read from params.GET.action. If any level is missing, reporting is skipped
        // entirely.
        if (params != null) {
            MRGSMap dataField = (MRGSMap) params.valueForKey("params");
            if (dataField != null) {
                MRGSMap getField = (MRGSMap) dataField.valueForKey("GET");
                if (getField != null) {
                    String action = (String) getField.valueForKey("action");
                    if (MRGSBilling.isInstantiated()) {
                        MRGSPayLog.log("uploadFailed", action + " - " + error);
                        // A null error is still logged but does not fail the request. Otherwise
                        // the failure text reads "[NetProblem] <action> - <error>".
                        if (error != null) {
                            MRGSBilling.instance().requestFail("[NetProblem] " + action + " - " + error, null, sendingParams);
                        }
                    }
                }
            }
        }
    }

    @Override
    public void uploadFinished(String response, MRGSMap sendingParams) {
        MRGSLog.v("MRGSBillingModule uploadFinished");
        MRGSMap dataAnswer = MRGSJson.mapWithString(response);
        // Answers that lack an action field are ignored.
        if (dataAnswer != null && dataAnswer.valueForKey("action") != null) {
            if (MRGSBilling.isInstantiated()) {
                Object paymentStatOnlyObj = sendingParams.getFromPath(new String[]{"SENDING_PARAMS", "PAYMENT_STAT_ONLY"});
                // Billing is notified unless the request carried PAYMENT_STAT_ONLY=true. A missing
                // flag counts as false.
                boolean notifyBilling = paymentStatOnlyObj == null || !((Boolean) paymentStatOnlyObj).booleanValue();
                if (notifyBilling) {
                    Object error = dataAnswer.valueForKey("errorText");
                    Object receiptSq = dataAnswer.valueForKey("sq");
                    // An errorText in the answer takes precedence over response. Billing receives
                    // requestFail with a [SrvAns] prefix plus the sq value, or an empty string
                    // when sq is absent.
                    if (error != null) {
                        String errorText = error.toString();
                        String errorSq = receiptSq != null ? receiptSq.toString() : "";
                        MRGSBilling.instance().requestFail("[SrvAns]" + errorText, errorSq, sendingParams);
                        return;
                    }
                    // On success the answer must contain a response value, because it is converted
                    // with toString.
                    MRGSBilling.instance().requestSuccess(dataAnswer.valueForKey("response").toString(), receiptSq != null ? receiptSq.toString() : "", sendingParams);
                    return;
                }
                return;
            }
            MRGSLog.v("MRGSBillingModule no billing instance");
        }
    }
}
