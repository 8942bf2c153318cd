/*
 * Entity base for shots that stores the firing module and its fire-point index; start and end are
 * shared static scratch points.
 */
package app.game;

import mojo.geom.Point2;

public class Projectile extends Entity {

    static final Point2 start = new Point2();
    static final Point2 end = new Point2();

    protected Unit module;
    protected int range;
    protected int firePoint;
    public void setModule(Unit module, int firePoint) {
        this.module = module;
        this.firePoint = firePoint;
    }

}
