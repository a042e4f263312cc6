/*
 * Builds purchase-verification requests. BankCheckReceipt's setters write into its GET, POST and
 * SENDING_PARAMS maps and into the product map nested in POST, and build() joins them under the
 * keys the transfer manager reads. Only GET and POST reach the server.
 */
package ru.pelraro.mrgservice;

/** Requests for the game-services server, in the transfer manager's {GET, POST, SENDING_PARAMS} form. */
public class MRGSRequest {

    /**
     * A purchase to verify (action BankCheckReceipt). paymentStatOnly: the server's verdict is not
     * passed on to billing (SENDING_PARAMS.PAYMENT_STAT_ONLY).
     */
    public static class BankCheckReceipt {
        private final MRGSMap get = new MRGSMap();
        private final MRGSMap post = new MRGSMap();
        /**
         * Put into post under "product" by the constructor, then filled by setPrice and the
         * setProduct* setters.
         */
        private final MRGSMap product = new MRGSMap();
        /**
         * MRGSTransferManager.post sends only GET and POST, so these flags stay on the device.
         */
        private final MRGSMap sendingParams = new MRGSMap();

        public BankCheckReceipt(boolean paymentStatOnly) {
            get.put("action", "BankCheckReceipt");
            post.put("platform", "Android");
            post.put("product", product);
            sendingParams.put("SEND_NOW", true);
            sendingParams.put("SECURE", true);
            sendingParams.put("PAYMENT_STAT_ONLY", paymentStatOnly);
        }

        public void setGooglePurchaseInfo(String skuDetails, String purchase, String signature) {
            post.put("skuDetails", skuDetails);
            post.put("purchase", purchase);
            post.put("signature", signature);
            // GOOGLE_ITEM repeats the sku details in the local params, which the server does not
            // receive.
            sendingParams.put("GOOGLE_ITEM", skuDetails);
        }

        /**
         * Example: setPrice(0.99, "USD") sets POST price 0.99 and currency "USD", and product
         * price "0.99 USD".
         */
        public void setPrice(double amount, String currencyCode) {
            post.put("price", amount);
            post.put("currency", currencyCode);
            product.put("price", amount + " " + currencyCode);
        }

        /**
         * Writes the same string to both prices; unlike the other overload, it sets no currency.
         */
        public void setPrice(String formattedPrice) {
            post.put("price", formattedPrice);
            product.put("price", formattedPrice);
        }

        /**
         * The setters that return this can be chained; the void ones cannot.
         */
        public BankCheckReceipt setProductDescription(String description) {
            product.put("localizedDescription", description);
            return this;
        }

        public BankCheckReceipt setProductTitle(String title) {
            product.put("localizedTitle", title);
            return this;
        }

        public BankCheckReceipt setProductSku(String sku) {
            // The sku goes into three places: GET sq, product.productIdentifier and POST
            // transactionIdentifier.
            get.put("sq", sku);
            product.put("productIdentifier", sku);
            post.put("transactionIdentifier", sku);
            return this;
        }

        public BankCheckReceipt setTransactionReceipt(String receipt) {
            post.put("transactionReceipt", receipt);
            return this;
        }

        public BankCheckReceipt setTransactionId(String transactionId) {
            post.put("transactionId", transactionId);
            return this;
        }

        public BankCheckReceipt setDeveloperPayload(String developerPayload) {
            post.put("developerPayload", developerPayload);
            return this;
        }

        public BankCheckReceipt setBilling(String billing) {
            post.put("billing", billing);
            return this;
        }

        public void setUserId(String userId) {
            post.put("userId", userId);
        }

        public void setPromoFlag(boolean promo) {
            post.put("promo", promo);
        }

        /**
         * offerPrice and offerCurrency sit beside price and currency; the string overload below
         * sets no offerCurrency.
         */
        public void addOfferPrice(double amount, String currencyCode) {
            post.put("offerPrice", amount);
            post.put("offerCurrency", currencyCode);
        }

        public void addOfferPrice(String formattedPrice) {
            post.put("offerPrice", formattedPrice);
        }

        public void setProductType(String type) {
            post.put("productType", type);
        }

        /** The request map the transfer manager sends. */
        public MRGSMap build() {
            // Each call makes a new outer map around the same three maps.
            return new MRGSMap().addObject("GET", get).addObject("POST", post).addObject("SENDING_PARAMS", sendingParams);
        }
    }
}
