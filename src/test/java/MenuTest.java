/*
 * Drives the game from start-up to the main menu once, before any test, and records each distinct
 * state it passes through. The tests then run in name order against that one shared game. Each
 * test starts on the menu, state 6, and leaves the game there for the next one. choose moves the
 * menu counter right until the wanted entry is highlighted, presses FIRE and waits for that
 * entry's screen.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 1, 2 (yes), 3, 6 (main menu), 8, 9 and 10 (back): the screens before a game starts. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest extends GameDriver {
	/**
	 * A state is added only when it differs from the last one, so repeated polls of one state
	 * collapse into a list such as [..., 21, 1, 2, 6].
	 */
	static final Vector seen = new Vector();
	/**
	 * This stays -1 unless state 21 is seen.
	 */
	static int beforeQuestion = -1;

	@BeforeClass
	public static void startToMenu() {
		start();
		waitUntil("the menu", new Check() {
			public boolean ok() {
				Integer s = new Integer(state());
				if (seen.isEmpty() || !seen.lastElement().equals(s)) {
					seen.addElement(s);
				}
				// prevState is read before the key is pressed, because the press moves the game
				// off state 21.
				if (s.intValue() == 21) {
					beforeQuestion = ((Number) get(MainCanvas.class, null, "prevState")).intValue();
					press(LEFT_SOFT);
				}
				return s.intValue() == 6;
			}
		});
	}

	@Test
	public void a_splashThenSoundQuestionYesThenLogoLoadingAndMenuMusic() {
		assertEquals(0, beforeQuestion);
		// Only the last four distinct states are checked, so whatever comes before 21 may vary.
		assertTrue(seen.toString(), seen.toString().endsWith("21, 1, 2, 6]"));
		assertEquals(1, MainCanvas.soundManager.soundOn);
		waitUntil("the menu music", new Check() {
			public boolean ok() {
				return MainCanvas.soundManager.resumeSoundId == 4;
			}
		});
	}

	@Test
	public void b_leftAndRightCycleTheSevenEntries() {
		// The counter wraps modulo 7: the seventh RIGHT gives 7 % 7 = 0, and LEFT from 0 gives 6.
		for (int i = 1; i <= 7; i++) {
			press(RIGHT);
			assertEquals(i % 7, counter());
			assertNotNull(GameAssets.menuImages[counter()]);
		}
		press(LEFT);
		assertEquals(6, counter());
		press(RIGHT);
		assertEquals(0, counter());
	}

	@Test
	public void c_soundSettingsOffAndOnReturnToTheMenu() {
		// Entry 2 opens screen 8, where RIGHT_SOFT turns sound off and LEFT_SOFT turns it back on,
		// restoring menu music 4.
		choose(2, 8);
		press(RIGHT_SOFT);
		waitState(6);
		assertEquals(0, MainCanvas.soundManager.soundOn);
		choose(2, 8);
		press(LEFT_SOFT);
		waitState(6);
		assertEquals(1, MainCanvas.soundManager.soundOn);
		assertEquals(4, MainCanvas.soundManager.resumeSoundId);
	}

	@Test
	public void d_helpPagesTurnAndBackReturns() {
		choose(4, 9);
		sleepTicks(2);
		// LEFT on page 0 stays on 0, and three RIGHTs from 0 stop at 2, so the pages do not wrap.
		press(LEFT);
		assertEquals(0, counter());
		press(RIGHT);
		press(RIGHT);
		press(RIGHT);
		assertEquals(2, counter());
		press(LEFT);
		assertEquals(1, counter());
		press(RIGHT_SOFT);
		waitState(6);
	}

	@Test
	public void e_aboutReturnsByItselfOrOnAKey() {
		// The first visit returns to the menu with no key; the second returns as soon as FIRE is
		// pressed.
		choose(5, 10);
		waitState(6);
		choose(5, 10);
		sleepTicks(5);
		press(FIRE);
		assertEquals(6, state());
	}

	@Test
	public void f_backFromExitReturnsToTheMenu() {
		choose(6, 26);
		press(RIGHT_SOFT);
		assertEquals(6, state());
	}

	/**
	 * This loops forever if entry is never reached; it relies on the wrap so that any entry from 0
	 * to 6 can be reached.
	 */
	static void choose(int entry, int screen) {
		while (counter() != entry) {
			press(RIGHT);
		}
		press(FIRE);
		waitState(screen);
	}
}
