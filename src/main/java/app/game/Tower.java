/*
 * Defines a placeable tower and runs its life on the map. readFrom loads a definition, and copy
 * gives an instance filled through attachChild. placeAt starts a preview that grows in, and build
 * makes the tower stand and collide. While it stands, collisions with units damage both the unit
 * and the tower, may spawn area effects, and may show a message and play a sound. When health runs
 * out, the tower frees its tile and plays an end animation or is removed.
 */
package app.game;

import mojo.DataReader;
import mojo.PoolableNode;
import mojo.geom.IntBox;
import mojo.geom.Path;
import mojo.util.MathUtil;

public final class Tower extends Entity
{
	static Tower prototype=new Tower();
	public int index;
	public short icon;
	public short hotkey;
	public int price;
	/** Bitmask of ability bits; each set bit index is read from the definition data. */
	public int abilityMask;
	public String name;
	public String description;
	int health;
	int phase;
	private final Animator motion=new Animator();
	int wavesSeen;
	private int lastSoundTick;
	private int lastMessageTick;
	private int reloadTicks;
	private int projectileIndex;
	private int damagePerTick;
	private int attackTicks;
	private int damageType;
	private short[] frames;
	private int startFrame;
	private int endFrame;
	private int hitSound;
	private int hitMessage;
	private int hitMessageInterval;

	private final Path mesh=new Path();
	/**
	 * Picks one of the frame sets at random and plays it; frames must not be empty.
	 */
	private void pickRandomAnim()
	{
	    int k=frames.length-1;
	    int idx=(MathUtil.random()%(k+1));
	    motion.setFrameSet(frames[idx]);
	    motion.setSpeed(1);
	}
	public final int sellPrice()
	{
		// wavesSeen is raised by onWaveStart, and build sets it to 1 while a wave runs. Either way
		// the reported cost drops to 0.
		return wavesSeen==0?price:0;
	}
  public final void placeAt(int px,int py)
  {
    phase=3;
    motion.setScale(2048,2048);
    // Tile coordinates map to the tile centre in 16.16. Example: tile (2,1) gives pixels (150,90).
    motion.setPosition((px*60+30)<<16,(py*60+30)<<16);
    motion.setTime(0);
    pickRandomAnim();
    lastMessageTick=0;
    lastSoundTick=0;
    active=true;
    setCollisionMask(0,0);
  }
	@Override
	public final void readFrom(DataReader i)
	{
		icon=(short)i.readInt();
		// A present hotkey has bit 16 set on top of its byte value.
		if(i.readBoolean())hotkey=(short)(0x10000|i.readByte());
		price=i.readInt();
		int c=i.readInt();
		for(int j=0;j<c;j++)
			abilityMask|=1<<i.readByte();
		name=NLS(i.readString());
		description=NLS(i.readString());
		projectileIndex=-1;
		if(i.readBoolean())
		{
			projectileIndex=i.readInt();
			// Both tick counts are stored as six times the value read, and the attack count
			// defaults to the reload count.
			reloadTicks=i.readInt()*6;
			attackTicks=reloadTicks;
			if(i.readBoolean())attackTicks=i.readInt()*6;
		}
		damageType=i.readInt();
		damagePerTick=i.readFixed();
		// Health is kept in 16.16 and is -1 when the definition has none.
		health=i.readBoolean()?i.readInt()<<16:-1;
		frames=i.readShorts();
		startFrame=i.readBoolean()?i.readInt():-1;
		endFrame=i.readBoolean()?i.readInt():-1;
		hitMessage=-1;
		// typeId must already be set before this read, because it decides whether the stream
		// carries these three fields.
		if(typeId==33)
		{
			hitSound=i.readInt();
			hitMessage=i.readInt();
			hitMessageInterval=i.readShort();
		}
	}
  @Override
	public final void attachChild(PoolableNode g)
	{
		// The frames array is shared by reference. Per-instance state such as phase, wavesSeen,
		// motion and the tick counters is not copied.
		Tower f=(Tower)g;
		index=f.index;
		icon=f.icon;
		hotkey=f.hotkey;
		price=f.price;
		abilityMask=f.abilityMask;
		name=f.name;
		description=f.description;
		projectileIndex=f.projectileIndex;
		reloadTicks=f.reloadTicks;
		attackTicks=f.attackTicks;
		damageType=f.damageType;
		damagePerTick=f.damagePerTick;
		health=f.health;
		frames=f.frames;
		startFrame=f.startFrame;
		endFrame=f.endFrame;
		hitSound=f.hitSound;
		hitMessage=f.hitMessage;
		hitMessageInterval=f.hitMessageInterval;
		copyBase(f);
	}
  /**
   * True when every ability bit of this tower is set in j. Example: a mask of 9 passes for j 13
   * but not for j 12.
   */
  public final boolean meetsRequirements(int j)
	{
		int i=abilityMask;
		return (j&i)==i;
	}
  public final void build()
  {
    phase=1;
    motion.setScale(65536,65536);
    setCollisionMask(4,2);
    wavesSeen=GameActivity.instance.isWaveRunning()?1:0;
  }
  @Override
  public final void reset()
  {
    super.reset();
  }
  @Override
  public final void update()
  {
    boolean running;
    // Phase 1 loops random animations, phase 2 plays the end animation and then removes the tower,
    // phase 3 grows the preview, and phase 4 shrinks and then removes it. Any other phase does
    // nothing.
    switch(phase)
    {
    case 1:
      running=motion.advance();
      if(!running)
        pickRandomAnim();
      break;
    case 2:
      running=motion.advance();
      if(!running)
      {
        GameActivity.instance.removeEntity(this);
        return;
      }
      break;
    case 3:
      // Adds 6553, about a tenth of full scale, per update. Starting from 2048, the scale reaches
      // 65536 after 10 updates and switches to phase 5.
      int sc1=motion.scaleX+6553;
      if(sc1>=65536){sc1=65536;phase=5;}
      motion.setScale(sc1,sc1);
      return;
    case 4:
      int sc2=motion.scaleX-6553;
      // The tower is removed as soon as the shrunken scale would be 2048 or less.
      if(sc2<=2048){phase=5;GameActivity.instance.removeEntity(this);return;}
      motion.setScale(sc2,sc2);
      break;
    default:return;
    }
  }
  @Override
  public final void dispatchEvent(int type,Object data)
  {
    if(type==1)
    {
      Entity other=(Entity)data;
      // Only entities with collisionMask bit 2 set are handled, and they are cast to Unit2.
      if((other.collisionMask&0xFFFF&2)!=0)
      {
        Unit2 unit=(Unit2)other;
        // A tower already in phase 2 ignores further collisions.
        if(phase!=2)
        {
          unit.takeHit(damageType,damagePerTick);
          if(projectileIndex!=-1)
          {
            AreaEffect effect=(AreaEffect)PoolableNode.pool[projectileIndex];
            // With no reload, the pooled effect applies to the unit directly. Otherwise a copy is
            // configured at the tower's position with an angle argument of
            // MathUtil.random()%205889 and queued as an entity.
            if(reloadTicks==0)
            {
              effect.applyTo(unit);
            }
            else
            {
              int x=motion.posX;int y=motion.posY;
              AreaEffect copy=(AreaEffect)AreaEffect.obtainWith(AreaEffect.prototype,effect);
              copy.configure(x,y,MathUtil.random()%205889,attackTicks,reloadTicks);
              GameActivity.instance.addEntityAtTail(copy);
            }
          }
          if(hitMessage!=-1)
          {
            // Messages are limited to one every hitMessageInterval ticks, and the sound to one every
            // 41 ticks or more.
            if(GameActivity.tick-lastMessageTick>=hitMessageInterval)
            {
              lastMessageTick=GameActivity.tick;
              MessageSprite.create(hitMessage,motion.posX,motion.posY,MathUtil.randomRange(-205888,205888));
            }
            if(GameActivity.tick-lastSoundTick>40)
            {
              lastSoundTick=GameActivity.tick;
              GameActivity.playSoundEffect(motion,hitSound);
            }
          }
          // Each hit the tower deals also costs it damagePerTick of its own health.
          health-=damagePerTick;
          if(health<=0)
          {
            setCollisionMask(0,0);
            // Converts the 16.16 position to a tile index, clears that tile's occupant and flag
            // 0x40, and refreshes the selection if that tile was selected.
            Level level=GameActivity.level;int x=motion.posX;int y=motion.posY;int tile=level.indexOf((x>>16)/60,(y>>16)/60);level.occupants[tile]=null;level.flags[tile]&=~0x40;GameActivity activity=GameActivity.instance;if(activity.selectedTile==tile)activity.refreshSelection();
            phase=2;
            // With an end animation, the tower stays in phase 2 until update sees the animation
            // finish; without one, it is removed at once.
            if(endFrame!=-1)
            {
              motion.setFrameSet(endFrame);
              motion.setSpeed(1);
              return;
            }
            GameActivity.instance.removeEntity(this);
          }
        }
      }
      return;
    }
    super.dispatchEvent(type,data);
  }
  @Override
  public final void initBounds()
  {
    IntBox bb=motion.getBounds();
    // The animation's 16.16 bounds are cut to whole pixels.
    left=bb.minX>>16;
    top=bb.minY>>16;
    right=bb.maxX>>16;
    bottom=bb.maxY>>16;
  }
  @Override
  protected final Path buildMesh()
  {
    motion.buildMesh(mesh);
    return mesh;
  }
  @Override
  public final void render()
  {
    if(motion.isOnScreen())
      GameActivity.queueDraw(motion,2);
  }
  @Override
  public final PoolableNode createNode()
  {
    return new Tower();
  }
  @Override
  public final PoolableNode copy()
  {
    return obtainWith(prototype,this);
  }
  /** True once build has run: phase 1 (standing) or 2 (dying), not while only previewed. */
  public final boolean isBuilt()
  {
    return phase==1||phase==2;
  }
  @Override
  public final void onWaveStart()
  {
    wavesSeen++;
  }
}
