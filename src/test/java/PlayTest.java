/*
 * Starts a new game from the main menu once, then runs its tests in name order on that shared
 * game. Each test begins and ends in play, state 24, except the last, which ends on the main menu,
 * so it must stay last. The tests act through key presses, holds and walks, and read private
 * fields by reflection with get. menuEntry opens the in-game menu, state 7, and counts DOWN
 * presses from its top row.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** Jobs 4, 6 (in game), 11, 19, 20, 23 and 24 on map "0" of a new game. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest extends GameDriver {
	/**
	 * This is captured during setup, because introOver ends the story, after which storyIndex
	 * reads 1.
	 */
	static boolean introShown;

	@BeforeClass
	public static void startNewGame() {
		toMenu(LEFT_SOFT);
		// FIRE on the menu goes to loading state 5 at once, and later to play, 24.
		press(FIRE);
		assertEquals(5, state());
		waitState(24);
		introShown = GameAssets.storyActive && GameAssets.storyIndex == 0;
		introOver();
	}

	@Test
	public void a_newGameLoadsMapZeroShowsTheIntroAndStandsTheHeroAtItsStart() {
		assertTrue(introShown);
		assertEquals("0", GameWorld.mapId);
		assertEquals(1, GameAssets.storyIndex);
		assertEquals(112, world().actors[0].posX);
		assertEquals(160, world().actors[0].posY);
		assertEquals(1, PlayerData.level);
		assertEquals(PlayerData.maxHp[1], PlayerData.hp);
		assertEquals(1, MainCanvas.soundManager.resumeSoundId);
	}

	@Test
	public void b_walkingMovesTheHeroAndTheCameraWhileWallsRocksAndPeopleBlock() {
		GameWorld w = world();
		// The hero starts at 112,160 and stops at y 176, one 16-pixel cell lower.
		hold(DOWN, 12);
		// the old man one cell below the niche stops the hero and becomes the one to talk to
		assertEquals(176, w.actors[0].posY);
		assertEquals(1, w.activeActor);
		// The digit keys walk like the arrow keys: '2' up, '4' left, '6' right, '8' down.
		walkTo('2', 112, 160);
		hold('4', 30);
		// the rock at row 10, column 3 stops the hero at column 4
		assertEquals(64, w.actors[0].posX);
		hold('6', 30);
		assertTrue(w.actors[0].posX > 160);
		// The camera trails the hero by 120 pixels and stops at 80. For example, posX 176 gives a
		// cameraX of 56, and posX 240 gives 80.
		assertEquals(Math.min(80, w.actors[0].posX - 120), w.cameraX);
		walkTo(LEFT, 112, 160);
		hold(UP, 60);
		// the wall on row 0
		assertEquals(16, w.actors[0].posY);
		assertEquals(0, w.cameraY);
		hold('8', 50);
		assertEquals(176, w.actors[0].posY);
		assertEquals(16, w.cameraY);
		// The hero is put back at the start, because later tests expect it there.
		walkTo(UP, 112, 160);
	}

	@Test
	public void c_statusTabsShowEquipmentBonusesAndCycle() {
		press(LEFT_SOFT);
		assertEquals(17, state());
		int bonus = 0;
		for (int i = 0; i < 3; i++) {
			// The attack bonus shown is the sum over the first three equipped slots.
			bonus += PlayerData.equipped[i].attackBonus;
		}
		assertEquals(bonus, ((Integer) get(MainCanvas.class, null, "bonusAttack")).intValue());
		// RIGHT moves through the tabs in the order 17, 18, 20, 19, 25, not in numeric order, and
		// LEFT from 25 goes back to 19.
		int[] tabs = { 18, 20, 19, 25 };
		for (int i = 0; i < tabs.length; i++) {
			press(RIGHT);
			sleepTicks(2);
			assertEquals(tabs[i], state());
		}
		press(LEFT);
		assertEquals(19, state());
		press(RIGHT_SOFT);
		assertEquals(24, state());
	}

	@Test
	public void d_inGameSoundSettingsAndHelpReturnToTheMenu() {
		// The cursor is on the top row every time state 7 opens: row 0 resumes play, row 1 opens
		// sound settings (8) and row 2 opens help (9).
		press(RIGHT_SOFT);
		assertEquals(7, state());
		press(DOWN);
		press(FIRE);
		assertEquals(8, state());
		press(RIGHT_SOFT);
		assertEquals(7, state());
		assertEquals(0, MainCanvas.soundManager.soundOn);
		press(DOWN);
		press(FIRE);
		press(LEFT_SOFT);
		assertEquals(7, state());
		assertEquals(1, MainCanvas.soundManager.soundOn);
		// In play the resumed sound is 1, whereas on the menu it is 4.
		assertEquals(1, MainCanvas.soundManager.resumeSoundId);
		press(DOWN);
		press(DOWN);
		press(FIRE);
		assertEquals(9, state());
		press(RIGHT_SOFT);
		assertEquals(7, state());
		press(FIRE);
		assertEquals(24, state());
	}

	@Test
	public void e_saveThenLoadBringsTheHeroBack() {
		final GameWorld w = world();
		// Row 3 saves and row 4 loads. Loading passes through state 14 before play resumes.
		menuEntry(3);
		assertEquals(24, state());
		assertEquals("系统:保存成功", w.messageText);
		assertTrue(w.openSaveStore() > 0);
		hold(RIGHT, 8);
		assertTrue(w.actors[0].posX > 112);
		menuEntry(4);
		assertEquals(14, state());
		waitState(24);
		// After the load the hero is read through world() again rather than through w.
		assertEquals(112, world().actors[0].posX);
		assertEquals(160, world().actors[0].posY);
	}

	@Test
	public void f_pauseShowsTheOverlayAndAKeyResumes() {
		// another screen takes the display, as an incoming call would, then gives it back
		Display display = Display.getDisplay(GameMIDlet.instance);
		// Showing another Displayable hides the canvas. paused stays true after the canvas comes
		// back and clears only on a key press.
		display.setCurrent(new Form("call"));
		waitUntil("the pause", new Check() {
			public boolean ok() {
				return ((Boolean) get(MainCanvas.class, canvas, "paused")).booleanValue();
			}
		});
		display.setCurrent(canvas);
		// sync lets the display switch be handled before paused is read.
		sync();
		assertTrue(((Boolean) get(MainCanvas.class, canvas, "paused")).booleanValue());
		int x = world().actors[0].posX;
		hold(RIGHT, 5);
		assertFalse(((Boolean) get(MainCanvas.class, canvas, "paused")).booleanValue());
		assertEquals(1, MainCanvas.soundManager.resumeSoundId);
		// the key that resumes does nothing else
		assertEquals(x, world().actors[0].posX);
	}

	@Test
	public void g_pointerPressPrintsThePointAndReleaseClearsIt() {
		// printedBy collects what is printed while the Runnable runs. The press prints the point,
		// and the release sets pointerX back to -1.
		String printed = printedBy(new Runnable() {
			public void run() {
				MIDletBridge.getMIDletAccess().getDisplayAccess().pointerPressed(30, 40);
				sync();
			}
		});
		assertTrue(printed, printed.indexOf("px= 30") >= 0 && printed.indexOf("py= 40") >= 0);
		MIDletBridge.getMIDletAccess().getDisplayAccess().pointerReleased(30, 40);
		sync();
		assertEquals(-1, ((Integer) get(MainCanvas.class, canvas, "pointerX")).intValue());
	}

	@Test
	public void h_returnToTheMainMenuGoesThroughTheConfirmScreen() {
		// Row 5 opens confirm screen 28. RIGHT_SOFT cancels back to play, while LEFT_SOFT goes
		// through state 2 to the main menu.
		menuEntry(5);
		assertEquals(28, state());
		press(RIGHT_SOFT);
		assertEquals(24, state());
		menuEntry(5);
		press(LEFT_SOFT);
		assertEquals(2, state());
		waitState(6);
	}

	/**
	 * The caller must be in play, because RIGHT_SOFT is expected to open state 7.
	 */
	static void menuEntry(int entry) {
		press(RIGHT_SOFT);
		assertEquals(7, state());
		for (int i = 0; i < entry; i++) {
			press(DOWN);
		}
		press(FIRE);
	}
}
