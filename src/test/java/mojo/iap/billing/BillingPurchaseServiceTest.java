/*
 * Checks the billing purchase service against a billing store that reports nothing owned, cancels
 * every buy and hands back purchase data whose signature fails the program's check. Each test
 * builds a fresh activity, installs the store, loads a one-product catalogue through ProductLoader
 * and resets the service singleton. It then subscribes a recorder to the service. A test calls
 * service methods and pumps the main looper and the game thread's queue until the expected event
 * type is recorded. The events observed are type 2 after open, type 3 after a restore and type 5
 * carrying a Transaction array after a buy.
 */
package mojo.iap.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import mojo.AppConfig;
import mojo.ArrayUtils;
import mojo.DataReader;
import mojo.EventListener;
import mojo.iap.ProductLoader;
import mojo.iap.Transaction;
import net.brinevio.host.BillingStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The store through the billing stand-in, which answers unpaid: nothing owned, every buy
 * cancelled, and purchase data the program's signature check refuses.
 */
@RunWith(RobolectricTestRunner.class)
public class BillingPurchaseServiceTest {
    /**
     * Every event the service fires, as {type, data}, in arrival order; awaitEvent takes matches
     * out so a later wait cannot see the same event twice.
     */
    private final List<Object[]> events = new ArrayList<>();
    private BillingStandIn store;
    private BillingPurchaseService service;

    @Before
    public void openStore() throws Exception {
        ArrayUtils.activity = Robolectric.buildActivity(AppConfig.class).get();
        store = BillingStandIn.install(RuntimeEnvironment.getApplication());
        // Builds the catalogue bytes in the field order ProductLoader.readFrom reads: a count of
        // 1, then one product whose id is unlock_all.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(1);
        out.writeByte(0);
        out.writeUTF("unlock_all");
        out.writeUTF("Unlock all");
        out.writeBoolean(false);
        new ProductLoader().readFrom(new DataReader(bytes.toByteArray()));
        // The service is a lazily built singleton held in a private static field; clearing it by
        // reflection makes getPurchaseService build a new one bound to this test's activity.
        Field instance = BillingPurchaseService.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null); // a new service for this test's activity
        service = (BillingPurchaseService) ArrayUtils.getPurchaseService();
        service.addListener((EventListener) (type, source, data) -> events.add(new Object[] {type, data}));
    }

    /** Runs the main looper and the game thread's queue until event type arrives. */
    private Object awaitEvent(int type) throws InterruptedException {
        // Up to 500 rounds with a 5 ms sleep each, so a missing event fails after a few seconds
        // rather than hanging.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            ArrayUtils.flush();
            for (Object[] e : events) {
                if ((Integer) e[0] == type) {
                    // The return follows the removal at once, so the for-each iterator is never
                    // advanced over the changed list.
                    events.remove(e);
                    return e[1];
                }
            }
            Thread.sleep(5);
        }
        throw new AssertionError("no event " + type + " in " + events.size() + " others");
    }

    /**
     * Only looks at events already recorded; it pumps neither queue, so call it after an
     * awaitEvent that has let the service finish.
     */
    private boolean sawEvent(int type) {
        for (Object[] e : events) {
            if ((Integer) e[0] == type) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void opensAndARestoreFindsNothing() throws Exception {
        service.open();
        awaitEvent(2);
        assertTrue(service.isOpen());
        service.requestRestore();
        awaitEvent(3);
        assertFalse(sawEvent(5));
    }

    @Test
    public void aBuyIsCancelledAndEndsInATransactionNotPurchased() throws Exception {
        service.open();
        awaitEvent(2);
        for (int buy = 0; buy < 2; buy++) { // the first outcome clears the pending buy
            service.requestPurchase("unlock_all");
            Transaction[] result = (Transaction[]) awaitEvent(5);
            assertEquals("unlock_all", result[0].productId);
            assertFalse(result[0].isPurchased());
            assertNull(service.pendingSku);
        }
    }

    @Test
    public void purchaseDataWhoseSignatureDoesNotVerifyGrantsNothing() throws Exception {
        // The owned item carries the same signature that the buy reply sends below, and the
        // restore must still report no purchase.
        store.giveOwnedItem("unlock_all", "AAAA");
        service.open();
        awaitEvent(2);
        service.requestRestore();
        awaitEvent(3);
        assertFalse(sawEvent(5));

        // the same data coming back from the buy screen
        service.pendingSku = "unlock_all";
        Intent reply = new Intent().putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"unlock_all\",\"purchaseState\":0}")
                .putExtra("INAPP_DATA_SIGNATURE", "AAAA");
        BillingPurchaseService.handleBuyResult(reply);
        Transaction[] result = (Transaction[]) awaitEvent(5);
        assertFalse(result[0].isPurchased());
    }
}
