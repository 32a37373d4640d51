/*
 * Plays the story of map "0" in name order on one world, w, taken from newGame. Gold, inventory,
 * storyStage and the hero's position all carry from one test into the next, so no test can run
 * alone. until keeps confirming dialog lines until a condition holds. idle(stage) tests for no
 * dialog, no story and a given storyStage, and choice tests for a waiting choice box. f and num
 * read GameWorld's private fields from w by reflection, and count gives the quantity held of an
 * item id.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 12, 13, 16, 21 and the items tab of 20: the story of map "0", from a new game to the exit to map 1. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StoryTest extends GameDriver {
	static GameWorld w;
	/**
	 * These keep the largest values seen while polling, because the letterbox and the camera pan
	 * have already ended by the time the script finishes.
	 */
	static int box, camX;
	/**
	 * These flags are ORed in across polls, so a condition seen on any single frame counts.
	 */
	static boolean typed, paged, onNpc, spot;

	@BeforeClass
	public static void begin() {
		w = newGame();
	}

	@Test
	public void a_firstTalkPagesPansTheCameraAndGivesTheQuest() {
		toNpc();
		press(FIRE);
		until(new Check() {
			public boolean ok() {
				box = Math.max(box, num("letterboxHeight"));
				camX = Math.max(camX, w.cameraX);
				onNpc |= num("cameraTarget") == 1;
				paged |= num("dialogLineIndex") >= 2;
				String[] l = (String[]) f("dialogLines");
				// The line on screen is dialogLineIndex plus dialogLineOffset. typed is set when
				// the line is only partly drawn, that is, when 0 < c < its length.
				int n = num("dialogLineIndex") + num("dialogLineOffset"), c = num("dialogCharIndex");
				typed |= l != null && n < l.length && c > 0 && c < l[n].length();
				// Done once the talk ends with storyStage reading -1.
				return idle(-1).ok();
			}
		});
		assertTrue(typed && paged && onNpc);
		assertEquals(20, box);
		assertEquals(0, num("letterboxHeight"));
		// o(16,2) took the camera to the right edge, e(0) brought it back onto the hero
		assertEquals(80, camX);
		assertEquals(0, num("cameraTarget"));
		assertEquals(0, w.cameraX);
		assertEquals(16, w.cameraY);
		assertEquals(-1, w.actors[1].dir);
		assertEquals(0, GameAssets.taskIndex);
	}

	@Test
	public void b_theAltarShowsTheSpotlightGivesTheTokenAndTellsTheStory() {
		// The dialog has already started when the hero reaches 112,128, two cells above the start.
		walkTo(UP, 112, 128);
		assertTrue(w.inDialog);
		until(new Check() {
			public boolean ok() {
				spot |= ((Boolean) f("overlayShown")).booleanValue();
				return idle(0).ok();
			}
		});
		assertTrue(spot);
		assertFalse(((Boolean) f("overlayShown")).booleanValue());
		// Item 8 is the token that the later answer of yes takes away.
		assertEquals(1, count(8));
		assertEquals(2, GameAssets.storyIndex);
	}

	@Test
	public void c_theExitToMapOneIsLockedBeforeStageTwo() {
		// From the top row, the hero is held left until the exit's dialog opens.
		walkTo(UP, 112, 16);
		keyDown(LEFT);
		waitUntil("the exit message", new Check() {
			public boolean ok() {
				return w.inDialog;
			}
		});
		keyUp(LEFT);
		assertEquals(24, state());
		assertEquals("0", GameWorld.mapId);
		// The hero stops at x 80, two cells left of 112, and the map stays "0".
		assertEquals(80, w.actors[0].posX);
		assertEquals(16, w.actors[0].posY);
		// The check uses > 0, so the message text must not sit at the very start of the script.
		assertTrue(w.pendingScript.indexOf("山路被落石堵住了") > 0);
		// Once the message ends, the hero has still not moved.
		until(idle(0));
		assertEquals(80, w.actors[0].posX);
	}

	@Test
	public void d_answeringNoAsksAgainAndYesTakesTheTokenAndRaisesTheStage() {
		walkTo(RIGHT, 112, 16);
		assertEquals(1, w.actors[1].kind);
		toNpc();
		press(FIRE);
		until(choice());
		// DOWN picks the second answer. storyStage reads 1 straight after it, then 0 once the
		// script ends, and the token is kept.
		press(DOWN);
		press(FIRE);
		assertEquals(1, w.storyStage);
		until(idle(0));
		assertEquals(1, count(8));
		// FIRE asks the old man again. The first answer takes the token, clears the task, leaves
		// gold at 200 and moves storyStage to 2.
		press(FIRE);
		until(choice());
		press(FIRE);
		until(idle(2));
		assertEquals(0, count(8));
		assertEquals(-1, GameAssets.taskIndex);
		assertEquals(200, PlayerData.gold);
		assertEquals(3, w.actors[1].kind);
		// y(0,7,11) then w(0,7,9) and j(0,1)
		assertEquals(112, w.actors[0].posX);
		assertEquals(156, w.actors[0].posY);
		assertEquals(-2, w.actors[0].dir);
	}

	@Test
	public void e_theShopBuysWithAQuantityRefusesWithoutGoldAndSellsAtHalfPrice() {
		shop();
		// The third shop option closes the shop with no dialog left open.
		press(DOWN);
		press(DOWN);
		press(FIRE);
		assertEquals(24, state());
		assertFalse(w.inDialog);
		shop();
		press(FIRE);
		assertEquals(23, state());
		// Row 0 of the buy list costs more than the 200 gold held, so the purchase fails, gold is
		// unchanged and lastFailTime is stamped.
		press(FIRE);
		press(FIRE);
		assertEquals(200, PlayerData.gold);
		long failed = ((Long) get(MainCanvas.class, canvas, "lastFailTime")).longValue();
		assertTrue(System.currentTimeMillis() - failed < 5000);
		assertEquals(0, PlayerData.inventory.size());
		for (int i = 0; i < 3; i++) {
			press(DOWN);
		}
		press(FIRE);
		// RIGHT raises the quantity from 1 to 2. Item 6 costs 20 each, so two cost 40: 200 - 40 =
		// 160.
		press(RIGHT);
		press(FIRE);
		assertEquals(160, PlayerData.gold);
		assertEquals(2, count(6));
		press(DOWN);
		press(FIRE);
		press(FIRE);
		assertEquals(140, PlayerData.gold);
		assertEquals(1, count(7));
		press(RIGHT_SOFT);
		assertEquals(24, state());
		shop();
		press(DOWN);
		// The second option sells. Selling one item 6 returns half of 20, so gold goes from 140 to
		// 150.
		press(FIRE);
		// the quantity box starts at the whole stack of 2
		press(FIRE);
		press(LEFT);
		press(FIRE);
		assertEquals(150, PlayerData.gold);
		assertEquals(1, count(6));
		press(RIGHT_SOFT);
		shop();
		press(FIRE);
		press(DOWN);
		press(DOWN);
		// Row 2 of the buy list is item 5 at 150, which takes the gold from 150 down to 0.
		press(FIRE);
		press(FIRE);
		assertEquals(0, PlayerData.gold);
		assertEquals(1, count(5));
		press(RIGHT_SOFT);
		assertEquals(24, state());
		assertFalse(w.inDialog);
	}

	@Test
	public void f_theItemsTabEquipsAfterTwoConfirmsAndTheStatusTabShowsTheBonus() {
		// a 小还丹, as the bandit may drop, makes a fourth row
		w.changeItem(2, 9, 1);
		press(LEFT_SOFT);
		assertEquals(17, state());
		int before = bonusMp();
		press(RIGHT);
		assertEquals(18, state());
		press(DOWN);
		press(DOWN);
		// The first FIRE on the third row does not equip yet. The second puts item 5 in slot 2,
		// and the old item 2 goes back into the inventory.
		press(FIRE);
		assertEquals(2, PlayerData.equipped[2].id);
		press(FIRE);
		assertEquals(5, PlayerData.equipped[2].id);
		assertEquals(0, count(5));
		assertEquals(1, count(2));
		// down to the fourth row scrolls the three-row list, so the highlight stays on its last row
		press(DOWN);
		sleepTicks(2);
		assertEquals(3, counter());
		int top = ((Integer) get(MainCanvas.class, canvas, "listTop")).intValue();
		int scroll = ((Integer) get(MainCanvas.class, canvas, "scrollY")).intValue();
		// Rearranged, this says scrollY = listTop - smallFontHeight. For example, with listTop 100
		// and a font height of 12, scrollY is 88.
		assertEquals(top + 2 * GameAssets.smallFontHeight, scroll + 3 * GameAssets.smallFontHeight);
		press(LEFT);
		assertEquals(17, state());
		// Equipping item 5 raises the MP bonus by 10.
		assertEquals(before + 10, bonusMp());
		press(RIGHT_SOFT);
		assertEquals(24, state());
	}

	@Test
	public void g_potionKeysRestoreHpAndMpAndTheHudGreysEmptySlots() {
		walkTo(UP, 112, 160);
		walkTo(LEFT, 64, 160);
		walkTo(DOWN, 64, 240);
		// The hero waits by the bandit below until it takes damage, then walks away.
		waitUntil("the bandit's hit", new Check() {
			public boolean ok() {
				return PlayerData.hp < PlayerData.maxHp[1];
			}
		});
		walkTo(UP, 64, 160);
		int hp = PlayerData.hp;
		assertTrue(MainCanvas.hasRestoreItem(0));
		press('*');
		// '*' restores 50 HP, up to maxHp[1].
		assertEquals(Math.min(hp + 50, PlayerData.maxHp[1]), PlayerData.hp);
		assertEquals(0, count(6));
		// one key drinks one potion: the 小还丹 is left
		assertEquals(1, count(9));
		press('*');
		assertFalse(MainCanvas.hasRestoreItem(0));
		for (int i = 0; i < 4; i++) {
			press('7');
		}
		// Each '7' costs 3 MP, so four presses take 40 down to 28.
		assertEquals(28, PlayerData.mp);
		assertTrue(MainCanvas.hasRestoreItem(1));
		press('#');
		assertEquals(40, PlayerData.mp);
		assertFalse(MainCanvas.hasRestoreItem(1));
		press('7');
		press('#');
		// After the '7', '#' leaves MP at 37, since no MP restore item is left.
		assertEquals(37, PlayerData.mp);
	}

	@Test
	public void h_atStageTwoTheExitLeadsToMapOne() {
		keyDown(UP);
		// Up is held from where the hero stands until exit state 15 begins.
		waitState(15);
		keyUp(UP);
		// States are recorded with a leading space so that the check against the end of the buffer
		// matches whole numbers, and a state is added only when it changes.
		final StringBuffer seen = new StringBuffer(" 15");
		waitUntil("map 1", new Check() {
			public boolean ok() {
				String s = " " + state();
				if (!seen.toString().endsWith(s)) {
					seen.append(s);
				}
				return state() == 24 && "1".equals(GameWorld.mapId);
			}
		});
		assertEquals(" 15 14 24", seen.toString());
		// world() is read again here, on map "1", rather than the w set up for map "0".
		assertEquals(112, world().actors[0].posX);
		assertEquals(48, world().actors[0].posY);
	}

	static Object f(String name) {
		return get(GameWorld.class, w, name);
	}

	static int num(String name) {
		return ((Number) f(name)).intValue();
	}

	static int bonusMp() {
		return ((Integer) get(MainCanvas.class, null, "bonusMp")).intValue();
	}

	static int count(int id) {
		for (int i = 0; i < PlayerData.inventory.size(); i++) {
			InventoryItem item = (InventoryItem) PlayerData.inventory.elementAt(i);
			if (item.id == id) {
				// Only the first entry with the id counts, and an id that is not held gives 0.
				return item.count;
			}
		}
		return 0;
	}

	static Check idle(final int stage) {
		return new Check() {
			public boolean ok() {
				// Tests for no dialog, no story running and the given storyStage, all together.
				return !w.inDialog && !GameAssets.storyActive && w.storyStage == stage;
			}
		};
	}

	static Check choice() {
		return new Check() {
			public boolean ok() {
				// the choice box is drawn (choiceCount set) when it waits
				return ((String[]) f("scriptArgs"))[4] != null && ((Boolean) f("dialogWaitInput")).booleanValue();
			}
		};
	}

	/** Confirms each line once the typewriter has finished, until done holds. */
	static void until(final Check done) {
		waitUntil("the script", new Check() {
			public boolean ok() {
				// done is checked before any press, so FIRE is never pressed on a frame where the
				// goal already holds.
				if (done.ok()) {
					return true;
				}
				// FIRE is pressed only when a line waits for input, which leaves the typewriter to
				// finish on its own.
				if (((Boolean) f("dialogWaitInput")).booleanValue()) {
					press(FIRE);
				}
				return false;
			}
		});
	}

	/** Walks down into the old man below the start. */
	static void toNpc() {
		// The hero must be in the old man's column above him, and this asserts that it stops at y
		// 176.
		keyDown(DOWN);
		waitUntil("the old man", new Check() {
			public boolean ok() {
				return w.activeActor == 1;
			}
		});
		keyUp(DOWN);
		assertEquals(176, w.actors[0].posY);
	}

	/**
	 * Talks to the old man at stage 2 until the shop [22] opens. Walking into him again first: a
	 * soft key held into play steps the hero "towards" -7, which clears activeActor.
	 */
	static void shop() {
		// The hero is expected at stage 2 with the shop reached through the old man's script.
		toNpc();
		press(FIRE);
		until(new Check() {
			public boolean ok() {
				return state() == 22;
			}
		});
	}
}
