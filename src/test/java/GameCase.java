/*
 * Builds test levels from compact strings and plays them through Main. Each row char maps through
 * CHARS to a terrain code, F lines give floor codes, and all other lines pass through as level
 * lines before the text goes to Main.loadLevel. The helpers then step Main.tick, set keys and read
 * actors from the map and the list.
 */
import java.io.ByteArrayInputStream;
import java.util.function.BooleanSupplier;

/** Loads the tests' own small levels through Main.loadLevel and plays ticks through Main.tick. */
public abstract class GameCase {
	/**
	 * The char at index i of CHARS maps to CODES[i]: '.' is 0 and 'E' is 20. An unknown char gives
	 * index -1 and so throws.
	 */
	private static final String CHARS = ".r#T^cgLhHelE";
	private static final int[] CODES = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 18, 19, 20};

	/**
	 * rows: terrain, one char a cell (. ground, r raised, # wall, T tall wall, ^ ramp, c crate,
	 * g gate, L linked, h/H hatch 8/9, e elevator, l lift, E raised elevator); lines: level lines,
	 * plus "F x y code" for a floor code.
	 */
	static void load(String rows, String lines) {
		String[] r = rows.split("\n");
		// The width comes from the first row; every row should be that long.
		int w = r[0].length();
		int[][] floor = new int[r.length][w];
		StringBuilder extra = new StringBuilder();
		for (String l : lines.split("\n")) {
			String[] v = l.trim().split(" ");
			// "F x y code" writes floor[y][x]; the F line is not passed on to the level.
			if (v[0].equals("F")) floor[Integer.parseInt(v[2])][Integer.parseInt(v[1])] = Integer.parseInt(v[3]);
			else extra.append(l.trim()).append('\n');
		}
		StringBuilder s = new StringBuilder(w + " " + r.length + "\n");
		for (String row : r) {
			for (char c : row.toCharArray()) s.append(CODES[CHARS.indexOf(c)]).append(' ');
			s.append('\n');
		}
		for (int[] row : floor) {
			for (int f : row) s.append(f).append(' ');
			s.append('\n');
		}
		// Clearing the text first makes Main.tick run the clock instead of paging.
		TextScroller.clearText();
		try {
			Main.loadLevel(new ByteArrayInputStream(s.append(extra).toString().getBytes()));
		} catch (java.io.IOException e) {
			throw new RuntimeException(e);
		}
	}

	static void tick(int n) {
		for (int i = 0; i < n; i++) Main.tick();
	}

	/** Ticks until the condition holds; false when it did not within max ticks. */
	static boolean tickUntil(BooleanSupplier done, int max) {
		for (int i = 0; i < max; i++) {
			if (done.getAsBoolean()) return true;
			Main.tick();
		}
		return done.getAsBoolean();
	}

	/** Holds one arrow for a tick, so the player faces that way. */
	static void face(int dir) {
		// Only held keys are set, for one tick; pressed is left alone, so nothing fires.
		Main.keys = dir;
		Main.tick();
		Main.keys = 0;
	}

	static void fire() {
		// tick clears pressed again at its end, so exactly one shot is asked for.
		Main.pressed = 16;
		Main.tick();
	}

	static Unit unitAt(int x, int y) {
		// Answers the first unit on the cell's chain, of any subtype.
		return Main.findUnit(x, y, -1, -1, null);
	}

	static int countActors(int type, int subtype) {
		int n = 0;
		for (Actor a = Main.actorHead(); a != null; a = a.next) {
			if (a.type == type && a.subtype == subtype) n++;
		}
		return n;
	}
}
