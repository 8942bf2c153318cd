package mojo.iap;

import mojo.EventDispatcher;
import mojo.util.DispatchTask;

/**
 * The store the game buys from. Events, delivered on the game thread: 1 the store could not be
 * opened, 2 it is open, 3 a restore finished, 4 a restore failed, 5 transactions (data: a
 * Transaction[]), after a restore or a purchase, whether it succeeded or not.
 */
public abstract class PurchaseService extends EventDispatcher {
    /**
     * The service the static notifications go to: the last one made.
     */
    private static PurchaseService current;

    /**
     * True while the store is open and takes purchases.
     */
    protected boolean billingSupported;

    /**
     * While non-null, requestPurchase drops new requests.
     */
    public String pendingSku;

    protected PurchaseService() {
        current = this;
    }

    public abstract void open();

    public abstract void requestPurchase(String storeId);

    public abstract void requestRestore();

    public final boolean isOpen() {
        return billingSupported;
    }

    public final boolean canMakePayments() {
        return billingSupported;
    }

    protected final void openFailed() {
        DispatchTask.dispatchEventLater(this, 1, null);
    }

    protected final void openComplete() {
        DispatchTask.dispatchEventLater(this, 2, null);
    }

    protected final void restoreComplete() {
        DispatchTask.dispatchEventLater(this, 3, null);
    }

    protected final void restoreFailed() {
        DispatchTask.dispatchEventLater(this, 4, null);
    }

    protected final void updateTransactions(Transaction[] transactions) {
        DispatchTask.dispatchEventLater(this, 5, transactions);
    }

    /**
     * The purchase of productId went through: event 5 with a purchased transaction.
     */
    public static void purchaseCompleted(String productId) {
        finish(productId, 0);
    }

    /**
     * The purchase of productId did not go through: event 5 with a transaction that is not
     * purchased.
     */
    public static void purchaseFailed(String productId) {
        finish(productId, 1);
    }

    private static void finish(String productId, int state) {
        PurchaseService service = current;
        service.pendingSku = null;
        Transaction t = new Transaction();
        t.productId = productId;
        t.state = state;
        t.purchaseTime = System.currentTimeMillis();
        service.updateTransactions(new Transaction[] {t});
    }
}
