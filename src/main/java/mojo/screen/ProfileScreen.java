/*
 * Modal profile screen with a username row and, when a stored account exists, a promocode row;
 * both are TextInput rows. Edits from those rows are queued in pending fields and sent by
 * sendPending. sendPending first makes sure CloudClient is logged in, then sends at most one
 * request per call, the profile update before the promocode. The screen listens to CloudClient
 * only between onShow and onHide, and result events update the name hint or show a message.
 */
package mojo.screen;

import mojo.ArrayUtils;
import mojo.NativeBridge;
import mojo.ui.Divider;
import mojo.ui.LayoutParams;
import mojo.ui.ScrollPanel;
import mojo.ui.BoxLayout;
import mojo.ui.Widget;
import mojo.ui.WidgetGroup;

public final class ProfileScreen extends Screen {
    private static long cutoffTime = 1566847176206L;
    private static long cacheWindowMillis = 7 * 24 * 60 * 60 * 1000;

    public static ProfileScreen INSTANCE = new ProfileScreen();

    private TextInput nameField;
    private TextInput promoField;
    private String pendingProfileUpdate;
    private String pendingPromocode;

    public ProfileScreen() {
        this.modal = true;
    }

    /**
     * Without a login it starts one, or shows a failure when offline; EVENT_LOGGED_IN then calls
     * back here. Each pending value is cleared as its request goes out, so it is sent once. With
     * nothing pending, the name row shows the current user name.
     */
    private void sendPending() {
        CloudClient api = CloudClient.instance;
        if (!api.isLoggedIn()) {
            if (!ArrayUtils.isOnline()) {
                showMessage(NLS("Connection Failed"), false);
                return;
            }
            showMessage(NLS("Connecting..."), true);
            api.login();
            return;
        }
        if (this.pendingProfileUpdate != null) {
            showMessage(NLS("Updating Profile..."), true);
            api.setAgentName(this.pendingProfileUpdate);
            this.pendingProfileUpdate = null;
            return;
        }
        if (this.pendingPromocode != null) {
            showMessage(NLS("Redeeming..."), true);
            api.redeemCode(this.pendingPromocode);
            this.pendingPromocode = null;
            return;
        }
        this.nameField.setHint(api.userName);
    }

    /**
     * Subscribes before calling sendPending, so replies to the requests it starts reach
     * handleEvent. Edits queued while another screen was current are sent here.
     */
    @Override
    public final void onShow() {
        super.onShow();
        hideOverlay();
        CloudClient.instance.addListener(this);
        sendPending();
    }

    /**
     * Builds the header and the rows. Each row is marked started, so tapping it opens an editor.
     * attach has to run before addFocusable because attach fills in the row's view. The name row
     * shows "-" until sendPending sets the user name.
     */
    @Override
    protected final void buildContent(WidgetGroup parent) {
        addRect(parent, Engine.profileTop, percentOfWidth(Engine.profileSidePercent), Engine.profileBottom);
        this.nameField = new TextInput();
        this.nameField.kind = 1;
        this.nameField.markStarted();
        this.nameField.setTitle(NLS("Username"));
        this.nameField.setHint("-");
        this.nameField.maxLength = 20;
        this.nameField.addListener(this);
        ScrollPanel scroller = new ScrollPanel();
        scroller.setLayout(new BoxLayout(8, 2));
        parent.add(scroller);
        LayoutParams headerParams = new LayoutParams();
        headerParams.verticalAlign = 3;
        headerParams.horizontalAlign = 1;
        headerParams.offsetBottom = 8;
        addText(scroller, NLS("PROFILE"), Engine.labelFont, Engine.formTitleColor, headerParams);
        this.nameField.attach(this, scroller);
        addFocusable(this.nameField.view);
        // The promocode row exists only with a stored account; otherwise promoField stays null.
        if (ArrayUtils.getStoredAccount() != null) {
            Divider line = new Divider();
            line.color = 0x80808080;
            scroller.add(line);
            this.promoField = new TextInput();
            this.promoField.kind = 3;
            this.promoField.markStarted();
            this.promoField.setTitle(NLS("Redeem Promocode"));
            this.promoField.setHint(NLS("Enter the code"));
            this.promoField.maxLength = 12;
            this.promoField.addListener(this);
            this.promoField.attach(this, scroller);
            addFocusable(this.promoField.view);
        }
    }

    /**
     * Unsubscribes, so CloudClient events stop reaching the hidden screen.
     */
    @Override
    public final void onHide() {
        CloudClient.instance.removeListener(this);
        super.onHide();
    }

    @Override
    protected final void buildButtons(WidgetGroup parent) {
        addDefaultButton(parent);
    }

    /**
     * Handles overlay, CloudClient, row and widget events, checked in that order.
     */
    @Override
    public final void handleEvent(int event, Object sender, Object data) {
        // Dismissing the overlay closes the whole screen when no login exists yet.
        if (sender == this.overlay) {
            hideOverlay();
            if (!CloudClient.instance.isLoggedIn()) {
                closeNow();
            }
            return;
        }
        if (sender == CloudClient.instance) {
            switch (event) {
                case CloudClient.EVENT_ERROR:
                    showMessage(NLS("Connection Failed"), false);
                    return;
                case CloudClient.EVENT_LOGGED_IN:
                    hideOverlay();
                    sendPending();
                    return;
                case CloudClient.EVENT_REDEEM_ERROR:
                    showMessage(NLS("Cannot Redeem Promocode"), false);
                    return;
                case CloudClient.EVENT_REDEEM_SUCCESS:
                    showMessage(NLS("Promocode Accepted") + "\n" + data, false);
                    return;
                case CloudClient.EVENT_AGENT_ERROR:
                    this.nameField.setHint(CloudClient.instance.userName);
                    showMessage(NLS("This username is not available"), false);
                    return;
                case CloudClient.EVENT_AGENT_UPDATED:
                    this.nameField.setHint(CloudClient.instance.userName);
                    hideOverlay();
                    return;
                default:
                    return;
            }
        }
        // A row sends event 1 on a tap, before it opens its editor, so the value set here becomes
        // the editor's initial text: the current name, or empty for a promocode. Event 2 carries
        // the entered text. It is queued, and sent at once only while this screen is current;
        // otherwise it goes out on the next onShow.
        if (sender instanceof BaseFormScreen) {
            switch (((BaseFormScreen) sender).kind) {
                case 1:
                    if (event == 1) {
                        this.nameField.value = ArrayUtils.asString(data);
                        return;
                    }
                    // A name equal to the current user name is not sent.
                    if (!ArrayUtils.areEqual(CloudClient.instance.userName, data)) {
                        this.pendingProfileUpdate = (String) data;
                        if (NativeBridge.screens.currentScreen() == this) {
                            sendPending();
                        }
                        return;
                    }
                    return;
                case 3:
                    if (event == 1) {
                        this.promoField.value = "";
                        return;
                    }
                    this.pendingPromocode = (String) data;
                    if (NativeBridge.screens.currentScreen() == this) {
                        sendPending();
                    }
                    return;
                default:
                    return;
            }
        }
        // Other widgets are handled by id; an id whose low byte is 1 dismisses the screen.
        if (sender instanceof Widget) {
            onItemSelected(((Widget) sender).getId());
        }
    }

    @Override
    protected final void onItemSelected(int id) {
        switch (id & 0xFF) {
            case 1:
                dismiss();
                return;
            default:
                return;
        }
    }
}
