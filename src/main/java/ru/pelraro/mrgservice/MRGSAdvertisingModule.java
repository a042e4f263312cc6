/*
 * Acts as a service module and as the transfer delegate for two campaign request types. It keeps a
 * list of adverts, each indexed by the order it was added, and routes server answers to the right
 * advert. init stores this instance as the static singleton, so isInitialized and getInstance
 * report it only after init has run. uploadFinished parses the JSON reply and picks the advert
 * whose index came back in the sending params, falling back to the first. It then hands the
 * response map to that advert with a flag for roller-type answers.
 */
package ru.pelraro.mrgservice;

import android.app.Activity;
import android.os.Bundle;

import java.util.ArrayList;

import ru.pelraro.mrgservice.advertising.MRGSAdvertImpl;

class MRGSAdvertisingModule implements MRGSModule, MRGSTransferManager.MRGSTransferManagerDelegate {
    private static MRGSAdvertisingModule self;
    private ArrayList<MRGSAdvertImpl> _mrgsAdverts = new ArrayList<>();

    MRGSAdvertisingModule() {
    }

    static boolean isInitialized() {
        return self != null;
    }

    static MRGSAdvertisingModule getInstance() {
        return self;
    }

    /**
     * The returned index is the advert's list position. For example, the third advert added gets
     * 2, the same kind of value uploadFinished looks up under SENDING_PARAMS/advertisingid.
     */
    int addAdvertising(MRGSAdvertImpl advert) {
        _mrgsAdverts.add(advert);
        return _mrgsAdverts.size() - 1;
    }

    MRGSAdvertImpl getAdvertising(int i) {
        // An index outside 0..count-1 throws IndexOutOfBoundsException from ArrayList.get.
        return _mrgsAdverts.get(i);
    }

    int getAdvertisingCount() {
        return _mrgsAdverts.size();
    }

    @Override
    public String getBuild() {
        return MRGSAdvertisingVersion.FRAMEWORK_BUILD;
    }

    @Override
    public String getName() {
        return "MRGSAdvertisingModule";
    }

    @Override
    public String getVersion() {
        return MRGSAdvertisingVersion.FRAMEWORK_VERSION;
    }

    @Override
    public String getVersionString() {
        return getVersion() + ":" + getBuild();
    }

    @Override
    public boolean init(MRGService service, Bundle options, Bundle sdkParams) {
        self = this;
        MRGSAdvertisingFactory.createMRGSAdvertising(false);
        service.registerTransferManagerDelegate("iuas_check_campaign", this);
        service.registerTransferManagerDelegate("iuas_test_campaign", this);
        return true;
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

    @Override
    public void uploadFailed(MRGSMap params, String error, MRGSMap sendingParams) {
    }

    @Override
    public void uploadFinished(String response, MRGSMap sendingParams) {
        MRGSMap answer = MRGSJson.mapWithString(response);
        // A null parse result ends handling without touching any advert.
        if(answer == null)
            return;
        if(answer.containsKey("response") && _mrgsAdverts.size() > 0) {
            MRGSAdvertImpl advert = _mrgsAdverts.get(0);
            Object advertisingId = sendingParams.getFromPath(new String[] {
                "SENDING_PARAMS", "advertisingid"
            });
            // Only an Integer below the list size overrides the first advert. For example, with
            // two adverts an advertisingid of 1 selects the second, while 5 or a non-Integer value
            // keeps the first.
            if(advertisingId != null && (advertisingId instanceof Integer)) {
                int index = ((Integer)advertisingId).intValue();
                if(index < _mrgsAdverts.size())
                    advert = _mrgsAdverts.get(index);
            }
            boolean isRoller;
            // isRoller is true only when response_type is exactly the string "roller".
            if(answer.containsKey("response_type") && answer.get("response_type").equals("roller"))
                isRoller = true;
            else
                isRoller = false;
            Object responseObject = answer.get("response");
            // A response that is not a map, such as a plain string, is dropped without notifying
            // the advert.
            if(responseObject != null && (responseObject instanceof MRGSMap))
                advert.processContentCheck((MRGSMap)answer.get("response"), isRoller);
        }
    }
}
