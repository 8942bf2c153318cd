/*
 * Consumes one verified consumable purchase off the UI thread, then reports completion or failure
 * for its product id depending on whether consumption succeeded.
 */
package mojo.iap.billing;

import mojo.iap.PurchaseService;

public final class PurchaseResultTask implements Runnable {

    final BillingPurchaseService service;

    final PurchaseData data;

    public PurchaseResultTask(BillingPurchaseService service, PurchaseData data) {
        this.service = service;
        this.data = data;
    }

    @Override
    public final void run() {
        // Consume the purchase and report the result
        String productId = this.data.productId;
        // A blocking store call, and an empty token fails without contacting the store.
        if (service.verifyAndConsume(data)) {
            PurchaseService.purchaseCompleted(productId);
        } else {
            PurchaseService.purchaseFailed(productId);
        }
    }
}
