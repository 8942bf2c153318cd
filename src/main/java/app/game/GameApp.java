/*
 * Boots and runs the game: it builds serialized objects by type id, loads assets one step per
 * call, and saves and restores progress locally and to an online games service. loadAssets must
 * finish its last step, which sets ready and creates storage, before onFrame or onResume do any
 * saving or syncing. Progress lives in static fields (coins, lives, unlockMask) plus GameScene's
 * level data. setFlag sets dirty, and onFrame then writes slots 0 and 4 through saveProgress and
 * uploads through submitDefense. Cloud data comes back through loadCloudSave and handleEvent,
 * which merge it into GameScene.
 */
package app.game;

import mojo.ArrayUtils;
import mojo.DataReader;
import mojo.Figure;
import mojo.FigureAsset;
import mojo.Font;
import mojo.GlRenderer;
import mojo.MeshPart;
import mojo.LevelConfig;
import mojo.NativeBridge;
import mojo.PoolableNode;
import mojo.PooledGroup;
import mojo.TextLayout;
import mojo.play.GamesBase;
import mojo.games.Result;
import mojo.iap.PurchaseService;
import mojo.screen.CloudClient;
import mojo.screen.DailyRewardScreen;
import mojo.screen.SplashScreen;
import mojo.util.DataBuffer;
import mojo.util.MathUtil;

public final class GameApp extends NativeBridge {
    public static GameApp instance;

    /**
     * Local save slots. Slot 0 holds progress and slot 4 holds cloud login state. Stays null until
     * load step 6.
     */
    static SaveStore storage;
    /**
     * Set only when no progress save exists on first load.
     */
    static boolean loaded;
    /**
     * Becomes true in load step 6. Until then onFrame and onResume return early and loadAssets
     * keeps stepping.
     */
    static boolean ready;
    /** 是否启用兼容模式 */
    static boolean lowEndDevice;
    /**
     * Bit set of flags read by hasFlag and changed by setFlag. Before any save is read it defaults
     * to -129, which is every bit except 128.
     */
    static int unlockMask;
    static int coinCount;
    static int lifeCount;
    static boolean shieldEnabled;
    /**
     * True when width is at least twice the height (see updateAspect).
     */
    static boolean wideScreen;
    /**
     * Index of the next loadAssets step, 0 to 6. It passes 6 once loading is done.
     */
    private int loadStep;

    /**
     * Packs and checks cloud save payloads. Created lazily by openDefense, so it is non-null
     * whenever that method returns a base.
     */
    static ScriptBuilder defenseStore;

    LevelConfig overlay;

    /**
     * @return 可用的在线游戏服务, 否则为 null
     */
    private GamesBase openDefense() {
        if (!hasFlag(64)) {
            return null;
        }
        GamesBase base = ArrayUtils.getGamesBase();
        if (base == null || !base.isSignedIn()) {
            return null;
        }
        if (!base.hasScope(4)) {
            return null;
        }
        if (defenseStore == null) {
            defenseStore = new ScriptBuilder("defense");
        }
        return base;
    }

    @Override
    public PoolableNode createSerializable(int type) {
        Entity entity;
        switch (type) {
            case 3:
                return new mojo.geom.Sampler();
            case 4:
                return new TextLayout();
            case 5:
                return new mojo.FontSet();
            case 6:
                return new mojo.Sound();
            case 7:
                return new mojo.iap.ProductLoader();
            case 9:
                return new mojo.screen.LinesItem();
            case 10:
                return new mojo.screen.TextItem();
            case 11:
                return new mojo.screen.MenuScreen();
            case 12:
                return new mojo.screen.CarouselScreen();
            case 13:
                return new mojo.play.GameServices();
            case 16:
                return new TileTable();
            case 17:
                return new GameActivity();
            case 18:
                return new Level();
            case 19:
                return new SaveRecord();
            case 21:
                return new ObjectDef();
            case 22:
                entity = new Actor();
                break;
            case 23:
                entity = new Unit();
                break;
            case 24:
                return new Animator();
            case 26:
                entity = new Emitter();
                break;
            case 27:
                entity = new Particle();
                break;
            case 28:
                entity = new HomingEffect();
                break;
            case 29:
                entity = new AreaEffect();
                break;
            case 30:
                entity = new TweenEffect();
                break;
            case 32:
            case 33:
                entity = new Tower();
                break;
            case 34:
                entity = new Unit2();
                break;
            case 35:
                entity = new Unit2();
                break;
            case 36:
                return new ItemSprite();
            case 37:
                return new StoreScreen();
            case 38:
                return new AnimatedSprite();
            case 39:
                return new ShooterScene();
            case 43:
                return new ScaledSprite();
            case 44:
                return new TintedSprite();
            case 45:
                return new EncounterScreen();
            case 46:
                return new Upgrades();
            case 47:
                return new SoundPlayer();
            case 48:
                return new mojo.screen.TermsScreen();
            case 49:
                return new mojo.screen.PurchaseScreen();

            default:
                throw new IllegalArgumentException("unknown type " + type);
        }
        // Runs only for the entity cases, which break out of the switch instead of returning.
        entity.typeId = (byte) type;
        return entity;
    }

    @Override
    public void onInit() {
        super.onInit();
        GameApp.instance = this;
        new app.game.MenuScreen2();

        // Sets wideScreen before any screen is built.
        this.updateAspect();

        this.checkUnlocks();

        // to find out whether this GPU needs compatibility mode
        String renderer = GlRenderer.getRendererName();
        if (renderer.indexOf("PowerVR") != -1 &&
                renderer.indexOf("530") != -1) {
            lowEndDevice = true;
        }

        // The looping splash stays as the screen while loadAssets is called step by step.
        SplashScreen splash = new SplashScreen();
        SplashScreen.topInset = 590;
        splash.setLooping(true);
        screen = splash;
    }

    @Override
    public void setFlag(int flag, boolean enable) {
        boolean prev = ((unlockMask & flag) != 0);
        if (enable == prev) {
            return;
        }
        dirty = true;
        // Clears the flag's bits, then sets them back only when enabling.
        unlockMask = (unlockMask & ~flag) | (enable ? flag : 0);
        if (flag == 64 && enable) {
            instance.loadCloudSave();
        }
    }

    @Override
    public void checkUnlocks() {
        shieldEnabled = ArrayUtils.hasFeature(12);
        shieldEnabled |= "SHIELD".equals(ArrayUtils.getPlatform());
        GamepadSupport.enabled = shieldEnabled && ArrayUtils.hasFeature(3);

        super.checkUnlocks();
    }

    @Override
    public boolean hasFlag(int flag) {
        return ((unlockMask & flag) != 0);
    }

    @Override
    public void updateAspect() {
        this.refreshDisplay();

        int aspect = screenWidth * 100 / screenHeight;
        wideScreen = aspect >= 200;
    }

    @Override
    public void playClick() {
        RenderCache.randomEffect(194, 2);
    }

    /**
     * Pulls coin and life counts from the platform counters. The overlay is active only while
     * there is at least one coin.
     */
    public void loadCounters() {
        coinCount = ArrayUtils.getCounter(0);
        lifeCount = ArrayUtils.getCounter(1);
        LevelConfig config = this.overlay;
        if (config != null) {
            if (coinCount > 0) {
                config.activate();
            } else {
                config.deactivate();
            }
        }
    }

    @Override
    public void onFrame() {
        super.onFrame();
        if (!ready) {
            return;
        }
        if (paused) {
            return;
        }
        if (!dirty) {
            return;
        }
        this.saveProgress();
        this.submitDefense();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!ready) {
            return;
        }
        if (paused) {
            return;
        }
        loadCloudSave();
    }

    @Override
    public boolean loadAssets() {
        if (ready) {
            return true;
        }
        switch (loadStep) {
            case 0: {
                // Reads the texture atlas table. The entry count is followed by a block of n*2+2
                // bytes that is skipped.
                DataReader in = ArrayUtils.openStream("atlas");

                int n = in.readShort();
                FigureAsset[] atlases = new FigureAsset[n];
                FigureAsset.atlases = atlases;
                in.skip(n * 2 + 2);
                for (int i = 0; i < n; i++) {
                    FigureAsset atlas = new FigureAsset();
                    atlas.flags = in.readByte();
                    atlas.subflags = in.readShort();
                    // Holds a width and height pair for each texture. Without non-power-of-two
                    // support each is rounded up, for example 300 to 512.
                    short[] sizes = new short[in.readShort() * 2];
                    atlas.sizes = sizes;
                    in.readShorts(sizes, 0, sizes.length);
                    if (!GlRenderer.supportsNpot()) {
                        for (int j = 0; j < sizes.length; j++) {
                            sizes[j] = (short) MathUtil.nextPowerOfTwo(sizes[j]);
                        }
                    }
                    int count = in.readShort();
                    short[] entries = new short[1 * count];
                    atlas.entries = entries;
                    short[] points = new short[4 * count];
                    atlas.rects = points;
                    // Sizes the figures array so every entry value is a valid index. For entries
                    // 0, 5 and 2 it has length 6.
                    int max = 0; /* highest entry of any component */
                    for (int j = 0; j < count; j++) {
                        int w = in.readShort();
                        // Each entry is one short value followed by four rect shorts stored at
                        // j*4.
                        in.readShorts(points, j * 4, 4);
                        entries[j] = (short) w;
                        max = Math.max(max, w);
                    }
                    max += 1;
                    atlas.figures = new Figure[max];
                    atlas.usedCount = 0;

                    atlases[i] = atlas;
                }

                Font.initAll();
                loadStep++;
                break;
            }

            case 1: {
                MeshPart.load();
                loadStep++;
                break;
            }

            case 2: {
                MeshPart.initSkeleton();
                loadStep++;
                break;
            }

            case 3: {
                BackgroundLayer.init();
                loadStep++;
                break;
            }

            case 4: {
                BackgroundLayer.buildGeometry();
                loadStep++;
                break;
            }

            case 5: {
                // First pass: creates an empty object for every type id so they all exist before
                // any is read.
                PooledGroup dictionary = new PooledGroup();
                DataReader in = ArrayUtils.openStream("game");
                int typeCount = in.readInt();
                PoolableNode[] prototypes = new PoolableNode[typeCount];
                for (int i = 0; i < typeCount; i++) {
                    int type = in.readShort();
                    prototypes[i] = NativeBridge.engine.createSerializable(type);
                }

                // deserialize objects in another pass
                in.offset = 0;
                in.table = in.readTable();
                in.objects = prototypes;
                in.pool = dictionary;
                for (int i = 0; i < typeCount; i++) {
                    in.index = i;
                    prototypes[i].readFrom(in);
                }
                in.objects = null;
                in.pool = null;
                in.table = null;

                // The filled objects become the global pool. GameScene reads index 247 of it as
                // the StoreScreen.
                PoolableNode.pool = prototypes;
                in.close();
                MenuScreen2.initStyles();
                loadStep++;
                break;
            }

            case 6: {
                ready = true;
                storage = new SaveStore();

                new CloudClient("defense");
                CloudClient cloud = CloudClient.instance;
                // Restores cloud login state from slot 4. Any read failure resets every field to
                // empty, so a half-read record is never kept.
                DataBuffer in = storage.load(4);
                if (in != null) {
                    try {
                        int mode = in.readByte();
                        int n = in.readShort();
                        for (int i = 0; i < n; i++) {
                            // Stored scores are XOR-masked and unmasked on read. There must be at
                            // least n entries in pendingScores.
                            CloudClient.pendingScores[i] = in.readInt() ^ 0x98badcfe;
                        }
                        String accountKey = in.readUTF();
                        cloud.accountKey = accountKey;
                        String sessionToken = in.readUTF();
                        cloud.sessionToken = sessionToken;
                        long sessionExpiry = in.readLong();
                        cloud.sessionExpiry = sessionExpiry;
                        // If the key check fails, sessionExpiry is set to 1, the same value the
                        // failure path uses.
                        if (!ArrayUtils.verifySignature(cloud.appKey, cloud.accountKey)) {
                            cloud.sessionExpiry = 1;
                        }
                        String userId = in.readUTF();
                        cloud.userId = userId;
                        String userName = in.readUTF();
                        cloud.userName = userName;
                        // The location field exists only in records with a mode above 0.
                        if (mode > 0) {
                            String location = in.readUTF();
                            cloud.location = location;
                        }
                        long lastRefreshTime = in.readLong();
                        DailyRewardScreen.lastSyncTime = lastRefreshTime;
                        // The stored byte is read to keep the stream in step, then the login step
                        // restarts at 0.
                        cloud.loginStep = in.readByte();
                        cloud.loginStep = 0;
                    } catch (Exception ex) {
                        cloud.accountKey = null;
                        cloud.sessionToken = null;
                        cloud.sessionExpiry = 1;
                        cloud.userId = null;
                        cloud.userName = null;
                        cloud.location = null;
                        DailyRewardScreen.lastSyncTime = 0L;
                        cloud.loginStep = 0;
                    }
                }

                // Defaults used when slot 0 is missing or cannot be read.
                unlockMask = -129;
                coinCount = 100;
                lifeCount = 100;
                in = storage.load(0);
                if (in == null) {
                    loaded = true;
                    GameScene.instance.load(null, 3);
                } else {
                    try {
                        int version = storage.version;
                        coinCount = in.readByte();
                        lifeCount = in.readByte();
                        // Saves of version 2 or lower store the mask as an int and always get bit
                        // 0x20 added. Newer ones store a short.
                        if (version <= 2) {
                            int modules = in.readInt();
                            modules |= 0x20;
                            unlockMask = modules;
                        } else {
                            unlockMask = in.readShort();
                        }
                        GameScene.instance.load(in, version);
                    } catch (Exception ex) {
                        // A corrupt save falls back to fresh level data. The scene then keeps
                        // whatever coin, life and mask values were read before the failure.
                        GameScene.instance.load(null, 3);
                    }
                }
                // Pushes the counts back to the platform counters, so they match what was loaded
                // or defaulted.
                ArrayUtils.setCounter(0, coinCount);
                ArrayUtils.setCounter(1, lifeCount);
                if (ArrayUtils.hasFeature(12)) {
                    ArrayUtils.applyFlag(NativeBridge.engine.hasFlag(128));
                }

                // Purchases are listened for only while some store content is still locked.
                boolean all = GameScene.allUnlocked();
                if (!all) {
                    PurchaseService iap = ArrayUtils.getPurchaseService();
                    if (iap != null) {
                        iap.addListener(instance);
                        iap.addListener(GameScene.instance);
                        iap.open();
                    }
                }

                // Loading itself is not treated as a change to save.
                dirty = false;
                loadStep++;
                break;
            }
        }
        return loadStep > 6;
    }

    @Override
    public void handleEvent(int msg, Object src, Object params) {
        if (src instanceof PurchaseService) {
            PurchaseService iap = ArrayUtils.getPurchaseService();
            if (msg == 2) {
                iap.requestRestore();
                return;
            }
            iap.removeListener(this);
            return;
        } else if (src == ArrayUtils.getGamesBase()) {
            GamesBase base = ArrayUtils.getGamesBase();
            if (msg == 5) {
                Result data = (Result) params;
                int mode = data.code;
                byte[] payload = data.bytes;
                if (payload != null) {
                    // Writeback payload into packet buffer
                    DataBuffer packet = defenseStore.check(payload);
                    if (packet != null) {
                        try {
                            // Skips the leading byte that submitDefense writes.
                            packet.readByte();
                            // Merges without losing local progress: owned items and achievements
                            // are OR-ed, and best scores, stars and bonus take the maximum. Any
                            // read error drops the rest of the merge silently.
                            if (mode == 1) {
                                GameScene scene = GameScene.instance;
                                int numLevels = scene.bestScores.length;
                                StoreScreen.ownedMask |= packet.readInt();
                                int segCount1 = packet.readShort();
                                int overlap1 = Math.min(segCount1, numLevels);
                                for (int i = 0; i < overlap1; i++) {
                                    scene.bestScores[i] = Math.max(scene.bestScores[i], packet.readInt());
                                }
                                // Cloud entries past the local level count are skipped, 4 bytes
                                // each. For example, 12 cloud scores with 10 levels reads 10 and
                                // skips 8 bytes.
                                packet.skip((segCount1 - overlap1) * 4);
                                int segCount2 = packet.readShort();
                                int overlap2 = Math.min(segCount2, numLevels);
                                for (int i = 0; i < overlap2; i++) {
                                    scene.stars[i] = Math.max(scene.stars[i], packet.readInt());
                                }
                                packet.skip((segCount2 - overlap2) * 4);
                                int segCount3 = packet.readShort();
                                int overlap3 = Math.min(segCount3, numLevels);
                                for (int i = 0; i < overlap3; i++) {
                                    scene.achievements[i] |= packet.readInt();
                                }
                                packet.skip((segCount3 - overlap3) * 4);
                                scene.bonusScore = Math.max(scene.bonusScore, packet.readInt());
                                scene.recalculateTotals();

                                Object view = NativeBridge.engine.getScreen();
                                // Scrolls the level carousel to the reached level only if the
                                // scene is not showing and levels remain.
                                if (view != scene && scene.reachedLevels < numLevels) {
                                    scene.setScroll(scene.reachedLevels);
                                }
                            }
                        } catch (Exception ex) {
                        }
                    }
                }
                // The listener is removed after every message 5, even when there was no payload.
                // loadCloudSave adds it again.
                base.removeListener(this);
                return;
            } else if (msg == 4) {
                base.removeListener(this);
            }
        }
    }

    @Override
    public void startMenu() {
        setRoot(new MainMenu());
    }

    /** 保存进度和云端状态 */
    public void saveProgress() {
        this.dirty = false;
        DataBuffer out = storage.getBuffer();
        out.writeByte(coinCount);
        out.writeByte(lifeCount);
        out.writeShort(unlockMask);
        GameScene.instance.save(out);
        storage.save(0);

        // Slot 4 is written from a fresh buffer after slot 0 is saved.
        out = storage.getBuffer();
        CloudClient.instance.saveState(out);
        storage.save(4);
    }

    public void loadCloudSave() {
        GamesBase base = openDefense();
        if (base == null) {
            return;
        }
        // Removing before adding keeps repeated requests from registering the listener twice.
        base.removeListener(this);
        base.addListener(this);
        base.requestData();
    }

    public void submitDefense() {
        // Uploads a payload of marker byte 2 followed by the same level data as slot 0.
        GamesBase base = openDefense();
        if (base == null) {
            return;
        }
        DataBuffer out = defenseStore.open();
        out.writeByte(2);

        GameScene.instance.save(out);
        defenseStore.seal();
        base.saveData(out.data, out.position);
    }
}
