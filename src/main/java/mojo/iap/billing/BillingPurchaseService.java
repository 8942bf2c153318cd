/*
 * Drives in-app purchases through the store's bound billing service at API version 3. open,
 * requestPurchase and requestRestore only set bits in pendingFlags and post this object to the UI
 * thread, where run binds the service, starts a restore or launches the buy screen. Blocking store
 * calls, such as fetching owned purchases, consuming and looking up prices, run on new threads.
 * Every purchase record must pass an RSA SHA1 signature check against the embedded key before it
 * is parsed, and results go back through the PurchaseService callbacks. State is shared through
 * the singleton instance, and billingSupported becomes true only after onServiceConnected confirms
 * in-app billing.
 */
package mojo.iap.billing;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.IBinder;

import com.android.vending.billing.IInAppBillingService;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import mojo.AppConfig;
import mojo.ArrayUtils;
import mojo.iap.Product;
import mojo.iap.PurchaseService;
import mojo.iap.Transaction;
import mojo.util.Base64;

import org.json.JSONObject;

public final class BillingPurchaseService extends PurchaseService implements ServiceConnection, Runnable {
    /**
     * A missing RESPONSE_CODE counts as success (0), and Integer or Long values are returned as
     * ints. Any other type maps to 6, which every caller here treats as failure because each one
     * tests for 0.
     */
    public static int getResponseCode(Bundle bundle) {
        Object code = bundle.get("RESPONSE_CODE");
        if (code == null) {
            return 0;
        } else if (code instanceof Integer) {
            return (Integer) code;
        } else if (code instanceof Long) {
            return ((Long) code).intValue();
        } else {
            return 6;
        }
    }

    /**
     * Creates the singleton lazily, parsing the embedded Base64 text as an X.509 RSA public key
     * and preparing a SHA1withRSA verifier. If parsing throws, publicKey stays null and open then
     * reports failure.
     */
    public static BillingPurchaseService getInstance() {
        if (instance == null) {
            instance = new BillingPurchaseService();
            instance.activity = ArrayUtils.activity;
            try {
                byte[] decoded = Base64.decode("MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAhYJSmTH7bHYKd9tRFj409VG/FtmzCMUyrRyhQAjzWEo7cBbMlX3xr24vz6/KemsehZp8Ywr09Afd6H5NwCOdAQxKcl81FR2lCiT1kId4HX53KECjPjv4DnjLKAJUgxADXRc0xAkloFhj/uc8XezXeioejMd61oaEXD7IBDeaPD63uyNV9Kl8qTZixsWDD3gCVAedpbYmOcqLt/novlP1Q3K6OL/N3uvmLwjxnR7oqBA9WEAYBPl2VhVbrwPz8xm81ikVVe9cmyE2NScTwciF+aO7l58fU6qjoE9sGUIO+b9UCcKUJX4jLw7gABD9Y9ChXxdgvcLbV5a6qq0h9UEyqwIDAQAB");
                instance.publicKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(decoded));
                instance.signature = Signature.getInstance("SHA1withRSA");
                instance.signature.initVerify(instance.publicKey);
            } catch (Exception ignored) {}
        }
        return instance;
    }

    public static boolean isEmpty2(String s) {
        return s == null || s.length() == 0;
    }

    private static BillingPurchaseService instance;

    public BillingPurchaseService() {}

    /**
     * Coalesces requests: only the call that finds no pending bits posts run to the UI thread, and
     * later calls just OR in their bit. For example, requestRestore (2) followed by
     * requestPurchase (4) before run executes leaves flags at 6, and one run handles both.
     */
    private void scheduleWork(int work) {
        boolean notScheduled;
        synchronized (this) {
            notScheduled = this.pendingFlags == 0;
            this.pendingFlags |= work;
        }
        if (notScheduled) {
            this.activity.runOnUiThread(this);
        }
    }

    /**
     * The shared verifier is fed the data's bytes in the platform default charset. A malformed
     * Base64 signature or any other exception yields false instead of propagating.
     */
    private static boolean verifySignature(Signature signature, String data, String base64Signature) {
        try {
            signature.update(data.getBytes());
            return signature.verify(Base64.decode(base64Signature));
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Fills output keyed by productId, so a later record with the same id replaces an earlier one,
     * and records that fail the signature check or JSON parse are dropped. Returns true only if at
     * least one record was stored.
     */
    private boolean storePurchases(HashMap<String, PurchaseData> output, Bundle response) {
        int count = 0;

        ArrayList<String> itemList;
        ArrayList<String> dataList;
        String data;
        String signature;
        PurchaseData p;

        // A response with INAPP_PURCHASE_ITEM_LIST is an owned-purchases listing made of parallel
        // data and signature lists. Otherwise it is a single buy result with one data string and
        // one signature.
        if (response.containsKey("INAPP_PURCHASE_ITEM_LIST")) {
            signature = "INAPP_DATA_SIGNATURE_LIST";
            // itemList actually holds the signatures, so dataList.get(i) is checked against
            // itemList.get(i).
            itemList = response.getStringArrayList(signature);

            data = "INAPP_PURCHASE_DATA_LIST";
            dataList = response.getStringArrayList(data);
            if (itemList == null || dataList == null) {
                return false;
            }
            int n = dataList.size();
            for (int i = 0; i < n; i++) {
                if ((p = this.parsePurchase(dataList.get(i), itemList.get(i))) != null) {
                    count++;
                    output.put(p.productId, p);
                }
            }
        } else {

            data = "INAPP_PURCHASE_DATA";
            String orderData = response.getString(data);

            signature = "INAPP_DATA_SIGNATURE";
            String orderSignature = response.getString(signature);

            // With an empty data or signature there is nothing to verify, so the method returns
            // false without parsing.
            if (isEmpty2(orderData) || isEmpty2(orderSignature)) {
                return false;
            }
            if ((p = this.parsePurchase(orderData, orderSignature)) != null) {
                count++;
                output.put(p.productId, p);
            }
        }
        return count > 0;
    }

    private PublicKey publicKey;

    private Signature signature;

    // Pending work bits: 1 = bind service, 2 = restore, 4 = purchase
    private volatile int pendingFlags;

    /**
     * Supplies the package name for every store call, posts run to the UI thread, binds the
     * service and starts the buy screen.
     */
    AppConfig activity;

    /**
     * The bound billing interface, null until onServiceConnected and again after
     * onServiceDisconnected.
     */
    IInAppBillingService iab;

    private static Transaction toTransaction(PurchaseData p) {
        Transaction t = new Transaction();
        // State 0 makes isPurchased true, and the record's own purchaseState is not carried over.
        t.state = 0;
        t.productId = p.productId;
        t.purchaseTime = p.purchaseTime;
        t.orderId = p.orderId;
        return t;
    }

    public static void ensureInstance() {
        if (instance == null) {
        }
    }

    public static void processPending() {
        if (instance == null) {
            return;
        }
        // Restores only when billing was confirmed and some listener is registered, and skips
        // while AppConfig.awaitingResult is set.
        if (instance.billingSupported && instance.hasAnyListener() && !AppConfig.awaitingResult) {
            instance.restorePurchases();
        }
    }

    public static void disconnect() {
        if (instance == null) {
            return;
        }
        // Unbinds only after a connection produced an interface.
        if (instance.iab != null) {
            ArrayUtils.activity.unbindService(instance);
        }
    }

    /**
     * The result of the store's buy screen (request code 0x7401). The purchase counts only when
     * the store reports success and the purchase data passes its signature check; a consumable is
     * consumed before it completes.
     */
    public static void handleBuyResult(Intent data) {
        BillingPurchaseService service = instance;
        if (service == null) {
            return;
        }
        // The bought product is matched by the sku requested in requestPurchase, which is a store
        // id, so a result carrying another product finds no match and counts as failure.
        String sku = service.pendingSku;
        HashMap<String, PurchaseData> purchases = new HashMap<String, PurchaseData>(1);
        Bundle extras = data == null ? null : data.getExtras();
        PurchaseData p = null;
        // Short-circuit order matters: extras must be present, report code 0 and hold at least one
        // record that passes the signature check before the lookup runs.
        if (extras != null && getResponseCode(extras) == 0 && service.storePurchases(purchases, extras)) {
            p = purchases.get(sku);
        }
        Product product = Product.findByStoreId(sku);
        if (p == null || product == null) {
            purchaseFailed(sku);
        } else if (!product.isConsumable()) {
            purchaseCompleted(sku);
        } else {
            // A consumable is consumed on a new thread because consumePurchase is a blocking
            // remote call, and PurchaseResultTask reports the outcome.
            new Thread(new PurchaseResultTask(service, p)).start();
        }
    }

    private void restorePurchases() {
        new Thread(new Runnable() {
            @Override
            public final void run() {
                // Any exception, including a non-zero store response from fetchOwnedPurchases,
                // reports restoreFailed and delivers nothing.
                try {
                    HashMap<String, PurchaseData> purchases = fetchOwnedPurchases();
                    deliverRestored(purchases);
                } catch (Exception ignored) {
                    restoreFailed();
                }
            }
        }).start();
    }

    public final PurchaseData parsePurchase(String orderData, String orderSignature) {
        // The signature is checked on the raw string before parsing, so a record whose signature
        // does not match never becomes PurchaseData.
        if(!verifySignature(this.signature, orderData, orderSignature)) {
            return null;
        }
        try {
            JSONObject o = new JSONObject(orderData);
            PurchaseData p = new PurchaseData();
            p.productId = o.optString("productId");
            p.orderId = o.optString("orderId");
            p.packageName = o.optString("packageName");
            p.purchaseTime = o.optLong("purchaseTime");
            p.purchaseState = o.optInt("purchaseState");
            p.developerPayload = o.optString("developerPayload");
            // opt* turns missing keys into empty strings or 0, and the token reads "token" first
            // and falls back to "purchaseToken".
            p.purchaseToken = o.optString("token", o.optString("purchaseToken"));
            return p;
        } catch (Exception ignored) {}
        return null;
    }

    /**
     * Walks the catalog rather than the purchases, so owned items with no in-app catalog entry are
     * ignored. An empty map skips updateTransactions but still calls restoreComplete.
     */
    protected final void deliverRestored(HashMap<String, PurchaseData> purchases) {
        if (purchases.isEmpty()) {
            restoreComplete();
            return;
        }
        Product p;

        Product[] all = Product.getAll();

        ArrayList<Transaction> transactions = new ArrayList<Transaction>(purchases.size());

        for (int i = 0; i < all.length; i++) {
            p = all[i];
            if (!p.isInApp()) {
                continue;
            }
            String storeId = p.storeId;

            PurchaseData pd = purchases.get(storeId);

            if (pd != null) {
                // A consumable is reported only after it is consumed successfully, so an owned
                // consumable that fails to consume is left out of this restore.
                if (p.isConsumable() && !verifyAndConsume(pd)) {
                    continue;
                }
                transactions.add(toTransaction(pd));
            }
        }

        int m = transactions.size();

        updateTransactions(transactions.toArray(new Transaction[m]));

        restoreComplete();
    }

    /**
     * Returns true only for a non-empty token that the store consumes with response 0. Any remote
     * exception, including one from iab being null, yields false.
     */
    protected final boolean verifyAndConsume(PurchaseData p) {
        String purchaseToken = p.purchaseToken;
        if (isEmpty2(purchaseToken)) {
            return false;
        }
        try {
            // Consume purchase
            int response = this.iab.consumePurchase(3, this.activity.getPackageName(), purchaseToken);
            return response == 0;
        } catch (Exception ignored) {}
        return false;
    }

    /**
     * Pages through owned in-app purchases, passing each INAPP_CONTINUATION_TOKEN back in until
     * the store returns none. A non-zero response on any page throws and discards the pages
     * already collected.
     */
    protected final HashMap<String, PurchaseData> fetchOwnedPurchases() throws Exception {

        HashMap<String, PurchaseData> output = new HashMap<String, PurchaseData>(16);

        String continuationToken = null;

        do {
            Bundle response = this.iab.getPurchases(3, this.activity.getPackageName(),"inapp", continuationToken);

            if (getResponseCode(response) != 0) {
                throw new Exception("bad response");
            }
            this.storePurchases(output, response);

            String tokenKey = "INAPP_CONTINUATION_TOKEN";
            continuationToken = response.getString(tokenKey);

        } while (!isEmpty2(continuationToken));

        return output;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {

        // Confirms in-app billing support first. On failure openFailed is reported and
        // billingSupported stays false, so later purchase and restore requests fail at once.
        this.iab = IInAppBillingService.Stub.asInterface(service);
        try {
            int response = this.iab.isBillingSupported(3, this.activity.getPackageName(),"inapp");
            if (response != 0) {
                openFailed();
                return;
            }
        } catch (Exception e) {
            openFailed();
            return;
        }
        // Set before openComplete, since requestPurchase and requestRestore check this flag.
        this.billingSupported = true;

        openComplete();

        // Product.price stays null until this lookup finishes, and any failure is swallowed, which
        // leaves the prices unset.
        new Thread(new Runnable() {
            @Override
            public final void run() {
                try {
                    Product p;

                    Product[] all = Product.getAll();

                    ArrayList<String> itemIds = new ArrayList<String>();

                    for (int i = 0; i < all.length; i++) {
                        p = all[i];
                        if (!p.isInApp()) {
                            continue;
                        }
                        // Only in-app kinds are queried, and they are queried by store id.
                        itemIds.add(p.storeId);
                    }

                    Bundle queryProducts = new Bundle();
                    queryProducts.putStringArrayList("ITEM_ID_LIST", itemIds);

                    Bundle skuDetails = iab.getSkuDetails(3, activity.getPackageName(), "inapp", queryProducts);

                    int response = getResponseCode(skuDetails);

                    if (response == 0) {

                        String detailKey = "DETAILS_LIST";

                        if (skuDetails.containsKey(detailKey)) {
                            JSONObject o;

                            ArrayList<String> descriptions = skuDetails.getStringArrayList(detailKey);

                            for (String description : descriptions) {
                                o = new JSONObject(description);

                                String storeId = o.optString("productId");
                                String price = o.optString("price");

                                p = Product.findByStoreId(storeId);

                                // Details for ids not in the catalog are ignored, and price is the
                                // store's display string, stored as it is.
                                if (p != null) {
                                    p.price = price;
                                }
                            }
                        }
                    }
                } catch (Exception ignored) {}
            }
        }).start();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        // Clears the binding so that later requests fail at once until a new connection is
        // confirmed.
        this.iab = null;
        this.billingSupported = false;
    }

    @Override
    public final void open() {
        // An already open service reports openComplete again without rebinding.
        if (this.isOpen()) {
            openComplete();
            return;
        }
        // Null when getInstance could not parse the key, so without it no purchase could be
        // verified.
        if (this.publicKey == null) {
            openFailed();
            return;
        }
        scheduleWork(1);
    }

    @Override
    public final void requestPurchase(String productId) {
        if(!this.billingSupported) {
            purchaseFailed(productId);
            return;
        }
        // Only one purchase may be in flight, and while pendingSku is set further requests are
        // dropped without any callback.
        if (this.pendingSku != null) {
            return;
        }
        this.pendingSku = productId;
        scheduleWork(4);
    }

    @Override
    public final void requestRestore() {
        if (!this.billingSupported) {
            restoreFailed();
            return;
        }
        scheduleWork(2);
    }

    /**
     * Runs on the UI thread through scheduleWork. Taking and clearing the bits under the lock
     * means a request that arrives during this run schedules a fresh run instead of being lost.
     * The bits are handled in this order: bind, restore, buy.
     */
    @Override
    public final void run() {
        final String sku;
        int flags;

        synchronized (this) {
            flags = this.pendingFlags;
            this.pendingFlags = 0;
        }
        if ((flags & 1) != 0) {
            Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
            serviceIntent.setPackage("com.android.vending");

            // Check whether the payment service is available
            PackageManager packManager = activity.getPackageManager();
            // Binding is tried only if some service in the store package answers the bind action,
            // otherwise open fails at once.
            List<ResolveInfo> intentServices = packManager.queryIntentServices(serviceIntent, 0);

            boolean serviceAvailable = !intentServices.isEmpty();
            if (serviceAvailable) {
                activity.bindService(serviceIntent, this, Context.BIND_AUTO_CREATE);
            } else {
                openFailed();
            }
        }
        if ((flags & 2) != 0) {
            restorePurchases();
        }
        if ((flags & 4) != 0) {
            // Read here because scheduleWork carries only bits, and final so the fallback thread
            // below can capture it.
            sku = this.pendingSku;
            try {
                // Prepare payload
                String extraData = "";

                // Ask store to purchase product
                Bundle buyIntentBundle = this.iab.getBuyIntent(3, this.activity.getPackageName(), sku, "inapp", extraData);

                int response = getResponseCode(buyIntentBundle);

                if (response != 0) {
                     // Code 7 is the billing API's item-already-owned result. Rather than failing,
                     // the owned purchase is fetched on a new thread and completed, being consumed
                     // first when the product is consumable.
                     if (response == 7) {
                         new Thread(new Runnable() {
                             @Override
                             public final void run() {
                                 PurchaseData p = null;
                                 try {
                                     HashMap<String, PurchaseData> items = fetchOwnedPurchases();
                                     p = items.get(sku);
                                 } catch (Exception ignored) {}

                                 if (p == null) {
                                     purchaseFailed(sku);
                                     return;
                                 }
                                 Product product = Product.findByStoreId(sku);
                                 if (product == null) {
                                     purchaseFailed(sku);
                                 } else if (!product.isConsumable()) {
                                     purchaseCompleted(sku);
                                 } else if (verifyAndConsume(p)) {
                                     purchaseCompleted(sku);
                                 } else {
                                     purchaseFailed(sku);
                                 }
                             }
                         }).start();

                     } else {
                         purchaseFailed(sku);
                     }
                     return;
                 }
                 // Called just before the buy screen launches, and processPending holds off
                 // restores while AppConfig.awaitingResult is set.
                 AppConfig.prepareForResult();
                 String flowKey = "BUY_INTENT";
                 PendingIntent pendingIntent = (PendingIntent) buyIntentBundle.getParcelable(flowKey);

                 this.activity.startIntentSenderForResult(pendingIntent.getIntentSender(), 0x7401, new Intent(), 0, 0, 0);

            } catch (Exception e) {
                // Any exception here, such as iab being null or BUY_INTENT missing, reports the
                // purchase as failed.
                purchaseFailed(sku);
            }
        }
    }
}
