/*
 * Runs each game job end to end on small maps. A test drives Main the way the MIDlet does: it sets
 * Main.keys for held direction keys or Main.pressed for a single press, advances frames with
 * Main.tick or the tick and tickUntil helpers, and then reads Main's static fields and the actors
 * on the map. Each test except the two intro tests builds its own map through load, whose second
 * argument places units (U), floor items (F), a door (D) and markers (A) by kind and cell.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** One short test for each job of the game, driven through Main as the MIDlet drives it. */
public class JobsTest extends GameCase {
	@Test
	public void startOpensTheLevelWithTheIntroBox() throws Exception {
		Main.startGame();
		assertEquals(24, Main.mapW);
		assertNotNull(Main.player);
		assertSame(Main.player, Main.slots[0]);
		assertNotNull(TextScroller.text);
		assertTrue(TextScroller.hasMore());
		// An offset of -128 is what the scroller reports once the last page is showing (see
		// RulesTest), so any other value means the intro still has pages to go.
		assertTrue(Main.scroller.getScrollOffset() != -128);
	}

	@Test
	public void introPagesBackAndForthThenClosesAndPlayBegins() throws Exception {
		Main.startGame();
		// Press 4 pages forward and press 1 pages back, which moves firstLine away from 0 and then
		// returns it to 0.
		Main.pressed = 4;
		Main.tick();
		assertTrue(TextScroller.firstLine > 0);
		Main.pressed = 1;
		Main.tick();
		assertEquals(0, TextScroller.firstLine);
		tick(200);
		// Press 16 is repeated on every tick because a single press is used up by one tick; the
		// intro must close within 10 ticks.
		assertTrue(tickUntil(() -> { Main.pressed = 16; return TextScroller.text == null; }, 10));
		int y = Main.yOf(Main.player.position);
		// Key 1 lowers the player's y, so y is a smaller number after five ticks.
		Main.keys = 1;
		tick(5);
		assertTrue(Main.yOf(Main.player.position) < y);
		assertEquals(6, Main.tileAt(16, 5));
	}

	@Test
	public void arrowsWalkRampsClimbAndWallsEdgesAndUnitsStop() {
		load("TTTTTT\nTrrrrT\nT.^..T\nT....T\nTTTTTT", "U 0 2 3\nU 6 4 1");
		Main.keys = 1;
		assertTrue(tickUntil(() -> Main.player.cellY == 2, 30));
		int y = Main.yOf(Main.player.position);
		tick(1);
		// Once the player is on the ramp at (2,2), one tick raises it by 4096 fixed-point units.
		assertEquals(4096, y - Main.yOf(Main.player.position));
		assertTrue(tickUntil(() -> Main.player.cellY == 1, 60));
		assertEquals(4096, Main.player.elevation);
		Main.keys = 2;
		tick(30);
		// The kind-6 unit at (4,1) halts the eastward walk at column 3.
		assertEquals(3, Main.player.cellX);
		Main.keys = 4;
		tick(20);
		assertEquals(1, Main.player.cellY);
		Main.keys = 1;
		tick(20);
		assertEquals(1, Main.player.cellY);
	}

	@Test
	public void floorActionsOpenPickPressScoreAndExit() {
		load("TTTTTTTTTT\nT........T\nTTTTTTTTTT", "U 0 1 1\nF 2 1 22\nF 3 1 38\nF 4 1 33\nF 5 1 34\nF 6 1 24\nF 8 1 23\nD 6 1 5");
		Main.keys = 2;
		assertTrue(tickUntil(() -> Main.player.cellX == 2, 30));
		// Each floor item is consumed as the player walks over it and leaves one actor of a known
		// kind, or a new floor value at (4,1), which the next assert checks.
		assertEquals(0, Main.floorAt(2, 1));
		assertEquals(1, countActors(10, 0));
		assertTrue(tickUntil(() -> Main.player.cellX == 3, 30));
		assertEquals(0, Main.floorAt(3, 1));
		assertEquals(1, countActors(10, 21));
		assertTrue(tickUntil(() -> Main.player.cellX == 4, 30));
		assertEquals(60, Main.floorAt(4, 1));
		assertEquals(1, countActors(10, 9) + countActors(10, 10));
		assertTrue(tickUntil(() -> Main.alarmLevel == 1, 40));
		// The floor at (4,1) changes from 60 back to 33 when the alarm rises.
		assertEquals(33, Main.floorAt(4, 1));
		// The player is held at exactly x = 5 by the door at (6,1) until the alarm drops again.
		assertEquals(Main.toFixed(5), Main.xOf(Main.player.position));
		assertTrue(tickUntil(() -> Main.player.cellX == 6, 30));
		assertEquals(0, Main.alarmLevel);
		assertEquals(44, Main.score);
		assertEquals(0, Main.floorAt(6, 1));
		assertTrue(tickUntil(() -> Main.roundOver, 60));
		assertEquals(8, Main.player.cellX);
	}

	@Test
	public void touchingAFreeTeammateClaimsItAndTheAlarmFreesTheOneWaiting() {
		load("TTTTTTTT\nT......T\nT......T\nTTTTTTTT", "U 0 1 1\nU 1 5 1\nU 2 1 2 18\nF 2 1 34");
		Unit mate = unitAt(5, 1);
		Unit waiting = unitAt(1, 2);
		Main.keys = 2;
		assertTrue(tickUntil(() -> Main.alarmLevel == 1, 40));
		// The waiting unit keeps order 18 on the tick the alarm rises and switches to order 1 on
		// the following tick.
		assertEquals(18, waiting.order);
		tick(1);
		assertEquals(1, waiting.order);
		assertTrue(tickUntil(() -> Main.slots[1] == mate, 60));
		// Only the touched teammate is claimed; the freed one is not put into slot 2.
		assertNull(Main.slots[2]);
	}

	@Test
	public void fireShootsAGuardAheadDead() {
		load("TTTTTTTT\nT......T\nTTTTTTTT", "U 0 1 1\nU 3 5 1 0");
		Unit guard = unitAt(5, 1);
		face(2);
		fire();
		assertEquals(1, Projectile.activeCount);
		assertTrue(tickUntil(() -> !guard.active, 30));
		assertNull(unitAt(5, 1));
		// The dead guard leaves its cell empty, and exactly one kind-3 effect actor remains.
		assertEquals(1, countActors(10, 3));
	}

	@Test
	public void guardPatrolsRoundTheArrows() {
		load("TTTTTTTT\nT....T.T\nT....TTT\nT....TTT\nTTTTTTTT", "U 0 6 1\nU 3 1 1\nF 1 3 14\nF 4 3 13\nF 4 1 16\nF 1 1 15");
		Unit guard = unitAt(1, 1);
		// The guard follows the four floor arrows at the room's corners, visiting each corner in
		// turn.
		assertTrue(tickUntil(() -> guard.cellX == 4 && guard.cellY == 3, 120));
		assertTrue(tickUntil(() -> guard.cellX == 4 && guard.cellY == 1, 120));
		assertTrue(tickUntil(() -> guard.cellX == 1 && guard.cellY == 1, 120));
		assertTrue(tickUntil(() -> guard.cellY == 3, 120));
	}

	@Test
	public void guardTurnsToAnExplosionItHearsThenResumes() {
		load("TTTTTTT\nT..#..T\nT..#..T\nTTTTTTT", "U 0 1 1\nU 3 5 1");
		Unit guard = unitAt(5, 1);
		tick(80);
		face(2);
		fire();
		assertTrue(tickUntil(() -> guard.order == 44, 20));
		// The guard's direction must point exactly from its own position to the impact cell (3,1),
		// with a tolerance of 0.
		assertEquals(Main.directionOf(Main.toFixed(3) - Main.xOf(guard.position), Main.toFixed(1) - Main.yOf(guard.position)), guard.direction, 0);
		assertTrue(tickUntil(() -> guard.order == 41, 20));
	}

	@Test
	public void guardSeesTheTeamAndChasesIt() {
		load("TTTTTTT\nT.....T\nT.....T\nT.....T\nTTTTTTT", "U 0 3 3\nU 3 3 1");
		Unit guard = unitAt(3, 1);
		assertTrue(tickUntil(() -> guard.order == 52, 10));
		assertSame(Main.player, guard.target);
		assertTrue(guard.waypointIndex >= 0);
	}

	@Test
	public void guardShootsAndStunsATeamMember() {
		load("TTTTTTTTTTTT\nT..........T\nT..........T\nT..........T\nTTTTTTTTTTTT", "U 0 2 2\nU 4 9 2\nF 9 2 16");
		Unit guard = unitAt(9, 2);
		assertTrue(tickUntil(() -> Projectile.activeCount == 1, 200));
		// The guard fires from more than two cells away.
		assertTrue(Main.xOf(guard.position) - Main.xOf(Main.player.position) > Main.toFixed(2));
		assertTrue(tickUntil(() -> Main.hits == 1 || Projectile.activeCount == 0, 20));
		assertEquals(1, Main.hits);
		assertEquals(16, Main.player.order);
		// The stun order 16 must wear off within 25 ticks.
		assertTrue(tickUntil(() -> Main.player.order != 16, 25));
	}

	@Test
	public void guardCatchesTheLastTeamMemberAndTheGameIsOver() {
		load("TTTTTTT\nT.....T\nT.....T\nT.....T\nTTTTTTT", "U 0 3 3\nU 3 3 1");
		assertTrue(tickUntil(() -> Main.stalled, 300));
		assertEquals(17, Main.player.order);
		int at = Main.xOf(Main.player.position);
		Main.keys = 8;
		tick(10);
		// After the game is over, held keys no longer move the player.
		assertEquals(at, Main.xOf(Main.player.position));
	}

	@Test
	public void ridingAnElevatorCompletesTheLevel() {
		load("TTTTTT\nT..err\nTTTTTT", "U 0 1 1");
		Main.keys = 2;
		assertTrue(tickUntil(() -> Main.roundOver, 80));
		assertEquals(3, Main.player.cellX);
		// The kind-7 platform unit is found under the player with order 10.
		assertEquals(10, Main.findUnit(3, 1, 7, -1, null).order);
	}

	@Test
	public void timedMarkersSwitchGatesOpenHatchesAndMoveBoxes() {
		load("TTTTTTTT\nT.g.H..T\nT......T\nTTTTTTTT\nT.TTTTTT\nTTTTTTTT", "U 0 1 4\nA 5 1 1\nA 6 2 1\nA 16 4 1 9\nA 17 6 1\nU 6 2 2\nA 11 2 2");
		tick(130);
		// After 130 ticks each timed marker has acted: tiles at (1,1), (2,1) and (4,1) have
		// changed, and an object now sits at (6,1).
		assertEquals(6, Main.tileAt(1, 1));
		assertEquals(0, Main.tileAt(2, 1));
		assertEquals(32, Main.tileAt(4, 1));
		assertEquals(1, countActors(9, 3));
		assertNotNull(Main.objectAt(6, 1));
		assertEquals(1, countActors(9, 6));
	}

	@Test
	public void sentryTurnsToAGuardAndShootsIt() {
		load("TTTTTTT\nT.....T\nTTTTTTT\nT.TTTTT\nTTTTTTT", "U 0 1 3\nU 1 1 1 21\nU 3 4 1 0");
		Unit sentry = unitAt(1, 1);
		Unit guard = unitAt(4, 1);
		assertTrue(tickUntil(() -> !guard.active, 40));
		// The sentry ends up facing direction 2, toward the guard east of it.
		assertEquals(2, sentry.direction);
	}

	@Test
	public void explosionsVanishAndGiveTheirShotBack() {
		load("TTTTT\nT...T\nTTTTT", "U 0 1 1");
		fire();
		assertEquals(1, Projectile.activeCount);
		assertTrue(tickUntil(() -> countActors(10, 3) == 1, 10));
		assertTrue(tickUntil(() -> Projectile.activeCount == 0, 20));
		assertEquals(0, countActors(10, 3));
		// Once the explosion is gone, the player is the only actor left in the draw list.
		assertSame(Main.player, Main.actorHead());
		assertNull(Main.player.next);
	}
}
