package mojo.screen;

import mojo.Font;
import mojo.NativeBridge;
import mojo.ui.Container;
import mojo.ui.Divider;
import mojo.ui.LayoutParams;
import mojo.ui.BoxLayout;
import mojo.ui.ScrollPanel;
import mojo.ui.Widget;
import mojo.ui.WidgetGroup;

/**
 * Modal leaderboard screen. scrollOffset holds the selected tab value, matched against
 * config.modes and sent as the leaderboard mode; scrollLimit is sent as the scope.
 */
public class LeaderboardBase extends Screen {
    @Override
    public final void onJoystick(int[] event) {
        ScrollPanel table = this.table;
        if (table == null) {
            return;
        }
        // event[1] is a 16.16 fixed-point count of double line heights. With a line height of 20,
        // h is 40, and a drag of 0x8000 (0.5) scrolls 20 pixels the opposite way.
        int dragValue = event[1];

        // A zero drag is left to the base screen.
        if (dragValue != 0) {
            int h = config.font.getLineHeight() << 1;
            dragValue = (dragValue * h) >> 16;

            table.startFling(-dragValue);
            return;
        }
        super.onJoystick(event);
    }

    protected BoardConfig config;
    private Container scrollbar;

    private LeaderboardBuilder builder;
    private WidgetGroup container;
    private ScrollPanel table;

    protected int scrollOffset;
    protected int scrollLimit;
    protected int pageSize;

    LeaderboardBase() {
        modal = true;
    }

    @Override
    protected final void createPanel() {
        scrollOffset = Engine.boardMode;
        scrollLimit = Engine.boardScope;

        // A pageSize of 0 means unset. A value set earlier by focusCurrent is kept.
        if (pageSize == 0) {
            pageSize = 10;
        }

        config = new BoardConfig();
        config.modes = Engine.boardModes;
        config.modeLabels = Engine.boardModeLabels;
        config.font = Engine.iconL;
        config.labelFont = Engine.iconL;
        config.lineHeight = Engine.lineHeight;
        config.focusedColor = Engine.boardFocusedColor;
        config.normalColor = Engine.boardNormalColor;
        config.selectedColor = Engine.boardSelectedColor;
        config.unselectedColor = Engine.boardUnselectedColor;
        
        // With one tab label or none, the labels use textFont. buildTable also leaves a single tab
        // unfocusable.
        if (Engine.boardModeLabels.length <= 1) {
            config.labelFont = Engine.textFont;
        }

        builder = new LeaderboardBuilder();
        LeaderboardBuilder b = builder;
        b.config = config;
        // Row styles are created once and shared by all rows
        if (b.headerStyle == null) {
            b.headerStyle = new LayoutParams();
            b.headerStyle.verticalAlign = 5;
            b.headerStyle.horizontalAlign = 5;
            b.headerStyle.marginLeft = 10;
            b.headerStyle.marginRight = 10;
            // The rank column is as wide as four digits in the row font.
            int digitsWidth = b.config.font.measureWidth("0000");
            b.spacer = new BoxLayout(0, 1);
            b.rankCellStyle = new LayoutParams();
            b.rankCellStyle.verticalAlign = 5;
            b.rankCellStyle.horizontalAlign = 5;
            b.rankCellStyle.setWidth(100, 1);
            b.rankStyle = new LayoutParams();
            b.rankStyle.setWidth(digitsWidth, 0);
            b.rankStyle.horizontalAlign = 2;
            b.nameStyle = new LayoutParams();
            b.nameStyle.horizontalAlign = 1;
            b.nameStyle.setWidth(1, 2);
            b.scoreStyle = new LayoutParams();
            b.scoreStyle.horizontalAlign = 2;
            b.rowGap = new BoxLayout(12, 1);
        }
        builder.addListener(this);
        scrollbar = createContainer();
        setPanel(scrollbar);
    }

    @Override
    protected final void buildContent(WidgetGroup target) {
        addRect(target, Engine.boardTop, percentOfWidth(Engine.boardSidePercent), Engine.boardBottom);
        // buildRows fills this group, so it can only run after buildContent.
        container = target;
    }
    
    protected final void buildRows(ScoreEntry[] rows) {
        BoardConfig cfg = this.config;
        cfg.rows = rows;
        cfg.mode = scrollOffset;
        cfg.scope = scrollLimit;

        // The focus ring is cleared before the old rows are removed, so it holds none of them.
        // buildTable registers the new tab labels again.
        if (focusRing != null) {
            focusRing.clear();
        }
        container.clear();

        LeaderboardBuilder builder = this.builder;
        WidgetGroup target = container;
        target.setLayout(new BoxLayout(4, 2));
        builder.buildTable(this, target);
        // Every rebuild makes a new ScrollPanel.
        builder.table = new ScrollPanel();
        builder.table.setLayout(new BoxLayout(4, 2));
        target.add((Widget) builder.table);

        ScoreEntry[] entries = builder.config.rows;
        for (int i = 0; i < entries.length; i++) {
            ScoreEntry entry = entries[i];
            WidgetGroup list = builder.table;
            int color;
            // The current user's row uses focusedColor and every other row uses normalColor.
            if (entry.isCurrentUser) {
                color = builder.config.focusedColor;
            } else {
                color = builder.config.normalColor;
            }
            Font font = builder.config.font;

            WidgetGroup row = new WidgetGroup();
            row.setLayout(builder.spacer);
            row.setLayoutParams(builder.rankCellStyle);
            // Ranks are shown plus one, so rank 0 displays as "1".
            LeaderboardBuilder.addLabel(row, String.valueOf(entry.rank + 1), font, color, builder.rankStyle);

            WidgetGroup nameCell = new WidgetGroup();
            nameCell.setLayout(builder.rowGap);
            nameCell.setLayoutParams(builder.nameStyle);
            LeaderboardBuilder.addLabel(nameCell, entry.name, font, color, LayoutParams.FILL);
            row.add((Widget) nameCell);

            LeaderboardBuilder.addLabel(row, String.valueOf(entry.score), font, color, builder.scoreStyle);
            list.add((Widget) row);

            Divider divider = new Divider();
            divider.color = 0x80808080;
            builder.table.add(divider);
        }
        container.requestLayout();
        // The table is published only after requestLayout. Until the first buildRows it is null, and
        // drag and scroll events are ignored.
        table = this.builder.table;
    }

    protected void select(int index) {
        // Choosing the tab that is already selected does nothing, not even the action feedback.
        if (scrollOffset == index) return;

        scrollOffset = index;

        NativeBridge.onAction();
    }
    
    /**
     * Builder events of type 1 carry the tab value as an Integer. Every builder event is consumed,
     * whatever its type.
     */
    protected final boolean onChildEvent(int type, Object source, Object data) {
        if (source == builder) {
            if (type == 1) {
                int index = ((Integer)data).intValue();

                select(index);
            }
            return true;
        }
        if (source == overlay) {
            closeNow();
            return true;
        }
        return false;
    }

    @Override
    public final void onScroll(int x, int y) {
        ScrollPanel table = this.table;
        if (table == null) {
            return;
        }
        table.startFling(-y);
    }
    
    /**
     * This only raises the page size. It takes effect at the next createPanel and at the next
     * leaderboard request.
     */
    public final void focusCurrent() {
        pageSize = 50;
    }
}
