import java.io.File;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// Starts the MIDlet in MicroEmulator's headless mode and plays it through the GameScreen's own key handlers.
// The GameScreen's class belongs to MicroEmulator's class loader, so its fields are read by reflection.
final class Phone {
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
	static final int STAR = 42, NUM1 = 49, NUM3 = 51;

	final MIDlet midlet;
	final Object screen;

	private Phone(MIDlet midlet) {
		this.midlet = midlet;
		this.screen = Display.getDisplay(midlet).getCurrent();
	}

	// a fresh start: the record store left by an earlier start is deleted unless keepRecords
	static Phone start(boolean keepRecords) {
		if (!keepRecords) {
			delete(new File(System.getProperty("user.home"), ".microemulator"));
		}
		MIDlet before = MIDletBridge.getCurrentMIDlet();
		Headless.main(new String[] { "--rms", "file", "--classpath", new File("target/classes").toURI().toString(), "JTFAction" });
		waitFor("the MIDlet to start", () -> MIDletBridge.getCurrentMIDlet() != before
				&& MIDletBridge.getCurrentMIDlet().getClass().getName().equals("JTFAction")
				&& Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() != null, 20000);
		return new Phone(MIDletBridge.getCurrentMIDlet());
	}

	// starts and answers the sound question: the main menu is shown after it
	static Phone startToMenu() {
		Phone phone = start(false);
		phone.waitFor("the sound question", () -> phone.i("elapsed") == 15 && phone.i("pendingKey") == -2);
		phone.press(RIGHT_SOFT);
		return phone;
	}

	private static void delete(File f) {
		File[] files = f.listFiles();
		if (files != null) {
			for (File c : files) {
				delete(c);
			}
		}
		f.delete();
	}

	private static int keyIndex(int key) {
		switch (key) {
			case -7: return 6;
			case -6: return 5;
			case -5: case 53: return 4;
			case -4: case 54: return 3;
			case -3: case 52: return 2;
			case -2: case 56: return 1;
			case -1: case 50: return 0;
			case 42: return 7;
			case 49: return 10;
			case 51: return 12;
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

	// pressed and let go: the game loop sees one press
	void press(int key) {
		key("keyPressed", key);
		byte[] states = (byte[]) get("keyStates");
		waitFor("key " + key + " to be read", () -> states[keyIndex(key)] != 3);
		key("keyReleased", key);
		sleep(30);
	}

	void press(int key, int times) {
		for (int i = 0; i < times; i++) {
			press(key);
		}
	}

	// held down for the given time
	void hold(int key, long millis) {
		key("keyPressed", key);
		sleep(millis);
		key("keyReleased", key);
		sleep(30);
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
		if (MIDletBridge.getCurrentMIDlet() != midlet) {
			return;
		}
		set("running", false);
		waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != midlet);
	}

	static Field field(Class<?> c, String name) {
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
			sleep(5);
		}
	}

	static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
