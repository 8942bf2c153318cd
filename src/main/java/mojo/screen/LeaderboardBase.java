/*
 * Base modal leaderboard screen. createPanel copies board settings from Engine into a BoardConfig
 * and a LeaderboardBuilder with shared row styles, and buildContent reserves the area. buildRows
 * rebuilds the tab strip and a scrolling table of rank, name and score rows whenever results
 * arrive. Tab clicks come back from the builder through onChildEvent into select, which subclasses
 * override to reload. Joystick and scroll input fling the table once it exists.
 */
package mojo.screen;

import mojo.Font;
import mojo.NativeBridge;
import mojo.ui.Container;
import mojo.ui.Divider;
import mojo.ui.LayoutParams;
import mojo.ui.BoxLayout;
import mojo.ui.ScrollPanel;
import mojo.ui.WidgetGroup;

/**
 * Modal leaderboard screen. mode holds the selected tab value, matched against
 * config.modes and sent as the leaderboard mode; scope is sent as the scope.
 */
public class LeaderboardBase extends Screen {
    @Override
    public final void onJoystick(int[] event) {
        ScrollPanel table = this.table;
        if (table == null) {
            return;
        }
        // event[1] is the drag amount, and 0 passes the event on. The amount is multiplied by
        // twice the line height and shifted right 16: line height 20 and value 32768 give
        // 32768*40>>16 = 20, so the table flings by -20.
        int dragValue = event[1];

        if (dragValue != 0) {
            int h = config.font.getLineHeight() << 1;
            dragValue = (dragValue * h) >> 16;

            table.startFling(-dragValue);
            return;
        }
        super.onJoystick(event);
    }

    /**
     * Shared with the builder; buildRows refreshes its rows, mode and scope.
     */
    protected BoardConfig config;
    private Container boardPanel;

    private LeaderboardBuilder builder;
    private WidgetGroup container;
    private ScrollPanel table;

    protected int mode;
    protected int scope;
    /**
     * Sent as the leaderboard limit: 10 by default, 50 after expandPage.
     */
    protected int pageSize;

    LeaderboardBase() {
        modal = true;
    }

    @Override
    protected final void createPanel() {
        // Tab and scope start again from Engine each time the panel is created.
        mode = Engine.boardMode;
        scope = Engine.boardScope;

        // A pageSize of 0 means unset. A value set earlier by expandPage is kept.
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
            // The rank column is as wide as four digits in the board font.
            int digitsWidth = b.config.font.measureWidth("0000");
            b.rowLayout = new BoxLayout(0, 1);
            b.rowStyle = new LayoutParams();
            b.rowStyle.verticalAlign = 5;
            b.rowStyle.horizontalAlign = 5;
            b.rowStyle.setWidth(100, 1);
            b.rankStyle = new LayoutParams();
            b.rankStyle.setWidth(digitsWidth, 0);
            b.rankStyle.horizontalAlign = 2;
            b.nameStyle = new LayoutParams();
            b.nameStyle.horizontalAlign = 1;
            b.nameStyle.setWidth(1, 2);
            b.scoreStyle = new LayoutParams();
            b.scoreStyle.horizontalAlign = 2;
            b.nameLayout = new BoxLayout(12, 1);
        }
        builder.addListener(this);
        boardPanel = createContainer();
        setPanel(boardPanel);
    }

    @Override
    protected final void buildContent(WidgetGroup target) {
        addRect(target, Engine.boardTop, percentOfWidth(Engine.boardSidePercent), Engine.boardBottom);
        // Rows are later built into this group.
        container = target;
    }
    
    protected final void buildRows(ScoreEntry[] rows) {
        BoardConfig cfg = this.config;
        cfg.rows = rows;
        cfg.mode = mode;
        cfg.scope = scope;

        // Old focusables are dropped because buildTable registers the new tab labels.
        if (focusRing != null) {
            focusRing.clear();
        }
        container.clear();

        LeaderboardBuilder builder = this.builder;
        WidgetGroup target = container;
        target.setLayout(new BoxLayout(4, 2));
        builder.buildTable(this, target);
        // A fresh table is made on each build, after container.clear has removed the previous one.
        builder.table = new ScrollPanel();
        builder.table.setLayout(new BoxLayout(4, 2));
        target.add(builder.table);

        ScoreEntry[] entries = builder.config.rows;
        for (int i = 0; i < entries.length; i++) {
            ScoreEntry entry = entries[i];
            // The current user's row uses focusedColor; every other row uses normalColor.
            int color;
            if (entry.isCurrentUser) {
                color = builder.config.focusedColor;
            } else {
                color = builder.config.normalColor;
            }
            Font font = builder.config.font;

            WidgetGroup row = new WidgetGroup();
            row.setLayout(builder.rowLayout);
            row.setLayoutParams(builder.rowStyle);
            // rank is zero-based, so 1 is added for display.
            LeaderboardBuilder.addLabel(row, String.valueOf(entry.rank + 1), font, color, builder.rankStyle);

            WidgetGroup nameCell = new WidgetGroup();
            nameCell.setLayout(builder.nameLayout);
            nameCell.setLayoutParams(builder.nameStyle);
            LeaderboardBuilder.addLabel(nameCell, entry.name, font, color, LayoutParams.FILL);
            row.add(nameCell);

            LeaderboardBuilder.addLabel(row, String.valueOf(entry.score), font, color, builder.scoreStyle);
            builder.table.add(row);

            // Each row is followed by a divider.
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
        if (mode == index) return;

        mode = index;

        NativeBridge.onAction();
    }
    
    /**
     * Returns true when the event is consumed. That covers any builder event (type 1 carries the
     * tab's mode value into select) and any overlay event, which closes the screen.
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
        // A scroll of y is applied as a fling in the opposite direction.
        table.startFling(-y);
    }
    
    /**
     * Takes effect on the next request, because createPanel keeps a nonzero pageSize and
     * requestLeaderboard sends limits above 10.
     */
    public final void expandPage() {
        pageSize = 50;
    }
}
