package app.game;

import mojo.geom.Point2;

public class Projectile extends Entity {

    static final Point2 spriteTexture = new Point2();
    static final Point2 glowTexture = new Point2();

    protected Unit target;
    protected int range;
    protected int power;
    /**
     * range is left unchanged here.
     */
    public void setTarget(Unit target, int power) {
        this.target = target;
        this.power = power;
    }

}
