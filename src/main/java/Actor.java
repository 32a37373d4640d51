/*
 * Holds one map character or effect. load reads a template's animation frames and ranges from a
 * stream. copyFrom copies a template's stats, shares its frame table, gives the copy its own skill
 * state and places it on a tile. Each draw call paints the current frame and advances it; at the
 * end of an animation it turns hurt, attack and skill animations back into the matching stand pose
 * and sets state to 0. getHitBox and getAttackBox read boxes from the current frame into reused
 * arrays, and setScriptCount must size scripts before addScript fills them.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * 地图上的角色（主角、NPC、敌人）与技能特效。模板由 role.bin 读入，地图中的角色是模板的副本。
 * 动作编号：行走0-2，站立3-5，受伤6-8，死亡9-11，攻击12-14，技能15-17、18-20（下、侧、上，右侧为左侧的镜像）。
 */
public final class Actor {
	private GameWorld world;

	// 属性
	public int kind;
	public String name;
	public int gold;
	public int expReward;
	public int hp;
	public int maxHp;
	public int baseMaxHp;
	public int attack;
	public int defense;
	public int aggroRange;
	public int attackRange;
	public int attackCooldown;
	public int stepSize;
	public int spriteCount;
	public boolean isBoss;
	public ActorSkill[] skills;
	public int[][] dropTable;

	// 位置与状态：0站立 1行走 2攻击 3受伤
	public int posX;
	public int posY;
	public int pendingY;
	public int baseY;
	public int dir;
	public int state;
	public int deathTimer;
	// 当前动作、是否镜像、模式
	public int currentAnim = 3;
	public int mirror;
	public int mode;
	public boolean[] hitFlags = new boolean[4];

	// 受伤数字
	public int damage;
	public Image hurtImage;
	public int[] hurtPos = new int[2];

	// 图片与动作帧 {sx, sy, w, h, 受击框4个, 攻击框4个}
	public Actor[] sprites = { this };
	private int imageIndex;
	private int[][][] anims;
	private int frame;
	private int[] hitBox = new int[4];
	private int[] attackBox = new int[4];

	public String[] scripts;
	/**
	 * Number of script slots filled so far; getScript and scriptCount never read past it.
	 */
	private int scriptTotal;

	public Actor(GameWorld world) {
		this.world = world;
	}

	/** 从 role.bin 读入一个模板 */
	public void load(DataInputStream dis) throws IOException {
		imageIndex = dis.readByte();
		// The read order must match the file: a byte animation count, then for each animation a
		// byte frame count, then per frame two shorts followed by ten signed bytes.
		anims = new int[dis.readByte()][][];
		for (int a = 0; a < anims.length; a++) {
			anims[a] = new int[dis.readByte()][12];
			for (int f = 0; f < anims[a].length; f++) {
				anims[a][f][0] = dis.readShort();
				anims[a][f][1] = dis.readShort();
				for (int i = 2; i < 12; i++) {
					anims[a][f][i] = dis.readByte();
				}
			}
		}
		// The ranges and step size follow the frame data, so they can only be read after every
		// frame.
		aggroRange = dis.readShort();
		attackRange = dis.readShort();
		attackCooldown = dis.readShort();
		stepSize = dis.readByte();
	}

	/** 复制模板，站在第row行第col列 */
	public void copyFrom(Actor t, int row, int col) {
		kind = t.kind;
		name = t.name;
		gold = t.gold;
		expReward = t.expReward;
		hp = t.hp;
		maxHp = t.maxHp;
		baseMaxHp = t.baseMaxHp;
		attack = t.attack;
		defense = t.defense;
		aggroRange = t.aggroRange;
		attackRange = t.attackRange;
		attackCooldown = t.attackCooldown;
		stepSize = t.stepSize;
		spriteCount = t.spriteCount;
		isBoss = t.isBoss;
		dropTable = t.dropTable;
		dir = t.dir;
		mode = t.mode;
		imageIndex = t.imageIndex;
		// anims and dropTable stay the same array objects as the template's, so every copy sees a
		// change to them; skills get new objects so each copy keeps its own cooldowns and flags.
		anims = t.anims;
		if (t.skills != null) {
			skills = new ActorSkill[t.skills.length];
			// A null template slot still gets a fresh ActorSkill whose fields keep their default
			// zero values.
			for (int i = 0; i < skills.length; i++) {
				skills[i] = new ActorSkill();
				if (t.skills[i] != null) {
					skills[i].chance = t.skills[i].chance;
					skills[i].interval = t.skills[i].interval;
					skills[i].maxUses = t.skills[i].maxUses;
					skills[i].isSummon = t.skills[i].isSummon;
					skills[i].summonKind = t.skills[i].summonKind;
				}
			}
		}
		// Example: with 16-pixel tiles, row 10 and col 7 give pixel (112, 160).
		posX = col * world.tileWidth;
		posY = row * world.tileHeight;
		baseY = posY;
		pendingY = posY;
	}

	/** 设置动作、镜像与模式，-1表示不变；动作或镜像改变时从第一帧开始 */
	public void setAnim(int anim, int transform, int newMode) {
		// The frame restarts only on a real change of animation or mirror; repeating the same
		// values, or changing only the mode, lets the animation keep running.
		if ((anim != -1 && anim != currentAnim) || (transform != -1 && transform != mirror)) {
			frame = 0;
		}
		if (anim != -1) {
			currentAnim = anim;
		}
		if (transform != -1) {
			mirror = transform;
		}
		if (newMode != -1) {
			mode = newMode;
		}
	}

	/**
	 * No range check is made here; the next draw or box lookup uses this frame index directly.
	 */
	public void setFrame(int transform, int newFrame) {
		mirror = transform;
		frame = newFrame;
	}

	/** 向 direction 走一步；sign 为1时同时转向，为-1时只后退不转向 */
	public void step(int direction, int sign, int index) {
		// Codes -1 to -4 move up, down, left and right; any other code returns without moving or
		// turning.
		switch (direction) {
		case -1:
			posY -= stepSize;
			break;
		case -2:
			posY += stepSize;
			break;
		case -3:
			posX -= stepSize;
			break;
		case -4:
			posX += stepSize;
			break;
		default:
			return;
		}
		if (sign > 0) {
			dir = direction;
		}
	}

	/** 画当前帧并前进一帧 */
	public void draw(Graphics g, int cameraX, int cameraY) {
		// Adding half a tile width and a full tile height gives the bottom centre of the tile,
		// which is where drawFrame's BOTTOM|HCENTER anchor places the sprite's feet.
		drawFrame(g, posX - cameraX + world.tileWidth / 2, posY - cameraY + world.tileHeight,
				currentAnim, frame, mirror);
		// Example: after the last frame of side attack 13, frame goes back to 0, state becomes 0,
		// and the animation becomes 3 + 13 % 3 = 4, the side stand pose. 3 + anim % 3 keeps the
		// down, side or up facing.
		if (++frame >= anims[currentAnim].length) {
			if (currentAnim >= 9 && currentAnim <= 11) {
				// 死亡动作停在最后一帧
				frame = anims[currentAnim].length - 1;
			} else {
				frame = 0;
				if (currentAnim >= 6) {
					// 受伤、攻击、技能只播一次，然后站立
					state = 0;
					setAnim(3 + currentAnim % 3, -1, -1);
				} else if (currentAnim < 3 && state == 1) {
					state = 0;
				}
			}
		}
	}

	/** 在屏幕 (x, y) 画某个动作的某一帧，(x, y) 为脚下中点 */
	public void draw(Graphics g, int x, int y, int anim, int animFrame) {
		// Taking the frame modulo the frame count lets the caller pass any running counter; these
		// frames are never mirrored.
		drawFrame(g, x, y, anim, animFrame % anims[anim].length, 0);
	}

	private void drawFrame(Graphics g, int x, int y, int anim, int f, int transform) {
		// The image is loaded on first use into a cache that every actor with the same imageIndex
		// shares; if loading fails, nothing is drawn and the next call tries again.
		if (GameAssets.roleImages[imageIndex] == null) {
			try {
				GameAssets.roleImages[imageIndex] = Image.createImage(GameAssets.roleImagePaths[imageIndex]);
			} catch (IOException ex) {
				ex.printStackTrace();
				return;
			}
		}
		int[] fr = anims[anim][f];
		g.drawRegion(GameAssets.roleImages[imageIndex], fr[0], fr[1], fr[2], fr[3],
				transform == 1 ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE, x, y, Graphics.BOTTOM | Graphics.HCENTER);
	}

	public int[] getHitBox() {
		return box(4, hitBox);
	}

	/** 只有出招的那一帧有攻击框 */
	public int[] getAttackBox() {
		return box(8, attackBox);
	}

	// 碰撞检测每帧要读很多次，框放在各自的数组里反复使用
	private int[] box(int offset, int[] b) {
		int[] fr = anims[currentAnim][frame];
		// When mirrored, the box is flipped across the tile width. Example: tile 16, box x 2,
		// width 6 gives 16 - 2 - 6 = 8.
		b[0] = mirror == 1 ? world.tileWidth - fr[offset] - fr[offset + 2] : fr[offset];
		b[1] = fr[offset + 1];
		b[2] = fr[offset + 2];
		b[3] = fr[offset + 3];
		return b;
	}

	public void setScriptCount(byte count) {
		// A count of zero or less leaves scripts null, so addScript may only be called after a
		// positive count and at most that many times.
		scripts = count > 0 ? new String[count] : null;
		scriptTotal = 0;
	}

	public void addScript(String script) {
		scripts[scriptTotal++] = script;
	}

	public String getScript(int i) {
		return scripts == null || i >= scriptTotal ? null : scripts[i];
	}

	public int scriptCount() {
		return scripts == null ? 0 : scriptTotal;
	}
}
