/*
 * Drives the MIDlet's menus through Phone, which starts it headless under MicroEmulator, sends
 * keys to the game screen and reads the screen's fields by reflection. Each test starts its own
 * Phone, usually already on the main menu through startToMenu. The @After hook stops whichever
 * Phone is left, so no game thread runs on into the next test. A press returns only once the game
 * loop has read the key, so an assertion right after a press sees its effect.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

// The menu screens, played with keys on the MIDlet as MicroEmulator runs it.
public class MenuTest {
	/**
	 * the Phone of the running test; a test that restarts the MIDlet replaces it, so stop reaches
	 * only the latest one
	 */
	private Phone phone;

	@After
	public void stop() {
		// null when the test failed before any start returned
		if (phone != null) {
			phone.stop();
		}
	}

	// scrolls a text screen down to its end and back: 8 moves it on while there is more, 2 back
	private void scrollDownAndBack() {
		// waits a full frame first, so hasAction is read for the text that was just opened
		phone.frame();
		assertTrue("the text is longer than its box", phone.is("hasAction"));
		int lines = 0;
		// each DOWN scrolls one line, so menuCursor counts the lines scrolled until hasAction
		// turns false at the text's end
		while (phone.is("hasAction")) {
			phone.press(Phone.DOWN);
			phone.frame();
			assertEquals(++lines, phone.i("menuCursor"));
		}
		// one DOWN past the end must leave the cursor where it was
		phone.press(Phone.DOWN);
		assertEquals(lines, phone.i("menuCursor"));
		// one UP more than needed, to check that the cursor stops at 0
		phone.press(Phone.UP, lines + 1);
		assertEquals(0, phone.i("menuCursor"));
	}

	@Test
	public void startShowsTwoSplashesThenAsksForSoundThenShowsTheMainMenu() {
		phone = Phone.start(false);
		List<Integer> splashes = new ArrayList<>();
		// keeps each distinct screen shown while gameMode is -3, in the order seen, until screen
		// 15 comes up with gameMode -2
		phone.waitFor("the sound question", () -> {
			if (phone.i("gameMode") == -3 && !splashes.contains(phone.i("screen"))) {
				splashes.add(phone.i("screen"));
			}
			return phone.i("gameMode") == -2 && phone.i("screen") == 15;
		});
		assertEquals("[0, 1]", splashes.subList(0, 2).toString());
		// SELECT answers the question and leaves option 4,0 at 1, while the right soft key used by
		// startToMenu leaves it at 2
		phone.press(Phone.SELECT);
		assertEquals(0, phone.i("screen"));
		assertEquals(1, phone.menu(4, 0));
		// stopped here so that the next start waits for a new MIDlet and not this one
		phone.stop();

		phone = Phone.startToMenu();
		assertEquals(0, phone.i("screen"));
		assertEquals(2, phone.menu(4, 0));
	}

	@Test
	public void optionsChangeSoundAndDifficultyAndOpenTheAboutText() {
		phone = Phone.startToMenu();
		phone.press(Phone.DOWN, 2);
		phone.press(Phone.SELECT);
		assertEquals(4, phone.i("screen"));
		// option 4,0 goes from 2 to 1, and two RIGHTs then reach only 2, its top
		phone.press(Phone.LEFT);
		assertEquals(1, phone.menu(4, 0));
		assertEquals(1, phone.menu(2, 1));
		phone.press(Phone.RIGHT, 2);
		assertEquals(2, phone.menu(4, 0));
		phone.press(Phone.DOWN);
		assertEquals(2, phone.menu(4, 1));
		// difficulty goes from 2 to 3 and stops there; three LEFTs then stop at 1
		phone.press(Phone.RIGHT, 2);
		assertEquals(3, phone.menu(4, 1));
		phone.press(Phone.LEFT, 3);
		assertEquals(1, phone.menu(4, 1));
		phone.press(Phone.DOWN);
		phone.press(Phone.SELECT);
		assertEquals(11, phone.i("screen"));
		scrollDownAndBack();
		phone.press(Phone.RIGHT_SOFT);
		assertEquals(4, phone.i("screen"));
	}

	@Test
	public void helpOpensAndScrollsAndTheRightSoftKeyGoesBack() {
		phone = Phone.startToMenu();
		phone.press(Phone.DOWN, 4);
		phone.press(Phone.SELECT);
		assertEquals(12, phone.i("screen"));
		scrollDownAndBack();
		phone.press(Phone.RIGHT_SOFT);
		assertEquals(0, phone.i("screen"));
		assertEquals(4, phone.i("menuCursor"));

		// a word wider than the box is broken at the box's edge
		String[] labels = (String[]) phone.get("labels");
		// labels is the screen's own array, so this edit is shown when the next SELECT, still on
		// entry 4, opens help again
		labels[74] = new String(new char[200]).replace('\0', 'x') + " " + labels[74];
		phone.press(Phone.SELECT);
		phone.frame();
		assertTrue(phone.i("lineCount") > 1);
	}

	@Test
	public void highScoresShowThirteenTablesAndTheRecordStoreIsReadBackOnTheNextStart() {
		phone = Phone.startToMenu();
		phone.press(Phone.DOWN, 3);
		phone.press(Phone.SELECT);
		assertEquals(5, phone.i("screen"));
		// 13 RIGHTs from table 1 stop at 13, and 13 LEFTs stop back at 1
		phone.press(Phone.RIGHT, 13);
		assertEquals(13, phone.menu(5, 0));
		phone.press(Phone.LEFT, 13);
		assertEquals(1, phone.menu(5, 0));
		phone.press(Phone.RIGHT_SOFT);

		// fills the screen's own array with known values, 1000 down, which must come back after
		// the restart
		int[] scores = (int[]) phone.get("highScores");
		for (int i = 0; i < scores.length; i++) {
			scores[i] = 1000 - i;
		}
		phone.set("unlockedLevel", (byte) 4);
		phone.press(Phone.UP);
		phone.press(Phone.SELECT);
		phone.press(Phone.DOWN);
		phone.press(Phone.RIGHT);
		// difficulty is raised to 3 and the four STARs of Phone.easy's unlock code are entered;
		// after the restart bestScores holds what that code sets, while unlockedLevel still reads
		// 4
		phone.press(Phone.STAR, 4);
		// back to the main menu, then the exit question, then yes: the MIDlet must end before the
		// next start reads the store
		phone.press(Phone.RIGHT_SOFT);
		phone.press(Phone.RIGHT_SOFT);
		phone.press(Phone.SELECT);
		phone.waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != phone.midlet);

		// true keeps the record store that start(false) would delete
		phone = Phone.start(true);
		phone.waitFor("the sound question", () -> phone.i("screen") == 15 && phone.i("gameMode") == -2);
		assertArrayEquals(scores, (int[]) phone.get("highScores"));
		assertEquals(4, phone.i("unlockedLevel"));
		assertEquals(4, phone.menuMax(3, 0));
		assertEquals(3, phone.menu(4, 1));
		assertArrayEquals(new byte[] { 15, 10, 10, 15 }, (byte[]) phone.get("bestScores"));
	}

	@Test
	public void campaignAndChallengeScreensKeepTheirBoundsAndOpenTheBriefings() {
		phone = Phone.startToMenu();
		phone.press(Phone.SELECT);
		assertEquals(3, phone.i("screen"));
		// a fresh store has only mission 1 open, so RIGHT leaves the choice at 1
		phone.press(Phone.RIGHT);
		assertEquals(1, phone.menu(3, 0));
		phone.press(Phone.SELECT);
		assertEquals(10, phone.i("screen"));
		scrollDownAndBack();
		// the first right soft key leaves the briefing for the campaign screen, the second leaves
		// that for the main menu
		phone.press(Phone.RIGHT_SOFT);
		phone.press(Phone.RIGHT_SOFT);
		assertEquals(0, phone.i("screen"));

		phone.press(Phone.DOWN);
		phone.press(Phone.SELECT);
		assertEquals(1, phone.i("screen"));
		// mode stops at 4 and comes back to 1, while the enemy count starts at its top of 5
		phone.press(Phone.RIGHT, 4);
		assertEquals(4, phone.menu(1, 0));
		phone.press(Phone.LEFT, 3);
		assertEquals(1, phone.menu(1, 0));
		assertEquals(5, phone.menu(1, 1));
		phone.press(Phone.DOWN);
		phone.press(Phone.RIGHT);
		assertEquals(5, phone.menu(1, 1));
		phone.press(Phone.LEFT);
		assertEquals(4, phone.menu(1, 1));
		phone.press(Phone.SELECT);
		assertEquals(14, phone.i("screen"));
		scrollDownAndBack();
		phone.press(Phone.RIGHT_SOFT);
		assertEquals(1, phone.i("screen"));
	}

	@Test
	public void exitAsksFirstAndYesEndsTheMidlet() {
		phone = Phone.startToMenu();
		// on the main menu the right soft key pauses and asks first, and DOWN then leaves the
		// cursor on entry 0
		phone.press(Phone.RIGHT_SOFT);
		assertTrue(phone.is("paused"));
		phone.press(Phone.DOWN);
		assertEquals(0, phone.i("menuCursor"));
		// a second right soft key answers no and the game runs on
		phone.press(Phone.RIGHT_SOFT);
		assertFalse(phone.is("paused"));
		assertTrue(phone.is("running"));
		phone.press(Phone.RIGHT_SOFT);
		phone.press(Phone.SELECT);
		phone.waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != phone.midlet);
		assertFalse(phone.is("running"));
		assertNotSame(phone.midlet, MIDletBridge.getCurrentMIDlet());
	}

	@Test
	public void theUnlockCodeOpensAllMissionsAndThenTheEnding() {
		phone = Phone.startToMenu();
		phone.press(Phone.DOWN, 2);
		phone.press(Phone.SELECT);
		// three STARs leave the campaign top at 1; only the fourth opens all 9
		phone.press(Phone.STAR, 3);
		assertEquals(1, phone.menuMax(3, 0));
		phone.press(Phone.STAR);
		assertEquals(9, phone.menuMax(3, 0));
		assertArrayEquals(new byte[] { 15, 10, 10, 15 }, (byte[]) phone.get("bestScores"));
		phone.press(Phone.STAR, 6);
		assertEquals(17, phone.i("screen"));
		// SELECT on the ending returns to the main menu
		phone.press(Phone.SELECT);
		assertEquals(0, phone.i("screen"));
	}

	@Test
	public void aHeldKeyMovesTheCursorOnceAndTheCursorStaysInItsBounds() {
		phone = Phone.startToMenu();
		phone.press(Phone.UP);
		assertEquals(0, phone.i("menuCursor"));
		int frame = phone.i("tickCounter");
		// DOWN is held for over 20 ticks yet moves the cursor only once
		phone.hold(Phone.DOWN, () -> phone.i("tickCounter") > frame + 20);
		assertEquals(1, phone.i("menuCursor"));
		// 5 DOWNs from entry 1 stop at entry 4, the last
		phone.press(Phone.DOWN, 5);
		assertEquals(4, phone.i("menuCursor"));
	}
}
