/*
 * Entity that shows one entry of a frames table read from data through its own Animator. setDamage
 * picks an entry by index and restarts the player on it. update advances the player each tick, and
 * render queues it on layer 2 only while it overlaps the view. flash spawns a message sprite at
 * the player's position, limited by GameActivity.tick.
 */
package app.game;

import mojo.PoolableNode;

public final class Emitter extends Entity {
   static Emitter prototype = new Emitter();

   public Emitter() {
      
   }

   Animator player = new Animator();
   int  lastFlashTick;
   int  cell;
   short[] frames;
   
   public final void flash() {
      // Throttle: at most one message sprite every 4 ticks.
      if (GameActivity.tick - lastFlashTick < 4) return;
      lastFlashTick = GameActivity.tick;
      MessageSprite.create(143, player.posX, player.posY, 0);
   }

   /**
    * index must be within the template's frames array.
    */
   public final void setDamage(int index) { playFrame(frames[index]); }
   @Override
   public final void readFrom(mojo.DataReader source) {
      frames = source.readShortArray();
   }
   @Override
   public final void attachChild(PoolableNode node) {
      Emitter o = (Emitter)node;
      // The frames array is shared with the template instance, not copied.
      frames = o.frames;
      super.copyBase(o);
   }
   
   final void playFrame(int frameSet) {
      // setSpeed(0) makes setRange use Integer.MAX_VALUE as lastTick, so the chosen frame set
      // loops for as long as it is shown.
      player.setFrameSet(frameSet);
      player.setSpeed(0);
   }

   @Override
   public final void update() {
      player.advance();
   }

   @Override
   public final void render() {      
      if (player.isOnScreen())
         GameActivity.queueDraw(player,2);
   }

   @Override
   public final PoolableNode createNode() {      
      return new Emitter();
   }
   
   @Override
   public final PoolableNode copy() {
      return  obtainWith(prototype, this);
   }
}
