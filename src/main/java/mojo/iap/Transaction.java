package mojo.iap;

import mojo.Base;

public final class Transaction extends Base {
    /**
     * Store product Id
     */
    public String productId;

    /**
     * TransactionId
     */
    public String orderId;

    /**
     * Purchased time
     */
    public long purchaseTime;

    /**
     * Purchase state
     */
    public int state;

    /**
     * Only state 0 counts as purchased; toTransaction always sets 0.
     */
    public final boolean isPurchased() {
        return this.state == 0;
    }
}
