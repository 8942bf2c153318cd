/*
 * Reads a count, then for each product a kind byte, sku, name and an optional store id, and
 * replaces Product.catalog as a whole.
 */
package mojo.iap;

import mojo.DataReader;
import mojo.PoolableNode;

public final class ProductLoader extends PoolableNode {

    @Override
    public final void readFrom(DataReader reader) {
        int n = reader.readInt();
        Product[] products = new Product[n];
        Product p;
        for (int i = 0; i < n; i++) {
            p = new Product();
            p.index = (byte) i;
            p.kind = (byte) reader.readByte();
            p.sku = reader.readString();
            p.name = reader.readString();
            // Without the flag the store id falls back to the sku, so findByStoreId also matches
            // the sku for such products.
            p.storeId = reader.readBoolean() ? reader.readString() : p.sku;
            products[i] = p;
        }
        Product.catalog = products;
    }
}
