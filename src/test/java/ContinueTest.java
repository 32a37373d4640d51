import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 22 (autosave and music by map) and 5 (continue restores a save, a cleared actor included). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ContinueTest extends GameDriver {
	static byte[] saved;

	@Test
	public void a_enteringMapTwoSavesAndPlaysTrackTwo() throws Exception {
		newGame();
		talkToTheOldMan();
		talkUntil(-1);
		walkTo(UP, 112, 128);
		talkUntil(0);
		walkTo(UP, 112, 16);
		exitVia(RIGHT);
		assertEquals("2", GameWorld.mapId);
		assertEquals("系统:保存成功", world().messageText);
		assertTrue(world().openSaveStore() > 0);
		assertEquals(2, MainCanvas.soundManager.resumeSoundId);
		saved = record();
	}

	@Test
	public void b_mapsZeroAndOneDoNotSaveAndPickTheirOwnTracks() throws Exception {
		exitVia(UP);
		assertEquals("0", GameWorld.mapId);
		assertEquals(1, MainCanvas.soundManager.resumeSoundId);
		assertArrayEquals(saved, record());
		// stage 2 opens map 1; on the way buy armour (worn) and a potion
		talkToTheOldMan();
		talkUntil(2);
		talkToTheOldMan();
		waitUntil("the shop", new Check() {
			public boolean ok() {
				return talk() && state() == 22;
			}
		});
		int[] keys = { FIRE, DOWN, FIRE, FIRE, DOWN, DOWN, FIRE, FIRE, RIGHT_SOFT, LEFT_SOFT, RIGHT, FIRE, FIRE,
				RIGHT_SOFT };
		for (int i = 0; i < keys.length; i++) {
			press(keys[i]);
		}
		assertEquals(4, PlayerData.equipped[1].id);
		walkTo(UP, 112, 16);
		exitVia(LEFT);
		assertEquals("1", GameWorld.mapId);
		assertEquals(4, MainCanvas.soundManager.resumeSoundId);
		assertArrayEquals(saved, record());
	}

	@Test
	public void c_continueRestoresMapPositionStatsItemsAndEquipment() throws Exception {
		// the boss (potion when low): stage 3, level 2; then the old man leaves for good (v) and sends the hero to map 2
		walkTo(LEFT, 64, 48);
		walkTo(DOWN, 64, 272);
		waitUntil("the boss down", new Check() {
			public boolean ok() {
				press(PlayerData.hp < 80 ? '*' : FIRE);
				sleepTicks(8);
				return world().storyStage == 3;
			}
		});
		talkUntil(3);
		press('7');
		walkTo(UP, 64, 16);
		exitVia(RIGHT);
		exitVia(UP);
		talkToTheOldMan();
		waitUntil("map 2", new Check() {
			public boolean ok() {
				return talk() && state() == 24 && GameWorld.mapId.equals("2");
			}
		});
		hold(RIGHT, 5);
		PlayTest.menuEntry(3);
		String before = snapshot();
		// a spot off map 2's spawn (112,160), level 2 from the boss, mp spent on the skill
		assertTrue(before, before.startsWith("2 3 1") && world().actors[0].posX > 112 && PlayerData.level == 2);
		PlayTest.menuEntry(5);
		press(LEFT_SOFT);
		waitState(6);
		MenuTest.choose(1, 5);
		waitState(24);
		assertEquals(before, snapshot());
	}

	@Test
	public void d_theOldManClearedBeforeTheSaveStaysGone() {
		walkTo(LEFT, 112, 160);
		exitVia(UP);
		hold(DOWN, 20);
		// without him the niche is open down to row 12
		assertEquals(192, world().actors[0].posY);
	}

	@Test
	public void e_aNewGameAfterTheContinueHasTheOldManBack() {
		PlayTest.menuEntry(5);
		press(LEFT_SOFT);
		waitState(6);
		press(FIRE);
		waitState(24);
		introOver();
		hold(DOWN, 20);
		assertEquals(176, world().actors[0].posY);
		assertEquals(1, world().activeActor);
	}

	/** Map, stage, position, level, exp, hp, mp, gold, equipped ids, then the items with counts. */
	static String snapshot() {
		Actor hero = world().actors[0];
		String s = GameWorld.mapId + " " + world().storyStage + " " + hero.posX + "," + hero.posY + " L"
				+ PlayerData.level + " " + PlayerData.exp + " " + PlayerData.hp + " " + PlayerData.mp + " $"
				+ PlayerData.gold;
		for (int i = 0; i < 3; i++) {
			s += " e" + PlayerData.equipped[i].id;
		}
		for (int i = 0; i < PlayerData.inventory.size(); i++) {
			InventoryItem item = (InventoryItem) PlayerData.inventory.elementAt(i);
			s += " " + item.id + "x" + item.count;
		}
		return s;
	}

	static byte[] record() throws Exception {
		RecordStore store = RecordStore.openRecordStore("gameName", false);
		try {
			return store.getRecord(1);
		} finally {
			store.closeRecordStore();
		}
	}

	/** Confirms a dialog once its text waits; always true so it can lead a check. */
	static boolean talk() {
		if (((Boolean) get(GameWorld.class, world(), "dialogWaitInput")).booleanValue()) {
			press(FIRE);
		}
		return true;
	}

	static void talkUntil(final int stage) {
		waitUntil("story stage " + stage, new Check() {
			public boolean ok() {
				return talk() && world().storyStage == stage && !world().inDialog;
			}
		});
	}

	/** Down until the old man in the niche is the one to talk to, then fire. */
	static void talkToTheOldMan() {
		keyDown(DOWN);
		waitUntil("the old man", new Check() {
			public boolean ok() {
				return world().activeActor == 1 && world().actors[0].posY == 176;
			}
		});
		keyUp(DOWN);
		press(FIRE);
	}

	static void exitVia(int key) {
		keyDown(key);
		waitState(15);
		keyUp(key);
		waitState(24);
	}
}
