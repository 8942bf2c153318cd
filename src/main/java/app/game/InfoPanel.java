/*
 * Modal widget that shows a Unit2's idle icon, its name and its wrapped description over a
 * translucent fill with a border. setUnit stores the labels' text, the icon and the scale. layout
 * must then run, because panelHeight depends on that scale and on the description's height, and it
 * centres the 600-pixel-wide panel on screen. render draws using these stored values. A press
 * inside the panel plays a click and removes the panel.
 */
package app.game;

import mojo.Graphics;
import mojo.Font;
import mojo.Unit;
import mojo.MeshPart;
import mojo.geom.FixedMatrix;
import mojo.geom.IntBox;
import mojo.ui.Widget;
import mojo.util.BorderRenderer;

/** Pop-up panel showing a unit's icon, name and description. */
public final class InfoPanel extends Widget {
    private int panelHeight;
    private MeshPart icon;
    private int scale;
    private Unit titleLabel;
    private Unit descLabel;
    private BorderRenderer panel;

    public InfoPanel() {
        setVisible(true);
        Font font = MenuScreen2.textFont;
        titleLabel = font.getGlyphs();
        titleLabel.setColor(-1);
        descLabel = font.getGlyphs();
        descLabel.setColor(-2171170);
        panel = new BorderRenderer();
    }

    @Override
    public final void render() {
        short posX = this.x;
        short posY = this.y;
        int innerLeft = posX + 3;
        int innerTop = posY + 3;
        // The fill sits 3 px inside the border on each side, so its width is 600 - 6 = 594.
        Graphics.fillRect(-805306368, innerLeft, innerTop, 594.0F, panelHeight - 6);
        panel.draw(posX, posY, 0);
        IntBox box = icon.getBounds(0);
        int centerX = (box.minX + box.maxX) / 2;
        int centerY = (box.minY + box.maxY) / 2;
        // scale is 16.16, and the icon box is 75 px at scale 1. Example: 65536 gives 75 px and
        // 131072 gives 150 px.
        int iconSize = scale * 75 >> 16;
        int iconLeft = innerLeft + 12;
        int iconTop = innerTop + 12;
        FixedMatrix transform = RenderCache.transformScratch;
        transform.setScale(scale);
        // The icon bounds are 16.16, so the target centre is shifted left by 16 before the bounds'
        // centre is subtracted. This places the icon's middle at the middle of the icon box.
        int tx = ((iconLeft + (iconSize / 2)) << 16) - centerX;
        int ty = (((iconTop + (iconSize / 2))) << 16) - centerY;
        transform.setTranslate(tx, ty);
        icon.drawRange(0, transform);
        titleLabel.setPositionAligned(iconLeft + (iconSize + 12), iconTop + (iconSize / 2), 32);
        descLabel.setPositionAligned(iconLeft, iconTop + (iconSize + 16), 0);
    }

    public final void setUnit(Unit2 u) {
        titleLabel.setText(u.name, 0);
        // The description is wrapped to 570 px, which leaves margins inside the 600 px panel.
        String wrapped = descLabel.getFont().wrap(570, u.description);
        descLabel.setText(wrapped, 0);
        icon = u.getIdleFrame();
        scale = u.scale;
    }

    public final void layout() {
        // Example: scale 65536 and a 40 px description give 75 + 30 + 16 + 40 = 161.
        panelHeight = (scale * 75 >> 16) + 30 + 16 + descLabel.getHeight();
        panel.setSize(600, panelHeight);
        int panelLeft = (GameApp.width - 600) / 2;
        int panelTop = (GameApp.height - panelHeight) / 2;
        setBounds(panelLeft, panelTop, 600, panelHeight);
    }

    @Override
    public final void onPress(int x, int y) {
        if (contains(x, y)) {
            GameActivity.playClick();
            remove();
        }
    }
}
