package com.android.billingclient.api;

/** Stand-in for Play Billing (2.x): the rewarded sku to load. */
public final class RewardLoadParams {
    final SkuDetails skuDetails;

    private RewardLoadParams(SkuDetails skuDetails) {
        this.skuDetails = skuDetails;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private SkuDetails skuDetails;

        public Builder setSkuDetails(SkuDetails skuDetails) {
            this.skuDetails = skuDetails;
            return this;
        }

        public RewardLoadParams build() {
            return new RewardLoadParams(skuDetails);
        }
    }
}
