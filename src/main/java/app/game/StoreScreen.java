/*
 * Shows a store carousel of premium products read from data, with live prices and a purchase flow
 * through the platform purchase service. onShow() refreshes prices and, when online, registers as
 * a listener and opens the service if needed; onHide() clears the pending purchase and
 * unregisters. Choosing an unowned product stores its storeId in pendingSku and runs run()
 * asynchronously to request the purchase. The result arrives later in handleEvent() as event 5
 * with the transactions. Ownership comes from the static ownedMask, one bit per productId, and
 * select() uses it to choose between the unlocked icon and the price label.
 */
package app.game;

import mojo.ArrayUtils;
import mojo.DataReader;
import mojo.Font;
import mojo.Image;
import mojo.NativeBridge;
import mojo.TextBuilder;
import mojo.Unit;
import mojo.iap.Product;
import mojo.iap.PurchaseService;
import mojo.iap.Transaction;
import mojo.ui.StackPanel;
import mojo.ui.WidgetGroup;

public final class StoreScreen extends CarouselScreen
{
    public static String siteUrl = "http://www.developer.example";

    /**
     * Bit n set means the product with productId n is owned; 0b101 marks ids 0 and 2.
     */
    static int ownedMask;

    ProductItem products[];

    private Image unlockIcon;
    private Unit priceLabel;
    private PurchaseService purchaseService;
    private StackPanel buyButton;
    private String pendingSku;

    /** Returns a value indicating whether there are unlocked products. */
    public static boolean focusCurrent()
    {
        return ownedMask != 0;
    }

    public static boolean shade(int index)
    {
        // A negative index counts as not owned.
        return (index >= 0 &&
            (1 << index & ownedMask) != 0);
    }

    private void updatePrices()
    {
        int index = 0;
        while (index < products.length)
        {
            ProductItem product = products[index];
            Product p = Product.findByIndex(product.productId);
            String price = p != null ? p.price : null;
            // Only a changed price touches the label, so repeated calls cost little.
            if (!ArrayUtils.areEqual(product.price, price))
            {
                product.price = price;
                // The label and its font are chosen once, from the first price seen; later changes
                // only set its text.
                if (product.priceLabel == null)
                {
                    // Use font 10 when font 13 cannot show the price
                    Font font = Font.getFont(13);
                    Font fallback = Font.getFont(10);
                    TextBuilder text = Font.encode(price);
                    if (!font.canDisplay(text.chars, text.length))
                    {
                        font = fallback;
                    }
                    product.priceLabel = font.getGlyphs();
                }
                // A missing price shows as empty text.
                product.priceLabel.setText(price != null ? price : "", 0);
            }
            ++index;
        }
    }

    @Override
    public final void onShow()
    {
        super.onShow();
        hideOverlay();
        // Refresh the displayed prices
        updatePrices();
        // A network connection is required
        if (!ArrayUtils.isOnline())
        {
            showMessage(NLS("Connection Failed"), false);
            return;
        }
        // Get the purchase service ready
        if (purchaseService == null)
        {
            purchaseService = ArrayUtils.getPurchaseService();
            if (purchaseService == null)
            {
                showMessage(NLS("Service Unavailable"), false);
                return;
            }
        }
        purchaseService.addListener(this);
        if (!purchaseService.isOpen())
        {
            showMessage(NLS("Connecting..."), true);
            purchaseService.open();
            return;
        }
    }

    @Override
    public final void readFrom(DataReader in)
    {
        int n = in.readUnsigned();
        products = new ProductItem[n];
        for (int i = 0; i < n; ++i)
        {
            ProductItem item = new ProductItem();
            item.readFrom(in);
            products[i] = item;
        }
    }

    @Override
    public final void onHide()
    {
        pendingSku = null;
        if (purchaseService != null)
        {
            purchaseService.removeListener(this);
        }
        super.onHide();
    }

    @Override
    public final void buildButtons(WidgetGroup buttonPanel)
    {
        addDefaultButton(buttonPanel);
        buyButton = addCaptionButton(buttonPanel, 2, NLS("BUY"), null);
    }

    @Override
    protected final void select(int row)
    {
        super.select(row);
        ProductItem product = products[row];
        // An owned product disables BUY and shows the unlocked icon. Only one of unlockIcon and
        // priceLabel is left non-null, so drawScene() draws one of them.
        boolean disabled = shade(product.productId);
        buyButton.setEnabled(!disabled);
        if (disabled)
        {
            setTitleText(NLS("UNLOCKED"), 0xFF00FF48);
            valueText.setText("", 0);
            unlockIcon = Image.get(55);
            priceLabel = null;
        }
        else
        {
            setTitleText(NLS("PREMIUM UPGRADES"), 0xFFFFFFFF);
            unlockIcon = null;
            // No price label is shown until updatePrices() has a price for this product.
            priceLabel = product.price != null ? product.priceLabel : null;
        }
    }

    @Override
    public final void createPanel()
    {
        super.createPanel();
        alpha = 0;
        // Fill the carousel with the products
        allocate(products.length);
        int index = 0;
        while (index < products.length)
        {
            ProductItem product = products[index];
            setItem(index, product.imageId, product.name, product.description);
            ++index;
        }
    }

    @Override
    protected final void onItemSelected(int index)
    {
        // Owned products cannot be bought again
        if (shade(products[index].productId) == false)
        {
            NativeBridge.sound.play();
            Product product = Product.findByIndex(products[index].productId);
            if (product != null)
            {
                // pendingSku is set before the payment check so that the later event 5 can be
                // matched to its transaction.
                pendingSku = product.storeId;
                if (!purchaseService.canMakePayments())
                {
                    showMessage(NLS("Service Unavailable"), false);
                    return;
                }
                showMessage(NLS("Requesting Purchase..."), true);
                // The purchase itself is requested in run()
                ArrayUtils.runAsync(this);
            }
        }
    }

    @Override
    public final void handleEvent(int eventId, Object source, Object data)
    {
        if (source == overlay)
        {
            hideOverlay();
            // Restore the current selection once the user acknowledges the message
            select((this.easedScroll + 0x8000) >> 16);
            return;
        }
        if (source == purchaseService)
        {
            switch (eventId)
            {
            // Event 2 closes the message overlay and reloads the prices from the service's
            // products.
            case 2:
                hideOverlay();
                updatePrices();
                break;
            case 1:
                showMessage(NLS("Service Unavailable"), false);
                break;
            case 5:
                Transaction[] transactions = (Transaction[]) data;
                // With no pending purchase, for example after onHide() has cleared it, transaction
                // events are ignored.
                if (pendingSku != null)
                {
                    Transaction tx = null;
                    // The first transaction whose productId equals pendingSku decides the message,
                    // and finding none counts as a failure.
                    for (Transaction tx2 : transactions)
                    {
                        if (ArrayUtils.areEqual(pendingSku, tx2.productId))
                        {
                            tx = tx2;
                            break;
                        }
                    }
                    if (tx != null && tx.isPurchased())
                    {
                        showMessage(NLS("Thank you for your support!"), false);
                    }
                    else
                    {
                        showMessage(NLS("Purchase Failed"), false);
                    }
                }
                break;
            }
            return;
        }
        super.handleEvent(eventId, source, data);
    }

    @Override
    public final void drawScene()
    {
        super.drawScene();
        if (unlockIcon != null)
        {
            int centerX = NativeBridge.screenWidth / 2;
            // Both items sit 50 pixels below the item text, centred horizontally.
            int y = baselineY + 50 + itemText.getHeight();
            unlockIcon.setPositionAligned(centerX, y, 20);
        }
        if (priceLabel != null)
        {
            int centerX = NativeBridge.screenWidth / 2;
            int y = baselineY + 50 + itemText.getHeight();
            priceLabel.setPositionAligned(centerX, y, 20);
        }
    }

    @Override
    public final void run()
    {
        // Buy the pending option
        ArrayUtils.getPurchaseService().requestPurchase(pendingSku);
    }

    public final void scrollToProduct(int id)
    {
        // Scrolls to the first product with this id; an unknown id leaves the scroll unchanged.
        int index = 0;
        while (index < products.length)
        {
            if (products[index].productId == id)
            {
                setScroll(index);
                break;
            }
            ++index;
        }
    }
}
