import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 14, 15, 17 and 18: bandit and ice beast on map "0", boss and 刀手 on map "1", game over twice. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FightTest extends GameDriver {
	static boolean modeAtHit;
	static int presses;

	@BeforeClass
	public static void startNewGame() {
		newGame();
	}

	@Test
	public void a_enemiesWanderOutOfRangeChaseWithinItAndAttackOnTheirCooldown() {
		final Actor b = world().actors[2];
		final int x = b.posX, y = b.posY;
		waitUntil("the bandit to wander", new Check() {
			public boolean ok() {
				return b.posX != x || b.posY != y;
			}
		});
		walkTo(LEFT, 64, 160);
		toDoor(64, b);
		long t = hpDrop(), gap = hpDrop() - t;
		assertTrue("hits " + gap + " ms apart", gap >= b.attackCooldown - 100);
	}

	@Test
	public void b_skillKeysCostThreeMpAndHitWithMagicDamageNoneWithoutMp() {
		Actor b = world().actors[2];
		int power = PlayerData.equipped[2].power, l = PlayerData.level;
		int lo = power * (PlayerData.magic[l] * 90 / 100 - b.defense / 2) / 100;
		int hi = power * (PlayerData.magic[l] * 110 / 100 - b.defense / 2) / 100;
		// physical damage would be above the magic range
		assertTrue((power + PlayerData.attack[l] - b.defense) * 90 / 100 > hi);
		int[] keys = { '7', '9' };
		for (int i = 0; i < 2; i++) {
			int mp = PlayerData.mp;
			int d = hit(b, keys[i]);
			assertTrue(modeAtHit);
			assertEquals(mp - 3 * presses, PlayerData.mp);
			assertTrue(d + " not in " + lo + ".." + hi, d >= Math.max(1, lo) && d <= hi);
		}
		// out of reach, spend the MP down to below 3, then try a skill beside the bandit
		walkTo(UP, 64, 224);
		while (PlayerData.mp >= 3) {
			press('7');
		}
		walkTo(DOWN, 64, 240);
		int mp = PlayerData.mp, hp = b.hp;
		press('7');
		sleepTicks(2);
		assertEquals(mp, PlayerData.mp);
		assertTrue(world().actors[0].currentAnim < 15);
		assertEquals(hp, b.hp);
	}

	@Test
	public void c_fireKillsTheBanditForExpLevelGoldAndDrops() {
		final Actor b = world().actors[2];
		int gold = PlayerData.gold;
		int dmg = PlayerData.equipped[2].power + PlayerData.attack[1] - b.defense;
		int d = hit(b, FIRE);
		assertTrue(!modeAtHit && d >= dmg * 90 / 100 && d <= dmg * 110 / 100);
		// the damage number rises one pixel a frame until it is cleared
		assertNotNull(b.hurtImage);
		final int y = b.hurtPos[1];
		sleepTicks(2);
		assertTrue(b.hurtPos[1] < y);
		waitUntil("the number to go", new Check() {
			public boolean ok() {
				return b.hurtImage == null;
			}
		});
		assertTrue(y - b.hurtPos[1] >= 10);
		while (b.hp > 0) {
			hit(b, FIRE);
		}
		assertEquals(2, PlayerData.level);
		assertEquals(25 - 20, PlayerData.exp);
		assertEquals(PlayerData.maxHp[2], PlayerData.hp);
		assertEquals(PlayerData.maxMp[2], PlayerData.mp);
		assertTrue(PlayerData.gold - gold >= 10 && PlayerData.gold - gold <= 20);
		for (int i = 0; i < PlayerData.inventory.size(); i++) {
			int id = ((InventoryItem) PlayerData.inventory.elementAt(i)).id;
			assertTrue("item " + id, id == 9 || id == 11);
		}
	}

	@Test
	public void d_theIceBeastSummonsItsEffectAtTheHeroAndDamagesOverTime() {
		walkTo(UP, 64, 160);
		walkTo(RIGHT, 224, 160);
		final Actor e = world().actors[3], h = world().actors[0];
		toDoor(224, e);
		final Actor fx = (Actor) get(GameWorld.class, world(), "effectActor");
		waitUntil("the summon", new Check() {
			public boolean ok() {
				return fx.posX != 0;
			}
		});
		// placed 5 px below the hero, who steps into range at y 232..240
		assertEquals(h.posX, fx.posX);
		assertTrue(fx.posY + " " + h.posY, fx.posY - 5 >= 232 && fx.posY - 5 <= h.posY);
		int hp = PlayerData.hp;
		hpDrop();
		assertEquals(e.skills[0].chance, hp - PlayerData.hp);
	}

	@Test
	public void e_dyingOnMapZeroStartsAgainOnMapOne() {
		toMapOne();
		assertEquals(24, state());
		assertEquals(112, world().actors[0].posX);
		assertEquals(PlayerData.maxHp[2], PlayerData.hp);
		assertEquals(PlayerData.maxMp[2], PlayerData.mp);
	}

	@Test
	public void f_theBossRaisesTheStoryStageAndRunsItsScript() {
		GameWorld w = world();
		Actor boss = w.actors[1];
		int stage = w.storyStage;
		walkTo(LEFT, 64, 223);
		walkTo(DOWN, 64, 275);
		while (boss.hp > 0) {
			hit(boss, FIRE);
		}
		assertTrue(boss.isBoss);
		assertEquals(stage + 1, w.storyStage);
		assertTrue(w.inDialog);
		assertEquals("丁老大", ((String[]) get(GameWorld.class, w, "scriptArgs"))[2]);
	}

	@Test
	public void g_dyingElsewhereEndsTheGameAndFireReturnsToTheMenu() {
		waitUntil("the line", new Check() {
			public boolean ok() {
				return ((Boolean) get(GameWorld.class, world(), "dialogWaitInput")).booleanValue();
			}
		});
		press(FIRE);
		walkTo(UP, 64, 223);
		dieAtTheBlade();
		press(FIRE);
		assertEquals(2, state());
		waitState(6);
	}

	@Test
	public void h_backFromGameOverExits() {
		press(FIRE);
		waitState(24);
		introOver();
		walkTo(RIGHT, 224, 160);
		toDoor(224, world().actors[3]);
		toMapOne();
		dieAtTheBlade();
		press(RIGHT_SOFT);
		assertTrue(destroyed());
	}

	static void toMapOne() {
		waitUntil("map 1", new Check() {
			public boolean ok() {
				Actor h = world().actors[0];
				return "1".equals(GameWorld.mapId) && h != null && h.posY == 223;
			}
		});
	}

	static void dieAtTheBlade() {
		walkTo(RIGHT, 224, 223);
		walkTo(DOWN, 224, 275);
		waitState(12);
	}

	/** Walks down to just above a pen door, waits for its enemy to stand right below, then steps in. */
	static void toDoor(final int x, final Actor e) {
		walkTo(DOWN, x, 224);
		waitUntil("the enemy at the door", new Check() {
			public boolean ok() {
				return Math.abs(e.posX - x) <= 5 && e.posY == 258;
			}
		});
		walkTo(DOWN, x, 240);
	}

	/** Presses a key until the enemy is hit (a press landing between tick and paint can miss); returns the damage. */
	static int hit(final Actor e, int key) {
		final int hp = e.hp;
		for (presses = 1; presses < 50; presses++) {
			press(key);
			final long end = System.currentTimeMillis() + 600;
			waitUntil("a hit", new Check() {
				public boolean ok() {
					modeAtHit = world().attackMode;
					return e.hp < hp || System.currentTimeMillis() > end;
				}
			});
			if (e.hp < hp) {
				break;
			}
		}
		assertTrue("no hit", e.hp < hp);
		// let the tick that landed the hit finish (exp, drops, scripts)
		sleepTicks(1);
		return hp - e.hp;
	}

	/** Waits for the hero to lose HP and returns when. */
	static long hpDrop() {
		final int hp = PlayerData.hp;
		waitUntil("a hit on the hero", new Check() {
			public boolean ok() {
				return PlayerData.hp < hp;
			}
		});
		return System.currentTimeMillis();
	}
}
