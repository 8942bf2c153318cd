/*
 * A plain holder for one signed purchase record parsed from the store's JSON, created only inside
 * this package.
 */
package mojo.iap.billing;

public final class PurchaseData {
    public String productId;

    public String purchaseToken;

    public String orderId;

    public String packageName;

    public long purchaseTime;

    /**
     * Purchase state
     */
    public int purchaseState;

    public String developerPayload;

    PurchaseData() {}
}
