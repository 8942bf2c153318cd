/*
 * Level select carousel and owner of level progress: best score, stars (lives left at clear) and
 * used-tower bits per level, plus a bonus total. load sizes the arrays from GameActivity's levels
 * and must run before createPanel, select or recordResult use them. recordResult updates the
 * arrays after a level ends, then saves and uploads through GameApp. The IAP handler marks store
 * bits in StoreScreen.ownedMask and unlocks modules. A top hot zone switches between the star
 * rating and the score labels.
 */
package app.game;

import mojo.ArrayUtils;
import mojo.Font;
import mojo.NativeBridge;
import mojo.TextFormat;
import mojo.PoolableNode;
import mojo.TextBuilder;
import mojo.Unit;
import mojo.play.GamesBase;
import mojo.iap.Product;
import mojo.iap.PurchaseService;
import mojo.iap.Transaction;
import mojo.screen.CloudClient;
import mojo.screen.GamesScreen;
import mojo.ui.LayoutParams;
import mojo.ui.WidgetGroup;
import mojo.util.DataBuffer;

/**
 * 主游戏界面中心页面, 负责关卡选择和关卡数据的保存加载
 */
public final class GameScene extends CarouselScreen {
    /**
     * Picks what drawScene shows in the top area: false for the star rating, true for the best and
     * total scores.
     */
    private static boolean flipped;

    public static final GameScene instance = new GameScene();

    private Unit hintLabel;
    private Unit levelLabel;
    private Unit bestLabel;
    private Unit totalLabel;
    private Effect playButton;

    /** 顶部热区高度 (点击翻转数值) */
    private int topMargin;
    /**
     * Vertical centre of the top text line. Set in createPanel.
     */
    private int centerY;

    /** 全局积分总和 */
    int totalScore;
    /** 已解锁的最高关卡索引 */
    int reachedLevels;
    /** 通关加成累计 */
    int bonusScore;

    /**
     * Each array has one entry per level, indexed like GameActivity.instance.levels.
     */
    int[] bestScores;
    int[] stars;
    int[] achievements;

    static void startLevel(int index) {
        // Level 0 loads episode 1 and every other level loads episode 0.
        int episode = (index == 0 ? 1 : 0);
        GameActivity activity = GameActivity.instance;
        activity.loadLevel(episode, index);

        GameApp.instance.showScreen(activity);
    }

    /** 是否已购买任意内容 */
    public static boolean selectedIndex() {
        return StoreScreen.ownedMask != 0;
    }

    /** 判断商店全部内容是否均已解锁 */
    public static boolean allUnlocked() {
        // 30 is bits 1 to 4. All four must be owned.
        return (StoreScreen.ownedMask & 30) == 30;
    }

    /** 展开进度数据并向数据流中追加持久化实体 */
    public void save(DataBuffer out) {
        out.writeInt(StoreScreen.ownedMask);
        out.writeIntArray(bestScores);
        out.writeIntArray(stars);
        out.writeIntArray(achievements);
        out.writeInt(bonusScore);
    }

    /** 从数据流读取进度数据 */
    public void load(DataBuffer in, int version) {
        // Arrays are always reset to the current level count, so a null stream gives a fresh,
        // zeroed progress state.
        Level[] levels = GameActivity.instance.levels;
        int numLevels = levels.length;
        bestScores = new int[numLevels];
        stars = new int[numLevels];
        achievements = new int[numLevels];
        if (in == null) {
            return;
        }
        StoreScreen.ownedMask = in.readInt();
        int count = in.readShort();
        in.readIntArray(bestScores, 0, count);
        int count2 = in.readShort();
        in.readIntArray(stars, 0, count2);
        // Version 1 data has no achievements array and no stored bonus.
        if (version >= 2) {
            int num = in.readShort();
            in.readIntArray(achievements, 0, num);
        }
        recalculateTotals();
        // Older saves rebuild the bonus from the step delays of every reached level. reachedLevels
        // comes from recalculateTotals just above.
        if (version >= 2) {
            bonusScore = in.readInt();
        } else {
            for (int i = 0; i < reachedLevels; i++) {
                bonusScore += levels[i].sumStepDelays();
            }
        }
        if (reachedLevels < numLevels) {
            setScroll(reachedLevels);
        }
    }

    /** 刷新关卡进度状态 */
    public void recordResult(boolean complete, int finalScore, int lives, int gold) {
        int numLevels = stars.length;
        int index = GameActivity.level.index;
        boolean changed = false;
        if (complete) {
            int next = index + 1;
            // A first clear of level 2 with reachedLevels 2: next is 3, so first_clear is true and
            // reachedLevels becomes 3.
            boolean first_clear = next > reachedLevels;
            reachedLevels = Math.max(next, reachedLevels);
            if (lives > stars[index]) {
                stars[index] = lives;
                changed = true;
            }
            if (next < numLevels) {
                if (first_clear) {
                    setScroll(next);
                }
                // alphas is null until createPanel has run. When it exists, the next item is shown
                // fully opaque, now playable.
                if (alphas != null) {
                    select(index);
                    alphas[next] = 255;
                }
            }
            achievements[index] = GameActivity.usedTowerMask;
            bonusScore += GameActivity.level.sumStepDelays();
            // Gold counts toward achievement progress only for levels after the first.
            updateAchievements(index <= 0 ? 0 : gold);
        }
        if (finalScore > bestScores[index]) {
            totalScore += finalScore - bestScores[index];
            bestScores[index] = finalScore;
            GamesScreen.submitScore(totalScore);
            changed = true;
        }
        CloudClient.storeScore(totalScore);
        if (changed) {
            GameApp.instance.saveProgress();
            GameApp.instance.submitDefense();
        }
    }

    @Override
    public void onKey(int key) {
        // Key 11 switches the top labels instead of reaching the carousel.
        if (key == 11) {
            flipped ^= true;
        } else {
            super.onKey(key);
        }
    }

    @Override
    public void onPress(int x, int y) {
        // Presses in the top hot zone are not passed to the carousel. onRelease handles them.
        if (y < topMargin) {
            return;
        }
        super.onPress(x, y);
    }

    @Override
    public void buildButtons(WidgetGroup panel) {
        addDefaultButton(panel);

        LayoutParams layout = LayoutParams.of(2, 4);
        layout.setWidth(100, 0);
        layout.setHeight(100);
        playButton = new Effect();
        playButton.setLayoutParams(layout);
        playButton.setup(256, 2);
        playButton.addListener(this);
        panel.add(playButton);
    }

    @Override
    protected void select(int target) {
        super.select(target);
        Level level = GameActivity.instance.levels[target];
        int lives = stars[target];
        TextBuilder buf = RenderCache.textScratch;
        int rating = level.starRating(lives);
        buf.length = 0;
        // Builds a 3-bit pattern with the rating's count of top bits set. Rating 2 gives 0b11
        // shifted by 1, which is 0b110.
        int prefix = (1 << rating) - 1;
        buf.appendBits(prefix << (3 - rating), 3);
        levelLabel.setText(buf, 0);

        int width = images.length;
        buf.length = 0;
        // One bit for the item position, counted from the left. With 5 images and target 1 it is 1
        // << 3, which is 0b01000.
        int code = 1 << (width - 1 - target);
        buf.appendBits(code, width);
        hintLabel.setText(buf, 0);

        int best = bestScores[target];
        buf.length = 0;
        buf.append(NLS("BEST SCORE"));
        buf.append(": ");
        TextFormat.appendInt(buf, best);
        bestLabel.setText(buf, 0);

        buf.length = 0;
        buf.append(NLS("TOTAL SCORE"));
        buf.append(": ");
        TextFormat.appendInt(buf, totalScore);
        totalLabel.setText(buf, 0);

        boolean active = (target <= reachedLevels);
        playButton.setEnabled(active);
        // -1 is opaque white and -8355712 is 0xFF808080, grey for locked levels.
        int tint = (active ? -1 : -8355712);
        playButton.setColor(tint);
        valueText.setColor(tint);
    }

    @Override
    public void onRelease(int x, int y) {
        if (y < topMargin && !moved) {
            flipped ^= true;
        } else {
            super.onRelease(x, y);
        }
    }

    @Override
    public void createPanel() {
        // Needs load to have run first, since it reads reachedLevels and sizes items from the
        // level list.
        super.createPanel();

        Level[] levels = GameActivity.instance.levels;
        int count = levels.length;
        allocate(count);
        for (int i = 0; i < count; i++) {
            Level level = levels[i];
            setItem(i, level.imageId, level.mapName, level.description);
        }
        // Levels beyond the next playable one are dimmed. The level at reachedLevels stays at full
        // alpha because it can be played.
        for (int i = 1 + reachedLevels; i < count; i++) {
            alphas[i] = 96;
        }

        hintLabel = Font.getFont(8).getGlyphs();
        hintLabel.setColor(-5592406);

        Font mainFont = Font.getFont(0);
        levelLabel = mainFont.getGlyphs();
        // The hot zone is one text line plus 40 pixels. The carousel baseline sits at least 256
        // pixels below that, or at mid-screen if that is lower.
        topMargin = mainFont.getLineHeight() + 20 + 20;
        centerY = mainFont.getLineHeight() / 2 + 20;
        baselineY = Math.max(mainFont.getLineHeight() + 20 + 20 + 256, NativeBridge.screenHeight / 2);

        Font titleFont = MenuScreen2.bodyFont;
        bestLabel = titleFont.getGlyphs();
        totalLabel = titleFont.getGlyphs();
    }

    @Override
    protected void onItemSelected(int currentItem) {
        // Locked levels cannot be started. It returns without the click sound.
        if (currentItem > reachedLevels) {
            return;
        }
        NativeBridge.engine.playClick();
        startLevel(currentItem);
    }

    @Override
    public void drawScene() {
        super.drawScene();
        hintLabel.setPositionAligned(NativeBridge.screenWidth / 2, NativeBridge.screenHeight - 30, 24);
        if (flipped) {
            int centerX = NativeBridge.screenWidth / 2;
            int y = centerY;
            bestLabel.setPositionAligned(centerX, y, 24);
            totalLabel.setPositionAligned(centerX, y + 4, 20);
        } else {
            int centerX = NativeBridge.screenWidth / 2;
            levelLabel.setPositionAligned(centerX, 20, 20);
        }
    }

    // recalculate the total score
    final void recalculateTotals() {
        int total = 0;
        int n = bestScores.length;
        for (int i = 0; i < n; i++) {
            total += bestScores[i];
        }
        totalScore = total;
        int last = -1;
        for (int i = n - 1; i >= 0; i--) {
            if (stars[i] > 0) {
                last = i;
                break;
            }
        }
        reachedLevels = last + 1;
    }

    // update achievement scores when completion states are changed
    final void updateAchievements(int gold) {
        GamesBase base = ArrayUtils.getGamesBase();
        if (base == null || !base.isSignedIn() || !base.hasScope(3)) {
            return;
        }
        base.setProgress(2, Math.min(gold, 1000));

        Level[] levels = GameActivity.instance.levels;
        int stars = 0;
        for (int i = 0; i < reachedLevels; i++) {
            int lives = this.stars[i];
            Level level = levels[i];
            int rating = level.starRating(lives);
            if (rating == 3) {
                stars++;
            }
        }
        base.setProgress(0, Math.min(stars, 3));
        base.setProgress(6, Math.min(stars, 12));
        base.setProgress(9, Math.min(bonusScore, 30000));

        // The bit of the first unit that is a spell. With no spell, mask stays 0 and every reached
        // level counts.
        int mask = 0;
        app.game.Unit[] modules = GameActivity.instance.unitTypes;
        for (int i = 0; i < modules.length; i++) {
            app.game.Unit module = modules[i];
            if (module.isSpell()) {
                mask = 1 << i;
                break;
            }
        }
        stars = 0;
        for (int i = 0; i < reachedLevels; i++) {
            int bits = achievements[i];
            if ((bits & mask) == 0) {
                stars++;
            }
        }
        base.setProgress(8, Math.min(stars, 5));
    }

    /*****************************
        IAP point
     *****************************/
    @Override
    public void handleEvent(int msg, Object src, Object params) {
        if (src instanceof PurchaseService) {
            if (msg == 5) {
                Transaction[] transactions = (Transaction[]) params;
                boolean changed = false;
                for (int i = 0; i < transactions.length; i++) {
                    Transaction tx = transactions[i];
                    // Only purchased transactions whose store id maps to a known product can
                    // change owned bits.
                    if (!tx.isPurchased()) {
                        continue;
                    }
                    String productId = tx.productId;
                    Product product = Product.findByStoreId(productId);
                    if (product == null) {
                        continue;
                    }
                    StoreScreen store = (StoreScreen) PoolableNode.pool[247];
                    int modId = product.index;
                    // A nonzero product index unlocks that one bit, if the store lists it and
                    // shade returns false. Index 0 unlocks all four bits in 30 at once.
                    if (modId != 0) {
                        boolean match = false;
                        for (int j = 0; j < store.products.length; j++) {
                            if (store.products[j].productId == modId) {
                                match = true;
                                break;
                            }
                        }
                        if (match && !StoreScreen.shade(modId)) {
                            changed = true;
                            // mark the module as unlocked
                            int flag = 1 << modId;
                            StoreScreen.ownedMask |= flag;
                            // Modules are unlocked only for bits inside 30. Other bits are just
                            // recorded.
                            if ((flag & 30) != 0) {
                                GameActivity.instance.unlockModules(StoreScreen.ownedMask);
                            }
                            continue;
                        }
                    } else {
                        // unlock all modules
                        if ((StoreScreen.ownedMask & 30) != 30) {
                            changed = true;
                            StoreScreen.ownedMask |= 30;
                            GameActivity.instance.unlockModules(StoreScreen.ownedMask);
                            continue;
                        }
                    }
                }
                // Saves once after the whole batch, and only if some owned bit was newly set.
                if (changed) {
                    GameApp.instance.saveProgress();
                }
            }
            return;
        }
        super.handleEvent(msg, src, params);
    }
}
