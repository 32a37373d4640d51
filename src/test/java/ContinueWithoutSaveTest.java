import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 5 without a save (fresh JVM, empty memory record store): continue starts a new game. */
public class ContinueWithoutSaveTest extends GameDriver {
	@Test
	public void continueWithoutASaveStartsANewGame() {
		toMenu(RIGHT_SOFT);
		press(RIGHT);
		assertEquals(1, counter());
		press(FIRE);
		assertEquals(5, state());
		assertTrue(world().newGame);
		waitState(24);
		assertEquals(14, ((Number) get(MainCanvas.class, null, "prevState")).intValue());
		assertTrue(GameAssets.storyActive);
		assertEquals(0, GameAssets.storyIndex);
		assertEquals("0", GameWorld.mapId);
		assertEquals(-2, world().storyStage);
		assertEquals(0, world().openSaveStore());
	}
}
