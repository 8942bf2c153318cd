/*
 * Plays a one-shot animation from a mesh part as a pooled entity. create takes an instance from
 * the shared prototype's pool and points its animator at the part, with unit scale, the given
 * angle and position, and layer 5. It then adds the instance at the tail of the activity's entity
 * list. Each update advances the animation, and once advance reports false the entity removes
 * itself; render queues it on its own layer.
 */
package app.game;

import mojo.DataReader;
import mojo.MeshPart;
import mojo.PoolableNode;

public final class MessageSprite extends Entity {
    private static MessageSprite prototype = new MessageSprite();
    Animator sprite;

    public MessageSprite() {
        super();
        sprite = new Animator();
    }

    public static MessageSprite create(int meshId, int x, int y, int angle) {
        MessageSprite message = (MessageSprite) prototype.obtain();
        MeshPart part = MeshPart.getPart(meshId);
        Animator anim = message.sprite;

        anim.frameSet = part;
        anim.resetLayer();
        anim.setScale(0x10000, 0x10000);
        anim.setAngle(angle);
        anim.setPosition(x, y);
        anim.setTime(1);

        short ticksPerFrame = part.ticksPerFrame;
        // The part's ticksPerFrame is used as the animation speed, and a zero value is raised to 1.
        if (ticksPerFrame == 0) {
            ticksPerFrame = 1;
        }
        anim.setSpeed(ticksPerFrame);

        GameActivity.instance.addEntityAtTail(message);
        return message;
    }

    @Override
    public final void readFrom(DataReader reader) {
        // Restores only the mesh part and a time of 1; position, angle and scale are not read.
        MeshPart part = MeshPart.getPart(reader.readShort());
        Animator anim = sprite;

        anim.frameSet = part;
        anim.setTime(1);
    }

    @Override
    public final void attachChild(PoolableNode other) {
        copyBase((MessageSprite) other);
    }

    @Override
    public final void reset() {
        super.reset();
    }

    @Override
    public final void update() {
        if (sprite.advance())
            return;
        GameActivity.instance.removeEntity(this);
    }

    @Override
    public final void render() {
        Animator anim = sprite;
        GameActivity.queueDraw(anim, anim.getLayer());
    }

    @Override
    public final PoolableNode createNode() {
        return new MessageSprite();
    }

    @Override
    public final PoolableNode copy() {
        return obtainWith(prototype, this);
    }
}
