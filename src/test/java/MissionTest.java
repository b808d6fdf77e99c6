/*
 * Plays missions and challenges end to end through Phone, choosing each one from the menus and
 * then walking, fighting, flying or firing with real key presses. After play, the screen's fields,
 * read by reflection, are checked for the outcome and for what the mission stored or unlocked. The
 * start helper gives a test a fresh MIDlet on easy difficulty with every mission open, stopping
 * the earlier one first, so one test can play several missions. The waits have long timeouts
 * because missions run in real time at the game's own step rate.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;

// The missions, chosen from the menus and played with keys on the MIDlet as MicroEmulator runs it.
public class MissionTest {
	private Phone phone;

	@After
	public void stop() {
		if (phone != null) {
			phone.stop();
		}
	}

	/**
	 * stops the earlier MIDlet first, so only one game runs and the new start waits for a MIDlet
	 * of its own
	 */
	private void start(int mission) {
		if (phone != null) {
			phone.stop();
		}
		phone = Phone.startToMenu();
		phone.easy(true);
		phone.campaign(mission);
	}

	@Test
	public void aCampaignMissionIsBriefedPlayedScoredAndOpensTheNext() {
		phone = Phone.startToMenu();
		// false keeps the missions locked, so winning mission 1 must open level 2 by itself
		phone.easy(false);
		phone.campaign(1);
		int pages = 0;
		// counts the message pages shown over the map before play; mission 1 has 4
		while (phone.page()) {
			pages++;
		}
		assertEquals(4, pages);
		// pairs of cells, x then y, each walked in straight lines from the last: first from (4, 4)
		// to (21, 4)
		phone.walk(4, 4, 21, 4, 21, 12, 2, 12, 2, 18, 11, 18, 18, 18);
		// heading 12 points along +x: heading(1, 0) = round((0 - 180) / 15 + 48) % 24 = 36 % 24 =
		// 12, so from (18, 18) weapon 2 fires at the tile at (22, 18)
		phone.fire(2, 12);
		phone.waitFor("the target wall to fall", () -> phone.tile(22, 18) != 62);
		// the path leads on through (23, 18), beyond the tile that had to change
		phone.walk(23, 18, 23, 22);
		assertTrue(phone.finish());
		assertTrue(phone.i("scoreTotal") > 0);
		// on a fresh store the first score becomes the top of the table
		assertEquals(phone.i("scoreTotal"), ((int[]) phone.get("highScores"))[0]);
		assertEquals(2, phone.i("unlockedLevel"));
		phone.press(Phone.SELECT);
		assertEquals(10, phone.i("screen"));
		// the result screen leads to screen 10, the campaign briefing, with mission 2 chosen
		assertEquals(2, phone.menu(3, 0));
	}

	@Test
	public void everyPictureAndSoundIsLoadedWithNoFallback() throws Exception {
		phone = Phone.startToMenu();
		phone.campaign(1);
		Object placeholder = phone.get("placeholder");
		List<Object> loaded = new ArrayList<>(Arrays.asList((Object[]) phone.get("sprites")));
		loaded.addAll(Arrays.asList((Object[]) phone.get("hudSprites")));
		loaded.addAll(Arrays.asList((Object[]) phone.get("weaponSprites")));
		loaded.add(phone.get("flamerSprite"));
		loaded.addAll(Arrays.asList((Object[]) phone.get("midiData")));
		// the index runs across all the arrays in the order they were added, so 14 and 30 are
		// counted from the start of sprites
		for (int i = 0; i < loaded.size(); i++) {
			// sprites 14 and 30, tiles that are not drawn, are set to the ground sprite
			assertTrue("resource " + i, i == 14 || i == 30 || loaded.get(i) != null && loaded.get(i) != placeholder);
		}
		// a resource of more than 32 KB is read whole
		File large = new File("target/classes/large.txt");
		try {
			// target/classes is the classpath the MIDlet is started with, so loadResource finds
			// the file as /large.txt; finally deletes it even when the check fails
			Files.write(large.toPath(), new byte[40000]);
			// loadResource is static, so it is invoked with a null target
			assertEquals(40000, ((byte[]) phone.midlet.getClass().getMethod("loadResource", String.class).invoke(null, "/large.txt")).length);
		} finally {
			large.delete();
		}
	}

	@Test
	public void theLastMissionEndsAtItsExitAndLeadsToTheEnding() {
		// mission 9 is open only because start enters the unlock code
		start(9);
		phone.walk(2, 2, 30, 2, 30, 10, 14, 10, 14, 17, 35, 17);
		assertTrue(phone.finish());
		phone.press(Phone.SELECT);
		assertEquals(17, phone.i("screen"));
	}

	@Test
	public void theExitCountsOnlyAfterTheAlarm() {
		start(2);
		phone.walk(3, 4, 12, 4, 12, 13, 4, 13, 4, 18, 18, 18, 18, 20);
		// the walk up to (18, 20) leaves the alarm off, and only the step to (18, 22) raises it;
		// reaching the exit later then ends the mission
		assertFalse(phone.is("alarmRaised"));
		phone.walk(18, 22);
		assertTrue(phone.is("alarmRaised"));
		phone.walk(18, 24, 3, 24, 3, 30, 18, 30);
		assertTrue(phone.finish());
	}

	@Test
	public void rocketsBlowUpTheTargetWallAndTheDepot() {
		start(3);
		phone.walk(3, 4, 20, 4, 36, 4, 48, 4, 48, 7, 53, 7);
		// heading 6 points along -y: heading(0, -1) = round((-90 - 180) / 15 + 48) % 24 = 30 % 24
		// = 6
		phone.fire(2, 6);
		assertTrue(phone.finish());

		start(6);
		phone.walk(24, 18, 24, 2, 10, 2, 6, 2, 6, 9, 8, 9);
		phone.fire(2, 12);
		assertTrue(phone.finish());
	}

	@Test
	public void theGunshipsReachTheFarEdge() {
		start(4);
		phone.fly();
		assertTrue(phone.finish());
		start(7);
		phone.fly();
		assertTrue(phone.finish());
	}

	@Test
	public void theHostageFollowsToTheExit() {
		start(5);
		phone.walk(2, 3, 39, 3);
		// the hostage's message gets paged, or the alarm rises instead, before the walk goes on
		phone.waitFor("the hostage", () -> phone.page() || phone.is("alarmRaised"));
		phone.walk(52, 3);
		assertTrue(phone.finish());
	}

	@Test
	public void everyBeaconIsCountedDown() {
		start(8);
		// mission 8 opens with 5 beacons; reaching (7, 2) counts one off, and the rest of the path
		// takes the count to 0
		assertEquals(5, phone.i("beaconsLeft"));
		phone.walk(2, 2, 7, 2);
		assertEquals(4, phone.i("beaconsLeft"));
		phone.walk(13, 2, 13, 3, 12, 3, 12, 12, 8, 12, 8, 8, 3, 8, 3, 13);
		assertEquals(0, phone.i("beaconsLeft"));
		assertTrue(phone.finish());
	}

	@Test
	public void challengesAreWonAndRaiseTheEnemyCountAndItsCap() {
		phone = Phone.startToMenu();
		phone.easy(false);
		phone.challenge(1, 5);
		phone.hunt();
		assertTrue(phone.finish());
		// winning with 5 enemies sets the count to 6 and stores 6 as the first best score
		assertEquals(6, phone.menu(1, 1));
		assertEquals(6, ((byte[]) phone.get("bestScores"))[0]);
		phone.press(Phone.SELECT);
		assertEquals(1, phone.i("screen"));

		phone.challenge(2, 1);
		phone.fly();
		assertTrue(phone.finish());
		phone.press(Phone.SELECT);

		phone.challenge(3, 1);
		phone.breakThrough();
		assertTrue(phone.finish());
		phone.press(Phone.SELECT);

		phone.challenge(4, 1);
		phone.fly();
		assertTrue(phone.finish());
		// winning challenge 4 with 1 enemy sets the count to 2
		assertEquals(2, phone.menu(1, 1));
	}

	@Test
	public void aMissionIsLostAtNoHealthOrWhenItsTimeRunsOutAndIsTriedAgain() {
		phone = Phone.startToMenu();
		phone.challenge(2, 5);
		// no key is pressed, so the fixed gun of challenge 2 is left to fall, which ends the
		// mission with the player's health at 0 or below
		phone.waitFor("the fixed gun to fall", phone::over, 120000);
		assertTrue(phone.actor(0, "health") <= 0);
		phone.waitFor("the lost message", () -> ((byte[][]) phone.get("messageIds"))[phone.i("messageId")][0] == 65);
		assertFalse(phone.finish());
		// from the result screen a lost challenge leads back to its briefing, screen 14
		phone.press(Phone.SELECT);
		assertEquals(14, phone.i("screen"));
		phone.press(Phone.RIGHT_SOFT);

		phone.challenge(3, 1);
		// the row count of the map built for 1 enemy, compared after the reload
		int rows = ((byte[]) phone.get("mapSize"))[1];
		// its clock's 1:29 is 89 s of play
		phone.waitFor("the time to run out", phone::over, 180000);
		assertEquals(0, phone.i("missionTimeLeft"));
		assertFalse(phone.finish());
		phone.press(Phone.SELECT);
		// the first SELECT leads to the briefing and the second loads the same challenge again
		phone.press(Phone.SELECT);
		phone.waitFor("the challenge to load again", () -> phone.i("gameMode") == -1);
		// challenge 3 runs as mission 11, its clock back at the full 89 s
		assertEquals(11, phone.i("mission"));
		assertEquals(89, phone.i("missionTimeLeft"));
		// the same number of enemies builds the same number of wall rows
		assertEquals(rows, ((byte[]) phone.get("mapSize"))[1]);
	}

	@Test
	public void theGameMakesNoMoreThan24StepsASecond() {
		phone = Phone.startToMenu();
		phone.campaign(1);
		while (phone.page()) {
			// the steps are counted in play, after the messages
		}
		long start = System.nanoTime();
		int steps = phone.i("stepCount");
		Phone.sleep(5000);
		steps = phone.i("stepCount") - steps;
		double seconds = (System.nanoTime() - start) / 1e9;
		// 2 steps of slack cover reads of stepCount that fall off the ends of the timed span: 5.0
		// s allows 24 * 5 + 2 = 122
		assertTrue(steps + " steps in " + seconds + " s", steps <= 24 * seconds + 2);
	}

	@Test
	public void theInGameMenuPausesTheMissionAndLeavesIt() {
		start(1);
		phone.walk(4, 4, 8, 4);
		int x = phone.actor(0, "posX");
		// the in-game menu, screen 2, stops play: gameMode -2, and the player's x is unchanged
		// after SELECT resumes
		phone.press(Phone.LEFT_SOFT);
		assertEquals(2, phone.i("screen"));
		assertEquals(-2, phone.i("gameMode"));
		phone.press(Phone.SELECT);
		assertEquals(-1, phone.i("gameMode"));
		assertEquals(x, phone.actor(0, "posX"));
		phone.walk(10, 4);
		// losing the display brings up the same in-game menu as the left soft key does
		phone.hideNotify();
		assertEquals(2, phone.i("screen"));
		phone.press(Phone.SELECT);
		assertEquals(-1, phone.i("gameMode"));
		phone.hideNotify();
		// the third entry leaves the mission for the main menu
		phone.press(Phone.DOWN, 2);
		phone.press(Phone.SELECT);
		assertEquals(0, phone.i("screen"));
		assertEquals(-2, phone.i("gameMode"));
	}

	@Test
	public void pickUpsAndAMine() {
		start(1);
		phone.walk(4, 4, 21, 4);
		// the pick-up at (21, 4) opens weapon 1 and puts it in hand
		assertTrue(((boolean[]) phone.get("weaponUnlocked"))[1]);
		assertEquals(1, phone.actor(0, "actorClass"));
		phone.walk(21, 12, 17, 12);
		int health = phone.actor(0, "health");
		phone.walk(16, 12);
		// the tile at (16, 12) is taken, leaving 0, and health rises
		assertEquals(0, phone.tile(16, 12));
		assertTrue(phone.actor(0, "health") > health);

		start(2);
		phone.walk(3, 4, 8, 4);
		phone.waitFor("the camouflage's message", phone::page);
		// stealthMode holds while the camouflage's message is shown and is off after SELECT
		assertTrue(phone.is("stealthMode"));
		phone.press(Phone.SELECT);
		assertFalse(phone.is("stealthMode"));

		start(8);
		phone.walk(2, 2, 8, 2, 8, 5);
		// tile 26 at (8, 5) goes to 0 when the mine goes off, and health drops
		assertEquals(26, phone.tile(8, 5));
		health = phone.actor(0, "health");
		phone.waitFor("the mine to go off", () -> phone.tile(8, 5) == 0);
		assertTrue(phone.actor(0, "health") < health);
	}
}
