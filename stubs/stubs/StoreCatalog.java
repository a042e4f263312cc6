package stubs;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The product catalog that the store stand-ins (Play Billing, the Play store's billing service,
 * Samsung IAP) answer from: stubs/store-catalog.json on the class path. Each entry has the
 * product's fields as named in Play's sku details JSON, and "consumable" for Samsung's store.
 */
public final class StoreCatalog {
    private static String text;

    private StoreCatalog() {
    }

    /** A fresh copy of every product, in catalog order. */
    public static synchronized List<JSONObject> products() {
        List<JSONObject> products = new ArrayList<>();
        try {
            if (text == null) {
                try (InputStream in = StoreCatalog.class.getResourceAsStream("/stubs/store-catalog.json")) {
                    text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                }
            }
            JSONArray array = new JSONArray(text);
            for (int i = 0; i < array.length(); i++) {
                products.add(array.getJSONObject(i));
            }
        } catch (Exception e) {
            throw new IllegalStateException("cannot read stubs/store-catalog.json", e);
        }
        return products;
    }

    /** A fresh copy of the product with this id, or null. */
    public static JSONObject find(String productId) {
        for (JSONObject product : products()) {
            if (product.optString("productId").equals(productId)) {
                return product;
            }
        }
        return null;
    }
}
