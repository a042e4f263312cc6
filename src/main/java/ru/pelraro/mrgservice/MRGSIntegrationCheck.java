/*
 * Keeps three one-way flags in one shared instance. Each setter only ever sets its flag to true,
 * and nothing here clears them. Because the fields are volatile, a flag set on one thread is seen
 * by reads on others.
 */
package ru.pelraro.mrgservice;

/** Notes which billing steps the game has used. */
class MRGSIntegrationCheck {
    private static final MRGSIntegrationCheck instance = new MRGSIntegrationCheck();

    volatile boolean bankLoadProductsCalled;
    volatile boolean bankBuyProductCalled;
    volatile boolean bankRestoreProductsCalled;

    static MRGSIntegrationCheck getInstance() {
        return instance;
    }

    void setBankLoadProductsCalled() {
        bankLoadProductsCalled = true;
    }

    void setBankBuyProductCalled() {
        bankBuyProductCalled = true;
    }

    void setBankRestoreProductsCalled() {
        bankRestoreProductsCalled = true;
    }
}
