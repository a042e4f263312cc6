/*
 * Provides one shared, eagerly created MRGSServerData delegate. Both of its callbacks have empty
 * bodies, so server data and promo banner results are ignored.
 */
package com.my.hustlecastle;

import ru.pelraro.mrgservice.MRGSMap;
import ru.pelraro.mrgservice.MRGSServerData;

class LoadDelegate implements MRGSServerData.MRGSServerDataDelegate {
    static final LoadDelegate instance = new LoadDelegate();

    @Override
    public void loadServerDataDidFinished(MRGSMap mrgsMap) {
    }

    @Override
    public void loadPromoBannersDidFinished(MRGSMap mrgsMap) {

    }
}
