package net.brinevio.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Host stand-in for the Play Store's billing service, which does not exist under Robolectric. It
 * answers unpaid: billing works, nothing is owned, and every buy is cancelled (or refused as
 * already owned). install() registers it with Robolectric's package manager and bindService, so
 * the program's own lookup and bind find it; the launcher and tests call it at start. Only a
 * test's own call to giveOwnedItem puts an item in it, with the signature the test chooses: the
 * stand-in has no key, so the program's signature check decides what such an item is worth.
 */
public final class BillingStandIn extends IInAppBillingService.Stub {
    private final Map<String, String> prices = new java.util.HashMap<>();
    static final String ACTION = "com.android.vending.billing.InAppBillingService.BIND";
    static final String STORE = "com.android.vending";

    /** Owned items by sku: purchase data JSON, its signature and its purchase token. */
    private final Map<String, String[]> owned = new LinkedHashMap<>();
    private final String packageName;
    private int purchases;

    private BillingStandIn(String packageName) {
        this.packageName = packageName;
    }

    /** Registers a new stand-in as the store's billing service of app. */
    public static BillingStandIn install(Application app) {
        BillingStandIn service = new BillingStandIn(app.getPackageName());
        ComponentName name = new ComponentName(STORE, BillingStandIn.class.getName());
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(name);
        shadowOf(app.getPackageManager()).addIntentFilterForService(name, new IntentFilter(ACTION));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(ACTION).setPackage(STORE), name, service);
        return service;
    }

    /** Test only: the user owns sku, with purchase data signed by signature. */
    public synchronized void giveOwnedItem(String sku, String signature) {
        String token = "token." + ++purchases;
        try {
            JSONObject data = new JSONObject()
                    .put("productId", sku)
                    .put("orderId", "stand-in." + purchases)
                    .put("packageName", packageName)
                    .put("purchaseTime", System.currentTimeMillis())
                    .put("purchaseState", 0)
                    .put("purchaseToken", token);
            owned.put(sku, new String[] {data.toString(), signature, token});
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return apiVersion == 3 && "inapp".equals(type) ? 0 : 3;
    }

    /** The prices definePrice listed, for the skus asked about that have one. */
    @Override
    public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skus) {
        ArrayList<String> details = new ArrayList<>();
        for (String sku : skus.getStringArrayList("ITEM_ID_LIST")) {
            if (prices.containsKey(sku)) {
                details.add("{\"productId\":" + JSONObject.quote(sku) + ",\"type\":\"inapp\",\"price\":"
                        + JSONObject.quote(prices.get(sku)) + "}");
            }
        }
        Bundle reply = new Bundle();
        reply.putInt("RESPONSE_CODE", 0);
        reply.putStringArrayList("DETAILS_LIST", details);
        return reply;
    }

    /** Lists an item in the store's catalogue with its price, as the store's console would. */
    public synchronized void definePrice(String sku, String price) {
        prices.put(sku, price);
    }

    /** 7 for an item owned already; otherwise the user cancels (1). */
    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
            String developerPayload) {
        Bundle reply = new Bundle();
        reply.putInt("RESPONSE_CODE", owned.containsKey(sku) ? 7 : 1);
        return reply;
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type,
            String continuationToken) {
        ArrayList<String> skus = new ArrayList<>();
        ArrayList<String> data = new ArrayList<>();
        ArrayList<String> signatures = new ArrayList<>();
        for (Map.Entry<String, String[]> item : owned.entrySet()) {
            skus.add(item.getKey());
            data.add(item.getValue()[0]);
            signatures.add(item.getValue()[1]);
        }
        Bundle reply = new Bundle();
        reply.putInt("RESPONSE_CODE", 0);
        reply.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        reply.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        reply.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return reply;
    }

    /** Removes the owned item of token; 8 when no item has it. */
    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        for (Map.Entry<String, String[]> item : owned.entrySet()) {
            if (item.getValue()[2].equals(purchaseToken)) {
                owned.remove(item.getKey());
                return 0;
            }
        }
        return 8;
    }
}
