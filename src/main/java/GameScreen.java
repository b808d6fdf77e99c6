/*
 * Runs a top-down action game on a MIDP canvas: run() loops at 24 steps a second, calling
 * updateGame to advance state and paintFrame to draw into backImage, which paint copies to the
 * display with an optional vertical shake. gameMode picks the phase (-3 splash logos, -2 menu
 * screens chosen by screen, -1 play, -4 a paged message that freezes play, -5 mission end), and
 * screen 16 loads a mission's images one group per step before loadMap builds the tile grid and
 * the actors. Positions are fixed point at 1024 units per tile, and the view is drawn rotated
 * around the player from per-heading cell lists built once in the constructor. High scores,
 * progress and one option are kept in a record store named save.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class GameScreen extends BaseCanvas implements Runnable {
	/**
	 * Writes the save record and silences music before asking the MIDlet to destroy itself and
	 * notifying the platform, so progress is stored before the application shuts down.
	 */
	private void exitGame() {
		saveRecord();
		stopMidi();
		JTFAction.instance.destroyApp(false);
		JTFAction.instance.notifyDestroyed();
	}

	/**
	 * Closes the current player, ignoring any failure from close, and drops the reference either
	 * way so the next playMidi starts fresh.
	 */
	private void stopMidi() {
		if (midiPlayer != null) {
			try {
				midiPlayer.close();
			} catch (Exception e) {
			}
		}
		midiPlayer = null;
	}

	/**
	 * Plays track index from midiData, looping loopCount times; a value of 2 in the sound option
	 * (menuValues[4][0]) means sound is off and nothing plays. Each call replaces the previous
	 * player, so only one track sounds at a time: a shot sound cuts off the menu music.
	 */
	private void playMidi(int index, int loopCount) {
		if (menuValues[4][0] == 2) return;
		try {
			if (midiPlayer != null) {
				midiPlayer.close();
				midiPlayer = null;
			}
			// A new player is built from the in-memory track bytes on every call; any failure
			// while creating or realizing it is swallowed and the game continues silently.
			midiPlayer = Manager.createPlayer(new ByteArrayInputStream(midiData[index]), "audio/midi");
			midiPlayer.realize();
			midiPlayer.setLoopCount(loopCount);
		} catch (Exception e) {
		}
		try {
			// start sits in its own try, so a player that could not be set up is passed over as
			// well.
			midiPlayer.start();
		} catch (Exception e) {
		}
	}

	/**
	 * Runs one menu step while gameMode is -2: the loading screen, then confirm (keys 4/5), back
	 * (key 6), up/down (keys 0/1) and value changes with left/right (keys 2/3). Presses are
	 * compared against pressedLevel, which updateGame sets before calling this.
	 */
	private void updateState() {
		// Screen 16 loads a mission incrementally: loadingProgress runs from -1 to sprites.length
		// + 1 (75), one group per step, so the loading ring in paintScreen advances between loads.
		// Every mission start reloads all images, since startMission resets the counter to -1.
		if (super.screen == 16) {
			if (loadingProgress == -1) {
				// Step -1 allocates the image arrays; here and below, a file that fails to load is
				// replaced by the shared 1x1 placeholder, so a slot still holds an image.
				weaponSprites = new Image[2];
				try {
					weaponSprites[0] = Image.createImage("/raketts.png");
					weaponSprites[1] = Image.createImage("/smoke.png");
				} catch (Exception e) {
					weaponSprites[0] = placeholder;
					weaponSprites[1] = placeholder;
				}
				sprites = new Image[74];
				hudSprites = new Image[9];
			} else if (loadingProgress < sprites.length) {
				try {
					// Steps 0..73 load one numbered sprite each, zero-padded to two digits: step 7
					// loads /07.png, step 42 loads /42.png.
					sprites[loadingProgress] = Image.createImage("/" + (loadingProgress < 10 ? "0" : "") + loadingProgress + ".png");
				} catch (Exception e) {
					sprites[loadingProgress] = placeholder;
				}
				// The first nine steps also load the HUD sheets a00..a08 into hudSprites.
				if (loadingProgress < hudSprites.length) {
					try {
						hudSprites[loadingProgress] = Image.createImage("/a0" + loadingProgress + ".png");
					} catch (Exception e) {
						hudSprites[loadingProgress] = placeholder;
					}
				}
			} else if (loadingProgress == sprites.length) {
				// Step 74 loads the flame sheet and points tile slots 14 and 30 at the current
				// groundSprite reference.
				try {
					flamerSprite = Image.createImage("/flamer.png");
				} catch (Exception e) {
					flamerSprite = placeholder;
				}
				sprites[14] = groundSprite;
				sprites[30] = groundSprite;
			} else if (loadingProgress == sprites.length + 1) {
				// Step 75 builds the map and actors, switches to play (gameMode -1), opens the
				// mission's start message as a blocking message if it has pages, primes the view
				// projection, and clears keys and timed tile effects so nothing carries over from
				// the previous mission.
				loadMap();
				super.gameMode = -1;
				// Missions 9 to 12 map to messageIds rows 8 to 11, which are empty, so they begin
				// without a message.
				if (messageIds[startMessageIds[mission]].length != 0) {
					showMessage(startMessageIds[mission], true);
				}
				updateView(false);
				warmUpRandom();
				stopMidi();
				for (int i = 0; i < 14; i++) {
					super.keyStates[i] = 0;
				}
				for (int i = 0; i < effectSlots.length; effectSlots[i++] = -1) {
				}
			}
			// The counter also advances after step 75, but gameMode is then no longer -2, so
			// updateState is not called again for this load.
			loadingProgress++;
			return;
		}
		// On the extra-mission screen the count entry's maximum follows bestScores for the
		// selected mission, and the current value is pulled down to it: switching to a mission
		// whose best is 5 while 8 is set shows 5.
		if (super.screen == 1) {
			menuMaxValues[1][1] = bestScores[menuValues[1][0] - 1];
			if (menuValues[1][1] > menuMaxValues[1][1]) menuValues[1][1] = menuMaxValues[1][1];
		}
		// Each press of key 7 on the options screen counts in starPresses; every fourth press (4,
		// 8, ...) makes all nine story missions selectable and raises every bestScores entry to
		// its scoreCaps value, and the tenth press opens screen 17. saveScore stops unlocking
		// levels once starPresses is non-zero.
		if (super.keyStates[7] > super.pressedLevel && super.screen == 4) {
			starPresses++;
			if ((starPresses & 3) == 0) {
				menuMaxValues[3][0] = 9;
				for (int i = 0; i < scoreCaps.length; i++) {
					bestScores[i] = scoreCaps[i];
				}
			}
			if (starPresses == 10) {
				super.screen = 17;
			}
		}
		// Confirm keys 4 and 5 act per screen: they move between screens, start missions or answer
		// the sound prompt.
		if (super.keyStates[4] > super.pressedLevel || super.keyStates[5] > super.pressedLevel) {
			switch (super.screen) {
				case 0:
					// While the main menu shows its pause overlay, confirm clears running, which
					// ends the run loop and leads to exitGame.
					if (paused) {
						running = false;
						return;
					}
					// Main-menu cursor positions 0 to 4 open screens 3, 1, 4, 5 and 12; the cursor
					// is reset so the new screen starts at its first entry.
					switch (menuCursor) {
						case 0:
							super.screen = 3;
							break;
						case 1:
							super.screen = 1;
							break;
						case 2:
							super.screen = 4;
							break;
						case 3:
							super.screen = 5;
							break;
						case 4:
							super.screen = 12;
							break;
						default:
							break;
					}
					menuCursor = 0;
					break;
				case 1:
					menuCursor = 0;
					super.screen = 14;
					break;
				case 2:
					// On the in-game menu, entry 0 returns to the screen and mode saved in
					// resumeScreen/resumeMode, entry 2 abandons the mission for the main menu with
					// music, and entry 1 (sound) changes only with left/right.
					switch (menuCursor) {
						case 0:
							super.screen = super.resumeScreen;
							super.gameMode = super.resumeMode;
							break;
						case 2:
							super.gameMode = -2;
							// Integer.MAX_VALUE switches off any running screen shake.
							shakeStep = Integer.MAX_VALUE;
							playMidi(5, 25);
							super.screen = 0;
							menuCursor = 0;
							break;
						default:
							break;
					}
					break;
				case 3:
					menuCursor = 0;
					super.screen = 10;
					break;
				case 4:
					if (menuCursor == 2) {
						menuCursor = 0;
						super.screen = 11;
					}
					break;
				case 10:
					// Story missions are numbered from 0, while the selection entry counts from 1.
					startMission((byte) (menuValues[3][0] - 1));
					break;
				case 13:
					// After a win, story missions before 8 advance the selection (capped at 9) and
					// show the next briefing, mission 8 shows screen 17, and missions 9 to 12
					// return to the extra-mission screen; after a loss the same mission's briefing
					// (10 or 14) opens again.
					if (missionOver) {
						if (mission < 8) {
							if (menuValues[3][0] < 9) {
								menuValues[3][0]++;
							}
							menuCursor = 0;
							super.screen = 10;
							break;
						}
						if (mission == 8) {
							super.screen = 17;
							break;
						}
						if (mission < 13) {
							super.screen = 1;
						}
						break;
					}
					menuCursor = 0;
					super.screen = mission < 9 ? 10 : 14;
					break;
				case 14:
					// Extra missions occupy mission numbers 9 to 12, so selection 1..4 maps to
					// 9..12.
					startMission((byte) ((menuValues[1][0] - 1) + 9));
					break;
				case 15:
					// The sound prompt stores its answer in both copies of the sound option:
					// confirm writes 1 and starts the menu music, while the back key below writes
					// 2 and stays silent.
					menuValues[4][0] = 1;
					menuValues[2][1] = 1;
					super.screen = 0;
					playMidi(5, 25);
					break;
				case 17:
					menuCursor = 0;
					super.screen = 0;
					break;
				default:
					break;
			}
		}
		// Key 6 is back: on the main menu it toggles the exit overlay, elsewhere it returns to the
		// parent screen with the cursor on the entry that opened the child.
		if (super.keyStates[6] > super.pressedLevel) {
			switch (super.screen) {
				case 0:
					paused = !paused;
					break;
				case 1:
					super.screen = 0;
					menuCursor = 1;
					break;
				case 3:
					super.screen = 0;
					menuCursor = 0;
					break;
				case 4:
					super.screen = 0;
					menuCursor = 2;
					break;
				case 5:
					super.screen = 0;
					menuCursor = 3;
					break;
				case 10:
					menuCursor = 0;
					super.screen = 3;
					break;
				case 11:
					super.screen = 4;
					menuCursor = 2;
					break;
				case 12:
					super.screen = 0;
					menuCursor = 4;
					break;
				case 13:
					// After winning mission 8 the back key does nothing, leaving confirm (to
					// screen 17) as the only way on.
					if (mission == 8 && missionOver) {
						break;
					}
					super.screen = mission < 9 ? 3 : 1;
					menuCursor = 0;
					break;
				case 14:
					menuCursor = 0;
					super.screen = 1;
					break;
				case 15:
					menuValues[4][0] = 2;
					menuValues[2][1] = 2;
					super.screen = 0;
					break;
				default:
					break;
			}
		}
		// Up stops at entry 0; it also scrolls the text screens back, since there menuCursor is
		// the scroll position.
		if (super.keyStates[0] > super.pressedLevel && !paused && menuCursor > 0) {
			menuCursor--;
		}
		if (super.keyStates[1] > super.pressedLevel && !paused) {
			// Screens 10 to 14 lie past the end of menuLabelIds, so there only the second test
			// moves the cursor, and only while hasAction says more text lies below.
			if (super.screen < menuLabelIds.length && menuCursor < menuLabelIds[super.screen].length - 1) {
				menuCursor++;
			}
			if ((super.screen == 12 || super.screen == 11 || super.screen == 10 || super.screen == 14) && hasAction) {
				menuCursor++;
			}
		}
		// Left/right change the selected entry's value within 1..menuMaxValues; an entry whose
		// maximum is -128 fails both tests and never changes. The bounds checks keep screens
		// without value rows (10 and above) from indexing menuValues.
		if (super.keyStates[2] > super.pressedLevel && super.screen < menuValues.length && menuCursor < menuValues[super.screen].length && menuValues[super.screen][menuCursor] > 1) {
			menuValues[super.screen][menuCursor]--;
			applyMenuValue();
		}
		if (super.keyStates[3] > super.pressedLevel && super.screen < menuValues.length && menuCursor < menuValues[super.screen].length && menuValues[super.screen][menuCursor] < menuMaxValues[super.screen][menuCursor]) {
			menuValues[super.screen][menuCursor]++;
			applyMenuValue();
		}
	}

	/**
	 * Keeps the sound option shared between the options screen (entry [4][0]) and the in-game menu
	 * (entry [2][1]), copying from whichever screen changed it. Only the options screen starts or
	 * stops music at once; a change on the in-game menu takes effect at the next playMidi call.
	 */
	private void applyMenuValue() {
		if (super.screen == 4) {
			menuValues[2][1] = menuValues[4][0];
		}
		if (super.screen == 2) {
			menuValues[4][0] = menuValues[2][1];
		}
		if (super.screen == 4 && menuCursor == 0) {
			if (menuValues[4][0] == 1) {
				playMidi(5, 25);
			} else
				stopMidi();
		}
	}

	/**
	 * Draws one label per line, 12 pixels apart, with the entry under menuCursor in the pulsing
	 * colour and the rest in a fixed colour.
	 */
	private void drawMenuItems(byte[] labels, int x, int y) {
		for (int i = 0; i < labels.length; i++) {
			drawLabel(labels[i], x, y, menuCursor == i ? pulseColor() : 12237498, false);
			y += 12;
		}
	}

	/**
	 * Returns a grey that ramps up and down with tickCounter: t = tickCounter & 15 folds into a
	 * triangle 0..7..0 and the level is 30 + 30 * t in all three channels. tickCounter 5 gives
	 * 180; 12 folds to 3 and gives 120; the cycle repeats every 16 menu steps.
	 */
	private int pulseColor() {
		int v = 30 + 30 * ((tickCounter & 15) < 8 ? (tickCounter & 15) : (15 - (tickCounter & 15)));
		return (v << 16) + (v << 8) + v;
	}

	/**
	 * Draws a filled triangle from vertical lines: direction 0 points left and 1 points right
	 * (apex 5 pixels left or right of x, centred on y + 5), 2 points down and 3 points up (7
	 * pixels wide from x). drawScrollArrows uses 2 for more text below and 3 for text above.
	 */
	private void drawArrow(int x, int y, int direction) {
		super.graphics.setColor(pulseColor());
		if (direction == 0) {
			for (int i = 0; i < 5; i++) {
				super.graphics.drawLine(x - 5 + i, y + 5 - i, x - 5 + i, y + 5 + i);
			}
		} else if (direction == 1) {
			for (int i = 0; i < 5; i++) {
				super.graphics.drawLine(x + 5 - i, y + 5 - i, x + 5 - i, y + 5 + i);
			}
		} else if (direction == 2) {
			for (int i = 0; i <= 3; i++) {
				super.graphics.drawLine(x + i, y, x + i, y + i);
				super.graphics.drawLine(x + 5 + 1 - i, y, x + 5 + 1 - i, y + i);
			}
		} else if (direction == 3) {
			for (int i = 0; i <= 3; i++) {
				super.graphics.drawLine(x + i, y + 2 + 1, x + i, y + 2 + 1 - i);
				super.graphics.drawLine(x + 5 + 1 - i, y + 2 + 1, x + 5 + 1 - i, y + 2 + 1 - i);
			}
		}
	}

	/**
	 * Builds each line as its label plus, unless the entry's maximum is -128, a value that is
	 * either the number or, when valueLabels is given, the label picked by value - 1 from that
	 * entry's row. The line is centred on centerX, and the selected adjustable entry gets a left
	 * arrow unless at 1 and a right arrow unless at its maximum.
	 */
	private void drawMenuEntries(byte[] labels, byte[] values, int y, int centerX, byte[][] valueLabels) {
		for (int i = 0; i < labels.length; i++) {
			String s = super.labels[labels[i]] + (menuMaxValues[super.screen][i] == -128 ? "" : " " + (valueLabels == null ? String.valueOf(values[i]) : super.labels[valueLabels[i][values[i] - 1]]));
			int width = super.graphics.getFont().stringWidth(s) >> 1;
			drawText(s, centerX - width, y, menuCursor == i ? pulseColor() : 12237498, false);
			if (menuMaxValues[super.screen][i] != -128 && menuCursor == i) {
				if (menuValues[super.screen][i] != 1) {
					drawArrow(centerX - width - 5, y, 0);
				}
				if (menuValues[super.screen][i] != menuMaxValues[super.screen][i]) {
					drawArrow(centerX + width + 5, y, 1);
				}
			}
			y += 12;
		}
	}

	/**
	 * Draws s first in black one pixel down and right as a shadow, then in color on top; with
	 * center set, x is recomputed to centre the text on the screen. Anchor 20 is TOP|LEFT.
	 */
	private void drawText(String s, int x, int y, int color, boolean center) {
		super.graphics.setColor(0);
		if (center) {
			x = (screenCenterX) - ((super.graphics.getFont().stringWidth(s)) >> 1);
		}
		super.graphics.drawString(s, x + 1, y + 1, 20);
		super.graphics.setColor(color);
		super.graphics.drawString(s, x, y, 20);
	}

	/**
	 * Same shadowed drawing as drawText, for a label looked up by id.
	 */
	private void drawLabel(int id, int x, int y, int color, boolean center) {
		super.graphics.setColor(0);
		if (center) {
			x = (screenCenterX) - ((super.graphics.getFont().stringWidth(super.labels[id])) >> 1);
		}
		super.graphics.drawString(super.labels[id], x + 1, y + 1, 20);
		super.graphics.setColor(color);
		super.graphics.drawString(super.labels[id], x, y, 20);
	}

	/**
	 * Resets the clip, which drawWrappedText may have narrowed, then shows a down arrow when more
	 * text lies below (hasAction) and an up arrow once the text has been scrolled (menuCursor >
	 * 0).
	 */
	private void drawScrollArrows() {
		super.graphics.setClip(0, 0, screenWidth, screenHeight);
		if (hasAction) {
			drawArrow(screenCenterX - 7, screenHeight - 9, 2);
		}
		if (menuCursor > 0) {
			drawArrow(screenCenterX + 2, screenHeight - 8, 3);
		}
	}

	/**
	 * Paints the current menu screen into the back buffer; leftLabel and rightLabel are the
	 * soft-key captions drawn in the bottom corners at the end, 10 and 11 unless a screen
	 * overrides them.
	 */
	private void paintScreen() {
		super.graphics.setClip(0, 0, screenWidth, screenHeight);
		setFont(super.smallFont, false);
		int leftLabel = 10;
		int rightLabel = 11;
		// Screens 2, 15, 16 and 17 draw their own background (2 sits over the game frame); every
		// other screen tiles menuSprites[0] across the display and adds the corner pictures where
		// listed.
		if (super.screen != 2 && super.screen != 15 && super.screen != 16 && super.screen != 17) {
			for (int y = 0; y < screenHeight; y += menuSprites[0].getHeight()) {
				for (int x = 0; x < screenWidth; x += menuSprites[0].getWidth()) {
					super.graphics.drawImage(menuSprites[0], x, y, 20);
				}
			}
			if (super.screen != 10 && super.screen != 14 && super.screen != 12 && super.screen != 11) {
				if (super.screen != 5 && super.screen != 13) {
					super.graphics.drawImage(menuSprites[2], 5, 5, 20);
				}
				if (super.screen != 4) {
					// Anchor 40 (BOTTOM|RIGHT) puts this picture in the lower-right corner.
					super.graphics.drawImage(menuSprites[1], screenWidth, screenHeight, 40);
				}
			}
		}
		switch (super.screen) {
			case 0:
				drawMenuItems(menuLabelIds[0], 15, 55);
				leftLabel = 9;
				rightLabel = 5;
				// The pause overlay is a grey strip over the bottom 40 pixels holding a question
				// label, with captions 98 and 99 for the confirm and back keys that updateState
				// handles.
				if (paused) {
					super.graphics.setClip(0, 0, screenWidth, screenHeight);
					super.graphics.setColor(6908265);
					super.graphics.fillRect(0, screenHeight - 40, screenWidth, 40);
					super.graphics.setColor(0);
					super.graphics.drawRect(0, screenHeight - 40, screenWidth, 40);
					drawWrappedText(super.labels[121], screenCenterX, screenHeight - 40 + 5, screenWidth, screenHeight, 0, 17, false);
					leftLabel = 98;
					rightLabel = 99;
				}
				break;
			case 1:
				drawText(super.labels[13], 5, screenCenterY - 14, 16777215, false);
				// Extra-mission titles follow the nine story titles, so selection 1..4 reads
				// titleIds 9..12.
				drawWrappedText(super.labels[titleIds[(menuValues[1][0] - 1) + 9]], 10, screenCenterY, screenWidth - 10, screenHeight, 0, 20, false);
				drawMenuEntries(menuLabelIds[1], menuValues[1], screenCenterY + 25, 60, null);
				break;
			case 2:
				super.graphics.setColor(5845777);
				super.graphics.fillRect(15, 25, screenWidth - 30, 55);
				drawMenuEntries(menuLabelIds[2], menuValues[2], 35, screenCenterX, gameMenuValueLabels);
				leftLabel = 12;
				rightLabel = 12;
				// The corner icon from sprites[65] is drawn only once sprites have been loaded;
				// before any mission, caption 9 is used instead.
				if (sprites[65] != null) {
					super.graphics.setClip(3, screenHeight - 3 - 13, 13, 13);
					super.graphics.drawImage(sprites[65], -10, screenHeight - 3 - 13, 20);
				} else
					leftLabel = 9;
				break;
			case 3:
				drawText(super.labels[13], 5, screenCenterY - 4, 16777215, false);
				drawWrappedText(super.labels[titleIds[menuValues[3][0] - 1]], 10, screenCenterY + 10, screenWidth - 20, screenHeight, 0, 20, false);
				drawMenuEntries(menuLabelIds[3], menuValues[3], screenCenterY + 35, 60, null);
				break;
			case 4:
				drawMenuEntries(menuLabelIds[4], menuValues[4], screenCenterY, screenCenterX, optionsValueLabels);
				leftLabel = 12;
				break;
			case 5:
				drawLabel(100, 0, 5, 16777215, true);
				// The high-score screen names missions 1 to 9 with label 101 and missions 10 to 13
				// with label 1 renumbered from 1: value 11 shows label 1 followed by 2.
				drawText(super.labels[(menuValues[5][0] <= 9 ? 101 : 1)] + " " + (menuValues[5][0] + (menuValues[5][0] <= 9 ? 0 : -9)), 0, 20, 16777215, true);
				drawMenuEntries(menuLabelIds[5], menuValues[5], screenHeight - 15, screenCenterX - 20, null);
				// Each mission owns three consecutive highScores entries starting at (value - 1) *
				// 3; value 2 shows entries 3, 4 and 5.
				for (int i = 0; i < 3; i++) {
					drawText("#" + (i + 1) + ": " + highScores[menuValues[5][0] * 3 - 3 + i], 5, 50 + i * 15, 16777215, false);
				}
				leftLabel = 12;
				break;
			case 10:
				drawWrappedText(super.labels[(titleIds[menuValues[3][0] - 1])], screenCenterX, 2, screenWidth - 5, screenHeight, 0, 17, false);
				super.graphics.setColor(16777215);
				// drawWrappedText gets menuCursor as the scroll position and its result is kept in
				// hasAction, which decides whether the down key may scroll further and whether the
				// down arrow shows.
				hasAction = drawWrappedText(super.labels[hintIds[menuValues[3][0] - 1]], 5, 30, screenWidth - 10, screenHeight - 45, menuCursor, 20, false);
				drawScrollArrows();
				break;
			case 11:
				drawLabel(73, 0, 5, 16777215, true);
				leftLabel = 12;
				hasAction = drawWrappedText(super.labels[105], 5, 20, screenWidth - 10, screenHeight - 35, menuCursor, 20, false);
				drawScrollArrows();
				break;
			case 12:
				drawLabel(4, 0, 5, 16777215, true);
				leftLabel = 12;
				hasAction = drawWrappedText(super.labels[74], 5, 20, screenWidth - 10, screenHeight - 35, menuCursor, 20, false);
				drawScrollArrows();
				break;
			case 13:
				drawWrappedText(super.labels[missionOver ? 14 : 15], screenCenterX, 5, screenWidth - 5, screenHeight, 0, 17, false);
				if (missionOver) {
					// After a win the results list remaining health, kills, time bonus and the
					// final score as computed by saveScore.
					drawText(super.labels[76] + actors[0].health, 5, 40, 16777215, false);
					drawText(super.labels[77] + kills, 5, 55, 16777215, false);
					drawText(super.labels[96] + timeBonus, 5, 70, 16777215, false);
					drawText(super.labels[95] + scoreTotal, 5, 85, 16777215, false);
				}
				if (missionOver && mission == 8) {
					rightLabel = 12;
				}
				break;
			case 14:
				drawWrappedText(super.labels[(titleIds[(menuValues[1][0] - 1) + 9])], screenCenterX, 2, screenWidth - 5, screenHeight, 0, 17, false);
				super.graphics.setColor(16777215);
				hasAction = drawWrappedText(super.labels[(hintIds[(menuValues[1][0] - 1) + 9])], 5, 30, screenWidth - 10, screenHeight - 45, menuCursor, 20, false);
				drawScrollArrows();
				break;
			case 15:
				super.graphics.setColor(0);
				super.graphics.fillRect(0, 0, screenWidth, screenHeight);
				drawWrappedText(super.labels[97], screenCenterX, screenCenterY, screenWidth, screenHeight, 0, 17, false);
				leftLabel = 98;
				rightLabel = 99;
				break;
			case 16:
				// The loading screen draws a ring: a red disc, a black arc covering the part not
				// yet loaded, and a smaller black disc hollowing it. The fraction is
				// loadingProgress over 76 steps (sprites.length + 2); at step 38 the red arc spans
				// 180 degrees and the text reads 50%.
				if (loadingProgress >= 0) {
					super.graphics.setColor(0);
					super.graphics.fillRect(0, 0, screenWidth, screenHeight);
					int diam = screenWidth >> 1;
					super.graphics.setColor(16711680);
					super.graphics.fillArc(screenCenterX - (diam >> 1), screenCenterY - (diam >> 1), diam, diam, 0, 360);
					super.graphics.setColor(0);
					int angle = ((loadingProgress) * 360) / (sprites.length + 2);
					diam += 10;
					super.graphics.fillArc(screenCenterX - (diam >> 1), screenCenterY - (diam >> 1), diam, diam, -angle, -360 + angle);
					diam -= 30;
					super.graphics.fillArc(screenCenterX - (diam >> 1), screenCenterY - (diam >> 1), diam, diam, 0, 360);
					super.graphics.setColor(16777215);
					super.graphics.drawString("" + (loadingProgress * 100) / (sprites.length + 2) + "%", screenCenterX, screenCenterY - (super.graphics.getFont().getHeight() >> 1), 17);
				}
				leftLabel = 12;
				rightLabel = 12;
				break;
			case 17:
				super.graphics.setColor(0);
				super.graphics.setClip(0, 0, screenWidth, screenHeight);
				super.graphics.fillRect(0, 0, screenWidth, screenHeight);
				super.graphics.drawImage(menuSprites[3], 0, 0, 20);
				drawLabel(118, 0, 10, 16777215, true);
				drawWrappedText(super.labels[119], screenCenterX, screenHeight - 40, screenWidth - 10, 50, 0, 17, false);
				rightLabel = 12;
				break;
			default:
				break;
		}
		// Soft-key captions go at x = 2 and right-aligned 2 pixels from the edge, both 12 pixels
		// above the bottom.
		super.graphics.setClip(0, 0, screenWidth, screenHeight);
		drawLabel(leftLabel, 2, screenHeight - 12, 16777215, false);
		drawLabel(rightLabel, screenWidth - 2 - super.graphics.getFont().stringWidth(super.labels[rightLabel]), screenHeight - 12, 16777215, false);
	}

	private static int minOf4(int a, int b, int c, int d) {
		return Math.min(Math.min(a, b), Math.min(c, d));
	}

	private static int maxOf4(int a, int b, int c, int d) {
		return Math.max(Math.max(a, b), Math.max(c, d));
	}

	/**
	 * Swaps len ints starting at a with those starting at b through a temporary copy; equal
	 * offsets return at once.
	 */
	private static void swapBlocks(int[] arr, int a, int b, int len) {
		if (a == b) {
			return;
		}
		int[] tmp = new int[len];
		for (int i = 0; i < len; i++) {
			tmp[i] = arr[a + i];
			arr[a + i] = arr[b + i];
		}
		for (int i = 0; i < len; i++) {
			arr[b + i] = tmp[i];
		}
	}

	// Sorts groups of four ints by their second value.
	private void sortBlocks(int[] arr, int fromIndex, int toIndex) {
		// fromIndex and toIndex are the offsets of the first and last record, both inclusive and
		// multiples of 4; the first record's key is the pivot, which is swapped to offset j after
		// partitioning before both sides are sorted recursively.
		if (fromIndex >= toIndex) {
			return;
		}
		int i = fromIndex;
		int j = toIndex;
		int x = arr[fromIndex + 1];
		while (i <= j) {
			while (i <= toIndex && arr[i + 1] <= x) {
				i += 4;
			}
			while (x < arr[j + 1]) {
				j -= 4;
			}
			if (i < j) {
				swapBlocks(arr, i, j, 4);
			}
		}
		swapBlocks(arr, fromIndex, j, 4);
		sortBlocks(arr, fromIndex, j - 4);
		sortBlocks(arr, j + 4, toIndex);
	}

	/**
	 * Builds, for each of 24 headings 15 degrees apart, the list drawMap walks: the 11x11 cells
	 * around the player (offsets -5..5) are projected with the map rotated by the heading, 32
	 * pixels per cell and squashed vertically to 2/3, around the player's screen point
	 * (viewCenterX, screenBaseY). Cells whose footprint lies wholly outside the screen plus a
	 * 64-pixel margin are dropped and the rest sorted back to front.
	 */
	private void initRotationTables() {
		rotationTables = new int[24][];
		int halfTile = BaseCanvas.isqrt(2048) >> 1;
		actorHeadings = new int[24];
		headingCos = new int[24];
		headingSin = new int[24];
		spriteOffsetX = new int[24];
		spriteOffsetY = new int[24];
		int headingStep = 0;
		// Heading index k stands for k * 15 degrees, so index 6 is 90.
		for (int listIndex = 0; listIndex < rotationTables.length; listIndex++) {
			actorHeadings[listIndex] = headingStep;
			if (actorHeadings[listIndex] >= 360) {
				actorHeadings[listIndex] -= 360;
			}
			if (actorHeadings[listIndex] < 0) {
				actorHeadings[listIndex] += 360;
			}
			// headingCos/headingSin are the player's per-step movement vector at this heading,
			// used by movePlayer.
			headingCos[listIndex] = cosDegrees(headingStep) >> 4;
			headingSin[listIndex] = sinDegrees(headingStep) >> 4;
			// spanX/spanY are the rotated half-diagonal of a cell (the 45-degree corner
			// direction), giving its footprint corners; the vertical parts shrink to 2/3 as
			// halfSpanX/halfSpanY to match the squashed view.
			int spanX = (cosDegrees(headingStep + 45) * halfTile) >> 12;
			int spanY = (sinDegrees(headingStep + 45) * halfTile) >> 12;
			int halfSpanX = spanX * 2 / 3;
			int halfSpanY = spanY * 2 / 3;
			// Grid step vectors: stepX/stepY move one column (heading + 90), dirX/dirY move one
			// row (along the heading); the sums are shifted right by 12 afterwards to get pixels.
			int stepX = cosDegrees(headingStep + 90) * 32;
			int stepY = sinDegrees(headingStep + 90) * 32;
			int dirX = cosDegrees(headingStep) * 32;
			int dirY = sinDegrees(headingStep) * 32;
			int[] projected = new int[242];
			int[] cellRefs = new int[242];
			int pIndex = 0;
			for (int row = -5; row < 6; row++) {
				for (int col = -5; col < 6; col++) {
					int px = col * stepX + row * dirX;
					int py = col * stepY + row * dirY;
					// The 2/3 squash is applied before the shift so the fraction is not lost.
					py *= 2;
					py /= 3;
					px >>= 12;
					py >>= 12;
					px += viewCenterX;
					py += screenBaseY;
					projected[pIndex] = px;
					projected[pIndex + 1] = py;
					cellRefs[pIndex] = col;
					cellRefs[pIndex + 1] = row;
					pIndex += 2;
				}
			}
			// A cell is kept when any of its four footprint corners lies inside the widened screen
			// rectangle mapMinX..mapMaxX by mapMinY..mapMaxY.
			int visibleCount = 0;
			boolean[] visible = new boolean[projected.length / 2];
			for (int i = 0; i < projected.length; i += 2) {
				int px = projected[i];
				int py = projected[i + 1];
				if ((px + spanX >= mapMinX && px + spanX < mapMaxX && py + halfSpanY >= mapMinY && py + halfSpanY < mapMaxY) || (px - spanX >= mapMinX && px - spanX < mapMaxX && py - halfSpanY >= mapMinY && py - halfSpanY < mapMaxY) || (px + spanY >= mapMinX && px + spanY < mapMaxX && py - halfSpanX >= mapMinY && py - halfSpanX < mapMaxY) || (px - spanY >= mapMinX && px - spanY < mapMaxX && py + halfSpanX >= mapMinY && py + halfSpanX < mapMaxY)) {
					visibleCount++;
					visible[i >> 1] = true;
				} else {
					visible[i >> 1] = false;
				}
			}
			// Each kept cell becomes a 4-int record: leftmost footprint x, lowest footprint y,
			// column offset, row offset; drawMap draws the ground there with anchor BOTTOM|LEFT.
			rotationTables[listIndex] = new int[visibleCount * 4];
			int srcIndex = 0;
			int destIndex = 0;
			int visibleIndex = 0;
			while (srcIndex < projected.length) {
				if (visible[visibleIndex]) {
					int px = projected[srcIndex];
					int py = projected[srcIndex + 1];
					rotationTables[listIndex][destIndex] = minOf4(px + spanX, px - spanX, px + spanY, px - spanY);
					rotationTables[listIndex][destIndex + 1] = maxOf4(py + halfSpanY, py - halfSpanY, py - halfSpanX, py + halfSpanX);
					rotationTables[listIndex][destIndex + 2] = cellRefs[srcIndex];
					rotationTables[listIndex][destIndex + 3] = cellRefs[srcIndex + 1];
					// The corner offsets are the same for every cell of a heading, so centre minus
					// corner is constant and overwriting spriteOffsetX/Y for each kept cell leaves
					// the right value: the shift from a record's corner back to the cell centre.
					spriteOffsetX[listIndex] = projected[srcIndex] - rotationTables[listIndex][destIndex];
					spriteOffsetY[listIndex] = projected[srcIndex + 1] - rotationTables[listIndex][destIndex + 1];
					destIndex += 4;
				}
				srcIndex += 2;
				visibleIndex++;
			}
			// Sorting by lowest y gives back-to-front order; the bubble passes then order records
			// with equal y by decreasing x, so at y 100 a record at x 40 comes before one at x 10.
			sortBlocks(rotationTables[listIndex], 0, rotationTables[listIndex].length - 4);
			for (int pass = 0; pass < (rotationTables[listIndex].length >> 2) - 1; pass++) {
				for (int i = 0; i < rotationTables[listIndex].length - 4 - pass * 4; i += 4) {
					if (rotationTables[listIndex][i + 1] == rotationTables[listIndex][i + 5] && rotationTables[listIndex][i] < rotationTables[listIndex][i + 4]) {
						swapBlocks(rotationTables[listIndex], i, i + 4, 4);
					}
				}
			}
			headingStep += 15;
		}
		// A collection is requested once all 24 lists exist and the per-heading work arrays are
		// unreachable.
		System.gc();
	}

	/**
	 * Prepares a mission: resets timers, weapons and kills, fills mapData by generating mission 11
	 * or reading the mission's map file, then creates actors, the actor grid and the per-mission
	 * rules. Afterwards mapSize includes a 4-tile border on every side.
	 */
	private void loadMap() {
		fadeTimer = 64;
		messageTimer = 0;
		missionTimeLeft = 300;
		weaponUnlocked[0] = true;
		weaponUnlocked[1] = false;
		weaponUnlocked[2] = false;
		weaponUnlocked[3] = false;
		kills = 0;
		stealthMode = false;
		System.out.println(" loadMap: mission=" + mission);
		if (mission == 11) {
			// cr is the count chosen on the extra-mission screen; it sets the number of walls, the
			// chance of breakable wall tiles and the time limit.
			byte cr = menuValues[1][1];
			// the rows of walls grow from two, one and one with the number of enemies
			gridCounts[0] = 2;
			gridCounts[1] = gridCounts[2] = 1;
			int k = 0;
			// Each of cr increments adds one wall to a group in turn, a group stopping at 6; the
			// loop ends after cr additions or when all three groups hold 6. With cr 2 the counts
			// become 3, 2, 1.
			for (int m = 0; k < cr; m++) {
				if (gridCounts[m % 3] < 6) {
					gridCounts[m % 3]++;
					k++;
				} else {
					if (gridCounts[0] == 6 && gridCounts[1] == 6 && gridCounts[2] == 6) {
						break;
					}
					m++;
				}
			}
			// Time limit in seconds: cr 10 gives 80.
			missionTimeLeft = 90 - cr;
			mapSize[0] = 14;
			// Height in tiles: each wall of group k takes gridSpacing[k] + 1 rows, plus one;
			// counts 2, 1, 1 with spacing 3, 2, 1 give 8 + 3 + 2 + 1 = 14.
			mapSize[1] = (byte) (((gridCounts[0] * (gridSpacing[0] + 1)) + (gridCounts[1] * (gridSpacing[1] + 1)) + (gridCounts[2] * (gridSpacing[2] + 1))) + 1);
			// The buffer already holds the 4-tile border on each side, but mapSize is widened only
			// at the end of this branch, so the index arithmetic here adds 8 and 4 by hand.
			mapData = new byte[(mapSize[0] + 8) * (mapSize[1] + 8)];
			for (k = 0; k < mapSize[1]; k++) {
				// The top and bottom rows are solid with tile 63 or 61 at random, and every other
				// row gets the same tiles at its first and last map column.
				if (k == 0 || k == mapSize[1] - 1) {
					for (int m = 0; m < mapSize[0]; m++) {
						mapData[((k + 4) * (mapSize[0] + 8)) + 4 + m] = (byte) (63 - randomInt(2) * 2);
					}
				} else {
					mapData[((k + 4) * (mapSize[0] + 8)) + 4] = (byte) (63 - randomInt(2) * 2);
					mapData[(((k + 4 + 1) * (mapSize[0] + 8)) - 4) - 1] = (byte) (63 - randomInt(2) * 2);
				}
			}
			// row is a flat index walking down the map; it starts at map row 5, one below the top
			// wall row 4, and each wall lies gridSpacing[k] rows further on, so group 0 walls are
			// separated by three free rows.
			int row = 5 * (mapSize[0] + 8);
			for (k = 0; k < gridSpacing.length; k++) {
				for (int m = 0; m < gridCounts[k]; m++) {
					row += (mapSize[0] + 8) * gridSpacing[k];
					boolean pierced = false;
					// Walls are placed only above the bottom wall row; the pointer skips the 4
					// border columns and the left wall column, fills the inner columns, then lands
					// on the start of the next row.
					if (row < (mapSize[0] + 8) * ((mapSize[1] + 4) - 1)) {
						row += 4;
						row++;
						for (int n = 1; n < mapSize[0] - 1; n++) {
							// Each inner wall tile is tile 62 with chance 1 in cr + 1, otherwise
							// 61 or 63; hitTile turns tile 62 into tile 7. With cr 0 every inner
							// tile is 62.
							if (randomInt(cr + 1) == 0) {
								mapData[row] = 62;
								pierced = true;
							} else {
								mapData[row] = (byte) (63 - randomInt(2) * 2);
							}
							row++;
						}
						row += 4;
						row++;
						// A wall without any 62 gets one at a random inner column: row -
						// mapSize[0] - 4 + 1 is the first inner column of the row just filled.
						if (!pierced) {
							mapData[(row - mapSize[0]) - 4 + 1 + randomInt(mapSize[0] - 2)] = 62;
						}
					}
				}
			}
			mapSize[0] += 8;
			mapSize[1] += 8;
		} else {
			// Every mission except 11 reads mapFiles[mission]: two size bytes, then the tiles row
			// by row; mission 12 reuses the mission 3 file.
			try {
				InputStream is;
				(is = Runtime.getRuntime().getClass().getResourceAsStream(mapFiles[mission])).skip(32768L);
				is.close();
				is = Runtime.getRuntime().getClass().getResourceAsStream(mapFiles[mission]);
				int rd;
				int total = 0;
				do {
					// read may return fewer bytes than asked, so each read repeats until the
					// wanted count arrives or the stream ends.
					rd = is.read(mapSize, total, 2 - total);
					total += rd;
				} while (rd != -1 && total < mapSize.length);
				mapSize[0] += 8;
				mapSize[1] += 8;
				// The 4-tile border is filled with random picks from tiles 44, 46 and 47: the top
				// and bottom four rows here, and the four left and right columns of each inner row
				// below.
				byte[] filler = {44, 46, 47};
				mapData = new byte[mapSize[0] * mapSize[1]];
				for (int n = 0; n < 4 * mapSize[0]; n++) {
					mapData[n] = filler[randomInt(filler.length)];
					mapData[(mapData.length - 1) - n] = filler[randomInt(filler.length)];
				}
				for (int row = 4; row < mapSize[1] - 4; row++) {
					int mapRead = 0;
					for (int n = 0; n < 4; n++) {
						mapData[row * mapSize[0] + n] = filler[randomInt(filler.length)];
						mapData[((row + 1) * mapSize[0]) - n - 1] = filler[randomInt(filler.length)];
					}
					do {
						// Each file row fills the width - 8 columns between the borders.
						rd = is.read(mapData, row * mapSize[0] + 4 + mapRead, mapSize[0] - 8 - mapRead);
						mapRead += rd;
					} while (rd != -1 && mapRead < mapSize[0] - 8);
				}
				is.close();
			} catch (Exception e) {
			}
		}
		// actorGrid and blockedCells are sized to the bordered map; the grid holds packed actor
		// indices per cell and the flags mark occupied cells, both rebuilt every step by
		// updateView.
		actorGrid = new short[mapSize[0] * mapSize[1]];
		for (int i = 0; i < actorGrid.length; actorGrid[i++] = 0) {
		}
		blockedCells = new boolean[actorGrid.length];
		for (int i = 0; i < blockedCells.length; blockedCells[i++] = false) {
		}
		actors = null;
		System.gc();
		// Mission 10 lets enemies notice the player from any distance, elsewhere within 5 tiles;
		// missions 3, 6, 10 and 12 are driven by updatePlayerFlight instead of walking.
		alertDistance = mission == 10 ? Integer.MAX_VALUE : 5;
		isBossLevel = mission == 10 || mission == 12 || mission == 3 || mission == 6;
		boolean foundPlayer = false;
		// Story missions place actors from the map: tile 31 is the player start and tiles 32..37
		// spawn kinds 1..6. The first pass counts spawns so actors is sized exactly, with slot 0
		// kept for the player.
		if (mission < 9) {
			int actorCount = 0;
			for (int i = 0; i < mapData.length; i++) {
				if (mapData[i] >= 32 && mapData[i] <= 37) {
					actorCount++;
				}
			}
			actors = new Actor[1 + actorCount];
			for (int i = 0; i < actors.length; actors[i++] = new Actor()) {
			}
			int actorIndex = 1;
			for (int i = 0; i < mapData.length; i++) {
				if (mapData[i] == 31) {
					actors[0].posX = (i % mapSize[0] << 10) + 512;
					actors[0].posY = (i / mapSize[0] << 10) + 512;
					foundPlayer = true;
					mapData[i] = 0;
				}
				if (mapData[i] >= 32 && mapData[i] <= 37) {
					// kind = tile - 31, so tile 34 gives kind 3; kinds 1..4 take their class from
					// kindToClass (kind 3 gives class 1) and health from actorMaxHealth for that
					// class and the option index, while kinds 5 and 6 keep the default health 1.
					actors[actorIndex].kind = (byte) ((mapData[i] - 32) + 1);
					actors[actorIndex].posX = (i % mapSize[0] << 10) + 512;
					actors[actorIndex].posY = (i / mapSize[0] << 10) + 512;
					if (actors[actorIndex].kind < 5) {
						actors[actorIndex].actorClass = kindToClass[actors[actorIndex].kind - 1];
						actors[actorIndex].health = actorMaxHealth[actors[actorIndex].actorClass][currentStageIndex()];
					}
					// Spawn tiles are cleared so they draw and collide as floor.
					mapData[i] = 0;
					actorIndex++;
				}
			}
			if (!foundPlayer) {
				// Without a start tile the player starts 6 tiles in (6144 = 6 * 1024) at half the
				// map height (mapSize[1] << 9).
				actors[0].posX = 6144;
				actors[0].posY = mapSize[1] << 9;
			}
		} else {
			// Extra missions spawn random enemies instead: the chosen count, or a quarter of it in
			// mission 11 (10 gives 2); spawn tiles in the file are cleared.
			byte squads = menuValues[1][1];
			actors = new Actor[1 + (mission == 11 ? squads >> 2 : squads)];
			for (int i = 0; i < actors.length; actors[i++] = new Actor()) {
			}
			actors[0].actorClass = 2;
			for (int i = 0; i < mapData.length; i++) {
				if (mapData[i] == 31) {
					actors[0].posX = (i % mapSize[0] << 10) + 512;
					actors[0].posY = (i / mapSize[0] << 10) + 512;
					foundPlayer = true;
					mapData[i] = 0;
				}
				if (mapData[i] >= 32 && mapData[i] <= 37) {
					mapData[i] = 0;
				}
			}
			if (!foundPlayer) {
				// Start points without a start tile: mission 11 at the horizontal centre 6 tiles
				// down, mission 10 five tiles in, others six tiles in, at half height.
				if (mission == 11) {
					actors[0].posX = mapSize[0] << 9;
					actors[0].posY = 6144;
				} else if (mission == 10) {
					actors[0].posX = 5120;
					actors[0].posY = mapSize[1] << 9;
				} else {
					actors[0].posX = 6144;
					actors[0].posY = mapSize[1] << 9;
				}
			}
			// In mission 10 every actor after index 5 starts waiting (state 4) for i * 15 steps,
			// so they join one by one: actor 6 after 90 steps, actor 7 after 105.
			for (int i = 1; i < actors.length; i++) {
				placeActor(i);
				if (mission == 10 && i > 5) {
					actors[i].state = 4;
					actors[i].stateTimer = i * 15;
				}
			}
		}
		// The player's heading, the view's headingIndex and the aim angle all start from
		// startHeadings; playerAngle is the heading's degrees plus 90.
		actors[0].heading = startHeadings[mission];
		// groundSprite is shared by every floor cell and picked per mission from sprites 0, 1 or
		// 2.
		groundSprite = sprites[groundImageIds[mission]];
		shakeStep = Integer.MAX_VALUE;
		headingIndex = actors[0].heading;
		actors[0].kind = 0;
		actors[0].health = 100;
		if (mission == 0) {
			actors[0].health = 75;
		}
		actors[0].screenX = viewCenterX;
		actors[0].screenY = screenBaseY;
		playerAngle = actorHeadings[headingIndex] + 90;
		if (mission == 5) {
			missionTimeLeft = 120;
		}
		// Mission 7 counts its tile 59 cells; movePlayer decrements beaconsLeft for each one
		// reached.
		if (mission == 7) {
			beaconsLeft = 0;
			for (int i = 0; i < mapData.length; i++) {
				if (mapData[i] == 59) {
					beaconsLeft++;
				}
			}
		}
		// Weapon sets: boss levels carry only class 1, mission 11 only class 2, and all others
		// start with class 0 as set above.
		if (isBossLevel) {
			weaponUnlocked[0] = false;
			weaponUnlocked[1] = true;
			weaponUnlocked[2] = false;
			weaponUnlocked[3] = false;
			actors[0].actorClass = 1;
		} else if (mission == 11) {
			weaponUnlocked[0] = false;
			weaponUnlocked[1] = false;
			weaponUnlocked[2] = true;
			weaponUnlocked[3] = false;
			actors[0].actorClass = 2;
		} else {
			actors[0].actorClass = 0;
		}
		System.out.println(" loadMap vege");
	}

	/**
	 * Puts an enemy on a random interior tile below 14, at least 7 tiles from the player by
	 * Manhattan distance and not taken, gives it a random kind 1..4 with matching class and
	 * health, and marks the cell taken so the next placement avoids it.
	 */
	private void placeActor(int actorIndex) {
		int x = 4 + randomInt(mapSize[0] - 8);
		int y = 4 + randomInt(mapSize[1] - 8);

		while (mapData[y * mapSize[0] + x] >= 14 || Math.abs(x - (actors[0].posX >> 10)) + Math.abs(y - (actors[0].posY >> 10)) < 7 || blockedCells[y * mapSize[0] + x]) {
			x = 4 + randomInt(mapSize[0] - 8);
			y = 4 + randomInt(mapSize[1] - 8);
		}
		actors[actorIndex].posX = (x << 10) + 512;
		actors[actorIndex].posY = (y << 10) + 512;
		actors[actorIndex].kind = (byte) (1 + randomInt(4));
		actors[actorIndex].actorClass = kindToClass[actors[actorIndex].kind - 1];
		actors[actorIndex].health = actorMaxHealth[actors[actorIndex].actorClass][currentStageIndex()];
		blockedCells[y * mapSize[0] + x] = true;
	}

	private void warmUpRandom() {
		randomInt(128);
	}

	/**
	 * Resets per-mission flags and switches to the loading screen; the map itself is built over
	 * the following steps by updateState. Clearing byte 4 of each trigger record rearms the
	 * triggers, and Integer.MAX_VALUE in lastTileX/Y and nearestBearing forces a trigger check on
	 * the first play step and hides the bearing indicator until a waypoint is reached.
	 */
	private void startMission(byte mission) {
		startTime = -1;
		pausedTime = -1;
		alarmRaised = false;
		missionOver = false;
		this.mission = mission;
		loadingProgress = -1;
		super.screen = 16;
		for (int i = 0; i < triggers[this.mission].length; i += 5) {
			triggers[this.mission][i + 4] = 0;
		}
		lastTileX = Integer.MAX_VALUE;
		lastTileY = Integer.MAX_VALUE;
		nearestBearing = Integer.MAX_VALUE;
	}

	/**
	 * Loads splash and menu images by stage: 0 and 1 load one logo each and restart the 3-second
	 * timer checked in updateGame; 2 points both logos at the 1x1 image and loads menuSprites
	 * 0..3. A failed load is ignored, leaving earlier images.
	 */
	private void loadImages(int stage) {
		System.gc();
		try {
			switch (stage) {
				case 0:
					firstSplashLogo = Image.createImage("/logo_mg.png");
					splashStartTime = System.currentTimeMillis();
					break;
				case 1:
					secondSplashLogo = Image.createImage("/logo_cc.png");
					splashStartTime = System.currentTimeMillis();
					break;
				case 2:
					firstSplashLogo = super.image;
					secondSplashLogo = super.image;
					menuSprites = new Image[4];
					for (int i = 0; i < menuSprites.length; i++) {
						menuSprites[i] = Image.createImage("/menu" + i + ".png");
					}
					splashStartTime = System.currentTimeMillis();
					break;
			}
		} catch (Exception e) {
		}
		System.gc();
	}

	/**
	 * Called when the canvas is hidden: music stops, and unless the splash (-3) is showing or a
	 * menu other than the loading screen is open, the current screen and mode are saved and the
	 * in-game menu opens, whose entry 0 restores them. All key states are cleared so no key reads
	 * as held on return.
	 */
	@Override
	public final void hideNotify() {
		stopMidi();
		if (super.gameMode != -3 && (super.gameMode != -2 || super.screen == 16)) {
			super.resumeScreen = super.screen;
			super.resumeMode = super.gameMode;
			super.gameMode = -2;
			super.screen = 2;
			menuCursor = 0;
		}
		for (int i = 0; i < 14; super.keyStates[i++] = 0) {
		}
	}

	/**
	 * Zero-based value of the three-step option at menuValues[4][1], used to index the per-option
	 * tables for health, damage, pickups and score multipliers.
	 */
	private byte currentStageIndex() {
		return (byte) (menuValues[4][1] - 1);
	}

	/**
	 * Fixes the screen layout, parses the label text, sets up the menu value tables, and builds
	 * the trigonometric, projection and walk tables before loading the first splash logo and the
	 * music. The player is drawn at (viewCenterX, screenBaseY), 20 pixels above the bottom centre.
	 */
	public GameScreen() {
		setFullScreenMode(true);
		screenWidth = getWidth();
		screenHeight = getHeight();
		screenCenterX = screenWidth >> 1;
		screenCenterY = screenHeight >> 1;
		// Cells are culled against the screen widened by 64 pixels on each side.
		mapMinX = -64;
		mapMinY = -64;
		mapMaxX = screenWidth + 64;
		mapMaxY = screenHeight + 64;
		viewCenterX = screenCenterX;
		screenBaseY = screenHeight - 20;
		byte[] temp = JTFAction.loadResource("/text.txt");
		int halfLength = temp.length / 2;
		char[] allChars = new char[halfLength + 2];
		int[] breaks = new int[halfLength + 2];
		int charCount = 0;
		int breakCount = 0;
		// breaks holds the start offset of every label in allChars; label i is the text between
		// breaks[i] and breaks[i + 1].
		breaks[breakCount++] = 0;
		// little-endian UTF-16 text after a 2-byte header; "\n" and "\\" escapes, CRLF separates labels
		for (int i = 2; i < halfLength * 2; i += 2) {
			// Escapes are collapsed in place by overwriting the backslash and dropping the second
			// character, so charCount stays the length of the decoded text.
			int charValue = (0xff & temp[i]) + ((0xff & temp[i + 1]) << 8);
			allChars[charCount++] = (char) charValue;
			if (charCount > 1) {
				if (allChars[charCount - 2] == '\\') {
					if (allChars[charCount - 1] == 'n') {
						allChars[charCount - 2] = '\n';
						charCount--;
					} else if (allChars[charCount - 1] == '\\') {
						charCount--;
					}
				} else if (allChars[charCount - 2] == '\r' && allChars[charCount - 1] == '\n') {
					// A CRLF pair is removed and the current length recorded as the start of the
					// next label.
					charCount -= 2;
					breaks[breakCount++] = charCount;
				}
			}
		}
		// The final break closes the last label, so breakCount labels are built.
		breaks[breakCount] = charCount;
		super.labels = new String[breakCount];
		for (int i = 0; i < breakCount; i++) {
			super.labels[i] = "";
			for (int j = breaks[i]; j < breaks[i + 1]; super.labels[i] += allChars[j++]) {
			}
		}
		// Every menu entry starts at value 1 with maximum 1; the lines below set the real maxima.
		// A maximum of -128 marks an entry without a value: it shows as a plain label and
		// left/right cannot change it.
		menuValues = new byte[menuLabelIds.length][];
		for (int i = 0; i < menuValues.length; i++) {
			menuValues[i] = new byte[menuLabelIds[i].length];
			for (int j = 0; j < menuValues[i].length; menuValues[i][j++] = 1) {
			}
		}
		menuMaxValues = new byte[menuLabelIds.length][];
		for (int i = 0; i < menuMaxValues.length; i++) {
			menuMaxValues[i] = new byte[menuLabelIds[i].length];
			for (int j = 0; j < menuMaxValues[i].length; menuMaxValues[i][j++] = 1) {
			}
		}
		// Extra-mission screen: mission 1..4 and a count up to 100 (clamped to bestScores in
		// updateState); story selection up to unlockedLevel; high scores for 13 missions; options:
		// sound 1..2, a three-step setting starting at 2, and a plain entry.
		menuMaxValues[1][0] = 4;
		menuMaxValues[1][1] = 100;
		menuValues[1][1] = 100;
		menuMaxValues[3][0] = unlockedLevel;
		menuMaxValues[5][0] = 13;
		menuMaxValues[4][0] = 2;
		menuMaxValues[4][1] = 3;
		menuValues[4][1] = 2;
		menuMaxValues[4][2] = -128;
		menuMaxValues[2][0] = -128;
		menuMaxValues[2][1] = 2;
		menuMaxValues[2][2] = -128;
		super.keyStates = new byte[14];
		for (int i = 0; i < 14; super.keyStates[i++] = 0) {
		}
		// The generator is seeded from the clock, so generated maps and enemy placement differ
		// between runs.
		super.random = new Random(System.currentTimeMillis());
		initTrigTables();
		// All drawing goes to backImage through graphics; paint copies it to the display.
		super.backImage = Image.createImage(screenWidth, screenHeight);
		super.graphics = super.backImage.getGraphics();
		initRotationTables();
		initWalkTables();
		super.image = Image.createImage(1, 1);
		// Only the first logo loads now; the splash steps in updateGame load the rest.
		loadImages(0);
		int i = 0;
		// Tracks /0.mid to /5.mid go into midiData; the first failed load ends the loop and leaves
		// the remaining slots null.
		try {
			for (; i < midiData.length; i++) {
				midiData[i] = JTFAction.loadResource("/" + i + ".mid");
			}
		} catch (Exception e) {
			return;
		}
	}

	// Positions are fixed point with 10 fractional bits per map tile.
	private void movePlayer(int dx, int dy) {
		// dx and dy are one step along the heading; with the fire bits masked off, tiles 32 and up
		// other than 59, and tile 13, block the player.
		int nextTileX = actors[0].posX + dx >> 10;
		int nextTileY = actors[0].posY + dy >> 10;
		int curTileX = actors[0].posX >> 10;
		int curTileY = actors[0].posY >> 10;
		// tryVertical tests the cell reached by moving only in y, tryHorizontal the cell reached
		// by moving only in x.
		boolean tryVertical = (mapData[nextTileY * mapSize[0] + curTileX] & 63) >= 32 && (mapData[nextTileY * mapSize[0] + curTileX] & 63) != 59 || (mapData[nextTileY * mapSize[0] + curTileX] & 63) == 13 ? false : true;
		boolean tryHorizontal = (mapData[curTileY * mapSize[0] + nextTileX] & 63) >= 32 && (mapData[curTileY * mapSize[0] + nextTileX] & 63) != 59 || (mapData[curTileY * mapSize[0] + nextTileX] & 63) == 13 ? false : true;
		// When the diagonal target or either single-axis cell blocks, the player slides along y if
		// that cell is open, else along x, else stays, so pushing into a wall at an angle keeps
		// moving along it.
		if ((mapData[nextTileY * mapSize[0] + nextTileX] & 63) >= 32 && (mapData[nextTileY * mapSize[0] + nextTileX] & 63) != 59 || (mapData[nextTileY * mapSize[0] + nextTileX] & 63) == 13 ||
				!tryVertical || !tryHorizontal) {
			if (tryVertical) {
				actors[0].posY += dy;
			} else if (tryHorizontal) {
				actors[0].posX += dx;
			}
		} else {
			actors[0].posX += dx;
			actors[0].posY += dy;
		}
		// Tile 25 under the player becomes tile 26, and its cell and the current step go into the
		// first free pair among the first 25 pairs of effectSlots; drawMap blinks it and calls
		// hitTile on it 24 steps later. With no free pair the tile is still switched but gets no
		// timer.
		int cell = (actors[0].posX >> 10) + (actors[0].posY >> 10) * mapSize[0];
		if (mapData[cell] == 25) {
			mapData[cell] = 26;
			int free = -1;
			for (int i = 0; i < 50; i += 2) {
				if (effectSlots[i] == -1) {
					free = i;
					break;
				}
			}
			if (free != -1) {
				effectSlots[free] = cell;
				effectSlots[free + 1] = super.stepCount;
			}
		} else if (mapData[cell] == 59) {
			if (mission == 7) {
				beaconsLeft--;
				if (beaconsLeft == 0) {
					missionOver = true;
					super.gameMode = -5;
					showMessage(21, true);
				} else {
					showMessage(20, true);
				}
			}
			mapData[cell] = 0;
		}
	}

	/**
	 * Tests whether the actor can move by (dx, dy), looking two steps ahead so actors stop one
	 * step short of obstacles; targets off the map fail.
	 */
	private boolean canMoveTo(int dx, int dy, int actorIndex) {
		int tileX = actors[actorIndex].posX + (dx << 1) >> 10;
		int tileY = actors[actorIndex].posY + (dy << 1) >> 10;
		if (tileX < 0 || tileX >= mapSize[0] || tileY < 0 || tileY >= mapSize[1]) {
			return false;
		}
		int tileIndex = tileY * mapSize[0] + tileX;
		// Kind 5 may enter any cell whose masked value is below 32 except 13, and is not stopped
		// by blockedCells.
		if (actors[actorIndex].kind == 5) {
			if ((mapData[tileIndex] & 63) < 32 && (mapData[tileIndex] & 63) != 13 || (mapData[tileIndex] & 63) == 30) {
				return true;
			}
			return false;
		}
		int fromX = actors[actorIndex].posX >> 10;
		int fromY = actors[actorIndex].posY >> 10;
		int horizontalIndex = fromY * mapSize[0] + tileX;
		int verticalIndex = tileY * mapSize[0] + fromX;
		// Other actors need the target cell and both single-axis cells below 13 and unoccupied, so
		// they cannot squeeze diagonally between two blocked cells.
		if ((mapData[tileIndex] & 63) < 13 && !blockedCells[tileIndex] && (mapData[horizontalIndex] & 63) < 13 && !blockedCells[horizontalIndex] && (mapData[verticalIndex] & 63) < 13 && !blockedCells[verticalIndex]) {
			return true;
		}
		return false;
	}

	/**
	 * walkDx/walkDy hold one step for each of 24 directions 15 degrees apart, a quarter of the
	 * cosDegrees/sinDegrees values.
	 */
	private void initWalkTables() {
		walkDx = new int[24];
		walkDy = new int[walkDx.length];
		for (byte i = 0; i < walkDx.length; i++) {
			walkDx[i] = cosDegrees(i * 15) >> 2;
			walkDy[i] = sinDegrees(i * 15) >> 2;
		}
	}

	/**
	 * Sets the actor's heading toward a bearing: angle is 0..90 within a quadrant, and
	 * rightSide/topSide pick the quadrant, adding 0, 6, 12 or 18 sectors before one is subtracted
	 * and negatives wrap. Angle 30 with both flags false gives 2 + 12 - 1 = 13.
	 */
	private void turnActor(int actorIndex, int angle, boolean rightSide, boolean topSide) {
		int sector = angle / 15;
		if (rightSide) {
			if (!topSide) {
				sector += 18;
			}
		} else if (topSide) {
			sector += 6;
		} else {
			sector += 12;
		}
		if (--sector < 0) {
			sector += 24;
		}
		if (sector > 24) {
			sector -= 24;
		}
		actors[actorIndex].heading = (byte) sector;
	}

	/**
	 * Aims the actor at the player: velocity per step is a quarter of cos/sin of angle, signed by
	 * the quadrant and divided by stepScale (8), and stateTimer 4 lets it move four steps before
	 * chaseTarget aims again.
	 */
	private void chooseHeading(int actorIndex, int angle, int dx, int dy) {
		byte scale = actors[actorIndex].stepScale;
		actors[actorIndex].velX = signOf(dx) * (cosDegrees(angle) >> 2) / scale;
		actors[actorIndex].velY = signOf(dy) * (sinDegrees(angle) >> 2) / scale;
		turnActor(actorIndex, angle, dx > 0, dy > 0);
		actors[actorIndex].stateTimer = 4;
	}

	/**
	 * Advances slotCount projectile slots of one actor and resolves hits. slotLife 0 is empty, a
	 * positive value is steps left in flight, a negative one a launch delay counting up to 0 that
	 * then becomes the full life (16, or burstLifetimes[0] for weapon 3); active ends true if any
	 * slot is flying or waiting.
	 */
	private void updateWeapons(int actorIndex, int slotCount) {
		boolean active = false;
		for (int slot = 0; slot < slotCount; slot++) {
			if (actors[actorIndex].slotLife[slot] == 0) {
				continue;
			}
			if (actors[actorIndex].slotLife[slot] >= 0) {
				boolean impact = false;
				int hitIndex = 0;
				// In mission 9, rockets fired by kinds 1..4 pass through other kinds 1..4.
				boolean skipFriendly = mission == 9 && actors[actorIndex].kind >= 1 && actors[actorIndex].kind <= 4 && actors[actorIndex].weapon == 2;
				for (; hitIndex < actors.length; hitIndex++) {
					if (actorIndex == hitIndex || actors[hitIndex].health <= 0 || actors[hitIndex].kind == 6 || (skipFriendly && actors[hitIndex].kind >= 1 && actors[hitIndex].kind <= 4)) {
						continue;
					}
					// Hits are tested against the midpoint of this step's travel (position plus
					// half the velocity) by Manhattan distance: under 512 (half a tile) for the
					// player, under 1024 for others.
					int dx = actors[hitIndex].posX - actors[actorIndex].projPosX[slot] - (actors[actorIndex].projVelX[slot] >> 1);
					int dy = actors[hitIndex].posY - actors[actorIndex].projPosY[slot] - (actors[actorIndex].projVelY[slot] >> 1);
					if (Math.abs(dx) + Math.abs(dy) < (hitIndex == 0 ? 512 : 1024)) {
						impact = true;
						break;
					}
				}
				// A hit ends the projectile; kind 5 takes no damage. Weapon 3 sets burnTimer 16
				// and others hitTimer 2, rockets also blast the target's tile through hitTile, and
				// only kills by the player are counted.
				if (impact) {
					actors[actorIndex].slotLife[slot] = 0;
					if (actors[hitIndex].kind != 5) {
						actors[hitIndex].health -= weaponDamage[actors[actorIndex].weapon];
					}
					if (actors[actorIndex].weapon == 3) {
						actors[hitIndex].burnTimer = 16;
					} else {
						actors[hitIndex].hitTimer = 2;
					}
					if (actors[actorIndex].weapon == 2) {
						hitTile((actors[hitIndex].posX >> 10) + (actors[hitIndex].posY >> 10) * mapSize[0], true);
					}
					if (actors[hitIndex].health <= 0 && actorIndex == 0) {
						kills++;
					}
					continue;
				}
				actors[actorIndex].projPosX[slot] += actors[actorIndex].projVelX[slot];
				actors[actorIndex].projPosY[slot] += actors[actorIndex].projVelY[slot];
				int tileIndex;
				// The projectile flies on while its tile is open (below 43, or 59) and this is not
				// its last step (life 1); otherwise it ends, and a rocket, or any shot ending on
				// tile 48 or 50, sets the tile off first.
				if ((tileIndex = (actors[actorIndex].projPosX[slot] >> 10) + (actors[actorIndex].projPosY[slot] >> 10) * mapSize[0]) >= 0 && tileIndex < mapData.length && ((mapData[tileIndex] < 43 || mapData[tileIndex] == 59) && actors[actorIndex].slotLife[slot] != 1)) {
					active = true;
					actors[actorIndex].slotLife[slot]--;
					continue;
				}
				if (actors[actorIndex].weapon == 2 || mapData[tileIndex] == 48 || mapData[tileIndex] == 50 || (actors[actorIndex].weapon == 2 && mapData[tileIndex] == 51 && mission == 2)) {
					hitTile(tileIndex, true);
				}
				actors[actorIndex].slotLife[slot] = 0;
				continue;
			}
			// Negative life: one step of launch delay passes.
			actors[actorIndex].slotLife[slot]++;
			if (actors[actorIndex].slotLife[slot] == 0) {
				actors[actorIndex].slotLife[slot] = (short) (actors[actorIndex].weapon == 3 ? burstLifetimes[0] : 16);
			}
			active = true;
		}
		actors[actorIndex].active = active;
	}

	// The two high bits of a tile mark it as burning.
	private void hitTile(int tileIndex, boolean bullet) {
		// An already burning tile is ignored; since the marks are set before igniteNeighbours
		// runs, a chain through adjacent flammable tiles ends instead of calling back and forth.
		if ((mapData[tileIndex] & 192) == 192) {
			return;
		}
		mapData[tileIndex] = (byte) (mapData[tileIndex] | 192);
		// Only direct hits (bullet true) start the screen shake and the explosion sound; chained
		// ignitions do neither.
		if (bullet) {
			shakeStep = 0;
		}
		// Per tile: 26 is cleared and its effect slot freed; 48, 50 and 51 spread fire and become
		// floor; 56 spreads and in mission 5 wins; 62 spreads and becomes tile 7, showing message
		// 15 in mission 0 and winning mission 2.
		switch (mapData[tileIndex] & 63) {
			case 26:
				mapData[tileIndex] = 0;
				for (int i = 0; i < effectSlots.length; i += 2) {
					if (effectSlots[i] == tileIndex) {
						effectSlots[i] = -1;
						effectSlots[i + 1] = -1;
					}
				}
				break;
			case 48:
			case 50:
			case 51:
				igniteNeighbours(tileIndex);
				mapData[tileIndex] = 0;
				break;
			case 56:
				igniteNeighbours(tileIndex);
				if (mission == 5) {
					alarmRaised = true;
					playMidi(4, 1);
					super.gameMode = -5;
					missionOver = true;
				}
				mapData[tileIndex] = 0;
				break;
			case 62:
				igniteNeighbours(tileIndex);
				mapData[tileIndex] = 7;
				if (mission == 0) {
					showMessage(15, true);
				}
				if (mission == 2) {
					super.gameMode = -5;
					missionOver = true;
				}
				break;
			default:
				break;
		}
		// The switch may have overwritten the tile, so the burning bits are set again, starting
		// the fire at level 3, which drawMap counts down.
		mapData[tileIndex] = (byte) (mapData[tileIndex] | 192);
		// Blast damage to the player and kinds 1..4 by distance from the tile centre: within 3
		// tiles (3072) they lose midRangeDamage, and within 1 tile closeRangeDamage on top. With
		// the option at 2 that is 25, or 50 close in.
		for (int i = 0; i < actors.length; i++) {
			if (actors[i].kind >= 1 && actors[i].kind <= 4 || i == 0) {
				int dy = actors[i].posY - ((tileIndex / (mapSize[0]) << 10) + 512);
				int dist;
				int dx;
				if ((dist = BaseCanvas.isqrt((dx = actors[i].posX - ((tileIndex % mapSize[0] << 10) + 512)) * dx + dy * dy)) < 3072) {
					actors[i].health -= midRangeDamage[menuValues[4][1] - 1];
					actors[i].hitTimer = 2;
				}
				if (dist < 1024) {
					actors[i].health -= closeRangeDamage[menuValues[4][1] - 1];
					actors[i].hitTimer = 2;
				}
			}
		}
		if (bullet) {
			playMidi(1, 1);
		}
	}

	/**
	 * An immediate message switches to mode -4, which freezes play until its pages are stepped
	 * through and then returns to savedMode; savedMode is kept when a message is already showing,
	 * so chained messages still return to the original mode. Otherwise the message overlays play
	 * for 24 steps through messageTimer.
	 */
	private void showMessage(int id, boolean immediate) {
		messageIndex = 0;
		messageId = (byte) id;
		if (immediate) {
			if (super.gameMode != -4) {
				savedMode = super.gameMode;
			}
			super.gameMode = -4;
		} else {
			messageTimer = 24;
		}
	}

	/**
	 * Sets off the flammable cells among the eight neighbours of tileIndex (tiles 56, 62, 48, 50,
	 * and 51 only in mission 2); the left and right columns are skipped at the map's left and
	 * right edges, the rows above and below at its top and bottom. Each hit recurses through
	 * hitTile, so a connected group burns in one call.
	 */
	private void igniteNeighbours(int tileIndex) {
		if (tileIndex % mapSize[0] != 0) {
			int left = tileIndex - 1;
			if (mapData[left] == 56 || mapData[left] == 62 || mapData[left] == 48 || mapData[left] == 50 || (mapData[left] == 51 && mission == 2)) {
				hitTile(left, false);
			}
			if ((tileIndex - 1) / mapSize[0] != 0) {
				int up = tileIndex - 1 - mapSize[0];
				if (mapData[up] == 56 || mapData[up] == 62 || mapData[up] == 48 || mapData[up] == 50 || (mapData[up] == 51 && mission == 2)) {
					hitTile(up, false);
				}
			}
			if ((tileIndex - 1) / mapSize[0] != mapSize[1] - 1) {
				int down = tileIndex - 1 + mapSize[0];
				if (mapData[down] == 56 || mapData[down] == 62 || mapData[down] == 48 || mapData[down] == 50 || (mapData[down] == 51 && mission == 2)) {
					hitTile(down, false);
				}
			}
		}
		if (tileIndex % mapSize[0] != mapSize[0] - 1) {
			int right = tileIndex + 1;
			if (mapData[right] == 56 || mapData[right] == 62 || mapData[right] == 48 || mapData[right] == 50 || (mapData[right] == 51 && mission == 2)) {
				hitTile(right, false);
			}
			if ((tileIndex + 1) / mapSize[0] != 0) {
				int up = tileIndex + 1 - mapSize[0];
				if (mapData[up] == 56 || mapData[up] == 62 || mapData[up] == 48 || mapData[up] == 50 || (mapData[up] == 51 && mission == 2)) {
					hitTile(up, false);
				}
			}
			if ((tileIndex + 1) / mapSize[0] != mapSize[1] - 1) {
				int down = tileIndex + 1 + mapSize[0];
				if (mapData[down] == 56 || mapData[down] == 62 || mapData[down] == 48 || mapData[down] == 50 || (mapData[down] == 51 && mission == 2)) {
					hitTile(down, false);
				}
			}
		}
		int above = tileIndex - mapSize[0];
		if (tileIndex / mapSize[0] != 0 && (mapData[above] == 56 || mapData[above] == 62 || mapData[above] == 48 || mapData[above] == 50 || (mapData[above] == 51 && mission == 2))) {
			hitTile(above, false);
		}
		int below = tileIndex + mapSize[0];
		if (tileIndex / mapSize[0] != mapSize[1] - 1 && (mapData[below] == 56 || mapData[below] == 62 || mapData[below] == 48 || mapData[below] == 50 || (mapData[below] == 51 && mission == 2))) {
			hitTile(below, false);
		}
	}

	/**
	 * Updates one actor for this step: timers, its projectiles, its actorGrid entry, then
	 * behaviour by kind. diffX/diffY point from the player to the actor, angle is the bearing
	 * within a quadrant (atan2Angle converted with 360 * a >> 8 and taken from 90), and distance
	 * is Manhattan in whole tiles.
	 */
	private void updateActor(int actorIndex) {
		actors[actorIndex].moved = false;
		int diffX = actors[actorIndex].posX - actors[0].posX;
		int diffY = actors[actorIndex].posY - actors[0].posY;
		int angle = 90 - (360 * atan2Angle(Math.abs(diffX), Math.abs(diffY)) >> 8);
		int distance = Math.abs(diffX) + Math.abs(diffY) >> 10;
		// hitTimer and burnTimer drop by one every other step until they reach -1, their idle
		// value; a burnTimer of 16 shows flames for about 34 steps.
		if (actors[actorIndex].hitTimer >= 0 && (super.stepCount & 1) == 0) {
			actors[actorIndex].hitTimer--;
		}
		if (actors[actorIndex].burnTimer >= 0 && (super.stepCount & 1) == 0) {
			actors[actorIndex].burnTimer--;
		}
		if (actors[actorIndex].active) {
			switch (actors[actorIndex].weapon) {
				case 0:
				case 2:
					updateWeapons(actorIndex, 1);
					break;
				case 1:
					updateWeapons(actorIndex, 3);
					break;
				case 3:
					// The player's flamer keeps spraying every fourth step while key 4 is down at
					// all; an enemy flamer turns to the player and sprays every fourth step while
					// in range and otherwise falls back to state 0.
					if (actors[actorIndex].kind == 0) {
						if (super.keyStates[4] != 0 && super.stepCount % 4 == 0) {
							fireWeapon(0, actorHeadings[actors[actorIndex].heading] + 180, 1, 1);
						}
					} else if (distance <= sightRanges[3] && actors[actorIndex].health > 0 && actors[0].health > 0) {
						turnActor(actorIndex, angle, diffX > 0, diffY > 0);
						if (super.stepCount % 4 == 0) {
							fireWeapon(actorIndex, angle, signOf(diffX), signOf(diffY));
						}
					} else {
						actors[actorIndex].state = 0;
					}
					updateWeapons(actorIndex, 32);
					break;
			}
		}
		// Living actors push their index into their cell's actorGrid entry, 5 bits each with the
		// newest lowest: actors 2 then 7 give (2 << 5) | 7 = 71, and drawMap reads 7 first, then
		// 2.
		int tileIndex = (actors[actorIndex].posY >> 10) * mapSize[0] + (actors[actorIndex].posX >> 10);
		if (actors[actorIndex].health > 0) {
			actorGrid[tileIndex] <<= 5;
			actorGrid[tileIndex] |= actorIndex & 31;
		}
		// Dead actors still advance their projectiles above but do nothing else.
		if (actors[actorIndex].health <= 0) {
			return;
		}
		switch (actors[actorIndex].kind) {
			case 0:
				if (actors[actorIndex].health <= 0) {
					missionOver = false;
					super.gameMode = -5;
				}
				byte tile;
				// Tiles 19 and 20 heal by the small or large amount for the option, capped at 100,
				// and stay on the map while health is full. With health 80 and option index 1,
				// tile 19 gives 80 + 40 = 120, capped to 100.
				if ((tile = mapData[tileIndex]) == 19 && actors[0].health < 100) {
					actors[0].health = (byte) (actors[0].health + healthPickupSmall[currentStageIndex()] > 100 ? 100 : actors[0].health + healthPickupSmall[currentStageIndex()]);
					mapData[tileIndex] = 0;
					return;
				}
				if (tile == 20 && actors[0].health < 100) {
					actors[0].health = (byte) (actors[0].health + healthPickupLarge[currentStageIndex()] > 100 ? 100 : actors[0].health + healthPickupLarge[currentStageIndex()]);
					mapData[tileIndex] = 0;
					return;
				}
				// Tiles 21, 23 and 22 unlock weapon classes 1, 3 and 2 and switch to that class,
				// with messages in missions 0 and 2.
				if (tile == 21) {
					weaponUnlocked[1] = true;
					actors[0].actorClass = 1;
					mapData[tileIndex] = 0;
					if (mission == 0) {
						showMessage(12, true);
						return;
					}
				} else if (tile == 23) {
					weaponUnlocked[3] = true;
					actors[0].actorClass = 3;
					mapData[tileIndex] = 0;
					if (mission == 2) {
						showMessage(13, true);
						return;
					}
				} else if (tile == 22) {
					weaponUnlocked[2] = true;
					actors[0].actorClass = 2;
					mapData[tileIndex] = 0;
					if (mission == 0) {
						showMessage(14, true);
					}
					if (mission == 2) {
						showMessage(18, true);
						return;
					}
				} else {
					// Tile 10 raises the alarm in mission 1 and ends stealth; tile 24 starts
					// stealth, during which enemies do not take notice of the player.
					if (tile == 10) {
						if (mission == 1) {
							alarmRaised = true;
							playMidi(4, 1);
							stealthMode = false;
							showMessage(17, true);
						}
						mapData[tileIndex] = 0;
						return;
					}
					if (tile == 24) {
						mapData[tileIndex] = 0;
						stealthMode = true;
						if (mission == 1) {
							showMessage(16, true);
							return;
						}
					}
				}
				break;
			case 1:
			case 2:
			case 3:
			case 4:
				// States for kinds 1..4: 5 idles until the player comes within alertDistance, 4
				// waits stateTimer steps, 1 walks, 0 decides, 2 chases and 3 shoots; the checks
				// run in order, so several transitions can happen in one step.
				if (actors[actorIndex].state == 4) {
					blockedCells[tileIndex] = true;
					actors[actorIndex].stateTimer--;
					if (actors[actorIndex].stateTimer == 0) {
						actors[actorIndex].state = 0;
					}
					return;
				}
				// The actor's own cell is freed while it moves so canMoveTo does not see it, and
				// marked again once the move is done.
				blockedCells[tileIndex] = false;
				if (actors[actorIndex].state == 5 && distance <= alertDistance && actors[0].health > 0 && !stealthMode) {
					actors[actorIndex].state = 0;
				}
				if (actors[actorIndex].state == 1) {
					if (actors[actorIndex].stateTimer > 0) {
						if (canMoveTo(actors[actorIndex].velX, actors[actorIndex].velY, actorIndex)) {
							actors[actorIndex].posX += actors[actorIndex].velX;
							actors[actorIndex].posY += actors[actorIndex].velY;
							actors[actorIndex].stateTimer--;
							actors[actorIndex].moved = true;
						} else {
							actors[actorIndex].stateTimer = 0;
							actors[actorIndex].state = 0;
						}
					} else {
						actors[actorIndex].state = 0;
					}
				}
				if (actors[actorIndex].state == 0) {
					// Within sightRanges for its class the actor attacks, within alertDistance it
					// chases; otherwise it picks one of 24 directions and, if open, walks for
					// speed steps at 1/speed of that direction's vector, with heading set to (dir
					// + 12) % 24.
					if (distance <= sightRanges[actors[actorIndex].actorClass] && actors[0].health > 0 && !stealthMode) {
						actors[actorIndex].state = 3;
					} else if (distance <= alertDistance && actors[0].health > 0 && !stealthMode) {
						actors[actorIndex].state = 2;
					} else {
						byte dir = (byte) randomInt(walkDx.length);
						if (canMoveTo(walkDx[dir], walkDy[dir], actorIndex)) {
							byte speed = actors[actorIndex].speed;
							actors[actorIndex].stateTimer = speed;
							actors[actorIndex].velX = walkDx[dir] / speed;
							actors[actorIndex].velY = walkDy[dir] / speed;
							actors[actorIndex].state = 1;
							actors[actorIndex].heading = (byte) ((dir + 12) % 24);
						}
					}
				}
				if (actors[actorIndex].state == 2) {
					if (actors[0].health <= 0 || stealthMode) {
						actors[actorIndex].state = 0;
						return;
					}
					if (distance <= sightRanges[actors[actorIndex].actorClass]) {
						actors[actorIndex].state = 3;
					} else {
						chaseTarget(actorIndex, angle, diffX, diffY);
					}
				}
				blockedCells[tileIndex] = true;
				if (actors[actorIndex].state == 3) {
					if (actors[0].health > 0 && !stealthMode) {
						if (distance > sightRanges[actors[actorIndex].actorClass]) {
							setActorState(actorIndex, (byte) 2);
							return;
						}
						// Leaving alertDistance sets state 1 with stateTimer 0, which falls back
						// to state 0 on the next step.
						if (distance > alertDistance) {
							setActorState(actorIndex, (byte) 1);
							return;
						}
						// When its last shot is finished, a class 3 enemy fires at once and other
						// classes fire with chance 1 in 10 + class.
						if (!actors[actorIndex].active && (actors[actorIndex].actorClass == 3 || randomInt(10 + actors[actorIndex].actorClass) == 0)) {
							turnActor(actorIndex, angle, diffX > 0, diffY > 0);
							fireWeapon(actorIndex, angle, signOf(diffX), signOf(diffY));
							return;
						}
					} else {
						actors[actorIndex].state = 0;
						return;
					}
				}
				break;
			case 5:
				// Kind 5 checks every 17 steps whether the player is within 2 tiles; then it
				// follows (state 2) until less than a tile away by Manhattan distance, and in
				// mission 4 the first check that succeeds raises the alarm with message 19.
				if (actors[actorIndex].state == 0 || actors[actorIndex].state == 5) {
					if (actors[actorIndex].stateTimer > 0) {
						actors[actorIndex].stateTimer--;
					} else if (Math.abs(actors[actorIndex].posX - actors[0].posX) + Math.abs(actors[actorIndex].posY - actors[0].posY) >> 10 < 2) {
						actors[actorIndex].state = 2;
						if (mission == 4) {
							showMessage(19, true);
							alarmRaised = true;
							playMidi(4, 1);
						}
					} else {
						actors[actorIndex].stateTimer = 16;
					}
				}
				if (actors[actorIndex].state == 2 && (Math.abs(actors[actorIndex].posX - actors[0].posX) + Math.abs(actors[actorIndex].posY - actors[0].posY) >> 10) != 0) {
					chaseTarget(actorIndex, angle, diffX, diffY);
				}
				break;
			case 6:
				// Kind 6 freezes for 64 steps after any shot (shotFired) and then stays put until
				// the player is 8 or more tiles away; otherwise it wanders in 64-step walks,
				// stopping early when blocked.
				if (shotFired) {
					actors[actorIndex].state = 4;
					actors[actorIndex].stateTimer = 64;
				}
				if (actors[actorIndex].state == 0 || actors[actorIndex].state == 5) {
					byte dir = (byte) randomInt(walkDx.length);
					if (canMoveTo(walkDx[dir], walkDy[dir], actorIndex)) {
						byte speed = actors[actorIndex].speed;
						actors[actorIndex].stateTimer = 64;
						actors[actorIndex].velX = walkDx[dir] / speed;
						actors[actorIndex].velY = walkDy[dir] / speed;
						actors[actorIndex].state = 1;
						actors[actorIndex].heading = (byte) ((dir + 12) % 24);
						actors[actorIndex].lastHeading = (byte) dir;
					}
				}
				if (actors[actorIndex].state == 1) {
					byte lastDir = actors[actorIndex].lastHeading;
					if (actors[actorIndex].stateTimer > 0 && canMoveTo(walkDx[lastDir], walkDy[lastDir], actorIndex)) {
						actors[actorIndex].posX += actors[actorIndex].velX;
						actors[actorIndex].posY += actors[actorIndex].velY;
						actors[actorIndex].stateTimer--;
						actors[actorIndex].moved = true;
					} else {
						actors[actorIndex].state = 0;
					}
				}
				if (actors[actorIndex].state == 4) {
					if (actors[actorIndex].stateTimer > 0) {
						actors[actorIndex].stateTimer--;
						return;
					}
					if (Math.abs(actors[actorIndex].posX - actors[0].posX) + Math.abs(actors[actorIndex].posY - actors[0].posY) >> 10 >= 8) {
						actors[actorIndex].state = 0;
						return;
					}
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Moves the actor along its aimed velocity, aiming first when stateTimer is 0; if the full
	 * step is blocked it slides along x, then y, and only when both are blocked does it aim again,
	 * which also restarts the four-step timer.
	 */
	private void chaseTarget(int actorIndex, int angle, int diffX, int diffY) {
		if (actors[actorIndex].stateTimer == 0) {
			chooseHeading(actorIndex, angle, diffX, diffY);
		}
		if (actors[actorIndex].stateTimer > 0) {
			if (canMoveTo(actors[actorIndex].velX, actors[actorIndex].velY, actorIndex)) {
				actors[actorIndex].posX += actors[actorIndex].velX;
				actors[actorIndex].posY += actors[actorIndex].velY;
				actors[actorIndex].stateTimer--;
				actors[actorIndex].moved = true;
			} else if (canMoveTo(actors[actorIndex].velX, 0, actorIndex)) {
				actors[actorIndex].posX += actors[actorIndex].velX;
				actors[actorIndex].stateTimer--;
				actors[actorIndex].moved = true;
			} else if (canMoveTo(0, actors[actorIndex].velY, actorIndex)) {
				actors[actorIndex].posY += actors[actorIndex].velY;
				actors[actorIndex].moved = true;
				actors[actorIndex].stateTimer--;
			} else {
				chooseHeading(actorIndex, angle, diffX, diffY);
			}
		}
	}

	/**
	 * An actor whose flamer burst is still young (first slot life above 8) keeps its state, so it
	 * is not pulled away mid-burst.
	 */
	private void setActorState(int actorIndex, byte value) {
		if (actors[actorIndex].weapon == 3 && actors[actorIndex].active && actors[actorIndex].slotLife[0] > 8) {
			return;
		}
		actors[actorIndex].state = value;
		actors[actorIndex].stateTimer = 0;
	}

	/**
	 * Launches the shot for the actor's current class and makes it the active weapon. The player's
	 * classes 0 and 1 start the muzzle flash drawn by drawHud, and shotFired alerts kind 6 actors;
	 * signX and signY restore the quadrant when angle is a 0..90 bearing, while the player passes
	 * 1, 1 with a full angle.
	 */
	private void fireWeapon(int actorIndex, int angle, int signX, int signY) {
		if (actorIndex == 0 && (actors[0].actorClass == 0 || actors[0].actorClass == 1)) {
			flashStartTick = super.stepCount;
		}
		shotFired = true;
		lastShotTick = super.stepCount;
		actors[actorIndex].lastHeading = actors[actorIndex].heading;
		actors[actorIndex].active = true;
		actors[actorIndex].weapon = actors[actorIndex].actorClass;
		if (actorIndex != 0 && actors[actorIndex].actorClass != 3) {
			// Enemies other than class 3 aim with a jitter of -12, -6, 0, 6 or 12 degrees.
			angle += 6 * (randomInt(5) - 2);
		}
		switch (actors[actorIndex].actorClass) {
			case 0:
				actors[actorIndex].projPosX[0] = actors[actorIndex].posX;
				actors[actorIndex].projPosY[0] = actors[actorIndex].posY;
				// Class 0: one shot at a quarter of cos/sin per step, living 16 steps.
				actors[actorIndex].projVelX[0] = signX * (cosDegrees(angle) >> 2);
				actors[actorIndex].projVelY[0] = signY * (sinDegrees(angle) >> 2);
				actors[actorIndex].slotLife[0] = 16;
				playMidi(0, 1);
				return;
			case 1:
				playMidi(0, 1);
				// Class 1: three pellets 3 degrees apart; spreadLifetimes {16, -6, -3} start the
				// second and third after 6 and 3 steps of delay.
				for (int i = 0; i < 3; i++) {
					actors[actorIndex].projPosX[i] = actors[actorIndex].posX;
					actors[actorIndex].projPosY[i] = actors[actorIndex].posY;
					int spreadOff = (i - 1) * 3;
					actors[actorIndex].projVelX[i] = signX * (cosDegrees(angle + spreadOff) >> 2);
					actors[actorIndex].projVelY[i] = signY * (sinDegrees(angle + spreadOff) >> 2);
					actors[actorIndex].slotLife[i] = spreadLifetimes[i];
				}
				break;
			case 2:
				// Class 2: one rocket at 3/64 of cos/sin per step (3/16 of class 0 speed) lasting
				// 64 steps; the player's rocket on walking missions starts four steps ahead,
				// shifted by a perpendicular offset.
				actors[actorIndex].projVelX[0] = 3 * signX * cosDegrees(angle) >> 6;
				actors[actorIndex].projVelY[0] = 3 * signY * sinDegrees(angle) >> 6;
				actors[actorIndex].projPosX[0] = actors[actorIndex].posX;
				actors[actorIndex].projPosY[0] = actors[actorIndex].posY;
				if (actorIndex == 0 && !isBossLevel) {
					actors[actorIndex].projPosX[0] += (actors[actorIndex].projVelX[0] << 2) + (cosDegrees(angle - 90) >> 5);
					actors[actorIndex].projPosY[0] += (actors[actorIndex].projVelY[0] << 2) + (sinDegrees(angle - 90) >> 5);
				}
				actors[actorIndex].slotLife[0] = 64;
				return;
			case 3:
				for (int i = 0; i < 3; i++) {
					// Class 3: three flame particles per call written round-robin into the 32
					// slots from nextSlot, at 1/32 of cos/sin (1/8 of class 0 speed) and starting
					// two steps out; burstLifetimes gives the first 32 steps and delays the others
					// by 3 and 6.
					int slot = (actors[actorIndex].nextSlot + i) % 32;
					actors[actorIndex].projPosX[slot] = actors[actorIndex].posX;
					actors[actorIndex].projPosY[slot] = actors[actorIndex].posY;
					int spreadOff = (i - 1) * 3;
					actors[actorIndex].projVelX[slot] = signX * (cosDegrees(angle + spreadOff) >> 5);
					actors[actorIndex].projVelY[slot] = signY * (sinDegrees(angle + spreadOff) >> 5);
					actors[actorIndex].projPosX[slot] += actors[actorIndex].projVelX[slot] << 1;
					actors[actorIndex].projPosY[slot] += actors[actorIndex].projVelY[slot] << 1;
					actors[actorIndex].slotLife[slot] = burstLifetimes[i];
				}
				actors[actorIndex].nextSlot = (byte) ((actors[actorIndex].nextSlot + 3) % 32);
				return;
		}
	}

	/**
	 * Player control on boss levels: if dead, missions 3, 6 and 12 blast the player's tile, the
	 * player's cell, its two side neighbours and the three cells below are blocked, and the
	 * mission fails. Otherwise, outside mission 10, the player advances 64 units (1/16 tile) a
	 * step along x unless the next tile is 37 or higher, and reaching 6 tiles from the right edge
	 * wins.
	 */
	private void updatePlayerFlight() {
		if (actors[0].health <= 0) {
			if (mission == 3 || mission == 12 || mission == 6) {
				hitTile((actors[0].posY >> 10) * mapSize[0] + (actors[0].posX >> 10), true);
			}
			int tileX = actors[0].posX >> 10;
			int tileY = actors[0].posY >> 10;
			blockedCells[tileY * mapSize[0] + tileX] = true;
			blockedCells[tileY * mapSize[0] + tileX + 1] = true;
			blockedCells[tileY * mapSize[0] + tileX - 1] = true;
			blockedCells[tileY * mapSize[0] + tileX + mapSize[0]] = true;
			blockedCells[tileY * mapSize[0] + tileX + 1 + mapSize[0]] = true;
			blockedCells[tileY * mapSize[0] + tileX - 1 + mapSize[0]] = true;
			super.gameMode = -5;
			missionOver = false;
		} else if (mission != 10) {
			if (actors[0].posX < (mapSize[0] - 2 - 4 << 10)) {
				if (mapData[(actors[0].posY >> 10) * mapSize[0] + (actors[0].posX + 64 >> 10)] < 37) {
					actors[0].posX += 64;
				}
			} else {
				super.gameMode = -5;
				missionOver = true;
			}
		}
		boolean moved = false;
		// Turning speeds up while held: each step turns 5 * (1 + turnSpeed / 2) degrees, giving 5,
		// 5, 10, 10, 15..., and releasing resets it; playerAngle stays within 185..355.
		if (super.keyStates[3] > super.heldLevel) {
			playerAngle += 5 * (1 + (turnSpeed >> 1));
			moved = true;
		}
		if (super.keyStates[2] > super.heldLevel) {
			playerAngle -= 5 * (1 + (turnSpeed >> 1));
			moved = true;
		}
		if (moved) {
			if (turnSpeed != 127)
				turnSpeed++;
		} else
			turnSpeed = 0;
		if (playerAngle > 355) {
			playerAngle = 355;
		}
		if (playerAngle < 185) {
			playerAngle = 185;
		}
		// fireAngle mirrors playerAngle into -85..85 (playerAngle 270 aims at 0); the heading is
		// fireAngle / 15 + 12, so -85 gives -5 + 12 = 7.
		int fireAngle = (360 - playerAngle) - 90;
		// A fresh press fires once the previous shot is over; class 3 fires on every fresh press.
		if (super.keyStates[4] > super.pressedLevel && (!actors[0].active || actors[0].actorClass == 3)) {
			fireWeapon(0, fireAngle, 1, 1);
		}
		actors[0].heading = (byte) (((fireAngle / 15) + 12) % 24);
	}

	/**
	 * Player control on walking missions: keys 3 and 2 turn one of 24 headings per step held, keys
	 * 0 and 1 move against or along the heading vector, and keys 10 and 12 strafe along the
	 * heading six steps (90 degrees) on; state 1 marks movement for the walking animation.
	 */
	private void updatePlayerGround() {
		if (actors[0].health <= 0) {
			return;
		}
		boolean moved = false;
		if (super.keyStates[3] > super.heldLevel) {
			animTick++;
			if (animTick % 1 == 0) {
				if (actors[0].heading > 0) {
					actors[0].heading--;
				} else
					actors[0].heading = (byte) (rotationTables.length - 1);
			}
			moved = true;
		} else if (super.keyStates[2] > super.heldLevel) {
			animTick++;
			if (animTick % 1 == 0) {
				if (actors[0].heading < rotationTables.length - 1) {
					actors[0].heading++;
				} else
					actors[0].heading = 0;
			}
			moved = true;
		}
		headingIndex = actors[0].heading;
		if (super.keyStates[0] > super.heldLevel) {
			movePlayer(-headingCos[headingIndex], -headingSin[headingIndex]);
			moved = true;
		} else if (super.keyStates[1] > super.heldLevel) {
			movePlayer(headingCos[headingIndex], headingSin[headingIndex]);
			moved = true;
		}
		if (super.keyStates[10] > super.heldLevel) {
			movePlayer(-headingCos[(headingIndex + 6) % 24], -headingSin[(headingIndex + 6) % 24]);
			moved = true;
		} else if (super.keyStates[12] > super.heldLevel) {
			movePlayer(headingCos[(headingIndex + 6) % 24], headingSin[(headingIndex + 6) % 24]);
			moved = true;
		}
		actors[0].state = moved ? (byte) 1 : (byte) 0;
		// A fresh press fires once the previous shot is over (class 3 on any fresh press), and
		// class 1 also repeats whenever the key is held and its last volley has ended; firing ends
		// stealth.
		if (super.keyStates[4] > super.pressedLevel && (!actors[0].active || actors[0].actorClass == 3) || (super.keyStates[4] > super.heldLevel && !actors[0].active && actors[0].actorClass == 1)) {
			stealthMode = false;
			fireWeapon(0, actorHeadings[headingIndex] + 180, 1, 1);
		}
		actors[0].moved = actors[0].state == 1;
	}

	/**
	 * Counts missionTimeLeft down once every 24 steps, one second at the loop rate; at 0 the
	 * mission is lost.
	 */
	private void tickMissionTimer() {
		if (super.stepCount % 24 == 0 && missionTimeLeft > 0) {
			missionTimeLeft--;
		}
		if (missionTimeLeft == 0) {
			missionOver = false;
			super.gameMode = -5;
		}
	}

	/**
	 * Checks the player's death and each mission's win rule: reaching tile 30 (missions 0 and 8,
	 * and 1 after the alarm), the alarm plus a kind 5 actor also on tile 30 (mission 4), no other
	 * actor alive (9, 10, 12), or reaching the bottom rows (11). Missions 7 and 11 run the
	 * countdown, and mission 5 until the alarm is raised; other wins are set in hitTile,
	 * movePlayer and updatePlayerFlight.
	 */
	private void checkMissionEnd() {
		if (actors[0].health <= 0) {
			missionOver = false;
			super.gameMode = -5;
			return;
		}
		switch (mission) {
			case 0:
			case 8:
				if (mapData[(actors[0].posY >> 10) * mapSize[0] + (actors[0].posX >> 10)] == 30) {
					super.gameMode = -5;
					missionOver = true;
					return;
				}
				break;
			case 1:
				if (alarmRaised && mapData[(actors[0].posY >> 10) * mapSize[0] + (actors[0].posX >> 10)] == 30) {
					super.gameMode = -5;
					missionOver = true;
					return;
				}
				break;
			case 4:
				if (alarmRaised && mapData[(actors[0].posY >> 10) * mapSize[0] + (actors[0].posX >> 10)] == 30) {
					for (int i = 1; i < actors.length; i++) {
						if (actors[i].kind == 5 && mapData[(actors[i].posY >> 10) * mapSize[0] + (actors[i].posX >> 10)] == 30) {
							super.gameMode = -5;
							missionOver = true;
						}
					}
					return;
				}
				break;
			case 5:
				if (!alarmRaised) {
					tickMissionTimer();
					return;
				}
				break;
			case 6:
				return;
			case 7:
				tickMissionTimer();
				return;
			case 9:
			case 10:
			case 12:
				boolean allDead = true;
				for (int i = 1; i < actors.length; allDead &= actors[i++].health <= 0) {
				}
				if (allDead) {
					super.gameMode = -5;
					missionOver = true;
				}
				return;
			case 11:
				tickMissionTimer();
				if (actors[0].posY >> 10 >= mapSize[1] - 4 - 2) {
					super.gameMode = -5;
					missionOver = true;
				}
				break;
		}
	}

	/**
	 * Scores the mission, inserts it into the mission's top three, updates progress and saves.
	 * Score = (health * 10 + kills * 5 + timeBonus) * scoreMultipliers / 100, with timeBonus = 15
	 * * max(0, (160 - seconds) / (9 - mission)), or 13 - mission for extras. Mission 0, 60 s,
	 * health 80, 4 kills, option 2: bonus 15 * 11 = 165, score 985 * 150 / 100 = 1477.
	 */
	private void saveScore() {
		scoreTotal = actors[0].health * 10 + kills * 5;
		if (mission < 9) {
			timeBonus = 15 * Math.max(0, (160 - (pausedTime - startTime) / 24) / (9 - mission));
		} else
			timeBonus = 15 * Math.max(0, (160 - (pausedTime - startTime) / 24) / (13 - mission));
		scoreTotal += timeBonus;
		scoreTotal *= scoreMultipliers[menuValues[4][1] - 1];
		scoreTotal /= 100;
		int slot = mission * 3;
		// Insertion keeps the three entries at mission * 3 in descending order; an equal score
		// goes above the existing one.
		if (scoreTotal >= highScores[slot + 0]) {
			highScores[slot + 2] = highScores[slot + 1];
			highScores[slot + 1] = highScores[slot + 0];
			highScores[slot + 0] = scoreTotal;
		} else if (scoreTotal >= highScores[slot + 1]) {
			highScores[slot + 2] = highScores[slot + 1];
			highScores[slot + 1] = scoreTotal;
		} else if (scoreTotal >= highScores[slot + 2]) {
			highScores[slot + 2] = scoreTotal;
		}
		// Winning story mission m raises unlockedLevel to m + 2 unless it is already higher, but
		// only while starPresses is 0.
		if (mission < 8 && missionOver && unlockedLevel <= mission + 1 && starPresses == 0) {
			unlockedLevel = (byte) (mission + 2);
			menuMaxValues[3][0] = unlockedLevel;
		}
		// Winning an extra mission raises its count by one, up to scoreCaps, and stores the new
		// count in bestScores when it reaches the old best.
		if (mission >= 9 && missionOver && menuValues[1][1] < scoreCaps[mission - 9]) {
			menuValues[1][1]++;
			if (menuValues[1][1] >= bestScores[mission - 9]) {
				bestScores[mission - 9] = menuValues[1][1];
			}
		}
		saveRecord();
	}

	/**
	 * Writes one record: 39 ints of highScores, then unlockedLevel, the option at menuValues[4][1]
	 * and the four bestScores bytes, 162 bytes in all. The first save adds the record and later
	 * ones overwrite record 1; the store is closed in finally and failures are only printed.
	 */
	private void saveRecord() {
		try {
			recordStore = RecordStore.openRecordStore("save", true);
			int numRecords = recordStore.getNumRecords();
			try {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				DataOutputStream dos = new DataOutputStream(baos);
				for (int i = 0; i < highScores.length; dos.writeInt(highScores[i++])) {
				}
				dos.writeByte(unlockedLevel);
				dos.writeByte(menuValues[4][1]);
				for (int i = 0; i < bestScores.length; dos.writeByte(bestScores[i++])) {
				}
				byte[] data = baos.toByteArray();
				if (numRecords == 0) {
					recordStore.addRecord(data, 0, data.length);
				} else {
					recordStore.setRecord(1, data, 0, data.length);
				}
			} catch (IOException e) {
				System.out.println("IOException: " + e);
			} finally {
				recordStore.closeRecordStore();
			}
		} catch (RecordStoreFullException e) {
			System.out.println(e);
		} catch (RecordStoreNotFoundException e) {
			System.out.println(e);
		} catch (RecordStoreException e) {
			System.out.println(e);
		}
	}

	/**
	 * Reads the record in the order saveRecord writes it; when the store does not exist yet the
	 * defaults stay.
	 */
	private void loadRecord() {
		try {
			recordStore = RecordStore.openRecordStore("save", false);
			try {
				byte[] buffer = recordStore.getRecord(1);
				DataInputStream dis = new DataInputStream(new ByteArrayInputStream(buffer));
				for (int i = 0; i < highScores.length; highScores[i++] = dis.readInt()) {
				}
				unlockedLevel = dis.readByte();
				menuValues[4][1] = dis.readByte();
				for (int i = 0; i < bestScores.length; bestScores[i++] = dis.readByte()) {
				}
			} catch (IOException e) {
				System.out.println(e);
			} finally {
				recordStore.closeRecordStore();
			}
		} catch (RecordStoreNotFoundException e) {
			System.out.println(e);
		} catch (RecordStoreException e) {
			System.out.println(e);
		}
	}

	/**
	 * Cycles actorClass to the next unlocked class after the current one, wrapping around; with
	 * only the current class unlocked nothing changes. A real switch sets stateTimer 8 and ends
	 * stealth.
	 */
	private void switchWeapon() {
		byte oldWeapon = actors[0].actorClass;
		byte index;
		for (index = (byte) ((actors[0].actorClass + 1) % weaponUnlocked.length); !weaponUnlocked[index]; index = (byte) ((index + 1) % weaponUnlocked.length)) {
		}
		if (oldWeapon != index) {
			actors[0].stateTimer = 8;
			actors[0].actorClass = index;
			stealthMode = false;
		}
	}

	/**
	 * One game step. Splash and menu steps only advance those screens; play handles the menu key,
	 * tile triggers, the bearing indicator and player input, then moves actors through updateView.
	 * stepCount advances only in modes -3, -1 and -5, so menus and blocking messages stop the game
	 * clock and time spent there is not scored.
	 */
	private void updateGame() {
		if (super.gameMode == -3) {
			super.stepCount++;
			// During the splash, screen counts the logos: each stays 3 seconds, then the menu
			// images load and the sound prompt (screen 15) opens.
			switch (super.screen) {
				case 0:
					if (System.currentTimeMillis() - splashStartTime > 3000L) {
						loadImages(1);
						super.screen++;
					}
					break;
				case 1:
					if (System.currentTimeMillis() - splashStartTime > 3000L) {
						loadImages(2);
						super.screen++;
					}
					break;
				case 2:
					super.screen = 15;
					super.gameMode = -2;
					break;
			}
			return;
		}
		// bit 0 of a key state is a fresh press; it ages into the higher bits
		for (int i = 0; i < 14; i++) {
			// A fresh press adds 4 for this step, and the masking at the end drops bit 0 and the 4
			// again: 3 becomes 7 now and 2 next step, while 1 becomes 5 and then 0.
			super.keyStates[i] += ((super.keyStates[i] & 1) << 2);
		}
		super.pressedLevel = keyClicked;
		super.heldLevel = 1;
		// The shake advances one offset per step during play and mission end.
		if ((super.gameMode == -1 || super.gameMode == -5) && shakeStep < shakeOffsets.length) {
			shakeStep++;
		}
		switch (super.gameMode) {
			case -5:
				// First end step: clear keys, play the win (3) or loss (2) track, note pausedTime
				// for scoring, and show the end message as a timed overlay; a loss also starts a
				// 64-step fade.
				if (pausedTime == -1) {
					for (int i = 0; i < super.keyStates.length; i++) {
						super.keyStates[i] = 0;
					}
					playMidi(missionOver ? 3 : 2, 1);
					pausedTime = super.stepCount;
					if (missionOver) {
						showMessage(missionMessageIds[mission], false);
						fadeTimer = 0;
					} else {
						fadeTimer = 64;
						showMessage(34, false);
					}
					if (actors[0].health < 0) {
						actors[0].health = 0;
					}
					actors[0].state = 0;
				}
				if (fadeTimer > 0) {
					fadeTimer--;
				}
				if (super.keyStates[5] > super.pressedLevel || super.keyStates[4] > super.pressedLevel) {
					// Confirm opens the results only after the fade and at least 24 steps; earlier
					// presses just cut the fade short.
					if (!(fadeTimer > 0 || super.stepCount - pausedTime < 24)) {
						super.gameMode = -2;
						playMidi(5, 25);
						super.screen = 13;
						shakeStep = Integer.MAX_VALUE;
						saveScore();
					} else {
						fadeTimer = 0;
					}
				}
				break;
			case -4:
				if (super.keyStates[5] > super.pressedLevel || super.keyStates[4] > super.pressedLevel) {
					// Confirm steps through the message's pages; after the last one the game clock
					// starts if it has not, and the saved mode resumes.
					if (messageIndex < messageIds[messageId].length - 1) {
						messageIndex++;
					} else {
						if (startTime == -1) {
							startTime = super.stepCount;
						}
						super.gameMode = savedMode;
					}
				}
				break;
			case -2:
				updateState();
				tickCounter++;
				break;
			case -1:
				if (super.keyStates[5] > super.pressedLevel) {
					// Key 5 pages a timed message while one shows and otherwise opens the in-game
					// menu; subtracting 5 removes the fresh-press bit and its boost for the rest
					// of this step.
					if (messageTimer > 0) {
						if (messageIndex < messageIds[messageId].length - 1) {
							messageIndex++;
						} else {
							messageTimer = 0;
						}
					} else {
						super.resumeMode = super.gameMode;
						super.gameMode = -2;
						super.screen = 2;
						menuCursor = 0;
					}
					super.keyStates[5] -= 5;
				}
				int tileX = actors[0].posX >> 10;
				int tileY = actors[0].posY >> 10;
				// Triggers and waypoints are checked only when the player enters a new tile.
				if (tileX != lastTileX || tileY != lastTileY) {
					int e;
					if (triggers[mission].length != 0) {
						byte[] tr = triggers[mission];
						// Trigger records are 5 bytes: x, y, radius, message row and a fired flag;
						// x and y are map coordinates without the border, hence the - 4. The first
						// unfired trigger whose square of that radius holds the player shows its
						// message once per step.
						for (e = 0; e < tr.length; e += 5) {
							if (tr[e + 4] != 1) {
								int dxTr = tileX - tr[e] - 4;
								int dyTr = tileY - tr[e + 1] - 4;
								if (Math.abs(dxTr) <= tr[e + 2] && Math.abs(dyTr) <= tr[e + 2]) {
									showMessage(tr[e + 3], true);
									tr[e + 4] = 1;
									break;
								}
							}
						}
					}
					if (waypoints[mission].length != 0) {
						byte[] wps = waypoints[mission];
						// Waypoint records are 5 bytes: x, y, radius and a target x, y. Inside the
						// first matching square, nearestBearing becomes the angle from the
						// player's heading to the direction from (x, y) to the target, in
						// 22.5-degree frames taken modulo 15; a difference of 90 degrees gives
						// frame 4.
						for (e = 0; e < wps.length; e += 5) {
							int dxWp = tileX - wps[e] - 4;
							int dyWp = tileY - wps[e + 1] - 4;
							if (Math.abs(dxWp) <= wps[e + 2] && Math.abs(dyWp) <= wps[e + 2]) {
								int angle;
								if ((angle = (270 - (360 * atan2Angle(wps[e + 3] - wps[e], wps[e + 4] - wps[e + 1]) >> 8))) < 0) {
									angle += 360;
								}
								nearestBearing = actorHeadings[actors[0].heading] - angle;
								if (nearestBearing < 0) {
									nearestBearing += 360;
								}
								nearestBearing = ((nearestBearing * 10 / 225) % 15);
								break;
							}
						}
					}
					lastTileX = tileX;
					lastTileY = tileY;
				}
				// Key 6 switches weapon and skips movement for that step.
				if (super.keyStates[6] > super.pressedLevel) {
					switchWeapon();
				} else if (isBossLevel) {
					updatePlayerFlight();
				} else {
					updatePlayerGround();
				}
			default:
				break;
		}
		// Values of 3 or less keep bits 0 and 1, so a bit 0 set after the ageing above is kept for
		// the next step.
		for (int i = 0; i < 14; i++) {
			if (super.keyStates[i] > 3) {
				super.keyStates[i] &= 2;
			} else
				super.keyStates[i] &= 3;
		}
		// Mission end keeps actors and projectiles moving behind the overlay.
		if (super.gameMode == -5) {
			updateView(false);
			super.stepCount++;
			return;
		}
		if (super.gameMode == -1) {
			if (startTime == -1) {
				startTime = super.stepCount;
			}
			checkMissionEnd();
			updateView(false);
			super.stepCount++;
			return;
		}
		// During a blocking message only the projection offset is refreshed; actors stay frozen.
		if (super.gameMode == -4) {
			updateView(true);
		}
	}

	// Projects actors and projectiles onto the screen: rotated by the view heading, y squashed to 2/3.
	private void updateView(boolean redrawOnly) {
		// px/py is the player's position inside its tile in pixels, centred on the tile with y
		// flipped, so a player at 512 gives 0; rotated and squashed into projX/projY it is added
		// to every cell in drawMap, making the view scroll smoothly within a tile.
		int px = ((actors[0].posX % 1024 * 32) >> 10) - 16;
		int py = -((actors[0].posY % 1024 * 32) >> 10) + 16;
		int sector = actorHeadings[headingIndex] - 90;
		short cosV = cosDegrees(sector);
		short sinV = sinDegrees(sector);
		projX = cosV * px - sinV * py;
		projY = sinV * px + cosV * py;
		projY *= 2;
		projY /= 3;
		projX >>= 12;
		projY >>= 12;
		if (redrawOnly) return;
		// blockedCells and actorGrid are rebuilt each step: living enemies mark their cells first,
		// then each updateActor re-registers its actor.
		for (int i = 0; i < blockedCells.length; i++) {
			blockedCells[i] = false;
			actorGrid[i] = 0;
		}
		for (int i = 1; i < actors.length; i++) {
			if (actors[i].health > 0) {
				blockedCells[(actors[i].posY >> 10) * mapSize[0] + (actors[i].posX >> 10)] = true;
			}
		}
		for (int i = 0; i < actors.length; i++) {
			updateActor(i);
			if (i != 0) {
				// Other actors are placed relative to the player with the same rotation, 32 pixels
				// per tile and 2/3 vertical squash; band picks which of four sprite facings is
				// drawn.
				int sx = ((actors[0].posX - actors[i].posX) * 32) >> 10;
				int sy = ((actors[i].posY - actors[0].posY) * 32) >> 10;
				int screenX = viewCenterX + ((cosV * sx - sinV * sy) >> 12);
				int screenY = screenBaseY + (((sinV * sx + cosV * sy) * 2 / 3) >> 12);
				actors[i].screenX = screenX;
				actors[i].screenY = screenY;
				actors[i].band = facingBand((headingIndex - actors[i].heading + 24) % 24);
			}
			if (actors[i].active) {
				switch (actors[i].weapon) {
					case 0:
						updateSpriteSlots(i, 1, cosV, sinV);
						break;
					case 1:
						updateSpriteSlots(i, 3, cosV, sinV);
						break;
					case 2:
						updateSpriteSlots(i, 1, cosV, sinV);
						actors[i].spriteFrame = headingSector((headingIndex - actors[i].lastHeading + 24) % 24);
						break;
					case 3:
						updateSpriteSlots(i, 32, cosV, sinV);
						break;
				}
			}
		}
		// shotFired stays set until the end of the view update one step after the shot, so every
		// kind 6 actor sees it whatever its index.
		if ((super.stepCount - lastShotTick) == 1) {
			shotFired = false;
		}
	}

	/**
	 * Projects each flying projectile like the actors and stores a trail vector: the rotated
	 * velocity shifted 6 bits further than positions are, half the on-screen distance it moves in
	 * a step.
	 */
	private void updateSpriteSlots(int actorIndex, int slotCount, int cosV, int sinV) {
		for (int slot = 0; slot < slotCount; slot++) {
			if (actors[actorIndex].slotLife[slot] > 0) {
				int dx = ((actors[0].posX - actors[actorIndex].projPosX[slot]) * 32) >> 10;
				int dy = ((actors[actorIndex].projPosY[slot] - actors[0].posY) * 32) >> 10;
				actors[actorIndex].projScreenX[slot] = viewCenterX + ((cosV * dx - sinV * dy) >> 12);
				actors[actorIndex].projScreenY[slot] = screenBaseY + (((sinV * dx + cosV * dy) * 2 / 3) >> 12);
				int vx = -actors[actorIndex].projVelX[slot];
				int vy = actors[actorIndex].projVelY[slot];
				actors[actorIndex].projTrailDx[slot] = (cosV * vx - sinV * vy) >> 18;
				actors[actorIndex].projTrailDy[slot] = ((sinV * vx + cosV * vy) * 2 / 3) >> 18;
			}
		}
	}

	/**
	 * Maps a relative heading 0..23 to one of four facings: 21..3 give 0, 4..8 give 1, 9..15 give
	 * 2, 16..20 give 3; 10 gives 2.
	 */
	private static byte facingBand(int value) {
		if (value <= 3 || value >= 21) return 0;
		if (value < 9 && value >= 4) return 1;
		if (value <= 15 && value >= 9) return 2;
		return 3;
	}

	/**
	 * Maps a relative heading 0..23 to one of 8 rocket frames, three headings each, counting down:
	 * 23, 0, 1 give 0, 2..4 give 7, on to 20..22 giving 1; 12 gives 4.
	 */
	private static byte headingSector(int value) {
		switch (value) {
			case 0:
			case 1:
			case 23:
				return 0;
			case 2:
			case 3:
			case 4:
				return 7;
			case 5:
			case 6:
			case 7:
				return 6;
			case 8:
			case 9:
			case 10:
				return 5;
			case 11:
			case 12:
			case 13:
				return 4;
			case 14:
			case 15:
			case 16:
				return 3;
			case 17:
			case 18:
			case 19:
				return 2;
		}
		return 1;
	}

	/**
	 * Draws a bar under the actor from hudSprites[4]: the top half of the sheet is the empty bar,
	 * the bottom half is drawn into a clip whose width is the health share of the inner width.
	 * With an inner width of 20 and health 25 of 50, 10 pixels fill; the player's maximum is 100.
	 */
	private void drawActorHealth(int actorIndex) {
		int y = actors[actorIndex].screenY + 5;
		int x = actors[actorIndex].screenX - (hudSprites[4].getWidth() >> 1);
		super.graphics.setClip(x, y, hudSprites[4].getWidth(), hudSprites[4].getHeight() >> 1);
		super.graphics.drawImage(hudSprites[4], x, y, 20);
		super.graphics.setClip(x + 1, y, actors[actorIndex].health * (hudSprites[4].getWidth() - 2) / (actorIndex == 0 ? (byte) 100 : actorMaxHealth[actors[actorIndex].actorClass][currentStageIndex()]), hudSprites[4].getHeight() >> 1);
		super.graphics.drawImage(hudSprites[4], x, y - (hudSprites[4].getHeight() >> 1), 20);
	}

	/**
	 * Draws the player at the fixed view point. On all missions but 3, 6 and 12 this is the muzzle
	 * flash, the body from hudSprites[0] or, in stealth, the split sprite from hudSprites[1], and
	 * burn flames; on those three it is a fixed sprite with a dial frame following playerAngle.
	 */
	private void drawHud() {
		int cx = viewCenterX;
		int cy = screenBaseY;
		if (mission != 3 && mission != 12 && mission != 6) {
			super.graphics.setClip(0, 0, screenWidth, screenHeight);
			int i = 0;
			int flashIdx = 0;
			// Muzzle flashes show 1 and 3 steps after a shot; weapon 1 repeats them twice, 4 steps
			// apart each time.
			while (i < (actors[0].weapon == 1 ? 3 : 1)) {
				if (super.stepCount - flashStartTick == 1 + flashIdx) {
					super.graphics.setClip((cx - 3), (cy - hudSprites[0].getHeight() - sprites[72].getHeight()), 6, sprites[72].getHeight());
					super.graphics.drawImage(sprites[72], (cx - 3), (cy - hudSprites[0].getHeight() - sprites[72].getHeight()), 20);
				} else if (super.stepCount - flashStartTick == 3 + flashIdx) {
					super.graphics.setClip((cx - 4), (cy - hudSprites[0].getHeight() - sprites[72].getHeight()), 8, sprites[72].getHeight());
					super.graphics.drawImage(sprites[72], (cx) - 6 - 4, (cy - hudSprites[0].getHeight() - sprites[72].getHeight()), 20);
				}
				i++;
				flashIdx += 4;
			}
			// A dead player shows a 28-pixel window of hudSprites[0] taken 80 pixels into the
			// sheet.
			if (actors[0].health <= 0) {
				int x = ((cx) - ((hudSprites[0].getWidth() - 80) >> 1));
				int y = cy - hudSprites[0].getHeight();
				super.graphics.setClip(x, y, 28, hudSprites[0].getHeight());
				super.graphics.drawImage(hudSprites[0], x - 80, y, 20);
				return;
			}
			super.graphics.setClip(0, 0, screenWidth, screenHeight);
			super.graphics.drawImage(hudSprites[3], cx - (hudSprites[3].getWidth() >> 1), cy - (hudSprites[3].getHeight() >> 1), 20);
			if (stealthMode) {
				cx -= soldierCenterX[0];
				cy -= 17;
				super.graphics.setClip(cx, cy, soldierWidths[0], 17);
				super.graphics.drawImage(hudSprites[1], cx - soldierSrcX[0], cy - 76 - (actors[0].state == 1 ? 17 * ((super.stepCount >> 1) % 3) : 17), 20);
				cy -= 19;
				super.graphics.setClip(cx, cy, soldierWidths[0], 19);
				super.graphics.drawImage(hudSprites[1], cx - soldierSrcX[0], cy - 57, 20);
			} else {
				cx -= 8;
				cy -= hudSprites[0].getHeight();
				super.graphics.setClip(cx, cy, 16, hudSprites[0].getHeight());
				// Walking cycles five 16-pixel frames, changing every two steps; standing shows
				// the first frame.
				super.graphics.drawImage(hudSprites[0], cx - (actors[0].state == 1 ? 16 * ((super.stepCount >> 1) % 5) : 0), cy, 20);
			}
			// Burn flames are three 5-pixel frames of sprites[73] at staggered phases, shown while
			// burnTimer is 0 or more.
			if (!showBurns || actors[0].burnTimer < 0) return;
			cx += 6;
			cy += 8;
			super.graphics.setClip(cx, cy, 5, sprites[73].getHeight());
			super.graphics.drawImage(sprites[73], cx - 5 * (actors[0].burnTimer % 3), cy, 20);
			cx += 3;
			cy += 3;
			super.graphics.setClip(cx, cy, 5, sprites[73].getHeight());
			super.graphics.drawImage(sprites[73], cx - 5 * ((2 + actors[0].burnTimer) % 3), cy, 20);
			cx -= 7;
			cy += 1;
			super.graphics.setClip(cx, cy, 5, sprites[73].getHeight());
			super.graphics.drawImage(sprites[73], cx - 5 * ((1 + actors[0].burnTimer) % 3), cy, 20);
			return;
		}
		super.graphics.setClip(0, 0, screenWidth, screenHeight);
		int x = cx - (hudSprites[5].getWidth() >> 1);
		int y = cy - (hudSprites[5].getHeight() >> 1);
		super.graphics.drawImage(hudSprites[5], x, y, 20);
		if (super.gameMode != -5 || missionOver) {
			x += 7;
			y += 24 - hudSprites[2].getHeight();
			int angle;
			// The dial frame is (playerAngle - 215) / 22 clamped to 0..4; playerAngle 270 gives 2.
			if ((angle = (playerAngle - 215) / 22) >= 5) {
				angle = 4;
			}
			if (angle < 0) {
				angle = 0;
			}
			int i = 0;
			int flashIdx = 0;
			while (i < (actors[0].weapon == 1 ? 3 : 1)) {
				int fx = x - 6 + dialOffsetX[angle];
				int fy = y - 10 + dialOffsetY[angle];
				if (super.stepCount - flashStartTick == 1 + flashIdx) {
					super.graphics.setClip(fx, fy, 8, 8);
					super.graphics.drawImage(sprites[72], (fx - 6), (fy - 5), 20);
				} else if (super.stepCount - flashStartTick == 3 + flashIdx) {
					super.graphics.setClip(fx, fy, 8, 8);
					super.graphics.drawImage(sprites[72], (fx) - 6 - 8, (fy - 5), 20);
				}
				i++;
				flashIdx += 4;
			}
			super.graphics.setClip(x, y, 14, hudSprites[2].getHeight());
			super.graphics.drawImage(hudSprites[2], x - angle * 14, y, 20);
		}
	}

	/**
	 * Draws one actor's shadow and body, picking the sheet column by band and clipping to one
	 * frame. Kinds 1..4 use a 17-pixel leg frame that animates while moved and a 19-pixel upper
	 * row chosen by kind, or hudSprites[7] when dead; kind 5 while following and kind 6 unless
	 * frozen combine those legs with a hudSprites[6] torso, otherwise a single hudSprites[6]
	 * frame.
	 */
	private void drawActorBody(int actorIndex) {
		int sx = actors[actorIndex].screenX;
		int sy = actors[actorIndex].screenY;
		byte kind = actors[actorIndex].kind;
		byte band = actors[actorIndex].band;
		super.graphics.setClip(0, 0, screenWidth, screenHeight);
		super.graphics.drawImage(hudSprites[3], sx - (hudSprites[3].getWidth() >> 1), sy - (hudSprites[3].getHeight() >> 1), 20);
		switch (kind) {
			case 5: {
				if (actors[actorIndex].state == 2) {
					int bx = sx - civilianCenterX[band];
					sy -= 17;
					bx += legShifts[band];
					super.graphics.setClip(bx, sy, soldierWidths[band], 17);
					super.graphics.drawImage(hudSprites[1], bx - soldierSrcX[band], sy - 76 - (actors[actorIndex].moved ? 17 * ((super.stepCount >> 1) % 3) : 17), 20);
					sy -= 17;
					bx -= legShifts[band];
					super.graphics.setClip(bx, sy, civilianWidths[band], 17);
					super.graphics.drawImage(hudSprites[6], bx - civilianSrcX[band], sy, 20);
					return;
				}
				int w = civilianWidths[band];
				int bx = sx - civilianCenterX[band];
				int by = sy - hudSprites[6].getHeight();
				super.graphics.setClip(bx + 1, by, w - 2, hudSprites[6].getHeight());
				super.graphics.drawImage(hudSprites[6], bx - civilianSrcX[band], by, 20);
				break;
			}
			case 1:
			case 2:
			case 3:
			case 4: {
				if (actors[actorIndex].health > 0) {
					int w = soldierWidths[band];
					int bx = sx - soldierCenterX[band];
					sy -= 17;
					super.graphics.setClip(bx, sy, w, 17);
					super.graphics.drawImage(hudSprites[1], bx - soldierSrcX[band], sy - 76 - (actors[actorIndex].moved ? 17 * ((super.stepCount >> 1) % 3) : 17), 20);
					sy -= 19;
					super.graphics.setClip(bx, sy, w, 19);
					super.graphics.drawImage(hudSprites[1], bx - soldierSrcX[band], sy - (kind - 1) * 19, 20);
					if (showBurns && actors[actorIndex].burnTimer >= 0) {
						int bdx = bx + (soldierCenterX[band] - 2);
						sy += 9;
						super.graphics.setClip(bdx, sy, 5, sprites[73].getHeight());
						super.graphics.drawImage(sprites[73], bdx - 5 * (actors[actorIndex].burnTimer % 3), sy, 20);
						bdx += 3;
						sy += 3;
						super.graphics.setClip(bdx, sy, 5, sprites[73].getHeight());
						super.graphics.drawImage(sprites[73], bdx - 5 * ((2 + actors[actorIndex].burnTimer) % 3), sy, 20);
						bdx -= 7;
						sy += 1;
						super.graphics.setClip(bdx, sy, 5, sprites[73].getHeight());
						super.graphics.drawImage(sprites[73], bdx - 5 * ((1 + actors[actorIndex].burnTimer) % 3), sy, 20);
						return;
					}
					break;
				}
				super.graphics.setClip(sx - 15, sy - 18, 30, 18);
				super.graphics.drawImage(hudSprites[7], sx - 15, sy - 18 - (kind - 1) * 18, 20);
				super.graphics.setClip(sx - 15, sy, 30, screenHeight);
				super.graphics.drawImage(hudSprites[7], sx - 15, sy - 72, 20);
				break;
			}
			case 6: {
				if (actors[actorIndex].state == 4) {
					int w = civilianWidths[band];
					int bx = sx - civilianCenterX[band];
					int by = sy - hudSprites[6].getHeight();
					super.graphics.setClip(bx + 1, by, w - 2, hudSprites[6].getHeight());
					super.graphics.drawImage(hudSprites[6], bx - civilianSrcX[band], by, 20);
					return;
				}
				int bx = sx - civilianCenterX[band];
				sy -= 17;
				bx += legShifts[band];
				super.graphics.setClip(bx, sy, soldierWidths[band], 17);
				super.graphics.drawImage(hudSprites[1], bx - soldierSrcX[band], sy - 76 - (actors[actorIndex].moved ? 17 * ((super.stepCount >> 1) % 3) : 0), 20);
				sy -= 17;
				bx -= legShifts[band];
				super.graphics.setClip(bx, sy, civilianWidths[band], 17);
				super.graphics.drawImage(hudSprites[6], bx - civilianSrcX[band], sy, 20);
				return;
			}
			default:
				break;
		}
	}

	/**
	 * Draws each flying projectile as a line from 20 pixels above its screen point back along its
	 * trail.
	 */
	private void drawTrails(int actorIndex, int slotCount) {
		for (int i = 0; i < slotCount; i++) {
			if (actors[actorIndex].slotLife[i] > 0) {
				int x = actors[actorIndex].projScreenX[i];
				int y = actors[actorIndex].projScreenY[i] - 20;
				super.graphics.drawLine(x, y, x - actors[actorIndex].projTrailDx[i], y - actors[actorIndex].projTrailDy[i]);
			}
		}
	}

	/**
	 * Draws flame particles: frame = 3 * life / 32 capped at 2, so particles start at size 9 and
	 * grow to 14 as life runs out; life 20 gives frame 1, size 11. The player's particles are
	 * hidden while life is 29 or more.
	 */
	private void drawFlames(int actorIndex) {
		for (int i = 0; i < 32; i++) {
			if (actors[actorIndex].slotLife[i] > 0 && (actorIndex != 0 || actors[actorIndex].slotLife[i] < 29)) {
				int sx = actors[actorIndex].projScreenX[i];
				int sy = actors[actorIndex].projScreenY[i];
				int frame;
				if ((frame = (3 * actors[actorIndex].slotLife[i]) / burstLifetimes[0]) >= flameSizes.length) {
					frame = flameSizes.length - 1;
				}
				int size = flameSizes[frame];
				super.graphics.setClip(sx - flameHalf[frame], sy - flameHalf[frame], size, size);
				super.graphics.drawImage(flamerSprite, sx - flameHalf[frame] - super.stepCount % 3 * size, sy - flameHalf[frame] - flameOffsets[frame], 20);
			}
		}
	}

	/**
	 * Paints one frame into the back buffer: a splash logo, a menu screen alone, or the map with
	 * the end overlay and, when the in-game menu opened from play, that menu on top. Anchor 3
	 * centres the logo.
	 */
	private void paintFrame() {
		super.graphics.setClip(0, 0, screenWidth, screenHeight);
		super.graphics.setFont(super.mediumFont);
		if (super.gameMode == -3) {
			if (super.screen == 0) {
				super.graphics.setColor(16777215);
				super.graphics.fillRect(0, 0, screenWidth, screenHeight);
				super.graphics.drawImage(firstSplashLogo, screenCenterX, screenCenterY, 3);
			}
			if (super.screen == 1) {
				super.graphics.setColor(0);
				super.graphics.fillRect(0, 0, screenWidth, screenHeight);
				super.graphics.drawImage(secondSplashLogo, screenCenterX, screenCenterY, 3);
			}
			return;
		}
		if (super.gameMode == -2 && (super.screen != 2 || super.resumeMode == -2)) {
			paintScreen();
			return;
		}
		drawMap();
		if (super.gameMode == -5) {
			if (fadeTimer == 0) {
				super.graphics.setClip(0, 0, screenWidth, screenHeight);
				super.graphics.setFont(super.smallFont);
				drawWrappedText(super.labels[missionOver ? 14 : 15], (screenCenterX), screenCenterY - 10, screenWidth - 5, screenHeight, 0, 17, false);
			}
			super.graphics.setClip(3, screenHeight - 3 - 13, 13, 13);
			super.graphics.drawImage(sprites[65], -10, screenHeight - 3 - 13, 20);
		}
		if (super.gameMode == -2) {
			paintScreen();
		}
	}

	/**
	 * Draws the map around the player from the list for headingIndex, back to front: ground under
	 * every cell, low objects up to 40, corpses, then per cell tall objects, fire, the actors
	 * standing there and, at the player's own cell, the player. Health bars, fire rings, timers
	 * and indicators follow, then any message.
	 */
	private void drawMap() {
		super.graphics.setClip(0, 0, screenWidth, screenHeight);
		int tileX = actors[0].posX >> 10;
		int tileY = actors[0].posY >> 10;
		int group = headingIndex % 6;
		int[] offsets = rotationTables[headingIndex];
		int[] xs = new int[5];
		int[] ys = new int[5];
		int[] ws = new int[5];
		int drawCount = 0;
		// Pickups 19..24 blink off for 3 of every 12 steps.
		boolean flicker = super.stepCount % 12 < 3;
		int off;
		int x;
		int y;
		int tv;
		for (off = 0; off < offsets.length; off += 4) {
			x = tileX + offsets[off + 2];
			y = tileY + offsets[off + 3];
			// Cells valued 60 and up, 37, 38 and 40 get no ground.
			if (x >= 0 && x < mapSize[0] && y >= 0 && y < mapSize[1] && (tv = (mapData[y * mapSize[0] + x] & 63)) < 60 && tv != 37 && tv != 38 && tv != 40) {
				super.graphics.drawImage(groundSprite, offsets[off] + projX, offsets[off + 1] + projY, 36);
			}
		}
		for (off = 0; off < offsets.length; off += 4) {
			x = tileX + offsets[off + 2];
			y = tileY + offsets[off + 3];
			if (x < 0 || x >= mapSize[0] || y < 0 || y >= mapSize[1]) {
				continue;
			}
			int idx = y * mapSize[0] + x;
			// Floor (0) and values 14 and 30 draw nothing here; values above 40 wait for the last
			// pass.
			if ((tv = (mapData[idx] & 63)) > 40 || tv == 0 || tv == 14 || tv == 30 || (tv >= 19 && tv < 25 && flicker)) {
				continue;
			}
			int px = offsets[off] + projX + spriteOffsetX[headingIndex];
			int py = offsets[off + 1] + projY + spriteOffsetY[headingIndex];
			super.graphics.setClip(0, 0, screenWidth, screenHeight);
			// Values 19..24 share one strip in sprites[19], six frames wide; value 21 draws frame
			// 2.
			if (tv >= 19 && tv < 25) {
				int cw = sprites[19].getWidth() / 6;
				int ch = sprites[19].getHeight();
				int cx = px - (cw >> 1);
				int cy = py - (ch >> 1);
				super.graphics.setClip(cx, cy, cw, ch);
				super.graphics.drawImage(sprites[19], cx - (tv - 19) * cw, cy, 20);
				continue;
			}
			// A timed tile shows for 6 of every 12 steps from when it was set off and goes off
			// through hitTile 24 steps later.
			if (tv == 26) {
				int slot;
				for (slot = 0; slot < effectSlots.length && effectSlots[slot] != idx; slot += 2) {
				}
				if (slot != effectSlots.length) {
					if ((super.stepCount - effectSlots[slot + 1]) % 12 >= 6) {
						super.graphics.drawImage(sprites[25], px - (sprites[25].getWidth() >> 1), py - (sprites[25].getHeight() >> 1), 20);
					}
					if (super.stepCount - effectSlots[slot + 1] >= 24) {
						hitTile(idx, true);
					}
				}
				continue;
			}
			super.graphics.drawImage(sprites[tv], px - (sprites[tv].getWidth() >> 1), py - (sprites[tv].getHeight() >> 1), 20);
			if (sprites[tv] == placeholder) {
				System.out.println(" #1 fffffffaaaaaaaaaaakkkkk: val=" + tv);
			}
		}
		// Dead actors are drawn before any standing object so they lie underneath.
		for (int i = 0; i < actors.length; i++) {
			if (actors[i].health <= 0 && actors[i].kind != 0) {
				drawActorBody(i);
				drawActorWeapon(i);
			}
		}
		for (off = 0; off < offsets.length; off += 4) {
			x = tileX + offsets[off + 2];
			y = tileY + offsets[off + 3];
			if (x < 0 || x >= this.mapSize[0] || y < 0 || y >= this.mapSize[1]) {
				continue;
			}
			int idx = y * this.mapSize[0] + x;
			byte cell;
			// Tall tiles are anchored at their base, 50 is three copies of sprite 48, and walls
			// 60..63 show a vertical slice chosen by headingIndex % 6: sliceOffsets are the
			// running sums of sliceWidths (0, 33, 73, ...), so each heading group shows its own
			// column of the wall image.
			if ((tv = (cell = this.mapData[idx]) & 63) > 40) {
				super.graphics.setClip(0, 0, screenWidth, screenHeight);
				int bx = offsets[off] + projX;
				int by = offsets[off + 1] + projY;
				int dx = bx + this.spriteOffsetX[headingIndex];
				int dy = by + this.spriteOffsetY[headingIndex];
				switch (tv) {
					case 44:
					case 46:
					case 47:
					case 52:
					case 53:
					case 54:
					case 57:
					case 58:
						super.graphics.drawImage(this.sprites[tv], dx - (this.sprites[tv].getWidth() >> 1), dy - (this.sprites[tv].getHeight() - 5), 20);
						if (this.sprites[tv] == this.placeholder) {
							System.out.println(" $2 fffffffaaaaaaaaaaakkkkk: val=" + tv);
						}
						break;
					case 50:
						super.graphics.drawImage(this.sprites[48], dx - (this.sprites[48].getWidth() >> 1), dy - this.sprites[48].getHeight(), 20);
						super.graphics.drawImage(this.sprites[48], dx - this.sprites[48].getWidth(), dy - (this.sprites[48].getHeight() >> 1), 20);
						super.graphics.drawImage(this.sprites[48], dx, dy - (this.sprites[48].getHeight() >> 1), 20);
						break;
					case 60:
					case 61:
					case 62:
					case 63:
						super.graphics.setClip(bx, 0, sliceWidths[group] - 1, screenHeight);
						super.graphics.drawImage(sprites[tv], bx - sliceOffsets[group] - 1, by, 36);
						if (sprites[tv] == placeholder) {
							System.out.println(" $3 fffffffaaaaaaaaaaakkkkk: val=" + tv);
						}
						break;
					default:
						super.graphics.drawImage(sprites[tv], dx - (sprites[tv].getWidth() >> 1), dy - (sprites[tv].getHeight() >> 1), 20);
						if (sprites[tv] == placeholder) {
							System.out.println(" $4 fffffffaaaaaaaaaaakkkkk: val=" + tv);
						}
						break;
				}
			}
			// burning tile: the two high bits count down the fire
			if (cell < 0 || cell >= 64) {
				// Levels 2 and 3 make the byte negative and level 1 gives 64..127. The fire frame
				// is 3 - level, and a ring (7 - level) * 16 pixels wide, 64 at level 3 and 96 at
				// level 1, is queued, the last of five slots being reused; every other step
				// outside message mode the level drops, and level 0 clears the bits.
				int level = (cell & 192) >> 6;
				int fx = this.spriteOffsetX[headingIndex] + offsets[off] + projX;
				int fy = this.spriteOffsetY[headingIndex] + offsets[off + 1] + projY;
				super.graphics.setClip(fx - fireHalfWidths[3 - level], fy - 21, fireWidths[3 - level], 42);
				super.graphics.drawImage(sprites[69], fx - fireHalfWidths[3 - level] - fireOffsets[3 - level], fy - 21, 20);
				int ringSize = ((7 - level) * 16);
				xs[drawCount] = fx - (ringSize >> 1);
				ys[drawCount] = fy - (ringSize >> 1) * 2 / 3;
				ws[drawCount] = ringSize;
				if (drawCount < ws.length - 1) {
					drawCount++;
				}
				if ((super.stepCount & 1) == 0 && super.gameMode != -4) {
					level--;
					this.mapData[idx] &= 63;
					this.mapData[idx] |= level << 6;
				}
			}
			int slot;
			// Actors on this cell are read from actorGrid, newest first, stopping at an empty
			// entry or a dead actor; rockets and flames are drawn after the body, other shots
			// before it.
			for (slot = actorGrid[idx]; slot != 0 && actors[slot & 0x1F].health > 0; slot >>= 5) {
				if ((actors[slot & 0x1F].weapon != 2) && (actors[slot & 0x1F].weapon != 3)) {
					drawActorWeapon(slot & 0x1F);
					drawActorBody(slot & 0x1F);
				} else {
					drawActorBody(slot & 0x1F);
					drawActorWeapon(slot & 0x1F);
				}
			}
			// The cell at offset (0, 0) is the player's, so the player is drawn in depth order
			// with the map.
			if (offsets[off + 2] == 0 && offsets[off + 3] == 0) {
				if (actors[0].weapon != 2) {
					drawActorWeapon(slot & 0x1F);
					drawHud();
				} else {
					drawHud();
					drawActorWeapon(slot & 0x1F);
				}
			}
		}
		for (int i = 0; i < actors.length; i++) {
			if (actors[i].health > 0 && actors[i].kind != 6 && actors[i].kind != 5) {
				drawActorHealth(i);
			}
		}
		super.graphics.setClip(0, 0, screenWidth, screenHeight);
		super.graphics.setColor(16776960);
		// Fire rings are ellipses 2/3 as high as wide, in yellow.
		for (int i = 0; i < ws.length && xs[i] != -1; i++) {
			super.graphics.drawArc(xs[i], ys[i], ws[i], ws[i] * 2 / 3, 0, 360);
		}
		// Boss levels show an aiming mark at playerAngle around the player's point.
		if (isBossLevel) {
			int ax = viewCenterX + (cosDegrees(playerAngle) >> 6);
			int ay = screenBaseY + (sinDegrees(playerAngle) >> 6);
			super.graphics.drawImage(sprites[68], ax, ay, 3);
		}
		if (mission == 11 || mission == 7) {
			drawTimer();
		}
		if (mission == 5 && !alarmRaised) {
			drawTimer();
		}
		if (mission == 7) {
			drawText(String.valueOf(beaconsLeft), 5, 5, 16777215, false);
		}
		drawIndicators();
		// The message box is sized from lineCount left by the first drawWrappedText call (last
		// flag true), filled grey, and the text drawn again over it beside sprites[70]; a timed
		// message counts messageTimer down only while visible.
		if (super.gameMode == -4 || messageTimer > 0) {
			super.graphics.setClip(0, 0, screenWidth, screenHeight);
			super.graphics.setColor(6908265);
			setFont(super.smallFont, false);
			drawWrappedText(super.labels[(messageIds[messageId][messageIndex])], 35, 1, screenWidth - 37, screenHeight, 0, 20, true);
			super.graphics.fillRect(0, 0, screenWidth, Math.max((super.lineCount * super.graphics.getFont().getHeight()) + 2, sprites[70].getHeight() + 4));
			super.graphics.setColor(16777215);
			super.graphics.drawImage(sprites[70], 2, 2, 20);
			drawWrappedText(super.labels[(messageIds[messageId][messageIndex])], 35, 1, screenWidth - 37, screenHeight, 0, 20, false);
			super.graphics.setClip(3, screenHeight - 3 - 13, 13, 13);
			super.graphics.drawImage(sprites[65], -10, screenHeight - 3 - 13, 20);
			if (messageTimer > 0) {
				messageTimer--;
			}
		}
	}

	/**
	 * Shows missionTimeLeft as m:ss (75 gives 1:15, 65 gives 1:05), flashing red every 4 steps
	 * under 20 seconds.
	 */
	private void drawTimer() {
		super.graphics.setClip(0, 0, screenWidth, screenHeight);
		super.graphics.setFont(super.mediumFont);
		String s = (missionTimeLeft / 60) + ":" + (missionTimeLeft % 60 < 10 ? "0" : "") + missionTimeLeft % 60;
		drawText(s, screenWidth - super.mediumFont.stringWidth(s) - 10, 5, missionTimeLeft < 20 && (super.stepCount >> 2) % 2 == 0 ? (0xff << 16) + (0 << 8) + 0 : (0xff << 16) + (0xff << 8) + 0xff, false);
	}

	/**
	 * Draws the bearing frame, 12 pixels per frame in sprites[66], once a waypoint has set
	 * nearestBearing, then the lower-left corner icon and the current class icon, a quarter-height
	 * frame of sprites[64] per class.
	 */
	private void drawIndicators() {
		if (nearestBearing != Integer.MAX_VALUE) {
			super.graphics.setClip(0, 0, screenWidth, screenHeight);
			super.graphics.drawImage(sprites[67], screenCenterX - (sprites[67].getWidth() >> 1), 10 - (sprites[67].getHeight() >> 1), 20);
			super.graphics.setClip((screenCenterX) - 6, 4, 12, 12);
			super.graphics.drawImage(sprites[66], (screenCenterX) - 6 - nearestBearing * 12, 4, 20);
		}
		super.graphics.setClip(3, screenHeight - 3 - 13, 13, 13);
		super.graphics.drawImage(sprites[65], 3, screenHeight - 3 - 13, 20);
		super.graphics.setClip(screenWidth - sprites[64].getWidth() - 3, screenHeight - (sprites[64].getHeight() >> 2) - 3, sprites[64].getWidth(), sprites[64].getHeight() >> 2);
		super.graphics.drawImage(sprites[64], screenWidth - sprites[64].getWidth() - 3, screenHeight - (sprites[64].getHeight() >> 2) - 3 - actors[0].actorClass * (sprites[64].getHeight() >> 2), 20);
	}

	/**
	 * Draws an actor's live projectiles in yellow: flames, one trail for weapon 0, three for
	 * weapon 1, or a rocket whose spriteFrame picks its clip and offsets, followed by four
	 * alternating smoke puffs each half a smokeOffset further on; the player's rocket is raised 15
	 * pixels.
	 */
	private void drawActorWeapon(int actorIndex) {
		if (!actors[actorIndex].active) {
			return;
		}
		super.graphics.setClip(0, 0, screenWidth, screenHeight);
		super.graphics.setColor((0xff << 16) + (0xff << 8) + 0);
		switch (actors[actorIndex].weapon) {
			case 3:
				drawFlames(actorIndex);
				break;
			case 0:
				drawTrails(actorIndex, 1);
				break;
			case 1:
				drawTrails(actorIndex, 3);
				break;
			case 2:
				byte frame = actors[actorIndex].spriteFrame;
				int fx = actors[actorIndex].projScreenX[0] + rocketShiftX[frame];
				int fy = actors[actorIndex].projScreenY[0] + rocketShiftY[frame] - (actorIndex == 0 ? 15 : 0);
				super.graphics.setClip(fx, fy, rocketWidths[frame], rocketHeights[frame]);
				super.graphics.drawImage(weaponSprites[0], fx - rocketSrcX[frame], fy - rocketSrcY[frame], 20);
				int ex = actors[actorIndex].projScreenX[0] + smokeOffsetX[frame] - 4;
				int ey = actors[actorIndex].projScreenY[0] + smokeOffsetY[frame] - 4 - (actorIndex == 0 ? 15 : 0);
				for (int i = 0; i < 4; i++) {
					super.graphics.setClip(ex, ey, 8, 8);
					super.graphics.drawImage(weaponSprites[1], ex - ((i + super.stepCount) & 1) * 8, ey - i * 8, 20);
					ex += smokeOffsetX[frame] >> 1;
					ey += smokeOffsetY[frame] >> 1;
				}
				break;
		}
	}

	/**
	 * While a shake runs in play or at mission end, the frame is drawn shifted down or up by
	 * shakeOffsets[shakeStep] and the uncovered band at the top or bottom is filled black.
	 */
	public final void paint(Graphics graphics) {
		if (shakeStep < shakeOffsets.length && (super.gameMode == -1 || super.gameMode == -5)) {
			graphics.setColor(0);
			graphics.fillRect(0, 0, screenWidth, shakeOffsets[shakeStep]);
			graphics.drawImage(backImage, 0, shakeOffsets[shakeStep], 20);
			graphics.setColor(0);
			graphics.fillRect(0, screenHeight + shakeOffsets[shakeStep], screenWidth, -shakeOffsets[shakeStep]);
		} else {
			graphics.drawImage(super.backImage, 0, 0, 20);
		}
	}

	/**
	 * Loads saved progress, runs update and paint until running is cleared, then exits the
	 * application.
	 */
	public final void run() {
		System.out.println("haho SW:" + screenWidth + " SH:" + screenHeight);
		System.gc();
		System.out.println("gamestart:" + Runtime.getRuntime().freeMemory());
		loadRecord();
		// The story selection limit is refreshed here because the constructor set it from the
		// default unlockedLevel.
		menuMaxValues[3][0] = unlockedLevel;
		while (running) {
			updateGame();
			if (super.graphics != null) {
				paintFrame();
			}
			repaint();
			serviceRepaints();
			try {
				// a step lasts till the next 24th of a second: the game counts 24 steps to a second
				long now = System.currentTimeMillis();
				// Sleeps until the next 1/24-second boundary of the clock, at least 5 ms: for now
				// = 1000 the boundary is (25 * 1000 + 23) / 24 = 1042, a 42 ms sleep.
				Thread.sleep(Math.max(5L, ((now * 24L / 1000L + 1L) * 1000L + 23L) / 24L - now));
			} catch (Exception e) {
			}
		}
		exitGame();
	}

	/**
	 * Label ids per menu screen 0..5; each row's length is that screen's entry count and sizes the
	 * matching rows of menuValues and menuMaxValues.
	 */
	public byte[][] menuLabelIds = new byte[][]{new byte[]{0, 1, 2, 3, 4}, new byte[]{1, 8}, new byte[]{6, 66, 75}, new byte[]{13}, new byte[]{66, 69, 73}, new byte[]{102}};

	/**
	 * Current value, counted from 1, of each menu entry, indexed [screen][entry].
	 */
	public byte[][] menuValues;

	/**
	 * Upper limit of each entry; -128 marks an entry without a value.
	 */
	public byte[][] menuMaxValues;

	/**
	 * Selected entry on list screens, or scroll position on text screens.
	 */
	public byte menuCursor = 0;

	/**
	 * Value captions on the options screen: two for sound, three for the three-step setting.
	 */
	public byte[][] optionsValueLabels = new byte[][]{new byte[]{67, 68}, new byte[]{70, 71, 72}, new byte[]{}};

	public byte[][] gameMenuValueLabels = new byte[][]{new byte[]{}, new byte[]{67, 68}, new byte[]{}};

	/**
	 * Per-mission trigger records of 5 bytes: x, y, radius, message row and fired flag; the flag
	 * is written at run time and reset by startMission.
	 */
	public byte[][] triggers = new byte[][]{new byte[]{18, 4, 1, 38, 0, 20, 11, 1, 39, 0, 9, 19, 4, 40, 0, 21, 17, 2, 41, 0}, new byte[]{}, new byte[]{53, 7, 0, 42, 0}, new byte[]{}, new byte[]{}, new byte[]{13, 9, 2, 43, 0}, new byte[]{}, new byte[]{}, new byte[]{}, new byte[]{}, new byte[]{}, new byte[]{}, new byte[]{}};

	/**
	 * Briefing text label per mission 0..12.
	 */
	public byte[] hintIds = new byte[]{17, 26, 33, 38, 43, 49, 55, 60, 115, 80, 84, 88, 92};

	/**
	 * Title label per mission 0..12.
	 */
	public byte[] titleIds = new byte[]{16, 25, 32, 37, 42, 48, 54, 59, 114, 79, 83, 87, 91};

	/**
	 * Row of messageIds shown as the end message after a win, per mission.
	 */
	public final byte[] missionMessageIds = new byte[]{22, 23, 24, 25, 26, 27, 28, 29, 45, 30, 31, 32, 33};

	/**
	 * Row of messageIds shown when each mission starts.
	 */
	public final byte[] startMessageIds = new byte[]{0, 1, 2, 3, 4, 5, 6, 7, 44, 8, 9, 10, 11};

	public byte[] groundImageIds = new byte[]{0, 0, 0, 0, 1, 2, 1, 2, 0, 2, 0, 0, 0};

	/**
	 * Starting heading index (0..23) of the player per mission.
	 */
	public byte[] startHeadings = new byte[]{12, 12, 12, 12, 12, 6, 12, 14, 12, 6, 12, 18, 12};

	/**
	 * Message pages: each row lists the label ids shown one page at a time; an empty row means no
	 * message.
	 */
	public byte[][] messageIds = new byte[][]{new byte[]{18, 103, 120, 19}, new byte[]{27, 28}, new byte[]{34}, new byte[]{39, 40}, new byte[]{44}, new byte[]{50}, new byte[]{56, 57}, new byte[]{61}, new byte[]{}, new byte[]{}, new byte[]{}, new byte[]{}, new byte[]{20, 107}, new byte[]{21}, new byte[]{23}, new byte[]{22}, new byte[]{29}, new byte[]{30}, new byte[]{35}, new byte[]{45, 46}, new byte[]{62}, new byte[]{63}, new byte[]{24}, new byte[]{31}, new byte[]{36}, new byte[]{41}, new byte[]{47}, new byte[]{53}, new byte[]{58}, new byte[]{64}, new byte[]{82}, new byte[]{86}, new byte[]{90}, new byte[]{94}, new byte[]{65}, new byte[]{50}, new byte[]{51}, new byte[]{52}, new byte[]{108}, new byte[]{109}, new byte[]{110}, new byte[]{111}, new byte[]{112}, new byte[]{113}, new byte[]{116}, new byte[]{117}};

	/**
	 * Per-mission waypoint records of 5 bytes: x, y, radius, target x, target y, in map
	 * coordinates without the border.
	 */
	public byte[][] waypoints = new byte[][]{new byte[]{4, 4, 4, 17, 4, 12, 4, 3, 17, 4, 16, 4, 0, 21, 4, 21, 5, 4, 20, 11, 22, 12, 2, 16, 12, 17, 12, 2, 9, 12, 12, 12, 2, 3, 12, 7, 12, 2, 2, 12, 2, 12, 2, 2, 17, 4, 19, 4, 12, 18, 13, 19, 4, 20, 17, 20, 19, 2, 24, 18, 18, 22, 0, 20, 19, 19, 22, 0, 20, 19, 24, 18, 1, 24, 22, 9, 8, 0, 13, 4, 10, 8, 0, 13, 4, 9, 0, 0, 13, 4}, new byte[]{4, 4, 2, 9, 4, 9, 4, 2, 12, 4, 14, 4, 2, 12, 9, 14, 0, 1, 14, 4, 11, 0, 1, 14, 2, 8, 0, 1, 12, 1, 17, 0, 1, 17, 6, 19, 4, 2, 15, 10, 16, 10, 3, 8, 12, 10, 9, 2, 4, 13, 18, 15, 1, 12, 13, 15, 15, 1, 10, 13, 13, 14, 0, 9, 13, 13, 15, 0, 9, 13, 10, 14, 2, 4, 4, 7, 15, 0, 6, 13, 4, 17, 2, 9, 18, 8, 18, 1, 14, 18, 11, 18, 1, 15, 18, 14, 18, 1, 18, 20, 17, 18, 1, 18, 22, 17, 22, 2, 13, 25, 17, 27, 2, 13, 26, 10, 25, 4, 0, 24, 3, 24, 2, 3, 29, 1, 28, 1, 3, 30, 4, 28, 1, 3, 30, 1, 31, 1, 4, 31, 4, 31, 1, 7, 31, 7, 31, 1, 10, 31, 10, 31, 1, 13, 31, 13, 31, 1, 16, 31, 16, 31, 1, 18, 31, 6, 8, 1, 4, 13, 3, 8, 1, 4, 11, 0, 8, 1, 4, 11, 0, 12, 2, 4, 14, 5, 12, 2, 4, 16, 0, 16, 1, 1, 14, 0, 19, 1, 0, 14}, new byte[]{3, 4, 4, 9, 4, 9, 4, 1, 11, 4, 9, 0, 1, 13, 1, 15, 0, 4, 20, 4, 9, 8, 1, 12, 8, 13, 7, 2, 13, 3, 19, 8, 3, 25, 7, 21, 0, 1, 24, 2, 21, 3, 1, 25, 3, 27, 4, 4, 36, 4, 36, 4, 4, 44, 4, 44, 7, 3, 50, 8, 44, 0, 3, 47, 6, 49, 1, 1, 47, 5, 49, 4, 1, 48, 8, 49, 7, 1, 51, 7, 52, 7, 1, 55, 7, 55, 7, 1, 53, 4}, new byte[]{}, new byte[]{4, 3, 5, 13, 3, 18, 0, 1, 15, 0, 18, 6, 1, 15, 6, 13, 3, 3, 17, 3, 18, 3, 1, 22, 3, 21, 3, 1, 25, 3, 25, 3, 2, 29, 3, 30, 3, 2, 33, 3, 36, 3, 3, 41, 3, 32, 0, 0, 34, 0, 31, 0, 0, 34, 0, 30, 0, 0, 34, 0, 29, 0, 0, 34, 0, 32, 6, 0, 34, 6, 31, 6, 0, 34, 6, 45, 3, 5, 52, 3}, new byte[]{26, 17, 4, 23, 9, 26, 8, 4, 23, 2, 24, 1, 2, 15, 1, 19, 0, 2, 13, 2, 13, 0, 2, 9, 1, 9, 0, 2, 5, 1, 4, 0, 2, 2, 4, 0, 1, 1, 2, 5, 0, 7, 4, 2, 12, 2, 14, 2, 3, 18, 2, 19, 2, 8, 19, 9, 21, 4, 15, 18, 16, 19, 2, 17, 16, 20, 19, 1, 19, 15, 20, 17, 0, 19, 15, 19, 17, 0, 19, 15, 18, 14, 2, 18, 7, 18, 9, 2, 17, 5, 19, 5, 1, 16, 5, 16, 5, 1, 13, 5, 13, 5, 1, 9, 5, 10, 5, 1, 8, 7, 7, 5, 1, 7, 9, 7, 9, 2, 8, 14, 7, 14, 2, 12, 14, 12, 13, 2, 12, 9, 16, 1, 0, 12, 1, 16, 2, 0, 12, 2}, new byte[]{}, new byte[]{}, new byte[]{3, 5, 3, 8, 2, 1, 0, 1, 4, 2, 4, 0, 1, 6, 2, 7, 0, 1, 11, 2, 10, 0, 1, 12, 2, 12, 0, 0, 12, 2, 12, 1, 0, 12, 2, 10, 5, 3, 14, 2, 17, 2, 3, 25, 2, 24, 2, 3, 31, 2, 30, 2, 2, 33, 4, 36, 1, 3, 33, 6, 35, 7, 2, 30, 10, 35, 11, 1, 31, 10, 31, 6, 1, 31, 9, 30, 10, 2, 27, 10, 24, 10, 3, 19, 10, 18, 9, 2, 13, 11, 15, 13, 1, 14, 11, 14, 10, 1, 11, 11, 10, 11, 2, 4, 11, 5, 11, 2, 2, 14, 0, 11, 2, 4, 15, 1, 15, 1, 3, 15, 4, 15, 1, 2, 18, 2, 18, 1, 4, 18, 5, 18, 1, 7, 18, 9, 17, 2, 13, 17, 14, 17, 2, 18, 17, 20, 17, 3, 26, 16, 18, 13, 0, 18, 14, 20, 13, 0, 20, 14, 29, 19, 5, 36, 16}, new byte[]{}, new byte[]{}, new byte[]{}, new byte[]{}, new byte[]{}, new byte[]{}};

	public byte messageId = 0;

	public byte messageIndex = 0;

	/**
	 * Steps left for a timed message overlay.
	 */
	public byte messageTimer;

	/**
	 * Steps left of the fade after a lost mission; confirm cuts it short.
	 */
	public byte fadeTimer;

	public boolean alarmRaised = false;

	public boolean showBurns = true;

	/**
	 * Cleared to end the run loop.
	 */
	public boolean running = true;

	/**
	 * The main menu's exit overlay is showing.
	 */
	public boolean paused = false;

	/**
	 * Blast damage per option index within 3 tiles.
	 */
	public static final byte[] midRangeDamage = new byte[]{10, 25, 45};

	/**
	 * Extra blast damage per option index within 1 tile.
	 */
	public static final byte[] closeRangeDamage = new byte[]{15, 25, 45};

	/**
	 * Health from tile 19 per option index.
	 */
	public static final byte[] healthPickupSmall = new byte[]{75, 40, 25};

	/**
	 * Health from tile 20 per option index.
	 */
	public static final byte[] healthPickupLarge = new byte[]{100, 75, 50};

	/**
	 * Enemy health, indexed [class][option index].
	 */
	public static final byte[][] actorMaxHealth = new byte[][]{new byte[]{25, 50, 75}, new byte[]{20, 45, 65}, new byte[]{30, 60, 80}, new byte[]{35, 65, 90}};

	/**
	 * Tracks 0..5 as the callers use them: 0 shot, 1 explosion, 2 loss, 3 win, 4 alarm, 5 menu
	 * loop.
	 */
	public byte[][] midiData = new byte[6][];

	public Player midiPlayer = null;

	/**
	 * Presses of key 7 on the options screen.
	 */
	public byte starPresses = 0;

	/**
	 * Damage per hit by weapon class 0..3.
	 */
	public static final byte[] weaponDamage = new byte[]{25, 15, 55, 4};

	/**
	 * Which of the four classes switchWeapon may select.
	 */
	public boolean[] weaponUnlocked = new boolean[]{false, false, false, false};

	public byte kills;

	public Image[] sprites;

	public Image[] menuSprites;

	/**
	 * Shared 1x1 image used wherever an image file fails to load.
	 */
	public Image placeholder = Image.createImage(1, 1);

	public Image[] hudSprites;

	public Image[] weaponSprites;

	public Image flamerSprite;

	public Actor[] actors;

	/**
	 * Degrees 0..345 of each of the 24 heading indices.
	 */
	public int[] actorHeadings;

	/**
	 * Player step per heading, a sixteenth of cosDegrees/sinDegrees.
	 */
	public int[] headingCos;

	public int[] headingSin;

	/**
	 * Screen rectangle widened by 64 pixels, used to cull cells.
	 */
	public final int mapMinX;

	public final int mapMinY;

	public final int mapMaxX;

	public final int mapMaxY;

	/**
	 * Screen point where the player stands.
	 */
	public final int viewCenterX;

	public final int screenBaseY;

	/**
	 * Per-heading draw lists of 4-int records built by initRotationTables.
	 */
	public int[][] rotationTables = null;

	/**
	 * Per-heading shift from a record's corner to the cell centre.
	 */
	public int[] spriteOffsetX;

	public int[] spriteOffsetY;

	/**
	 * Heading index the view is rotated to.
	 */
	public int headingIndex;

	/**
	 * Aim angle on boss levels, 185..355.
	 */
	public int playerAngle;

	public int beaconsLeft;

	/**
	 * Tile values, row-major over mapSize; the low 6 bits are the tile and the high 2 bits a fire
	 * level.
	 */
	public byte[] mapData;

	/**
	 * Pairs (cell, start step) for timed tiles; -1 marks a free pair.
	 */
	public int[] effectSlots = new int[100];

	public Image groundSprite;

	/**
	 * Per-actor state; slot 0 of actors is the player.
	 */
	private class Actor {
		/**
		 * 0 is the player, 1..4 enemies with classes, 5 and 6 the two other behaviours in
		 * updateActor.
		 */
		public byte kind = 4;

		public byte heading = (byte) randomInt(24);

		public byte band;

		/**
		 * Behaviour state; 5 is the initial idle state.
		 */
		public byte state = 5;

		/**
		 * Steps per random walk, and the divisor of its velocity.
		 */
		public byte speed = 16;

		public int stateTimer;

		/**
		 * Divisor of the chase velocity.
		 */
		public byte stepScale = 8;

		/**
		 * Heading at the last shot, or kind 6's walk direction.
		 */
		public byte lastHeading;

		public byte spriteFrame;

		/**
		 * Position in 1024 units per tile; + 512 places an actor at a tile's centre.
		 */
		public int posX;

		public int posY;

		public int screenX;

		public int screenY;

		public int velX;

		public int velY;

		/**
		 * 32 projectile slots: classes 0 and 2 use slot 0, class 1 slots 0..2, class 3 all of them
		 * as a ring.
		 */
		public int[] projVelX = new int[32];

		public int[] projVelY = new int[32];

		public int[] projPosX = new int[32];

		public int[] projPosY = new int[32];

		public int[] projScreenX = new int[32];

		public int[] projScreenY = new int[32];

		public int[] projTrailDx = new int[32];

		public int[] projTrailDy = new int[32];

		/**
		 * Some projectile is flying or waiting; also keeps most classes from refiring.
		 */
		public boolean active = false;

		public boolean moved;

		public byte weapon;

		public byte actorClass = 0;

		/**
		 * Per-slot life: 0 empty, positive steps left, negative launch delay.
		 */
		public short[] slotLife = new short[32];

		public byte nextSlot;

		/**
		 * -1 when idle; counts down every other step after a hit.
		 */
		public byte hitTimer = -1;

		public byte burnTimer = -1;

		/**
		 * Kinds 5 and 6 keep 1; kinds 1..4 get their table value.
		 */
		public int health = 1;
	}

	/**
	 * Per cell, packed actor indices 5 bits each, newest in the low bits.
	 */
	public short[] actorGrid;

	/**
	 * Cells occupied by enemies this step.
	 */
	public boolean[] blockedCells;

	public boolean shotFired;

	public boolean isBossLevel = false;

	public boolean stealthMode;

	public boolean missionOver;

	public int lastShotTick;

	public int flashStartTick;

	/**
	 * Seconds left on the mission clock.
	 */
	public int missionTimeLeft;

	public int tickCounter;

	public byte mission;

	public int scoreTotal;

	public int timeBonus;

	/**
	 * Step at which play started; -1 until set.
	 */
	public int startTime;

	/**
	 * Step at which the mission ended; -1 until set.
	 */
	public int pausedTime;

	/**
	 * Three best scores for each of 13 missions.
	 */
	public int[] highScores = new int[39];

	public byte unlockedLevel = 1;

	/**
	 * Highest count allowed for each extra mission (9..12).
	 */
	public byte[] scoreCaps = new byte[]{15, 10, 10, 15};

	/**
	 * Best count reached per extra mission; caps the count on screen 1.
	 */
	public byte[] bestScores = new byte[]{5, 5, 5, 5};

	/**
	 * Map width and height in tiles, including the border once loaded; they are bytes, so a file's
	 * size plus 8 must stay within 127.
	 */
	public byte[] mapSize = new byte[]{16, 16};

	/**
	 * Sub-tile scroll offset added to every cell position in drawMap.
	 */
	public int projX;

	public int projY;

	/**
	 * Set by text screens while more text lies below.
	 */
	public boolean hasAction;

	/**
	 * Map file per mission; mission 11 is generated and has none.
	 */
	public static final String[] mapFiles = new String[]{"/00.m", "/01.m", "/02.m", "/03.m", "/04.m", "/05.m", "/06.m", "/07.m", "/08.m", "/09.m", "/10.m", "", "/03.m"};

	/**
	 * Class for enemy kinds 1..4.
	 */
	public static final byte[] kindToClass = new byte[]{3, 2, 1, 0};

	/**
	 * Wall counts per group in mission 11; reset and rewritten by loadMap.
	 */
	public static final byte[] gridCounts = new byte[]{2, 1, 1};

	/**
	 * Rows each group's wall advances in mission 11.
	 */
	public static final byte[] gridSpacing = new byte[]{3, 2, 1};

	/**
	 * Loading step on screen 16, from -1.
	 */
	public short loadingProgress;

	public int lastTileX = Integer.MAX_VALUE;

	public int lastTileY = Integer.MAX_VALUE;

	public int nearestBearing = Integer.MAX_VALUE;

	public int[] walkDx;

	public int[] walkDy;

	public int alertDistance = 5;

	/**
	 * Shooting range in tiles per class.
	 */
	public int[] sightRanges = new int[]{3, 3, 3, 2};

	/**
	 * Mode to return to after a blocking message.
	 */
	public int savedMode;

	/**
	 * Pellet lifetimes for class 1; negative values are launch delays.
	 */
	public static final byte[] spreadLifetimes = new byte[]{16, -6, -3};

	/**
	 * Flame lifetimes for class 3; entry 0 is also the life a delayed particle gets.
	 */
	public static final byte[] burstLifetimes = new byte[]{32, -3, -6};

	public byte turnSpeed = 0;

	public byte animTick;

	/**
	 * Index into shakeOffsets; Integer.MAX_VALUE when no shake runs.
	 */
	public int shakeStep = Integer.MAX_VALUE;

	/**
	 * Percent score multiplier per option index.
	 */
	public static final int[] scoreMultipliers = new int[]{100, 150, 200};

	public long splashStartTime;

	/**
	 * Smoke offsets per rocket frame, in pixels.
	 */
	public static final byte[] smokeOffsetX = new byte[]{0, 13, 20, 14, 0, -14, -20, -17};

	public static final byte[] smokeOffsetY = new byte[]{21, 12, 0, -13, -21, -13, 0, 10};

	public static final byte[] dialOffsetX = new byte[]{-2, 4, 12, 18, 22};

	public static final byte[] dialOffsetY = new byte[]{4, 2, 0, 2, 4};

	public static final int[] soldierWidths = new int[]{14, 21, 14, 22};

	public static final int[] soldierSrcX = new int[]{0, 14, 35, 49};

	public static final int[] soldierCenterX = new int[]{7, 10, 7, 11};

	public static final int[] civilianWidths = new int[]{14, 10, 14, 11};

	public static final int[] civilianCenterX = new int[]{7, 5, 7, 5};

	public static final int[] civilianSrcX = new int[]{0, 14, 24, 38};

	public static final int[] legShifts = new int[]{2, -1, -1, -11};

	/**
	 * Wall slice widths per heading group; sliceOffsets below are their running sums.
	 */
	public static final int[] sliceWidths = new int[]{33, 40, 45, 46, 45, 40};

	public static final int[] sliceOffsets = new int[]{0, 33, 73, 118, 164, 209};

	public static final int[] fireWidths = new int[]{25, 36, 33};

	public static final int[] fireHalfWidths = new int[]{12, 18, 16};

	public static final int[] fireOffsets = new int[]{0, 25, 61};

	public static final int[] flameSizes = new int[]{14, 11, 9};

	public static final int[] flameHalf = new int[]{7, 5, 4};

	public static final int[] flameOffsets = new int[]{0, 14, 25};

	public static final int[] rocketWidths = new int[]{4, 9, 10, 10, 4, 10, 9, 10};

	public static final int[] rocketHeights = new int[]{10, 10, 4, 9, 10, 10, 4, 11};

	public static final int[] rocketSrcX = new int[]{0, 24, 14, 4, 0, 23, 14, 4};

	public static final int[] rocketSrcY = new int[]{0, 11, 14, 12, 11, 0, 4, 0};

	public static final int[] rocketShiftX = new int[]{-2, 0, 0, 2, -2, -10, -9, -10};

	public static final int[] rocketShiftY = new int[]{0, 0, -2, -9, -10, -10, -2, 0};

	/**
	 * Vertical frame offsets in pixels for a shake, one per step.
	 */
	public byte[] shakeOffsets = new byte[]{-3, 3, -2, 3, -1, 2, -1, 2, -1, 2, -1};

	public Image firstSplashLogo;

	public Image secondSplashLogo;

}
