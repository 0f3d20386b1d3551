/*
 * Runs a small tile game on MIDP, with all of its state kept in static fields. A level text is
 * parsed into flat terrain, floor and data arrays. Actors go into 128 slots and are linked twice:
 * into one list sorted by getSortKey, and into per-cell chains stored as negative bytes inside the
 * terrain array. A 50 ms thread calls tick, which either pages the intro text or advances the
 * clock, moves the player from the held keys and updates every active actor; it then repaints.
 * Positions are packed longs of world units, 65536 to a cell, and cells are 12 px on screen.
 * loadLevel must run before tick or paint read the map.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * The game's core: the map, the actor lists, the rules the actors call, the loop and the screen.
 * Everything is static so that tests can drive it without a running emulator; only the canvas
 * and the thread belong to the MIDlet instance. There is no art: cells and actors are coloured
 * boxes and text is drawn one char at a time.
 */
public class Main extends MIDlet implements Runnable {
	// ---- numbers, random and time ----
	private static Random rng = new Random(1L);
	/**
	 * Counts the ticks in which the clock ran; gameTime gains 50 on each of them, so it is in
	 * milliseconds.
	 */
	public static long ticks;
	public static int gameTime;
	public static int frameBits;

	// ---- the map ----
	public static int mapW;
	public static int mapH;
	/**
	 * One byte per cell, row-major at y * mapW + x. A non-negative byte is a terrain code. A
	 * negative byte -(i + 1) links to slotActors[i], the first actor on the cell; that actor's
	 * slotIndex holds the next link or, at the chain's end, the terrain code it covers.
	 */
	private static byte[] terrain = new byte[0];
	private static byte[] floor = new byte[0];
	/**
	 * Per-cell ints that only "D" level lines set; every other cell stays 0.
	 */
	private static int[] data = new int[0];
	/** Heights in levels of the terrain codes 0..32. */
	private static final byte[] HEIGHTS = {0, 1, 2, 3, 0, 1, 2, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1};

	// ---- actors ----
	public static Actor[] slotActors = new Actor[128];
	/**
	 * Front of the actor list, kept in ascending getSortKey order; processUnit and paintGame walk
	 * it from here.
	 */
	private static Actor head;
	/** Units: width, height (4096ths), speed, starting order, animation interval (ms). */
	private static final short[][] UNIT_STATS = {
		{6, 6, 150, 1, 200}, {6, 6, 150, 1, 200}, {6, 6, 150, 1, 200},
		{6, 6, 150, 41, 200}, {6, 6, 200, 41, 200},
		{6, 6, 0, 0, 200}, {12, 12, 0, 0, 200}, {16, 16, 0, 0, 200}, {6, 6, 0, 0, 200}};
	/** Lifetimes (ms) of type 10 actors by subtype; 0 never ends. */
	private static final short[] LIFETIMES = {300, 1500, 0, 400, 300, 3000, 4000, 0, 0, 0, 0,
		3000, 3000, 4000, 4000, 0, 5000, 6000, 0, 0, 0, 300};

	// ---- game state ----
	public static Unit player;
	/**
	 * Team members indexed by unit subtype 0..2; clearSelection picks the next player from here.
	 */
	public static Unit[] slots = new Unit[3];
	/**
	 * Set by the number keys to 0..9 and reset to 0 by loadLevel.
	 */
	private static int tool;
	public static int score;
	public static int hits;
	/**
	 * applyStateChange copies nextState into state; state 74 stops the clock and shows "MISSION
	 * FAILED".
	 */
	public static int state;
	public static int nextState;
	public static boolean stateChangePending;
	public static boolean roundOver;
	public static boolean stalled;
	public static boolean eventsDisabled;
	public static boolean eventsSuspended;
	/**
	 * -1 means no alarm; each running tick sets alarmLevel to 1 while this is 0 or more.
	 */
	public static int lastAlarm = -1;
	public static int alarmLevel;
	public static int currentHeading;
	public static int lastDx;
	public static int lastDy;
	public static int lastSpawnTick;
	/** Held keys and keys pressed since the last tick: 1 up, 2 right, 4 down, 8 left, 16 fire. */
	public static int keys;
	/**
	 * Cleared at the end of every tick, so a press is seen by one tick only, while keys keeps the
	 * bit until release.
	 */
	public static int pressed;

	// ---- text box and screen ----
	public static TextScroller scroller;
	private static final int BOX_W = 164;
	private static final int BOX_H = 84;
	/**
	 * Non-null only while paintGame runs scroller.draw, so beginTextBox draws nothing at any other
	 * time.
	 */
	private static Graphics gfx;
	private static int boxX;
	private static int boxY;
	private static Screen canvas;
	/**
	 * run loops only while this field still refers to the running thread; pauseApp and destroyApp
	 * null it to end the loop.
	 */
	private Thread thread;

	// ======== numbers ========

	public static long packPos(int x, int y) {
		// x fills the high 32 bits and y the low 32. Masking y keeps a negative y from setting the
		// high half: packPos(1, -1) is 0x00000001FFFFFFFF, and xOf and yOf give back 1 and -1.
		return ((long) x << 32) | (y & 0xFFFFFFFFL);
	}

	public static int xOf(long pos) {
		return (int) (pos >> 32);
	}

	public static int yOf(long pos) {
		return (int) pos;
	}

	public static long addPos(long a, long b) {
		// Adds each half separately, so a carry out of y never reaches x.
		return packPos(xOf(a) + xOf(b), yOf(a) + yOf(b));
	}

	public static int toFixed(int t) {
		// Turns a cell index into the world coordinate of its centre: toFixed(3) = 3 * 65536 +
		// 32768 = 229376.
		return (t << 16) + 32768;
	}

	public static long posOf(int tx, int ty) {
		return packPos(toFixed(tx), toFixed(ty));
	}

	public static int scaleOf(int n) {
		// 4096 units to a level: levelToElevation(2) is 8192 and elevationLevel(8191) is 1.
		return n << 12;
	}

	public static int levelToElevation(int level) {
		return level << 12;
	}

	public static int elevationLevel(int elevation) {
		return elevation >> 12;
	}

	private static int tileOf(int w) {
		// Non-negative values are floor division by 65536. Any negative world coordinate gives a
		// negative cell (-1 gives -2), so inBounds rejects points to the left of or above the map.
		return (w < 0 ? w - 65536 : w) >> 16;
	}

	public static int dirX(int d) {
		// Directions are the key bits: 1 up, 2 right, 4 down, 8 left. y grows downwards, so up is
		// -1.
		return d == 2 ? 1 : d == 8 ? -1 : 0;
	}

	public static int dirY(int d) {
		return d == 4 ? 1 : d == 1 ? -1 : 0;
	}

	public static int directionOf(int dx, int dy) {
		if (dx == 0 && dy == 0) return 0;
		// Ties go to the horizontal axis: (3, -3) answers 2 (right).
		if (absFixed(dx) >= absFixed(dy)) return dx > 0 ? 2 : 8;
		return dy > 0 ? 4 : 1;
	}

	public static int turnRight(int d) {
		// Cycles 1 → 2 → 4 → 8 → 1, that is up, right, down, left.
		return d == 8 ? 1 : d << 1;
	}

	public static int turnLeft(int d) {
		return d == 1 ? 8 : d >> 1;
	}

	public static int randomDir() {
		return 1 << randomInt(4);
	}

	public static int dirAngle(int d) {
		// Angles in the screen sense used by angleOf: up (1) is 270.
		return d == 4 ? 90 : d == 8 ? 180 : d == 1 ? 270 : 0;
	}

	public static int directionFacing(int d) {
		// Index 0 up, 1 right, 2 down, 3 left.
		return d == 2 ? 1 : d == 4 ? 2 : d == 8 ? 3 : 0;
	}

	/** The position-packed vector from 'from' to 'to'. */
	public static long vectorBetween(long to, long from) {
		return packPos(xOf(to) - xOf(from), yOf(to) - yOf(from));
	}

	/** Whole degrees 0..359, 0 east and 90 south. */
	public static int angleOf(long v) {
		int x = xOf(v);
		int y = yOf(v);
		if (x == 0 && y == 0) return 0;
		double ax = Math.abs((double) x);
		double ay = Math.abs((double) y);
		// the whole degree in 0..90 whose tangent is nearest ay / ax (CLDC has no atan)
		int a = 0;
		while (a < 90 && Math.tan(Math.toRadians(a + 0.5)) * ax < ay) a++;
		// Reflects the first-quadrant angle: (-100, -100) gives 45, then 135, then 225, which lies
		// between west and north.
		if (x < 0) a = 180 - a;
		if (y < 0) a = 360 - a;
		// Turns 360 (a = 0 with y < 0) back into 0.
		return a % 360;
	}

	public static long offsetPosition(long pos, int angle, int dist) {
		// Maps negative angles into 0..359: -90 becomes 270.
		double r = Math.toRadians((angle % 360 + 360) % 360);
		// floor(v + 0.5) rounds half up. Angle 90 at distance 100 moves (0, +100), because the
		// cosine's tiny residue rounds away.
		return packPos(xOf(pos) + (int) Math.floor(dist * Math.cos(r) + 0.5), yOf(pos) + (int) Math.floor(dist * Math.sin(r) + 0.5));
	}

	public static boolean closeEnough(long a, long b, int r) {
		return nearBy(xOf(a), yOf(a), xOf(b), yOf(b), r);
	}

	public static boolean nearBy(int x1, int y1, int x2, int y2, int r) {
		long dx = x1 - x2;
		long dy = y1 - y2;
		// Works in longs because world distances square past int: a one-cell dx of 65536 squares
		// to 2^32.
		return dx * dx + dy * dy <= (long) r * r;
	}

	public static int absFixed(int v) {
		return v < 0 ? -v : v;
	}

	public static int max(int a, int b) {
		return a > b ? a : b;
	}

	public static int randomInt(int n) {
		// rng is seeded with 1 here and again by loadLevel, so every load of a level replays the
		// same sequence.
		return rng.nextInt(n);
	}

	public static boolean coinFlip() {
		return randomInt(2) == 0;
	}

	// ======== the map ========

	public static boolean inBounds(int x, int y) {
		return x >= 0 && y >= 0 && x < mapW && y < mapH;
	}

	public static boolean isInsideMap(long pos) {
		// True when the point's cell is on the map; isSolidAt checks bounds only.
		return isSolidAt(xOf(pos), yOf(pos));
	}

	public static boolean isSolidAt(int wx, int wy) {
		return inBounds(tileOf(wx), tileOf(wy));
	}

	/** The terrain byte, looked up under the actors standing on the cell; 3 outside the map. */
	public static byte tileAt(int x, int y) {
		// Off the map answers 3, a code isWallTile treats as a wall.
		if (!inBounds(x, y)) return 3;
		byte v = terrain[y * mapW + x];
		// A negative byte is a chain link, so the code comes from the first actor on the cell
		// through resolveSlot.
		return v < 0 ? slotActors[-(v + 1)].resolveSlot() : v;
	}

	public static byte floorAt(int x, int y) {
		return inBounds(x, y) ? floor[y * mapW + x] : 0;
	}

	public static int tileData(int x, int y) {
		return inBounds(x, y) ? data[y * mapW + x] : 0;
	}

	public static int tileHeight(int tile, boolean flag) {
		// flag is not read; codes outside 0..21 answer height 0.
		return tile >= 0 && tile < HEIGHTS.length ? HEIGHTS[tile] : 0;
	}

	public static boolean isWallTile(byte t) {
		return t == 2 || t == 3;
	}

	public static boolean isRampTile(byte t) {
		return t == 4;
	}

	public static boolean isBreakableTile(byte t) {
		return t == 5;
	}

	public static boolean isLinkedTile(byte t) {
		return t == 7;
	}

	public static byte linkedTile(int n) {
		return (byte) n;
	}

	public static boolean isSpawnTile(byte t) {
		return t == 8 || t == 9;
	}

	public static boolean isVariantTile(byte t) {
		return t == 9;
	}

	public static boolean isBuildable(byte t) {
		return t >= 18 && t <= 21;
	}

	public static boolean isRaised(byte t) {
		return t == 20 || t == 21;
	}

	public static boolean isPassable(byte f) {
		return f >= 13 && f <= 17;
	}

	public static boolean isDoor(byte f) {
		return f == 22;
	}

	public static boolean isTriggerFloor(byte f) {
		return f == 23;
	}

	public static boolean isMarsh(byte f) {
		return f == 24;
	}

	/** offY is the low 16 bits of world y. */
	public static int surfaceHeight(int tx, int ty, byte tile, int offY) {
		// A ramp slopes across the cell with offY. offY 0 gives 4096 (one level), 32768 (the
		// centre) gives 2048, and values near 65536 give nearly 0.
		if (isRampTile(tile)) return (65536 - offY) * 4096 >> 16;
		if (isBuildable(tile)) {
			// On buildable codes a subtype-7 unit on the cell decides the height when its order is
			// non-zero. Order 10 scales liftHeight by 256, so 16 is one level (4096).
			Unit platform = (Unit) findActor(tx, ty, 9, 7, -1, null, -1);
			if (platform != null && platform.order != 0) {
				return platform.order == 10 ? platform.liftHeight * 256 : platform.elevation;
			}
		}
		return levelToElevation(tileHeight(tile, false));
	}

	/** Shots and sight: outside the map, or the surface there is above elev. */
	public static boolean isBlocked(byte tile, int tx, int ty, int wx, int wy, int elev) {
		// wy & 65535 is the point's offset inside its cell, as surfaceHeight expects.
		return !inBounds(tx, ty) || surfaceHeight(tx, ty, tile, wy & 65535) > elev;
	}

	/** Walking: outside the map, or the surface there differs from elev by more than 2048. */
	public static boolean isBlockedFor(Unit unit, int tx, int ty, int wx, int wy, int elev, boolean a, boolean b) {
		// Reads the code through tileAt. A step of up to 2048 (half a level) is accepted, so a
		// ramp centre (2048) joins both level 0 and level 1.
		return !inBounds(tx, ty) || absFixed(surfaceHeight(tx, ty, tileAt(tx, ty), wy & 65535) - elev) > 2048;
	}

	public static boolean isDirectionBlocked(Unit unit, int d) {
		int x = unit.cellX + dirX(d);
		int y = unit.cellY + dirY(d);
		// Tests the neighbouring cell at its centre against the unit's own elevation.
		return isBlockedFor(unit, x, y, toFixed(x), toFixed(y), unit.elevation, true, false);
	}

	/** Terrain write; under actors the byte at the end of the cell's chain is replaced. */
	public static void putTile(int x, int y, byte b, boolean redraw) {
		if (!inBounds(x, y)) return;
		// With actors on the cell, walks to the actor whose slotIndex is not a link and writes the
		// code there. The chain stays intact and the new code shows once they leave.
		Actor a = actorsAtTile(x, y);
		if (a == null) {
			terrain[y * mapW + x] = b;
		} else {
			while (a.slotIndex < 0) a = a.getSlotOwner();
			a.slotIndex = b;
		}
		requestRepaint(redraw);
	}

	public static void breakTile(int x, int y, boolean redraw) {
		putTile(x, y, (byte) 0, redraw);
		playSound(9);
	}

	public static void setSwitch(int x, int y, boolean on) {
		putTile(x, y, (byte) (on ? 6 : 0), true);
	}

	/** Floor write. */
	public static void setTile(int x, int y, byte b) {
		// Writes only in bounds but repaints either way.
		if (inBounds(x, y)) floor[y * mapW + x] = b;
		requestRepaint(true);
	}

	/**
	 * The repaint covers the whole canvas; the cell arguments do not narrow it.
	 */
	public static void refreshTile(int x, int y) {
		requestRepaint(true);
	}

	public static void markTile(int x, int y) {
		requestRepaint(true);
	}

	public static void refreshView() {
		requestRepaint(true);
	}

	public static void updateBoard() {
		requestRepaint(true);
	}

	public static void onMoreIndicatorChanged() {
		requestRepaint(true);
	}

	// ======== actors ========

	public static Actor actorHead() {
		return head;
	}

	public static Actor actorsAtTile(int x, int y) {
		if (!inBounds(x, y)) return null;
		byte v = terrain[y * mapW + x];
		return v < 0 ? slotActors[-(v + 1)] : null;
	}

	private static int indexOf(Actor a) {
		// indexOf(null) finds the first free slot; the search is linear over all 128.
		for (int i = 0; i < 128; i++) {
			if (slotActors[i] == a) return i;
		}
		return -1;
	}

	private static void chainAdd(Actor a, int i, int x, int y) {
		if (!inBounds(x, y)) return;
		int c = y * mapW + x;
		// Pushes at the front: the actor keeps the cell's old byte (a code or an older link) and
		// the cell gets -(i + 1). Slots 0..127 give links -1..-128, exactly the negative byte
		// range.
		a.slotIndex = terrain[c];
		terrain[c] = (byte) -(i + 1);
	}

	private static void chainRemove(Actor a, int i, int x, int y) {
		if (!inBounds(x, y)) return;
		int c = y * mapW + x;
		byte link = (byte) -(i + 1);
		// When a is at the front the cell takes a's saved byte. Otherwise the loop finds the actor
		// whose slotIndex is a's link and splices a out.
		if (terrain[c] == link) {
			terrain[c] = a.slotIndex;
			return;
		}
		Actor cur = actorsAtTile(x, y);
		while (cur != null && cur.slotIndex != link) cur = cur.getSlotOwner();
		if (cur != null) cur.slotIndex = a.slotIndex;
	}

	public static void registerActor(Actor a) {
		// When all 128 slots are taken the actor is not registered.
		int i = indexOf(null);
		if (i < 0) return;
		slotActors[i] = a;
		a.cellX = tileOf(xOf(a.position));
		a.cellY = tileOf(yOf(a.position));
		// Chain and list are filled before active and onSpawned, so onSpawned already finds the
		// actor on its cell and in the list.
		chainAdd(a, i, a.cellX, a.cellY);
		insertActorBetween(a, null, head);
		a.active = true;
		a.onSpawned();
		requestRepaint(true);
	}

	public static void unlinkActor(Actor a) {
		// head moves first when a is at the front; then a's neighbours are joined through
		// Actor.link.
		if (head == a) head = a.next;
		Actor.link(a.previous, a.next);
	}

	/** Puts a back into the list in key order, searching from the two neighbours given. */
	public static void insertActorBetween(Actor a, Actor prev, Actor next) {
		int key = a.getSortKey();
		while (prev != null && prev.getSortKey() > key) prev = prev.previous;
		Actor n = prev == null ? head : prev.next;
		while (n != null && n.getSortKey() < key) {
			prev = n;
			n = n.next;
		}
		Actor.link(prev, a);
		Actor.link(a, n);
		// No smaller key was found before a, so a becomes the front.
		if (prev == null) head = a;
	}

	public static void onActorMoved(Actor a, long oldPos) {
		int x = tileOf(xOf(a.position));
		int y = tileOf(yOf(a.position));
		int oldX = a.cellX;
		int oldY = a.cellY;
		// Chains change only when the cell changes; moves inside a cell return here.
		if (x == oldX && y == oldY) return;
		int i = indexOf(a);
		chainRemove(a, i, oldX, oldY);
		chainAdd(a, i, x, y);
		a.cellX = x;
		a.cellY = y;
		// Units hear onLeave for the old cell and onEvent for the new one only after the chains
		// are updated, so lookups on the new cell already see them.
		if (a instanceof Unit) {
			((Unit) a).onLeave(oldX, oldY);
			a.onEvent(x, y);
		}
	}

	public static void moveActor(Actor a, int x, int y, boolean flag) {
		// flag is not read; x and y are world coordinates packed as they are.
		a.moveTo(packPos(x, y));
	}

	public static void removeActor(Actor a) {
		// The active guard makes repeated calls no-ops. The actor leaves its chain and the list
		// before act and destroy run.
		if (!a.active) return;
		a.active = false;
		chainRemove(a, indexOf(a), a.cellX, a.cellY);
		unlinkActor(a);
		a.act();
		a.destroy();
		requestRepaint(true);
	}

	public static void destroyActor(Actor a) {
		int i = indexOf(a);
		// Freeing the slot lets registerActor's indexOf(null) reuse it.
		if (i >= 0) slotActors[i] = null;
	}

	public static void destroyUnit(Unit u) {
		destroyActor(u);
		for (int i = 0; i < 3; i++) {
			if (slots[i] == u) slots[i] = null;
		}
	}

	public static void destroyProjectile(Projectile p) {
		destroyActor(p);
	}

	/** The first actor on the cell with that type, subtype and layer (-1 any), within 2048 of elev (-1 any). */
	public static Actor findActor(int x, int y, int type, int subtype, int layer, Actor exclude, int elev) {
		// Walks the cell's chain from the front through getSlotOwner.
		for (Actor a = actorsAtTile(x, y); a != null; a = a.getSlotOwner()) {
			if (a.type == type && (subtype == -1 || a.subtype == subtype) && (layer == -1 || a.getLayer() == layer)
					&& a != exclude && (elev == -1 || absFixed(a.elevation - elev) <= 2048)) {
				return a;
			}
		}
		return null;
	}

	public static Unit findUnit(int x, int y, int subtype, int layer, Unit exclude) {
		return (Unit) findActor(x, y, 9, subtype, layer, exclude, -1);
	}

	public static int actorAttribute(int type, int subtype, int i) {
		// Type 9 reads UNIT_STATS[subtype][i]. Every other type ignores i and reads LIFETIMES by
		// subtype, so type 10 subtype 1 gives 1500; subtypes past 21 give 0.
		if (type == 9) return UNIT_STATS[subtype][i];
		return subtype < LIFETIMES.length ? LIFETIMES[subtype] : 0;
	}

	// ======== team, paths and rules ========

	public static boolean isSelected(Unit u) {
		return u == player;
	}

	public static void clearSelection(int subtype) {
		Unit u = slots[subtype];
		slots[subtype] = null;
		// Control passes to the lowest-index member still in slots. When none is left, player
		// stays the cleared unit.
		if (u != player) return;
		for (int i = 0; i < 3; i++) {
			if (slots[i] != null) {
				player = slots[i];
				return;
			}
		}
	}

	public static int selectedTool() {
		return tool;
	}

	public static boolean canAct(Unit u) {
		return u.active && u.order != 0;
	}

	/**
	 * On the 176 px view that paint centres on the player (half a side, 88 px, is 88 * 65536 / 12
	 * world units) widened by rx across and ry down, both points lifted by their elevation as on screen.
	 */
	public static boolean isWithinRange(long pos, int elev, int rx, int ry) {
		if (player == null) return true;
		// 88 * 65536 / 12 = 480597 in integer arithmetic.
		int half = 88 * 65536 / 12;
		return absFixed(xOf(pos) - xOf(player.position)) <= half + rx
				&& absFixed(yOf(pos) - (elev << 4) - yOf(player.position) + (player.elevation << 4)) <= half + ry;
	}

	/**
	 * Breadth-first route of at most 40 cells into unit.waypoints (x << 8 | y), the destination at
	 * index 0. Answers 1 for a route, 2 when already there, 0 for none.
	 */
	public static int findPath(Unit unit, int tx, int ty) {
		int sx = unit.cellX;
		int sy = unit.cellY;
		// Already there answers 2 and leaves waypointIndex as it was.
		if (sx == tx && sy == ty) return 2;
		// Cleared before any search, so a failed search leaves no route behind.
		unit.waypointIndex = -1;
		if (!inBounds(tx, ty) || !inBounds(sx, sy)) return 0;
		// The search arrays cover the whole map and are allocated on every call.
		int n = mapW * mapH;
		int[] from = new int[n];
		int[] depth = new int[n];
		int[] queue = new int[n];
		// -1 marks a cell as unvisited; the start points to itself, which ends the walk back.
		for (int i = 0; i < n; i++) from[i] = -1;
		int start = sy * mapW + sx;
		int goal = ty * mapW + tx;
		from[start] = start;
		int first = 0;
		int last = 0;
		queue[last++] = start;
		while (first < last) {
			int c = queue[first++];
			// Cells at depth 40 are not expanded, so no route is longer than 40 steps.
			if (depth[c] >= 40) continue;
			int cx = c % mapW;
			int cy = c / mapW;
			// Each cell is measured at its centre (offY 32768), so a ramp cell counts as 2048.
			int elev = surfaceHeight(cx, cy, tileAt(cx, cy), 32768);
			for (int d = 1; d <= 8; d <<= 1) {
				int nx = cx + dirX(d);
				int ny = cy + dirY(d);
				if (!inBounds(nx, ny)) continue;
				int ni = ny * mapW + nx;
				// A neighbour is entered when its surface is within 2048 of the current cell's
				// surface.
				if (from[ni] != -1 || isBlockedFor(unit, nx, ny, toFixed(nx), toFixed(ny), elev, true, false)) continue;
				from[ni] = c;
				depth[ni] = depth[c] + 1;
				// The goal is tested when it is found, not when it is dequeued, which saves a
				// level of expansion.
				if (ni == goal) {
					int i = 0;
					// Walks back from the goal, packing x into the high byte and y into the low
					// byte. For a 3-step route waypoints[0] is the goal, [2] is the cell next to
					// the start, and waypointIndex is 2.
					for (int p = goal; p != start; p = from[p]) {
						unit.waypoints[i++] = (short) ((p % mapW) << 8 | p / mapW);
					}
					unit.waypointIndex = i - 1;
					return 1;
				}
				queue[last++] = ni;
			}
		}
		return 0;
	}

	/** Starts a lift platform moving: down from 16 to 0, or up from 0 to 16. */
	public static void applyFlip(boolean down, Unit platform, byte tile) {
		// down starts at 16 with goal 0; up starts at 0 with goal 16.
		platform.liftHeight = down ? 16 : 0;
		platform.liftGoal = 16 - platform.liftHeight;
		platform.repairing = tile == 19 || tile == 21;
		platform.setState((byte) 10);
	}

	private static void orderMovers(Actor a, int order) {
		// Every unit on the actor's cell that canMove gets setState(order).
		for (Actor n = actorsAtTile(a.cellX, a.cellY); n != null; n = n.getSlotOwner()) {
			if (n instanceof Unit && n.canMove()) ((Unit) n).setState((byte) order);
		}
	}

	public static void runTrigger(Actor a) {
		// Subtype 11 orders 4 and any other subtype orders 6; runReverseTrigger gives 5 for
		// subtype 12 and 7 otherwise.
		orderMovers(a, a.subtype == 11 ? 4 : 6);
	}

	public static void runReverseTrigger(Actor a) {
		orderMovers(a, a.subtype == 12 ? 5 : 7);
	}

	public static Unit objectAt(int x, int y) {
		return findUnit(x, y, 6, -1, null);
	}

	public static void spawnObjectAt(int x, int y) {
		Unit.createAt((byte) 6, x, y, x, y);
	}

	public static void applyStateChange() {
		state = nextState;
		stateChangePending = false;
		requestRepaint(true);
	}

	public static void endRound() {
		roundOver = true;
	}

	/** A sentry fires at the first guard that tryPursue accepts. */
	public static void processUnit(Unit u) {
		// Guards are tried in list order; the first one tryPursue accepts ends the loop.
		for (Actor a = head; a != null; a = a.next) {
			if (a instanceof Unit && ((Unit) a).isGuard() && Unit.tryPursue(u, u.position, (Unit) a)) return;
		}
	}

	public static void addPoints(int n) {
		score += n;
		requestRepaint(true);
	}

	public static void registerHit() {
		hits++;
	}

	public static void pulse() {
		playSound(1);
	}

	public static void spawnEffect(int x, int y, int elev) {
		// Places an actor of kind 0 at the cell's centre.
		Actor.create((byte) 0, posOf(x, y), elev);
	}

	public static void hitWall(long pos, int elev, int tx, int ty, byte tile) {
		Actor.create((byte) 4, pos, elev);
		playSound(7);
	}

	/** A short tone whose pitch follows id, while the game is shown. */
	public static void playSound(int id) {
		// Silent until the canvas exists, so loading and tests make no sound.
		if (canvas == null) return;
		try {
			// Note 60 + id % 40, lasting 60 ms at volume 60; a MediaException is swallowed.
			Manager.playTone(60 + id % 40, 60, 60);
		} catch (MediaException e) {
		}
	}

	public static void playUnitSound(int id) {
		playSound(id);
	}

	// ======== text box ========

	public static int boxWidth(long style) {
		// A style packs the box width as x and its height as y.
		return xOf(style);
	}

	public static int boxHeight(long style) {
		return yOf(style);
	}

	public static int charCodeAt(int prev, String text, int idx, int a, int b) {
		// Past the end of the text, prev is returned.
		return idx < text.length() ? text.charAt(idx) : prev;
	}

	/**
	 * Chars from idx that make one line at 6 px a char: up to a '\n' or "{p}", else the last space that
	 * fits in the box width less the text's 4 px margin (textX) on both sides.
	 */
	public static int measureLine(int code, int width, String text, int idx) {
		// With the 164 px box, fit is (164 - 8) / 6 = 26 chars.
		int fit = (width - 2 * 4) / 6;
		int space = -1;
		int i = idx;
		while (i < text.length()) {
			// A '\n' or "{p}" ends the line and is counted in it, so the next line starts after
			// it.
			if (text.charAt(i) == '\n') return i + 1 - idx;
			if (text.startsWith("{p}", i)) return i + 3 - idx;
			// At 26 chars the line breaks after the last space, which stays on this line; with no
			// space it breaks hard at 26.
			if (i - idx >= fit) return max(1, (space >= 0 ? space + 1 : i) - idx);
			if (text.charAt(i) == ' ') space = i;
			i++;
		}
		// Always at least 1, so a caller stepping by the result always advances.
		return max(1, i - idx);
	}

	public static int lineHeight(int code) {
		return 20;
	}

	public static void beginTextBox(long style, int x, int y) {
		if (gfx == null) return;
		gfx.setColor(0x102040);
		gfx.fillRect(x, y, boxWidth(style), boxHeight(style));
		gfx.setColor(0xFFFFFF);
		gfx.drawRect(x, y, boxWidth(style) - 1, boxHeight(style) - 1);
		// Later drawing is in box-local coordinates until endTextBox undoes the shift with the
		// stored origin, so calls must come in pairs.
		gfx.translate(x, y);
		boxX = x;
		boxY = y;
	}

	public static void endTextBox() {
		if (gfx != null) gfx.translate(-boxX, -boxY);
	}

	public static void drawTextLines(Graphics g, int x, int y, String text, int start, short[] lengths, int first, int count, int textY, int textX, int lineHeight) {
		int idx = start;
		for (int i = 0; i < count; i++) {
			// Line i takes lengths[first + i] chars, each line starting where the previous one
			// ended.
			int end = idx + lengths[first + i];
			drawChars(g, text, idx, end, x + textX, y + textY + i * lineHeight);
			idx = end;
		}
	}

	/** Draws text[from..to) one char at a time, 6 px apart, leaving out '\n' and "{p}". */
	private static void drawChars(Graphics g, String text, int from, int to, int x, int y) {
		for (int i = from; i < to && i < text.length(); i++) {
			if (text.startsWith("{p}", i)) {
				// Adds 2, and the loop's i++ makes 3, stepping over the whole "{p}".
				i += 2;
			} else if (text.charAt(i) != '\n') {
				g.drawChar(text.charAt(i), x, y, Graphics.TOP | Graphics.LEFT);
				// Every char advances a fixed 6 px, whatever its glyph width.
				x += 6;
			}
		}
	}

	public static int pressedKey() {
		// Only the direction bits; fire (16) is masked off.
		return pressed & 15;
	}

	public static void onPageTurned() {
		playSound(2);
	}

	public static void requestRepaint(boolean b) {
		if (canvas != null) canvas.repaint();
	}

	// ======== level, loop and start ========

	private static int[] numbers(String line) {
		// Collects signed integers, treating every other char as a separator: " 3 4 -5" gives {3,
		// 4, -5}. A '-' with no digits after it makes parseInt throw.
		int[] out = new int[line.length()];
		int n = 0;
		int i = 0;
		while (i < line.length()) {
			char c = line.charAt(i);
			if (c == '-' || (c >= '0' && c <= '9')) {
				int j = i + 1;
				while (j < line.length() && line.charAt(j) >= '0' && line.charAt(j) <= '9') j++;
				out[n++] = Integer.parseInt(line.substring(i, j));
				i = j;
			} else {
				i++;
			}
		}
		int[] r = new int[n];
		System.arraycopy(out, 0, r, 0, n);
		return r;
	}

	private static String readAll(InputStream in) throws IOException {
		StringBuffer sb = new StringBuffer();
		int c;
		while ((c = in.read()) != -1) sb.append((char) c);
		in.close();
		return sb.toString();
	}

	/**
	 * Reads a level: "W H", H lines of terrain codes, H lines of floor codes, then lines
	 * "U subtype x y [order]" (the first is the player), "A subtype x y [value]" and "D x y value".
	 */
	public static void loadLevel(InputStream in) throws IOException {
		String text = readAll(in);
		Vector lines = new Vector();
		int from = 0;
		// Splits on '\n', trims each line (which drops a '\r' too) and leaves out blank lines, so
		// blank lines never count as map rows.
		for (int i = 0; i <= text.length(); i++) {
			if (i == text.length() || text.charAt(i) == '\n') {
				String line = text.substring(from, i).trim();
				if (line.length() > 0) lines.addElement(line);
				from = i + 1;
			}
		}
		int[] size = numbers((String) lines.elementAt(0));
		mapW = size[0];
		mapH = size[1];
		terrain = new byte[mapW * mapH];
		floor = new byte[mapW * mapH];
		data = new int[mapW * mapH];
		for (int y = 0; y < mapH; y++) {
			int[] t = numbers((String) lines.elementAt(1 + y));
			int[] f = numbers((String) lines.elementAt(1 + mapH + y));
			for (int x = 0; x < mapW; x++) {
				// Each row line needs at least mapW numbers, or the read throws; values are cut to
				// bytes.
				terrain[y * mapW + x] = (byte) t[x];
				floor[y * mapW + x] = (byte) f[x];
			}
		}
		// All actor and game state is rebuilt after the map is in place, so a second load starts
		// fresh; Projectile's counters are reset as well.
		slotActors = new Actor[128];
		head = null;
		slots = new Unit[3];
		player = null;
		rng = new Random(1L);
		ticks = 0;
		gameTime = 0;
		frameBits = 0;
		score = 0;
		hits = 0;
		state = 0;
		nextState = 0;
		stateChangePending = false;
		roundOver = false;
		stalled = false;
		lastAlarm = -1;
		alarmLevel = 0;
		keys = 0;
		pressed = 0;
		tool = 0;
		Projectile.activeCount = 0;
		Projectile.lastShotTime = -1000;
		// Actor lines begin right after the 2 * mapH map rows.
		for (int l = 1 + 2 * mapH; l < lines.size(); l++) {
			String line = (String) lines.elementAt(l);
			// substring(1) drops the kind letter so that only the numbers remain.
			int[] v = numbers(line.substring(1));
			char kind = line.charAt(0);
			if (kind == 'U') {
				Unit u = Unit.createAt((byte) v[0], v[1], v[2], v[1], v[2]);
				if (v.length > 3) u.setState((byte) v[3]);
				// Only the first U line's unit becomes the player and takes slots[subtype]; later
				// U units are not put into slots.
				if (player == null) {
					player = u;
					slots[u.subtype] = u;
				}
			} else if (kind == 'A') {
				// The actor is placed at the cell's centre, at that cell's surface height.
				Actor a = Actor.create((byte) v[0], posOf(v[1], v[2]), surfaceHeight(v[1], v[2], tileAt(v[1], v[2]), 32768));
				if (v.length > 3) a.spriteOffset = v[3];
			} else if (kind == 'D') {
				// "D x y value" stores into row y, column x.
				data[v[1] * mapW + v[0]] = v[2];
			}
		}
		requestRepaint(true);
	}

	/** Loads the shipped level and opens the intro text: what the MIDlet does at its start. */
	public static void startGame() throws IOException {
		loadLevel(Main.class.getResourceAsStream("/level.txt"));
		scroller = new TextScroller();
		// The box style is 164 by 84 px.
		scroller.setStyle(packPos(BOX_W, BOX_H), 4, 2, BOX_H - 10);
		scroller.setText(readAll(Main.class.getResourceAsStream("/intro.txt")));
	}

	/** One game tick (50 ms): the intro text's paging while the clock stands, or the clock, the player's keys and every actor. */
	public static void tick() {
		// While intro text is shown, the clock stands and only paging runs.
		if (TextScroller.text != null) {
			scroller.update();
			// Fire turns to the next page, or clears the text after the last page.
			if ((pressed & 16) != 0) {
				if (TextScroller.hasMore()) scroller.advance();
				else TextScroller.clearText();
				requestRepaint(true);
			}
		} else if (!roundOver && !stalled && state != 74) {
			ticks++;
			gameTime += 50;
			frameBits++;
			if (player != null && player.order == 1) {
				player.pathing = false;
				int d = keys & 15;
				// d & -d keeps the lowest set bit: up plus left (9) becomes up (1). Combined keys
				// resolve in the order up, right, down, left.
				d &= -d;
				// The heading changes only when the move was accepted.
				if (d != 0 && player.moveDirection(d, true, true)) currentHeading = dirAngle(player.direction);
				if ((pressed & 16) != 0) {
					// Fire reads pressed, so holding the key shoots once.
					Projectile.spawn(player, player.getFrontPosition(), dirAngle(player.direction), 28672, false, true);
				}
			}
			// Updates go in slot order, not list order. Units run refreshRange then updateOrder,
			// and other actors run update.
			for (int i = 0; i < 128; i++) {
				Actor a = slotActors[i];
				if (a == null || !a.active) continue;
				if (a instanceof Unit) {
					((Unit) a).refreshRange();
					a.updateOrder();
				} else {
					a.update();
				}
			}
			alarmLevel = lastAlarm >= 0 ? 1 : 0;
		}
		// Cleared on every tick, including paging ticks and ticks while the clock stands.
		pressed = 0;
	}

	protected void startApp() throws MIDletStateChangeException {
		// Only the first start loads the game; a resume reuses the canvas and just starts a new
		// thread.
		if (canvas == null) {
			try {
				startGame();
			} catch (IOException e) {
				// A failed load ends the start as a MIDletStateChangeException.
				throw new MIDletStateChangeException(e.toString());
			}
			canvas = new Screen();
		}
		Display.getDisplay(this).setCurrent(canvas);
		thread = new Thread(this);
		thread.start();
	}

	protected void pauseApp() {
		thread = null;
	}

	protected void destroyApp(boolean unconditional) {
		thread = null;
	}

	public void run() {
		Thread me = Thread.currentThread();
		while (thread == me) {
			tick();
			// Repaints after every tick, whether or not anything changed.
			canvas.repaint();
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				// An interrupt ends the loop for good.
				return;
			}
		}
	}

	/**
	 * Codes not listed are drawn black.
	 */
	private static int terrainColor(byte t) {
		switch (t) {
			case 0: return 0x305030;
			case 1: return 0x7A8A60;
			case 2: return 0x808080;
			case 3: return 0xB0B0B0;
			case 4: return 0x8A6A40;
			case 5: return 0x9A6030;
			case 6: return 0x3050D0;
			case 7: return 0x909050;
			case 8: case 9: return 0x202020;
			case 18: case 19: return 0x3A7090;
			case 20: case 21: return 0x70B0D0;
			default: return 0x000000;
		}
	}

	/**
	 * -1 means no floor mark is drawn.
	 */
	private static int floorColor(byte f) {
		if (isPassable(f)) return 0x60A060;
		switch (f) {
			case 22: return 0xC07020;
			case 23: return 0xFFFF00;
			case 24: return 0x208080;
			case 33: return 0xE0E0E0;
			case 60: return 0x606060;
			case 34: case 35: return 0xFF4040;
			case 38: return 0xFFD000;
			default: return -1;
		}
	}

	/** -1: not drawn (timed markers). */
	private static int actorColor(Actor a) {
		// The player is always white; team subtypes 0..2 turn dark green at order 17.
		if (a.type == 9) {
			if (a == player) return 0xFFFFFF;
			switch (a.subtype) {
				case 0: case 1: case 2: return ((Unit) a).order == 17 ? 0x008000 : 0x00FF00;
				case 3: return 0xFF0000;
				case 4: return 0xFF8000;
				case 6: return 0xA07040;
				case 7: return 0xA0E0FF;
				default: return 0xFF00FF;
			}
		}
		switch (a.subtype) {
			case 0: case 3: return 0xFFA000;
			case 1: return 0xFF00FF;
			case 2: return 0xFFFF80;
			case 4: return 0xC0C0C0;
			case 9: case 10: case 21: return 0xFFE000;
			case 15: return 0x800000;
			default: return -1;
		}
	}

	private static void paintGame(Graphics g, int w, int h) {
		g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));
		g.setColor(0);
		g.fillRect(0, 0, w, h);
		if (player == null) return;
		// The view is centred on the player's screenX and screenY.
		int vx = player.screenX - w / 2;
		int vy = player.screenY - h / 2;
		// Every cell is drawn on each frame, off-screen ones too; tileAt resolves cells that hold
		// actor chains.
		for (int y = 0; y < mapH; y++) {
			for (int x = 0; x < mapW; x++) {
				g.setColor(terrainColor(tileAt(x, y)));
				g.fillRect(x * 12 - vx, y * 12 - vy, 12, 12);
				int f = floorColor(floorAt(x, y));
				if (f >= 0) {
					g.setColor(f);
					// The floor shows as a 6 px square inset 3 px in the 12 px cell.
					g.fillRect(x * 12 - vx + 3, y * 12 - vy + 3, 6, 6);
				}
			}
		}
		// Actors are drawn in list order, so larger sort keys paint on top.
		for (Actor a = head; a != null; a = a.next) {
			int c = actorColor(a);
			if (c < 0) continue;
			// Units are 8 px boxes and other actors 4 px, centred on their screen point.
			int s = a.type == 9 ? 8 : 4;
			g.setColor(c);
			g.fillRect(a.screenX - vx - s / 2, a.screenY - vy - s / 2, s, s);
		}
		int team = 0;
		for (int i = 0; i < 3; i++) {
			if (slots[i] != null) team++;
		}
		// For example "S120 H3 T2": score, hits and the number of team members.
		String status = "S" + score + " H" + hits + " T" + team;
		g.setColor(0xFFFFFF);
		drawChars(g, status, 0, status.length(), 2, 2);
		// State 74 takes priority over stalled, and stalled over roundOver.
		String end = state == 74 ? "MISSION FAILED" : stalled ? "CAUGHT" : roundOver ? "LEVEL COMPLETE" : null;
		if (end != null) {
			// Centred at 6 px a char: "CAUGHT" is 36 px, so on a 176 px screen x is 70.
			int x = (w - end.length() * 6) / 2;
			g.fillRect(x - 3, h / 2 - 9, end.length() * 6 + 6, 18);
			g.setColor(0);
			drawChars(g, end, 0, end.length(), x, h / 2 - 6);
		}
		if (TextScroller.text != null) {
			int x = (w - BOX_W) / 2;
			int y = h - BOX_H - 4;
			// gfx is set only around scroller.draw, giving beginTextBox its target.
			gfx = g;
			scroller.draw(g, x, y);
			gfx = null;
			int mark = scroller.getScrollOffset();
			// -128 means no marker is shown.
			if (mark != -128) {
				g.setColor(0xFFFF00);
				// A small downward triangle at the box's right edge, mark pixels below its top.
				g.fillTriangle(x + BOX_W - 12, y + mark, x + BOX_W - 4, y + mark, x + BOX_W - 8, y + mark + 5);
			}
		}
	}

	/** The game's screen: paints from Main's arrays and passes the keys on. */
	static final class Screen extends Canvas {
		protected void paint(Graphics g) {
			paintGame(g, getWidth(), getHeight());
		}

		private int bit(int keyCode) {
			// Maps the device's game actions to the key bits that tick reads.
			switch (getGameAction(keyCode)) {
				case UP: return 1;
				case RIGHT: return 2;
				case DOWN: return 4;
				case LEFT: return 8;
				case FIRE: return 16;
				default: return 0;
			}
		}

		protected void keyPressed(int keyCode) {
			// Number keys only choose a tool and set no key bits.
			if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
				tool = keyCode - KEY_NUM0;
				return;
			}
			keys |= bit(keyCode);
			pressed |= bit(keyCode);
		}

		protected void keyReleased(int keyCode) {
			// Only the held bit clears; pressed waits for tick to clear it.
			keys &= ~bit(keyCode);
		}
	}
}
