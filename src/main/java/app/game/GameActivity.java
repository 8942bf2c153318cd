/*
 * Runs one level of a wave-based defense game on a scrolling tile map. readFrom loads the level,
 * unit and structure tables, initLevel builds the board and its entities, and each frame update
 * advances the simulation while draw renders the map, entities, queued sprites and widgets. Touch,
 * key and joystick callbacks select tiles and turn menu and widget events into numbered commands
 * for handleCommand. The state field decides what a tile tap means, and phase tracks briefing,
 * build time, running wave, wave summary and end of mission. serializeLevel writes the masked
 * counters and the board into saveBuffer, and loadLevelState reads them back to resume or retry a
 * level.
 */
package app.game;

import mojo.Activity;
import mojo.FigureAsset;
import mojo.GeometryData;
import mojo.PoolableNode;

public final class GameActivity extends Activity {
    public Level[] levels;
    public Unit[] unitTypes;
    public Tower[] structureTypes;
    public TileTable tileTable;
    public static GameActivity instance;
    /**
     * Episode 1 gets special handling: the wave summary confirms itself, and the start-wave button
     * and play hint wait until something is built on the first wave.
     */
    int episode;
    private int levelIndex;
    /**
     * The level being played, shared with the static helpers writeUnit and writeStructure and
     * assigned by loadLevel before initLevel runs.
     */
    static Level level;

    /**
     * Phase as the code uses it: 0 briefing shown, 1 building between waves, 2 wave running, 3
     * wave-complete summary, 4 mission over. Input handlers accept map taps only in phases 1 and
     * 2.
     */
    int phase;
    /**
     * Interaction state: 1 paused behind a dialog, 2 wave summary, 3 finished, 5 idle selection, 6
     * placing a unit, 7 placing modules, 8 placing a structure, 9 choosing a target for
     * targetingUnit. onRelease ignores map taps while state is below 5.
     */
    private int state;
    /**
     * Holds the state in force when quit opened the pause dialog; onDialogClosed and finishLevel
     * restore it.
     */
    private int savedState;

    private TimerOverlay tileCursor = new TimerOverlay();
    static int viewWidth;
    static int viewHeight;
    private boolean dragging;
    private int dragThreshold;
    static int tick;
    private int dragTick;
    private int velX;
    private int velY;
    private int dragStartX;
    private int dragStartY;
    private int dragDX;
    private int dragDY;
    /**
     * Scroll offsets and their limits are 16.16 fixed-point pixels, so scrollX >> 16 is the
     * whole-pixel left edge of the view on the map.
     */
    static int scrollX;
    static int scrollY;
    static int maxScrollX;
    static int maxScrollY;
    /**
     * Filled by showGateGroups; the high byte of each gate-view item id indexes this list, which
     * command 12 reads back.
     */
    private mojo.util.ObjectList gateGroups = new mojo.util.ObjectList(16);

    // score, lives, gold and module credits are kept XOR-masked with 0x98badcfe
    private int score;
    private int lives;
    private int gold;
    private int moduleCredits;

    /**
     * Counts escaped enemies; reset to 0 when a wave starts.
     */
    private int damageCount;

    /**
     * Holds one save record: serializeLevel writes it and flips it for reading, writeSave copies
     * its readable bytes to storage, and loadLevel fills it from storage.
     */
    private mojo.util.DataBuffer saveBuffer = new mojo.util.DataBuffer(4096);

    private int lastSaveTick;
    private Effect playButton;
    private Effect fastForwardButton;
    private Effect playHint;
    private AnchoredIcon playButtonMarker;
    private AnchoredIcon fastForwardMarker;
    private boolean fastForward;
    private int touchState;

    /**
     * GameApp.frameCount of the previous map tap; two taps less than 10 frames apart on the same
     * tile count as a double tap in onRelease.
     */
    private int lastTapFrame;

    /**
     * Format version of the bytes in saveBuffer; versions below 2 lack the usedTowerMask int, so
     * loadLevelState reads it only from 2 up.
     */
    private int saveVersion;

    private PauseMenu pauseMenu = new PauseMenu();

    /**
     * Trigger bits held last time: onJoystick only ever sets bits 14 and 15, and a changed bit
     * fires onKey or onKeyUp.
     */
    private int keyMask;
    private int stickCount;

    /**
     * Direction bits held last time (8 up, 0x10 down, 32 left, 64 right), with dpadTick the frame
     * they changed, used for key repeat.
     */
    private int dpadMask;
    private int dpadTick;
    /**
     * Grows by maxRange / 8 per drawn frame and is reset to 0 in selectTile, so the range circle
     * expands over about eight frames after a selection.
     */
    private int rangeAnim;

    private AnchoredIcon slotMarker;

    private Unit selectedTower;

    private Tower selectedStructure;

    private Unit targetingUnit;
    /**
     * One bit per unit type index for each type with a unit on the board; spells and hubs use it
     * to limit one per type.
     */
    private int builtMask;

    /**
     * Bit 0 is set while a hub unit exists; bits 1 to 4 come from StoreScreen.ownedMask and
     * unlockModules. Unit and structure requirements are tested against it.
     */
    private int moduleMask;

    public static final mojo.geom.FixedMatrix tmpMatrix = new mojo.geom.FixedMatrix();

    private MessageOverlay messageScreen;
    private IntroScreen2 briefingScreen;

    private InfoDialog buildMenu;
    private InfoPanel infoMenu;
    private IntroScreen waveSummary;
    private MessageLog messageLog;
    /**
     * Sentinel head and tail of the doubly linked entity list; real entities always sit between
     * them, so linking code never meets null neighbours.
     */
    final Entity entityRoot = new Entity();
    final Entity entityTail = new Entity();
    /**
     * Forward list threaded through listNext, rebuilt lazily by entityList and dropped whenever an
     * entity is added or removed.
     */
    private Entity entityListCache;

    /**
     * usedTowerMask gathers builtMask at each wave end for the whole level, and poweredMask
     * gathers the spell types launched in the current wave; both are compared against type masks
     * when progress is reported.
     */
    static int usedTowerMask;
    static int poweredMask;
    private static int slotCapacity = 8;
    /**
     * slots[0..activeSlots) are the power indicators in use; slotPool supplies the next free one
     * by index in addSlot, and initLevel returns them.
     */
    int activeSlots;
    Indicator[] slotPool;
    Indicator[] slots;
    int selectedSlot;

    private BackgroundLayer background;
    private StatusIcon nextButton;
    private StatusIcon prevButton;

    /**
     * Both indicator arrays get slotCapacity entries, which caps the power slots at 8.
     */
    public GameActivity() {
        int capacity = slotCapacity;
        slotPool = new Indicator[capacity];
        slots = new Indicator[capacity];
    }

    /**
     * Leaves any placement mode through its cancel command (20 for units, 25 for structures), so
     * an unconfirmed preview is removed before popups close and the state drops back to 5.
     */
    private void cancelSelection() {
        switch (state) {
            case 6 :
                handleCommand(20);
                break;
            case 8 :
                handleCommand(25);
                break;
        }

        closePopups();
        clearSelection();
        state = 5;
        refreshSelection();
    }

    /**
     * Builds the forward list by walking from entityTail back to entityRoot and linking each
     * entity to the one after it, so the result runs head to tail. It is cached until addEntity,
     * removeEntity or initLevel clears it.
     */
    private Entity entityList() {
        if (entityListCache != null) {
            return entityListCache;
        }

        Entity prev = null;
        Entity root = entityRoot;

        for (Entity cur = entityTail.prev; cur != root; cur = cur.prev) {
            cur.listNext = prev;
            prev = cur;
        }

        return entityListCache = prev;
    }

    /**
     * Entities whose addedTick is not earlier than the current tick are skipped, so an entity
     * added during this tick starts updating on the next one. removeEntity sets addedTick to
     * Integer.MAX_VALUE, so an entity removed mid-loop is skipped too even though the loop still
     * walks the old listNext chain.
     */
    private void updateEntities() {
        entityIndex.update();

        var currentTick = tick;

        for (var cur = entityList(); cur != null; cur = cur.listNext) {
            if (cur.addedTick < currentTick) {
                cur.update();
            }
        }
    }

    StatusBar hudPanel;

    mojo.ui.ImageWidget quitButton;

    /**
     * Tile index of the preview placed by selectTower or selectStructure, or -1; tapping the same
     * tile again confirms the build.
     */
    int previewTile;

    private int menuIndex;
    private MenuScreen[] menus;
    private MenuScreen actionMenu;
    private MenuScreen defaultView;
    private MenuScreen buildView;
    private MenuScreen towerView;
    private MenuScreen moduleView;
    private MenuScreen gateView;

    MenuScreen currentView;
    /**
     * Tile index of the cursor, or -1 when nothing is selected; row-major, so col = index %
     * level.width.
     */
    int selectedTile;

    mojo.ui.Container widgets;

    /**
     * Handles targeting mode (state 9). A tile flagged 0x80 cancels targeting. A tile with none of
     * the bits in 0x1b becomes the target of targetingUnit. Any other tile leaves targeting and
     * reselects.
     */
    private void onTileAction(int id, int mx, int my) {
        int flags = level.flagsAt(id);
        if ((flags & 0x80) != 0) {
            this.state = 5;
            clearSelection();
        } else if ((flags & 0x1b) == 0) {
            targetingUnit.assignSlot(id);
            level.setHoverSprite(id, targetingUnit);
        } else {
            this.state = 5;
            this.selectedTile = -1;
            selectTile(mx, my, false);
        }
    }

    /**
     * Pushes the sprite onto the front of its layer's list, so within a layer the sprite queued
     * last is drawn first. layer must be 0 to 5.
     */
    public static void queueDraw(Sprite sprite, int layer) {
        Sprite[] lists = drawQueues;
        sprite.link = lists[layer];
        lists[layer] = sprite;
    }

    private static final Sprite[] drawQueues = new Sprite[6];

    /**
     * actionMenu is refocused even when it is already shown; other views are swapped in only on
     * change unless force is set, and get the unmasked gold and both masks to refresh their items.
     */
    private void setView(MenuScreen v, boolean force) {
        if (v == actionMenu) {
            v.focusMiddle();
        }

        if (currentView == v && !force) {
            return;
        }

        this.widgets.remove(currentView);
        currentView = v;
        currentView.show();
        this.widgets.add(currentView);

        if (v != actionMenu) {
            v.refresh(gold ^ 0x98badcfe, moduleMask, builtMask);
        }
    }

    Unit selectedUnit;

    /**
     * Placed units list sell and, when upgradePrice is positive, upgrade prices; unbuilt types
     * list the build price and one Requires row per set bit 0 to 4 of extraFlags, using the line
     * text for that bit.
     */
    private void showModuleInfo(Unit u) {
        closePopups();
        if (u.isPlaced()) {
            buildMenu.show(u, u.name, u.description, u.stageIndex, u.maxLevel());
            buildMenu.addRow(NLS("Sell"), formatCost(u.sellPrice()));

            int upgradeCost = u.upgradePrice();
            if (upgradeCost > 0) {
                buildMenu.addRow(NLS("Upgrade"), formatCost(upgradeCost));
            }
        } else {
            buildMenu.show(u, u.name, u.description, -1, -1);
            buildMenu.addRow(NLS("Build"), formatCost(u.buildPrice()));
            String[] n = mojo.screen.LinesItem.getLines(256);
            int m = u.extraFlags;

            for (int i = 0; i < 5; i++) {
                int mask = 1 << i;
                if ((m & mask) != 0) {
                    // The row colour is -16711936 (0xFF00FF00) when the required bit is in
                    // moduleMask and -65536 (0xFFFF0000) when it is not.
                    int color = (mask & moduleMask) != 0 ? -16711936 : -65536;
                    buildMenu.addRow(NLS("Requires"), n[i], color);
                }
            }

            // Bit 0 (the hub) is dropped, so only store modules can point the dialog at an unlock.
            // If any is missing, unlockIndex becomes the lowest set bit of moduleCore; for
            // extraFlags 0b1101 that is bit 2.
            int moduleCore = m & ~1;
            if ((moduleMask & moduleCore) != moduleCore) {
                buildMenu.unlockIndex = Integer.numberOfTrailingZeros(moduleCore);
            }
        }

        buildMenu.layout();
        widgets.add(buildMenu);
    }

    /**
     * Same layout as showModuleInfo for structures, with abilityMask giving the requirements and
     * no upgrade row.
     */
    private void showStructureInfo(Tower st) {
        closePopups();
        buildMenu.show(st, st.name, st.description);

        if (st.isBuilt()) {
            buildMenu.addRow(NLS("Sell"), formatCost(st.sellPrice()));
        } else {
            buildMenu.addRow(NLS("Build"), formatCost(st.price));
            String[] n = mojo.screen.LinesItem.getLines(256);
            int m = st.abilityMask;

            for (int i = 0; i < 5; i++) {
                int mask = 1 << i;
                if ((m & mask) != 0) {
                    int color = (mask & moduleMask) != 0 ? -16711936 : -65536;
                    buildMenu.addRow(NLS("Requires"), n[i], color);
                }
            }

            int moduleCore = m & ~1;
            if ((moduleMask & moduleCore) != moduleCore) {
                buildMenu.unlockIndex = Integer.numberOfTrailingZeros(moduleCore);
            }
        }

        buildMenu.layout();
        widgets.add(buildMenu);
    }

    private void showUnitInfo(Unit2 el) {
        closePopups();
        infoMenu.setUnit(el);
        infoMenu.layout();
        widgets.add(infoMenu);
    }

    /**
     * Inserts e directly after anchor in the doubly linked list; anchor.next must be non-null,
     * which the sentinels guarantee.
     */
    private static void linkAfter(Entity anchor, Entity e) {
        e.next = anchor.next;
        e.prev = anchor;
        anchor.next = e;
        e.next.prev = e;
    }

    /**
     * Picks one of the six effect ids 208 to 213 at random.
     */
    public static void playSound(Animator s) {
        playSoundEffect(s, mojo.util.MathUtil.random() % 6 + 208);
    }

    /**
     * The effect is skipped for id -1, after the mission ends (phase 4) and for actors off screen;
     * otherwise the pooled SoundPlayer at that id is updated.
     */
    public static void playSoundEffect(Animator actor, int id) {
        if (id == -1) {
            return;
        } else if (instance.phase == 4) {
            return;
        } else if (!actor.isOnScreen()) {
            return;
        } else {
            ((SoundPlayer) PoolableNode.pool[id]).update();
            return;
        }
    }

    /**
     * Attaches r only if it is not already attached, so repeated calls never add it twice; hiding
     * always calls remove.
     */
    private void updateRenderable(mojo.ui.Widget r, boolean visible) {
        if (visible) {
            if (!r.isAttached()) {
                widgets.add(r);
            }
        } else {
            r.remove();
            return;
        }
    }

    /**
     * Unit record: tile short, type byte, stage byte and waves-seen byte, then for spells a charge
     * byte and a target short. loadLevelState reads the same fields in the same order.
     */
    private static void writeUnit(mojo.util.DataBuffer b, int tile) {
        Unit u = level.unitAt(tile);
        b.writeShort(tile);
        b.writeByte(u.index);
        b.writeByte(u.stageIndex);
        // Waves seen are capped at 255 because the save keeps them in a single byte.
        b.writeByte(Math.min(u.wavesSeen, 255));
        if (u.isSpell()) {
            // Progress is a 16.16 fraction scaled to 0..255: half charge, 32768, gives 32768 * 255
            // >> 16 = 127.
            b.writeByte(Math.min(u.getProgress() * 255 >> 16, 255));
            b.writeShort(u.gridIndex);
        }
    }

    /**
     * The button shows image 249 while fast forward is on and 248 while off; visible attaches or
     * removes both the button and its marker.
     */
    private void setFastForward(boolean flag, boolean visible) {
        this.fastForward = flag;
        this.fastForwardButton.setImage(flag ? 249 : 248);
        this.updateRenderable(this.fastForwardButton, visible);
        this.updateRenderable(this.fastForwardMarker, visible);
    }

    /**
     * A tile takes a structure only when its flags hold nothing but bits 0x80 and 0x04; sound adds
     * the error effect and message on refusal.
     */
    private boolean canPlaceTower(int id, boolean sound) {
        if (id == -1) {
            return false;
        } else if ((level.flagsAt(id) & ~0x84) != 0) {
            if (sound) {
                RenderCache.getEffect(200);
                this.showMessage(mojo.screen.TextItem.getText(269));
            }

            return false;
        }

        return true;
    }

    /**
     * Checks in order: gold against the build price, module requirements, then the one-per-type
     * rule; msg shows the message for the first failure only.
     */
    private boolean canBuildUnit(Unit u, boolean msg) {
        if ((gold ^ 0x98badcfe) < u.buildPrice()) {
            if (msg) {
                RenderCache.getEffect(200);
                this.showMessage(mojo.screen.TextItem.getText(250));
            }

            return false;
        }

        if (!u.meetsRequirements(moduleMask)) {
            if (msg) {
                RenderCache.getEffect(200);
                this.showMessage(mojo.screen.TextItem.getText(266));
            }

            return false;
        }

        // Ordinary units always pass here; a spell or hub type fails only when its bit is already
        // in builtMask.
        if (!u.isSpell() && !u.isHub() || (1 << u.index & builtMask) == 0) {
            return true;
        }

        if (msg) {
            RenderCache.getEffect(200);
            this.showMessage(mojo.screen.TextItem.getText(262));
        }

        return false;
    }

    private boolean canBuildStructure(Tower st, boolean msg) {
        if ((gold ^ 0x98badcfe) < st.price) {
            if (msg) {
                RenderCache.getEffect(200);
                this.showMessage(mojo.screen.TextItem.getText(250));
            }

            return false;
        }

        if (!st.meetsRequirements(moduleMask)) {
            if (msg) {
                RenderCache.getEffect(200);
                this.showMessage(mojo.screen.TextItem.getText(268));
            }

            return false;
        }

        return true;
    }

    /**
     * Structure record: tile short, type byte, waves-seen byte and health int.
     */
    private static void writeStructure(mojo.util.DataBuffer b, int tile) {
        Tower s = level.structureAt(tile);
        b.writeShort(tile);
        b.writeByte(s.index);
        b.writeByte(s.wavesSeen);
        b.writeInt(s.health);
    }

    /**
     * Returns false for -1, for tiles the level does not allow building on (with a message when
     * msg is set) and, silently, for tiles that already hold a unit.
     */
    private boolean canUseTile(int id, boolean msg) {
        if (id == -1) {
            return false;
        }
        if (!level.isBuildable(id)) {
            if (msg) {
                RenderCache.getEffect(200);
                this.showMessage(mojo.screen.TextItem.getText(267));
            }

            return false;
        }
        return !level.hasUnit(id);
    }

    /**
     * Neighbours are joined first, then the entity's links are cleared so a stale reference cannot
     * walk the list.
     */
    private static void unlinkEntity(Entity e) {
        e.next.prev = e.prev;
        e.prev.next = e.next;
        e.next = null;
        e.prev = null;
    }

    /**
     * Scrolls the pooled store screen to index before showing it.
     */
    public static void showStore(int index) {
        StoreScreen store = (StoreScreen) PoolableNode.pool[247];
        store.setScroll(index);
        GameApp.instance.show(store);
    }

    /**
     * Invalidates the cached list, stamps the current tick so updates begin on the next tick, then
     * resets the entity, sets its bounds and registers it with entityIndex for area queries. The
     * caller links it into the list first.
     */
    private void addEntity(Entity e) {
        entityListCache = null;
        e.addedTick = tick;
        e.reset();
        e.initBounds();
        entityIndex.add(e);
    }

    EntityIndex entityIndex;

    /**
     * Copies the readable bytes of saveBuffer into the storage buffer and saves them under id;
     * saveBuffer must already be flipped.
     */
    private void writeSave(int id) {
        var buffer = GameApp.storage.getBuffer();
        int length = saveBuffer.remaining();
        buffer.writeBytes(saveBuffer.data, length);
        GameApp.storage.save(id);
    }

    /**
     * With no selection this selects the tile at the view centre. Otherwise it moves by one tile,
     * clamped to columns 0..width-1 and rows 0..height-2, and does nothing when the clamp leaves
     * the tile unchanged. For width 10 and selectedTile 23 (column 3, row 2), dx = 1 selects
     * column 4.
     */
    private void moveSelection(int dx, int dy) {
        int mx = selectedTile;
        if (mx == -1) {
            selectTile((scrollX >> 16) + viewWidth / 2,
                    (scrollY >> 16) + viewHeight / 2, false);
            return;
        }

        int col = mx % level.width;
        int row = this.selectedTile / level.width;

        int cx = mojo.util.MathUtil.clamp(dx + col, 0, level.width - 1);
        int cy = mojo.util.MathUtil.clamp(dy + row, 0, level.height - 2);

        if (col == cx && row == cy) {
            return;
        }

        // Tiles are 60 pixels wide, so the tile centre is col * 60 + 30: column 4, row 2 gives
        // (270, 150).
        mx = cx * 60 + 30;
        int my = cy * 60 + 30;

        selectTile(mx, my, false);

        int boundMinY = scrollY >> 16;
        int boundMaxY = viewHeight + boundMinY - MenuScreen.itemHeight;
        int boundMinX = scrollX >> 16;
        int width = viewWidth;
        int boundMaxX = boundMinX + width;

        // Only the first edge the new tile crosses is scrolled, one axis per step; the bottom
        // bound leaves room for the menu bar of height MenuScreen.itemHeight.
        if (mx < boundMinX) {
            scrollX = mx << 16;
        } else if (my < boundMinY) {
            scrollY = my << 16;
        } else if (mx > boundMaxX) {
            scrollX = Math.max(0, mx - width) << 16;
        } else if (my > boundMaxY) {
            scrollY = Math.max(0, my - viewHeight + MenuScreen.itemHeight) << 16;
        }
    }

    /**
     * Codes 3 to 6 are the bit positions of the direction bits set in onJoystick: up, down, left,
     * right.
     */
    private void handleDpad(int id) {
        switch (id) {
            case 3 :
                moveSelection(0, -1);
                break;
            case 4 :
                moveSelection(0, 1);
                break;
            case 5 :
                moveSelection(-1, 0);
                break;
            case 6 :
                moveSelection(1, 0);
                break;
        }
    }

    // the low byte is the command, the higher bits carry an item index
    private void handleCommand(int id) {
        switch (id & 0xFF) {
            // Command ids from widgets: 2 quit, 3 play, 4 fast forward, 5 power slot; ids from
            // menus carry their item index in the high bits.
            case 2 :
                quit();
                break;
            case 3 :
                // Play acts only while its button is attached, which updatePlayButton limits to
                // build time in state 5 or 9.
                if (playButton.isAttached()) {
                    this.phase = 2;
                    RenderCache.getEffect(246);
                    showMessage(NLS("Saving..."));

                    // The board is saved before the wave starts, so a retry through command 10
                    // reloads the state from just before this wave.
                    serializeLevel();
                    this.saveProgress();
                    this.cancelSelection();
                    enableEffects();
                    showWaveStart();
                    this.damageCount = 0;
                    this.lastSaveTick = tick;
                    level.startWave();
                    this.updatePlayButton();
                    setFastForward(false, true);
                    moduleView.setEnabled(26, false);
                    refreshSelection();
                    return;
                }
                break;
            case 4 :
                playClick();
                setFastForward(!this.fastForward, true);
                return;
            case 5 : {
                // The high bits hold the slot index set by layoutSlots: id 0x205 is slot 2.
                Indicator icon = slots[id >> 8];
                // isWaveRunning is true only in phase 2, so powers fire only while a wave runs.
                if (!this.isWaveRunning()) {
                    RenderCache.getEffect(200);
                    this.showMessage(mojo.screen.TextItem.getText(261));
                    return;
                }

                if (icon.isActive()) {
                    RenderCache.getEffect(200);
                    this.showMessage(mojo.screen.TextItem.getText(260));
                    return;
                }
                icon.target.launch();
                // Marks this spell type as used in this wave for the progress check in update.
                poweredMask = 1 << icon.target.index | poweredMask;
                break;
            }
            case 7 :
                playClick();
                // Menus cycle through the three build views; adding 3 before % 3 keeps index 0
                // from becoming -1 when going back.
                this.menuIndex = (this.menuIndex + 1) % 3;
                this.setView(menus[this.menuIndex], false);
                return;
            case 8 :
                playClick();
                this.menuIndex = (this.menuIndex - 1 + 3) % 3;
                setView(menus[this.menuIndex], false);
                return;
            case 10 :
                loadLevelState();
                return;
            case 11 :
                waveSummary.confirm();
                return;
            case 12 :
                playClick();
                closePopups();
                showUnitInfo((Unit2) gateGroups.items[id >> 8]);
                return;
            case 15 : {
                closePopups();
                previewTile = -1;
                // Item ids are (typeIndex << 8) + 15, so id 783 (0x30F) selects unitTypes[3]. An
                // unaffordable or locked type opens its info dialog instead of entering placement.
                selectedTower = unitTypes[id >> 8];
                if (!canBuildUnit(selectedTower, false)) {
                    playClick();
                    showModuleInfo(selectedTower);
                    return;
                }

                this.state = 6;
                this.updatePlayButton();
                refreshSelection();

                int tile = this.selectedTile;
                if (tile != -1) {
                    selectTower(tile);
                    return;
                }

                playClick();
                return;
            }
            case 16 : {
                // A disabled Build button means the preview failed; the reason is reported by
                // checking gold first, then requirements, and otherwise the tile.
                if (!currentView.isEnabled(16)) {
                    if (selectedTower.buildPrice() > (gold ^ 0x98badcfe)) {
                        RenderCache.getEffect(200);
                        this.showMessage(mojo.screen.TextItem.getText(250));
                        return;
                    }
                    if (!selectedTower.meetsRequirements(moduleMask)) {
                        RenderCache.getEffect(200);
                        this.showMessage(mojo.screen.TextItem.getText(266));
                        return;
                    }
                    RenderCache.getEffect(200);
                    this.showMessage(mojo.screen.TextItem.getText(267));
                    return;
                }

                Unit unit = selectedUnit;
                if (unit != null) {
                    // Building records the type in builtMask, and a hub sets bit 0 of moduleMask,
                    // which unlocks hub-dependent types.
                    builtMask = 1 << unit.index | builtMask;

                    if (this.selectedUnit.isHub()) {
                        moduleMask |= 1;
                    }
                    if (this.selectedUnit.resetsMenu()) {
                        this.menuIndex = 0;
                    }
                    this.selectedUnit.build();
                    RenderCache.getEffect(237);
                    // Additive operators bind tighter than ^, so this is ((gold ^ mask) - price) ^
                    // mask: unmask, subtract, remask. With 100 gold and a price of 30 the stored
                    // value becomes 70 ^ mask. All gold, score, lives and credit updates use this
                    // form.
                    gold = (gold ^ 0x98badcfe) - this.selectedTower.buildPrice() ^ 0x98badcfe;
                    this.hudPanel.setGold(gold ^ 0x98badcfe);
                    this.state = 5;
                    this.updatePlayButton();
                    this.previewTile = -1;
                    this.selectedTower = null;

                    closePopups();
                    clearSelection();
                    refreshSelection();
                    return;
                }
                break;
            }
            case 17 :
                playClick();

                if (this.state == 6) {
                    showModuleInfo(selectedTower);
                    return;
                }
                showModuleInfo(selectedUnit);
                return;
            case 18 :
                // A hub cannot be sold while any unit needing it (extraFlags bit 0) is still on
                // the board.
                if (this.selectedUnit.isHub() && !canSellHub()) {
                    RenderCache.getEffect(200);
                    this.showMessage(mojo.screen.TextItem.getText(257));
                    return;
                }
                RenderCache.getEffect(207);
                gold = (gold ^ 0x98badcfe) + this.selectedUnit.sellPrice() ^ 0x98badcfe;
                this.hudPanel.setGold(gold ^ 0x98badcfe);
                this.builtMask &= ~(1 << this.selectedUnit.index);

                if (this.selectedUnit.isHub()) {
                    this.moduleMask &= ~1;
                }
                this.selectedUnit = null;
                level.removeUnit(this.selectedTile);
                // A type stays built while another unit of it is on the board.
                for (int i = 0; i < level.width * level.height; i++) {
                    Unit u = level.unitAt(i);
                    if (u != null && u.isPlaced()) {
                        this.builtMask |= 1 << u.index;
                    }
                }
                closePopups();
                clearSelection();
                this.refreshSelection();
                return;
            case 19 :
                // refreshSelection enables the upgrade item only when gold covers the price, so a
                // disabled item here after the upgradable check means too little gold.
                if (!this.selectedUnit.isUpgradable()) {
                    RenderCache.getEffect(200);
                    this.showMessage(mojo.screen.TextItem.getText(265));
                    return;
                }
                if (!currentView.isEnabled(19)) {
                    RenderCache.getEffect(200);
                    this.showMessage(mojo.screen.TextItem.getText(250));
                    return;
                }
                gold = (gold ^ 0x98badcfe) - this.selectedUnit.upgradePrice() ^ 0x98badcfe;
                this.hudPanel.setGold(gold ^ 0x98badcfe);
                this.selectedUnit.upgrade();
                RenderCache.getEffect(242);

                closePopups();
                this.refreshSelection();
                return;
            // Cancels unit placement and returns to the build view at menuIndex.
            case 20 : {
                this.state = 5;
                this.updatePlayButton();

                // previewTile holds the tile of an unconfirmed preview placed by selectTower;
                // cancelling removes it.
                int slot = this.previewTile;
                if (slot != -1) {
                    level.removeUnit(slot);
                    RenderCache.getEffect(204);
                } else {
                    playClick();
                }

                this.previewTile = -1;
                this.selectedTower = null;
                this.selectedUnit = null;
                this.closePopups();
                setView(menus[this.menuIndex], false);
                return;
            }
            case 21 : {
                closePopups();
                this.previewTile = -1;
                // Item ids are (typeIndex << 8) + 21; the flow mirrors command 15 for structures.
                selectedStructure = structureTypes[id >> 8];
                if (!canBuildStructure(selectedStructure, false)) {
                    playClick();
                    showStructureInfo(selectedStructure);
                    return;
                }
                this.state = 8;
                this.updatePlayButton();
                this.refreshSelection();

                int tile = this.selectedTile;
                if (tile != -1) {
                    this.selectStructure(tile);
                    return;
                }

                playClick();
                return;
            }
            case 22 : {
                if (!currentView.isEnabled(22)) {
                    RenderCache.getEffect(200);
                    this.showMessage(mojo.screen.TextItem.getText(269));
                    return;
                }

                int tile = this.selectedTile;
                if (tile != -1) {
                    Tower st = level.structureAt(tile);

                    // When there is no preview on the selected tile, selectStructure places one
                    // first; if that placement fails, nothing is built or charged.
                    if (st == null) {
                        this.selectStructure(this.selectedTile);
                        st = level.structureAt(this.selectedTile);
                        if (st == null) {
                            break;
                        }
                    }

                    st.build();
                    RenderCache.getEffect(237);
                    gold = (gold ^ 0x98badcfe) - this.selectedStructure.price ^ 0x98badcfe;
                    this.hudPanel.setGold(gold ^ 0x98badcfe);
                    this.state = 5;
                    this.updatePlayButton();
                    this.previewTile = -1;
                    this.selectedStructure = null;
                    closePopups();
                    clearSelection();
                    refreshSelection();
                    return;
                }
                break;
            }
            case 23 : {
                playClick();

                if (this.state == 8) {
                    showStructureInfo(this.selectedStructure);
                    return;
                }
                Tower st = level.structureAt(this.selectedTile);
                if (st != null) {
                    showStructureInfo(st);
                    return;
                }
                break;
            }
            case 24 : {
                // Sells the structure on the selected tile, refunding its sell price; an empty
                // tile does nothing.
                Tower st = level.structureAt(this.selectedTile);
                if (st != null) {
                    RenderCache.getEffect(207);
                    gold = (gold ^ 0x98badcfe) + st.sellPrice() ^ 0x98badcfe;
                    this.hudPanel.setGold(gold ^ 0x98badcfe);
                    level.removeStructure(this.selectedTile);
                    this.closePopups();
                    this.clearSelection();
                    this.refreshSelection();
                    return;
                }
                break;
            }
            case 25 : {
                this.state = 5;
                this.updatePlayButton();

                int slot = this.previewTile;
                if (slot != -1) {
                    level.removeStructure(slot);
                    RenderCache.getEffect(204);
                } else {
                    playClick();
                }

                this.previewTile = -1;
                this.selectedStructure = null;
                this.selectedUnit = null;
                this.closePopups();
                setView(moduleView, false);
                return;
            }
            case 26 :
                // Modules can be placed only between waves, and only when there are credits to
                // spend or placed modules to remove.
                if (this.phase != 1) {
                    RenderCache.getEffect(200);
                    this.showMessage(mojo.screen.TextItem.getText(254));
                    return;
                }

                if ((moduleCredits ^ 0x98badcfe) == 0 && level.placedModules == 0) {
                    RenderCache.getEffect(200);
                    this.showMessage(mojo.screen.TextItem.getText(253));
                    return;
                }

                this.closePopups();
                this.state = 7;
                this.updatePlayButton();
                this.refreshSelection();

                if (this.selectedTile == -1) {
                    playClick();
                }

                this.toggleModule(this.selectedTile);
                return;

            // Leaves module placement back to the idle state.
            case 27 :
                playClick();
                this.state = 5;
                this.updatePlayButton();
                this.refreshSelection();
                return;

            default :
                break;
        }
    }

    /**
     * Tapping the preview tile again confirms the build through command 16, tapping an existing
     * unit cancels placement and selects that unit, and any other tile moves the preview there
     * when the tile and gold allow it, enabling Build only then.
     */
    private void selectTower(int id) {
        if (this.previewTile == id) {
            this.handleCommand(16);
            return;
        }
        if (level.hasUnit(id)) {
            this.handleCommand(20);
            this.selectedUnit = level.unitAt(id);
            this.refreshSelection();
            return;
        }
        int act = this.previewTile;
        if (act != -1) {
            level.removeUnit(act);
        }

        boolean canBuild = canUseTile(id, true)
                && canBuildUnit(this.selectedTower, true);
        currentView.setEnabled(16, canBuild);
        if (canBuild) {
            this.previewTile = id;
            this.selectedUnit = level.placeUnit(id, this.selectedTower);
            RenderCache.randomEffect(201, 3);
        } else {
            this.previewTile = -1;
            this.selectedUnit = null;
        }
    }

    /**
     * Same preview logic for structures: tapping the preview tile again builds through command 22,
     * otherwise the old preview is removed and a new one placed if allowed.
     */
    private void selectStructure(int id) {
        int act = previewTile;
        if (act == id) {
            handleCommand(22);
            return;
        }
        if (act != -1) {
            level.removeStructure(act);
        }
        boolean canBuild = canPlaceTower(id, true)
                && canBuildStructure(selectedStructure, true);
        currentView.setEnabled(22, canBuild);
        if (canBuild) {
            previewTile = id;
            level.placeStructure(id, selectedStructure);
            RenderCache.randomEffect(201, 3);
        } else {
            previewTile = -1;
        }
    }

    /**
     * A tile with a unit leaves module mode and selects the unit. Otherwise only tiles whose flags
     * hold nothing beyond 4 and 8 are accepted, and bit 8 decides between placing and removing.
     */
    private void toggleModule(int id) {
        if (id == -1) {
            return;
        }

        int m = level.flagsAt(id);
        if ((m & 0x20) != 0) {
            handleCommand(27);
            selectedUnit = level.unitAt(id);
            refreshSelection();
            return;
        }
        if ((m & ~0xc) != 0) {
            RenderCache.getEffect(200);
            return;
        }
        // place is true when the tile has no module yet. Placing a module costs one credit and
        // removing one refunds it.
        boolean place = (m & 8) == 0;
        if (place && (moduleCredits ^ 0x98badcfe) <= 0) {
            RenderCache.getEffect(200);
            this.showMessage(mojo.screen.TextItem.getText(253));
            return;
        }
        if (!level.canToggleModule(id)) {
            RenderCache.getEffect(200);
            this.showMessage(mojo.screen.TextItem.getText(252));
            return;
        }

        if (place) {
            moduleCredits = (moduleCredits ^ 0x98badcfe) - 1 ^ 0x98badcfe;
            level.placeModule(id);
            RenderCache.getEffect(236);
        } else {
            moduleCredits = (moduleCredits ^ 0x98badcfe) + 1 ^ 0x98badcfe;
            level.removeModule(id);
            RenderCache.getEffect(204);
        }
    }

    /**
     * Negative costs give empty text. The result is the shared RenderCache.textScratch, so it holds
     * only until that builder's next use.
     */
    private static mojo.TextBuilder formatCost(int v) {
        mojo.TextBuilder sb = RenderCache.textScratch;
        sb.length = 0;

        if (v < 0) {
            return sb;
        }
        sb.append('$');
        mojo.TextFormat.appendInt(sb, v);
        return sb;
    }

    /**
     * Plays one of two click effects, 194 or 195, chosen at random.
     */
    public static void playClick() {
        RenderCache.randomEffect(194, 2);
    }

    /**
     * Saves the current state into savedState and sets state 1, which makes update skip ticks
     * until onDialogClosed restores it.
     */
    private void quit() {
        this.pauseMenu.setQuitTitle(NLS("QUIT"));
        this.savedState = state;
        this.state = 1;
        playClick();

        GameApp.instance.showDialog(this.pauseMenu);
    }

    /**
     * Relayouts everything sized by the screen: HUD, current menu, buttons anchored to the right
     * edge, message log, power slots and any open dialogs, then recomputes the scroll limits.
     */
    private void updateViewport() {
        viewWidth = mojo.NativeBridge.width;
        viewHeight = mojo.NativeBridge.height;
        hudPanel.layout();

        if (currentView != null) {
            currentView.layout();
        }

        mojo.Image icon = mojo.Image.get(24);

        // The quit button is an 88 x 88 hit box centred on the icon drawn 28 pixels in from the
        // top-left corner.
        int cx = icon.getWidth() / 2 + 28;
        int cy = icon.getHeight() / 2 + 28;

        this.quitButton.setBounds(cx - 44, cy - 44, 88, 88);
        int bw = 116;
        int bh = 116;

        this.playButton.setBounds(GameActivity.viewWidth - bw, 0, bw, bh);
        this.fastForwardButton.setBounds(GameActivity.viewWidth - bw, 0, bw, bh);
        this.playHint.setBounds(GameActivity.viewWidth - bw, bh, bw, bh);

        this.messageLog.setBounds(
            GameActivity.viewWidth / 2,
            GameActivity.viewHeight - MenuScreen.itemHeight - 8, 0, 0
        );

        this.layoutSlots();

        if (buildMenu.isAttached()) {
            buildMenu.layout();
        }

        if (infoMenu.isAttached()) {
            infoMenu.layout();
        }

        if (briefingScreen.isAttached()) {
            briefingScreen.layout();
        }

        Level lv = level;
        if (lv != null) {
            int mapWidth = lv.width * 60;
            int mapHeight = level.height * 60;

            // The scroll limit is the map size minus the view size, floored at 0: a 20-column map
            // is 1200 pixels, so an 800-pixel view gives maxScrollX = 400 << 16.
            maxScrollX = Math.max(0, mapWidth - viewWidth) << 16;
            maxScrollY = Math.max(0, mapHeight - viewHeight) << 16;
        }
    }

    /**
     * Enables or disables every power indicator currently in use.
     */
    final void setSlotsVisible(boolean flag) {
        for (int i = 0; i < activeSlots; i++) {
            slots[i].setEnabled(flag);
        }
    }

    /**
     * One simulation step: tick advances first, so entities added during the previous step become
     * eligible for update. The level runs only in phase 2, and the wave ends as soon as the level
     * reports no active wave.
     */
    private void tickUpdate() {
        tick++;
        updateEntities();
        this.widgets.tick();

        Level lv = level;
        if (this.phase == 2) {
            lv.update();
            if (!lv.isWaveActive()) {
                endWave();
            }
        }
    }

    /**
     * Moves to phase 3, drops any selection, tells entities the wave is over and shows the summary
     * with fast forward hidden.
     */
    private void endWave() {
        this.phase = 3;
        this.cancelSelection();
        disableEffects();
        showWaveComplete();
        setFastForward(false, false);
        RenderCache.getEffect(243);
    }

    /**
     * In TV mode every key code passes through unchanged; otherwise only 65568 does and the rest
     * go through the base mapping.
     */
    @Override
    public final int mapKey(int keyCode) {
        if (GameApp.tvMode) {
            return keyCode;
        }

        if (keyCode == 65568) {
            return keyCode;
        } else {
            return super.mapKey(keyCode);
        }
    }

    /**
     * Entities are drawn from the tail back to the head, so those added with addEntityAtHead end
     * up on top. The range circle, HUD, log and widgets follow in screen space after the
     * translation is reset.
     */
    @Override
    public final void draw() {
        background.draw();
        mojo.GlRenderer.translateFixed(-scrollX, -scrollY);
        // Draw queues are emptied before drawing. Sprites queued by queueDraw during level and
        // entity drawing are drawn after them, layer 0 first. Anything queued outside draw is
        // dropped at the start of the next frame.
        for (int i = 0; i < 6; i++) {
            drawQueues[i] = null;
        }
        level.render();

        Entity root = entityRoot;
        Entity e = entityTail;
        for (e = e.prev; e != root; e = e.prev) {
            e.render();
        }

        for (int i = 0; i < 6; i++) {
            for (var cur = drawQueues[i]; cur != null; cur = cur.link) {
                cur.render();
            }
        }

        mojo.GlRenderer.resetTranslation();
        // The range circle is drawn only for selected units with a maximum range of 6 or more,
        // tinted by a sampled value cycling with the frame count.
        var u = selectedUnit;
        if (u != null) {
            int size = u.currentStage.maxRange;
            if (size >= 6) {
                var cycler = (mojo.geom.Sampler) PoolableNode.pool[12];
                int saturation = cycler.sample(GameApp.frameCount % cycler.maxKey)[0]
                        * 255
                        >> 16;

                var circle = mojo.Image.get(2);
                rangeAnim += size / 8;
                int anim = Math.min(size, rangeAnim);
                mojo.geom.FixedMatrix transform = tmpMatrix;
                // scale is the 16.16 ratio of the current radius to 126, and offset = scale * 128
                // moves the image's scaled centre onto the unit: for a radius of 126 the scale is
                // 1.0 and the offset is 128 pixels.
                int scale = (anim << 16) / 126;

                transform.setScale(scale);
                int offset = scale * 128;
                transform.setTranslate(u.fixedX - offset - GameActivity.scrollX,
                        u.fixedY - offset - GameActivity.scrollY
                );

                circle.setColor(mojo.Graphics.fromHsv(96, saturation, 1));
                circle.draw(transform);
            }
        }

        this.hudPanel.render();
        this.messageLog.render();
        this.widgets.render();
    }

    /**
     * Leaves saveBuffer empty and readable, so the next save writes zero bytes and the next load
     * starts the level fresh.
     */
    final void clearSave() {
        mojo.util.DataBuffer b = this.saveBuffer;
        b.clear();
        b.flip();
    }

    /**
     * Placement and module states rebuild actionMenu with their own items. Otherwise the selected
     * tile decides the view: a gate shows its wave groups, a unit or structure gets Info, Upgrade
     * and Sell items, and an empty tile picks a build view.
     */
    final void refreshSelection() {
        int id;
        MenuScreen m;

        switch (this.state) {
            case 6 :
                m = this.actionMenu;
                m.reset();
                m.setTitle(this.selectedTower.name);
                m.addItem(17, 0, 17, NLS("Info"), true);
                // Build starts disabled; selectTower enables it once a preview is placed.
                m.addItem(16, 65568, 11, NLS("Build"), false);
                m.addItem(20, 65544, 8, NLS("Cancel"), true);

                setView(m, true);
                return;

            case 8 :
                m = this.actionMenu;
                m.reset();
                m.setTitle(this.selectedStructure.name);
                m.addItem(23, 0, 17, NLS("Info"), true);
                m.addItem(22, 65568, 11, NLS("Build"), false);
                m.addItem(25, 65544, 8, NLS("Cancel"), true);

                setView(m, true);
                return;

            case 7 :
                m = this.actionMenu;
                m.reset();
                m.setTitle(NLS("Build Modules"));
                if (GameApp.tvMode) {
                    m.addItem(26, 65568, 11, NLS("Build"), true);
                }
                m.addItem(27, 65544, 8, NLS("Done"), true);

                setView(m, true);
                return;
            case 9 :
                if (this.currentView == this.actionMenu) {
                    this.setView(menus[menuIndex], false);
                }
                return;
        }

        id = this.selectedTile;
        if (id == -1) {
            this.setView(menus[menuIndex], false);
            return;
        }

        int flags = level.flagsAt(id);
        if ((flags & 2) != 0) {
            this.showGateGroups();
            return;
        }

        // Upgrade is offered only for upgradable units the player can afford; Sell is hidden for a
        // hub that other units still need.
        if ((flags & 0x20) != 0
                && selectedUnit != null) {
            int sellCost = selectedUnit.sellPrice();
            boolean showSell = !this.selectedUnit.isHub()
                    || this.canSellHub();

            int upgradeCost = this.selectedUnit.upgradePrice();
            boolean showUpgrade = this.selectedUnit.isUpgradable()
                    && (gold ^ 0x98badcfe) >= upgradeCost;

            m = this.actionMenu;
            m.reset();
            m.setTitle(this.selectedUnit.name);
            m.addItem(17, 0, 17, NLS("Info"), true);
            m.addItem(19, 0, 33, formatCost(upgradeCost), showUpgrade);
            m.addItem(18, 0, 28, formatCost(sellCost), showSell);

            this.setView(m, true);
            return;
        }

        if ((flags & 0x40) != 0) {
            Tower st = level.structureAt(this.selectedTile);

            int sellCost = st.sellPrice();
            boolean showSell = true;

            m = this.actionMenu;
            m.reset();
            m.setTitle(st.name);
            m.addItem(23, 0, 17, NLS("Info"), true);
            m.addItem(24, 0, 28, formatCost(sellCost), showSell);

            this.setView(m, true);
            return;
        }

        // A tile whose flags hold at most bit 4 switches to the module view (index 2); a tile with
        // bit 8 or 16 leaves the module view for the first menu.
        if ((flags & ~4) == 0) {
            this.menuIndex = 2;
        } else if ((flags & 0x18) != 0
                && this.menuIndex == 2) {
            this.menuIndex = 0;
        }

        this.setView(menus[this.menuIndex], false);
    }

    /**
     * Entities added in the current tick are skipped, as in updateEntities.
     */
    private void enableEffects() {
        var currentTick = tick;
        var cur = entityList();

        for (; cur != null; cur = cur.listNext) {
            if (cur.addedTick < currentTick) {
                cur.onWaveStart();
            }
        }

        slotMarker.setEnabled(true);
    }

    /**
     * A win ends the level. Otherwise the level is reloaded from its save to allow a retry;
     * outside episode 1 the encounter screen is shown on top, and in episode 1 the failure message
     * fades out.
     */
    final void showResults() {
        if (messageScreen.won) {
            finishLevel();
            this.messageScreen.state = 3;
            return;
        }

        loadLevelState();
        widgets.add(messageScreen);

        if (episode != 1) {
            this.messageScreen.state = 3;
            EncounterScreen panel = (EncounterScreen) PoolableNode.pool[248];
            GameApp.instance.show(panel);
            return;
        }

        this.messageScreen.startFadeOut();
    }

    /**
     * The first call, with hudPanel still null, builds the shared widgets, menus, entity index and
     * meter meshes. Every call then recycles the old entities, rebuilds the board from the level's
     * tile types, places gates and emitters, resets counters and selection, and centres the view.
     * level must already be set.
     */
    final void initLevel() {
        if (hudPanel == null) {
            MenuScreen.init();

            entityListCache = null;
            Entity head = entityRoot;
            (head.next = entityTail).prev = head;
            entityIndex = new EntityIndex();
            // The drag threshold lies between 4 and 8 pixels, picked by MathUtil.ramp from the
            // screen density clamped to 100..250 and shifted to 0..150.
            dragThreshold = mojo.util.MathUtil.ramp(4, 8,
                mojo.util.MathUtil.clamp((int) mojo.ArrayUtils.getDensity(), 100, 250) - 100,
                150);
            BackgroundLayer.init();
            background = new BackgroundLayer();

            hudPanel = new StatusBar();
            StatusBar panel = hudPanel;
            panel.canvas = mojo.Image.get(3);
            mojo.Font font = mojo.Font.getFont(2);
            panel.starRow.textSprite = font.getGlyphs();
            panel.atSignRow.textSprite = font.getGlyphs();
            panel.dollarRow.textSprite = font.getGlyphs();
            panel.hashRow.textSprite = font.getGlyphs();
            panel.caretRow.textSprite = font.getGlyphs();
            panel.layout();

            quitButton = new mojo.ui.ImageWidget();
            quitButton.setId(2);
            quitButton.loadImage(24);
            quitButton.setFocusable(true);
            quitButton.addListener(this);

            playButton = new Effect();
            playButton.setup(256, 3);
            playButton.addListener(this);

            fastForwardButton = new Effect();
            fastForwardButton.setup(248, 4);
            fastForwardButton.addListener(this);

            playButtonMarker = new AnchoredIcon();
            playButtonMarker.setLayoutParams(mojo.ui.LayoutParams.DEFAULT);
            playButtonMarker.attach(playButton, -8, 2, mojo.Image.get(7));

            fastForwardMarker = new AnchoredIcon();
            fastForwardMarker.setLayoutParams(mojo.ui.LayoutParams.DEFAULT);
            fastForwardMarker.attach(fastForwardButton, -8, 2, mojo.Image.get(7));

            playHint = new Effect();
            playHint.setFocusable(false);
            playHint.setup(246, 0);

            widgets = new mojo.ui.Container();

            messageScreen = new MessageOverlay();
            briefingScreen = new IntroScreen2();

            buildMenu = new InfoDialog();
            infoMenu = new InfoPanel();

            waveSummary = new IntroScreen();

            messageLog = new MessageLog();

            // Every indicator is created once and kept in slotPool; addSlot later hands them out
            // by index.
            for (var i = 0; i < slotCapacity; i++) {
                var b = new Indicator();
                b.setFocusable(true);
                b.addListener(this);
                b.slot = 0;
                slotPool[i] = b;
            }

            slotMarker = new AnchoredIcon();

            QuadWriter meter = new QuadWriter();
            meter.color = 0xFFFFFF;
            mojo.Image image = mojo.Image.get(57);
            meter.texture = image.texture;
            meter.texWidth = meter.texture.width;
            meter.texHeight = meter.texture.height;
            meter.radius = image.getWidth() / 2;
            meter.originU = image.getOffsetX() + meter.radius;
            meter.originV = image.getOffsetY() + meter.radius;
            // the meshes are shared by every meter, so they are built only once
            if (QuadWriter.sharedVertexBuffer == null) {
                GeometryData data = new GeometryData();
                data.allocate(27, 0);
                GeometryData.Fan(data.indices, 0, 27);
                mojo.VertexBuffer disc = mojo.GlRenderer.createBuffer(27, 0);
                disc.upload(data, 0, 0, 27);
                data.release();
                QuadWriter.sharedIndexBuffer = disc;
                // Each of the 100 sweep steps packs its vertex count in the high 16 bits and its
                // first vertex in the low 16 bits, so a meter can draw a partial fan from one
                // shared buffer.
                QuadWriter.sweepRanges = new int[100];
                int total = 0;
                for (int step = 0; step < 100; step++) {
                    // The count is 3 plus one vertex per corner passed. Step 0 (octant 0) gives 3
                    // vertices; step 50 (angle 32768, octant 4) gives (4 + 1) / 2 + 3 = 5.
                    int count = (65536 * step / 100 / 8192 + 1) / 2 + 2 + 1;
                    QuadWriter.sweepRanges[step] = count << 16 | total;
                    total += count;
                }
                GeometryData sweep = new GeometryData();
                sweep.allocate(total, 514);
                int step = 0;
                int vertex = 0;
                while (step < 100) {
                    // Angles use 65536 units per turn and 8192 per octant; in odd octants the
                    // remainder is mirrored so the tangent stays within one octant.
                    int angle = 65536 * step / 100;
                    int octant = angle / 8192;
                    int rest = angle % 8192;
                    if ((octant & 1) != 0) {
                        rest = 8192 - rest;
                    }
                    // Each step writes the centre, the point (0, -1), one vertex per corner the
                    // sweep has passed, then the edge point found from the octant's offsets and
                    // the tangent slope.
                    float slope = (float) Math.tan(rest * 6.2831855F / 65536.0F);
                    int next = vertex + 1;
                    meter.writeVertex(sweep, vertex, 0.0F, 0.0F);
                    meter.writeVertex(sweep, next, 0.0F, -1.0F);
                    int cornerCount = (octant + 1) / 2;
                    int index = next + 1;
                    int corner = 0;
                    while (corner < cornerCount) {
                        int offset = corner * 2;
                        meter.writeVertex(sweep, index, QuadWriter.cornerSigns[offset + 0], QuadWriter.cornerSigns[offset + 1]);
                        corner++;
                        index++;
                    }
                    int offset = octant * 4;
                    meter.writeVertex(sweep, index,
                        QuadWriter.cornerOffsets[offset + 0] + QuadWriter.cornerOffsets[offset + 1] * slope,
                        QuadWriter.cornerOffsets[offset + 2] + QuadWriter.cornerOffsets[offset + 3] * slope);
                    step++;
                    vertex = index + 1;
                }
                (QuadWriter.sharedVertexBuffer = mojo.GlRenderer.createBuffer(total, 514)).upload(sweep, 0, 0, total);
                sweep.release();
            }
            Indicator.sharedDrawState = meter;
            updateViewport();
        }

        // Entities added up to the current tick are recycled and unlinked; the list and index
        // counters are reset right after.
        int currentTick = tick;
        for (Entity e = entityList(); e != null; e = e.listNext) {
            if (e.addedTick <= currentTick) {
                e.recycle();
                e.next = null;
                e.prev = null;
            }
        }
        entityListCache = null;
        Entity root = entityRoot;
        (root.next = entityTail).prev = root;
        EntityIndex index = entityIndex;
        for (int i = 0; i < index.levelCounts.length; i++) {
            index.levelCounts[i] = 0;
        }
        widgets.clear();
        tick = 0;
        phase = 0;
        state = 5;
        if (nextButton == null) {
            nextButton = new StatusIcon();
            prevButton = new StatusIcon();
        }
        nextButton.setLabel(7, 0, 1, null, true);
        prevButton.setLabel(8, 0, 0, null, true);
        if (MenuScreen2.loaded) {
            nextButton.padding = 16;
            prevButton.padding = 16;
        }
        if (buildView == null) {
            defaultView = new MenuScreen();
            defaultView.setEnabled(false);
            actionMenu = new MenuScreen();
            actionMenu.addListener(this);
            buildView = new MenuScreen();
            buildView.addListener(this);
            buildView.leftItem = prevButton;
            buildView.rightItem = nextButton;
            for (int i = 0; i < unitTypes.length; i++) {
                Unit u = unitTypes[i];
                if (u.isWeapon()) {
                    short icon = u.icon;
                    int key = u.hotkey;
                    StatusIcon item = buildView.addItem((i << 8) + 15, key, icon, formatCost(u.buildPrice()), true);
                    item.price = u.buildPrice();
                    item.requirements = u.extraFlags;
                }
            }
            towerView = new MenuScreen();
            towerView.addListener(this);
            towerView.leftItem = prevButton;
            towerView.rightItem = nextButton;
            for (int i = 0; i < unitTypes.length; i++) {
                Unit u = unitTypes[i];
                if (!u.isWeapon()) {
                    short icon = u.icon;
                    int key = u.hotkey;
                    StatusIcon item = towerView.addItem((i << 8) + 15, key, icon, formatCost(u.buildPrice()), true);
                    item.price = u.buildPrice();
                    item.requirements = u.extraFlags;
                    if (u.isSpell() || u.isHub()) {
                        item.padding = 1 << i;
                    }
                }
            }
            moduleView = new MenuScreen();
            moduleView.addListener(this);
            moduleView.leftItem = prevButton;
            moduleView.rightItem = nextButton;
            moduleView.addItem(26, 120, 21, NLS("Module"), false);
            for (int i = 0; i < structureTypes.length; i++) {
                Tower st = structureTypes[i];
                short icon = st.icon;
                short key = st.hotkey;
                StatusIcon item = moduleView.addItem((i << 8) + 21, key, icon, formatCost(st.price), true);
                item.price = st.price;
                item.requirements = st.abilityMask;
            }
            menus = new MenuScreen[3];
            menus[0] = buildView;
            menus[1] = towerView;
            menus[2] = moduleView;
            gateView = new MenuScreen();
            gateView.addListener(this);
        }
        // Indicators in use return to the pool at their own index, so the pool is full again for
        // addSlot.
        for (int i = 0; i < activeSlots; i++) {
            Indicator icon = slots[i];
            icon.slot = -1;
            slotPool[i] = icon;
            slots[i] = null;
        }
        activeSlots = 0;
        selectSlot(-1);
        slotMarker.setEnabled(false);
        messageLog.clear();

        Level lv = level;
        // Tile arrays are built once per level, on its first load; later loads reuse them and only
        // reset their contents.
        if (lv.costs == null) {
            lv.width = lv.layout.width;
            lv.height = lv.layout.height;
            lv.tileTypes = lv.layout.tiles;
            int count = lv.width * lv.height;
            lv.tileCount = count;
            lv.costs = new byte[count];
            lv.flags = new byte[count];
            lv.occupants = new Entity[count];
            int props = 0;
            int free = 0;
            int emitters = 0;
            int gates = 0;
            for (int i = 0; i < count; i++) {
                byte type = lv.tileTypes[i];
                if (type != 0) {
                    switch (type) {
                        case 2:
                            emitters++;
                            break;
                        case 3:
                            gates++;
                            break;
                        case 4:
                        case 5:
                            props++;
                            break;
                        default:
                            break;
                    }
                } else {
                    free++;
                }
            }
            lv.propCount = props;
            lv.freeTileCount = free;
            lv.emitters = new Emitter[emitters];
            lv.gates = new Actor[gates];
        }
        background.setup(lv.background, lv.overlay, lv.scrolling);

        // The ground batch reserves one sprite for each free tile plus every module that could be
        // placed: the starting credits and all wave rewards.
        int groundCapacity = lv.freeTileCount + lv.startModules;
        for (int i = 0; i < lv.waves.length; i++) {
            groundCapacity += lv.waves[i].moduleReward;
        }
        TileRenderer ground = Level.ground;
        ground.map = lv;
        ground.tint = lv.tint;
        ground.columns = lv.width;
        ground.rows = lv.height;
        int size = ground.columns * ground.rows;
        // The slot array is reused and grows only when a larger map needs more cells.
        if (ground.slots == null || ground.slots.length < size) {
            ground.slots = new short[size];
        }
        for (int i = 0; i < size; i++) {
            ground.slots[i] = -1;
        }
        ground.palette = instance.tileTable.entries;
        ground.plainLookup = mojo.FrameTable.get(47);
        ground.flippedLookup = mojo.FrameTable.get(50);
        ground.spriteFrame = ground.flippedLookup.frameAt(0);
        FigureAsset sheet = mojo.FrameTable.currentSheet();
        int frame = ground.flippedLookup.frameAt(0);
        short frameId = sheet.entries[frame];
        ground.batch.bindAtlas(sheet, frameId);
        ground.batch.reserve(groundCapacity);
        Level.effectSprites.setAnimation(0);
        Level.effectSprites.reserve(150);
        Level.props.setAnimation(49);
        Level.props.reserve(lv.propCount);
        mojo.FrameTable propAnimation = mojo.FrameTable.get(49);
        int propVariants = propAnimation.frames.length - 1;
        int total = lv.width * lv.height;
        for (int i = 0; i < total; i++) {
            lv.occupants[i] = null;
            byte type = lv.tileTypes[i];
            int cost;
            int flags;
            // Type 0 tiles get a ground sprite, path cost -1 and flag 16; type 1 costs 8; types 4
            // and 5 get a random prop frame and flag 4; all others cost 0 with no flags.
            switch (type) {
                case 0: {
                    TileRenderer cellLayer = Level.ground;
                    int px = i % cellLayer.columns * 60 + 30;
                    int py = i / cellLayer.columns * 60 + 30;
                    int sprite = cellLayer.batch.addSprite(px, py, 0, cellLayer.tint, cellLayer.spriteFrame);
                    cellLayer.slots[i] = (short) sprite;
                    cost = -1;
                    flags = 16;
                    break;
                }
                case 1:
                    cost = 8;
                    flags = 0;
                    break;
                case 4:
                case 5: {
                    int variant = type - 4;
                    int propFrame = propAnimation.frameAt(mojo.util.MathUtil.random() % (propVariants + 1));
                    int px = i % lv.width * 60 + 30;
                    int py = i / lv.width * 60 + 30;
                    Level.props.addSprite(px, py, variant, lv.tint, propFrame);
                    cost = 0;
                    flags = 4;
                    break;
                }
                default:
                    cost = 0;
                    flags = 0;
                    break;
            }
            lv.costs[i] = (byte) cost;
            lv.flags[i] = (byte) flags;
        }
        TileRenderer layer = Level.ground;
        int cells = layer.columns * layer.rows;
        for (int i = 0; i < cells; i++) {
            layer.refreshCell(i);
        }
        if (Level.flowField == null) {
            Level.flowField = new app.pathfinding.PathGrid();
        }
        Level.flowField.width = lv.width;
        Level.flowField.height = lv.height;
        Level.flowField.costs = lv.costs;
        Level.flowField.rebuild();
        lv.highlightTile = -1;
        lv.hoverSprite = null;
        int gateIndex = 0;
        int emitterIndex = 0;
        for (int i = 0; i < total; i++) {
            byte type = lv.tileTypes[i];
            if (type == 3) {
                int nextGate = gateIndex + 1;
                Actor proto = (Actor) PoolableNode.pool[168];
                int color;
                int walkerMesh;
                // Gate tiles beyond the spec list get color -1, walker mesh 167 and the default
                // prototype.
                if (gateIndex < lv.gateSpecs.length) {
                    LevelRecord spec = lv.gateSpecs[gateIndex];
                    color = spec.color;
                    walkerMesh = spec.walkerMesh;
                    int protoId = spec.prototype;
                    proto = (Actor) PoolableNode.pool[protoId];
                } else {
                    color = -1;
                    walkerMesh = 167;
                }
                // Gate tiles take their colour, walker mesh and prototype from gateSpecs in the
                // order they appear in the row-major scan.
                Actor gate = (Actor) PoolableNode.obtainWith(Actor.template, proto);
                lv.gates[gateIndex] = gate;
                int col = i % lv.width;
                int row = i / lv.width;
                gate.cell = i;
                gate.index = gateIndex;
                gate.setup(col, row, color, walkerMesh);
                instance.addEntityAtTail(gate);
                // The nine calls cover the gate tile and its eight neighbours.
                lv.blockAround(gate, col, row, 0, -1);
                lv.blockAround(gate, col, row, 0, 0);
                lv.blockAround(gate, col, row, 0, 1);
                lv.blockAround(gate, col, row, -1, -1);
                lv.blockAround(gate, col, row, -1, 0);
                lv.blockAround(gate, col, row, -1, 1);
                lv.blockAround(gate, col, row, 1, -1);
                lv.blockAround(gate, col, row, 1, 0);
                lv.blockAround(gate, col, row, 1, 1);
                gateIndex = nextGate;
            } else {
                int current = emitterIndex;
                if (type == 2) {
                    emitterIndex = current + 1;
                    Emitter proto = (Emitter) PoolableNode.pool[149];
                    int direction;
                    if (current < lv.emitterSpecs.length) {
                        TileSpec spec = lv.emitterSpecs[current];
                        direction = spec.direction;
                        int protoId = spec.prototype;
                        proto = (Emitter) PoolableNode.pool[protoId];
                    } else {
                        direction = 0;
                    }
                    Emitter emitter = (Emitter) PoolableNode.obtainWith(Emitter.prototype, proto);
                    lv.emitters[current] = emitter;
                    int col = i % lv.width;
                    int row = i / lv.width;
                    emitter.cell = i;
                    emitter.lastFlashTick = 0;
                    int last = emitter.frames.length - 1;
                    emitter.playFrame(emitter.frames[last]);
                    emitter.player.setPosition(col * 60 + 30 << 16, row * 60 + 30 << 16);
                    int sign;
                    // Directions 4 to 7 reuse the offsets of 0 to 3 with a negative sign:
                    // direction 6 uses the dirOffsets pair at index 4 with sign -1.
                    if (direction >= 4) {
                        direction -= 4;
                        sign = -1;
                    } else {
                        sign = 1;
                    }
                    int offset = direction * 2;
                    int dx = SpriteBatch.dirOffsets[offset + 0];
                    int dy = SpriteBatch.dirOffsets[offset + 1];
                    emitter.player.setRotation(dx << 16, dy << 16, sign << 16);
                    instance.addEntityAtTail(emitter);
                    lv.occupants[i] = emitter;
                    lv.flags[i] |= 1;
                } else {
                    emitterIndex = current;
                }
            }
        }
        lv.placedModules = 0;
        lv.activeWave = null;
        lv.waveIndex = 0;
        int mapWidth = level.width * 60;
        int mapHeight = level.height * 60;
        // The view starts centred: half of each scroll limit.
        maxScrollX = Math.max(0, mapWidth - viewWidth) << 16;
        maxScrollY = Math.max(0, mapHeight - viewHeight) << 16;
        scrollX = maxScrollX / 2;
        scrollY = maxScrollY / 2;
        velX = 0;
        velY = 0;
        dragStartX = 0;
        dragStartY = 0;
        dragDX = 0;
        dragDY = 0;
        tileCursor.setState(TimerOverlay.hiddenState);
        addEntityAtTail(tileCursor);
        // Only store-owned module bits 1 to 4 carry over; the hub bit starts clear until a hub is
        // built.
        moduleMask = StoreScreen.ownedMask & 0x1e;
        previewTile = -1;
        selectedStructure = null;
        selectedTower = null;
        builtMask = 0;
        selectedTile = -1;
        selectedUnit = null;
        targetingUnit = null;
        // -1732584194 is 0x98badcfe as a signed int, so the masked score starts at 0.
        score = -1732584194;
        lives = level.startLives ^ 0x98badcfe;
        gold = level.startGold ^ 0x98badcfe;
        moduleCredits = 0x98badcfe ^ level.startModules;
        usedTowerMask = 0;
        poweredMask = 0;
        messageScreen.won = false;
        this.quitButton.setEnabled(true);
        if (!GameApp.tvMode) {
            widgets.add(this.quitButton);
        }
        StatusBar bar = hudPanel;
        // -1 is no value, so applyStats writes every row anew, a score of 0 too; 0 would leave the
        // previous level's text showing.
        bar.starRow.value = -1;
        bar.atSignRow.value = -1;
        bar.dollarRow.value = -1;
        bar.hashRow.value = -1;
        bar.caretRow.value = -1;
        applyStats();
        hudPanel.setWave(1, level.waves.length);
        MenuScreen view = currentView;
        if (view != null) {
            view.dismiss();
        }
        currentView = null;
        menuIndex = 0;
        refreshSelection();
        if (GameApp.tvMode) {
            selectTile(mapWidth / 2, mapHeight / 2, false);
        }
    }

    /**
     * Merges store-owned bits 1 to 4 into moduleMask, reopens an open info dialog so its
     * requirement rows are recoloured, and refreshes the current view; it does nothing before
     * initLevel has built the dialog.
     */
    public final void unlockModules(int mask) {
        InfoDialog menu = buildMenu;
        if (menu == null) {
            return;
        }
        this.moduleMask = mask & 0x1E | this.moduleMask;

        if (menu.isAttached()) {
            Entity e = buildMenu.owner;

            if (e instanceof Unit) {
                showModuleInfo((Unit) e);
            } else if (e instanceof Tower) {
                showStructureInfo((Tower) e);
            }
        }

        if (currentView != null) {
            currentView.refresh(gold ^ 0x98badcfe, moduleMask,
                builtMask);
        }
    }

    /**
     * Adds both amounts through the mask. When gold stays non-zero, menus other than actionMenu
     * refresh all items; for actionMenu only buttons that have become affordable are enabled, and
     * none is disabled.
     */
    public final void addScoreAndGold(int delta, int money) {
        score = (score ^ 0x98badcfe) + delta ^ 0x98badcfe;
        gold = (gold ^ 0x98badcfe) + money ^ 0x98badcfe;

        int encoded = gold;
        if ((encoded ^ 0x98badcfe) == 0) {
            return;
        }

        if (currentView != actionMenu) {
            currentView.refresh(encoded ^ 0x98badcfe, moduleMask,
                builtMask);
            return;
        }

        if (this.state == 5
                && this.selectedUnit != null) {
            if (this.selectedUnit.isUpgradable()
                    && (gold ^ 0x98badcfe) >= this.selectedUnit.upgradePrice()) {
                currentView.setEnabled(19, true);
            }

            return;
        }

        if (this.state == 6) {
            if (canUseTile(this.selectedTile, false)
                    && this.canBuildUnit(this.selectedTower, false)) {
                this.currentView.setEnabled(16, true);
            }

            return;
        }

        if (this.state == 8
                && this.canPlaceTower(this.selectedTile, false)
                && this.canBuildStructure(this.selectedStructure, false)) {
            this.currentView.setEnabled(22, true);
        }
    }

    /**
     * Resets the level with initLevel, then replays the save if its episode, level and wave match
     * and the wave is in range. Values were stored unmasked and are masked again on read. A read
     * failure leaves the board as far as it got.
     */
    final void loadLevelState() {
        this.initLevel();
        mojo.util.DataBuffer in = saveBuffer;

        if (in.remaining() > 0) {
            try {
                int ep = in.readUnsignedByte();
                int lvl = in.readUnsignedByte();
                int savedWave = in.readUnsignedByte();

                // A save from another level, or with a wave index past the last wave, is skipped
                // and the level starts fresh.
                if (ep == this.episode && lvl == this.levelIndex && savedWave < level.waves.length) {
                    if (savedWave > 0) {
                        level.waveIndex += savedWave;
                    }
                    score = in.readInt() ^ 0x98badcfe;
                    lives = in.readInt() ^ 0x98badcfe;
                    gold = in.readInt() ^ 0x98badcfe;
                    moduleCredits = in.readInt() ^ 0x98badcfe;
                    if (saveVersion >= 2) {
                        usedTowerMask = in.readInt();
                    }

                    for (int i = 0, num = in.readUnsignedShort(); i < num; i++) {
                        int tile = in.readUnsignedShort();
                        level.placeModule(tile);
                    }

                    for (int i = 0, num = in.readUnsignedShort(); i < num; i++) {
                        int k = in.readUnsignedShort();
                        // A unit record holds tile, type index, level and waves seen. Spells add a
                        // charge byte and a target tile, where 65535 means no target.
                        int id = in.readByte();
                        int stage = in.readUnsignedByte();
                        int waveCount = in.readUnsignedByte();

                        Unit type = unitTypes[id];
                        Unit u = level.placeUnit(k, type);
                        u.stageIndex = stage;
                        u.currentStage = u.stages[u.stageIndex];
                        u.attachEffect(u.currentStage.effectAnim);
                        u.build();
                        u.wavesSeen = waveCount;

                        if (u.isSpell()) {
                            // The charge byte goes back to a 16.16 fraction: 127 gives (127 << 16)
                            // / 255 = 32639, about half, which then scales the stage's reload
                            // time.
                            int fraction = (in.readUnsignedByte() << 16) / 255;
                            int idx = in.readUnsignedShort();
                            u.progress = mojo.FixedTrig.multiply(fraction, u.currentStage.reload);
                            if (u.progress >= u.currentStage.reload) {
                                u.mode = 9;
                                u.indicator.fadeOut();
                                u.playFrame(u.currentStage.idleFrames[0]);
                            }
                            if (idx != 65535) {
                                u.assignSlot(idx);
                                level.setHoverSprite(idx, u);
                            }
                        }

                        this.builtMask = 1 << id | this.builtMask;
                        if (u.isHub()) {
                            this.moduleMask |= 1;
                        }
                    }

                    for (int i = 0, num = in.readUnsignedShort(); i < num; i++) {
                        int k = in.readUnsignedShort();
                        int id = in.readByte();
                        int waitCount = in.readUnsignedByte();
                        // The stored health int is skipped; each structure is rebuilt with
                        // st.build().
                        in.readInt();

                        Tower type = structureTypes[id];
                        Tower st = level.placeStructure(k, type);
                        st.build();
                        st.wavesSeen = waitCount;
                    }
                }
            } catch (Exception ignore) {
                ignore.printStackTrace();
            }

            // Rewinding lets a later retry read the same save again.
            saveBuffer.position = 0;
        }

        startWave();
    }

    /**
     * Enters build time for the current wave; with no wave left it only resets state and phase. A
     * wave with a briefing switches to phase 0, hides the HUD, slots and menus, and shows the
     * briefing screen.
     */
    final void startWave() {
        this.state = 5;
        this.phase = 1;
        Wave wave = level.currentWave();

        if (wave == null) {
            return;
        }

        this.updatePlayButton();
        setFastForward(false, false);
        this.hudPanel.setWave(level.waveIndex + 1, level.waves.length);

        // Module placement is offered only when there are credits to spend or modules to remove.
        boolean flag = (moduleCredits ^ 0x98badcfe) > 0
                || level.placedModules > 0;
        this.moduleView.setEnabled(26, flag);
        int tile = this.selectedTile;
        if (tile != -1) {
            this.selectedUnit = level.unitAt(tile);
        }
        this.setView(this.defaultView, false);

        if (wave.briefing != null) {
            LocalizedStrings briefing = wave.briefing;
            this.phase = 0;
            setSlotsVisible(false);
            this.hudPanel.setVisible(false);
            this.quitButton.setEnabled(false);
            this.messageLog.clear();
            this.updatePlayButton();
            MenuScreen view = this.currentView;
            if (view != null) {
                view.dismiss();
            }
            this.briefingScreen.start(briefing.ids, briefing.strings);
            this.widgets.add(this.briefingScreen);
            return;
        }

        this.refreshSelection();
        setSlotsVisible(true);
    }

    /**
     * -1 clears the selection and hides the marker; any other value must be an index below
     * activeSlots.
     */
    final void selectSlot(int idx) {
        this.selectedSlot = idx;
        boolean visible = false;
        AnchoredIcon marker = this.slotMarker;
        if (this.selectedSlot != -1) {
            Indicator b = this.slots[this.selectedSlot];
            this.slotMarker.attach(b, -8, 2,
                mojo.Image.get(6)
            );
            visible = true;
        } else {
            marker.target = null;
        }

        this.updateRenderable(marker, visible);
    }

    /**
     * Each level saves under slot levelIndex + 100, the slot loadLevel reads.
     */
    final void saveProgress() {
        writeSave(levelIndex + 100);
    }

    /**
     * Layout: episode, level and wave bytes, then score, lives, gold, credits and usedTowerMask as
     * ints, then counted lists of module tiles, unit records and structure records. Counts are
     * gathered first because each list is prefixed by its length. saveVersion is set to 3 so a
     * reload from this buffer reads usedTowerMask.
     */
    private void serializeLevel() {
        this.saveVersion = 3;
        mojo.util.DataBuffer b = this.saveBuffer;
        b.clear();
        int wave = level.waveIndex;
        b.writeByte(this.episode);
        b.writeByte(this.levelIndex);
        b.writeByte(wave);
        // XOR with the mask unmasks, so plain values are written to the buffer.
        b.writeInt(score ^ 0x98badcfe);
        b.writeInt(lives ^ 0x98badcfe);
        b.writeInt(gold ^ 0x98badcfe);
        b.writeInt(moduleCredits ^ 0x98badcfe);
        b.writeInt(usedTowerMask);

        byte[] tileFlags = level.flags;
        int total = level.width
                * level.height;
        int moduleCount = 0;
        int structureCount = 0;
        int unitCount = 0;

        for (int i = 0; i < total; i++) {
            int flags = tileFlags[i];

            if ((flags & 8) != 0) {
                moduleCount++;
            }
            if ((flags & 0x40) != 0) {
                structureCount++;
            }
            if ((flags & 0x20) != 0) {
                unitCount++;
            }
        }

        b.writeShort(moduleCount);

        int i;
        for (i = 0; i < total; i++) {
            if ((tileFlags[i] & 8) != 0) {
                b.writeShort(i);
            }
        }

        b.writeShort(unitCount);

        for (i = 0; i < total; i++) {
            if ((tileFlags[i] & 0x20) != 0) {
                writeUnit(b, i);
            }
        }

        b.writeShort(structureCount);

        for (i = 0; i < total; i++) {
            if ((tileFlags[i] & 0x40) != 0) {
                writeStructure(b, i);
            }
        }

        this.saveBuffer.flip();
    }

    /**
     * Shows a WAVE n banner with n counted from 1.
     */
    final void showWaveStart() {
        mojo.TextBuilder sb = RenderCache.textScratch;
        sb.length = 0;
        sb.appendReplacing(NLS("WAVE $1"), "$1",
            String.valueOf(level.waveIndex + 1));
        this.waveSummary.restart();
        this.waveSummary.addLine(sb, 0, 0);
        this.waveSummary.start(false);
        this.widgets.addOnTop(this.waveSummary);
    }

    /**
     * Builds the wave summary with retry and continue buttons, adding bonus lines only when
     * positive, then sets state 2 so update advances once the summary closes.
     */
    final void showWaveComplete() {
        Wave w = level.currentWave();
        mojo.TextBuilder sb = RenderCache.textScratch;

        this.waveSummary.restart();
        this.waveSummary.setLeftButton(NLS("RETRY"));
        NLS("CONTINUE");
        this.waveSummary.addRightButton();
        this.waveSummary.setTitle(NLS("WAVE COMPLETED"));

        // The efficiency bonus is 10% of gold, capped at 50: 320 gold gives 32 and 800 gold gives
        // 50.
        int eff = Math.min((gold ^ 0x98badcfe) * 10 / 100, 50);
        if (eff > 0) {
            sb.length = 0;
            sb.append(NLS("EFFICIENCY BONUS"));
            sb.append('\n');
            mojo.TextFormat.appendInt(sb.append("+ $"), eff);
            this.waveSummary.addLine(sb, 2, eff);
        }

        // The extra score is gold times remaining lives, plus 5000 when no life was lost: 200 gold
        // with all 15 of 15 lives gives 3000 + 5000 = 8000.
        int remaining = lives ^ 0x98badcfe;
        int extra = (0x98badcfe ^ gold) * remaining;
        if (remaining == level.startLives) {
            extra += 5000;
        }
        if (extra > 0) {
            sb.length = 0;
            sb.append(NLS("EXTRA SCORE"));
            sb.append('\n');
            mojo.TextFormat.appendInt(sb.append("+"), extra);
            this.waveSummary.addLine(sb, 1, extra);
        }

        int modules = w.moduleReward;
        if (modules > 0) {
            sb.length = 0;
            sb.append(NLS("EXTRA MODULES"));
            sb.append('\n');
            mojo.TextFormat.appendInt(sb, modules);
            this.waveSummary.addLine(sb, 3, modules);
        }

        this.waveSummary.start(true);
        this.widgets.addOnTop(this.waveSummary);
        this.state = 2;
        this.widgets.remove(this.currentView);
        this.currentView = this.defaultView;
        setSlotsVisible(false);

        // Episode 1 continues without waiting for input.
        if (this.episode == 1) {
            this.waveSummary.confirm();
        }
    }

    /**
     * Mirrors enableEffects for the end of a wave and hides the slot marker.
     */
    private void disableEffects() {
        int currentTick = tick;
        Entity cur = entityList();

        for (; cur != null; cur = cur.listNext) {
            if (cur.addedTick < currentTick) {
                cur.onWaveEnd();
            }
        }

        slotMarker.setEnabled(false);
    }

    /**
     * Copies the stored save for this level into saveBuffer, throwing RuntimeException when it
     * does not fit, then flips it so loadLevelState reads from the start. With no stored save the
     * buffer is empty and the level starts fresh.
     */
    public final void loadLevel(int episode, int levelIdx) {
        this.episode = episode;
        this.levelIndex = levelIdx;
        int id = this.levelIndex;
        level = this.levels[id];

        this.saveBuffer.clear();

        mojo.util.DataBuffer slot = GameApp.storage.load(id + 100);

        if (slot != null) {
            mojo.util.DataBuffer b = this.saveBuffer;
            int length = slot.remaining();
            if (b.position + length > b.limit) {
                throw new RuntimeException();
            }
            byte[] data = b.data;
            int position = b.position;
            mojo.util.DataBuffer.checkBounds(position, length, data.length);
            if (slot.position + length > slot.limit) {
                throw new RuntimeException();
            }
            mojo.ArrayUtils.copy(slot.data, slot.position, data, position, length);
            slot.position += length;
            b.position += length;
        }

        this.saveBuffer.flip();
        this.saveVersion = GameApp.storage.version;
        this.loadLevelState();
    }

    /**
     * Paused (state 1) frames do nothing. Other frames run one or two simulation ticks, update the
     * HUD and coast the scroll; once the wave summary has closed in state 2, progress is reported
     * and the next wave starts, or the mission ends after the last one.
     */
    @Override
    public final void update() {
        if (state == 1) {
            return;
        }

        tickUpdate();

        // With fastForward set, the simulation advances two ticks per frame.
        if (fastForward) {
            tickUpdate();
        }

        applyStats();
        // A fling moves the view by the velocity each frame; the clamp keeps it inside the map.
        scrollX = mojo.util.MathUtil.clamp(scrollX - velX, 0, maxScrollX);
        scrollY = mojo.util.MathUtil.clamp(scrollY - velY, 0, maxScrollY);
        // Friction takes up to 2 pixels per frame off each velocity: starting at 10 pixels, the
        // view moves 10, 8, 6, 4 and 2, 30 pixels in all.
        velX += mojo.util.MathUtil.clamp(-velX, -131072, 131072);
        velY += mojo.util.MathUtil.clamp(-velY, -131072, 131072);

        // Once both velocities are zero the offsets are snapped with FixedTrig.round.
        if ((velX | velY) == 0) {
            scrollX = mojo.FixedTrig.round(scrollX);
            scrollY = mojo.FixedTrig.round(scrollY);
        }

        this.background.scroll();

        // The following code runs only after the wave-complete summary has been closed.
        if (this.state != 2
                || this.waveSummary.isAttached()) {
            return;
        }

        Level lv = level;
        int lastWave = lv.waves.length
                - 1;
        boolean hasNextWave = lv.waveIndex < lastWave;
        // Types built in this wave are added to the level-long record before it is compared with
        // the weapon mask.
        usedTowerMask |= this.builtMask;

        // Progress is reported only to a signed-in games service that supports feature 3: id 1
        // gets the count of fully upgraded weapons capped at 5, id 4 the weapon count capped at
        // 50, id 3 a value when every weapon type has been used, and id 5 a value when every spell
        // type was launched this wave.
        mojo.play.GamesBase games = mojo.ArrayUtils.getGamesBase();
        if (games != null
                && games.isSignedIn()
                && games.supports(3)) {
            byte[] tileFlags = level.flags;
            int total = level.width
                    * level.height;
            int i = 0;
            int maxedCount = 0;
            int weaponCount = 0;

            for (; i < total; i++) {
                if ((tileFlags[i] & 0x20) == 0) {
                    continue;
                }

                Unit u = level.unitAt(i);
                if (u == null
                        || !u.isWeapon()) {
                    continue;
                }

                weaponCount++;
                if (!u.isUpgradable()) {
                    maxedCount++;
                }
            }

            games.setProgress(1, Math.min(maxedCount, 5));
            games.setProgress(4, Math.min(weaponCount, 50));

            int spellMask = 0;
            int weaponMask = 0;
            for (i = 0; i < this.unitTypes.length; i++) {
                Unit u = this.unitTypes[i];

                if (u.isWeapon()) {
                    weaponMask |= 1 << i;
                } else if (u.isSpell()) {
                    spellMask |= 1 << i;
                }
            }

            if ((usedTowerMask & weaponMask) == weaponMask) {
                games.setProgress(3, 1);
            }

            if (poweredMask == spellMask) {
                games.setProgress(5, 1);
            }
        }

        // Power use is counted per wave, so the mask is cleared before the next wave starts.
        poweredMask = 0;

        if (hasNextWave) {
            level.waveIndex++;
            this.startWave();
        } else {
            this.cancelSelection();
            if (this.currentView != null) {
                this.currentView.dismiss();
            }
            setFastForward(false, false);
            // Stars are rated on the unmasked remaining lives.
            int s = level.starRating(lives ^ 0x98badcfe);
            this.messageScreen.show(NLS("MISSION COMPLETED"), true, s);
            this.widgets.add(this.messageScreen);
            RenderCache.getEffect(243);

            this.state = 3;
            this.phase = 4;
        }
    }

    /**
     * Returns from the pause state to the state saved by quit.
     */
    @Override
    public final void onDialogClosed() {
        if (this.state == 1) {
            this.state = this.savedState;
        }

    }

    /**
     * Saves the board while the level is in briefing, build time or the wave summary, then reports
     * the result; a win clears the save and writes it empty, so the level starts fresh next time.
     */
    public final void finishLevel() {
        if (this.state == 1) {
            this.state = this.savedState;
        }

        this.cancelSelection();
        if (this.currentView != null) {
            this.currentView.dismiss();
        }

        int phase = this.phase;
        if (phase == 1 || phase == 0 || phase == 3) {
            this.serializeLevel();
            this.saveProgress();
        }

        boolean win = this.phase == 4
                && this.messageScreen.won;

        GameScene.instance.recordResult(
            win,
            score ^ 0x98badcfe,
            lives ^ 0x98badcfe,
            0x98badcfe ^ gold
        );
        if (win) {
            clearSave();
            saveProgress();
        }

        GameApp.instance.switchTo(GameScene.instance);
    }

    /**
     * Walks the entity list and refuses when any unit needs the hub through extraFlags bit 0.
     */
    private boolean canSellHub() {
        Entity tail = entityTail;
        Entity cur = entityRoot;

        while ((cur = cur.next) != tail) {
            if (!(cur instanceof Unit)) {
                continue;
            }

            Unit u = (Unit) cur;
            if ((u.extraFlags & 1) != 0) {
                return false;
            }
        }

        return true;
    }

    /**
     * Ends the mission as lost with the same state and phase as a completed mission.
     */
    private void gameOver() {
        this.cancelSelection();
        setFastForward(false, false);
        this.messageScreen.show(NLS("MISSION FAILED"), false, 0);
        this.widgets.add(this.messageScreen);
        RenderCache.getEffect(244);
        this.state = 3;
        this.phase = 4;
    }

    /**
     * Pushes the four unmasked counters to the HUD every frame.
     */
    private void applyStats() {
        this.hudPanel.setScore(score ^ 0x98badcfe);
        this.hudPanel.setLives(lives ^ 0x98badcfe);
        this.hudPanel.setGold(gold ^ 0x98badcfe);
        this.hudPanel.setModules(moduleCredits ^ 0x98badcfe);
    }

    private void closePopups() {
        buildMenu.remove();
        infoMenu.remove();
        messageLog.clear();
    }

    /**
     * Converts map pixels to a tile; positions outside the map leave the selection unchanged. The
     * state then decides the action, and module placement toggles only on a first touch so a
     * double tap does not toggle twice.
     */
    private void selectTile(int mx, int my, boolean firstTouch) {
        closePopups();

        int col = mx / 60;
        int row = my / 60;
        int id = level.indexOf(col, row);

        if (id == -1) {
            return;
        }

        selectedTile = id;
        tileCursor.setState(TimerOverlay.shownState);
        tileCursor.setPosition(col, row);

        if (state == 9) {
            onTileAction(id, mx, my);
        } else if (state == 6) {
            selectTower(id);
        } else if (state == 8) {
            selectStructure(id);
        } else if (state == 7 && firstTouch) {
            toggleModule(id);
        } else if (level.needsTarget(id)) {
            state = 9;
            targetingUnit = level.targetingUnitAt(id);
            selectedUnit = null;
            refreshSelection();
        } else {
            rangeAnim = 0;
            selectedUnit = level.unitAt(id);
            if (selectedUnit != null) {
                RenderCache.getEffect(238);
            }
            refreshSelection();
        }
    }

    @Override
    public final void onHide() {
    }

    /**
     * Lists the groups the current wave sends through the selected gate, with a separate entry for
     * elite counts. Item ids index gateGroups, so it must stay unchanged while this menu is shown.
     */
    private void showGateGroups() {
        MenuScreen view = gateView;
        view.reset();
        Actor gate = level.gateAt(selectedTile);
        Wave wave = level.currentWave();
        mojo.util.ObjectList list = gateGroups;
        list.clear();
        wave.collectGroups(gate, list);

        int count = list.size;
        if (count == 0) {
            return;
        }

        mojo.TextBuilder sb = RenderCache.textScratch;
        for (int i = 0; i < count; i++) {
            Unit2 enemy = (Unit2) list.items[i];
            if (enemy.posX > 0) {
                StatusIcon item = view.addItem((i << 8) + 12);
                sb.length = 0;
                mojo.TextFormat.appendInt(sb, enemy.posX);
                sb.append('x');
                item.setText(sb);
                item.setIcon(enemy.animIds[0], enemy.scale >> 5, 0, -1, -1);
            }
            if (enemy.posY > 0) {
                StatusIcon item = view.addItem((i << 8) + 12);
                sb.length = 0;
                mojo.TextFormat.appendInt(sb, enemy.posY);
                sb.append('x');
                item.setText(sb);
                item.setIcon(enemy.animIds[0], enemy.scale >> 5, 0, 117, enemy.elevation >> 16);
            }
        }

        setView(view, true);
        showMessage(mojo.screen.TextItem.getText(270));
    }

    /**
     * TV mode keeps the cursor, since the d-pad moves from the selected tile.
     */
    private void clearSelection() {
        if (GameApp.tvMode) {
            return;
        }

        selectedTile = -1;
        selectedUnit = null;
        tileCursor.setState(TimerOverlay.hiddenState);
    }

    @Override
    public final void onShow() {
        if (messageScreen.isAttached()) {
            messageScreen.startFadeOut();
        }
    }

    /**
     * Escapes after lives reach 0 are ignored. Otherwise the entry emitter flashes, every emitter
     * shows the damage level and the game ends at 0 lives.
     */
    public final void onUnitEscaped(
        Unit2 enemy,
        int cost
    ) {
        damageCount++;

        int remaining = lives ^ 0x98badcfe;
        if (remaining == 0) {
            return;
        }

        RenderCache.getEffect(223);
        int id = enemy.getLastCell();
        Emitter em = level.emitterAt(id);

        if (em != null) {
            em.flash();
        }

        // livesLeft holds the lives left after the hit, floored at 0.
        int livesLeft = Math.max(remaining - cost, 0);
        // damageLevel is livesLeft * 5 / startLives capped at 4: with 20 starting lives, 12 left
        // gives 3 and 20 left gives 5, capped to 4.
        int damageLevel = Math.min(4, livesLeft * 5 / level.startLives);
        Emitter[] emitters = level.emitters;
        for (int i = 0; i < emitters.length; i++) {
            emitters[i].setDamage(damageLevel);
        }

        lives = livesLeft ^ 0x98badcfe;
        if (livesLeft == 0) {
            gameOver();
        }
    }

    final void updatePlayButton() {
        // The start-wave panel shows only between waves in state 5 or 9. On the first wave of
        // episode 1 it also waits until something is built, and playHint follows the same rule.
        boolean flag = phase == 1
                && (state == 5 || state == 9);
        if (episode == 1 && level.waveIndex == 0) {
            flag = flag
                    && builtMask != 0;
            updateRenderable(this.playHint, flag);
        }
        updateRenderable(this.playButton, flag);
        updateRenderable(this.playButtonMarker, flag);
    }

    /**
     * Adds credits through the mask; value may be negative.
     */
    public final void addCredits(int value) {
        moduleCredits = (moduleCredits ^ 0x98badcfe) + value ^ 0x98badcfe;
    }

    /**
     * Rebuilds screen-sized geometry before the layout uses the new size.
     */
    @Override
    public final void onResize(int x, int y) {
        mojo.NativeBridge.canvas.reset();
        BackgroundLayer.buildGeometry();
        updateViewport();
    }

    /**
     * Tail entities update last and are drawn first, beneath the others.
     */
    public final void addEntityAtTail(Entity e) {
        linkAfter(entityTail.prev, e);
        addEntity(e);
    }

    /**
     * Head entities update first and are drawn last, on top.
     */
    public final void addEntityAtHead(Entity e) {
        linkAfter(entityRoot, e);
        addEntity(e);
    }

    /**
     * addedTick is set to Integer.MAX_VALUE so loops still walking the old cached list skip this
     * entity.
     */
    public final void removeEntity(Entity e) {
        entityListCache = null;
        unlinkEntity(e);
        e.addedTick = Integer.MAX_VALUE;
        entityIndex.remove(e);
        e.recycle();
    }

    public final void queryEntities(mojo.util.ObjectList out, int left, int top, int right, int bottom) {
        entityIndex.query(out, left, top, right, bottom);
    }

    public final void showMessage(String m) {
        messageLog.show(m);
    }

    /**
     * Keys act only in phases 1 and 2. An open info dialog with an unlock target takes key 8, then
     * the visible menu gets the key, then TV mode maps slot, close, fire and play keys; touch
     * builds map play and the fast-forward toggles.
     */
    @Override
    public final void onKey(int cmd) {
        int current = this.phase;
        if (current != 1 && current != 2) {
            return;
        }
        if (cmd == 8 && buildMenu.isAttached() && buildMenu.unlockIndex != -1) {
            buildMenu.openUnlock();
            return;
        }
        MenuScreen view = this.currentView;
        if (view != null && view.isVisible()) {
            // Key 9 is passed as 65544, the key code the Cancel and Done items are added with.
            int code = cmd == 9 ? 65544 : cmd;
            if (this.currentView.handleKey(code, cmd)) {
                return;
            }
        }
        if (GameApp.tvMode) {
            switch (cmd) {
                case 3:
                case 4:
                    // Key 3 moves the slot selection down the list and key 4 up, clamped to the
                    // slots in use.
                    if (activeSlots > 0) {
                        int delta = cmd == 3 ? 1 : -1;
                        selectSlot(mojo.util.MathUtil.clamp(selectedSlot + delta, 0, activeSlots - 1));
                    }
                    break;
                case 9:
                    closePopups();
                    return;
                case 10:
                    if (selectedSlot != -1 && isWaveRunning()) {
                        handleCommand((selectedSlot << 8) + 5);
                        return;
                    }
                    break;
                case 11:
                    if (playButton.isAttached()) {
                        handleCommand(3);
                        return;
                    }
                    if (fastForwardButton.isAttached()) {
                        handleCommand(4);
                        return;
                    }
                    break;
                case 65606:
                    if (fastForwardButton.isAttached()) {
                        handleCommand(4);
                        return;
                    }
                    break;
                default:
                    break;
            }
            return;
        }
        // 65585 turns fast forward off and 65586 turns it on, each only when the button is shown.
        switch (cmd) {
            case 65568:
                if (playButton.isAttached()) {
                    handleCommand(3);
                    return;
                }
                if (fastForwardButton.isAttached()) {
                    handleCommand(4);
                }
                break;
            case 65585:
                if (fastForward && fastForwardButton.isAttached()) {
                    setFastForward(false, true);
                    return;
                }
                break;
            case 65586:
                if (!fastForward && fastForwardButton.isAttached()) {
                    setFastForward(true, true);
                    return;
                }
                break;
            case 65606:
                if (fastForwardButton.isAttached()) {
                    handleCommand(4);
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Reads levels, unit types, structure types and the tile table in this fixed order; each
     * type's index is its read position, which the command ids and masks rely on.
     */
    @Override
    public final void readFrom(mojo.DataReader buffer) {
        instance = this;
        int levelCount = buffer.readCount();
        levels = new Level[levelCount];

        for (int i = 0; i < levelCount; i++) {
            Level level = (Level) buffer.readObject();
            level.index = i;
            levels[i] = level;
        }

        int count = buffer.readCount();
        unitTypes = new Unit[count];

        for (int i = 0; i < count; i++) {
            var unitType = (Unit) buffer.readObject();
            unitType.index = i;
            unitTypes[i] = unitType;
        }

        count = buffer.readCount();
        structureTypes = new Tower[count];

        for (int i = 0; i < count; i++) {
            var structureType = (Tower) buffer.readObject();
            structureType.index = i;
            structureTypes[i] = structureType;
        }

        tileTable = (TileTable) buffer.readObject();
    }

    /**
     * Writes the text into the log line at writeIndex, then advances the log.
     */
    public final void showLog(mojo.TextBuilder text) {
        MessageLog log = messageLog;
        log.lines[log.writeIndex].setText(text, 0);
        log.advance();
    }

    public final void addRenderable(mojo.ui.Widget r) {
        widgets.add(r);
    }

    /**
     * Handles controllers only in TV mode: axes 2 and 3 pan the view, axes 4 and 5 act as keys 14
     * and 15, and axes 0 and 1 act as a repeating d-pad in phases 1 and 2.
     */
    @Override
    public final void onJoystick(int[] axes) {
        if (!GameApp.tvMode) {
            return;
        }
        int stickX = axes[2];
        int stickY = axes[3];
        // Below 32768 on both axes the speed resets to 12; beyond it the speed rises by one per
        // call, up to 30.
        int max = Math.max(Math.abs(stickX), Math.abs(stickY));
        int speed = 12;
        int absY = 0;
        if (max < 32768) {
            stickCount = 0;
        } else {
            stickCount++;
            speed = Math.min(stickCount + 12, 30);
        }
        int scaledY = speed * stickY;
        velX = -(stickX * speed);
        velY = -scaledY;
        // the two triggers are mapped to the key codes 14 and 15
        int leftTrigger = axes[4];
        int rightTrigger = axes[5];
        // A trigger counts as pressed when bit 15 or any higher bit is set, so any non-negative
        // value of 32768 or more presses it.
        int buttons = (leftTrigger >> 15 & 1 | leftTrigger >> 16) << 14
                | (rightTrigger >> 15 & 1 | rightTrigger >> 16) << 15;
        int changed = keyMask ^ buttons;
        if (changed != 0) {
            keyMask = buttons;
            // Each changed bit is taken lowest first; bitCount(bit - 1) is its position, so bit
            // 0x4000 gives key 14.
            while (changed != 0) {
                int bit = -changed & changed;
                changed &= ~bit;
                int index = Integer.bitCount(bit - 1);
                if ((bit & buttons) != 0) {
                    onKey(index);
                    continue;
                }
                onKeyUp(index);
            }
        }
        int current = this.phase;
        if (current == 1 || current == 2) {
            int x = axes[0];
            int y = axes[1];
            int dirs;
            // Stick values beyond 15698 either way set a direction bit.
            if (x > 15698) {
                dirs = 64;
            } else if (x < -15698) {
                x = -x;
                dirs = 32;
            } else {
                x = 0;
                dirs = 0;
            }
            if (y > 15698) {
                dirs |= 0x10;
                absY = y;
            } else if (y < -15698) {
                absY = -y;
                dirs |= 8;
            }
            // When both axes are set, only the larger one is kept, so the cursor never moves
            // diagonally.
            if ((dirs & 0x18) != 0 && (dirs & 0x60) != 0) {
                dirs &= x > absY ? 96 : 24;
            }
            int diff = dpadMask ^ dirs;
            if (diff != 0) {
                dpadTick = mojo.NativeBridge.frame;
                dpadMask = dirs;
                while (diff != 0) {
                    int bit = -diff & diff;
                    diff &= ~bit;
                    int index = Integer.bitCount(bit - 1);
                    if ((bit & dirs) != 0) {
                        handleDpad(index);
                    }
                }
            } else if (dirs != 0) {
                // A held direction repeats after 16 frames, then every second frame: frames 16,
                // 18, 20 and so on.
                int held = mojo.NativeBridge.frame - dpadTick;
                if (held >= 16) {
                    held -= 16;
                    if (held % 2 == 0) {
                        handleDpad(Integer.bitCount((-dirs & dirs) - 1));
                    }
                }
            }
        }
    }

    /**
     * Key releases depend on phase: in phase 0 keys 2 and 9 finish the briefing and 7 and 8 set
     * its phase to 2; in phase 4 results show once the message has reached state 2; in phase 3
     * keys 2 and 9 confirm, 7 and 8 end the pause and TV key 14 retries. In phases 1 and 2 key 2
     * closes the menu or popups first.
     */
    @Override
    public final void onKeyUp(int cmd) {
        if (phase == 0) {
            if (cmd == 2 || cmd == 9) {
                briefingScreen.finish();
                return;
            } else if (cmd == 7 || cmd == 8) {
                briefingScreen.phase = 2;
                return;
            }
        } else if (phase == 4) {
            if (messageScreen.state == 2) {
                showResults();
            }
            return;
        } else if (phase == 3) {
            if (cmd == 2 || cmd == 9) {
                waveSummary.confirm();
            } else if (cmd != 7 && cmd != 8) {
                if (GameApp.tvMode && cmd == 14) {
                    this.handleCommand(10);
                }
                return;
            } else {
                waveSummary.endPause();
            }

            return;
        } else if (phase == 1 || phase == 2) {
            if (cmd == 2) {
                if (currentView != null
                        && currentView.isVisible()
                        && currentView.handleKey(65544, cmd)) {
                    return;
                }

                if (buildMenu.isAttached()) {
                    buildMenu.remove();
                    return;
                } else if (infoMenu.isAttached()) {
                    infoMenu.remove();
                    return;
                }
            }
        }

        super.onKeyUp(cmd);
    }

    @Override
    public final void goBack() {
        quit();
    }

    /**
     * Touches that land on a widget set touchState 1, so drag and release go to the widgets; other
     * touches stop any fling and start a possible drag.
     */
    @Override
    public final void onPress(int x, int y) {
        this.touchState = 0;
        this.widgets.onPress(x, y);
        if (this.widgets.hasFocus()) {
            this.touchState = 1;
            return;
        }
        this.dragging = false;
        this.velX = 0;
        this.velY = 0;
        this.dragStartX = x;
        this.dragStartY = y;
        this.dragDX = 0;
        this.dragDY = 0;
    }

    /**
     * The position is rebased on each move once dragging, so every call scrolls by the distance
     * since the last one; dragDX holds half that distance in 16.16 for a fling.
     */
    @Override
    public final void onDrag(int x, int y) {
        if (this.touchState != 0) {
            return;
        }

        int dx = x - this.dragStartX;
        int dy = y - this.dragStartY;

        this.dragTick = tick;
        this.dragDX = dx * 32768;
        this.dragDY = 32768 * dy;

        if (!this.dragging) {
            this.dragging = Math.abs(dx) > this.dragThreshold
                    || Math.abs(dy) > this.dragThreshold;
        }

        if (this.dragging) {
            this.dragStartX = x;
            this.dragStartY = y;
            scrollX = mojo.util.MathUtil.clamp(scrollX - (dx << 16), 0,
                GameActivity.maxScrollX);
            scrollY = mojo.util.MathUtil.clamp(scrollY - (dy << 16), 0,
                GameActivity.maxScrollY);
        }
    }

    /**
     * A drag released within 2 ticks of its last move becomes a fling. A tap selects its tile, and
     * a second tap within 10 frames on the same tile confirms a placement, opens info or toggles a
     * module.
     */
    @Override
    public final void onRelease(int x, int y) {
        if (this.touchState == 1) {
            this.widgets.onRelease(x, y);
            return;
        }

        if (this.dragging) {
            if (GameActivity.tick - this.dragTick < 2) {
                this.velX = this.dragDX;
                this.velY = this.dragDY;
            }

            return;
        }

        if (this.state < 5
                || (this.phase != 1 && this.phase != 2)) {
            return;
        }

        x += GameActivity.scrollX >> 16;
        y += GameActivity.scrollY >> 16;

        // Screen coordinates were moved to map coordinates above; delta measures the gap to the
        // previous tap.
        int delta = GameApp.frameCount - this.lastTapFrame;
        this.lastTapFrame = GameApp.frameCount;

        if (delta >= 10) {
            selectTile(x, y, true);
            return;
        }

        int col = x / 60;
        int row = y / 60;

        int id = level.indexOf(col, row);
        if (id == -1) {
            return;
        }
        if (id != selectedTile) {
            return;
        }
        if (this.state == 8) {
            selectStructure(this.selectedTile);
            return;
        }
        if (this.state == 6) {
            selectTower(this.selectedTile);
            return;
        }
        // In idle state a double tap opens unit or structure info, and during build time it
        // removes a module or places one on an empty tile.
        if (this.state == 5) {
            int m = level.flagsAt(selectedTile);

            if ((m & 0x20) != 0) {
                showModuleInfo(level.unitAt(this.selectedTile));
                return;
            } else if ((m & 0x40) != 0) {
                showStructureInfo(level.structureAt(this.selectedTile));
                return;
            } else if (this.phase == 1
                    && (m & 8) != 0) {
                RenderCache.getEffect(204);
                level.removeModule(id);
                moduleCredits = (moduleCredits ^ 0x98badcfe) + 1 ^ 0x98badcfe;
                refreshSelection();
                return;
            } else if (this.phase == 1
                    && (m & ~4) == 0) {
                this.toggleModule(id);
                refreshSelection();
                return;
            }
        }
    }

    /**
     * A scroll wheel or gesture sets a fling of half the scroll amount per frame, opposite to x
     * and y.
     */
    @Override
    public final void onScroll(int x, int y) {
        if (this.touchState != 0) {
            return;
        }
        this.velX = -x * 32768;
        this.velY = -y * 32768;
    }

    /**
     * Events from the current menu carry their item id; other widgets are handled by their own id.
     */
    @Override
    public final void handleEvent(int id, Object source, Object data) {
        if (source == currentView) {
            handleCommand(id);
            return;
        }
        if (source instanceof mojo.ui.Widget) {
            handleCommand(((mojo.ui.Widget) source).getId());
        }
    }

    /**
     * True only in phase 2, while a wave is running.
     */
    public final boolean isWaveRunning() {
        return phase == 2;
    }

    /**
     * Takes the next indicator from the pool, lays out all slots and selects slot 0 when none is
     * selected; more than slotCapacity calls would run past both arrays.
     */
    public final Indicator addSlot() {
        int slot = activeSlots;
        activeSlots = slot + 1;
        Indicator icon = slotPool[slot];
        icon.slot = slot;
        icon.setEnabled(true);
        slots[slot] = icon;
        layoutSlots();
        widgets.add(icon);
        if (selectedSlot == -1) {
            selectSlot(0);
        }
        return icon;
    }

    /**
     * Slots stack upward from the bottom-right corner, 116 pixels apart, starting just above the
     * menu bar; ids are (i << 8) + 5, so slot 1 sends command 5 with index 1.
     */
    final void layoutSlots() {
        int x = viewWidth - 116;
        int y = viewHeight - MenuScreen.itemHeight - 116;
        for (int i = 0; i < activeSlots; i++) {
            Indicator icon = slots[i];
            icon.setId((i << 8) + 5);
            icon.setBounds(x, y, 116, 116);
            y -= 116;
        }
    }
}
