package mojo.screen;

import mojo.ArrayUtils;
import mojo.DataReader;
import mojo.Font;
import mojo.NativeBridge;
import mojo.iap.Product;
import mojo.iap.PurchaseService;
import mojo.iap.Transaction;
import mojo.ui.LayoutParams;
import mojo.ui.BoxLayout;
import mojo.ui.StackPanel;
import mojo.ui.WidgetGroup;
import mojo.util.StringUtils;

/**
 * Purchase confirm dialog.
 */
public final class PurchaseScreen extends Screen {
  /**
   * Configuration.
   */
  static private String homepageUrl = "http://www.gamestudio.example";

  /**
   * Shared instance.
   */
  public static PurchaseScreen instance;

  /**
   * Dialog texts.
   */
  private String[] texts;

  /**
   * Pending store product ID.
   */
  private String pendingProductId;

  /**
   * Load screen parameters.
   */
  @Override
  public void readFrom(DataReader reader) {
    // Set data
    instance = this;
    // Registers this screen as the shared instance when its data is loaded.
    modal = true;

    // Read texts
    this.texts = NLS(reader.readStringArray());
  }

  /**
   * (non-Javadoc)
   * @see Screen#onShow()
   */
  @Override
  public void onShow() {
    // Perform super call
    super.onShow();

    // Close overlay
    this.hideOverlay();
  }

  /**
   * (non-Javadoc)
   * @see Screen#onHide()
   */
  @Override
  public void onHide() {
    // Initialize
    this.pendingProductId = null;

    // Perform super call
    super.onHide();
  }

  /**
   * (non-Javadoc)
   * @see Screen#buildContent(WidgetGroup)
   */
  @Override
  protected void buildContent(WidgetGroup root) {
    // Background
    addRect(root, Engine.menuTop,
            percentOfWidth(Engine.menuSidePercent), 96);

    // Initialize top-level layout
    StackPanel layout = new StackPanel();
    layout.setId(1);
    layout.setLayoutParams(LayoutParams.FILL);
    layout.addListener(this);
    root.add(layout);

    // Padding
    layout.setLayout(new BoxLayout(Engine.menuGap, 2));

    // Title and item rows use different cells of the same layout.
    LayoutParams titleCell = getCell(0, 3);
    LayoutParams rowCell = getCell(1, 3);
    Font rowFont = Engine.menuFont;
    Font titleFont = Engine.textFont;

    // Entry 0 is the title, and the remaining entries become selectable rows.
    addText(layout, texts[0], titleFont, Engine.titleColor, titleCell);

    // Items
    for (int i = 1; i < texts.length; i++) {
      String text = texts[i];

      // Empty entries are skipped, so blank slots in the data leave no gap.
      if (!StringUtils.isEmpty(text)) {
        addSelectableText(layout, text, rowFont, Engine.menuTextColor,
                rowCell);
      }
    }
  }

  /**
   * (non-Javadoc)
   * @see Screen#buildButtons(WidgetGroup)
   */
  @Override
  protected void buildButtons(WidgetGroup root) {
    // Create buttons
    addIndexedButton(root, 2, NLS("NO"), null,
            -858993460);
    // Button ids 1 and 2 arrive in onItemSelected as buy and cancel.
    addCaptionButton(root, 1, NLS("YEP!"), null);
  }

  /**
   * (non-Javadoc)
   * @see mojo.ui.Widget#handleEvent(int,
   *      Object, Object)
   */
  @Override
  public void handleEvent(int code, Object source, Object data) {
    // Overlay clicked
    if (source == overlay) {
      // Tapping outside the dialog closes it at once.
      closeNow();
    }

    // Store states updated
    // Verify purchase if success
    else if (source instanceof PurchaseService) {
      // Code 5 carries the store's Transaction array as data.
      if (code == 5) {
        Transaction event = null;

        // Find product
        Transaction[] transactions = (Transaction[]) data;
        // A transaction matches either the product's store ID or the literal sku. The first match
        // wins.
        Product product = Product.findBySku("trial");

        // No service provider
        if (product != null) {
          String serviceId = product.storeId;

          for (int i = 0; i < transactions.length; i++) {
            if (ArrayUtils.areEqual(serviceId, transactions[i].productId)
                    || ArrayUtils.areEqual("trial", transactions[i].productId)) {
              event = transactions[i];
              break;
            }
          }

          // Compose confirm message
          if (event != null) {
            boolean success = event.isPurchased();

            // Unlock plugin
            if (success) {
              // Ads are turned off both for the running session and in the stored option. This
              // also happens when the purchase was not started from this screen.
              NativeBridge.showAds = false;
              NativeBridge.runtime.setOption(Engine.slotD, false);
            }

            // Show result
            if (pendingProductId != null) {
              // A result is shown only for a purchase requested from this screen. onHide clears
              // pendingProductId.
              if (success) {
                showMessage(NLS("Thank you for your support!"), false);
              } else {
                showMessage(NLS("Purchase Failed"), false);
              }
            }
          }
        }
      }
    }

    // Call super
    else {
      super.handleEvent(code, source, data);
    }
  }

  /**
   * (non-Javadoc)
   * @see Screen#onItemSelected(int)
   */
  @Override
  protected void onItemSelected(int id) {
    // Only the low byte selects the action.
    switch (id & 0xff) {
    // Buy
    case 1: {
      // Initialize
      Product product = Product.findBySku("trial");
      PurchaseService service = ArrayUtils.getPurchaseService();

      // Validate service
      if (product != null && service != null && service.canMakePayments()) {
        showMessage(NLS("Requesting Purchase..."), true);
        // Stored before posting because run() reads it when the request is sent.
        pendingProductId = product.storeId;
        // Defers the request, and run() performs it later.
        ArrayUtils.runLater(this);
      } else {
        showMessage(NLS("Service Unavailable"), false);
      }
      break;
    }

    // Cancel purchase
    case 2:
      super.dismiss();
      break;
    }
  }

  /**
   * Request the pending purchase.
   */
  @Override
  public void run() {
    // Reads the service again when the deferred request runs.
    ArrayUtils.getPurchaseService().requestPurchase(pendingProductId);
  }
}
