import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 7: main menu entry 3 asks the phone to open the game channel, then the game exits. */
public class MoreGamesTest extends GameDriver {
	@Test
	public void moreGamesOpensTheChannelAndExits() {
		toMenu(RIGHT_SOFT);
		String printed = printedBy(new Runnable() {
			public void run() {
				MenuTest.choose(3, 6);
			}
		});
		assertTrue(printed, printed.indexOf("http://games.example/gamecms/go/jpgd") >= 0);
		assertTrue(destroyed());
	}
}
