/*
 * Registers the support module. init creates a shared MRGSMyComSupport and copies string options
 * into it from the SDK bundle nested under that object's SDK name. Static accessors hand other
 * code the shared instance, and its lifecycle hooks do nothing.
 */
package ru.pelraro.mrgservice;

import android.app.Activity;
import android.os.Bundle;

class MRGSSupportModule implements MRGSModule {

    static MRGSMyComSupport myComSupport;

    @Override
    public boolean init(final MRGService mrgService, final Bundle applicationParams, final Bundle sdkParams) {
        // The instance is created before the options are checked, so isInitialized reports true
        // even when init returns false.
        myComSupport = new MRGSMyComSupport();

        return updateSdkOptions(sdkParams);
    }

    /**
     * Returns false when either the outer or the nested bundle is null or empty, leaving the
     * instance with default options.
     */
    private boolean updateSdkOptions(final Bundle sdkParams) {
        if (sdkParams == null || sdkParams.isEmpty()) {
            MRGSLog.error(getName() + " updateSdkOptions sdkParams is null or empty");
            return false;
        }

        Bundle myComParams = sdkParams.getBundle(myComSupport.getSdkName());
        if (myComParams == null || myComParams.isEmpty()) {
            MRGSLog.error(getName() + " updateSdkOptions MyComSupport params is null or empty");
            return false;
        }

        for (String key : myComParams.keySet()) {
            // Bundle.getString gives null for a value that is not a String, so such keys are set
            // to null.
            myComSupport.setParam(key, myComParams.getString(key));
        }

        return true;
    }

    static boolean isInitialized() {
        return myComSupport != null;
    }

    static MRGSMyComSupport getMyComSupport() {
        // A missing instance is only logged, and null is still returned to the caller.
        if (myComSupport == null) {
            MRGSLog.error("MRGSMyComSupport getMyComSupport() called before init!!!");
        }
        return myComSupport;
    }

    @Override
    public String getVersionString() {
        // Joins version and build, giving "4.1.13:11262".
        return getVersion() + ":" + getBuild();
    }

    @Override
    public String getBuild() {
        return MRGSSupportVersion.FRAMEWORK_BUILD;
    }

    @Override
    public String getName() {
        return "MRGSSupportModule";
    }

    @Override
    public String getVersion() {
        return MRGSSupportVersion.FRAMEWORK_VERSION;
    }

    @Override
    public void onAppStart(Activity activity) {
    }

    @Override
    public void onAppStop(Activity activity) {
    }

    @Override
    public void onStart(Activity activity) {
    }

    @Override
    public void onStop(Activity activity) {
    }
}
