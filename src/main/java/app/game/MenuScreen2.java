/*
 * Supplies the menu engine's look and widgets: initStyles fills the inherited style fields, and
 * the button overrides attach anchored icons and size the main menu's button column. It also owns
 * the dancing-alien backdrop. onBegin creates it once and, on the main menu, derives the number of
 * dancing aliens from the total score; update, onPause and drawBackground then rebuild, scroll and
 * draw it. setItems adds at most one linked news entry, and handleAccount opens an entry's link.
 */
package app.game;

import mojo.EventListener;
import mojo.FontSet;
import mojo.Image;
import mojo.Manifest;
import mojo.NativeBridge;
import mojo.PoolableNode;
import mojo.ArrayUtils;
import mojo.TextFormat;
import mojo.TextBuilder;
import mojo.screen.AccountEntry;
import mojo.screen.CarouselScreen;
import mojo.screen.DailyRewardScreen;
import mojo.screen.Engine;
import mojo.screen.LinesItem;
import mojo.screen.Screen;
import mojo.ui.LayoutParams;
import mojo.ui.StackPanel;
import mojo.ui.Widget;
import mojo.ui.WidgetGroup;
import mojo.util.ObjectList;
import mojo.util.MathUtil;

// Menu engine styling (fonts, colours, button layout) and the dancing-alien
// backdrop shown behind the main menu.
public final class MenuScreen2 extends Engine {

    /**
     * Becomes the default label when initStyles runs.
     */
    public static String versionString = "Radiant Defense 2.4.5-300 ";

    /**
     * Built by initStyles and used to place each text button's label, so initStyles must run
     * before addTextButton.
     */
    private static LayoutParams panelLayout;

    public static boolean loaded;

    /**
     * Created on the first onBegin and kept afterwards. onPause, drawBackground and MainMenu use it
     * without a null check, so onBegin must have run before any of them.
     */
    static ShooterScene alienScreen;

    public MenuScreen2() {
        splashImage = 85;
        logoImage = 88;
    }

    /**
     * Fills the inherited static style fields from font slots 1 to 6 and fixed values. Several
     * fonts are shared: bodyFont reuses slot 3, and the menu, description and form fonts reuse
     * textFont. Calling it again rebuilds panelLayout and resets loaded to false.
     */
    public static void initStyles() {
        buttonFont = FontSet.getFont(1);
        labelFont = FontSet.getFont(2);
        textFont = FontSet.getFont(3);
        iconI = FontSet.getFont(4);
        bodyFont = FontSet.getFont(3);
        headerFont = FontSet.getFont(5);
        iconL = FontSet.getFont(6);
        markerM = 0;
        buttonTextColor = -1;
        itemMargin = 28;
        dialogBottom = 120;
        dialogSidePercent = 10;
        dialogTextColor = -1;
        menuTop = 20;
        menuSidePercent = 5;
        menuGap = 28;
        titleColor = -44544;
        menuTextColor = -1;
        rowColor = -5592406;
        menuTitleFont = textFont;
        menuFont = textFont;
        defaultLabel = versionString;
        linkImage = 41;
        headingFont = buttonFont;
        descriptionFont = textFont;
        pointerIcon = 35;
        itemHeight = 37;
        columnGap = 40;
        rowGap = 10;
        cursorX = -44544;
        labelX = -1;
        newsTop = 20;
        newsSide = 40;
        newsBottom = 120;
        lineSpacing = -1;
        newsTitleColor = -44544;
        newsBodyColor = -1;
        newsTitleFont = iconI;
        newsBodyFont = iconI;
        boardTop = 8;
        boardSidePercent = 5;
        boardBottom = 80;
        lineHeight = -5264478;
        boardFocusedColor = -1;
        boardNormalColor = -5592406;
        boardSelectedColor = -1;
        boardUnselectedColor = -4473925;
        frameY = 20;
        frameWidth = 5;
        frameHeight = 120;
        fadeTime = -1;
        animStep = -5264478;
        profileTop = 20;
        profileSidePercent = 5;
        profileBottom = 120;
        formTitleColor = -1;
        formTextColor = -6254;
        formFont = textFont;
        // A single board mode, 0, is offered under the label HALL OF FAME.
        boardModes = new int[] {
                0
        };
        boardModeLabels = new String[] {
                NLS("HALL OF FAME")
        };
        boardMode = 0;
        boardScope = 3;
        sendScoresFlag = 2;
        hintX = -1;
        termsFlag = 8;
        cloudSavingFlag = 64;
        cloudSavingLines = 249;
        panelLayout = new LayoutParams();
        panelLayout.marginLeft = 60;
        panelLayout.marginRight = 60;
        panelLayout.verticalAlign = 5;
        panelLayout.horizontalAlign = 5;
        loaded = false;
    }

    /**
     * Entries with sortOrder 1 (built in setItems) clear app flag 1 before the link opens.
     * setItems needs that flag, so it will not offer the entry again until the flag is set.
     */
    public static void handleAccount(AccountEntry item) {
        if (item.sortOrder == 1) {
            GameApp.instance.setFlag(1, false);
        }
        // The link opens for every entry; only sortOrder 1 also clears the flag.
        ArrayUtils.openUrl(item.link);
    }

    /**
     * Builds an AnchoredIcon from the given image index and attaches it to target with the fixed
     * argument 8 and the given position. The icon is added to host, not to target.
     */
    public static void addHeader(WidgetGroup host, Widget target, int position, int iconIndex) {
        AnchoredIcon widget = new AnchoredIcon();
        widget.setLayoutParams(LayoutParams.DEFAULT);
        widget.attach(target, 8, position, Image.get(iconIndex));
        host.add(widget);
    }

    @Override
    public final StackPanel addBackButton(WidgetGroup host, EventListener listener) {
        // Under shieldEnabled no back button is built and null is returned; MainMenu adds EXIT
        // instead.
        if (GameApp.shieldEnabled) {
            return null;
        }
        // Calling super directly means the back button skips the header that this class's
        // addItemButton adds.
        StackPanel item = super.addItemButton(host, listener, 1, null, Image.get(8), -1);
        item.getLayoutParams().setMargins(32);
        return item;
    }

    @Override
    public final StackPanel addTextButton(WidgetGroup host, EventListener listener, int tag, String label) {
        HudOverlay item = new HudOverlay();
        item.setId(tag);
        item.addListener(listener);
        item.setLayoutParams(LayoutParams.FILL);
        // Label height is fixed at 34. rowHeight receives the label's measured width, which
        // onBuild reads to size the column.
        Screen.addText(item, label, buttonFont, buttonTextColor, panelLayout).preferredHeight = 34;
        item.rowHeight = buttonFont.measureWidth(label);
        host.add(item);
        return item;
    }

    @Override
    public final StackPanel addItemButton(WidgetGroup host, EventListener listener, int tag, String text, Image icon, int color) {
        StackPanel item = super.addItemButton(host, listener, tag, text, icon, color);
        addHeader(host, item, 0, 4);
        return item;
    }

    @Override
    public final void onBuild(WidgetGroup host) {
        // Every child of host must be a HudOverlay from addTextButton, and host must not be empty,
        // since its size divides the free height.
        int height = buttonFont.getLineHeight();
        int maxHeight = height * 2;
        int count = host.size();
        int width = 0;
        for (int i = 0; i < count; i++) {
            width = Math.max(((HudOverlay) host.getChild(i)).rowHeight, width);
        }
        // Example: screen height 480 and 6 buttons give (480 - 56) / 6 = 70. This is clamped
        // between one and two line heights, so with a 24-pixel line it becomes 48 and the column
        // is 288 tall.
        int rowHeight = (NativeBridge.screenHeight - 16 - 40) / count;
        rowHeight = MathUtil.clamp(rowHeight, height, maxHeight);
        // The widest label gets 60 here and 60 more in setWidth, so a 200-wide label gives a width
        // of 320.
        width += 60;
        LayoutParams params = LayoutParams.of(2, 3);
        params.offsetTop = 16;
        params.offsetLeft = 0;
        params.offsetRight = 0;
        params.setWidth(width + 60, 0);
        params.setHeight(rowHeight * count);
        host.setLayoutParams(params);
    }

    @Override
    public final void setItems(ObjectList entries) {
        long feedTime = DailyRewardScreen.lastSyncTime;
        // With no sync time yet, nothing is added.
        if (feedTime <= 0L) {
            return;
        }
        long now = ArrayUtils.now();
        AccountEntry entry = null;
        // An entry is built only when the feed is recent, selectedIndex holds, app flag 1 is set
        // and the carousel has a link. Its title and body are the first two lines in pool slot
        // 191.
        if (DailyRewardScreen.isRecent(now, feedTime)) {
            boolean isCollected = GameScene.selectedIndex();
            if (isCollected && GameApp.instance.hasFlag(1)) {
                CarouselScreen carousel = CarouselScreen.INSTANCE;
                if (carousel != null && carousel.linkUrl != null) {
                    String[] text = ((LinesItem) PoolableNode.pool[191]).lines;
                    entry = new AccountEntry();
                    // sortOrder 1 marks the entry for handleAccount, which clears flag 1 when the
                    // entry is opened.
                    entry.sortOrder = 1;
                    entry.link = carousel.linkUrl;
                    entry.title = text[0];
                    entry.body = text[1];
                    entry.imageKey = Manifest.paths[86];
                }
            }
        }
        if (entry != null) {
            // The entry is stamped with the sync time, not the current time.
            entry.createdAt = feedTime;
            entries.add(entry);
        }
    }

    @Override
    public final StackPanel addConfirmButton(WidgetGroup host, EventListener listener, int tag, String text, Image icon, int color) {
        StackPanel item = super.addConfirmButton(host, listener, tag, text, icon, color);
        // Confirm buttons get a header (image 5, position 1), except when the current screen or
        // the listener is the main menu.
        if (currentScreen != MainMenu.instance && listener != MainMenu.instance) {
            addHeader(host, item, 1, 5);
        }
        return item;
    }

    @Override
    public final void update() {
        // Geometry is rebuilt only once onBegin has created the backdrop.
        if (alienScreen != null) {
            BackgroundLayer.buildGeometry();
        }
    }

    @Override
    public final void onBegin() {
        // Setup runs once; later calls only refresh activity, count and labels.
        if (alienScreen == null) {
            BackgroundLayer.init();
            alienScreen = (ShooterScene) PoolableNode.pool[186];
            alienScreen.init2();
        }
        // The aliens are active, and hit-tested by MainMenu.onPress, only while the main menu is
        // the current screen.
        alienScreen.active = currentScreen == MainMenu.instance;
        ShooterScene director = alienScreen;
        if (director.active) {
            int score = GameScene.instance.totalScore;
            // One more dancing alien for every 100 000 points, limited by the available targets.
            int level = (score / 100000) + 1;
            director.count = MathUtil.clamp(level, 0, director.targets.length);
            TextBuilder text = RenderCache.textScratch;
            // The shared scratch buffer is reset before each label, because both labels are built
            // in it in turn.
            text.length = 0;
            text.append('*');
            text.append(' ');
            TextFormat.appendInt(text, score);
            director.titleLabel.setText(text, 0);
            text.length = 0;
            // The $1 in the translated text is replaced by the alien count.
            text.appendReplacing(ShooterScene.NLS("$1 Dancing Aliens"), "$1", String.valueOf(director.count));
            text.append('\n');
            text.append(ShooterScene.NLS("New alien added for every 100 000 score points."));
            director.subtitleLabel.setText(text, 16);
        }
    }

    @Override
    public final void onPause() {
        alienScreen.scroll();
    }

    @Override
    public final void drawBackground() {
        alienScreen.draw();
    }
}
