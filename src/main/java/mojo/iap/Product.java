/*
 * Holds the product catalog as a static array and answers lookups into it by sku, store id or
 * position, each a linear scan that returns the first match or null. The kind byte decides whether
 * a product is bought in-app and whether it gets consumed.
 */
package mojo.iap;

import mojo.ArrayUtils;
import mojo.Base;

import proguard.annotation.Keep;

@Keep
public class Product extends Base {
    /**
     * index in this catalog
     */
    public byte index;
    public byte kind;
    public String sku;
    public String name;
    public String storeId;
    public String price;

    /**
     * Get store catalog
     */
    public static Product[] getAll() {
        return catalog;
    }

    /**
     * Find product by sku
     */
    public static Product findBySku(String sku) {
        Product p;
        // The first match wins, so a later product with a duplicate sku is never returned.
        for (int i = 0; i < catalog.length; i++) {
            p = catalog[i];
            if (ArrayUtils.areEqual(sku, p.sku)) {
                return p;
            }
        }
        return null;
    }

    /**
     * Find product by store product Id
     */
    public static Product findByStoreId(String storeId) {
        Product p;
        for (int i = 0; i < catalog.length; i++) {
            p = catalog[i];
            if (ArrayUtils.areEqual(storeId, p.storeId)) {
                return p;
            }
        }
        return null;
    }

    public static Product findByIndex(int index) {
        Product p;
        for (int i = 0; i < catalog.length; i++) {
            p = catalog[i];
            if (index == p.index) {
                return p;
            }
        }
        return null;
    }

    public final boolean isInApp() {
        // Kind 1 is both in-app and consumable, and only kinds 0 and 1 count as in-app.
        return this.kind == 0 || this.kind == 1;
    }

    public final boolean isConsumable() {
        return this.kind == 1;
    }

    /**
     * Null until ProductLoader.readFrom assigns it, and every finder dereferences it, so it must
     * be loaded first.
     */
    static Product[] catalog;
}
