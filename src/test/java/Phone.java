import java.io.File;
import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// Starts the MIDlet in MicroEmulator's headless mode and plays it through the GameScreen's own key handlers.
// The GameScreen's class belongs to MicroEmulator's class loader, so its fields are read by reflection.
final class Phone {
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
	static final int STAR = 42;

	final MIDlet midlet;
	final Object screen;
	// the enemies that the player's shots did not reach from the cell where it stands
	private final Set<Object> outOfReach = new HashSet<>();

	private Phone(MIDlet midlet) {
		this.midlet = midlet;
		this.screen = Display.getDisplay(midlet).getCurrent();
	}

	// a fresh start: the record store left by an earlier start is deleted unless keepRecords
	static Phone start(boolean keepRecords) {
		if (!keepRecords) {
			delete(new File(System.getProperty("user.home"), ".microemulator"));
		}
		// The current MIDlet is noted first, because the one before may still be current when
		// Headless.main returns.
		MIDlet before = MIDletBridge.getCurrentMIDlet();
		Headless.main(new String[] { "--rms", "file", "--classpath", new File("target/classes").toURI().toString(), "JTFAction" });
		// A current screen is needed too, since the constructor takes the GameScreen from
		// Display.getCurrent.
		waitFor("the MIDlet to start", () -> MIDletBridge.getCurrentMIDlet() != before
				&& MIDletBridge.getCurrentMIDlet().getClass().getName().equals("JTFAction")
				&& Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() != null, 20000);
		return new Phone(MIDletBridge.getCurrentMIDlet());
	}

	// starts and answers the sound question: the main menu is shown after it
	static Phone startToMenu() {
		Phone phone = start(false);
		phone.waitFor("the sound question", () -> phone.i("screen") == 15 && phone.i("gameMode") == -2);
		phone.press(RIGHT_SOFT);
		return phone;
	}

	private static void delete(File f) {
		// listFiles gives null for a plain file or a missing path, and those are simply deleted.
		File[] files = f.listFiles();
		if (files != null) {
			for (File c : files) {
				delete(c);
			}
		}
		f.delete();
	}

	private static int keyIndex(int key) {
		// These are slots of keyStates, which press watches. Any other key throws, so press takes
		// only the eight constants.
		switch (key) {
			case -7: return 6;
			case -6: return 5;
			case -5: return 4;
			case -4: return 3;
			case -3: return 2;
			case -2: return 1;
			case -1: return 0;
			case 42: return 7;
			default: throw new IllegalArgumentException("key " + key);
		}
	}

	private void key(String method, int key) {
		try {
			screen.getClass().getMethod(method, int.class).invoke(screen, key);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	// pressed and let go before the game loop reads it: the loop sees one press, and acts on it in one frame
	void press(int key) {
		key("keyPressed", key);
		key("keyReleased", key);
		// press returns only once the game has cleared the key's slot, so the next press starts
		// from a released key.
		byte[] states = (byte[]) get("keyStates");
		waitFor("key " + key + " to be read", () -> states[keyIndex(key)] == 0);
	}

	void press(int key, int times) {
		for (int i = 0; i < times; i++) {
			press(key);
		}
	}

	// held down until the condition holds
	void hold(int key, BooleanSupplier until) {
		key("keyPressed", key);
		try {
			waitFor("key " + key + " held", until, 5000);
		} finally {
			key("keyReleased", key);
		}
	}

	void hideNotify() {
		try {
			screen.getClass().getMethod("hideNotify").invoke(screen);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	// ends the game thread as the exit question's Yes does, so that no game runs on behind a test
	void stop() {
		// Nothing is done when the MIDlet has already ended, as after the exit question's Yes.
		if (MIDletBridge.getCurrentMIDlet() != midlet) {
			return;
		}
		set("running", false);
		waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != midlet);
	}

	// ---- missions, played with keys as a player who watches the screen plays them ----

	// from the main menu: difficulty easy and, with the code, every mission open; back on the main menu
	void easy(boolean unlock) {
		press(DOWN, 2);
		press(SELECT);
		press(DOWN);
		press(LEFT);
		// Four * presses enter the unlock code; there are none when unlock is false.
		press(STAR, unlock ? 4 : 0);
		press(RIGHT_SOFT);
		// Two UPs bring the cursor from Options back to Campaign.
		press(UP, 2);
	}

	// from the main menu: Campaign, the mission's number, its briefing and its start
	void campaign(int number) {
		press(SELECT);
		// The count starts from the first mission, where a fresh start leaves the cursor.
		press(RIGHT, number - 1);
		press(SELECT);
		press(SELECT);
		waitFor("the mission to load", () -> i("gameMode") == -4 || i("gameMode") == -1);
	}

	// from the main menu: Challenge, its mode, the number of enemies, its briefing and its start
	void challenge(int mode, int enemies) {
		if (i("screen") == 0) {
			press(DOWN);
			press(SELECT);
		}
		// Three and fifteen LEFTs bring the mode and the enemy count down to 1 from wherever they
		// were left, so RIGHT counts from 1.
		press(LEFT, 3);
		press(RIGHT, mode - 1);
		press(DOWN);
		press(LEFT, 15);
		press(RIGHT, enemies - 1);
		press(SELECT);
		press(SELECT);
		waitFor("the challenge to load", () -> i("gameMode") == -4 || i("gameMode") == -1);
	}

	Object actor(int i) {
		return ((Object[]) get("actors"))[i];
	}

	int actor(int i, String field) {
		return ((Number) get(actor(i), field)).intValue();
	}

	// the player's cell, in the map file's coordinates
	int x() {
		// A cell is 1024 units, and the file's cell 0 is map cell 4. For example, posX 9216 is map
		// cell 9, which is file column 5.
		return (actor(0, "posX") >> 10) - 4;
	}

	int y() {
		return (actor(0, "posY") >> 10) - 4;
	}

	int tile(int x, int y) {
		// The map is stored row by row, mapSize[0] cells to a row, and the low 6 bits hold the
		// tile.
		return ((byte[]) get("mapData"))[(y + 4) * ((byte[]) get("mapSize"))[0] + x + 4] & 63;
	}

	boolean over() {
		return i("gameMode") == -5;
	}

	// pages a message shown over the map with 5; true when there was one
	boolean page() {
		if (i("gameMode") != -4) {
			return false;
		}
		press(SELECT);
		return true;
	}

	// the heading (0-23, 15 degrees each) that walks and fires towards dx, dy
	static int heading(int dx, int dy) {
		// For example, right (1, 0) gives (0 - 180) / 15 + 48 = 36, which is 12; down gives 18 and
		// left gives 0. The + 48 keeps the value positive before % 24.
		return (int) Math.round((Math.toDegrees(Math.atan2(dy, dx)) - 180) / 15 + 48) % 24;
	}

	void face(int heading) {
		for (int turns = 0; actor(0, "heading") != heading; turns++) {
			if (turns > 24) {
				throw new AssertionError("can't turn to " + heading);
			}
			if (!page()) {
				// This turns the shorter way round. When a message is shown it is paged instead,
				// and the heading is read again.
				press((heading - actor(0, "heading") + 24) % 24 <= 12 ? LEFT : RIGHT);
			}
		}
	}

	// switches weapons with the right soft key till the given one is in hand
	void arm(int weapon) {
		for (int i = 0; actor(0, "actorClass") != weapon; i++) {
			if (i > 4) {
				throw new AssertionError("no weapon " + weapon);
			}
			if (!page()) {
				press(RIGHT_SOFT);
			}
		}
	}

	void fire(int weapon, int heading) {
		arm(weapon);
		face(heading);
		press(SELECT);
	}

	// walks the path of cells in straight lines, paging messages and fighting what comes near, till the end or the mission's end
	void walk(int... path) {
		for (int p = 0; p < path.length; p += 2) {
			int tx = path[p], ty = path[p + 1];
			while ((x() != tx || y() != ty) && !over()) {
				// Each pass does one thing: page, fight or step. fight returns true even when the
				// enemy got away, so no step is taken on that pass.
				if (!page() && !fight()) {
					face(heading(tx - x(), ty - y()));
					step();
				}
			}
		}
		// This waits for one more step, so the caller reads the state after that step's frame, or
		// until play stops.
		int frame = i("stepCount");
		waitFor("the step's frame", () -> i("stepCount") != frame || i("gameMode") != -1);
	}

	// one cell on with 2; from there the enemies that were out of reach may not be
	void step() {
		outOfReach.clear();
		int x = x(), y = y();
		hold(UP, () -> x() != x || y() != y || i("gameMode") != -1);
	}

	// the nearest living enemy within range cells; ahead: only those that the gun can still turn to
	int nearestEnemy(int range, boolean ahead) {
		Object[] actors = (Object[]) get("actors");
		int best = -1, bestDistance = range + 1;
		// Index 0 is the player.
		for (int i = 1; i < actors.length; i++) {
			// This is the distance in cells, counted along x plus along y. The sum is shifted,
			// since + binds tighter than >>, so gaps of 3072 and 2048 give 5120 >> 10 = 5.
			int d = Math.abs(actor(i, "posX") - actor(0, "posX")) + Math.abs(actor(i, "posY") - actor(0, "posY")) >> 10;
			if (actor(i, "kind") >= 1 && actor(i, "kind") <= 4 && actor(i, "health") > 0 && d < bestDistance && !outOfReach.contains(actors[i])
					&& (!ahead || actor(i, "posX") > actor(0, "posX"))) {
				best = i;
				bestDistance = d;
			}
		}
		return best;
	}

	int toward(int i) {
		return heading(actor(i, "posX") - actor(0, "posX"), actor(i, "posY") - actor(0, "posY"));
	}

	// fires at the nearest enemy within 6 cells, with the spread gun or the rifle, till it falls (at 24 steps a second,
	// within a second here) or two seconds pass; false when none is near or the camouflage hides the player
	boolean fight() {
		int enemy = nearestEnemy(6, false);
		if (enemy < 0 || is("stealthMode")) {
			return false;
		}
		boolean[] weapons = (boolean[]) get("weaponUnlocked");
		if (weapons[1] || weapons[0]) {
			arm(weapons[1] ? 1 : 0);
		}
		long end = System.currentTimeMillis() + 2000;
		while (actor(enemy, "health") > 0 && !over() && actor(0, "health") > 0) {
			if (System.currentTimeMillis() > end) {
				// An enemy that is not down within two seconds is skipped until the next step.
				outOfReach.add(actor(enemy));
				break;
			}
			if (!page()) {
				face(toward(enemy));
				press(SELECT);
			}
		}
		return true;
	}

	// the gunship and the fixed gun: turns the gun to the nearest enemy and fires, till the mission's end
	void fly() {
		waitFor("the flight's end", () -> {
			int enemy = nearestEnemy(9, true);
			// enemy > 0 rules out both no enemy (-1) and the player.
			if (!page() && enemy > 0) {
				// The enemy's bearing is turned into the gun's angle and held within 185 to 355.
				// Within 5 degrees of it the gun fires; otherwise it turns.
				int want = (int) (270 - Math.toDegrees(Math.atan2(actor(enemy, "posY") - actor(0, "posY"), actor(enemy, "posX") - actor(0, "posX"))) + 360) % 360;
				want = Math.max(185, Math.min(355, want));
				int key = Math.abs(want - i("playerAngle")) <= 5 ? SELECT : want > i("playerAngle") ? RIGHT : LEFT;
				press(key);
				// a held turn key turns faster each step: a step with no key lets it go back to its slowest, as between taps
				if (key != SELECT) {
					waitFor("a step with no key", () -> i("turnSpeed") == 0 || i("gameMode") != -1);
				}
			}
			return over();
		}, 120000);
	}

	// goes after every enemy in turn till all are down or the mission ends
	void hunt() {
		waitFor("the hunt's end", () -> {
			if (!page() && !fight()) {
				int enemy = nearestEnemy(99, false);
				if (enemy < 0) {
					// those left are out of reach from here: walk nearer to them
					outOfReach.clear();
					enemy = nearestEnemy(99, false);
				}
				if (enemy > 0) {
					face(toward(enemy));
					step();
				}
			}
			return over();
		}, 120000);
	}

	// the rows of walls of challenge 3: walks down and blows a way through each row, at the target wall with the fewest
	// target walls beside it (they blow up together), from two cells above it where there is room
	void breakThrough() {
		waitFor("the far side", () -> {
			int x = x(), y = y();
			if (page() || over()) {
				return over();
			}
			if (tile(x, y + 1) < 32) {
				face(18);
				step();
				return over();
			}
			int target = -1, best = 99;
			for (int c = 1; c < 13; c++) {
				// A column that is not a target wall costs 99 and is never picked. Each
				// neighbouring target wall costs 20 and each column away costs 1, so a wall with
				// one neighbour, 2 columns off, costs 22.
				int cost = tile(c, y + 1) != 62 ? 99 : 20 * ((tile(c - 1, y + 1) == 62 ? 1 : 0) + (tile(c + 1, y + 1) == 62 ? 1 : 0)) + Math.abs(c - x);
				if (cost < best) {
					target = c;
					best = cost;
				}
			}
			// A rocket is fired only from the target column, and not from the last 128 of the
			// cell's 1024 units.
			if (target == x && (actor(0, "posX") & 1023) < 896) {
				face(18);
				int top = y;
				while (top > y - 2 && tile(x, top - 1) < 32) {
					top--;
				}
				int from = top;
				// Facing down, DOWN is held until the player stands in row top, within the first
				// 384 units of the cell.
				hold(DOWN, () -> y() == from && (actor(0, "posY") & 1023) < 384);
				fire(2, 18);
				waitFor("the rocket", () -> tile(x, y + 1) != 62 || over());
			} else {
				int to = target;
				face(to > x ? 12 : 0);
				int start = actor(0, "posX");
				// When already in the target column but too near its edge, the player walks left
				// 256 units instead of a whole cell.
				hold(UP, () -> x() != x || Math.abs(actor(0, "posX") - start) >= 256 && x() == to);
			}
			return over();
		}, 120000);
	}

	// waits till the game loop has run a whole frame, its painting too
	void frame() {
		int tick = i("tickCounter");
		// The counter must pass tick + 1, not just tick, because the tick under way at the call
		// may have begun before it.
		waitFor("a frame", () -> i("tickCounter") > tick + 1);
	}

	// waits for the end of the mission, then pages on to the result screen; true when it was won
	boolean finish() {
		waitFor("the mission's end", () -> {
			page();
			return over();
		}, 60000);
		// This is read before the SELECTs that page on and leave the mission.
		boolean won = is("missionOver");
		waitFor("the result screen", () -> {
			// SELECT is pressed until the result screen is up, paging whatever comes before it.
			press(SELECT);
			return i("screen") == 13 && i("gameMode") == -2;
		});
		return won;
	}

	static Field field(Class<?> c, String name) {
		// Fields declared in a superclass are found as well.
		for (; c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
				// look in the superclass
			}
		}
		throw new AssertionError("no field " + name);
	}

	static Object get(Object o, String name) {
		try {
			return field(o.getClass(), name).get(o);
		} catch (IllegalAccessException e) {
			throw new AssertionError(e);
		}
	}

	static void set(Object o, String name, Object value) {
		try {
			field(o.getClass(), name).set(o, value);
		} catch (IllegalAccessException e) {
			throw new AssertionError(e);
		}
	}

	Object get(String name) {
		return get(screen, name);
	}

	int i(String name) {
		return ((Number) get(name)).intValue();
	}

	boolean is(String name) {
		return (Boolean) get(name);
	}

	void set(String name, Object value) {
		set(screen, name, value);
	}

	byte menu(int screen, int entry) {
		return ((byte[][]) get("menuValues"))[screen][entry];
	}

	byte menuMax(int screen, int entry) {
		return ((byte[][]) get("menuMaxValues"))[screen][entry];
	}

	void waitFor(String what, BooleanSupplier condition) {
		waitFor(what, condition, 20000);
	}

	static void waitFor(String what, BooleanSupplier condition, long millis) {
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			// The condition is polled every 5 ms, and a timeout fails with what was being waited
			// for.
			sleep(5);
		}
	}

	static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			// The interrupt is kept for the caller.
			Thread.currentThread().interrupt();
		}
	}
}
