/*
 * Two ordered tests share one emulator run. Answering no to the sound question leaves soundOn at 0
 * and no player, while the menu still records track 4 as its id. Then exit from menu entry 6 goes
 * through states 26 and 27, and the right soft key destroys the MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Job 2 (no) and job 10: exit [26], the link prompt [27], then the game ends without opening a link. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ExitTest extends GameDriver {
	@Test
	public void a_noAtTheSoundQuestionTurnsSoundOffAndTheMenuStaysSilent() {
		toMenu(RIGHT_SOFT);
		assertEquals(0, MainCanvas.soundManager.soundOn);
		waitUntil("the menu's track", new Check() {
			public boolean ok() {
				return MainCanvas.soundManager.resumeSoundId == 4;
			}
		});
		assertNull(get(SoundManager.class, MainCanvas.soundManager, "player"));
	}

	@Test
	public void b_exitGoesThroughTheLinkPromptAndEnds() {
		MenuTest.choose(6, 26);
		press(LEFT_SOFT);
		assertEquals(27, state());
		// The key press runs inside printedBy, so output from any thread that the press starts is
		// captured before the check that no http link was printed.
		String printed = printedBy(new Runnable() {
			public void run() {
				press(RIGHT_SOFT);
			}
		});
		assertTrue(destroyed());
		assertEquals(-1, printed.indexOf("http://"));
	}
}
