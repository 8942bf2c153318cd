/*
 * Shows a scrollable list of entries that CloudClient delivers, and fetches each entry's image
 * through the shared ResourceLoader before the list is drawn. A news-list event fills the entries
 * and, unless the last entry is already seen, moves to the loading state. onShow then takes images
 * from the cache and starts advanceLoading, which requests one missing image at a time. Each
 * loader reply stores its image and schedules run, which resumes the scan, so loads happen one
 * after another. When no image is missing, the state becomes synced, every entry is marked seen
 * and the list is rebuilt into the panel that buildContent saved.
 */
package mojo.screen;

import mojo.ArrayUtils;
import mojo.Image;
import mojo.NativeBridge;
import mojo.net.ResourceLoader;
import mojo.ui.Divider;
import mojo.ui.ImageWidget;
import mojo.ui.LayoutParams;
import mojo.ui.ScrollPanel;
import mojo.ui.BoxLayout;
import mojo.ui.StackPanel;
import mojo.ui.WidgetGroup;
import mojo.util.ObjectList;

public final class DailyRewardScreen extends Screen {

    /**
     * Single shared screen, created when the class loads.
     */
    public static final DailyRewardScreen INSTANCE;

    static {
        INSTANCE = new DailyRewardScreen();
    }

    /**
     * Action codes kept in the low byte of a row's id. handleEvent also compares the same numbers
     * against loader event codes.
     */
    static final int MODE_SHARE   = 1;
    static final int MODE_DETAILS = 2;

    /**
     * STATE_APPLIED means images are still being fetched and STATE_SYNCED means the list is
     * complete. The initial state 0 is neither.
     */
    static final int STATE_APPLIED = 2;
    static final int STATE_SYNCED  = 3;

    static final long ONE_DAY     = 86400000L;
    /**
     * Ten days in milliseconds, 864,000,000, which is the window isRecent accepts.
     */
    static final long FRESHNESS   = 10 * ONE_DAY;

    /**
     * Static, so every instance shares it. It is set when a list needs no loading, or when loading
     * finishes.
     */
    public static long lastSyncTime;
    public long lastRefreshTime;

    /**
     * Entries in arrival order. An entry's index is also used as pendingIndex and as the upper
     * bits of its row id.
     */
    private final ObjectList entries;
    private ResourceLoader client;
    private LayoutParams bodyLayout;
    private BoxLayout columnLayout;
    private LayoutParams rowLayout;
    private LayoutParams imageLayout;
    private LayoutParams labelLayout;
    private LayoutParams captionLayout;
    private LayoutParams detailLayout;
    private WidgetGroup rootPanel;
    private int state;
    /**
     * Index of the entry whose image load is outstanding; a loader reply writes into this slot.
     */
    private int pendingIndex;

    private DailyRewardScreen() {
        this.entries = new ObjectList(4);
        this.modal = true;
    }

    /**
     * Builds one row: the optional image on top, then a title line with a link icon when the entry
     * has a link, then the body. Each '|' in the body becomes a line break, so "a|b" shows as two
     * lines.
     */
    private StackPanel buildEntry(WidgetGroup parent, AccountEntry entry) {
        StackPanel column = new StackPanel();
        column.setLayout(this.columnLayout);
        column.setLayoutParams(this.rowLayout);
        parent.add(column);
        Image image = entry.image;
        if (image != null) {
            ImageWidget iv = new ImageWidget();
            iv.image = image;
            iv.setLayoutParams(this.imageLayout);
            column.add(iv);
        }
        WidgetGroup row = new WidgetGroup();
        row.setLayout(new BoxLayout(0, 2));
        row.setLayoutParams(LayoutParams.of(5, 3));
        WidgetGroup inner = new WidgetGroup();
        inner.setLayoutParams(this.labelLayout);
        inner.setLayout(new BoxLayout(8, 1));
        addText(inner, entry.title, Engine.newsTitleFont, Engine.newsTitleColor, detailLayout);
        if (entry.link != null) {
            ImageWidget linkIcon = new ImageWidget();
            linkIcon.image = Image.get(Engine.linkImage);
            linkIcon.color = Engine.rowColor;
            linkIcon.setLayoutParams(captionLayout);
            inner.add(linkIcon);
        }
        row.add(inner);
        addSelectableText(row, entry.body.replace('|', '\n'), Engine.newsBodyFont,
                          Engine.newsBodyColor, bodyLayout);
        column.add(row);
        return column;
    }

    /**
     * True when now lies in the closed range from headTime to headTime plus ten days. With
     * headTime 0, now = 864,000,000 passes and 864,000,001 fails.
     */
    public static boolean isRecent(long now, long headTime) {
        return now >= headTime + 0 && now <= headTime + FRESHNESS;
    }

    /**
     * Walks the entries from last to first, so the last entry appears at the top. A divider
     * follows every row except the one for index 0, which ends the list.
     */
    private void buildEntries(WidgetGroup parent) {
        ScrollPanel scroll = new ScrollPanel();
        scroll.setLayout(new BoxLayout(16, 2));
        parent.add(scroll);
        ArrayUtils.currentTimeMillis();
        for (int i = this.entries.size - 1; i >= 0; i--) {
            AccountEntry entry = (AccountEntry) this.entries.items[i];
            StackPanel column = buildEntry(scroll, entry);
            // Only rows with a link are made selectable. For i = 3 the id is (3 << 8) | 2 = 770,
            // which onItemSelected splits back into action 2 and index 3.
            if (entry.link != null) {
                // entry index in the upper bits, action in the low byte
                column.setId((i << 8) | MODE_DETAILS);
                column.addListener(this);
            }
            if (i > 0) {
                Divider separator = new Divider();
                separator.color = 0x80808080;
                scroll.add(separator);
            }
        }
    }

    public static long getLastSyncTime() {
        return lastSyncTime;
    }

    /**
     * Resumes the scan at pendingIndex, asks the loader for the first entry still lacking an
     * image, and returns until the reply arrives. The reply handler then stores the image and
     * reschedules this method through run. Outside STATE_APPLIED this does nothing, so calls from
     * onShow before a list arrives have no effect.
     */
    private void advanceLoading() {
        if (this.state != STATE_APPLIED) {
            return;
        }
        int n = this.entries.size;
        for (int i = this.pendingIndex; i < n; i++) {
            AccountEntry entry = (AccountEntry) this.entries.items[i];
            if (entry.imageKey != null && entry.image == null) {
                this.pendingIndex = i;
                this.client.load(entry.imageKey);
                return;
            }
        }
        // No image is missing: mark completion and every entry as seen, then drop the progress
        // overlay and redraw the list.
        this.pendingIndex = n;
        this.state = STATE_SYNCED;
        for (int i = 0; i < n; i++) {
            AccountEntry entry = (AccountEntry) this.entries.items[i];
            if (!entry.seen) {
                entry.seen = true;
            }
        }
        hideOverlay();
        rebuildList();
        lastSyncTime = ArrayUtils.currentTimeMillis();
        NativeBridge.screens.refresh();
    }

    /**
     * Relies on the rootPanel that buildContent set. Clears and refills it, then requests a new
     * layout pass.
     */
    private void rebuildList() {
        this.rootPanel.clear();
        buildEntries(this.rootPanel);
        this.rootPanel.requestLayout();
    }

    /**
     * Once synced, showing the screen again changes nothing. Otherwise, images whose key has no
     * ':' are taken from the loader's cache, and the check stops at the first one that is absent.
     * Keys containing ':' are left for advanceLoading to fetch. If a cached image is absent and
     * the device is offline, only a failure message is shown; otherwise a progress message is
     * shown and loading starts.
     */
    @Override
    public final void onShow() {
        super.onShow();
        if (this.state == STATE_SYNCED) {
            return;
        }
        int n = this.entries.size;
        boolean missing = false;
        for (int i = 0; i < n; i++) {
            AccountEntry entry = (AccountEntry) this.entries.items[i];
            if (entry.image == null && entry.imageKey != null) {
                String key = entry.imageKey;
                if (key.indexOf(":") == -1) {
                    Image cached = this.client.getResource(key);
                    if (cached == null) {
                        missing = true;
                        break;
                    }
                    entry.image = cached;
                }
            }
        }
        if (missing && !ArrayUtils.isOnline()) {
            showMessage(NLS("Connection Failed"), false);
            return;
        }
        showMessage(NLS("Retrieving Data..."), true);
        advanceLoading();
    }

    /**
     * Draws the frame and keeps the parent as the list container that rebuildList later clears.
     */
    @Override
    protected final void buildContent(WidgetGroup parent) {
        addRect(parent, Engine.newsTop, Engine.newsSide, Engine.newsBottom);
        this.rootPanel = parent;
    }

    @Override
    protected final void buildButtons(WidgetGroup parent) {
        addDefaultButton(parent);
    }

    /**
     * Creates the shared ResourceLoader on first use and subscribes to it, so loader replies reach
     * handleEvent. Also prepares the layout objects that buildEntry reuses for every row.
     * labelLayout is the same object as captionLayout, so changing one changes both.
     */
    @Override
    protected final void createPanel() {
        super.createPanel();
        if (ResourceLoader.instance == null) {
            ResourceLoader.instance = new ResourceLoader();
        }
        this.client = ResourceLoader.instance;
        this.client.addListener(this);
        this.captionLayout = getCell(1, 3);
        this.detailLayout = getCell(1, 4);
        this.columnLayout = new BoxLayout(10, 1);
        this.rowLayout = new LayoutParams();
        this.rowLayout.verticalAlign = 5;
        this.rowLayout.horizontalAlign = 5;
        this.rowLayout.setWidth(100, 1);
        this.imageLayout = LayoutParams.of(1, 3);
        this.labelLayout = this.captionLayout;
        this.bodyLayout = LayoutParams.of(1, 3);
        this.bodyLayout.offsetTop = 8;
        this.bodyLayout.offsetBottom = 8;
    }

    /**
     * Routes by sender. Dismissing the overlay closes the screen. From the loader, event 1 reports
     * a failure and event 2 delivers the image for pendingIndex. CloudClient events drive the
     * login, the news request and the list handling. Anything else goes to the base class.
     */
    @Override
    public final void handleEvent(int event, Object sender, Object data) {
        if (sender == this.overlay) {
            closeNow();
            return;
        }
        ResourceLoader loader = this.client;
        if (sender == loader) {
            switch (event) {
                case MODE_SHARE:
                    showMessage(NLS("Connection Failed"), false);
                    return;
                case MODE_DETAILS:
                    // A reply is used only while loading is in progress, so a late reply after
                    // sync cannot overwrite an entry; runLater defers the next step.
                    if (this.state == STATE_APPLIED) {
                        ((AccountEntry) this.entries.items[this.pendingIndex]).image = loader.getResource((String) data);
                        ArrayUtils.runLater(this);
                    }
                    return;
                default:
                    return;
            }
        }
        CloudClient api = CloudClient.instance;
        if (sender == api) {
            switch (event) {
                // On either error the screen stops listening to CloudClient.
                case CloudClient.EVENT_ERROR:
                case CloudClient.EVENT_NEWS_ERROR:
                    api.removeListener(this);
                    return;
                case CloudClient.EVENT_LOGGED_IN:
                    api.requestNews();
                    return;
                // Replaces the entries with the incoming array. An empty list, or one whose last
                // entry is already seen, only records the sync time. Otherwise loading restarts
                // from index 0 and event 1 is dispatched. Either way the screen then stops
                // listening.
                case CloudClient.EVENT_NEWS_LIST:
                    AccountEntry[] incoming = (AccountEntry[]) data;
                    this.entries.clear();
                    for (int i = 0; i < incoming.length; i++) {
                        this.entries.add(incoming[i]);
                    }
                    Engine.instance.setItems(this.entries);
                    boolean fresh = this.entries.size == 0 || ((AccountEntry) this.entries.items[this.entries.size - 1]).seen;
                    if (fresh) {
                        lastSyncTime = ArrayUtils.currentTimeMillis();
                    } else {
                        this.state = STATE_APPLIED;
                        this.pendingIndex = 0;
                        dispatchEvent(1, null);
                    }
                    api.removeListener(this);
                    return;
            }
            return;
        }
        super.handleEvent(event, sender, data);
    }

    /**
     * Runs at most once per 86,400 whole seconds since lastRefreshTime: a gap of 86,399,999 ms
     * divides to 86,399 and returns. It empties the entries, passes them to
     * Engine.instance.setItems, and restarts loading only if the list is non-empty afterwards.
     */
    public final void refreshLocal() {
        long now = ArrayUtils.currentTimeMillis();
        if ((now - this.lastRefreshTime) / 1000 < 86400) {
            return;
        }
        this.lastRefreshTime = now;
        this.entries.clear();
        Engine.instance.setItems(this.entries);
        if (this.entries.size != 0) {
            this.state = STATE_APPLIED;
            this.pendingIndex = 0;
            dispatchEvent(1, null);
        }
    }

    /**
     * Splits the id into an action (low byte) and an entry index (the remaining bits). Action 1
     * dismisses. Action 2 dispatches event 2 with the entry, after checking that the index is
     * still inside the list.
     */
    @Override
    protected final void onItemSelected(int id) {
        switch (id & 0xFF) {
            case MODE_SHARE:
                dismiss();
                return;
            case MODE_DETAILS:
                int index = id >> 8;
                if (index < this.entries.size) {
                    dispatchEvent(2, this.entries.items[index]);
                    return;
                }
                return;
            default:
                return;
        }
    }

    /**
     * ArrayUtils.runLater calls this after an image arrives, so the next load starts outside the
     * loader callback.
     */
    @Override
    public final void run() {
        advanceLoading();
    }
}
