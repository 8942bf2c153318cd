/*
 * Marks a route's interior points with one sprite each, at the centre of its 60-pixel cell, and
 * batches them for render. Example: in a level 10 cells wide, point 23 is column 3, row 2, so its
 * marker goes at (210, 150).
 */
package app.game;

import app.route.Route;

public final class PathOverlay extends Sprite {
    int color;
    int spriteFrame;
    SpriteBatch batch = new SpriteBatch();

    public final void draw(Route route) {
        int width = GameActivity.level.width;
        int count = route.count;
        batch.reserve(count);
        int last = count - 1;
        // the first and last points of the route get no marker
        for (int i = 1; i < last; i++) {
            int point = route.points[i];
            int x = (point % width) * 60 + 30;
            int y = (point / width) * 60 + 30;
            batch.addSprite(x, y, 0, color, spriteFrame);
        }
    }

    @Override
    public final void render() {
        batch.draw();
    }
}
