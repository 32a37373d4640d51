import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 10: exit [26], the link prompt [27], then the game ends without opening a link. */
public class ExitTest extends GameDriver {
	@Test
	public void exitGoesThroughTheLinkPromptAndEnds() {
		toMenu(RIGHT_SOFT);
		MenuTest.choose(6, 26);
		press(LEFT_SOFT);
		assertEquals(27, state());
		String printed = printedBy(new Runnable() {
			public void run() {
				press(RIGHT_SOFT);
			}
		});
		assertTrue(destroyed());
		assertEquals(-1, printed.indexOf("http://"));
	}
}
