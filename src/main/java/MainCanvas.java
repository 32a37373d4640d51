/*
 * Runs the whole game screen. The class is a Canvas whose own thread, in run, advances a byte
 * state machine at least every 60 ms and then repaints synchronously. keyPressed arrives from the
 * UI thread, moves between states and edits cursors, and paint draws whichever screen the state
 * selects. setState is the one way to change state: it zeroes counter, records prevState and
 * lazy-loads the images the new screen needs, and the unload helpers null those images again for
 * the collector. counter is shared by all three paths: it is a frame timer on the splash, loading,
 * story and credits screens, and the menu or list cursor on the interactive ones. Gameplay lives
 * in GameWorld, which this class drives through update, key-forwarding and render calls; player
 * stats, inventory and gold are read and changed through PlayerData.
 */
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class MainCanvas extends Canvas implements Runnable {
	// 标题画面相关资源
	private static Image splashImage;
	/**
	 * Main-menu background. loadMenuImages loads it and unloadMenuImages releases it.
	 */
	private static Image logoImage;

	// 序列帧数组
	private static Image[] splashFrames = new Image[9];
	/**
	 * Loaded in state 0 and again when state 26 moves to 27. It is drawn behind the sound prompt
	 * and the state-27 screen.
	 */
	private static Image handImage;

	// 状态控制
	private static byte state = 0;
	/**
	 * The state being left at the last setState. Help, sound settings and about return to it, and
	 * the sound prompt, confirm dialogs and state 27 change their content based on it.
	 */
	private static byte prevState = 6;

	// 计数器
	private static int counter = 0;
	/**
	 * Advanced once per paint and wrapped to 0 once it passes 1000. Blinking, jitter and periodic
	 * checks test it with modulo. keyReleased resets it to 14, which shifts the phase of all those
	 * checks.
	 */
	public static int frameCount = 0;
	/**
	 * Used in two ways. run sleeps so that each loop lasts at least fps milliseconds (60 ms). The
	 * integer quotient 1000 / fps = 16 is the period for the actor sync and the enemy skill damage
	 * ticks.
	 */
	public static int fps = 60;
	/**
	 * One shared player for music and effects. Tracks 0 to 4 are chosen per map by updateStory.
	 */
	public static final SoundManager soundManager = new SoundManager();

	/**
	 * Owns maps, actors, scripts and saves. It is created in the constructor before the loop
	 * thread starts.
	 */
	private GameWorld world;
	/**
	 * In state 23's sell mode, each confirm press refreshes this from the highlighted row.
	 * useItem(0) reads it on the next committing press.
	 */
	private InventoryItem selectedItem;// 物品栏选择项
	/**
	 * Copied from the canvas size in the constructor, together with GameAssets.screenWidth and
	 * GameAssets.screenHeight, which is what the painters read.
	 */
	public static int screenWidth;
	public static int screenHeight;

	/**
	 * Set by hideNotify and cleared by the next key press. While it is true, run skips all updates
	 * and paint draws only the resume box.
	 */
	private boolean paused = false;

	// 已装备物品的属性加成
	private static int bonusAttack = 0;
	private static int bonusArmor = 0;
	private static int bonusHp = 0;
	private static int bonusMp = 0;

	// 同步敌人位置的倒计时
	private int syncCountdown = 5;

	// 按地图编号选择背景音乐与自动保存
	private int[] autoSaveMaps = { 2, 30, 31, 32, 43, 50, 51, 52, 53 };
	/**
	 * Map ids that isCurrentMapIn compares as decimal strings against GameWorld.mapId. updateStory
	 * checks the track lists in order, so an id in two lists takes the earlier track.
	 */
	private int[] track0Maps = { 70, 71, 72, 73, 74 };
	private int[] track1Maps = { 0, 99, 66 };
	private int[] track2Maps = { 2, 30, 31, 32, 43, 50, 51, 52, 53 };
	private int[] track3Maps = { 21, 94, 46, 47, 48, 49, 33, 34, 35, 62, 63, 64, 65, 80, 81, 82, 83, 84, 85, 86, 87 };

	/**
	 * Per-image pixel offsets for the three splash images drawn in state 1. paint resets them and
	 * advances them in each counter phase.
	 */
	private int offsetY1;
	private int offsetY2;
	private int offsetY3;
	/**
	 * Indices into splashFrames for the left, center and right images during the 10..39 phase.
	 * cycleFrame cycles them through 5, 6, 7.
	 */
	private int frameIndex1;
	private int frameIndex2;
	private int frameIndex3;

	/**
	 * The images drawn left, center and right in state 1. They are fields, so paints that fall
	 * between phases reuse the last set chosen.
	 */
	private Image frameLeft = null;
	private Image frameCenter = null;
	private Image frameRight = null;
	private int offsetX1;
	private int offsetX2;
	private int offsetX3;
	/**
	 * Counts state-1 paints in the 10..39 phase. Every fifth one advances all three frame indices.
	 */
	private int animTick;

	/**
	 * Step of the state-2 menu loading bar. 0 means that this visit's loading work has not run
	 * yet.
	 */
	private static int loadProgress = 0;
	/**
	 * Step count at which menu loading finishes, set to 20 by the loading frame. It is also the
	 * divisor for the progress-bar width.
	 */
	private static int loadTotal = 0;

	/**
	 * Fifteen lines that drawHelp shows six per page, which gives three pages. The trailing
	 * comments are array indices.
	 */
	private static final String[] helpTexts = { "按键说明", // 0
			"方向键左-左移", // 1
			"方向键右-右移", // 2
			"方向键上-上移", // 3
			"方向键下-下移", // 4
			"中心键-攻击", // 5
			"菜单中：", // 6
			"左软键确定", // 7
			"右软键返回", // 8
			"场景中：", // 9
			"左软键角色属性界面", // 10
			"右软键系统菜单", // 11
			"C,D键使用恢复类药品", // 12
			"A,B键使用技能", // 13
			"本游戏只支持竖屏", }; // 14
	/**
	 * Recomputed by drawHelp on every paint. keyPressed bounds paging with it, so it stays 0 until
	 * the help screen has been painted once.
	 */
	private int helpPageCount;

	/**
	 * Lines that drawCredits scrolls upward, one font height apart.
	 */
	private static final String[] creditLines = { "开发商信息：示例星", "辰互动娱乐工作室", "为剑灵外传游戏",
			"的软件著作权人，同", "时负责处理本游戏运", "营的相关客户服务及", "技术支持。", "客服信息：",
			"客服电话：", "000-00000000  ", "客服邮箱：", "service@studio.example", };

	/**
	 * drawStatus loops once per row of this table, over the three equipment slots.
	 */
	private int[][] buttonPositions = { { 165, 58 }, { 165, 93 }, { 130, 78 } };

	/**
	 * Scratch array of wrapped description lines. The status, inventory and shop painters each
	 * overwrite it.
	 */
	private String[] wrappedLines;
	/**
	 * drawStatus and drawInventory set it to half the screen height plus 15 before placing the
	 * stat lines.
	 */
	private int textY = 175;
	/**
	 * Number of rows visible inside the state-18 list clip.
	 */
	private int visibleRows = 3;
	/**
	 * Screen y of the first visible row in the state-18 list. drawStatus and drawInventory both
	 * reassign it on each paint.
	 */
	private int listTop = 10;
	/**
	 * Screen y of item row 0. Keys move it by one font height when the highlighted row leaves the
	 * visible window.
	 */
	private int scrollY = listTop;
	// 技能栏选择项索引
	private int selectedIndex = 0;
	// 最后一个有效技能的索引
	private int lastIndex = 0;
	/**
	 * Hint text of the current quest, or the no-quest message. drawQuest assigns it on each paint.
	 */
	private String taskText = "";
	// 提示信息行数组
	private String[] tipLines;
	// 买卖模式,0为买,1为卖
	private byte shopMode;
	/**
	 * Title of the quantity box. paint compares it with "出售" to pick the sell layout.
	 */
	private String shopAction = "";
	// 价格系数
	private int priceFactor = 1;
	// 购买失败时的时间戳
	private long lastFailTime;
	// 物品列表可见行数
	private int visibleItems = 5;
	// 物品列表起始Y轴坐标
	private int listStartY = 38;
	/**
	 * Shop-list counterpart of scrollY: the y of row 0 relative to the top of the 240x320 area.
	 * listStartY is its resting value and also the top of the visible window.
	 */
	private int listY = listStartY;
	// 记录金币值，只在变化时重建数字图片
	private static int lastGold;
	/**
	 * Cached number image of the gold amount. It is rebuilt only when PlayerData.gold differs from
	 * lastGold.
	 */
	private static Image goldImage;
	/**
	 * Scratch flag used only inside useRestoreItem. It is cleared again before that method
	 * returns.
	 */
	private static boolean consumeFlag = false;
	/**
	 * Last non-confirm key, after the number-key mapping. run passes it to stepActor each frame
	 * while keyHeld is true.
	 */
	private int lastKey;
	/**
	 * Item-use confirmation in state 18. 0 means no prompt, 1 means the prompt is shown, and
	 * reaching 2 uses the item and drops back to 0.
	 */
	private int confirmStep = 0;
	/**
	 * Set by any key except the fire keys, and cleared by keyReleased. While it is set and no
	 * dialog is open, run walks the player every frame.
	 */
	private boolean keyHeld;

	/**
	 * Position of the last pointer press. pointerReleased sets both coordinates to -1.
	 */
	private int pointerX;
	private int pointerY;

	/**
	 * Order matters here. State 0 is entered before the world exists, which works because state 0
	 * loads only images. The loop thread starts last, so run never sees a null world.
	 */
	public MainCanvas() {
		screenWidth = getWidth();
		screenHeight = getHeight();
		// 设置全屏模式
		setFullScreenMode(true);
		// 初始化游戏状态
		setState(state);
		// 创建游戏世界对象
		world = new GameWorld(this);

		// The size is read again after setFullScreenMode, because switching to full screen can
		// change what getWidth and getHeight report.
		GameAssets.screenWidth = getWidth();
		GameAssets.screenHeight = getHeight();
		screenWidth = GameAssets.screenWidth;
		screenHeight = GameAssets.screenHeight;
		// Fonts and their heights are cached once. Every layout below is computed from
		// smallFontHeight and bigFontHeight.
		GameAssets.smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		GameAssets.bigFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);

		//得到字体的高度
		GameAssets.smallFontHeight = GameAssets.smallFont.getHeight();
		GameAssets.bigFontHeight = GameAssets.bigFont.getHeight();

		// Anchor flags are combined once, so every draw call can pass a single int.
		GameAssets.anchorTopLeft = Graphics.TOP | Graphics.LEFT;
		GameAssets.anchorTopRight = Graphics.TOP | Graphics.RIGHT;
		GameAssets.anchorTopCenter = Graphics.TOP | Graphics.HCENTER;
		GameAssets.anchorBottomLeft = Graphics.BOTTOM | Graphics.LEFT;
		GameAssets.anchorBottomRight = Graphics.BOTTOM | Graphics.RIGHT;
		GameAssets.anchorBaselineLeft = Graphics.BASELINE | Graphics.LEFT;
		GameAssets.anchorBaselineRight = Graphics.BASELINE | Graphics.RIGHT;
		GameAssets.anchorBaselineCenter = Graphics.BASELINE | Graphics.HCENTER;
		GameAssets.imageAnchor = Graphics.HCENTER | Graphics.VCENTER;

		// 初始化选择列表的Y坐标
		listY = listStartY + GameAssets.smallFontHeight;
		// Both values end up as 38 plus one small-font height, for example 50 with a 12-pixel
		// font. Trade-screen scrolling and resets return listY to this value.
		listStartY = listY;
		// run starts on its own thread, separate from the thread that delivers keyPressed.
		Thread thread = new Thread(this);
		thread.start();
	}

	/**
	 * 游戏主循环
	 */
	public final void run() {
		// Any exception leaves the while loop, is printed, and ends the thread, which stops all
		// later updates and repaints.
		try {
			while (true) {
				long frameStart = System.currentTimeMillis();
				// 检查游戏是否暂停
				if (!paused) {
					// On frames where frameCount is a multiple of 16, syncCountdown steps down.
					// From its start value of 5 it reaches 0 on the fifth such frame and then
					// cycles 2, 1, 0. So after the first reset, every actor's pendingY is reset to
					// baseY on every third qualifying frame.
					if (frameCount % (1000 / fps) == 0 && world.actors != null) {
						syncCountdown = (syncCountdown < 1 ? 2 : syncCountdown - 1);
						if (syncCountdown == 0) {
							for (int i = 0; i < world.actors.length; i++) {
								world.actors[i].pendingY = world.actors[i].baseY;
							}
						}
					}

					// 根据当前游戏状态执行不同的逻辑
					stateSwitch: switch (state) {
					// counter is advanced in paint for this state, so the logo stays up for 30
					// frames before the sound prompt (21).
					case 0:
						if (counter >= 30) {
							setState((byte) 21);
						}
						break;
					// The state-1 splash animation also counts in paint. After 70 frames, menu
					// loading begins.
					case 1:
						if (counter >= 70) {
							setState((byte) 2);
						}
						break;

					// 加载菜单资源
					case 2:
						// Only the first frame of a visit does real work, and the state being left
						// decides what is freed. From the splash (1), the splash images are
						// dropped. From death (12), gameplay (24) or the return-to-menu confirm
						// (28), the world's resources are released. Menu images are loaded next
						// and the total is set to 20. Later frames only advance the bar.
						if (loadProgress == 0) {
							switch (prevState) {
							case 1:
								frameLeft = null;
								frameCenter = null;
								frameRight = null;
								if (splashImage != null) {
									splashImage = null;
								}
								for (int i = 0; i < splashFrames.length; i++) {
									if (splashFrames[i] != null) {
										splashFrames[i] = null;
									}
								}
								// The splashFrames array is released as well as its images, so the
								// splash sequence cannot be drawn again after this point.
								splashFrames = null;
								// Asks the VM to reclaim the splash images before the menu images
								// are decoded.
								System.gc();
								loadMenuImages();
								loadTotal = 20;
								break;
							case 12:
							case 24:
							case 28:
								world.releaseResources();
								loadMenuImages();
								loadTotal = 20;
								break;
							default:
								break;
							}
							loadProgress++;
							break;
						}
						// With a total of 20, the menu appears on the twentieth frame of the
						// visit. The progress is reset so that the next visit runs its loading
						// work again.
						if (loadProgress == loadTotal) {
							setState((byte) 6);
							loadProgress = 0;
							break;
						}
						loadProgress++;
						break;

					case 14:
						// A busy world cuts scene entry short and goes straight to gameplay. The
						// flag is cleared so the next entry runs normally.
						if (world.busy) {
							setState((byte) 24);
							world.busy = false;
							break;
						}
						updateStory();
						break;

					// Scene exit lasts ten frames while paint closes the mask. Then the target
					// scene becomes the current map and scene entry starts. The increment follows
					// setState, so state 14 begins with counter at 1 on this path.
					case 15:
						if (counter >= 10) {
							GameWorld.mapId = world.targetScene;
							setState((byte) 14);
						}
						counter++;
						break;

					// 游戏进行中状态
					case 24:
						// Player movement and idle poses are handled only while the player is
						// alive (deathTimer 0).
						if (world.actors[0].deathTimer == 0) {
							// 处理按键按住状态
							if (keyHeld && !world.inDialog) {
								world.stepActor(0, lastKey);
								world.actors[0].state = 1;
							}
							// 处理角色站立动作
							else if (world.actors[0].state == 0) {
								// A standing player gets an idle pose on every tenth frame. The
								// pose depends on the facing, whose values -4 to -1 match the
								// direction key codes.
								int direction = world.actors[0].dir;
								world.attackMode = false;
								if (frameCount % 10 == 0) {
									switch (direction) {
									case -4:
										world.actors[0].setAnim(4, 1, 0);
										break;
									case -3:
										world.actors[0].setAnim(4, 0, 0);
										break;
									case -2:
										world.actors[0].setAnim(3, 0, 0);
										break;
									case -1:
										world.actors[0].setAnim(5, 0, 0);
										break;
									default:
										break;
									}
								}
							}
							// 处理攻击模式
							if (world.attackMode) {
								// An active attack keeps the player in state 2 for this frame.
								world.actors[0].state = 2;
							}
						}

						// 处理角色死亡动画
						for (int i = 0; i < world.actors.length; i++) {
							// Only timers between 1 and 69 advance. Inside the loop, the threshold
							// tests read the player's timer (actor 0) rather than actor i's.
							if (world.actors[i].deathTimer > 0
									&& world.actors[i].deathTimer < 70) {
								world.actors[i].deathTimer++;
								// Trace: hp reaching 0 sets the player's deathTimer to 1. The next
								// frame raises it to 2, and from then through 60 the rest of each
								// frame is skipped so that only the death animation plays. At 61,
								// a death on map "0" restarts on map "1" with full hp and mp. A
								// death on any other map opens the death screen (12).
								if (world.actors[0].deathTimer > 60) {
									// 判断是否为序章死亡，如果是就再重来
									if (GameWorld.mapId.equals("0")) {
										// The prologue restart reloads role, title and map data.
										// It clears any pending script and places the player at
										// the spawn point 112, 223.
										GameWorld.mapId = "1";
										world.scriptLines = null;
										world.pendingScript = null;
										world.inDialog = false;
										world.loadRoleData();
										world.loadTitleData();
										world.loadMap(GameWorld.mapId);
										world.spawnX = 112;
										world.spawnY = 223;
										PlayerData.hp = PlayerData.maxHp[PlayerData.level];
										PlayerData.mp = PlayerData.maxMp[PlayerData.level];
										GameAssets.inputLocked = true;
										world.setActorPosition(0, world.spawnX, world.spawnY);
										soundManager.play(4, -1);
										world.actors[i].deathTimer = 0;
										world.activeActor = -1;
									} else {
										setState((byte) 12);
									}
								} else if (world.actors[0].deathTimer > 1) {
									// 死亡动画播放期间跳过本帧的其余逻辑
									break stateSwitch;
								}
							}
						}

						// The camera is updated before the visibility tests so that the view
						// bounds and cameraX and cameraY belong to this frame.
						world.updateCamera();

						// 遍历视野内的所有Actor
						for (int i = world.viewTop; i < world.viewBottom; i++) {
							for (int j = world.viewLeft; j < world.viewRight; j++) {
								//当actor的ID不为0
								if (world.objectLayer[i][j] != 0) {
									// objectLayer cells hold an actor index plus one, and 0 marks
									// an empty cell. Only the cells inside the current view range
									// are visited.
									int actorId = world.objectLayer[i][j] - 1;
									//不考虑主角
									if (actorId != 0
											// 超出屏幕显示的
											&& !(world.actors[actorId].posX
													- world.cameraX <= -20)
											&& !(world.actors[actorId].posX
													- world.cameraX >= getWidth() + 20)
											&& !(world.actors[actorId].posY
													- world.cameraY <= -20)
											&& !(world.actors[actorId].posY
													- world.cameraY >= getHeight() + 20)
											) {
										// A non-player actor that is within 20 pixels beyond the
										// screen edges updates, and each of its active, triggered
										// skills runs a hit check.
										world.updateActor(actorId);
										int skillIndex = 0;
										while (world.actors[actorId].skills != null) {
											if (skillIndex >= world.actors[actorId].skills.length) {
												break;
											}
											if (world.actors[actorId].skills[skillIndex].active) {
												if (world.actors[actorId].skills[skillIndex].triggered) {
													world.checkEffectHit(actorId);
												}
											}
											skillIndex++;
										}
									} else {
										// The player, and any actor farther off-screen, is reset
										// to state 0 here.
										world.actors[actorId].state = 0;
									}
									// The player is checked for attacks on every visit. Other
									// actors are checked only while they are in the attack state
									// (2).
									if (actorId == 0) {
										world.checkAttack(actorId);
									} else if (world.actors[actorId].state == 2) {
										world.checkAttack(actorId);
									}
								}
							}
						}
						// 处理多个技能效果
						for (int i = 1; i < world.actors.length; i++) {
							if (world.actors[i].skills == null) {
								continue;
							}
							for (int j = 0; j < world.actors[i].skills.length; j++) {
								if (world.actors[i].skills[j].active) {
									// Each active enemy skill counts cooldown down by 1 per
									// frame. It deals its damage whenever cooldown is a multiple
									// of 1000/fps (16). For example, cooldown 48 hits at 32, 16
									// and 0, three hits in all.
									if (world.actors[i].skills[j].cooldown > 0) {
										world.actors[i].skills[j].cooldown--;
										// pending is cleared on the first tick of a running skill.
										if (world.actors[i].skills[j].pending) {
											world.actors[i].skills[j].pending = false;
										}

										if (world.actors[i].skills[j].cooldown
												% (1000 / fps) == 0) {
											world.playHurtAnim(0, world.actors[0].dir);
											PlayerData.hp -= world.actors[i].skills[j].chance;
											world.actors[0].damage = world.actors[i].skills[j].chance;

											// The hurt number image is rebuilt for each hit and
											// starts 50 pixels above the player.
											world.actors[0].hurtImage = GraphicsUtil.buildNumberImage(
													world.actors[0].damage,
													"hurtNumRed", 18, 26);
											world.actors[0].hurtPos[0] = world.actors[0].posX;
											world.actors[0].hurtPos[1] = world.actors[0].posY - 50;
											// Dropping to 0 hp or below plays death animation 9
											// and sets the timer to 1, which the death loop above
											// picks up on the next frame.
											if (PlayerData.hp <= 0) {
												world.playActorAnim(0, 9, 0);
												// 设置主角死亡计时
												world.actors[0].deathTimer = 1;
											}
										}
									} else {
										// When a skill's cooldown has run out, any damage number
										// showing on the player is cleared.
										world.actors[i].skills[j].cooldown = 0;
										world.actors[0].hurtImage = null;
										world.actors[0].damage = 0;
									}
								}
							}
						}
						// 处理角色受伤数字的飘动
						for (int i = 0; i < world.actors.length; i++) {
							// Numbers follow the actor horizontally and rise 1 pixel per frame. A
							// number that starts 50 pixels above the actor passes the 65-pixel
							// limit after 16 frames and is then removed, assuming the actor has
							// not moved vertically.
							if (world.actors[i].damage != 0) {
								world.actors[i].hurtPos[0] = world.actors[i].posX;
								world.actors[i].hurtPos[1] -= 1;
								if (world.actors[i].posY
										- world.actors[i].hurtPos[1] > 65) {
									world.actors[i].damage = 0;
									world.actors[i].hurtImage = null;
								}
							}
						}
						break;
					default:
						break;
					}

				}

				// 重绘游戏画面
				repaint();
				serviceRepaints();
				// 处理帧率控制
				long frameEnd = System.currentTimeMillis();
				// Frame pacing example: if the update and paint took 25 ms, the thread sleeps 35
				// ms. A frame that took 60 ms or more is not followed by any sleep.
				if ((frameEnd - frameStart) < fps) {
					Thread.sleep(fps - (frameEnd - frameStart));
				}
			}
		} catch (Exception ex) {
			// The message is printed as well as the stack trace. The thread then ends.
			System.out.println(ex.getMessage());
			ex.printStackTrace();
			return;
		}

	}

	/**
	 * 设置游戏状态 根据不同的游戏状态加载相应的图像资源
	 * 
	 * @param newState
	 *            要设置的新游戏状态
	 */
	public final void setState(byte newState) {
		// 重置计数器
		counter = 0;
		// prevState is recorded before anything else. Going back with setState(prevState)
		// therefore makes the screen being left the new prevState. counter is zeroed so every
		// screen starts its timer or cursor at 0.
		prevState = state;
		state = newState;
		// 根据新状态加载相应的图像资源
		switch (newState) {
		// Only the left and top border pieces are files. The right piece is a mirror of the left
		// and the bottom piece is the top rotated 180°.
		case 0:
			// 加载游戏边框的各种图片
			GameAssets.frameLeftImage = GraphicsUtil.loadImage("frameleft");
			GameAssets.frameTopImage = GraphicsUtil.loadImage("frametop");
			GameAssets.frameRightImage = GraphicsUtil.flipImage(
					GameAssets.frameLeftImage, Sprite.TRANS_MIRROR);
			GameAssets.frameBottomImage = GraphicsUtil.flipImage(
					GameAssets.frameTopImage, Sprite.TRANS_ROT180);

			// Each image is loaded only if it is null, so an image still in memory from an earlier
			// visit is reused.
			if (handImage == null) {
				handImage = GraphicsUtil.loadImage("hand");
			}
			if (splashImage == null) {
				splashImage = GraphicsUtil.loadImage("logo1");
			}
			for (int i = 0; i < splashFrames.length; i++) {
				if (splashFrames[i] == null) {
					splashFrames[i] = GraphicsUtil.loadImage("logo2_" + i);
				}
			}
			break;
		// 游戏加载状态
		case 2:
			// 加载游戏加载画面的图片
			if (GameAssets.loadBackImage == null) {
				GameAssets.loadBackImage = GraphicsUtil.loadImage("loadback");
			}
			if (GameAssets.loadStrImage == null) {
				GameAssets.loadStrImage = GraphicsUtil.loadImage("loadstr");
			}
			if (GameAssets.loadUpImage == null) {
				GameAssets.loadUpImage = GraphicsUtil.loadImage("loadup");
			}
			if (GameAssets.loadDownImage == null) {
				GameAssets.loadDownImage = GraphicsUtil.loadImage("loaddown");
			}
			break;

		// 菜单、设置、帮助、关于
		case 6:
		case 8:
		case 9:
		case 10:
			// 加载游戏背景图片
			if (GameAssets.backgroundImage == null) {
				GameAssets.backgroundImage = GraphicsUtil.loadImage("bg");
			}
			break;
		case 17:
			// Equipment bonuses are summed again on each entry to the status screen. drawStatus
			// and drawInventory add them to the level-based stats.
			bonusAttack = 0;
			bonusArmor = 0;
			bonusHp = 0;
			bonusMp = 0;
			for (int i = 0; i < PlayerData.equipped.length; i++) {
				bonusAttack += PlayerData.equipped[i].attackBonus;
				bonusArmor += PlayerData.equipped[i].armorBonus;
				bonusHp += PlayerData.equipped[i].hpBonus;
				bonusMp += PlayerData.equipped[i].mpBonus;
			}
			// The slot images equip0, equip1 and so on are loaded for each index that is still
			// null.
			for (int i = 0; i < GameAssets.equipImages.length; i++) {
				if (GameAssets.equipImages[i] == null) {
					GameAssets.equipImages[i] = GraphicsUtil
							.loadImage("equip" + i);
				}
			}
			// 加载当前金钱的图片
			if (GameAssets.moneyImage == null) {
				GameAssets.moneyImage = GraphicsUtil.loadImage("money");
			}
			// 加载属性界面的边框图片
			if (GameAssets.propertyFrame == null) {
				GameAssets.propertyFrame = GraphicsUtil
						.loadImage("PropertyFrame");
			}
			// 加载边框拉伸图片
			if (GameAssets.propertyFrameClip == null) {
				GameAssets.propertyFrameClip = GraphicsUtil
						.loadImage("PropertyFrameClip");
			}
			// 加载边框底座图片
			if (GameAssets.propertyFrameEnd == null) {
				GameAssets.propertyFrameEnd = GraphicsUtil
						.loadImage("PropertyFrameEnd");
			}
			// 加载选择框图片
			if (GameAssets.propertyFrameChoice == null) {
				GameAssets.propertyFrameChoice = GraphicsUtil
						.loadImage("PropertyFrameChoice");
			}
			// 加载字头图片
			if (GameAssets.propertyFrameWord == null) {
				GameAssets.propertyFrameWord = GraphicsUtil
						.loadImage("PropertyFrameWord");
			}
			// 加载主角正面图片
			if (GameAssets.heroFrontImage == null) {
				GameAssets.heroFrontImage = GraphicsUtil.loadImage("Herofront");
			}
			// 加载确定按钮
			if (GameAssets.okImage == null) {
				GameAssets.okImage = GraphicsUtil.loadImage("ok");
			}
			// 加载取消按钮
			if (GameAssets.cancelImage == null) {
				GameAssets.cancelImage = GraphicsUtil.loadImage("cancle");
			}
			// 加载提示框图片
			if (GameAssets.littleTipImage == null) {
				GameAssets.littleTipImage = GraphicsUtil.loadImage("littleTip");
			}
			break;
		case 23:
			// 加载当前金钱的图片
			if (GameAssets.moneyImage == null) {
				GameAssets.moneyImage = GraphicsUtil.loadImage("money");
			}
			// 加载左右选择按钮的图片
			if (GameAssets.leftOrRightImage == null) {
				GameAssets.leftOrRightImage = GraphicsUtil
						.loadImage("LeftOrRight");
			}
			// 加载OK按钮的图片
			if (GameAssets.okImage == null) {
				GameAssets.okImage = GraphicsUtil.loadImage("ok");
			}
			//加载取消按钮的图片
			if (GameAssets.cancelImage == null) {
				GameAssets.cancelImage = GraphicsUtil.loadImage("cancle");
			}
			// 加载提示框图片
			if (GameAssets.littleTipImage == null) {
				GameAssets.littleTipImage = GraphicsUtil.loadImage("littleTip");
			}
			// 生成当前金钱的数字图片
			if (goldImage == null) {
				goldImage = GraphicsUtil.buildNumberImage(PlayerData.gold,
						"NumRed", 8, 11);
			}
			// 加载边框图片
			if (GameAssets.propertyFrame == null) {
				GameAssets.propertyFrame = GraphicsUtil
						.loadImage("PropertyFrame");
			}
			// 加载边框拉伸图片
			if (GameAssets.propertyFrameClip == null) {
				GameAssets.propertyFrameClip = GraphicsUtil
						.loadImage("PropertyFrameClip");
			}
			// 加载边框底座图片
			if (GameAssets.propertyFrameEnd == null) {
				GameAssets.propertyFrameEnd = GraphicsUtil
						.loadImage("PropertyFrameEnd");
			}
			break;
		case 24:
			// HUD images for gameplay: the magic bar, hero icon and hp and mp bars.
			if (GameAssets.disconvertImage == null) {
				GameAssets.disconvertImage = GraphicsUtil
						.loadImage("disconvert");
			}
			// 加载法术栏图片
			if (GameAssets.magicBarImage == null) {
				GameAssets.magicBarImage = GraphicsUtil.loadImage("magicbar");
			}
			// 加载主角头像图片
			if (GameAssets.heroIconImage == null) {
				GameAssets.heroIconImage = GraphicsUtil.loadImage("heroIcon");
			}
			// 加载生命值图像图片
			if (GameAssets.hpImage == null) {
				GameAssets.hpImage = GraphicsUtil.loadImage("hp");
			}
			// 加载法力值图像图片
			if (GameAssets.mpImage == null) {
				GameAssets.mpImage = GraphicsUtil.loadImage("mp");
			}
			break;
		default:
			break;
		}

		// 进入主菜单时播放背景音乐（从菜单子页面返回时除外）
		if (state == 6 && prevState != 9
				&& prevState != 10
				&& prevState != 8
				&& prevState != 26
				&& prevState != 27) {
			// Coming back from sound settings, help, about or the exit dialogs leaves the current
			// music playing. Other ways in, such as the end of menu loading (2), start track 4
			// looping.
			soundManager.play(4, -1);
		}
	}

	/**
	 * 处理键盘输入 根据游戏当前状态执行相应的操作
	 * 
	 * @param keyCode
	 *            按键代码
	 */
	public final void keyPressed(int keyCode) {
		// 如果游戏暂停，按任意键继续游戏
		if (paused) {
			// While paused, any key only resumes the game and restarts the remembered sound. The
			// key itself has no other effect.
			paused = false;
			soundManager.play(soundManager.resumeSoundId, -1);
			return;
		}

		// 屏蔽特定按键
		if (keyCode == -11) {
			// Key code -11 is dropped before it can reach any state handling.
			return;
		}

		// 把数字键6,4,8,2映射到方向键
		switch (keyCode) {
		// After this switch the direction keys arrive as -4 (right, also 6), -3 (left, also 4), -2
		// (down, also 8) and -1 (up, also 2), which matches the help text.
		case -4:
		case KEY_NUM6:
			keyCode = -4;
			break;
		case -3:
		case KEY_NUM4:
			keyCode = -3;
			break;
		case -2:
		case KEY_NUM8:
			keyCode = -2;
			break;
		case -1:
		case KEY_NUM2:
			keyCode = -1;
			break;
		default:
			break;
		}

		// 如果不是确定键,记录当前键值
		if (keyCode != KEY_NUM5 && keyCode != -5) {
			// Soft keys also pass this test and set keyHeld. Only the fire keys (-5 and 5) never
			// start walking.
			this.lastKey = keyCode;
			this.keyHeld = true;
		}

		// 根据当前游戏状态处理不同的按键事件
		switch (state) {
		// 游戏主菜单状态
		case 6:
			// On the main menu, counter is the highlighted entry from 0 to 6. Entry 0 starts a new
			// game, 1 continues, 2 opens sound settings, 3 opens the website, 4 shows help, 5
			// shows about and 6 asks to exit.
			switch (keyCode) {
			case -6:
			case -5:
				switch (counter) {
				// 开始新游戏
				case 0:
					soundManager.stop();
					world.newGame = true;
					setState((byte) 5);
					break;
				// 继续之前的游戏
				case 1:
					// A store count above 0 continues with newGame false. With no save, the same
					// entry starts a new game. Both paths go through world loading (5).
					if (world.openSaveStore() > 0) {
						soundManager.stop();
						world.newGame = false;
						setState((byte) 5);
					} else {
						soundManager.stop();
						world.newGame = true;
						setState((byte) 5);
					}
					break;
				// 设置游戏声音选项
				case 2:
					setState((byte) 8);
					break;
				case 3:
					openWebsite();
					break;
				case 4:
					setState((byte) 9);
					break;
				case 5:
					setState((byte) 10);
					break;
				case 6:
					setState((byte) 26);
					break;
				default:
					break;
				}
				break;
			case -4:
				// 循环切换菜单选项(0~6)
				counter = counter + 1 > 6 ? 0 : counter + 1;
				break;
			case -3:
				counter = counter - 1 < 0 ? 6 : counter - 1;
				break;
			default:
				break;
			}
			break;
		// 游戏内系统菜单
		case 7:
		case 25:
			// States 7 and 25 show the same six-entry system menu and differ only in frame and
			// layout. counter selects the entry from 0 to 5, and the right soft key returns to
			// gameplay.
			switch (keyCode) {
			case -7:
				setState((byte) 24);
				break;
			case -6:
			case -5:
				switch (counter) {
				// 继续游戏
				case 0:
					setState((byte) 24);
					break;
				case 1:
					setState((byte) 8);
					// 重置计数器
					counter = 0;
					break;
				case 2:
					setState((byte) 9);
					break;
				case 3:
					// Saving shows a message in the world and goes straight back to gameplay.
					world.saveGame();
					world.messageText = "系统:保存成功";
					world.messageVisible = true;
					setState((byte) 24);
					break;
				case 4:
					// Scene entry (14) starts only if loading the save succeeded. Otherwise the
					// menu stays open.
					if (world.loadGame()) {
						setState((byte) 14);
					}
					break;
				case 5:
					setState((byte) 28);
					break;
				default:
					break;
				}
				break;
			case -3:
				// Only the framed variant (25) moves left to the quest screen.
				if (state == 25) {
					setState((byte) 19);
				}
				break;
			case -2:
				counter = counter + 1 > 5 ? 0 : counter + 1;
				break;
			case -1:
				counter = counter - 1 < 0 ? 5 : counter - 1;
				break;
			default:
				break;
			}
			break;
		// 游戏设置状态
		case 8:
			// Both answers set the sound flag and return to the screen that opened settings. The
			// right soft key turns sound off and the confirm keys turn it on and resume.
			switch (keyCode) {
			case -7:
				soundManager.soundOn = 0;
				soundManager.stop();
				setState(prevState);
				break;
			case -6:
			case -5:
				soundManager.soundOn = 1;
				soundManager.play(soundManager.resumeSoundId, -1);
				setState(prevState);
				break;
			default:
				break;
			}
			break;

		// 游戏帮助状态
		case 9:
			// Any of the three confirm or back keys returns to the opener. Left and right turn
			// pages.
			switch (keyCode) {
			case -7:
			case -6:
			case -5:
				// 重置计数器
				counter = 0;
				setState(prevState);
				break;
			case -4:
				// The page is bounded by helpPageCount. With three pages, the right key stops at
				// page 2.
				if (counter < helpPageCount - 1) {
					counter++;
				}
				break;
			case -3:
				if (counter > 0) {
					counter--;
				}
				break;
			default:
				break;
			}
			break;

		// 游戏相关信息显示状态
		case 10:
			switch (keyCode) {
			case -7:
			case -6:
			case -5:
				setState(prevState);
				break;
			default:
				break;
			}
			break;

		// 主角死亡
		case 12:
			// From the death screen, the right soft key quits the application. The confirm keys go
			// through menu loading (2), which releases the world because prevState is 12.
			switch (keyCode) {
			case -7:
				world.releaseResources();
				GameMIDlet.exitGame();
				break;
			case -6:
			case -5:
				soundManager.stop();
				setState((byte) 2);
				break;
			default:
				break;
			}
			break;

		// 装备界面
		case 17:
			// The status screen cycles counter over the three equipment slots. Right opens the
			// item list and the right soft key returns to gameplay.
			switch (keyCode) {
			case -7:
				setState((byte) 24);
				unloadItemImages();
				break;
			case -4:
				counter = 0;
				scrollY = listTop;
				setState((byte) 18);
				break;
			case -3:
				break;
			case -2:
				// Wraps from slot 2 back to 0. Up wraps from 0 to 2.
				counter = counter + 1 > 2 ? 0 : counter + 1;
				break;
			case -1:
				counter = counter - 1 < 0 ? 2 : counter - 1;
				break;
			default:
				break;
			}
			break;

		// 物品界面
		case 18:
			// On the item list, confirm keys count toward confirmStep, and the second press uses
			// the highlighted item.
			switch (keyCode) {
			case -7:
				// With the use prompt open, the back key only closes the prompt.
				if (confirmStep == 1) {
					confirmStep = 0;
					break;
				}
				setState((byte) 24);
				unloadItemImages();
				break;
			case -6:
			case -5:
				confirmStep++;
				if (confirmStep == 2) {
					this.useItem(1);
					confirmStep = 0;
				}
				break;
			case -4:
				confirmStep = 0;
				setState((byte) 20);
				break;
			case -3:
				confirmStep = 0;
				setState((byte) 17);
				break;
			case -2: {
				confirmStep = 0;
				// Trace with 12-pixel rows, listTop 65 and three visible rows: the last visible
				// row sits at 89. Moving down to row 3 puts it at 101, so scrollY drops by 12 and
				// the row lands at 89. At the last item the cursor stays put.
				if (PlayerData.inventory.size() > 0) {
					if (counter >= PlayerData.inventory.size() - 1) {
						counter = PlayerData.inventory.size() - 1;
						break;
					}
					counter++;
					// 超出显示区域就滚动
					int itemY = scrollY + counter * GameAssets.smallFontHeight;
					if (itemY > listTop + (visibleRows - 1) * GameAssets.smallFontHeight) {
						scrollY -= GameAssets.smallFontHeight;
					}
				}
				break;
			}
			case -1: {
				confirmStep = 0;
				if (PlayerData.inventory.size() > 0) {
					if (counter <= 0) {
						counter = 0;
						break;
					}
					counter--;
					int itemY = scrollY + counter * GameAssets.smallFontHeight;
					// Up mirrors this: when the row would rise above listTop, the list shifts down
					// one row.
					if (itemY < listTop) {
						scrollY += GameAssets.smallFontHeight;
					}
				}
				break;
			}
			default:
				break;
			}
			break;

		// 任务界面
		case 19:
			// Quest screen. Left opens skills, right opens the framed system menu (25) and the
			// right soft key returns to gameplay.
			switch (keyCode) {
			case -7:
				setState((byte) 24);
				unloadItemImages();
				break;
			case -4:
				setState((byte) 25);
				break;
			case -3:
				counter = 0;
				scrollY = listTop;
				setState((byte) 20);
				break;
			default:
				break;
			}
			break;

		// 技能界面
		case 20:
			// Skill screen. Left opens items, right opens quests, and up and down move within the
			// skills drawn.
			switch (keyCode) {
			case -7:
				setState((byte) 24);
				unloadItemImages();
				break;
			case -4:
				setState((byte) 19);
				break;
			case -3:
				// setState resets counter, so the item list starts from its top again
				scrollY = listTop;
				setState((byte) 18);
				break;
			case -2:
				// Wraps from the last selectable skill to 0. For example, with lastIndex 3 the
				// index goes 3 to 0, and going up from 0 gives 3.
				selectedIndex = selectedIndex > lastIndex - 1 ? 0 : selectedIndex + 1;
				break;
			case -1:
				selectedIndex = selectedIndex < 1 ? lastIndex : selectedIndex - 1;
				break;
			default:
				break;
			}
			break;

		// 游戏声音提示状态
		case 21:
			// Sound prompt. The right soft key turns sound off and the confirm keys turn it on;
			// both continue to the splash animation (1). Sound 5 is played after any key in this
			// state.
			switch (keyCode) {
			case -7:
				soundManager.soundOn = 0;
				soundManager.stop();
				setState((byte) 1);
				break;
			case -6:
			case -5:
				soundManager.soundOn = 1;
				setState((byte) 1);
				break;
			default:
				break;
			}
			// 播放音乐
			soundManager.play(5, 1);
			break;

		// 买卖选择
		case 22:
			// Buy uses priceFactor 2 and sell uses 1. paint and useItem divide by 2, so buying
			// costs full price and selling returns half.
			switch (keyCode) {
			case -6:
			case -5:
				switch (counter) {
				case 0:
					this.shopMode = 0;
					this.shopAction = "买进";
					priceFactor = 2;
					setState((byte) 23);
					break;
				case 1:
					this.shopMode = 1;
					this.shopAction = "出售";
					priceFactor = 1;
					setState((byte) 23);
					break;
				case 2:
					setState((byte) 24);
					// Leaving advances the world script so that the conversation that opened the
					// shop continues.
					world.advanceScript();
					break;
				default:
					break;
				}
				break;
			case -2:
				counter = counter + 1 > 2 ? 0 : counter + 1;
				break;
			case -1:
				counter = counter - 1 < 0 ? 2 : counter - 1;
				break;
			default:
				break;
			}
			break;

		// 商店交易界面
		case 23:
			switch (keyCode) {
			// Leaving resets the trade quantity and step, resets the list scroll, and nulls the
			// trade images for the collector.
			case -7:
				world.tradeQuantity = 1;
				world.tradeStep = 0;
				setState((byte) 24);
				listY = listStartY;
				world.advanceScript();
				// 释放交易界面图片
				GameAssets.moneyImage = null;
				GameAssets.leftOrRightImage = null;
				GameAssets.okImage = null;
				GameAssets.cancelImage = null;
				GameAssets.littleTipImage = null;
				goldImage = null;
				GameAssets.propertyFrame = null;
				GameAssets.propertyFrameClip = null;
				GameAssets.propertyFrameEnd = null;
				System.gc();
				break;
			case -6:
			case -5:
				// 第一次按下弹出数量框，第二次确认交易
				world.tradeStep++;

				// tradeStep counts confirm presses. 1 opens the quantity box, and 2 or more
				// commits the trade and closes the box. tradeQuantity holds the chosen quantity
				// throughout.
				if (world.tradeStep >= 2) {
					// The purchase goes through only if gold covers the unit price times the
					// quantity. For example, 3 items at 30 need 90 gold.
					if (shopMode == 0) {
						// 物品是否可购买的情况
						if (PlayerData.gold >= world.itemTable[world.shopItems[counter]].price
								* world.tradeQuantity) {
							// changeItem with mode 2 adds the chosen quantity of the shop item to
							// the inventory. useItem makes the same call to put unequipped gear
							// back.
							world.changeItem(2, world.shopItems[counter],
									world.tradeQuantity);
							PlayerData.gold -= world.itemTable[world.shopItems[counter]].price
									* world.tradeQuantity;
							world.tradeQuantity = 1;
						} else {
							// The timestamp makes paint show the not-enough-silver box for one
							// second. The quantity goes back to 1 either way.
							lastFailTime = System.currentTimeMillis();
							world.tradeQuantity = 1;
						}
					} else {
						// Sells selectedItem, the object that was set when the box opened on the
						// previous confirm press.
						this.useItem(0);
					}
					// 重置计数器
					world.tradeStep = 0;
				}

				// In sell mode, every confirm press re-reads the highlighted item and defaults the
				// quantity to the whole stack. For example, a stack of 7 opens the box at 7.
				if (shopMode != 0) {
					if (PlayerData.inventory.size() > 0) {
						// 更新选中物品
						this.selectedItem = (InventoryItem) PlayerData.inventory
								.elementAt(counter);
						world.tradeQuantity = this.selectedItem.count;
					} else {
						// 没有物品时重置计数器
						world.tradeStep = 0;
					}
				} else if (world.shopItems.length <= 0) {
					// 没有商品时不弹出数量框
					world.tradeStep = 0;
				}
				break;
			case -4:
				if (world.tradeStep > 0) {
					if (this.shopMode == 0) {
						// The buy quantity wraps within 1..99: right from 99 gives 1, and left
						// from 1 gives 99.
						world.tradeQuantity = world.tradeQuantity > 98 ? 1
								: world.tradeQuantity + 1;
					} else {
						// The sell quantity wraps within 1..stack size. For example, with 5 owned,
						// right from 5 gives 1.
						world.tradeQuantity = world.tradeQuantity > this.selectedItem.count - 1 ? 1
								: world.tradeQuantity + 1;
					}
					// Changing the quantity keeps the box open. The next confirm press pushes the
					// step past 2 and commits.
					world.tradeStep = 2;
				}
				break;
			case -3:
				if (world.tradeStep > 0) {
					if (this.shopMode == 0) {
						world.tradeQuantity = world.tradeQuantity < 2 ? 99
								: world.tradeQuantity - 1;
					} else {
						world.tradeQuantity = world.tradeQuantity < 2 ? this.selectedItem.count
								: world.tradeQuantity - 1;
					}
					world.tradeStep = 2;
				}
				break;
			case -2: {
				world.tradeStep = 0;
				// Moving the cursor closes any open quantity box. The list being moved through
				// depends on the mode.
				int itemCount = this.shopMode == 0 ? world.shopItems.length
						: PlayerData.inventory.size();
				if (itemCount > 0) {
					if (counter >= itemCount - 1) {
						counter = itemCount - 1;
						break;
					}
					counter++;
					// 超出显示区域就滚动
					if (listY + counter * GameAssets.smallFontHeight > listStartY
							+ (visibleItems - 1) * GameAssets.smallFontHeight) {
						// Trace with 12-pixel rows, listStartY 50 and five visible rows: the
						// bottom visible row sits at 98. Moving to row 5 with listY 50 would put
						// it at 110, so listY becomes 38.
						listY -= GameAssets.smallFontHeight;
					}
				}
				break;
			}
			case -1: {
				world.tradeStep = 0;
				int itemCount = this.shopMode == 0 ? world.shopItems.length
						: PlayerData.inventory.size();
				if (itemCount > 0) {
					if (counter <= 0) {
						counter = 0;
						break;
					}
					counter--;
					// 超出显示区域就滚动
					if (listY + counter * GameAssets.smallFontHeight < listStartY) {
						listY += GameAssets.smallFontHeight;
					}
				}
				break;
			}
			default:
				break;
			}
			break;

		// 主游戏状态
		case 24:
			// While the player is dying, gameplay keys are ignored.
			if (world.actors[0].deathTimer == 0) {
				// 处理用户输入
				world.handleKey(keyCode);
				// inDialog is tested after handleKey, so a key that closed a dialog can also open
				// a menu on the same press.
				if (!world.inDialog) {
					switch (keyCode) {
					case -7:
						setState((byte) 7);
						break;
					case -6:
						setState((byte) 17);
						break;
					default:
						break;
					}
				}
			}
			break;

		// 退出确认
		case 26:
			// Exit confirmation from the main menu. The right soft key goes back to the menu.
			switch (keyCode) {
			case -7:
				setState((byte) 6);
				break;
			case -6:
				// The hand image is loaded again on each entry to state 27.
				handImage = GraphicsUtil.loadImage("hand");
				setState((byte) 27);
				break;
			default:
				break;
			}
			break;

		case 27:
			switch (keyCode) {
			// The right soft key returns to the menu or, when entered from the exit confirm (26),
			// releases the world and quits. The left soft key opens the website.
			case -7:
				if (prevState == 6) {
					setState((byte) 6);
					break;
				}
				if (prevState == 26) {
					// 退出游戏并释放资源
					world.releaseResources();
					GameMIDlet.exitGame();
				}
				break;
			case -6:
				openWebsite();
				break;
			default:
				break;
			}
			break;

		// 返回主菜单确认
		case 28:
			// Return-to-menu confirmation from the system menu. Yes stops the sound and loads the
			// menu, which releases the world because prevState is 28.
			switch (keyCode) {
			case -7:
				setState((byte) 24);
				break;
			case -6:
				soundManager.stop();
				setState((byte) 2);
				break;
			default:
				break;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * 绘制游戏画面 根据不同的游戏状态绘制不同的界面
	 * 
	 * @param graphics
	 *            图形绘制对象
	 */
	public final void paint(Graphics graphics) {
		// 如果游戏处于暂停状态，显示暂停界面
		if (paused) {
			// Draws a black 122x52 box with a 120x50 fill inside it. It returns before frameCount
			// advances, so blinking and other timers freeze while paused.
			graphics.setFont(GameAssets.smallFont);
			graphics.setColor(0x000000);
			graphics.fillRect((GameAssets.screenWidth - 120) / 2 - 1, (GameAssets.screenHeight - 50) / 2
					- 1, 120 + 2, 50 + 2);
			graphics.setColor(0xF6D87B);
			graphics.fillRect((GameAssets.screenWidth - 120) / 2, (GameAssets.screenHeight - 50) / 2, 120,
					50);
			graphics.setColor(0x000000);
			graphics.setFont(GameAssets.smallFont);
			GraphicsUtil.drawTextCentered("按任意键继续", GameAssets.screenWidth >> 1,
					(GameAssets.screenHeight >> 1) - (GameAssets.smallFontHeight >> 1),
					GameAssets.anchorTopCenter, 0x000000, graphics);
			return;
		}

		// 清屏
		fillScreen(graphics, 0);
		// 更新帧计数
		if (++frameCount > 1000) {
			frameCount = 0;
		}

		// 根据当前游戏状态绘制不同的界面
		switch (state) {
		// 开场标志动画
		case 0:
		case 1:
			// States 0 and 1 share this case so that the single counter increment after the inner
			// switch serves both.
			switch (state) {
			case 0:
				fillScreen(graphics, 0);
				graphics.drawImage(splashImage, GameAssets.screenWidth / 2,
						GameAssets.screenHeight / 2, GameAssets.imageAnchor);
				break;
			case 1:
				fillScreen(graphics, 0);
				graphics.drawImage(splashFrames[splashFrames.length - 1], GameAssets.screenWidth / 2,
						GameAssets.screenHeight / 2, GameAssets.imageAnchor);
				// The state-1 animation has phases by counter. Frames 0..9 slide frames 2, 0, 1
				// downward. Frames 10..39 cycle frames 5..7 with small horizontal offsets. Frame
				// 50 sets frames 3, 2, 4, and any other count reuses the last images chosen.
				if (counter < 10) {
					if (counter == 0) {
						offsetX1 = 0;
						offsetX2 = 0;
						offsetX3 = 0;
						offsetY3 = 0;
						offsetY2 = 0;
						offsetY1 = 0;
					}
					// The offsets grow by 4 after each draw in this phase, so by frame 9 the
					// images are drawn 36 pixels below center.
					frameLeft = splashFrames[2];
					frameCenter = splashFrames[0];
					frameRight = splashFrames[1];
				} else if (counter < 40) {
					if (counter == 10) {
						offsetX1 = -1;
						offsetX2 = -1;
						offsetX3 = 1;
						offsetY3 = 0;
						offsetY2 = 0;
						offsetY1 = 0;
						frameIndex1 = 5;
						frameIndex2 = 6;
						frameIndex3 = 7;
					}
					animTick++;
					// With animTick counting paints, the indices change every fifth paint: 5, 6, 7
					// becomes 6, 7, 5, then 7, 5, 6.
					if (animTick % 5 == 0) {
						frameIndex1 = cycleFrame(frameIndex1);
						frameIndex2 = cycleFrame(frameIndex2);
						frameIndex3 = cycleFrame(frameIndex3);
					}
					frameLeft = splashFrames[frameIndex1];
					frameCenter = splashFrames[frameIndex2];
					frameRight = splashFrames[frameIndex3];
				} else if (counter < 60 && counter == 50) {
					frameLeft = splashFrames[3];
					frameCenter = splashFrames[2];
					frameRight = splashFrames[4];
				}
				// The clip is 240 pixels wide and 1.5 image heights tall, starting 50 pixels plus
				// one image width left of center.
				if (frameLeft != null && frameCenter != null && frameRight != null) {
					graphics.setClip(GameAssets.screenWidth / 2 - 50 - frameLeft.getWidth(),
							GameAssets.screenHeight / 2 - frameLeft.getHeight(), 240,
							frameLeft.getHeight() * 3 / 2);
					graphics.drawImage(frameLeft, GameAssets.screenWidth / 2 - 52 + offsetX1,
							GameAssets.screenHeight / 2 + offsetY1, GameAssets.imageAnchor);
					graphics.drawImage(frameCenter, GameAssets.screenWidth / 2 + offsetX2,
							GameAssets.screenHeight / 2 + offsetY2, GameAssets.imageAnchor);
					graphics.drawImage(frameRight, GameAssets.screenWidth / 2 + 50 + offsetX3,
							GameAssets.screenHeight / 2 + offsetY3, GameAssets.imageAnchor);
					if (counter < 10) {
						offsetY1 += 4;
						offsetY2 += 4;
						offsetY3 += 4;
					}
				}
				break;
			default:
				break;
			}
			// Advancing counter here is what lets run end states 0 and 1 after 30 and 70 frames.
			counter++;
			break;

		// 加载菜单的进度条
		case 2:
			fillScreen(graphics, 0);
			// The bar appears once loading has run. Its width is loadProgress * width / loadTotal.
			// For example, step 5 of 20 on a 240-pixel screen reveals 60 pixels of the filled
			// image.
			if (loadProgress > 0) {
				graphics.setColor(0);
				graphics.fillRect(0, 0, GameAssets.screenWidth, GameAssets.screenHeight);
				graphics.setColor(255, 255, 255);
				graphics.setFont(GameAssets.smallFont);
				GraphicsUtil.drawTextCentered("Loading", GameAssets.screenWidth / 2,
						GameAssets.screenHeight / 2 - 20, GameAssets.anchorTopCenter, 0xFFFFFF, graphics);
				graphics.drawImage(GameAssets.loadDownImage, GameAssets.screenWidth / 2,
						GameAssets.screenHeight / 2 + 54, GameAssets.imageAnchor);
				// 设置剪裁区域，按进度显示进度条
				graphics.setClip(0, 0, loadProgress * GameAssets.screenWidth / loadTotal,
						GameAssets.screenHeight);
				graphics.drawImage(GameAssets.loadUpImage, GameAssets.screenWidth / 2,
						GameAssets.screenHeight / 2 + 54, GameAssets.imageAnchor);
			}
			break;

		// 加载游戏的进度条
		case 5:
			fillScreen(graphics, 0);
			// World loading is spread over paints. One enterState runs per frame for counter 0..21.
			// Then the gameplay music starts and scene entry (14) begins.
			if (counter <= 21) {
				// World loading runs inside paint, one enterState step per frame for counter 0
				// through 21.
				world.enterState(counter);
				graphics.setColor(0);
				graphics.fillRect(0, 0, GameAssets.screenWidth, GameAssets.screenHeight);
				graphics.setColor(255, 255, 255);
				graphics.setFont(GameAssets.smallFont);
				graphics.drawImage(GameAssets.loadBackImage, GameAssets.screenWidth / 2,
						GameAssets.screenHeight / 2, GameAssets.imageAnchor);
				graphics.drawImage(GameAssets.loadStrImage, GameAssets.screenWidth / 2,
						GameAssets.screenHeight / 2, GameAssets.imageAnchor);
				graphics.drawImage(GameAssets.loadDownImage, GameAssets.screenWidth / 2,
						GameAssets.screenHeight / 2 + GameAssets.loadBackImage.getHeight(),
						GameAssets.imageAnchor);
				// At counter 21 the clip reaches the full width, so the bar is full just before
				// music starts and scene entry begins.
				graphics.setClip(0, 0, counter * GameAssets.screenWidth / 21,
						GameAssets.screenHeight);
				graphics.drawImage(GameAssets.loadUpImage, GameAssets.screenWidth / 2,
						GameAssets.screenHeight / 2 + GameAssets.loadBackImage.getHeight(),
						GameAssets.imageAnchor);
				counter++;
				break;
			}
			soundManager.play(1, -1);
			setState((byte) 14);
			break;

		// 主菜单
		case 6:
			// counter selects which menu label image is drawn over the menu back image, for
			// entries 0 to 6.
			graphics.drawImage(logoImage, GameAssets.screenWidth / 2, GameAssets.screenHeight / 2,
					GameAssets.imageAnchor);
			graphics.setFont(GameAssets.smallFont);
			graphics.drawImage(GameAssets.menuBackImage, GameAssets.screenWidth / 2,
					(GameAssets.screenHeight - 320) / 2 + 256, GameAssets.imageAnchor);
			graphics.drawImage(GameAssets.menuImages[counter], GameAssets.screenWidth / 2,
					(GameAssets.screenHeight - 320) / 2 + 256, GameAssets.imageAnchor);
			// 左右箭头的抖动
			if (frameCount % 3 == 0) {
				// On every third frame the arrows are drawn 1 pixel farther out and the break
				// skips the normal positions. This gives a 2-pixel jitter, and the border is still
				// drawn after the switch.
				graphics.drawImage(GameAssets.menuLeftImage, GameAssets.screenWidth / 2
						- GameAssets.menuBackImage.getWidth() / 2 + 7 - 1,
						(GameAssets.screenHeight - 320) / 2 + 256, GameAssets.imageAnchor);
				graphics.drawImage(GameAssets.menuRightImage, GameAssets.screenWidth / 2
						+ GameAssets.menuBackImage.getWidth() / 2 - 7 + 1,
						(GameAssets.screenHeight - 320) / 2 + 256, GameAssets.imageAnchor);
				break;
			}
			graphics.drawImage(GameAssets.menuLeftImage, GameAssets.screenWidth / 2
					- GameAssets.menuBackImage.getWidth() / 2 + 7 + 1,
					(GameAssets.screenHeight - 320) / 2 + 256, GameAssets.imageAnchor);
			graphics.drawImage(GameAssets.menuRightImage, GameAssets.screenWidth / 2
					+ GameAssets.menuBackImage.getWidth() / 2 - 7 - 1,
					(GameAssets.screenHeight - 320) / 2 + 256, GameAssets.imageAnchor);
			break;

		case 7:
			// The world stays visible behind the in-game menu.
			world.render(graphics);
			drawMainMenu(graphics);
			break;

		case 8:
			drawSoundPrompt(graphics);
			break;

		case 9:
			drawHelp(graphics);
			break;

		case 10:
			drawCredits(graphics);
			break;

		// 主角死亡
		case 12: {
			// The death screen reapplies fadeLevel 0 and inputLocked on each paint.
			GameAssets.fadeLevel = 0;
			GameAssets.inputLocked = true;

			String deathText = "英雄死亡，游戏结束!";

			fillScreen(graphics, 0);
			graphics.setColor(255, 255, 255);
			graphics.setFont(GameAssets.smallFont);
			// Typewriter text: counter gains one character every eighth frame, from 0 up to the
			// full 10 characters. On reaching 11 it wraps to 0, so the message types out again in
			// a loop.
			graphics.drawString(deathText.substring(0, counter), GameAssets.screenWidth / 2,
					GameAssets.screenHeight / 3, GameAssets.anchorBaselineCenter);
			graphics.drawString("返回菜单",
					(GameAssets.screenWidth - 240) / 2 + 5, (GameAssets.screenHeight - 320) / 2
							+ 320 - 5, GameAssets.anchorBottomLeft);
			if (frameCount % 8 == 0) {
				counter++;
				if (counter > deathText.length()) {
					counter = 0;
				}
			}
			break;
		}

		// 场景切入
		case 14:
			// counter is advanced by updateStory. Frames 0..21 show the loading bar, 22..25 stay
			// black, and from 26 the world is drawn.
			if (counter > 25) {
				world.render(graphics);
			}
			if (counter <= 21) {
				graphics.setColor(0);
				graphics.fillRect(0, 0, GameAssets.screenWidth, GameAssets.screenHeight);
				graphics.setColor(255, 255, 255);
				graphics.setFont(GameAssets.smallFont);
				graphics.drawImage(GameAssets.loadBackImage, GameAssets.screenWidth / 2,
						GameAssets.screenHeight / 2, GameAssets.imageAnchor);
				graphics.drawImage(GameAssets.loadStrImage, GameAssets.screenWidth / 2,
						GameAssets.screenHeight / 2, GameAssets.imageAnchor);
				graphics.drawImage(GameAssets.loadDownImage, GameAssets.screenWidth / 2,
						GameAssets.screenHeight / 2 + GameAssets.loadBackImage.getHeight(),
						GameAssets.imageAnchor);
				graphics.setClip(0, 0, counter * GameAssets.screenWidth / 21,
						GameAssets.screenHeight);
				graphics.drawImage(GameAssets.loadUpImage, GameAssets.screenWidth / 2,
						GameAssets.screenHeight / 2 + GameAssets.loadBackImage.getHeight(),
						GameAssets.imageAnchor);
				break;
			}
			// At counter 26 each of the four quadrant masks sweeps 81°. Each frame the sweep
			// shrinks by 9°, down to 9° at counter 34, so the scene opens out before gameplay
			// starts at 35.
			if (counter > 25 && counter < 35) {
				for (int i = 0; i < 4; i++) {
					GraphicsUtil.drawArcMask(GameAssets.screenWidth / 2 - 250, GameAssets.screenHeight
							/ 2 + 250, 500, 500, i * 90, (35 - counter) * 9, true,
							0, graphics);
				}
			}
			break;

		// 场景切出
		case 15:
			// The reverse of scene entry. Counter 0..9 grows each quadrant's mask from 9° to 90°,
			// and from 10 the screen is filled with a solid color.
			world.render(graphics);
			if (counter < 10) {
				for (int i = 0; i < 4; i++) {
					GraphicsUtil.drawArcMask(GameAssets.screenWidth / 2 - 250, GameAssets.screenHeight
							/ 2 + 250, 500, 500, i * 90, (counter + 1) * 9, true,
							0, graphics);
				}
				break;
			}
			fillScreen(graphics, 0x100000);
			break;

		case 17:
			world.render(graphics);
			drawStatus(graphics);
			break;

		case 18:
			world.render(graphics);
			drawInventory(graphics);
			break;

		case 19:
			world.render(graphics);
			drawQuest(graphics);
			break;

		case 20:
			world.render(graphics);
			drawSkills(graphics);
			break;

		case 21:
			drawSoundPrompt(graphics);
			break;

		// 买卖选择
		case 22:
			// Three rows for buy, sell and leave. The highlight is offset by counter rows.
			GraphicsUtil.drawPanel((GameAssets.screenWidth - 80) / 2, GameAssets.screenHeight / 2
					- GameAssets.smallFontHeight - 1, 80, GameAssets.smallFontHeight * 3 + 1, graphics);
			graphics.setColor(0xD6AF64);
			graphics.fillRect((GameAssets.screenWidth - 80) / 2 + 2, GameAssets.screenHeight / 2
					- GameAssets.smallFontHeight + 1 + counter * GameAssets.smallFontHeight, 78,
					GameAssets.smallFontHeight - 2);
			graphics.setColor(0xCB6C58);
			graphics.setFont(GameAssets.smallFont);
			graphics.drawString("买", GameAssets.screenWidth / 2, GameAssets.screenHeight / 2
					- GameAssets.smallFontHeight + 1, GameAssets.anchorTopCenter);
			graphics.drawString("卖", GameAssets.screenWidth / 2, GameAssets.screenHeight / 2,
					GameAssets.anchorTopCenter);
			graphics.drawString("离开", GameAssets.screenWidth / 2, GameAssets.screenHeight / 2
					+ GameAssets.smallFontHeight, GameAssets.anchorTopCenter);
			break;

		// 商店交易界面
		case 23: {
			// Trade-screen layout is relative to a centered 240x320 area at ((width-240)/2,
			// (height-320)/2).
			graphics.setClip(0, 0, GameAssets.screenWidth, GameAssets.screenHeight);
			graphics.drawImage(GameAssets.moneyImage, (GameAssets.screenWidth - 240) / 2 + 1,
					(GameAssets.screenHeight - 320) / 2 + 54 - GameAssets.moneyImage.getHeight() + 4,
					GameAssets.anchorTopLeft);
			// The assignment inside the call updates lastGold, so the image is rebuilt only once
			// per change in gold.
			if (lastGold != PlayerData.gold) {
				goldImage = GraphicsUtil.buildNumberImage(
						lastGold = PlayerData.gold, "NumRed", 8, 11);
			}
			graphics.drawImage(goldImage, GameAssets.screenWidth / 2, (GameAssets.screenHeight - 320) / 2 + 60
					- GameAssets.moneyImage.getHeight() + 2, GameAssets.anchorTopLeft);

			// 限制物品列表边框显示的区域
			graphics.setClip((GameAssets.screenWidth - 240) / 2, (GameAssets.screenHeight - 320)
					/ 2 + 59, 240, 300);
			// The frame pieces are drawn inside a clip that starts 59 pixels below the area top.
			graphics.drawImage(GameAssets.propertyFrame, (GameAssets.screenWidth - 240) / 2 + 1,
					(GameAssets.screenHeight - 320) / 2 + GameAssets.screenHeight / 8 - 5,
					GameAssets.anchorTopLeft);
			graphics.drawImage(GameAssets.propertyFrameEnd, (GameAssets.screenWidth - 240) / 2 + 1,
					(GameAssets.screenHeight - 320) / 2 + 260, GameAssets.anchorTopLeft);
			graphics.drawImage(GameAssets.propertyFrameClip, (GameAssets.screenWidth - 240) / 2 + 1,
					(GameAssets.screenHeight - 320) / 2 + 190, GameAssets.anchorTopLeft);

			graphics.setClip(0, 0, GameAssets.screenWidth, GameAssets.screenHeight);
			graphics.setColor(255, 255, 255);
			graphics.setFont(GameAssets.smallFont);
			//画取消按钮
			graphics.drawImage(GameAssets.cancelImage, (GameAssets.screenWidth - 240) / 2
					+ 240, (GameAssets.screenHeight - 320) / 2 + 320, GameAssets.anchorBottomRight);
			//画确定按钮
			graphics.drawImage(GameAssets.okImage, (GameAssets.screenWidth - 240) / 2,
					(GameAssets.screenHeight - 320) / 2 + 320,
					GameAssets.anchorBottomLeft);

			// The highlight bar follows listY, so it scrolls together with the rows.
			graphics.setColor(0xD6AF64);
			// 绘制选中条
			graphics.fillRect((GameAssets.screenWidth - 240) / 2 + 10, (GameAssets.screenHeight - 320) / 2
					+ listY + counter * GameAssets.smallFontHeight + 10, 220, GameAssets.smallFontHeight);

			// Rows are clipped to visibleItems rows starting at listStartY. Rows scrolled above or
			// below are hidden.
			graphics.setClip((GameAssets.screenWidth - 240) / 2 + 10, (GameAssets.screenHeight - 320) / 2
					+ listStartY + 10, 230, visibleItems * GameAssets.smallFontHeight);
			graphics.setColor(255, 255, 255);
			// Buy mode lists shop items with their full price. Sell mode lists inventory items.
			if (shopMode == 0) {
				if (world.shopItems.length <= 0) {
					graphics.drawString("没有任何物品",
							(GameAssets.screenWidth - 240) / 2 + 10, (GameAssets.screenHeight - 320)
									/ 2 + listStartY + 10, GameAssets.anchorTopLeft);
				} else {
					// 绘制物品列表
					graphics.setColor(0xCB6C58);
					for (int i = 0; i < world.shopItems.length; i++) {
						graphics.drawString(world.itemTable[world.shopItems[i]].name,
								(GameAssets.screenWidth - 240) / 2 + 10,
								(GameAssets.screenHeight - 320) / 2 + listY + i
										* GameAssets.smallFontHeight + 10, GameAssets.anchorTopLeft);
						// 显示物品对应的价格
						graphics.drawString(
								"" + world.itemTable[world.shopItems[i]].price,
								(GameAssets.screenWidth - 240) / 2 + 240 - 55,
								(GameAssets.screenHeight - 320) / 2 + listY + i
										* GameAssets.smallFontHeight + 10, GameAssets.anchorTopLeft);
					}
				}
			} else if (PlayerData.inventory.size() <= 0) {
				graphics.drawString("没有任何物品",
						(GameAssets.screenWidth - 240) / 2 + 10, (GameAssets.screenHeight - 320)
								/ 2 + listStartY + 10, GameAssets.anchorTopLeft);
			} else {
				// 绘制背包物品列表
				for (int i = 0; i < PlayerData.inventory.size(); i++) {
					// Each row shows the name, "×" with the count, and the unit sell price as
					// price / 2. For example, a price of 25 shows 12.
					InventoryItem item = (InventoryItem) PlayerData.inventory.elementAt(i);
					graphics.setColor(0xCB6C58);
					graphics.drawString(item.name, (GameAssets.screenWidth - 240) / 2 + 10,
							(GameAssets.screenHeight - 320) / 2 + listY + i
									* GameAssets.smallFontHeight + 10, GameAssets.anchorTopLeft);
					// 显示数量
					graphics.drawString("×" + item.count, (GameAssets.screenWidth - 240) / 2
							+ GameAssets.smallFont.stringWidth(item.name)
									+ 15, (GameAssets.screenHeight - 320)
							/ 2 + listY + i * GameAssets.smallFontHeight + 10,
							GameAssets.anchorTopLeft);
					// 显示卖出价格
					graphics.drawString("" + item.price / 2, (GameAssets.screenWidth - 240)
							/ 2 + 240 - 50, (GameAssets.screenHeight - 320) / 2 + listY + i
							* GameAssets.smallFontHeight + 10, GameAssets.anchorTopLeft);
				}
			}
			graphics.setClip(0, 0, GameAssets.screenWidth, GameAssets.screenHeight);

			// 选中物品的描述
			if (shopMode == 0) {
				// The description area wraps the highlighted item's text to 220 pixels.
				if (world.shopItems.length > 0) {
					wrappedLines = GraphicsUtil.wrapText(
							world.itemTable[world.shopItems[counter]].description,
							220, GameAssets.smallFont);
				}
			} else if (PlayerData.inventory.size() > 0) {
				InventoryItem currentItem = (InventoryItem) PlayerData.inventory
						.elementAt(counter);
				wrappedLines = GraphicsUtil.wrapText(currentItem.description,
						220, GameAssets.smallFont);
			}

			graphics.setColor(0xCB6C58);
			if (wrappedLines != null) {
				for (int i = 0; i < wrappedLines.length; i++) {
					graphics.drawString(
							wrappedLines[i],
							(GameAssets.screenWidth - 240) / 2 + 2,
							(GameAssets.screenHeight << 1) / 3 + i
									* GameAssets.smallFontHeight - GameAssets.smallFontHeight + 4,
							GameAssets.anchorTopLeft);
				}
			}
			// 买/卖的数量提示框
			if (world.tradeStep > 0) {
				// The quantity box is shown while tradeStep is above 0, that is, after the first
				// confirm press.
				graphics.setClip(0, 0, GameAssets.screenWidth, GameAssets.screenHeight);
				graphics.setColor(0xCB6C58);
				graphics.drawImage(GameAssets.littleTipImage, GameAssets.screenWidth / 2,
						(GameAssets.screenHeight - 80) / 2, GameAssets.anchorTopCenter);
				graphics.drawString(shopAction, GameAssets.screenWidth / 2,
						(GameAssets.screenHeight - 80) / 2 + 2, GameAssets.anchorTopCenter);
				graphics.setClip(GameAssets.screenWidth / 2 - GameAssets.littleTipImage.getWidth() / 2,
						(GameAssets.screenHeight - 80) / 2, GameAssets.littleTipImage.getWidth(),
						GameAssets.littleTipImage.getHeight());
				graphics.drawImage(GameAssets.propertyFrameClip, 10, (GameAssets.screenHeight - 80) / 2
						+ 2 + GameAssets.bigFontHeight / 2, GameAssets.anchorTopLeft);
				// The sell layout is picked by the action text, which state 22 set together with
				// shopMode.
				if (!shopAction.equals("出售")) {
					graphics.drawString(world.itemTable[world.shopItems[counter]].name,
							GameAssets.screenWidth / 2, (GameAssets.screenHeight - 80) / 2 + 20,
							GameAssets.anchorTopCenter);
					// priceFactor is 2 when buying, so this shows the full price, for example 3 ×
					// 30 × 2 / 2 = 90. The sell branch below shows half.
					graphics.drawString(world.tradeQuantity * world.itemTable[world.shopItems[counter]].price
							* priceFactor / 2 + "", GameAssets.screenWidth / 2,
							(GameAssets.screenHeight - 80) / 2 + 40, GameAssets.anchorTopCenter);
					graphics.drawString(world.tradeQuantity + "", GameAssets.screenWidth / 2,
							(GameAssets.screenHeight - 80) / 2 + 60, GameAssets.anchorTopCenter);
				} else {
					InventoryItem sellItem = (InventoryItem) PlayerData.inventory.elementAt(counter);
					graphics.drawString(sellItem.name, GameAssets.screenWidth / 2,
							(GameAssets.screenHeight - 80) / 2 + 20, GameAssets.anchorTopCenter);
					// The sell total divides the whole product, not the unit price. For example,
					// 25 × 3 / 2 shows 37, which matches what useItem pays.
					graphics.drawString(sellItem.price * world.tradeQuantity / 2 + "",
							GameAssets.screenWidth / 2, (GameAssets.screenHeight - 80) / 2 + 40,
							GameAssets.anchorTopCenter);
					graphics.drawString(world.tradeQuantity + "", GameAssets.screenWidth / 2,
							(GameAssets.screenHeight - 80) / 2 + 60, GameAssets.anchorTopCenter);
				}
				// 左右箭头的抖动
				int shake = 0;
				// On every seventh frame both arrows shift 3 pixels outward.
				if (frameCount % 7 == 0) {
					shake = 3;
				}
				// The arrow image holds both arrows side by side. Each draw is clipped to half its
				// width, so only the left or right arrow shows.
				graphics.setClip(GameAssets.screenWidth / 2 - GameAssets.littleTipImage.getWidth() / 4 - shake,
						0, GameAssets.leftOrRightImage.getWidth() / 2, GameAssets.screenHeight);
				graphics.drawImage(GameAssets.leftOrRightImage, GameAssets.screenWidth / 2
						- GameAssets.littleTipImage.getWidth() / 4 - shake, (GameAssets.screenHeight - 80) / 2
						+ GameAssets.littleTipImage.getHeight() - 5, GameAssets.anchorBottomLeft);
				graphics.setClip(GameAssets.screenWidth / 2 + GameAssets.littleTipImage.getWidth() / 4
						- GameAssets.leftOrRightImage.getWidth() / 2 + shake, 0,
						GameAssets.leftOrRightImage.getWidth() / 2, GameAssets.screenHeight);
				graphics.drawImage(GameAssets.leftOrRightImage, GameAssets.screenWidth / 2
						+ GameAssets.littleTipImage.getWidth() / 4 + shake, (GameAssets.screenHeight - 80) / 2
						+ GameAssets.littleTipImage.getHeight() - 5, GameAssets.anchorBottomRight);
			}

			// Shown for one second after a failed purchase. lastFailTime starts at 0, so nothing
			// appears before the first failure.
			if (System.currentTimeMillis() - lastFailTime <= 1000L) {
				// 提示角色金钱不足
				GraphicsUtil.drawPanel(GameAssets.screenWidth / 2 - 60, GameAssets.screenHeight / 2 - 30,
						120, 60, graphics);
				graphics.setFont(GameAssets.smallFont);
				GraphicsUtil.drawTextCentered("银两不足", GameAssets.screenWidth / 2,
						GameAssets.screenHeight / 2 - GameAssets.smallFontHeight / 2,
						GameAssets.anchorTopCenter, 0xFFFFFF, graphics);
			}
			break;
		}

		case 24:
			world.render(graphics);
			break;

		// 带边框的系统菜单
		case 25:
			// The framed system menu draws the property frame around the same menu as state 7.
			world.render(graphics);
			graphics.drawImage(GameAssets.propertyFrame, GameAssets.screenWidth / 2, GameAssets.screenHeight
					/ 2, GameAssets.imageAnchor);
			graphics.drawImage(GameAssets.propertyFrameEnd, GameAssets.screenWidth / 2, GameAssets.screenHeight
					/ 2 + GameAssets.propertyFrame.getHeight() / 2
					- GameAssets.propertyFrameEnd.getHeight() / 2, GameAssets.imageAnchor);
			graphics.drawImage(GameAssets.propertyFrameChoice, GameAssets.screenWidth
					/ 2 + (GameAssets.propertyFrameChoice.getWidth() << 1) - 6,
					GameAssets.screenHeight / 2 - GameAssets.propertyFrame.getHeight() / 2
							+ GameAssets.propertyFrameChoice.getHeight() / 2, GameAssets.imageAnchor);
			graphics.drawImage(GameAssets.propertyFrameWord,
					GameAssets.screenWidth / 2, GameAssets.screenHeight / 2
							- GameAssets.propertyFrame.getHeight() / 2
							+ GameAssets.propertyFrameWord.getHeight() / 2,
					GameAssets.imageAnchor);
			graphics.setFont(GameAssets.smallFont);
			// 菜单
			drawMainMenu(graphics);
			break;

		case 26:
			drawConfirm(graphics);
			break;

		case 27:
			// Shows the hand image and either the network-exit question (when prevState is 6) or
			// the games-channel lines, with soft-key labels at the bottom.
			fillScreen(graphics, 0);
			graphics.drawImage(handImage, GameAssets.screenWidth / 2, GameAssets.screenHeight / 2,
					GameAssets.imageAnchor);
			graphics.setFont(GameAssets.smallFont);
			graphics.setColor(255, 255, 255);
			if (prevState == 6) {
				graphics.drawString("联网并退出游戏是否继续?", GameAssets.screenWidth / 2,
						GameAssets.screenHeight / 2, GameAssets.anchorBaselineCenter);
			} else {
				graphics.drawString("更多精彩游戏", GameAssets.screenWidth / 2, GameAssets.screenHeight / 2
						- GameAssets.smallFont.getHeight(), GameAssets.anchorBaselineCenter);
				graphics.drawString("尽在游戏频道", GameAssets.screenWidth / 2, GameAssets.screenHeight / 2,
						GameAssets.anchorBaselineCenter);
				graphics.drawString("wap.games.example", GameAssets.screenWidth / 2, GameAssets.screenHeight / 2
						+ GameAssets.smallFont.getHeight(), GameAssets.anchorBaselineCenter);
			}
			graphics.drawString("确认", (GameAssets.screenWidth - 240) / 2 + 5, (GameAssets.screenHeight - 320) / 2
					+ 320 - 5, GameAssets.anchorBaselineLeft);
			graphics.drawString("退出", (GameAssets.screenWidth - 240) / 2 + 240 - 5,
					(GameAssets.screenHeight - 320) / 2 + 320 - 5, GameAssets.anchorBaselineRight);
			break;

		case 28:
			drawConfirm(graphics);
			break;
		default:
			break;
		}

		// 绘制四边边框
		graphics.setClip(0, 0, GameAssets.screenWidth, GameAssets.screenHeight);
		// After every screen, the clip is reset and the frame is drawn around the centered 240x320
		// area. The strip below that area is filled black.
		graphics.setColor(0);
		graphics.fillRect(0, (GameAssets.screenHeight - 320) / 2 + 320, GameAssets.screenWidth,
				(GameAssets.screenHeight - 320) / 2);
		graphics.drawImage(GameAssets.frameLeftImage, (GameAssets.screenWidth - 240) / 2,
				(GameAssets.screenHeight - 320) / 2 - GameAssets.frameTopImage.getHeight(),
				GameAssets.anchorTopRight);
		// Anchor 0 is treated as TOP|LEFT by MIDP Graphics.
		graphics.drawImage(GameAssets.frameRightImage, (GameAssets.screenWidth - 240) / 2
				+ 240, (GameAssets.screenHeight - 320) / 2
				- GameAssets.frameTopImage.getHeight(), 0);
		graphics.drawImage(GameAssets.frameTopImage,
				(GameAssets.screenWidth - 240) / 2, (GameAssets.screenHeight - 320) / 2,
				GameAssets.anchorBottomLeft);
		graphics.drawImage(GameAssets.frameBottomImage,
				(GameAssets.screenWidth - 240) / 2, (GameAssets.screenHeight - 320) / 2 + 320,
				0);

	} // end paint

	/**
	 * 更新场景事件，并在第21帧选择背景音乐、第35帧进入游戏
	 */
	private void updateStory() {
		// Event errors are printed and swallowed, so the story timer keeps advancing even when a
		// scene event fails.
		try {
			world.handleEvent(counter);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		// Frame 21 picks the music track. The lists are checked in this order and the first match
		// wins: track0Maps → track 0, track1Maps → 1, track2Maps → 2, track3Maps → 3, anything else → 4.
		if (counter == 21) {
			// Example: mapId "71" is in track0Maps and plays track 0. mapId "30" is not in the
			// first two lists, is found in track2Maps, and plays track 2.
			if (isCurrentMapIn(track0Maps)) {
				soundManager.play(0, -1);
			} else if (isCurrentMapIn(track1Maps)) {
				soundManager.play(1, -1);
			} else if (isCurrentMapIn(track2Maps)) {
				soundManager.play(2, -1);
			} else if (isCurrentMapIn(track3Maps)) {
				soundManager.play(3, -1);
			} else {
				soundManager.play(4, -1);
			}
		} else if (counter >= 35) {

			// 进入这些地图时自动保存
			if (isCurrentMapIn(autoSaveMaps)) {
				// On entry to these maps the game is saved at frame 35 and a save message is
				// shown.
				world.saveGame();
				world.messageText = "系统:保存成功";
				world.messageVisible = true;
			}

			// Returning here skips the increment; setState has already zeroed counter.
			setState((byte) 24);
			return;
		}
		// One step per run frame, so frame 21 comes about 21 frames after entry.
		counter++;
	}

	// 当前地图编号是否在列表中
	private static boolean isCurrentMapIn(int[] mapIds) {
		// Compares as strings, so mapId must be the plain decimal form. For example, "31" matches
		// 31.
		for (int i = 0; i < mapIds.length; i++) {
			if (GameWorld.mapId.equals("" + mapIds[i])) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 填充屏幕
	 * 
	 * @param color
	 *            颜色
	 */
	private static void fillScreen(Graphics graphics, int color) {
		// The clip is reset first because earlier draws in the same paint often narrow it.
		graphics.setColor(color);
		graphics.setClip(0, 0, GameAssets.screenWidth, GameAssets.screenHeight);
		graphics.fillRect(0, 0, GameAssets.screenWidth, GameAssets.screenHeight);
	}

	private void drawSoundPrompt(Graphics graphics) {
		// background
		fillScreen(graphics, 0);
		// The splash images are shown behind the question only when the prompt follows the logo
		// screen (prevState 0) and both images are still loaded.
		if (handImage != null && prevState == 0
				&& splashImage != null) {
			graphics.drawImage(handImage, GameAssets.screenWidth / 2,
					GameAssets.screenHeight / 2, GameAssets.imageAnchor);
			graphics.drawImage(splashImage, GameAssets.screenWidth / 2,
					GameAssets.screenHeight / 2, GameAssets.imageAnchor);
		}

		graphics.setFont(GameAssets.smallFont);
		graphics.setColor(255, 255, 255);
		graphics.drawString("是否开启声音？", GameAssets.screenWidth / 2, (GameAssets.screenHeight - 320) / 2
				+ 270, GameAssets.anchorBaselineCenter);
		// bottom
		graphics.drawString("是", (GameAssets.screenWidth - 240) / 2 + 5,
				(GameAssets.screenHeight - 320) / 2 + 320 - 5, GameAssets.anchorBaselineLeft);
		graphics.drawString("否", (GameAssets.screenWidth - 240) / 2 + 240 - 5,
				(GameAssets.screenHeight - 320) / 2 + 320 - 5, GameAssets.anchorBaselineRight);
	}

	private void drawConfirm(Graphics g) {
		String promptText = "确认退出";
		// The wording follows the opener. From the system menus (7, 25) it asks about returning to
		// the main menu; otherwise it confirms exit.
		if (prevState == 7 || prevState == 25) {
			promptText = "是否返回主菜单";
		}

		// background
		fillScreen(g, 0);
		g.setFont(GameAssets.smallFont);
		g.setColor(255, 255, 255);
		g.drawString(promptText, GameAssets.screenWidth / 2, GameAssets.screenHeight / 2,
				GameAssets.anchorBaselineCenter);
		// bottom
		g.drawString("是", (GameAssets.screenWidth - 240) / 2 + 5,
				(GameAssets.screenHeight - 320) / 2 + 320 - 5, GameAssets.anchorBaselineLeft);
		g.drawString("否", (GameAssets.screenWidth - 240) / 2 + 240 - 5,
				(GameAssets.screenHeight - 320) / 2 + 320 - 5, GameAssets.anchorBaselineRight);
	}

	/**
	 * 更新帧序号（5-7循环）
	 */
	private static int cycleFrame(int frameCounter) {
		// Cycles 5, 6, 7, 5, ..., so the state-1 frames stay within splashFrames[5..7].
		frameCounter++;
		if (frameCounter > 7) {
			frameCounter = 5;
		}
		return frameCounter;
	}

	private void drawHelp(Graphics g) {
		// 背景图片
		fillScreen(g, 0);
		g.drawImage(GameAssets.backgroundImage, GameAssets.screenWidth / 2,
				GameAssets.screenHeight / 2, GameAssets.imageAnchor);
		// 每页显示6行，计算出总页数
		helpPageCount = (helpTexts.length - 1) / 6 + 1;
		// Brings counter into range with modulo. For example, with 3 pages counter 3 becomes 0 and
		// counter -1 becomes 2.
		if (counter >= helpPageCount || counter < 0) {
			counter = (counter + helpPageCount) % helpPageCount;
		}
		int current = counter * 6;
		// 绘制标题
		g.setFont(GameAssets.smallFont);
		GraphicsUtil.drawTextCentered("游戏帮助", (GameAssets.screenWidth >>> 1) + 1,
				(GameAssets.screenHeight - 320) / 2 + 10 + 86, GameAssets.anchorTopCenter,
				0xFFFFFF, g);
		for (int i = 0; i < 6 && current + i < helpTexts.length; i++) {
			GraphicsUtil.drawTextCentered(helpTexts[current + i],
					GameAssets.screenWidth >>> 1, (GameAssets.screenHeight - 320) / 2 + 35 + i
							* 20 + 86, GameAssets.anchorTopCenter, 0xFFFFFF, g);
		}

		// 绘制翻页提示
		g.setColor(255, 255, 255);
		// Both hints share one x, with right and left anchors, so the previous hint sits left of
		// center and the next hint right of it.
		if (counter != 0) {
			g.drawString("上一页<<", (GameAssets.screenWidth >>> 1) - 1,
					(GameAssets.screenHeight - 320) / 2 + 120 + 156, GameAssets.anchorTopRight);
		}
		if (counter != helpPageCount - 1) {
			g.drawString(">>下一页", (GameAssets.screenWidth >>> 1) - 1,
					(GameAssets.screenHeight - 320) / 2 + 120 + 156, GameAssets.anchorTopLeft);
		}
	}

	private void drawCredits(Graphics g) {
		// 展示开发商信息，滚动字幕
		g.drawImage(GameAssets.backgroundImage, GameAssets.screenWidth / 2,
				GameAssets.screenHeight / 2, GameAssets.imageAnchor);
		g.setColor(0x000000);
		g.setFont(GameAssets.smallFont);
		counter++;
		if (counter <= creditLines.length * GameAssets.smallFontHeight + GameAssets.screenHeight) {
			for (int i = 0; i < creditLines.length; i++) {
				GraphicsUtil.drawTextCentered(creditLines[i], GameAssets.screenWidth / 2,
						(GameAssets.screenHeight - 320) / 2 + 320 - counter
								+ GameAssets.smallFontHeight * i, GameAssets.anchorTopCenter,
						0xFFFFFF, g);
			}
		} else {
			setState((byte) 6);
		}
	}

	// 0：继续，1：设置，2：帮助，3：保存，4：提取记忆，5：返回主菜单
	private static void drawMainMenu(Graphics g) {
		// Static, so it reads the shared counter as the highlighted entry. Row k has its baseline
		// at center + (k - 2) font heights, and the highlight top is 3 font heights above center
		// plus 2 plus counter rows.
		GraphicsUtil.drawPanel((GameAssets.screenWidth - 120) / 2, GameAssets.screenHeight / 2
				- GameAssets.smallFontHeight * 3, 120, GameAssets.smallFontHeight * 6 + 5, g);
		g.setColor(0xD6AF64);
		g.fillRect((GameAssets.screenWidth - 120) / 2 + 2, GameAssets.screenHeight / 2
				- GameAssets.smallFontHeight * 3 + 2 + counter * GameAssets.smallFontHeight, 118,
				GameAssets.smallFontHeight);
		g.setFont(GameAssets.smallFont);
		g.setColor(0xCB6C58);
		g.drawString("继续", GameAssets.screenWidth / 2, GameAssets.screenHeight / 2
				- (GameAssets.smallFontHeight << 1), GameAssets.anchorBaselineCenter);

		g.drawString("设置", GameAssets.screenWidth / 2, GameAssets.screenHeight / 2
				- GameAssets.smallFontHeight, GameAssets.anchorBaselineCenter);

		g.drawString("帮助", GameAssets.screenWidth / 2, GameAssets.screenHeight / 2,
				GameAssets.anchorBaselineCenter);

		g.drawString("保存", GameAssets.screenWidth / 2, GameAssets.screenHeight / 2
				+ GameAssets.smallFontHeight, GameAssets.anchorBaselineCenter);

		g.drawString("提取记忆", GameAssets.screenWidth / 2, GameAssets.screenHeight / 2
				+ (GameAssets.smallFontHeight << 1), GameAssets.anchorBaselineCenter);

		g.drawString("返回主菜单", GameAssets.screenWidth / 2, GameAssets.screenHeight / 2
				+ GameAssets.smallFontHeight * 3, GameAssets.anchorBaselineCenter);

	}

	// 装备界面
	private void drawStatus(Graphics graphics) {
		// 绘制边框
		graphics.drawImage(GameAssets.propertyFrame, GameAssets.screenWidth / 2,
				GameAssets.screenHeight / 2, GameAssets.imageAnchor);
		graphics.drawImage(GameAssets.propertyFrameClip, GameAssets.screenWidth / 2,
				GameAssets.screenHeight / 2 - 25, GameAssets.imageAnchor);
		graphics.drawImage(GameAssets.propertyFrameClip, GameAssets.screenWidth / 2,
				GameAssets.screenHeight / 2 + 60, GameAssets.imageAnchor);
		graphics.drawImage(GameAssets.propertyFrameEnd, GameAssets.screenWidth / 2,
				GameAssets.screenHeight / 2 + GameAssets.propertyFrame.getHeight() / 2
						- GameAssets.propertyFrameEnd.getHeight() / 2, GameAssets.imageAnchor);
		graphics.drawImage(GameAssets.propertyFrameChoice, GameAssets.screenWidth / 2
				- (GameAssets.propertyFrameChoice.getWidth() << 1) + 5, GameAssets.screenHeight / 2
				- GameAssets.propertyFrame.getHeight() / 2 + GameAssets.propertyFrameChoice.getHeight() / 2,
				GameAssets.imageAnchor);
		graphics.drawImage(GameAssets.propertyFrameWord, GameAssets.screenWidth / 2,
				GameAssets.screenHeight / 2 - GameAssets.propertyFrame.getHeight() / 2
						+ GameAssets.propertyFrameWord.getHeight() / 2, GameAssets.imageAnchor);
		graphics.setFont(GameAssets.smallFont);
		// Resets listTop and scrollY on each paint. drawInventory then shifts scrollY by the
		// difference to its own listTop.
		listTop = GameAssets.screenHeight / 8 + GameAssets.smallFontHeight + 2;
		scrollY = listTop;
		graphics.setColor(0x95612A);
		// Slot centers relative to the screen center, for three slots: two in a column and one to
		// their left between them.
		int[][] position = {
				{ GameAssets.screenWidth / 2 + 60, GameAssets.screenHeight / 2 - 80 },
				{ GameAssets.screenWidth / 2 + 60, GameAssets.screenHeight / 2 - 45 },
				{ GameAssets.screenWidth / 2 + 25, GameAssets.screenHeight / 2 - 63 },
		};
		for (int i = 0; i < buttonPositions.length; i++) {
			graphics.drawImage(GameAssets.equipImages[i], position[i][0],
					position[i][1], GameAssets.imageAnchor);
			graphics.drawRect(position[i][0] - 1
					- GameAssets.equipImages[i].getWidth() / 2,
					position[i][1] - 1 - GameAssets.equipImages[i].getHeight()
							/ 2, GameAssets.equipImages[i].getWidth(),
					GameAssets.equipImages[i].getHeight());
		}
		// 闪烁的选中框
		if (frameCount % 8 == 0) {
			// On every eighth frame, a black box 2 pixels larger marks the selected slot. Its size
			// comes from the first slot image.
			graphics.setColor(0x000000);
			graphics.drawRect(position[counter][0] - 2
					- GameAssets.equipImages[0].getWidth() / 2, position[counter][1]
					- 2 - GameAssets.equipImages[0].getHeight() / 2,
					GameAssets.equipImages[0].getWidth() + 2,
					GameAssets.equipImages[0].getHeight() + 2);
		}

		textY = GameAssets.screenHeight / 2 + 15;

		graphics.setColor(0);
		// Attack, armor and maximum hp and mp add the equipment bonuses computed on entry to
		// level-indexed base values.
		graphics.drawString("等级:" + PlayerData.level,
				(GameAssets.screenWidth - 240) / 2 + 5, textY - 30, GameAssets.anchorTopLeft);
		graphics.drawString("经验:" + PlayerData.exp + "/"
				+ PlayerData.expNeeded[PlayerData.level], (GameAssets.screenWidth - 240) / 2 + 5,
				textY - 30 + GameAssets.smallFontHeight, GameAssets.anchorTopLeft);
		graphics.drawString(
				"攻击:" + (PlayerData.attack[PlayerData.level] + bonusAttack),
				(GameAssets.screenWidth - 240) / 2 + 5, textY - 30
						+ (GameAssets.smallFontHeight << 1), GameAssets.anchorTopLeft);
		graphics.drawString(
				"护甲:" + (PlayerData.defense[PlayerData.level] + bonusArmor),
				(GameAssets.screenWidth - 240) / 2 + 120, textY - 30, GameAssets.anchorTopLeft);
		graphics.drawString(
				"生命:" + PlayerData.hp + "/"
						+ (PlayerData.maxHp[PlayerData.level] + bonusHp),
				(GameAssets.screenWidth - 240) / 2 + 120, textY - 30 + GameAssets.smallFontHeight,
				GameAssets.anchorTopLeft);
		graphics.drawString(
				"魔法:" + PlayerData.mp + "/"
						+ (PlayerData.maxMp[PlayerData.level] + bonusMp),
				(GameAssets.screenWidth - 240) / 2 + 120, textY - 30
						+ (GameAssets.smallFontHeight << 1), GameAssets.anchorTopLeft);
		// The selected slot's item name and bonuses are wrapped to 215 pixels below the stats.
		wrappedLines = GraphicsUtil.wrapText(PlayerData.equipped[counter].name
				+ ":" + "攻击" + PlayerData.equipped[counter].attackBonus
				+ "；护甲+" + PlayerData.equipped[counter].armorBonus + "；HP+"
						+ PlayerData.equipped[counter].hpBonus
						+ "；MP+" + PlayerData.equipped[counter].mpBonus, 215,
				GameAssets.smallFont);
		graphics.setColor(0xCB6C58);
		for (int i = 0; i < wrappedLines.length; i++) {
			graphics.drawString(wrappedLines[i],
					(GameAssets.screenWidth - 240) / 2 + 10, GameAssets.smallFont.getHeight()
							+ GameAssets.screenHeight / 2 + 50 + i * GameAssets.smallFontHeight - 11,
					GameAssets.anchorTopLeft);
		}
		// 绘制主角形象
		world.actors[0].sprites[0].draw(graphics, GameAssets.screenWidth / 2 - 40,
				GameAssets.screenHeight / 2 - 40, 1, 2);

	}

	// 物品界面
	private void drawInventory(Graphics graphics) {
		// 绘制边框
		graphics.drawImage(GameAssets.propertyFrame, GameAssets.screenWidth / 2,
				GameAssets.screenHeight / 2, GameAssets.imageAnchor);
		graphics.drawImage(GameAssets.propertyFrameClip, GameAssets.screenWidth / 2,
				GameAssets.screenHeight / 2 - 8, GameAssets.imageAnchor);
		graphics.drawImage(GameAssets.propertyFrameClip, GameAssets.screenWidth / 2,
				GameAssets.screenHeight / 2 + 75, GameAssets.imageAnchor);
		graphics.drawImage(GameAssets.propertyFrameEnd, GameAssets.screenWidth / 2,
				GameAssets.screenHeight / 2 + GameAssets.propertyFrame.getHeight() / 2
						- GameAssets.propertyFrameEnd.getHeight() / 2, GameAssets.imageAnchor);
		graphics.drawImage(GameAssets.propertyFrameChoice, GameAssets.screenWidth / 2
				- GameAssets.propertyFrameChoice.getWidth() + 2, GameAssets.screenHeight / 2
				- GameAssets.propertyFrame.getHeight() / 2 + GameAssets.propertyFrameChoice.getHeight() / 2,
				GameAssets.imageAnchor);
		graphics.drawImage(GameAssets.propertyFrameWord, GameAssets.screenWidth / 2,
				GameAssets.screenHeight / 2 - GameAssets.propertyFrame.getHeight() / 2
						+ GameAssets.propertyFrameWord.getHeight() / 2, GameAssets.imageAnchor);
		graphics.setFont(GameAssets.smallFont);
		textY = GameAssets.screenHeight / 2 + 15;
		// The list position is recomputed from the screen height on every paint; scrollY keeps its
		// offset from the top of the list, which the up and down keys change.
		scrollY += GameAssets.screenHeight / 2 - 95 - listTop;
		// Trace on a 320-pixel-high screen: drawStatus leaves listTop and scrollY at 54 with a
		// 12-pixel font. The first item paint adds 65 - 54 to scrollY and sets listTop to 65, so
		// row 0 starts at the top of the window.
		listTop = GameAssets.screenHeight / 2 - 95;
		// 绘制选中项背景
		graphics.setColor(0xD6AF64);
		// The highlight is drawn before the clip is set, so it is not limited to the list window.
		graphics.fillRect((GameAssets.screenWidth - 240) / 2 + 10, scrollY + counter
				* GameAssets.smallFontHeight, 220, GameAssets.smallFontHeight);
		graphics.setClip((GameAssets.screenWidth - 240) / 2 + 10, listTop, 230,
				visibleRows * GameAssets.smallFontHeight);
		graphics.setColor(0xCB6C58);
		if (PlayerData.inventory.size() <= 0) {
			graphics.drawString("没有任何物品", (GameAssets.screenWidth - 240) / 2 + 10,
					listTop, GameAssets.anchorTopLeft);
			// With nothing to use, the prompt counter is cleared so that it cannot build up.
			confirmStep = 0;
		} else {
			InventoryItem item;
			// 填充物品
			for (int i = 0; i < PlayerData.inventory.size(); i++) {
				item = (InventoryItem) PlayerData.inventory.elementAt(i);
				graphics.drawString(item.name, (GameAssets.screenWidth - 240) / 2 + 10,
						scrollY + i * GameAssets.smallFontHeight, GameAssets.anchorTopLeft);
				// 显示数量
				graphics.drawString("×" + item.count,
						(GameAssets.screenWidth - 240) / 2 + 240 - 50, scrollY + i
								* GameAssets.smallFontHeight, GameAssets.anchorTopLeft);
			}
		}
		graphics.setClip(0, 0, GameAssets.screenWidth, GameAssets.screenHeight);
		graphics.setColor(0);

		// 绘制角色属性信息
		graphics.drawString("金钱:" + PlayerData.gold,
				(GameAssets.screenWidth - 240) / 2 + 5, textY - GameAssets.bigFontHeight
						+ 7, GameAssets.anchorTopLeft);
		graphics.drawString("经验:" + PlayerData.exp + "/"
				+ PlayerData.expNeeded[PlayerData.level], (GameAssets.screenWidth - 240) / 2 + 5,
				textY - GameAssets.bigFontHeight + GameAssets.smallFontHeight + 7,
				GameAssets.anchorTopLeft);
		graphics.drawString(
				"攻击:" + (PlayerData.attack[PlayerData.level] + bonusAttack),
				(GameAssets.screenWidth - 240) / 2 + 5, textY - GameAssets.bigFontHeight
						+ (GameAssets.smallFontHeight << 1) + 7, GameAssets.anchorTopLeft);
		graphics.drawString(
				"护甲:" + (PlayerData.defense[PlayerData.level] + bonusArmor),
				(GameAssets.screenWidth - 240) / 2 + 120, textY - GameAssets.bigFontHeight
						+ 7, GameAssets.anchorTopLeft);
		graphics.drawString(
				"生命:" + PlayerData.hp + "/"
						+ (PlayerData.maxHp[PlayerData.level] + bonusHp),
				(GameAssets.screenWidth - 240) / 2 + 120, textY - GameAssets.bigFontHeight
						+ GameAssets.smallFontHeight + 7, GameAssets.anchorTopLeft);
		graphics.drawString(
				"魔法:" + PlayerData.mp + "/"
						+ (PlayerData.maxMp[PlayerData.level] + bonusMp),
				(GameAssets.screenWidth - 240) / 2 + 120, textY - GameAssets.bigFontHeight
						+ (GameAssets.smallFontHeight << 1) + 7, GameAssets.anchorTopLeft);

		graphics.setColor(0xCB6C58);
		// The highlighted item's description wraps to the screen width minus 25.
		if (PlayerData.inventory.size() > 0) {
			// 通过当前选中项索引获取描述内容
			InventoryItem selectedItem = (InventoryItem) PlayerData.inventory
					.elementAt(counter);
			wrappedLines = GraphicsUtil.wrapText(selectedItem.description,
					GameAssets.screenWidth - 25, GameAssets.smallFont);
			for (int i = 0; i < wrappedLines.length; i++) {
				graphics.drawString(wrappedLines[i], (GameAssets.screenWidth - 240) / 2
						+ 10, GameAssets.smallFont.getHeight() + GameAssets.screenHeight / 2 + 65
						+ i * GameAssets.smallFontHeight - 8, GameAssets.anchorTopLeft);
			}
		}
		// The first confirm press opens this prompt, and the second press is handled in
		// keyPressed.
		if (confirmStep == 1) {
			graphics.setClip(0, 0, GameAssets.screenWidth, GameAssets.screenHeight);
			graphics.setColor(0xCB6C58);
			// 物品使用提示框
			int x = GameAssets.screenWidth / 2;
			int y = GameAssets.screenHeight / 2;
			graphics.drawImage(GameAssets.littleTipImage, x, y, GameAssets.imageAnchor);
			graphics.drawString("是否使用该物品？", x, y - 20, GameAssets.anchorTopCenter);
			// 取消按钮
			graphics.drawImage(GameAssets.cancelImage, x
					+ (GameAssets.littleTipImage.getWidth() / 2 - GameAssets.cancelImage.getWidth()),
					y + GameAssets.littleTipImage.getHeight() / 2
							- GameAssets.cancelImage.getHeight(), GameAssets.imageAnchor);
			// 确定按钮
			graphics.drawImage(GameAssets.okImage, x
					- (GameAssets.littleTipImage.getWidth() / 2 - GameAssets.cancelImage.getWidth()),
					y + GameAssets.littleTipImage.getHeight() / 2
							- GameAssets.cancelImage.getHeight(), GameAssets.imageAnchor);

		}
	}

	// 技能界面
	private void drawSkills(Graphics graphics) {
		// 绘制边框
		graphics.drawImage(GameAssets.propertyFrame, GameAssets.screenWidth / 2,
				GameAssets.screenHeight / 2, GameAssets.imageAnchor);
		graphics.drawImage(GameAssets.propertyFrameClip, GameAssets.screenWidth / 2,
				GameAssets.screenHeight / 2 - 18, GameAssets.imageAnchor);
		graphics.drawImage(GameAssets.propertyFrameEnd, GameAssets.screenWidth / 2,
				GameAssets.screenHeight / 2 + GameAssets.propertyFrame.getHeight() / 2
						- GameAssets.propertyFrameEnd.getHeight() / 2, GameAssets.imageAnchor);
		graphics.drawImage(GameAssets.propertyFrameChoice, GameAssets.screenWidth / 2
				- 2, GameAssets.screenHeight / 2 - GameAssets.propertyFrame.getHeight() / 2
				+ GameAssets.propertyFrameChoice.getHeight() / 2, GameAssets.imageAnchor);
		graphics.drawImage(GameAssets.propertyFrameWord, GameAssets.screenWidth / 2,
				GameAssets.screenHeight / 2 - GameAssets.propertyFrame.getHeight() / 2
						+ GameAssets.propertyFrameWord.getHeight() / 2, GameAssets.imageAnchor);
		graphics.setFont(GameAssets.smallFont);
		graphics.setColor(0xCB6C58);
		graphics.drawString("技能:", GameAssets.screenWidth / 2 - 110, GameAssets.screenHeight / 2 - 90,
				GameAssets.anchorTopLeft);
		graphics.drawString("技能说明:", GameAssets.screenWidth / 2 - 110,
				GameAssets.screenHeight / 2 - 5, GameAssets.anchorTopLeft);
		// 绘制选中项背景
		graphics.setColor(0xD6AF64);
		// The highlight sits one row below the "技能:" header, at row selectedIndex + 1.
		graphics.fillRect((GameAssets.screenWidth - 240) / 2 + 2, GameAssets.screenHeight / 2
				- 90 + (selectedIndex + 1) * GameAssets.smallFontHeight, 236,
				GameAssets.smallFontHeight);
		// Without an unlearned entry (level <= 0) every row is listed and selectable.
		lastIndex = GameAssets.skillTable.length - 1;
		// skillTable rows hold the level as a decimal string, then the name, then the description.
		// lastIndex is set during this paint and then bounds the up and down keys. For example,
		// levels 3, 1, 0, 2 list rows 0 and 1 and give lastIndex 1.
		for (int i = 0; i < GameAssets.skillTable.length; i++) {
			// 等级为0的技能尚未习得，之后不再显示
			if (Integer.parseInt(GameAssets.skillTable[i][0]) <= 0) {
				// Entries after the first unlearned one are neither drawn nor selectable.
				lastIndex = i - 1;
				break;
			}
			graphics.setColor(0xCB6C58);
			graphics.drawString(
					GameAssets.skillTable[i][1] + "  等级：" + GameAssets.skillTable[i][0],
					(GameAssets.screenWidth - 240) / 2 + 20, GameAssets.screenHeight / 2
							- 90 + (i + 1) * GameAssets.smallFontHeight, GameAssets.anchorTopLeft);
			if (i == selectedIndex) {
				// Only the selected skill's description is wrapped, to 140 pixels, and drawn below
				// the "技能说明:" header.
				tipLines = GraphicsUtil.wrapText(GameAssets.skillTable[i][2], 140,
						GameAssets.smallFont);
				for (int j = 0; j < tipLines.length; j++) {
					graphics.drawString(tipLines[j], (GameAssets.screenWidth - 240) / 2 + 20,
							GameAssets.screenHeight / 2 + (1 + j) * GameAssets.smallFontHeight,
							GameAssets.anchorTopLeft);
				}
				tipLines = null;
			}
		}
	}

	// 任务界面
	private void drawQuest(Graphics graphics) {
		// 绘制边框
		graphics.drawImage(GameAssets.propertyFrame, GameAssets.screenWidth / 2,
				GameAssets.screenHeight / 2, GameAssets.imageAnchor);
		graphics.drawImage(GameAssets.propertyFrameClip, GameAssets.screenWidth / 2,
				GameAssets.screenHeight / 2 - 18, GameAssets.imageAnchor);
		graphics.drawImage(GameAssets.propertyFrameEnd, GameAssets.screenWidth / 2,
				GameAssets.screenHeight / 2 + GameAssets.propertyFrame.getHeight() / 2
						- GameAssets.propertyFrameEnd.getHeight() / 2, GameAssets.imageAnchor);
		graphics.drawImage(GameAssets.propertyFrameChoice, GameAssets.screenWidth / 2
				+ GameAssets.propertyFrameChoice.getWidth() - 5, GameAssets.screenHeight / 2
				- GameAssets.propertyFrame.getHeight() / 2 + GameAssets.propertyFrameChoice.getHeight() / 2,
				GameAssets.imageAnchor);
		graphics.drawImage(GameAssets.propertyFrameWord, GameAssets.screenWidth / 2,
				GameAssets.screenHeight / 2 - GameAssets.propertyFrame.getHeight() / 2
						+ GameAssets.propertyFrameWord.getHeight() / 2, GameAssets.imageAnchor);
		graphics.setFont(GameAssets.smallFont);
		graphics.setColor(0xCB6C58);
		// taskIndex -1 means there is no quest. Only the message is drawn.
		if (GameAssets.taskIndex == -1) {
			// 设置描述信息
			taskText = "没有任何任务";
			graphics.drawString(taskText, (GameAssets.screenWidth - 240) / 2 + 10, GameAssets.screenHeight / 2
					- 90, GameAssets.anchorTopLeft);
			return;
		}
		// 设置描述信息
		taskText = GameAssets.taskTable[GameAssets.taskIndex][2];
		// taskTable rows hold the quest title at [1] and its hint text at [2]. The hint is wrapped
		// to 200 pixels below the header.
		graphics.drawString("最新任务:", (GameAssets.screenWidth - 240) / 2 + 10, GameAssets.screenHeight / 2
				- 90, GameAssets.anchorTopLeft);
		graphics.drawString(GameAssets.taskTable[GameAssets.taskIndex][1], (GameAssets.screenWidth - 240) / 2 + 20,
				 GameAssets.screenHeight / 2 - 90 + GameAssets.smallFontHeight, GameAssets.anchorTopLeft);
		graphics.drawString("任务提示:", (GameAssets.screenWidth - 240) / 2 + 10, GameAssets.screenHeight / 2
				- 5, GameAssets.anchorTopLeft);
		tipLines = GraphicsUtil.wrapText(taskText, 200, GameAssets.smallFont);
		for (int i = 0; i < tipLines.length; i++) {
			graphics.drawString(tipLines[i], (GameAssets.screenWidth - 240) / 2 + 20, GameAssets.screenHeight / 2
					- 5 + (i + 1) * GameAssets.smallFontHeight, GameAssets.anchorTopLeft);
		}
		tipLines = null;
	}

	/**
	 * Loads each menu image only if it is missing, so returning to the menu reuses images still in
	 * memory.
	 */
	private static void loadMenuImages() {
		if (logoImage == null) {
			logoImage = GraphicsUtil.loadImage("logo");
		}
		for (int i = 0; i < GameAssets.menuImages.length; i++) {
			if (GameAssets.menuImages[i] == null) {
				GameAssets.menuImages[i] = GraphicsUtil.loadImage("menu" + i);
			}
		}
		if (GameAssets.menuBackImage == null) {
			GameAssets.menuBackImage = GraphicsUtil.loadImage("menuback");
		}
		if (GameAssets.menuLeftImage == null) {
			GameAssets.menuLeftImage = GraphicsUtil.loadImage("menuleft");
		}
		if (GameAssets.menuRightImage == null) {
			GameAssets.menuRightImage = GraphicsUtil.loadImage("menuright");
		}
	}

	/**
	 * Nulls every menu image and requests collection. loadMenuImages then reloads them on demand.
	 */
	public static void unloadMenuImages() {
		if (logoImage != null) {
			logoImage = null;
		}
		for (int i = 0; i < GameAssets.menuImages.length; i++) {
			if (GameAssets.menuImages[i] != null) {
				GameAssets.menuImages[i] = null;
			}
		}
		if (GameAssets.menuBackImage != null) {
			GameAssets.menuBackImage = null;
		}
		if (GameAssets.menuLeftImage != null) {
			GameAssets.menuLeftImage = null;
		}
		if (GameAssets.menuRightImage != null) {
			GameAssets.menuRightImage = null;
		}
		System.gc();
	}

	/**
	 * Nulls the status and item screen images when leaving to gameplay. setState reloads them on
	 * the next entry to 17 or 23.
	 */
	private static void unloadItemImages() {
		// 释放装备图片
		for (int i = 0; i < GameAssets.equipImages.length; i++) {
			GameAssets.equipImages[i] = null;
		}

		GameAssets.moneyImage = null;
		GameAssets.propertyFrame = null;
		GameAssets.propertyFrameClip = null;
		GameAssets.propertyFrameEnd = null;
		GameAssets.propertyFrameChoice = null;
		GameAssets.propertyFrameWord = null;
		GameAssets.heroFrontImage = null;
		GameAssets.okImage = null;
		GameAssets.cancelImage = null;
		GameAssets.littleTipImage = null;

		System.gc();
	}

	/**
	 * 背包中是否有可用的恢复类药品
	 * 
	 * @param kind
	 *            0:恢复生命，1:恢复魔法
	 */
	public static boolean hasRestoreItem(int kind) {
		// Returns at the first type-7 item that restores the requested resource. Any kind other
		// than 0 or 1 gives false.
		for (int i = 0; i < PlayerData.inventory.size(); i++) {
			InventoryItem item = (InventoryItem) PlayerData.inventory.elementAt(i);
			if (item.type == 7) {
				if (kind == 0 && item.hpBonus > 0) {
					return true;
				}
				if (kind == 1 && item.mpBonus > 0) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * 使用恢复类药品
	 * 
	 * @param kind
	 *            0:恢复生命，1:恢复魔法
	 */
	public static void useRestoreItem(int kind) {
		// Uses the first matching potion in inventory order. The key that asked for hp can also
		// restore mp if the potion carries both bonuses.
		for (int i = 0; i < PlayerData.inventory.size(); i++) {
			InventoryItem item = (InventoryItem) PlayerData.inventory.elementAt(i);
			if (item.type == 7) {
				if (kind == 0 && item.hpBonus > 0) {
					consumeFlag = true;
				} else {
					if (kind != 1 || item.mpBonus <= 0) {
						continue;
					}
					consumeFlag = true;
				}
				if (consumeFlag) {
					// Both values are capped at the level's base maximum, which does not include
					// the equipment bonuses shown on the status screen.
					PlayerData.hp += item.hpBonus;
					PlayerData.mp += item.mpBonus;
					if (PlayerData.hp > PlayerData.maxHp[PlayerData.level]) {
						PlayerData.hp = PlayerData.maxHp[PlayerData.level];
					}
					if (PlayerData.mp > PlayerData.maxMp[PlayerData.level]) {
						PlayerData.mp = PlayerData.maxMp[PlayerData.level];
					}
					item.count--;
					// An emptied stack is removed from the inventory unless its type is 8.
					if (item.count <= 0 && item.type != 8) {
						PlayerData.inventory.removeElementAt(i);
					}
					consumeFlag = false;
					// one key drinks one potion
					return;
				}
			}
		}
	}

	/**
	 * 使用或出售当前选中的物品
	 * 
	 * @param mode
	 *            0:出售，1:使用
	 */
	private void useItem(int mode) {
		// Does nothing on an empty inventory. The row at counter is the one acted on and, if
		// emptied, removed.
		if (PlayerData.inventory.size() > 0) {
			InventoryItem item = (InventoryItem) PlayerData.inventory.elementAt(counter);
			// Selling acts on selectedItem and is skipped for type 8 items or negative prices. The
			// pay is the quantity times price times priceFactor, halved.
			if (mode == 0 && selectedItem.type != 8) {
				if (selectedItem.price >= 0) {
					selectedItem.count -= world.tradeQuantity;
					// priceFactor is 1 when selling, so the player gets half price, truncated. For
					// example price 25 × 1 gives 12, and price 30 × 3 gives 45.
					PlayerData.gold += world.tradeQuantity * selectedItem.price * priceFactor / 2;
				}
			} else {
				switch (item.type) {
				// 武器
				case 1:
					// Equipping puts the current gear back into the inventory with the same add
					// call the shop uses. The new item then fills the slot and one is taken from
					// its stack.
					world.changeItem(2, PlayerData.equipped[0].id, 1);
					PlayerData.equipped[0] = item;
					item.count--;
					break;
				// 防具
				case 5:
					world.changeItem(2, PlayerData.equipped[1].id, 1);
					PlayerData.equipped[1] = item;
					item.count--;
					break;
				// 饰品
				case 6:
					world.changeItem(2, PlayerData.equipped[2].id, 1);
					PlayerData.equipped[2] = item;
					item.count--;
					break;
				// 药品
				case 7:
					// A potion restores both values, capped at the level's base maximum.
					PlayerData.hp += item.hpBonus;
					PlayerData.mp += item.mpBonus;
					if (PlayerData.hp > PlayerData.maxHp[PlayerData.level]) {
						PlayerData.hp = PlayerData.maxHp[PlayerData.level];
					}
					if (PlayerData.mp > PlayerData.maxMp[PlayerData.level]) {
						PlayerData.mp = PlayerData.maxMp[PlayerData.level];
					}
					item.count--;
					break;
				default:
					break;
				}
			}
			// After a removal, the cursor resets only if it now points past the end. For example,
			// with three items, removing row 2 resets to row 0, while removing row 1 leaves the
			// cursor on the item that moved up.
			if (item.count <= 0 && item.type != 8) {
				PlayerData.inventory.removeElementAt(counter);
				if (counter == PlayerData.inventory.size()) {
					counter = 0;
					scrollY = listTop;
					listY = listStartY;
				}
			}
		}
	}

	// 打开游戏频道并退出游戏
	private void openWebsite() {
		// The exit happens whether or not the platform request succeeded.
		try {
			GameMIDlet.instance.platformRequest("http://games.example/gamecms/go/jpgd");
		} catch (ConnectionNotFoundException ex) {
			ex.printStackTrace();
		}
		world.releaseResources();
		GameMIDlet.exitGame();
	}

	protected final void keyReleased(int keyCode) {
		// Stops walking. The frame counter is also moved to 14, which shifts every
		// frameCount-based cycle.
		keyHeld = false;
		frameCount = 14;
	}

	/**
	 * Returning to the foreground does not unpause; the first key press does.
	 */
	public final void showNotify() {
	}

	public final void hideNotify() {
		// Pauses updates and silences sound when the canvas is hidden. paint then shows the resume
		// box.
		paused = true;
		soundManager.stop();
	}

	protected final void pointerPressed(int x, int y) {
		// Records the press and prints it to the console. No state reacts to pointer input in this
		// class.
		this.pointerX = x;
		this.pointerY = y;
		System.out.println("px= " + this.pointerX);
		System.out.println("py= " + this.pointerY);
	}

	protected final void pointerReleased(int x, int y) {
		// -1 marks that no pointer is down.
		pointerX = -1;
		pointerY = -1;
	}
}
