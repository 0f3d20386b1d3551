/**
 * Shot fired by a Unit, living as a type 10 subtype 2 actor. spawn limits live shots to five
 * through the static activeCount, turns shots that start outside the map, against a close blocking
 * unit or below a tall tile into a subtype 4 actor, and adjusts a team member's aim. Each update
 * moves the shot by range along angle. On a blocked tile it breaks the tile or hits a wall, steps
 * back and explodes, becoming a subtype 3 actor that is removed after its attribute time. Hits on
 * actors go through the inherited collidesAt, which calls canTarget, where the hit effects happen.
 */
public final class Projectile extends Actor {
	/**
	 * Shared across all shots: spawn increments it and refuses at 5, and act decrements it.
	 */
	public static int activeCount = 0;
	public Unit source;
	public int angle;
	public int range;
	public boolean exploded;
	public int delta;
	public int attack;
	public static int lastShotTime;
	public int startScreenX;
	public int startScreenY;
	public boolean homing;

	private Projectile(Unit source, int angle, int range, boolean homing) {
		super((byte) 10, (byte) 2);
		this.collidable = false;
		this.source = source;
		this.angle = angle;
		this.range = range;
		this.exploded = false;
		this.homing = homing;
	}

	public static Projectile spawn(Unit shooter, long pos, int angle, int range, boolean homing, boolean aim) {
		if (activeCount >= 5) return null;
		// Shots fly 1843 above the shooter.
		int elevation = shooter.elevation + 1843;
		if (!Main.isInsideMap((long) pos)) {
			Actor.create((byte)4, pos, elevation);
			return null;
		}
		// Checks the cell one step in the shooter's facing direction; a unit there within 49152 of
		// the shooter stops the shot at the muzzle.
		Unit unit = (Unit) Main.findActor(shooter.cellX + Main.dirX(shooter.direction), shooter.cellY + Main.dirY(shooter.direction), 9, 6, -1, null, shooter.elevation);
		if (unit != null && Main.closeEnough(shooter.position, unit.position, 49152)) {
			Actor.create((byte)4, pos, elevation);
			Unit.alertNearby(pos, 294912, false);
			return null;
		}
		int x = Main.xOf(pos);
		int y = Main.yOf(pos);
		byte tile = Main.tileAt(x < 0 ? x - 65536 >> 16 : x >> 16, y < 0 ? y - 65536 >> 16 : y >> 16);
		if (!Main.isWallTile(tile) && !Main.isRampTile(tile)) {
			// Only non-wall, non-ramp tiles taller than the shot's elevation level block it here.
			if (Main.elevationLevel((int) elevation) < Main.tileHeight(tile, (boolean) false)) {
				Actor.create((byte)4, pos, elevation);
				Unit.alertNearby(pos, 294912, false);
				return null;
			}
		}
		if (shooter.isTeamMember()) {
			Actor b = Unit.findGuardAhead(shooter);
			if (b != null) {
				angle = Main.angleOf(Main.vectorBetween((long) b.position, (long) pos));
			} else if (aim) {
				if (shooter.direction == 1 || shooter.direction == 4) {
					angle -= 4;
				}
				// spread shots fired in quick succession
				if (Main.gameTime - lastShotTime < 1000) {
					// Adds randomInt(17) - 8, then wraps into 0..359: angle 3 with an offset of -8
					// gives -5, and (360 - 5) % 360 = 355.
					angle += Main.randomInt(17) - 8;
					angle = (360 + angle) % 360;
				}
			}
		}
		Projectile p = new Projectile(shooter, angle, range, homing);
		p.setPosition((long) pos);
		// Elevation is set after setPosition, so the screen position is computed again before the
		// start point is saved.
		p.elevation = shooter.elevation + 1843;
		p.updateScreenPosition();
		p.startScreenX = p.screenX;
		p.startScreenY = p.screenY;
		Main.playSound((int) 10);
		activeCount++;
		// Only team members record the time, and only they read it for spread.
		if (shooter.isTeamMember()) lastShotTime = p.createdAt;
		return p;
	}

	public final void onEvent(int arg0, int arg1) {};

	public final void act() {
		activeCount--;
	}

	/**
	 * Zeroing range stops further movement, and resetting createdAt makes the subtype 3 age limit
	 * count from the explosion; elevation -1 keeps the current height.
	 */
	private void explode(long pos, int delta, int attack, int elevation) {
		this.range = 0;
		this.createdAt = Main.gameTime;
		this.type = (byte)10;
		this.subtype = (byte)3;
		this.exploded = true;
		this.delta = delta;
		this.attack = attack;
		Main.moveActor(this, Main.xOf(pos), Main.yOf(pos), true);
		if (elevation != -1) {
			this.elevation = elevation;
			this.updateScreenPosition();
		}
		Unit.alertNearby(this.position, 294912, false);
	}

	public final void update() {
		long pos = Main.offsetPosition((long) this.position, (int) this.angle, (int) this.range);
		int worldX = Main.xOf(pos);
		int worldY = Main.yOf(pos);
		if (!this.exploded) {
			int tileX = worldX < 0 ? worldX - 65536 >> 16 : worldX >> 16;
			int tileY = worldY < 0 ? worldY - 65536 >> 16 : worldY >> 16;
			byte tile = Main.tileAt((int) tileX, (int) tileY);
			byte slot = this.resolveSlot();
			// On a ramp slot, shots heading roughly up or down the screen (angles 21-159 or
			// 201-339) follow the ground height plus 1843.
			if (Main.isRampTile(slot)) {
				this.angle = this.angle % 360;
				if ((this.angle > 200 && this.angle < 340) || (this.angle > 20 && this.angle < 160)) {
					if (!Main.isRampTile(tile)) {
						this.elevation = Main.surfaceHeight((int) tileX, (int) tileY, tile, (int) worldY) + 1843;
					} else {
						this.updateHeight();
						this.elevation += 1843;
					}
				}
			}
			if (Main.isBlocked(tile, (int) tileX, (int) tileY, (int) worldX, (int) worldY, (int) this.elevation)) {
				if (Main.isLinkedTile(tile)) tile = Main.linkedTile(-Main.tileData(tileX, tileY));
				// A breakable tile breaks only when the shot is within 2048 of 2048 below the
				// tile's top.
				if (Main.isBreakableTile(tile) && !heightsDiffer(this.elevation, Main.levelToElevation(Main.tileHeight(tile, (boolean) false)) - 2048)) {
					Actor.create((byte)0, this.position, this.elevation);
					Main.breakTile((int) tileX, (int) tileY, (boolean) true);
					Unit.alertUnitsAt((int) tileX, (int) tileY, 344064);
				} else if (Main.isWallTile(tile)) {
					if (this.angle > 200 && this.angle < 340) {
						Main.hitWall((long) this.position, (int) this.elevation, (int) tileX, (int) tileY, (byte) tile);
						Unit.alertUnitsAt((int) tileX, tileY + 1, 344064);
					}
				}
				// step back along the flight path until the position is free, at most back to
				// where this tick's flight began
				long pos2 = pos;
				// Six back-steps of a sixth of the step: range 600 gives 100 per step, six steps
				// back 600.
				this.range /= 6;
				int x;
				int y;
				int back = 0;
				do {
					pos2 = Main.offsetPosition((long) pos2, (int) ((this.angle + 180) % 360), (int) this.range);
					x = Main.xOf(pos2);
					y = Main.yOf(pos2);
					tileX = x < 0 ? x - 65536 >> 16 : x >> 16;
					tileY = y < 0 ? y - 65536 >> 16 : y >> 16;
				} while (++back < 6 && Main.isBlocked(Main.tileAt(tileX, tileY), tileX, tileY, x, y, this.elevation));
				this.explode(pos2, -1, -1, -1);
				return;
			}
			// While collidesAt reports a hit, the shot stays put this tick; canTarget may already
			// have exploded it.
			if (this.collidesAt((long) pos)) return;
			Main.moveActor((Actor) this, (int) worldX, (int) worldY, (boolean) true);
		}
        if (!this.active) return;
        this.updateInRange();
		if (this.homing) {
			// Homing shots vanish once they leave range.
			if (!this.inRange) {
				this.remove();
			}
		}
		if (this.exploded) {
			int age = Main.gameTime - this.createdAt;
			if (age > Main.actorAttribute(this.type, this.subtype, (int) 0) && this.active) {
				this.remove();
			}
		}
	}

	/**
	 * Returning true makes collidesAt report a hit; false ignores the target, even after a side
	 * effect such as the explosion for subtype 6 units.
	 */
	public final boolean canTarget(Actor a) {
		if (a instanceof Projectile) return false;
		if (a == source) return false;
		if (heightsDiffer(elevation, a.elevation) && !Main.isRampTile(a.resolveSlot())) return false;
		if (a instanceof Unit) {
			Unit u = (Unit) a;
			if (u.subtype == 7 || u.subtype == 5) return false;
			if (u.isGuard()) {
				// Guards ignore shots from other guards; otherwise the shot explodes with delta 26
				// for subtype 3, else 28, and the guard is killed.
				if (source.isGuard()) return false;
				int attack = u.computeFrame(16, 4, Main.directionFacing(u.direction));
				explode(u.position, u.subtype == 3 ? 26 : 28, attack, -1);
				u.kill(false);
			} else if (u.isTeamMember()) {
				if (source.isTeamMember()) return false;
				// Team members are hit only while in order 1 or 16, and never by a team member's
				// shot.
				if (u.order != 1 && u.order != 16) return false;
				source.setTarget(u);
				if (u.order != 17) {
					Actor.create((byte)0, u.position, u.elevation);
					Main.registerHit();
					u.setState((byte)16);
					u.lastDirection = (int)Main.currentHeading;
				}
				explode(u.position, -1, -1, -1);
        	} else if (u.subtype == 6) {
				explode(u.position, -1, -1, -1);
				return false;
			}
		} else if (a.subtype == 16) {
			// Consumed is the flag Actor.act checks before creating a unit, so each such actor is
			// converted once, and only after 500 units of game time.
			if (a.consumed != 1 && Main.gameTime - a.createdAt > 500) {
				Actor.create((byte)0, a.position, a.elevation);
				byte spr = Main.isVariantTile(Main.tileAt(a.cellX, a.cellY)) ? 3 : (byte)4;
				Actor ship = Actor.create((byte)15, a.position, a.elevation);
				ship.spriteOffset = spr;
				a.consumed = 1;
				explode(a.position, -1, -1, -1);
			}
			return false;
		}
		return true;
	}

	private static boolean heightsDiffer(int a, int b) {
		// A difference of 2048 or more counts as different; 1843 does not.
		return Main.absFixed(a - b) >= 2048;
	}

	public final boolean isCreep() {
		// Only unexploded shots are candidates in other actors' collidesAt.
		if (!this.exploded) {
			return true;
		}
		return false;
	}
}
