/*
 * Checks the lower-level rules the jobs rely on: tile actor chains and draw-list order, path
 * finding, height tests for walking and shots, the shot limit, stun timing, guard sight, and text
 * paging. Most tests call Main's helpers directly on a map built with load, then tick it where
 * behaviour over time is needed. The sorted helper is the shared invariant check for the draw
 * list.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The rules the jobs rest on: cell chains and draw order, paths, heights, shots, text paging. */
public class RulesTest extends GameCase {
	/**
	 * Walks the draw list from actorHead and returns false if a back-link is broken or a sort key
	 * decreases, so equal keys are allowed.
	 */
	private static boolean sorted() {
		for (Actor a = Main.actorHead(); a != null && a.next != null; a = a.next) {
			if (a.next.previous != a || a.next.getSortKey() < a.getSortKey()) return false;
		}
		return true;
	}

	@Test
	public void cellChainsAndDrawOrderFollowMovesAndRemovals() {
		load("TTTTT\nT.r.T\nT...T\nT...T\nTTTTT", "U 0 1 3\nA 9 2 1\nA 10 2 1\nA 9 3 2\nA 10 1 2");
		Actor first = Main.findActor(2, 1, 10, 9, -1, null, -1);
		Actor second = Main.findActor(2, 1, 10, 10, -1, null, -1);
		Actor low = Main.findActor(3, 2, 10, 9, -1, null, -1);
		assertEquals(1, Main.tileAt(2, 1));
		assertTrue(sorted());
		// A y of 40000 keeps the actor in row 0, as the findActor at (2,0) confirms. This gives it
		// the smallest sort key, so it must become the list head, and its old tile (3,2) must lose
		// its chain.
		low.moveTo(Main.packPos(Main.toFixed(2), 40000));
		assertSame(low, Main.actorHead());
		assertTrue(sorted());
		assertNull(Main.actorsAtTile(3, 2));
		assertSame(low, Main.findActor(2, 0, 10, 9, -1, null, -1));
		low.moveTo(Main.posOf(2, 1));
		// The tile value at (2,1) does not change while actors move in and out of the cell.
		assertEquals(1, Main.tileAt(2, 1));
		second.remove();
		assertNull(Main.findActor(2, 1, 10, 10, -1, null, -1));
		// Passing low as the start makes findActor continue the chain after it and reach first.
		assertSame(first, Main.findActor(2, 1, 10, 9, -1, low, -1));
		assertEquals(2, countFound(2, 1));
		Main.putTile(2, 1, (byte) 5, true);
		// putTile with true sets the tile to 5, and that value stays after every actor has left
		// the cell.
		assertEquals(5, Main.tileAt(2, 1));
		first.remove();
		low.remove();
		assertNull(Main.actorsAtTile(2, 1));
		assertEquals(5, Main.tileAt(2, 1));
		assertTrue(sorted());
	}

	/**
	 * Counts the actors chained on one tile by following getSlotOwner from the chain head.
	 */
	private static int countFound(int x, int y) {
		int n = 0;
		// The chain at (2,1) holds two actors here, first and low, after second has been removed.
		for (Actor a = Main.actorsAtTile(x, y); a != null; a = a.getSlotOwner()) n++;
		return n;
	}

	@Test
	public void findPathRoutesAroundWallsAnswersTwoWhenThereAndZeroWithoutRoute() {
		load("TTTTT\nT...T\nT.#.T\nT...T\nTTTTT", "U 0 3 1\nU 3 1 1 0");
		Unit guard = unitAt(1, 1);
		// Result 1 means a route was stored. Around the wall at (2,2), the route from (1,1) to
		// (3,3) is four steps: waypoints[0] is the goal, packed as x << 8 | y, and waypoints[3],
		// where waypointIndex starts, is the first step, one cell from the start.
		assertEquals(1, Main.findPath(guard, 3, 3));
		assertEquals(3, guard.waypointIndex);
		assertEquals(3 << 8 | 3, guard.waypoints[0]);
		short step = guard.waypoints[3];
		assertEquals(1, Math.abs((step >> 8) - 1) + Math.abs((step & 255) - 1));
		// A goal equal to the guard's own cell answers 2, and a wall cell with no route answers 0
		// and clears waypointIndex to -1.
		assertEquals(2, Main.findPath(guard, 1, 1));
		assertEquals(0, Main.findPath(guard, 2, 2));
		assertEquals(-1, guard.waypointIndex);
	}

	@Test
	public void heightsDecideWalkingAndShots() {
		load("TTTTT\nTrrrT\nT^c.T\nTTTTT", "U 0 3 2");
		Unit p = Main.player;
		// Walking onto the raised cell (3,1) is blocked from elevation 0 and allowed from 4096.
		assertTrue(Main.isBlockedFor(p, 3, 1, Main.toFixed(3), Main.toFixed(1), 0, true, false));
		assertFalse(Main.isBlockedFor(p, 3, 1, Main.toFixed(3), Main.toFixed(1), 4096, true, false));
		// On the ramp at (1,2), a y just short of 3 << 16 passes and 2 << 16 is blocked, so the
		// answer depends on the position within the cell.
		assertFalse(Main.isBlockedFor(p, 1, 2, Main.toFixed(1), (3 << 16) - 1, 0, true, false));
		assertTrue(Main.isBlockedFor(p, 1, 2, Main.toFixed(1), 2 << 16, 0, true, false));
		// At height 1843 the c tile blocks and the plain floor does not. A negative x is blocked
		// at any height.
		assertTrue(Main.isBlocked(Main.tileAt(2, 2), 2, 2, Main.toFixed(2), Main.toFixed(2), 1843));
		assertFalse(Main.isBlocked(Main.tileAt(3, 2), 3, 2, Main.toFixed(3), Main.toFixed(2), 1843));
		assertTrue(Main.isBlocked(Main.tileAt(0, 2), -1, 2, -1, Main.toFixed(2), 99999));
	}

	/** A guard walks south onto the lift cell, rides it up and walks on; answers the cell's tile after. */
	private static byte rideSouth(char lift) {
		load("TTTT\nT.TT\nT" + lift + "TT\nTrTT\nTrrT\nTTTT", "U 0 2 4\nU 3 1 1");
		Unit guard = unitAt(1, 1);
		assertTrue(tickUntil(() -> Main.findUnit(1, 2, 7, -1, null) != null, 40));
		Unit platform = Main.findUnit(1, 2, 7, -1, null);
		assertTrue(tickUntil(() -> platform.order == 10 && platform.liftHeight == 8, 40));
		// With the platform at liftHeight 8, the surface height of the lift cell and the guard's
		// elevation are both 2048, half of the 4096 raised level.
		assertEquals(2048, Main.surfaceHeight(1, 2, Main.tileAt(1, 2), 32768));
		assertEquals(2048, guard.elevation);
		assertTrue(tickUntil(() -> guard.order == 41, 20));
		assertEquals(4096, guard.elevation);
		assertTrue(tickUntil(() -> guard.cellY == 3, 40));
		assertEquals(4096, guard.elevation);
		assertTrue(tickUntil(() -> !platform.active, 60));
		return Main.tileAt(1, 2);
	}

	@Test
	public void anElevatorGoesBackEmptyAndALiftStaysAndToggles() {
		// After a ride, an elevator cell ends as tile 18 and a lift cell as tile 21.
		assertEquals(18, rideSouth('e'));
		assertEquals(21, rideSouth('l'));
	}

	@Test
	public void atMostFiveShotsFlyAndAnExplosionGivesItsPlaceBack() {
		load("TTTTTTTTTTTTTTTTTTTT\nT..................T\nTTTTTTTTTTTTTTTTTTTT", "U 0 1 1");
		face(2);
		// Six fires put only five shots in flight, and at least one shot's angle differs from the
		// others.
		for (int i = 0; i < 6; i++) fire();
		assertEquals(5, Projectile.activeCount);
		assertEquals(5, countActors(10, 2));
		Projectile shot = (Projectile) Main.actorHead().next;
		boolean spread = false;
		for (Actor a = Main.actorHead(); a != null; a = a.next) spread |= a instanceof Projectile && ((Projectile) a).angle != shot.angle;
		assertTrue(spread);
		assertTrue(tickUntil(() -> Projectile.activeCount < 5, 80));
		int flying = Projectile.activeCount;
		fire();
		// As soon as fewer than five shots are flying, one more can be fired.
		assertEquals(flying + 1, Projectile.activeCount);
	}

	@Test
	public void aCornerIsSlidPast() {
		load("TTTTT\nT.#.T\nT...T\nTTTTT", "U 0 1 2");
		Main.keys = 2;
		// Two ticks eastward leave the player just off the column. Moving north must then slide it
		// back past the wall corner so that it ends in column 1.
		tick(2);
		Main.keys = 1;
		assertTrue(tickUntil(() -> Main.player.cellY == 1, 30));
		assertEquals(1, Main.player.cellX);
	}

	@Test
	public void aBlockedGuardTurnsAwayAndGoesOn() {
		load("TTTTTTT\nT.....T\nTTTTTTT\nT.TTTTT\nTTTTTTT", "U 0 1 3\nU 3 3 1");
		Unit guard = unitAt(3, 1);
		assertTrue(tickUntil(() -> guard.order == 40 || guard.order == 49, 20));
		assertTrue(tickUntil(() -> guard.cellX != 3, 40));
		assertTrue(guard.direction == 2 || guard.direction == 8);
	}

	@Test
	public void aGuardSeesOnlyInItsConeAndAlongAClearLine() {
		String[] between = {"T#....T", "Tc....T", "T.....T"};
		String[] units = {"U 0 1 3\nU 3 1 1", "U 0 1 3\nU 3 1 1", "U 0 1 1\nU 3 1 3"};
		for (int i = 0; i < 3; i++) {
			load("TTTTTTT\nT.....T\n" + between[i] + "\nT.....T\nTTTTTTT", units[i]);
			Unit guard = null;
			for (Actor a = Main.actorHead(); a != null; a = a.next) if (a.subtype == 3) guard = (Unit) a;
			tick(3);
			// In all three layouts the guard stays at order 41 and does not see the player. The
			// layouts are a wall between them, a crate between them, and the player placed behind
			// the guard.
			assertEquals(41, guard.order);
		}
	}

	@Test
	public void stunsLastTwentyTicksButTenForASecondTeammate() {
		load("TTTTTT\nT....T\nTTTTTT", "U 0 1 1 16\nU 2 4 1 16");
		Unit mate = unitAt(4, 1);
		tick(12);
		// Both units start stunned at order 16. The second teammate recovers within 12 ticks,
		// while the player needs between 13 and 22 ticks.
		assertEquals(1, mate.order);
		assertEquals(16, Main.player.order);
		tick(10);
		assertEquals(1, Main.player.order);
	}

	@Test
	public void aCaughtTeammateIsFreedWhenNoGuardStandsOnIt() {
		load("TTTTTT\nT....T\nTTTTTT", "U 0 1 1\nU 1 4 1 17\nU 3 4 1 0");
		// The caught teammate is put into slot 1 by hand. It stays caught while the guard stands
		// on its cell and is freed one tick after that guard is removed.
		Main.slots[1] = Main.findUnit(4, 1, 1, -1, null);
		tick(5);
		assertEquals(17, Main.slots[1].order);
		assertFalse(Main.stalled);
		Main.findUnit(4, 1, 3, -1, null).remove();
		tick(1);
		assertEquals(1, Main.slots[1].order);
	}

	@Test
	public void shotsBreakCratesAndSparkOnWallsAndAGuardGoesToLook() {
		String[] rows = {"T.c...T", "T.....T"};
		int[] keys = {2, 1};
		int[][] goal = {{2, 1}, {1, 1}};
		for (int i = 0; i < 2; i++) {
			load("TTTTTTT\n" + rows[i] + "\nT####.T\nT.....T\nTTTTTTT", "U 0 1 1\nU 3 1 3");
			Unit guard = Main.findUnit(1, 3, 3, -1, null);
			face(keys[i]);
			fire();
			assertTrue(tickUntil(() -> guard.order == 53, 20));
			// The guard's goal is the cell where the shot stopped, packed as x << 8 | y. Shooting
			// east breaks the crate, so (2,1) ends as tile 0 either way.
			assertEquals(goal[i][0] << 8 | goal[i][1], guard.waypoints[0]);
			assertEquals(0, Main.tileAt(2, 1));
		}
		// This count is taken only after the second map has been loaded.
		assertEquals(1, countActors(10, 4));
	}

	@Test
	public void aShotBlockedAtTheMuzzlePuffsAndAlertsGuardsNear() {
		load("TTTTTTT\nT.....T\nT####.T\nT.....T\nTTTTTTT", "U 0 1 1\nU 6 3 1\nU 3 1 3");
		Unit guard = Main.findUnit(1, 3, 3, -1, null);
		Main.keys = 2;
		// Eighty ticks eastward press the player against the east wall, so the next shot is
		// blocked at the muzzle.
		tick(80);
		Main.keys = 0;
		fire();
		assertEquals(0, Projectile.activeCount);
		assertEquals(1, countActors(10, 4));
		// The muzzle puff sets the nearby guard to order 44, the same order a guard takes on
		// hearing an explosion.
		assertEquals(44, guard.order);
	}

	@Test
	public void slidingBoxesCrushGuardsToRemainsAndALostTeammateFailsTheMission() {
		load("TTTTTT\nT....T\nTTTTTT\nT....T\nTTTTTT", "U 0 3 3\nU 6 1 1\nA 13 1 1\nU 3 2 1 0\nU 6 4 3\nA 14 4 3");
		Unit guard = unitAt(2, 1);
		assertTrue(tickUntil(() -> !guard.active, 100));
		assertEquals(1, countActors(10, 15));
		// Losing a teammate to the boxes ends with state 74 and clears slot 0.
		assertTrue(tickUntil(() -> Main.state == 74, 60));
		assertNull(Main.slots[0]);
	}

	@Test
	public void aHatchMarkerShotFirstLeavesRemainsAndNoGuard() {
		load("TTTTTT\nT..H.T\nTTTTTT", "U 0 1 1\nA 16 3 1 9");
		face(2);
		tick(12);
		fire();
		// The hatch marker is shot before it fires. It leaves kind-15 remains, the hatch tile
		// still becomes 32, but no guard appears.
		assertTrue(tickUntil(() -> countActors(10, 15) == 1, 20));
		tick(100);
		assertEquals(32, Main.tileAt(3, 1));
		assertEquals(0, countActors(9, 3));
	}

	@Test
	public void textPagesAtTheBreakOrAFullBoxScrollsBackAndClosesOnTheLastPage() {
		load("TTT\nT.T\nTTT", "U 0 1 1");
		Main.scroller = new TextScroller();
		Main.scroller.setStyle(Main.packPos(164, 40), 4, 0, 30);
		Main.scroller.setText("aaaaaaaaaaaaaaaaaaaaaaaaaaa cccc{p}dddd eeee ffff gggg hhhh iiii jjjj kkkk llll mmmm nnnn");
		assertEquals(2, TextScroller.visibleLines);
		assertEquals(26, TextScroller.lineLengths[0]);
		assertEquals(30, Main.scroller.getScrollOffset());
		Main.pressed = 4;
		Main.tick();
		assertEquals(2, TextScroller.firstLine);
		// The next page starts just after {p}: 27 a's plus a space is 28, cccc brings it to 32,
		// and the 3 characters of {p} bring it to 35.
		assertEquals(35, TextScroller.startIndex);
		assertEquals(30, Main.scroller.getScrollOffset());
		Main.pressed = 4;
		Main.tick();
		assertEquals(4, TextScroller.firstLine);
		// A full box without a break pages by visibleLines, and the last page reports an offset of
		// -128. Paging forward from there does nothing.
		assertEquals(-128, Main.scroller.getScrollOffset());
		Main.pressed = 4;
		Main.tick();
		assertEquals(4, TextScroller.firstLine);
		Main.pressed = 1;
		Main.tick();
		assertEquals(2, TextScroller.firstLine);
		fire();
		// Firing first jumps to the last page and only closes the text on a second fire.
		assertEquals(4, TextScroller.firstLine);
		assertNotNull(TextScroller.text);
		fire();
		assertNull(TextScroller.text);
		Main.scroller.strictFit = true;
		Main.scroller.setText("dddd eeee ffff gggg hhhh iiii jjjj kkkk llll");
		// With strictFit set, the same box shows only one line.
		assertEquals(1, TextScroller.visibleLines);
	}

	/**
	 * The timeout turns an endless loop into a failure.
	 */
	@Test(timeout = 5000)
	public void aShotFromAMuzzleInsideAWallExplodesWithoutSteppingBackForever() {
		load("TTTTT\nT...T\nT...T\nT...T\nTTTTT", "U 0 1 1");
		Main.keys = 8;
		tick(5);
		Main.keys = 4;
		tick(1);
		Main.keys = 0;
		// Moving west and then turning east leaves the front position inside a cell whose tile is
		// 3. The shot fired from there must explode within 5 ticks.
		assertEquals(3, Main.tileAt(Main.xOf(Main.player.getFrontPosition()) >> 16, Main.player.cellY));
		fire();
		assertTrue(tickUntil(() -> countActors(10, 3) == 1, 5));
	}
}
