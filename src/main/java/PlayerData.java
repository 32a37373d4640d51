/*
 * Static hero state. init fills the level 0 to 50 stat tables and empties the inventory. reset
 * then starts a new game from those tables, so init must run first, or hp and mp would be read
 * from arrays that are still zero. The position, animation and equipment indices are kept here
 * between map loads and saves.
 */
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * 主角数据：属性、等级表、背包、装备与存档用的位置和动作。
 */
public final class PlayerData {
	public static int hp;
	public static int mp;
	public static int level;
	public static int exp;
	public static int gold;
	public static String heroName = "剑客";
	public static Image levelImage;

	// 背包与装备（0武器 1防具 2饰品）
	public static Vector inventory = new Vector();
	public static InventoryItem[] equipped = new InventoryItem[3];
	public static int equipIndex0;
	public static int equipIndex1;
	public static int equipIndex2;

	// 0~50级的等级表
	public static int[] expNeeded = new int[51];
	public static int[] attack = new int[51];
	public static int[] defense = new int[51];
	public static int[] magic = new int[51];
	public static int[] maxHp = new int[51];
	public static int[] maxMp = new int[51];

	// 主角位置与动作
	public static int posX;
	public static int posY;
	public static int heroAnim;
	public static int heroMirror;
	public static int heroMode;

	/** 每次开始游戏（新游戏或读档）时调用 */
	public static void init() {
		for (int i = 0; i <= 50; i++) {
			// Example for level 2: exp 80, attack 30, defense 16, magic 50, max HP 210, max MP 50.
			expNeeded[i] = 20 * i * i;
			attack[i] = 20 + 5 * i;
			defense[i] = 10 + 3 * i;
			magic[i] = 40 + 5 * i;
			maxHp[i] = 150 + 30 * i;
			maxMp[i] = 30 + 10 * i;
		}
		// Only the inventory is cleared here; equipped items and current stats stay as they were
		// until reset or a load sets them.
		inventory.removeAllElements();
	}

	/** 新游戏：1级，满血满魔，初始金钱与装备，站在地图0的起点 */
	public static void reset() {
		level = 1;
		exp = 0;
		hp = maxHp[level];
		mp = maxMp[level];
		gold = 100;
		equipIndex0 = 0;
		equipIndex1 = 1;
		equipIndex2 = 2;
		// Column 7 and row 10 on 16-pixel tiles give pixel (112, 160).
		posX = 7 * 16;
		posY = 10 * 16;
		heroAnim = 3;
		heroMirror = 0;
		heroMode = 0;
	}
}
