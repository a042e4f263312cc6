package com.android.billingclient.api;

/** Stand-in for Play Billing (2.x): what a billing flow buys, and the subscription it replaces. */
public final class BillingFlowParams {
    final SkuDetails skuDetails;
    final String oldSku;

    private BillingFlowParams(SkuDetails skuDetails, String oldSku) {
        this.skuDetails = skuDetails;
        this.oldSku = oldSku;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    /**
     * Play Billing's builder also offers setAccountId and setReplaceSkusProrationMode; this stub
     * keeps only two setters.
     */
    public static final class Builder {
        private SkuDetails skuDetails;
        private String oldSku;

        public Builder setSkuDetails(SkuDetails skuDetails) {
            this.skuDetails = skuDetails;
            return this;
        }

        public Builder setOldSku(String oldSku) {
            this.oldSku = oldSku;
            return this;
        }

        public BillingFlowParams build() {
            return new BillingFlowParams(skuDetails, oldSku);
        }
    }
}
