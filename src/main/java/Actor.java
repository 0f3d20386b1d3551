/**
 * Game object kept in a doubly linked list through previous and next, in which only entries with
 * active set count as neighbours. The position is a packed long read through Main.xOf and
 * Main.yOf, and the screen coordinates are derived from it and from elevation. moveTo stores the
 * new position, re-sorts an active actor by getSortKey against its active neighbours and reports
 * the move to Main. A negative slotIndex points into Main.slotActors, forming chains that
 * resolveSlot, getSlotOwner and the tile walk in collidesAt follow. Type 10 subtypes select what
 * act does, and update removes an actor once it outlives an age limit.
 */
public class Actor {
    public boolean active;
    public boolean collidable;
    /**
     * Inactive entries stay linked here; findActivePrev and findActiveNext step over them.
     */
    public Actor previous;
    public Actor next;
    public int priority;
    public long position;
    public byte flags;
    /**
     * Zero or more is a slot itself; a negative value n refers to Main.slotActors[-(n+1)], so -1
     * means index 0.
     */
    public byte slotIndex;
    public static int counter = 0;
    public boolean inRange;
    public int elevation;
    public int cellX;
    public int cellY;
    public int screenX;
    public int screenY;
    public byte type;
    public byte subtype;
    /**
     * Game time at construction; update and Projectile measure age from it.
     */
    public int createdAt;
    public int tickCount;
    public int lastTickTime;
    public int spriteOffset;
    public int consumed;

	/**
	 * Recurses once per inactive entry passed, returning null at the list end.
	 */
	public final Actor findActivePrev() {
		if (previous == null) return null;
		if (previous.active) return previous;
		return previous.findActivePrev();
	}

	public final Actor findActiveNext() {
		if (next == null) return null;
		if (next.active) return next;
		return next.findActiveNext();
	}

	public final void setPosition(long pos) {
		moveTo(pos);
		Main.registerActor((Actor) this);
	}

	/**
	 * An unchanged position returns before anything else runs, so Main gets no notification. An
	 * inactive actor still gets new screen coordinates but is neither re-sorted nor reported.
	 */
	public final void moveTo(long newPos) {
		if (position == newPos) return;
		long oldPos = position;
		position = newPos;
		updateScreenPosition();
		if (!active) return;
		Actor self = this;
		Actor prev = findActivePrev();
		Actor nextActive = self.findActiveNext();
		int key = self.getSortKey();
		// re-sort in the active list when the new key breaks the order
		if ((nextActive != null && nextActive.getSortKey() < key) || (prev != null && prev.getSortKey() > key)) {
			Main.unlinkActor((Actor) self);
			Main.insertActorBetween((Actor) self, (Actor) prev, (Actor) nextActive);
		}
		Main.onActorMoved((Actor) this, (long) oldPos);
	}

	/**
	 * Scales world units by 12/65536, so worldX 65536 gives screenX 12. Each unit of elevation
	 * lifts the point by 16 world units before scaling.
	 */
	public final void updateScreenPosition() {
		int worldX = Main.xOf(position);
		int worldY = Main.yOf(position) - (elevation << 4);
		screenX = worldX * 12 >> 16;
		screenY = worldY * 12 >> 16;
	}

	/**
	 * Follows negative indices through slotActors until it reaches a non-negative slot.
	 */
	public final byte resolveSlot() {
		if (slotIndex < 0) return Main.slotActors[-(slotIndex + 1)].resolveSlot();
		return slotIndex;
	}

	public final Actor getSlotOwner() {
		if (slotIndex >= 0) return null;
		return Main.slotActors[-(slotIndex + 1)];
	}

	public final void remove() {
		Main.removeActor((Actor) this);
	}

	/**
	 * Either side may be null, as at the ends of the list.
	 */
	public static final void link(Actor prev, Actor nextActor) {
		if (prev != null) prev.next = nextActor;
		if (nextActor != null) nextActor.previous = prev;
	}

	public final void updateInRange() {
		inRange = Main.isWithinRange((long) position, (int) elevation, (int) 131072, (int) 229376);
	}

	// checks the 3x3 tiles around pos for an overlapping actor this one can hit
	public final boolean collidesAt(long pos) {
		int worldX = Main.xOf(pos);
		if (worldX < 0) worldX -= 65536;
		int tileX = worldX >> 16;
		int worldY = Main.yOf(pos);
		if (worldY < 0) worldY -= 65536;
		int tileY = worldY >> 16;
		int minRow = tileY - 1;
		int maxRow = tileY + 1;
		int minCol = tileX - 1;
		int maxCol = tileX + 1;
		for (int row = minRow; row <= maxRow; row++) {
			for (int col = minCol; col <= maxCol; col++) {
				Actor cur = Main.actorsAtTile(col, row);
				// Each tile's actors form a chain that getSlotOwner walks until it returns null.
				while (cur != null) {
					if (cur != this && cur.isCreep()) {
						boolean hit = false;
						if (cur.active) {
							int dx = Main.xOf(cur.position) - Main.xOf(pos);
							if (dx < 0) dx = -dx;
							// + binds before >>, so the test is dx < (w1 + w2) / 2; two
							// projectiles give (12288 + 12288) >> 1 = 12288.
							hit = dx < this.getCollisionWidth() + cur.getCollisionWidth() >> 1;
							if (hit) hit = Main.absFixed(Main.yOf(cur.position) - Main.yOf(pos)) < this.getCollisionHeight() + cur.getCollisionHeight() >> 1;
						}
						// canTarget runs only after both overlap tests pass, and Projectile's
						// override applies its hit effects inside this call.
						if (hit) hit = this.canTarget(cur);
						if (hit) return true;
					}
					cur = cur.getSlotOwner();
				}
			}
		}
		return false;
	}

	/**
	 * Unit widths come from attribute 0 in sixteenths of a tile, so a value of 6 gives 24576.
	 */
	public final int getCollisionWidth() {
		if (this instanceof Projectile) return 12288;
		if (this instanceof Unit) {
			Unit u = (Unit)this;
			return Main.actorAttribute(u.type, u.subtype, (int) 0) << 12;
		}
		return 24576;
	}

	public final int getCollisionHeight() {
		if (this instanceof Projectile) return 12288;
		if (this instanceof Unit) {
			Unit u = (Unit)this;
			return Main.actorAttribute(u.type, u.subtype, (int) 1) << 12;
		}
		return 24576;
	}

	/**
	 * The two discarded random draws mean every construction advances Main's random sequence.
	 */
	public Actor(byte nType, byte nSubtype) {
		this.type = nType;
		this.subtype = nSubtype;
		this.createdAt = Main.gameTime;
		Main.randomInt(Integer.MAX_VALUE);
		Main.randomInt(Integer.MAX_VALUE);
		this.tickCount = 0;
		this.lastTickTime = Main.gameTime;
	}

	/**
	 * Returns null outside the map; otherwise makes a type 10 actor and registers it through
	 * setPosition.
	 */
	public static Actor create(byte subtype, long position, int atElevation) {
		if (!Main.isInsideMap((long) position)) return null;
		Actor a = new Actor((byte) 10, (byte) subtype);
		a.elevation = atElevation;
		a.setPosition((long) position);
		return a;
	}

	public void onSpawned() {};

	public void act() {
		if (type == 10) {
			if (Main.eventsDisabled) return;
			if (Main.eventsSuspended) return;
			if (subtype == 5) {
				Main.setSwitch(cellX, cellY, true);
			} else if (subtype == 6) {
				Main.setSwitch(cellX, cellY, false);
			} else if (subtype == 11 || subtype == 13) {
				Main.runTrigger(this);
			} else if (subtype == 12 || subtype == 14) {
				Main.runReverseTrigger(this);
			} else if (subtype == 1) {
				Main.nextState = 74;
				Main.stateChangePending = true;
				Main.applyStateChange();
			} else if (subtype == 16) {
				byte tile = Main.tileAt(cellX, cellY);
				if (Main.isSpawnTile(tile)) {
					Main.putTile(cellX, cellY, (byte) (spriteOffset + 23), true);
					// Once a projectile marks this actor consumed, the tile is still replaced but
					// no unit is created.
					if (consumed != 1) {
						Unit.createAt(Main.isVariantTile((byte) spriteOffset) ? (byte) 3 : 4, cellX, cellY, cellX, cellY);
					}
				}
			} else if (subtype == 17) {
				if (Main.objectAt(cellX, cellY) == null) {
					Main.spawnObjectAt(cellX, cellY);
				}
			}
		}
	}

	public static final void buildAt(int cellX, int cellY) {
		// Points are the tile's data plus 39, awarded before the tile is cleared to 0.
		Main.addPoints(Main.tileData(cellX, cellY) + 39);
		Main.setTile(cellX, cellY, (byte) 0);
		Main.refreshTile(cellX, cellY);
	}

	public void updateOrder() {};

	public void update() {
		this.updateInRange();
		// Zero means no age limit; for subtype 12 the limit grows by 80/60, so 600 becomes 800.
		int timeout = Main.actorAttribute(this.type, this.subtype, (int) 0);
		if (this.subtype == 12) {
			timeout = timeout * 80 / 60;
		}
		if (timeout == 0) return;
		int age = Main.gameTime - this.createdAt;
		if (age > timeout) this.remove();
	}

	/**
	 * Any type 9 actor must be a Unit, because it is cast without a check.
	 */
	public final int getUpgradeCost() {
		if (type == 9) {
			Unit u = (Unit)this;
			if (u.isTeamMember()) return 50;
			if (u.subtype != 7 && u.subtype != 6) return 70;
			return 80;
		}
		return 0;
	}

	// draw order key; some markers are forced to the front or the back
	public final int getSortKey() {
		if (this.type == 10) {
			if (this.subtype == 0) return Integer.MAX_VALUE;
			if (this.subtype == 18) return Integer.MIN_VALUE;
		} else if (this.type == 9 && this.subtype == 7) {
			return Integer.MIN_VALUE;
		}
		// Other actors sort by the low 32 bits of the packed position.
		return (int) this.position;
	}

	public final boolean isSolid() {
		if (this.type == 10) {
			if (this.subtype == 0 || this.subtype == 3 || this.subtype == 4 || this.subtype == 9 || this.subtype == 10 || this.subtype == 15 || this.subtype == 18 || this.subtype == 19) {
				return true;
			}
		}
		return false;
    }

	public void onEvent(int arg0, int arg1) {};

	public void onLayout(int arg0, int arg1) {};

	public boolean canTarget(Actor a) {
		return false;
	}

	/**
	 * collidesAt considers only actors for which this returns true.
	 */
	public boolean isCreep() {
		if (this.subtype == 16) {
			return true;
		}
		return false;
	}

	/**
	 * Counts at most one tick per call: with interval 100, lastTickTime 0 and gameTime 350,
	 * tickCount rises by one and lastTickTime becomes 350.
	 */
	public final int advanceTicks(int interval) {
		int now = Main.gameTime;
		if (now - lastTickTime >= interval) {
			lastTickTime = now;
			tickCount++;
		}
		return tickCount;
	}

	public boolean canMove() {
		return false;
	}

	public void kill(boolean arg0) {
		remove();
	}

	public boolean isTargetable() {
		if (this.type == 10) {
			if (this.subtype == 17) return true;
			if (this.subtype == 16) return true;
			return false;
		}
		return true;
	}

	public final void updateHeight() {
		byte tile = Main.tileAt(cellX, cellY);
		// The low 16 bits are the offset within the tile row.
		int worldY = Main.yOf(position) & 65535;
		elevation = Main.surfaceHeight(cellX, cellY, tile, worldY);
		updateScreenPosition();
	}

	public int getSize() {
		return 48;
	}

	public int getLayer() {
		return 0;
	}

	/**
	 * Picks Main's destroy routine by runtime class.
	 */
	public final void destroy() {
		if (this instanceof Projectile) {
			Main.destroyProjectile((Projectile) this);
		} else if (this instanceof Unit) {
			Main.destroyUnit((Unit) this);
		} else {
			Main.destroyActor(this);
		}
	}
}
