/*
 * Runs a MIDP game screen as a state machine driven by the static byte scene. Each frame, run
 * updates the current scene, keyPressed handles input for it, and paint draws it. setScene changes
 * the scene, records the old one in prevScene, zeroes sceneStep and loads only the images the new
 * scene draws. The constructor fixes the layout at 176×208 and starts the frame thread. Each frame
 * that thread updates the scene, repaints, waits with serviceRepaints and sleeps out the rest of
 * frameDelayMs. Movement, combat and level loading go to GameWorld, while menus, the bag, the shop
 * and potion use work directly on Player's static fields.
 */
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
   private Image logoImage;
   /**
    * Nine images, loaded as logo2_0 to logo2_8 when scene 0 is entered. The last one is the
    * backdrop of scene 1, and indexes 0 to 7 feed the three reels.
    */
   private Image[] logoFrames = new Image[9];
   /**
    * scene and prevScene are static and shared by every instance. setScene copies scene into
    * prevScene before switching, which is how the sound, help, credits and prompt scenes know
    * where to return.
    */
   private static byte scene = 0;
   private static byte prevScene = 6; //6: 主菜单
   /**
    * One counter serves every scene. It is the frame count in the logo, loading and story scenes,
    * the cursor in menus and lists, the page number in help, and the scroll offset in the credits.
    * setScene always zeroes it.
    */
   private static int sceneStep = 0;
   /**
    * Advanced by each painted, non-paused frame and wrapped to 0 once it passes 1000. Modulo tests
    * on it time blinking, arrow pulses, typing and the roughly once-per-second tick in run.
    */
   public static int frameCounter = 0;
   /**
    * Target frame time. 1000 / frameDelayMs is used as frames per second, and with 60 it is 16 by
    * integer division.
    */
   public static int frameDelayMs = 60;
   public SoundManager soundManager = new SoundManager();
   private GameWorld world;
   private Item selectedItem;
   public static int screenWidth;
   public static int screenHeight;
   /**
    * Set by hideNotify. While set, run skips the scene update and paint only draws the resume
    * overlay.
    */
   private boolean paused = false;
   private Image logoBackground;
   private Image menuBackground;
   private Image[] menuButtons = new Image[7];
   private Image menuCenterImage;
   private Image menuLeftArrow;
   private Image menuRightArrow;
   private Image loadingBarBack;
   private Image loadingBarFill;
   public Image heroIconImage;
   public Image hpIconImage;
   public Image mpIconImage;

   private Image[] equipImages = new Image[3];
   private Image propertyFrame;
   private Image propertyFrameClip;
   private Image propertyFrameEnd;
   private Image propertyFrameChoice;
   private Image leftOrRightImage;
   private Image propertyFrameWord;
   private Image moneyImage;
   private Image okImage;
   private Image cancelImage;
   private Image heroFrontImage;
   public Image disconvertImage;
   /**
    * Sums of the four bonuses over Player.equips. They are recomputed each time scene 17 is
    * entered and read by drawStats and drawInventory.
    */
   private static int statAttackBonus = 0;
   private static int statArmorBonus = 0;
   private static int statHpBonus = 0;
   private static int statMpBonus = 0;
   /**
    * loadProgress counts the frames of scene 2's bar, and loadTotal is the count at which it hands
    * over to the main menu. paint divides by loadTotal, so the bar is only drawn once loadProgress
    * is above 0.
    */
   private static int loadProgress = 0;
   private static int loadTotal = 0;
   /**
    * Steps down on each one-second tick in run. When it reaches 0, every actor's curY goes back to
    * homeY and the next tick reloads it to 2, so after the first reset the reset repeats every
    * third tick (5, 4, 3, 2, 1, 0, then 2, 1, 0).
    */
   private int countdown = 5;
   /**
    * Level ids, compared as decimal text with GameWorld.currentLevel, after whose story step
    * advanceStory saves the game and shows the saved message.
    */
   private int[] autoSaveLevels = new int[]{2, 30, 31, 32, 43, 50, 51, 52, 53};
   /**
    * These four lists pick which music track the story step 21 plays. They are checked in
    * field order and the first match wins.
    */
   private int[] track0Levels = new int[]{70, 71, 72, 73, 74};
   private int[] track1Levels = new int[]{0, 99, 66};
   private int[] track2Levels = new int[]{2, 30, 31, 32, 43, 50, 51, 52, 53};
   private int[] track3Levels = new int[]{21, 94, 46, 47, 48, 49, 33, 34, 35, 62, 63, 64, 65, 80, 81, 82, 83, 84, 85, 86, 87};

   //logo screen fields
   private int slotY1;
   private int slotY2;
   private int slotY3;
   private int slotIndex1;
   private int slotIndex2;
   private int slotIndex3;
   /**
    * The three reels of scene 1. paint chooses which logo frame each one shows, and slotPosX and
    * slotY place it inside its clip window.
    */
   private Image slotImage1 = null;
   private Image slotImage2 = null;
   private Image slotImage3 = null;
   private int slotPosX1;
   private int slotPosX2;
   private int slotPosX3;
   private int slotFrame;

   /**
    * drawHelp shows these four to a page, so the 14 lines make four pages.
    */
   private static final String[] helpLines = new String[]{
      "按键说明", "方向键左或数字键4-左移",
      "方向键右或数字键6-右移", "方向键上或数字键2-上移", "方向键下或数字键8-下移",
      "中心键或数字键5-攻击", "菜单中：", "右软键返回", "左软键确定",
      "场景中：", "右软键系统菜单", "左软键角色属性界面", "*,#键使用恢复类药品",
      "数字键1,3使用技能"};

   /**
    * Recomputed on every drawHelp and used by keyPressed to bound page turning. It stays 0 until
    * help has been painted once.
    */
   private int helpPageCount;

   /**
    * drawCredits scrolls these upward, one line every fontHeight + 4 pixels.
    */
   private static final String[] creditLines = new String[]{
      "开发商信息：示例科",
      "技软件开发有限",
      "公司为剑灵外传游戏",
      "的软件著作权人，同",
      "时负责处理本游戏运",
      "营的相关客户服务及", "技术支持。",
      "客服信息：", "客服电话:000-00000000", "客服邮箱：", "service@studio.example"};
   /**
    * Top-left corners of the three equipment boxes on the stats page, indexed like Player.equips
    * and like the scene 17 cursor.
    */
   private int[][] equipBoxPositions = new int[][]{{135, 20}, {135, 55}, {95, 35}};
   private String[] wrappedText;
   /**
    * Top of the stats block shared by drawStats and drawInventory. The level, experience and
    * attack column sits at x 10, and armor, HP and MP at x 90.
    */
   private int infoY = 95;
   /**
    * listRows and listTopY define the visible window of the bag list. listY is the scrolled origin
    * of row 0, and it sits above listTopY by one fontHeight for every row scrolled out.
    */
   private int listRows = 5;
   private int listTopY = 10;
   private int listY;
   /**
    * skillIndex is the highlighted row in scene 20. lastSkillIndex is set by drawSkills, so key
    * wrapping in keyPressed uses the value from the most recent paint.
    */
   private int skillIndex;
   private int lastSkillIndex;
   private String taskText;
   private String[] textLines;
   /**
    * Scene 22 sets shopMode together with the dialog title shopAction and priceMultiplier. Buying
    * uses 2 and selling uses 1, and every price shown or charged is multiplied by it and then
    * halved.
    */
   private byte shopMode;//0: 买进: 1: 卖出
   private String shopAction;
   /**
    * With price 30, a purchase shows 30 × 2 / 2 = 30 per unit and a sale pays 30 × 1 / 2 = 15.
    */
   private int priceMultiplier;
   /**
    * Set when a purchase fails for lack of gold. paint shows the warning panel for 1000 ms after
    * it.
    */
   private long messageTime;
   /**
    * shopRows, listBaseY and shopListY are the shop's visible row count, the top of its window and
    * its scrolled origin. They work like listRows, listTopY and listY in the bag.
    */
   private int shopRows;
   private int listBaseY;
   private int shopListY;
   /**
    * Cache of the rendered gold number. paint re-renders goldImage only when Player.gold differs
    * from lastGold.
    */
   private static int lastGold;
   private static Image goldImage;
   private static boolean consumeFlag = false;
   private int lastKey;
   /**
    * Counts confirm presses in the bag. At 1 the use prompt is drawn, and at 2 the item is used
    * and the count drops back to 0.
    */
   private int confirmState;
   /**
    * lastKey and keyHeld are set on a direction press and cleared by keyReleased. While they are
    * set, the scene 24 update moves the hero every frame.
    */
   private boolean keyHeld;

   public GameCanvas() {
      this.listY = this.listTopY;
      this.skillIndex = 0;
      this.lastSkillIndex = 0;
      this.taskText = new String();
      this.shopAction = new String();
      this.priceMultiplier = 1;
      this.shopRows = 6;
      this.listBaseY = 5;
      this.shopListY = this.listBaseY;
      this.confirmState = 0;
      // These readings of the real canvas size are replaced below by Layout's fixed 176×208, which
      // all drawing uses.
      screenWidth = this.getWidth();
      screenHeight = this.getHeight();
      this.setFullScreenMode(true);
      GameCanvas game = this;
      // Runs before world exists. scene is still 0 here, whose branch only loads logo images, and
      // prevScene becomes 0 as well.
      this.setScene(scene);
      game.world = new GameWorld(game);
      Layout.width = 176;
      Layout.height = 208;
      screenWidth = Layout.width;
      screenHeight = Layout.height;
      Layout.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
      Layout.fontHeight = Layout.font.getHeight();
      Layout.anchorTopLeft = Graphics.TOP | Graphics.LEFT;
      Layout.anchorTopRight = Graphics.TOP | Graphics.RIGHT;
      Layout.anchorTopCenter = Graphics.TOP | Graphics.HCENTER;
      Layout.anchorBottomLeft = Graphics.BOTTOM | Graphics.LEFT;
      Layout.anchorBottomRight = Graphics.BOTTOM | Graphics.RIGHT;
      Layout.anchorBaselineLeft = Graphics.BASELINE | Graphics.LEFT;
      Layout.anchorBaselineRight = Graphics.BASELINE | Graphics.RIGHT;
      Layout.anchorBaselineCenter = Graphics.BASELINE | Graphics.HCENTER;
      Layout.anchorCenter = Graphics.HCENTER | Graphics.VCENTER;
      // listBaseY ends up as 5 + fontHeight, leaving one text row above the shop list, and
      // shopListY starts equal to it.
      game.shopListY = game.listBaseY + Layout.fontHeight;
      game.listBaseY = game.shopListY;
      // The frame thread starts only after world and Layout are set, because run reads both on its
      // first pass.
      new Thread(this).start();
   }

   public final void run() {
      try {
         while (true) {
            long startTime = System.currentTimeMillis();

            GameCanvas game = this;
            if (!this.paused) {
               // 1000 / frameDelayMs painted frames is about one second, so this block runs about
               // once a second while a level has actors.
               if (frameCounter % (1000 / frameDelayMs) == 0 && game.world.actors != null) {
                  game.countdown = game.countdown < 1 ? 2 : game.countdown - 1;
                  if (game.countdown == 0) {
                     for (int index = 0; index < game.world.actors.length; ++index) {
                        game.world.actors[index].curY = game.world.actors[index].homeY;
                     }
                  }
               }

               int actorIndex;
               int rowIdx;
               int colIdx;
               int spriteIdx;
               // The label lets the death-timer check in scene 24 leave the whole update early.
               sceneSwitch:
               switch (scene) {
                  // The still logo stays for 30 frames, with sceneStep advanced by paint, and then
                  // the sound prompt (scene 21) opens.
                  case 0:
                     if (sceneStep >= 30) {
                        game.setScene((byte) 21);
                     }
                     break;
                  // The reel animation runs for 70 painted frames before the loading screen.
                  case 1:
                     if (sceneStep >= 70) {
                        game.setScene((byte) 2);
                     }
                     break;
                  // On its first frame, scene 2 frees or reloads images depending on the scene it
                  // came from and sets loadTotal to 20. Later frames count up to loadTotal and
                  // then open the main menu, and loadProgress returns to 0 so the next visit
                  // starts over.
                  case 2: {
                     GameCanvas game1 = game;
                     if (loadProgress == 0) {
                        switch (prevScene) {
                           // Coming from the reels, every logo image and the frame array itself
                           // are dropped before the collection, and then the menu images load.
                           case 1:
                              GameCanvas game2 = game1;
                              game1.slotImage1 = null;
                              game2.slotImage2 = null;
                              game2.slotImage3 = null;
                              if (game2.logoImage != null) {
                                 game2.logoImage = null;
                              }

                              for (actorIndex = 0; actorIndex < game2.logoFrames.length; ++actorIndex) {
                                 if (game2.logoFrames[actorIndex] != null) {
                                    game2.logoFrames[actorIndex] = null;
                                 }
                              }

                              game2.logoFrames = null;
                              System.gc();
                              game1.loadMenuImages();
                              loadTotal = 20;
                              break;
                           // From game over, play, or the return-to-menu prompt, the level is
                           // reset first and the menu images are then loaded or reused.
                           case 12:
                              game1.world.resetLevel();
                              game1.loadMenuImages();
                              loadTotal = 20;
                              break;
                           case 24:
                              game1.world.resetLevel();
                              game1.loadMenuImages();
                              loadTotal = 20;
                              break;
                           case 28:
                              game1.world.resetLevel();
                              game1.loadMenuImages();
                              loadTotal = 20;
                        }

                        ++loadProgress;
                     } else if (loadProgress == loadTotal) {
                        game1.setScene((byte) 6);
                        loadProgress = 0;
                     } else {
                        ++loadProgress;
                     }
                     break;
                  }
                  // Story scene. A scene change requested by the world jumps straight to play;
                  // otherwise one story step runs per frame.
                  case 14:
                     if (game.world.sceneChangeRequested) {
                        game.setScene((byte) 24);
                        game.world.sceneChangeRequested = false;
                     } else {
                        game.advanceStory();
                     }
                     break;
                  // Waits 10 frames, copies the world's levelId into currentLevel and re-enters
                  // the story scene for the next level.
                  case 15: { //胜利菜单
                     GameCanvas game1 = game;
                     if (sceneStep >= 10) {
                        GameWorld.currentLevel = game1.world.levelId;
                        game1.setScene((byte) 14);
                     }

                     ++sceneStep;
                     break;
                  }
                  // Hero input is applied only while actor 0's timer is 0. A nonzero timer is the
                  // death count below.
                  case 24: { //游戏中的界面更新
                     GameCanvas game1 = game;
                     if ((game.world.actors[0]).timer == 0) {
                        // A held direction moves the hero every frame unless the world is busy.
                        // Otherwise an idle hero (state 0) is given a standing action for its
                        // facing direction every 10 frames.
                        if (game1.keyHeld && !game1.world.busy) {
                           game1.world.moveHero(0, game1.lastKey);
                           game1.world.actors[0].state = 1;
                        } else if ((game1.world.actors[0]).state == 0) {
                           GameWorld gameWorld1 = game1.world;
                           actorIndex = game1.world.actors[0].dir;
                           rowIdx = 0;
                           gameWorld1.needsRedraw = false;
                           if (frameCounter % 10 == 0) {
                              switch (actorIndex) {
                                 case -4:
                                    gameWorld1.actors[0].setAction(4, 1, 0);
                                    break;
                                 case -3:
                                    gameWorld1.actors[0].setAction(4, 0, 0);
                                    break;
                                 case -2:
                                    gameWorld1.actors[0].setAction(3, 0, 0);
                                    break;
                                 case -1:
                                    gameWorld1.actors[0].setAction(5, 0, 0);
                              }
                           }
                        }

                        // needsRedraw, once set by the world, switches the hero to state 2.
                        if (game1.world.needsRedraw) {
                           game1.world.actors[0].state = 2;
                        }
                     }

                     // Every actor with a timer from 1 to 69 counts up. While the hero's own timer
                     // is counting, it is bumped and the rest of this frame's update is skipped.
                     // When it passes 60 (about 60 frames after death starts it at 1), level "0"
                     // revives the hero into level "1"; any other level goes to game over (scene
                     // 12).
                     for (actorIndex = 0; actorIndex < game1.world.actors.length; ++actorIndex) {
                        if ((game1.world.actors[actorIndex]).timer > 0 && (game1.world.actors[actorIndex]).timer < 70) {
                           ++game1.world.actors[actorIndex].timer;
                           if ((game1.world.actors[0]).timer > 60) {
                              if (GameWorld.currentLevel.equals("0")) {
                                 GameWorld.currentLevel = "1";
                                 game1.world.worldImage = null;
                                 game1.world.worldImage2 = null;
                                 game1.world.busy = false;
                                 game1.world.clear();
                                 game1.world.init();
                                 game1.world.loadLevel(GameWorld.currentLevel);
                                 // The revived hero spawns at the fixed point (112, 223) with full
                                 // HP and MP, music track 4 restarts, and the hero's timer and the
                                 // world's target are cleared.
                                 game1.world.spawnX = 112;
                                 game1.world.spawnY = 223;
                                 Player.hp = Player.maxHp[Player.level];
                                 Player.mp = Player.maxMp[Player.level];
                                 Layout.restartFlag = true;
                                 game1.world.updateWorld();
                                 game1.world.spawnHero(0, game1.world.spawnX, game1.world.spawnY);
                                 game1.soundManager.play(4, -1);
                                 game1.world.actors[actorIndex].timer = 0;
                                 game1.world.targetActor = -1;
                              } else {
                                 game1.setScene((byte) 12);
                              }
                           } else if ((game1.world.actors[0]).timer > 1) {
                              break sceneSwitch;
                           }
                        }
                     }

                     game1.world.updateWorld();

                     // After the world update, only tiles from rowStart to rowEnd and colStart to
                     // colEnd are scanned. A nonzero tile holds an actor index plus one.
                     for (rowIdx = game1.world.rowStart; rowIdx < game1.world.rowEnd; ++rowIdx) {
                        for (colIdx = game1.world.colStart; colIdx < game1.world.colEnd; ++colIdx) {
                           if (game1.world.tileMap[rowIdx][colIdx] != 0) {
                              // Non-hero actors whose position, minus the camera, lies within 20
                              // px beyond the screen edges are updated, and their active, applied
                              // effects call applyDamage. Actor 0 and actors farther out take the
                              // else branch and are set to state 0.
                              if ((actorIndex = game1.world.tileMap[rowIdx][colIdx] - 1) != 0 && game1.world.actors[actorIndex].x - game1.world.cameraX > -20 && game1.world.actors[actorIndex].x - game1.world.cameraX < game1.getWidth() + 20 && game1.world.actors[actorIndex].y - game1.world.cameraY > -20 && game1.world.actors[actorIndex].y - game1.world.cameraY < game1.getHeight() + 20) {
                                 game1.world.updateActor(actorIndex);

                                 for (spriteIdx = 0; game1.world.actors[actorIndex].effects != null && spriteIdx < (game1.world.actors[actorIndex]).effects.length; ++spriteIdx) {
                                    if ((game1.world.actors[actorIndex]).effects[spriteIdx].active && (game1.world.actors[actorIndex]).effects[spriteIdx].applied) {
                                       game1.world.applyDamage(actorIndex);
                                    }
                                 }
                              } else {
                                 game1.world.actors[actorIndex].state = 0;
                              }

                              // Collision is checked for the hero on every scan, and for other
                              // actors only while they are in state 2.
                              if (actorIndex == 0) {
                                 game1.world.checkCollision(actorIndex);
                              } else if ((game1.world.actors[actorIndex]).state == 2) {
                                 game1.world.checkCollision(actorIndex);
                              }
                           }
                        }
                     }

                     // Lasting effects from enemies. Each active effect with time left counts
                     // down, and every 1000 / frameDelayMs of its frames the hero loses its
                     // amount, shown as a red number 50 px above the hero. Reaching 0 HP plays
                     // effect 9 and starts the death timer at 1. An expired effect clears the
                     // hero's damage number.
                     for (actorIndex = 1; actorIndex < game1.world.actors.length; ++actorIndex) {
                        if (game1.world.actors[actorIndex].effects != null) {
                           for (spriteIdx = 0; spriteIdx < (game1.world.actors[actorIndex]).effects.length; ++spriteIdx) {
                              if ((game1.world.actors[actorIndex]).effects[spriteIdx].active) {
                                 if (0 < game1.world.actors[actorIndex].effects[spriteIdx].timer) {
                                    --game1.world.actors[actorIndex].effects[spriteIdx].timer;
                                    if (game1.world.actors[actorIndex].effects[spriteIdx].pending) {
                                       game1.world.actors[actorIndex].effects[spriteIdx].pending = false;
                                    }

                                    if (0 == game1.world.actors[actorIndex].effects[spriteIdx].timer % (1000 / frameDelayMs)) {
                                       game1.world.triggerEffect(0, game1.world.actors[0].dir);
                                       Player.hp -= game1.world.actors[actorIndex].effects[spriteIdx].amount;
                                       (game1.world.actors[0]).hurtValue = game1.world.actors[actorIndex].effects[spriteIdx].amount;
                                       game1.world.actors[0].hurtImage = Drawing.drawNumber((game1.world.actors[0]).hurtValue, "hurtNumRed", 18, 26);
                                       game1.world.actors[0].hurtPos[0] = (game1.world.actors[0]).x;
                                       game1.world.actors[0].hurtPos[1] = (game1.world.actors[0]).y - 50;
                                       if (Player.hp <= 0) {
                                          game1.world.playEffect(0, 9, 0);
                                          (game1.world.actors[0]).timer = 1;
                                       }
                                    }
                                 } else {
                                    (game1.world.actors[actorIndex]).effects[spriteIdx].timer = 0;
                                    (game1.world.actors[0]).hurtImage = null;
                                    (game1.world.actors[0]).hurtValue = 0;
                                 }
                              }
                           }
                        }
                     }

                     // Damage numbers follow their actor horizontally and rise 1 px per frame.
                     // They vanish once more than 65 px above the actor's y, which takes 16 frames
                     // for the numbers above that start 50 px up.
                     for (actorIndex = 0; actorIndex < game1.world.actors.length; ++actorIndex) {
                        if ((game1.world.actors[actorIndex]).hurtValue != 0) {
                           game1.world.actors[actorIndex].hurtPos[0] = game1.world.actors[actorIndex].x;
                           --game1.world.actors[actorIndex].hurtPos[1];
                           if ((game1.world.actors[actorIndex]).y - game1.world.actors[actorIndex].hurtPos[1] > 65) {
                              (game1.world.actors[actorIndex]).hurtValue = 0;
                              game1.world.actors[actorIndex].hurtImage = null;
                           }
                        }
                     }
                  }
               }
            }

            // serviceRepaints makes this frame's paint finish before the elapsed time is measured.
            this.repaint();
            this.serviceRepaints();
            long endTime;
            // Only the rest of the frame time is slept away. A frame that ran longer than
            // frameDelayMs is followed by the next one at once.
            if ((endTime = System.currentTimeMillis()) - startTime < frameDelayMs) {
               Thread.sleep(frameDelayMs - (endTime - startTime)); //直至符合帧等待时间
            }
         }
      } catch (Exception ex) {
         System.out.println(ex.getMessage());
         ex.printStackTrace();
      }
   }

   /**
    * Loads the main menu images, skipping any already loaded, so repeat calls after a reset cost
    * nothing. menuButtons has seven entries, menu0 to menu6, one for each main menu item.
    */
   private void loadMenuImages() {
      if (this.logoBackground == null) {
         this.logoBackground = Drawing.loadImage("logo");
      }

      int idx;
      for (idx = 0; idx < this.menuButtons.length; ++idx) {
         if (this.menuButtons[idx] == null) {
            this.menuButtons[idx] = Drawing.loadImage("menu" + idx);
         }
      }

      if (this.menuCenterImage == null) {
         this.menuCenterImage = Drawing.loadImage("menuback");
      }

      if (this.menuLeftArrow == null) {
         this.menuLeftArrow = Drawing.loadImage("menuleft");
      }

      if (this.menuRightArrow == null) {
         this.menuRightArrow = Drawing.loadImage("menuright");
      }

   }

   /**
    * Drops the menu image references and requests a collection. loadMenuImages reloads them on the
    * next visit through scene 2.
    */
   public final void unloadMenuImages() {
      if (this.logoBackground != null) {
         this.logoBackground = null;
      }

      int index;
      for (index = 0; index < this.menuButtons.length; ++index) {
         if (this.menuButtons[index] != null) {
            this.menuButtons[index] = null;
         }
      }

      if (this.menuCenterImage != null) {
         this.menuCenterImage = null;
      }

      if (this.menuLeftArrow != null) {
         this.menuLeftArrow = null;
      }

      if (this.menuRightArrow != null) {
         this.menuRightArrow = null;
      }

      System.gc();
   }

   /**
    * sceneStep is reset and prevScene recorded before the new scene's images load. Each branch
    * only loads images that are still null, so entering a scene again reuses what is already held.
    */
   public final void setScene(byte newScene) {
      sceneStep = 0;
      prevScene = scene;
      scene = newScene;
      switch (newScene) {
         case 0: //开始动画用的logo
            GameCanvas game = this;
            if (this.logoImage == null) {
               game.logoImage = Drawing.loadImage("logo1");
            }

            for (int imgIdx = 0; imgIdx < game.logoFrames.length; ++imgIdx) {
               if (game.logoFrames[imgIdx] == null) {
                  game.logoFrames[imgIdx] = Drawing.loadImage("logo2_" + imgIdx);
               }
            }
            break;
         case 2: //loading画面
            if (this.loadingBarFill == null) {
               this.loadingBarFill = Drawing.loadImage("loadup");
            }

            if (this.loadingBarBack == null) {
               this.loadingBarBack = Drawing.loadImage("loaddown");
            }
            break;
         case 9: //帮助和游戏信息界面背景
         case 10:
            if (this.menuBackground == null) {
               this.menuBackground = Drawing.loadImage("bg");
            }
            break;
         // Entering the stats page sums each equipped item's four bonuses. It then loads the
         // frame, equipment, money, hero and button images that the stats, bag, tasks and skills
         // pages draw.
         case 17: //游戏中的菜单项-角色属性
            statAttackBonus = 0;
            statArmorBonus = 0;
            statHpBonus = 0;
            statMpBonus = 0;

            for (int equipIdx = 0; equipIdx < Player.equips.length; ++equipIdx) {
               statAttackBonus += Player.equips[equipIdx].attackBonus;
               statArmorBonus += Player.equips[equipIdx].armorBonus;
               statHpBonus += Player.equips[equipIdx].hpBonus;
               statMpBonus += Player.equips[equipIdx].mpBonus;
            }

            for (int i = 0; i < this.equipImages.length; ++i) {
               if (this.equipImages[i] == null) {
                  this.equipImages[i] = Drawing.loadImage("equip" + i);
               }
            }

            if (this.moneyImage == null) {
               this.moneyImage = Drawing.loadImage("money");
            }

            if (this.propertyFrame == null) {
               this.propertyFrame = Drawing.loadImage("PropertyFrame");
            }

            if (this.propertyFrameClip == null) {
               this.propertyFrameClip = Drawing.loadImage("PropertyFrameClip");
            }

            if (this.propertyFrameEnd == null) {
               this.propertyFrameEnd = Drawing.loadImage("PropertyFrameEnd");
            }

            if (this.propertyFrameChoice == null) {
               this.propertyFrameChoice = Drawing.loadImage("PropertyFrameChoice");
            }

            if (this.propertyFrameWord == null) {
               this.propertyFrameWord = Drawing.loadImage("PropertyFrameWord");
            }

            if (this.heroFrontImage == null) {
               this.heroFrontImage = Drawing.loadImage("Herofront");
            }

            if (this.okImage == null) {
               this.okImage = Drawing.loadImage("ok");
            }

            if (this.cancelImage == null) {
               this.cancelImage = Drawing.loadImage("cancle");
            }
            break;
         // The trade screen renders the gold number once here, and paint re-renders it when gold
         // changes.
         case 23: //交易菜单
            if (this.moneyImage == null) {
               this.moneyImage = Drawing.loadImage("money");
            }

            if (this.leftOrRightImage == null) {
               this.leftOrRightImage = Drawing.loadImage("LeftOrRight");
            }

            if (this.okImage == null) {
               this.okImage = Drawing.loadImage("ok");
            }

            if (this.cancelImage == null) {
               this.cancelImage = Drawing.loadImage("cancle");
            }

            if (goldImage == null) {
               goldImage = Drawing.drawNumber(Player.gold, "NumRed", 8, 11);
            }

            if (this.propertyFrame == null) {
               this.propertyFrame = Drawing.loadImage("PropertyFrame");
            }

            if (this.propertyFrameClip == null) {
               this.propertyFrameClip = Drawing.loadImage("PropertyFrameClip");
            }

            if (this.propertyFrameEnd == null) {
               this.propertyFrameEnd = Drawing.loadImage("PropertyFrameEnd");
            }
            break;
         // HUD images for play. The magic bar image is kept in Layout, not in this class.
         case 24: //以下为游戏中的图片
            if (this.disconvertImage == null) {
               this.disconvertImage = Drawing.loadImage("disconvert");
            }

            if (Layout.magicBarImage == null) {
               Layout.magicBarImage = Drawing.loadImage("magicbar");
            }

            if (this.heroIconImage == null) {
               this.heroIconImage = Drawing.loadImage("heroIcon");
            }

            if (this.hpIconImage == null) {
               this.hpIconImage = Drawing.loadImage("hp");
            }

            if (this.mpIconImage == null) {
               this.mpIconImage = Drawing.loadImage("mp");
            }
      }

      // Coming back to the main menu plays music track 4, except when returning from the
      // sound, help, info, exit-confirm or link-prompt scenes.
      if (scene == 6 && prevScene != 9 && prevScene != 10 && prevScene != 8 && prevScene != 26 && prevScene != 27) {
         this.soundManager.play(4, -1);
      }

   }

   /**
    * While paused, the first key press only resumes the game and replays the last music track. It is
    * not passed on to any scene.
    */
   public final void keyPressed(int keyCode) {
      if (this.paused) {
         this.paused = false;
         this.soundManager.play(this.soundManager.resumeSoundId, -1);
      } else {
         // Key code -11 is ignored entirely.
         if (keyCode == -11) {
            return;
         }

         // Digits 6, 4, 8 and 2 (codes 54, 52, 56, 50) are folded onto right, left, down and up
         // (-4, -3, -2, -1), as the help text lists. Each scene below therefore tests only the
         // negative codes.
         switch (keyCode) { //方向键&数字键
            case -4:
            case 54:
               keyCode = -4;
               break;
            case -3:
            case 52:
               keyCode = -3;
               break;
            case -2:
            case 56:
               keyCode = -2;
               break;
            case -1:
            case 50:
               keyCode = -1;
         }

         // The centre key (-5) and digit 5 (53) never count as a held direction. Any other key,
         // soft keys included, is stored in lastKey and sets keyHeld.
         if (keyCode != 53 && keyCode != -5) {
            this.lastKey = keyCode;
            this.keyHeld = true;
         }

         int handledKey;
         switch (scene) {
            // sceneStep is the selected item, 0 to 6. Right and left wrap around, and the left
            // soft key (-6) or centre key (-5) opens the item.
            case 6: { // 主菜单
               handledKey = keyCode;
               GameCanvas game = this;
               switch (handledKey) {
                  case -6:
                  case -5:
                     switch (sceneStep) {
                        // New game and continue both pass through scene 5, the load screen.
                        // newGame tells the world whether to start fresh.
                        case 0: // new game
                           game.soundManager.stop();
                           game.world.newGame = true;
                           game.setScene((byte) 5);
                           return;
                        // The stored-slot count is read before applyItem. When it is 0, continue
                        // falls back to a new game.
                        case 1:
                           boolean inventoryHasItems = false;
                           if (game.world.countSlotItems() > 0) {
                              inventoryHasItems = true;
                           }

                           game.world.applyItem();
                           if (inventoryHasItems) {
                              game.soundManager.stop();
                              game.world.newGame = false;
                              game.setScene((byte) 5);
                           } else {
                              game.soundManager.stop();
                              game.world.newGame = true;
                              game.setScene((byte) 5);
                           }
                           return;
                        case 2:
                           game.setScene((byte) 8);
                           return;
                        case 3:
                           openWebsite();
                           return;
                        case 4:
                           game.setScene((byte) 9);
                           return;
                        case 5:
                           game.setScene((byte) 10);
                           return;
                        // Item 6 opens the exit confirmation (scene 26).
                        case 6:
                           game.setScene((byte) 26);
                        default:
                           return;
                     }
                  case -4:
                     if (sceneStep + 1 > 6) {
                        sceneStep = 0;
                     } else {
                        ++sceneStep;
                     }
                     return;
                  case -3:
                     if (sceneStep - 1 < 0) {
                        sceneStep = 6;
                     } else {
                        --sceneStep;
                     }
                     return;
                  default:
                     return;
               }
            }
            // Scenes 7 and 25 share one six-item menu (0 to 5) moved with up and down, wrapping.
            // The right soft key returns to play and drops the help background. In scene 25, left
            // leaves for the tasks page.
            case 7: //游戏菜单
            case 25: {
               handledKey = keyCode;
               GameCanvas game = this;
               switch (handledKey) {
                  case -7: //触发返回
                     game.setScene((byte) 24);
                     game.menuBackground = null; // 帮助和作者信息用
                     return;
                  case -6:
                  case -5:
                     switch (sceneStep) {
                        case 0:
                           game.setScene((byte) 24);
                           return;
                        case 1: //声音菜单
                           game.setScene((byte) 8);
                           sceneStep = 0;
                           return;
                        case 2: //帮助
                           game.setScene((byte) 9);
                           return;
                        // The save shows its message through the world and returns straight to
                        // play.
                        case 3: //保存
                           game.world.saveGame();
                           game.world.messageVisible = true;
                           game.world.message = "系统:保存成功";
                           game.setScene((byte) 24);
                           return;
                        // Loading a save only changes scene when a stored slot was counted;
                        // otherwise the key does nothing beyond applyItem.
                        case 4: //提取记忆
                           boolean inventoryHasItems = false;
                           if (game.world.countSlotItems() > 0) {
                              inventoryHasItems = true;
                           }

                           game.world.applyItem();
                           if (inventoryHasItems) {
                              game.soundManager.stop();
                              game.world.newGame = false;
                              game.setScene((byte) 5);
                              return;
                           }
                           return;
                        case 5:
                           game.setScene((byte) 28);
                           return;
                        default:
                           return;
                     }
                  case -3:
                     if (25 == scene) {
                        game.setScene((byte) 19);
                        return;
                     }
                     break;
                  case -2:
                     if (sceneStep + 1 > 5) {
                        sceneStep = 0;
                     } else {
                        ++sceneStep;
                     }
                     return;
                  case -1:
                     if (sceneStep - 1 < 0) {
                        sceneStep = 5;
                     } else {
                        --sceneStep;
                     }
               }
               return;
            }
            // Sound prompt: back turns sound off (soundOn 0), confirm turns it on (soundOn 1). Both
            // return to whatever scene opened it.
            case 8: {
               handledKey = keyCode;
               GameCanvas game = this;
               switch (handledKey) {
                  case -7:
                     game.soundManager.soundOn = 0;
                     game.soundManager.stop();
                     game.setScene(prevScene);
                     return;
                  case -6:
                  case -5:
                     game.soundManager.soundOn = 1;
                     game.soundManager.play(game.soundManager.resumeSoundId, -1);
                     game.setScene(prevScene);
                     return;
                  default:
                     return;
               }
            }
            // Right and left turn pages within 0 to helpPageCount − 1 without wrapping. Any soft
            // key or the centre key returns to the scene that opened help and drops the
            // background.
            case 9: { //游戏帮助
               handledKey = keyCode;
               GameCanvas game = this;
               switch (handledKey) {
                  case -7:
                  case -6:
                  case -5:
                     sceneStep = 0;
                     game.setScene(prevScene);
                     game.menuBackground = null; //把背景置为空
                     return;
                  case -4:
                     if (sceneStep < game.helpPageCount - 1) {
                        ++sceneStep;
                     }
                     return;
                  case -3:
                     if (sceneStep > 0) {
                        --sceneStep;
                     }
                  default:
                     return;
               }
            }
            case 10: { //游戏信息
               handledKey = keyCode;
               GameCanvas game = this;
               switch (handledKey) {
                  case -7:
                  case -6:
                  case -5:
                     game.setScene(prevScene);
                  default:
                     return;
               }
            }
            // The right soft key exits the application. Confirm stops the music and goes back
            // through loading to the main menu.
            case 12: { //Game over
               handledKey = keyCode;
               GameCanvas game = this;
               switch (handledKey) {
                  case -7:
                     GameMIDlet.exitApp();
                     break;
                  case -6:
                  case -5:
                     game.soundManager.stop();
                     game.setScene((byte) 2);
                     return;
                  default:
                     return;
               }
               return;
            }
            // Up and down cycle over the three equipment slots. Right opens the bag with its list
            // scrolled to the top, and the right soft key returns to play and frees the page
            // images.
            case 17: { //角色属性
               handledKey = keyCode;
               GameCanvas game = this;
               switch (handledKey) {
                  case -7:
                     game.setScene((byte) 24);
                     game.releaseImages();
                     return;
                  case -4:
                     sceneStep = 0;
                     game.listY = game.listTopY;
                     game.setScene((byte) 18);
                     return;
                  case -3:
                     return;
                  case -2:
                     if (sceneStep + 1 > 2) {
                        sceneStep = 0;
                     } else {
                        ++sceneStep;
                     }
                     return;
                  case -1:
                     if (sceneStep - 1 < 0) {
                        sceneStep = 2;
                     } else {
                        --sceneStep;
                     }
                  default:
                     return;
               }
            }
            // Using an item takes two confirms: the first sets confirmState to 1 and shows the
            // prompt, the second calls useItem(1). The right soft key first cancels a pending
            // prompt and only leaves on a second press. Any move resets confirmState.
            case 18: { //包裹查看
               handledKey = keyCode;
               GameCanvas game = this;
               switch (handledKey) {
                  case -7:
                     if (game.confirmState == 1) {
                        game.confirmState = 0;
                        return;
                     }

                     game.setScene((byte) 24);
                     game.releaseImages();
                     return;
                  case -6:
                  case -5:
                     ++game.confirmState;
                     if (2 == game.confirmState) {
                        game.useItem(1);
                        game.confirmState = 0;
                     }
                     return;
                  case -4:
                     game.confirmState = 0;
                     game.setScene((byte) 20);
                     return;
                  case -3:
                     game.confirmState = 0;
                     game.setScene((byte) 17);
                     return;
                  case -2:
                     game.confirmState = 0;
                     if (Player.inventory.size() > 0) {
                        // The cursor is clamped to the last inventory row, and moving on from
                        // there does nothing.
                        if (sceneStep >= Player.inventory.size() - 1) {
                           sceneStep = Player.inventory.size() - 1;
                           return;
                        }

                        ++sceneStep;
                        // With listRows 5 and listY at listTopY, moving from row 4 to row 5 gives
                        // listY + 5 × fontHeight > listTopY + 4 × fontHeight, so listY rises one
                        // row and row 5 shows at the bottom of the window.
                        if (game.listY + sceneStep * Layout.fontHeight > game.listTopY + (game.listRows - 1) * Layout.fontHeight) {
                           game.listY -= Layout.fontHeight;
                        }
                     }
                     return;
                  case -1:
                     game.confirmState = 0;
                     if (Player.inventory.size() > 0) {
                        if (sceneStep <= 0) {
                           sceneStep = 0;
                           return;
                        }

                        --sceneStep;
                        // Moving above the first visible row scrolls listY back down one row.
                        if (game.listY + sceneStep * Layout.fontHeight < game.listTopY) {
                           game.listY += Layout.fontHeight;
                        }
                     }
                  default:
                     return;
               }
            }
            case 19: { //任务查看
               handledKey = keyCode;
               GameCanvas game = this;
               switch (handledKey) {
                  case -7:
                     game.setScene((byte) 24);
                     game.releaseImages();
                     return;
                  case -4:
                     game.setScene((byte) 25);
                     return;
                  case -3:
                     sceneStep = 0;
                     game.listY = game.listTopY;
                     game.setScene((byte) 20);
                     return;
                  default:
                     return;
               }
            }
            // Left goes to the bag, right to the tasks page, and up and down move through the
            // skill rows.
            case 20: {
               handledKey = keyCode;
               GameCanvas game = this;
               switch (handledKey) {
                  case -7:
                     game.setScene((byte) 24);
                     game.releaseImages();
                     return;
                  case -4:
                     game.setScene((byte) 19);
                     return;
                  case -3:
                     game.setScene((byte) 18);
                     return;
                  case -2:
                     // skillIndex wraps over 0 to lastSkillIndex inclusive.
                     if (game.skillIndex > game.lastSkillIndex - 1) {
                        game.skillIndex = 0;
                     } else {
                        ++game.skillIndex;
                     }
                     return;
                  case -1:
                     if (game.skillIndex < 1) {
                        game.skillIndex = game.lastSkillIndex;
                     } else {
                        --game.skillIndex;
                     }
                  default:
                     return;
               }
            }
            // Either answer leads on to the reel animation (scene 1). Only the right soft key
            // turns sound off.
            case 21: { //声音提示菜单
               handledKey = keyCode;
               GameCanvas game = this;
               switch (handledKey) {
                  case -7: //取消
                     game.soundManager.soundOn = 0;
                     game.soundManager.stop();
                     game.setScene((byte) 1);
                     break;
                  case -6:
                  case -5:
                     game.soundManager.soundOn = 1;
                     game.setScene((byte) 1);
               }
               // This play call runs for every key pressed in this scene, including keys that do
               // not leave it.
               game.soundManager.play(5, 1);
               return;
            }
            // Buy and sell both open the trade screen with different multipliers. Leave returns to
            // play and releases the world's shop session. Up and down wrap over the three rows.
            case 22: { //商店菜单
               handledKey = keyCode;
               GameCanvas game = this;
               switch (handledKey) {
                  case -6:
                  case -5:
                     switch (sceneStep) {
                        case 0:
                           game.shopMode = 0;
                           game.shopAction = "买进";
                           game.priceMultiplier = 2;
                           game.setScene((byte) 23);
                           break;
                        case 1:
                           game.shopMode = 1;
                           game.shopAction = "出售";
                           game.priceMultiplier = 1;
                           game.setScene((byte) 23);
                           break;
                        case 2:
                           game.setScene((byte) 24);
                           game.world.releaseSession();
                           return;
                        default:
                           return;
                     }
                     break;
                  case -2:
                     if (sceneStep + 1 > 2) {
                        sceneStep = 0;
                     } else {
                        ++sceneStep;
                     }
                     break;
                  case -1:
                     if (sceneStep - 1 < 0) {
                        sceneStep = 2;
                     } else {
                        --sceneStep;
                     }
               }
               return;
            }
            // shopStep 0 means browsing, and 1 or more means the quantity dialog is open. The
            // right soft key closes everything, resets the count and dialog, and drops the trade
            // images, including the gold cache.
            case 23: { //交易菜单
               handledKey = keyCode;
               GameCanvas game = this;
               switch (handledKey) {
                  case -7:
                     game.world.buyCount = 1;
                     game.world.shopStep = 0;
                     game.setScene((byte) 24);
                     game.shopListY = game.listBaseY;
                     game.world.releaseSession();
                     GameCanvas game1 = game;
                     game.moneyImage = null;
                     game1.leftOrRightImage = null;
                     game1.okImage = null;
                     game1.cancelImage = null;
                     goldImage = null;
                     game1.propertyFrame = null;
                     game1.propertyFrameClip = null;
                     game1.propertyFrameEnd = null;
                     System.gc();
                     return;
                  case -6:
                  case -5:
                     // Each confirm bumps shopStep. The first opens the dialog and the second
                     // carries out the trade and closes it. A purchase needs price × buyCount
                     // gold: price 30 and count 3 need 90, which tradeItem and the gold update
                     // then settle. A shortfall starts the warning timer instead, and a sale goes
                     // to useItem(0).
                     ++game.world.shopStep;
                     if (game.world.shopStep >= 2) {
                        if (game.shopMode == 0) {
                           if (Player.gold >= game.world.itemTable[game.world.itemIndexes[sceneStep]].price * game.world.buyCount) {
                              game.world.tradeItem(2, game.world.itemIndexes[sceneStep], game.world.buyCount);
                              Player.gold -= game.world.itemTable[game.world.itemIndexes[sceneStep]].price * game.world.buyCount;
                              game.world.buyCount = 1;
                           } else {
                              game.messageTime = System.currentTimeMillis();
                              game.world.buyCount = 1;
                           }
                        } else {
                           game.useItem(0);
                        }

                        game.world.shopStep = 0;
                     }

                     if (game.shopMode == 0) {
                        // With nothing for sale no quantity dialog opens.
                        if (game.world.itemIndexes.length <= 0) {
                           game.world.shopStep = 0;
                        }
                        return;
                     }

                     // In sell mode the dialog remembers the inventory row under the cursor and
                     // starts with buyCount set to the whole stack. An empty bag closes the dialog
                     // again.
                     if (Player.inventory.size() > 0) {
                        game.selectedItem = (Item) Player.inventory.elementAt(sceneStep);
                        game.world.buyCount = game.selectedItem.count;
                     } else {
                        game.world.shopStep = 0;
                     }
                     return;
                  // Right raises the quantity, wrapping past the top to 1. The top is 99 when
                  // buying and the selected stack's count when selling. shopStep becomes 2, so the
                  // next confirm trades.
                  case -4:
                     if (game.world.shopStep > 0) {
                        if (game.shopMode == 0) {
                           game.world.buyCount = game.world.buyCount > 98 ? 1 : ++game.world.buyCount;
                        } else {
                           game.world.buyCount = game.world.buyCount > game.selectedItem.count - 1 ? 1 : ++game.world.buyCount;
                        }

                        game.world.shopStep = 2;
                     }
                     return;
                  case -3:
                     if (game.world.shopStep > 0) {
                        if (game.shopMode == 0) {
                           // Left lowers the quantity, wrapping from 1 to 99 when buying or to the
                           // full stack when selling.
                           game.world.buyCount = game.world.buyCount < 2 ? 99 : --game.world.buyCount;
                        } else {
                           game.world.buyCount = game.world.buyCount < 2 ? game.selectedItem.count : --game.world.buyCount;
                        }

                        game.world.shopStep = 2;
                     }
                     return;
                  // Up and down close any open dialog and move the cursor. They clamp at the list
                  // ends and scroll shopListY over shopRows visible rows, just as the bag scrolls
                  // listY.
                  case -2: //更换交易物品列表
                     game.world.shopStep = 0;
                     if (game.shopMode == 0) {
                        if (game.world.itemIndexes.length > 0) {
                           if (sceneStep >= game.world.itemIndexes.length - 1) {
                              sceneStep = game.world.itemIndexes.length - 1;
                              return;
                           }

                           ++sceneStep;
                           if (game.shopListY + sceneStep * Layout.fontHeight > game.listBaseY + (game.shopRows - 1) * Layout.fontHeight) {
                              game.shopListY -= Layout.fontHeight;
                           }
                        }
                     } else if (Player.inventory.size() > 0) {
                        if (sceneStep >= Player.inventory.size() - 1) {
                           sceneStep = Player.inventory.size() - 1;
                           return;
                        }

                        ++sceneStep;
                        if (game.shopListY + sceneStep * Layout.fontHeight > game.listBaseY + (game.shopRows - 1) * Layout.fontHeight) {
                           game.shopListY -= Layout.fontHeight;
                        }
                     }
                     return;
                  case -1:
                     game.world.shopStep = 0;
                     if (game.shopMode == 0) {
                        if (game.world.itemIndexes.length > 0) {
                           if (sceneStep <= 0) {
                              sceneStep = 0;
                              return;
                           }

                           --sceneStep;
                           if (game.shopListY + sceneStep * Layout.fontHeight < game.listBaseY) {
                              game.shopListY += Layout.fontHeight;
                           }
                        }
                     } else if (Player.inventory.size() > 0) {
                        if (sceneStep <= 0) {
                           sceneStep = 0;
                           return;
                        }

                        --sceneStep;
                        if (game.shopListY + sceneStep * Layout.fontHeight < game.listBaseY) {
                           game.shopListY += Layout.fontHeight;
                        }
                     }
                  default:
                     return;
               }
            }
            // Keys reach the world first. The soft keys open the game menu (right) or the stats
            // page (left) only when the world is not busy. Nothing is handled while the death
            // timer runs.
            case 24: { //游戏中
               handledKey = keyCode;
               GameCanvas game = this;
               if ((game.world.actors[0]).timer == 0) {
                  game.world.handleKey(handledKey);
                  if (!game.world.busy) {
                     switch (handledKey) {
                        case -7:
                           game.setScene((byte) 7);
                           return;
                        case -6:
                           game.setScene((byte) 17);
                        default:
                     }
                  }
               }

               return;
            }
            // The right soft key returns to the main menu; the left soft key leads on to the link
            // prompt.
            case 26: { //退出确认
               handledKey = keyCode;
               GameCanvas game = this;
               switch (handledKey) {
                  case -7:
                     game.setScene((byte) 6);
                     return;
                  case -6:
                     game.setScene((byte) 27);
                  default:
                     return;
               }
            }
            // The left soft key opens the web page, which then exits. The right soft key returns
            // to the main menu when the prompt came from it, or exits when it came from the exit
            // confirmation.
            case 27: { //外部链接提醒
               handledKey = keyCode;
               GameCanvas game = this;
               switch (handledKey) {
                  case -7:
                     if (prevScene == 6) {
                        game.setScene((byte) 6);
                        return;
                     }

                     if (prevScene == 26) {
                        GameMIDlet.exitApp();
                     }
                     break;
                  case -6:
                     openWebsite();
                  default:
                     return;
               }
               return;
            }
            // Reached from game menu item 5. The right soft key resumes play, and the left soft
            // key stops the music and goes back through loading to the main menu.
            case 28: { //返回主菜单确认
               handledKey = keyCode;
               GameCanvas game = this;
               switch (handledKey) {
                  case -7:
                     game.setScene((byte) 24);
                     break;
                  case -6:
                     game.soundManager.stop();
                     game.setScene((byte) 2);
                  default:
                     return;
               }
            }
            default:
         }

      }
   }

   public final void paint(Graphics graphics) {
      // A 120×50 box with a 1 px black border, centred on the 176×208 layout at ((176 − 120) / 2,
      // (208 − 50) / 2) = (28, 79). frameCounter does not advance while paused.
      if (this.paused) {
         graphics.setColor(0);
         graphics.fillRect((Layout.width - 120) / 2 - 1, (Layout.height - 50) / 2 - 1, 122, 52);
         graphics.setColor(16177275);
         graphics.fillRect((Layout.width - 120) / 2, (Layout.height - 50) / 2, 120, 50);
         graphics.setColor(0);
         graphics.setFont(Layout.font);
         Drawing.drawText("按任意键继续", Layout.width >> 1, (Layout.height >> 1) - (Layout.fontHeight >> 1), Layout.anchorTopCenter, 0, graphics);
      } else {
         // Incremented here rather than in run, so it counts painted frames.
         if (++frameCounter > 1000) {
            frameCounter = 0;
         }

         int index;
         switch (scene) {
            // Both logo scenes advance sceneStep on every paint, and run's thresholds of 30 and 70
            // read it.
            case 0:
            case 1: {
               Graphics gfx = graphics;
               GameCanvas game = this;
               switch (scene) {
                  case 0:
                     clearScreen(gfx, 0);
                     gfx.drawImage(game.logoImage, Layout.width / 2, Layout.height / 2, Layout.anchorCenter);
                     break;
                  case 1:
                     clearScreen(gfx, 0);
                     gfx.drawImage(game.logoFrames[game.logoFrames.length - 1], Layout.width / 2, Layout.height / 2, Layout.anchorCenter);
                     // Reel timeline: frames 0–9 show fixed frames 2, 0 and 1 sliding down. Frames
                     // 10–39 cycle each reel through frames 5, 6 and 7, offset by one and stepping
                     // every fifth slotFrame. At frame 50 the reels switch to frames 3, 2 and 4 at
                     // their final offsets. The other frames keep the last images.
                     if (sceneStep < 10) {
                        if (sceneStep == 0) {
                           game.slotPosX1 = 13;
                           game.slotPosX2 = 63;
                           game.slotPosX3 = 113;
                           game.slotY3 = 80;
                           game.slotY2 = 80;
                           game.slotY1 = 80;
                        }
                        game.slotImage1 = game.logoFrames[2];
                        game.slotImage2 = game.logoFrames[0];
                        game.slotImage3 = game.logoFrames[1];
                     } else if (sceneStep < 40) {
                        if (sceneStep == 10) {
                           game.slotPosX1 = 11;
                           game.slotPosX2 = 62;
                           game.slotPosX3 = 114;
                           game.slotY3 = 77;
                           game.slotY2 = 77;
                           game.slotY1 = 77;
                           game.slotIndex1 = 5;
                           game.slotIndex2 = 6;
                           game.slotIndex3 = 7;
                        }
                        ++game.slotFrame;
                        if (game.slotFrame % 5 == 0) { //5帧,帧动画用
                           game.slotIndex1 = nextFrameIndex(game.slotIndex1);
                           game.slotIndex2 = nextFrameIndex(game.slotIndex2);
                           game.slotIndex3 = nextFrameIndex(game.slotIndex3);
                        }
                        game.slotImage1 = game.logoFrames[game.slotIndex1];
                        game.slotImage2 = game.logoFrames[game.slotIndex2];
                        game.slotImage3 = game.logoFrames[game.slotIndex3];
                     } else if (sceneStep < 60 && sceneStep == 50) {
                        game.slotImage1 = game.logoFrames[3];
                        game.slotImage2 = game.logoFrames[2];
                        game.slotImage3 = game.logoFrames[4];
                        game.slotY1 = 86;
                        game.slotPosX1 = 12;
                        game.slotY2 = 85;
                        game.slotPosX2 = 64;
                        game.slotY3 = 90;
                        game.slotPosX3 = 122;
                     }

                     if (game.slotImage1 != null && game.slotImage2 != null && game.slotImage3 != null) {
                        // Each reel is clipped to its own 50×65 window. slotPosX* is passed as x
                        // and slotY* as y. For the first 10 frames the images slide down 4 px per
                        // frame (y from 80 to 116).
                        gfx.setClip(9, 70, 50, 65);
                        gfx.drawImage(game.slotImage1, game.slotPosX1, game.slotY1, 0);
                        gfx.setClip(61, 70, 50, 65);
                        gfx.drawImage(game.slotImage2, game.slotPosX2, game.slotY2, 0);
                        gfx.setClip(113, 70, 50, 65);
                        gfx.drawImage(game.slotImage3, game.slotPosX3, game.slotY3, 0);
                        if (sceneStep < 10) {
                           game.slotY1 += 4;
                           game.slotY2 += 4;
                           game.slotY3 += 4;
                        }
                     }
                     break;
                  default:
                     break;
               }

               ++sceneStep;
               return;
            }
            // clearScreen also resets the clip that the previous bar draw narrowed. The fill is
            // clipped to loadProgress / loadTotal of the width: at 10 of 20 it shows 10 × 176 / 20
            // = 88 px.
            case 2: {
               Graphics gfx1 = graphics;
               GameCanvas game = this;
               clearScreen(gfx1, 0);
               if (loadProgress > 0) {
                  gfx1.setColor(0);
                  gfx1.fillRect(0, 0, Layout.width, Layout.height);
                  gfx1.setColor(255, 255, 255);
                  gfx1.setFont(Layout.font);
                  Drawing.drawText("Loading", Layout.width / 2, Layout.height / 2 - 20, Layout.anchorTopCenter, 16777215, gfx1);
                  gfx1.drawImage(game.loadingBarBack, Layout.width / 2, Layout.height / 2 + 54, Layout.anchorCenter);
                  gfx1.setClip(0, 0, loadProgress * Layout.width / loadTotal, Layout.height);
                  gfx1.drawImage(game.loadingBarFill, Layout.width / 2, Layout.height / 2 + 54, Layout.anchorCenter);
               }
               break;
            }
            // The bar fill grows as sceneStep × 176 / 21 px, for example 83 px at step 10.
            case 5: {
               Graphics gfx1 = graphics;
               GameCanvas game1 = this;
               clearScreen(gfx1, 0);
               // loadStep runs on every paint of scene 5, once per step. After step 21 the bar is
               // full, music track 1 plays and the story scene 14 starts.
               game1.world.loadStep(sceneStep);
               if (sceneStep <= 21) {
                  gfx1.setColor(0);
                  gfx1.fillRect(0, 0, Layout.width, Layout.height);
                  gfx1.setColor(255, 255, 255);
                  gfx1.setFont(Layout.font);
                  Drawing.drawText("Loading", Layout.width / 2, Layout.height / 2, Layout.anchorTopCenter, 16777215, gfx1);
                  gfx1.drawImage(game1.loadingBarBack, Layout.width / 2, Layout.height / 2 + 54, Layout.anchorCenter);
                  gfx1.setClip(0, 0, sceneStep * Layout.width / 21, Layout.height);
                  gfx1.drawImage(game1.loadingBarFill, Layout.width / 2, Layout.height / 2 + 54, Layout.anchorCenter);
                  ++sceneStep;
                  return;
               }

               game1.soundManager.play(1, -1);
               game1.setScene((byte) 14);
               break;
            }
            // sceneStep picks which of the seven button images sits on the centre plate at 4/5 of
            // the height. Every third frame both arrows move 2 px inward, which makes them pulse.
            case 6: {
               Graphics gfx2 = graphics;
               GameCanvas game2 = this;
               gfx2.drawImage(game2.logoBackground, 0, 0, Layout.anchorTopLeft);
               gfx2.setFont(Layout.font);
               gfx2.drawImage(game2.menuCenterImage, Layout.width / 2, (Layout.height << 2) / 5, Layout.anchorCenter);
               gfx2.drawImage(game2.menuButtons[sceneStep], Layout.width / 2, (Layout.height << 2) / 5, Layout.anchorCenter);
               if (frameCounter % 3 == 0) {
                  gfx2.drawImage(game2.menuLeftArrow, Layout.width / 2 - game2.menuCenterImage.getWidth() / 2 + 7 - 1, (Layout.height << 2) / 5, Layout.anchorCenter);
                  gfx2.drawImage(game2.menuRightArrow, Layout.width / 2 + game2.menuCenterImage.getWidth() / 2 - 7 + 1, (Layout.height << 2) / 5, Layout.anchorCenter);
               } else {
                  gfx2.drawImage(game2.menuLeftArrow, Layout.width / 2 - game2.menuCenterImage.getWidth() / 2 + 7 + 1, (Layout.height << 2) / 5, Layout.anchorCenter);
                  gfx2.drawImage(game2.menuRightArrow, Layout.width / 2 + game2.menuCenterImage.getWidth() / 2 - 7 - 1, (Layout.height << 2) / 5, Layout.anchorCenter);
               }
               break;
            }
            case 7:
               this.world.drawWorld(graphics);
               drawMainMenu(graphics);
               return;
            case 8:
               this.drawSoundPrompt(graphics);
               return;
            case 9:
               this.drawHelp(graphics);
               return;
            case 10:
               this.drawCredits(graphics);
               return;
            // The message is typed one character every 8 frames and starts over once it is fully
            // shown. The Layout counter and restart flag are set on every paint of this screen.
            case 12: { //Game over
               Graphics gfx3 = graphics;
               GameCanvas game2 = this;
               Layout.counter = 0;
               Layout.restartFlag = true;
               String text = "英雄死亡，游戏结束!";
               clearScreen(gfx3, 0);
               gfx3.setColor(255, 255, 255);
               gfx3.setFont(Layout.font);
               gfx3.drawString(text.substring(0, sceneStep), Layout.width / 2, Layout.height / 3, Layout.anchorBaselineCenter);
               gfx3.drawString("返回菜单", 0, Layout.height, Layout.anchorBottomLeft);
               if (frameCounter % 8 == 0) {
                  ++sceneStep;
                  if (sceneStep > text.length()) {
                     sceneStep = 0;
                  }
               }
               return;
            }
            // Steps 0 to 21 of the story show the same loading bar as scene 5, filling at
            // sceneStep × 176 / 21 px.
            case 14: {
               if (sceneStep > 25) {
                  this.world.drawWorld(graphics);
               }

               Graphics gfx1 = graphics;
               GameCanvas game1 = this;
               clearScreen(gfx1, 0);
               if (sceneStep <= 21) {
                  gfx1.setColor(0);
                  gfx1.fillRect(0, 0, Layout.width, Layout.height);
                  gfx1.setColor(255, 255, 255);
                  gfx1.setFont(Layout.font);
                  Drawing.drawText("Loading", Layout.width / 2, Layout.height / 2, Layout.anchorTopCenter, 16777215, gfx1);
                  gfx1.drawImage(game1.loadingBarBack, Layout.width / 2, Layout.height / 2 + 54, Layout.anchorCenter);
                  gfx1.setClip(0, 0, sceneStep * Layout.width / 21, Layout.height);
                  gfx1.drawImage(game1.loadingBarFill, Layout.width / 2, Layout.height / 2 + 54, Layout.anchorCenter);
               } else if (sceneStep > 25 && sceneStep < 35) { //ring drawing
                  for (index = 0; index < 4; ++index) {
                     Drawing.drawRing(Layout.width / 2 - 250, Layout.height / 2 + 250, 500, 500, index * 90, (35 - sceneStep) * 9, true, 0, gfx1);
                  }
               }
               break;
            }
            // For ten frames the arc value passed to the four quarter rings grows from 9 to 90
            // over the world view. After that the screen is filled with a solid colour until run
            // re-enters the story.
            case 15: { //胜利菜单
               this.world.drawWorld(graphics);
               Graphics gfx1 = graphics;
               GameCanvas game1 = this;
               if (sceneStep < 10) {
                  for (index = 0; index < 4; ++index) {
                     Drawing.drawRing(Layout.width / 2 - 250, Layout.height / 2 + 250, 500, 500, index * 90, (sceneStep + 1) * 9, true, 0, gfx1);
                  }
               } else {
                  clearScreen(gfx1, 1048576);
               }
               break;
            }
            case 17:
               this.drawStats(graphics);
               return;
            case 18:
               this.drawInventory(graphics);
               return;
            case 19:
               this.drawTasks(graphics);
               return;
            case 20:
               this.drawSkills(graphics);
               return;
            case 21:
               this.drawSoundPrompt(graphics);
               return;
            case 22: {
               Graphics gfx4 = graphics;
               Drawing.drawPanel((Layout.width - Layout.height / 4) / 2, (Layout.height / 2 - Layout.fontHeight) - 1, Layout.height / 4, Layout.fontHeight * 3 + 1, gfx4);
               gfx4.setColor(14069604);
               gfx4.fillRect((Layout.width - Layout.height / 4) / 2 + 2, (Layout.height / 2 - Layout.fontHeight) + 1 + sceneStep * Layout.fontHeight, Layout.height / 4 - 2, Layout.fontHeight - 2);
               gfx4.setColor(13331544);
               gfx4.setFont(Layout.font);
               gfx4.drawString("买", Layout.width / 2, Layout.height / 2 - Layout.fontHeight, Layout.anchorTopCenter);
               gfx4.drawString("卖", Layout.width / 2, Layout.height / 2, Layout.anchorTopCenter);
               gfx4.drawString("离开", Layout.width / 2, Layout.height / 2 + Layout.fontHeight, Layout.anchorTopCenter);
               return;
            }
            // Drawn in this order: money icon and gold, frames, buttons, highlight bar, then the
            // list clipped to shopRows rows so scrolled-out rows are hidden.
            case 23: {
               Graphics gfx5 = graphics;
               GameCanvas game = this;
               gfx5.setClip(0, 0, Layout.width, Layout.height);
               gfx5.drawImage(game.moneyImage, 0, 54 - game.moneyImage.getHeight(), Layout.anchorTopLeft);
               // 控制金额变更
               if (lastGold != Player.gold) {
                  goldImage = Drawing.drawNumber(lastGold = Player.gold, "NumRed", 8, 11);
               }
               gfx5.drawImage(goldImage, Layout.width / 2, 1, Layout.anchorTopLeft);

               gfx5.drawImage(game.propertyFrame, 0, 0, Layout.anchorTopLeft);
               gfx5.drawImage(game.propertyFrameEnd, 0, Layout.height, Layout.anchorBottomLeft);
               gfx5.drawImage(game.propertyFrameClip, 0, 100, Layout.anchorTopLeft);

               gfx5.setClip(0, 0, Layout.width, Layout.height);
               gfx5.setColor(255, 255, 255);
               gfx5.setFont(Layout.font);
               gfx5.drawImage(game.cancelImage, Layout.width, Layout.height, Layout.anchorBottomRight);
               gfx5.drawImage(game.okImage, 0, Layout.height, Layout.anchorBottomLeft);

               gfx5.setColor(14069604);
               gfx5.fillRect(10, game.shopListY + sceneStep * Layout.fontHeight, Layout.width - 20, Layout.fontHeight);
               gfx5.setClip(10, game.listBaseY, Layout.width - 10, game.shopRows * Layout.fontHeight);
               gfx5.setColor(255, 255, 255);
               // Buying lists the world's shop table through itemIndexes with full prices. Selling
               // lists the inventory with stack counts and half of each price as its sale value.
               if (game.shopMode == 0) {
                  if (game.world.itemIndexes.length <= 0) {
                     gfx5.drawString("没有任何物品", 10, game.listBaseY, Layout.anchorTopLeft);
                  } else {
                     gfx5.setColor(13331544);
                     for (index = 0; index < game.world.itemIndexes.length; ++index) {
                        gfx5.drawString(game.world.itemTable[game.world.itemIndexes[index]].name, 10, game.shopListY + index * Layout.fontHeight, Layout.anchorTopLeft);
                        gfx5.drawString("" + game.world.itemTable[game.world.itemIndexes[index]].price, Layout.width - 50, game.shopListY + index * Layout.fontHeight, Layout.anchorTopLeft);
                     }
                  }
               } else if (Player.inventory.size() <= 0) {
                  gfx5.drawString("没有任何物品", 10, game.listBaseY, Layout.anchorTopLeft);
               } else {
                  for (index = 0; index < Player.inventory.size(); ++index) {
                     Item item = (Item) Player.inventory.elementAt(index);
                     gfx5.setColor(13331544);
                     gfx5.drawString(item.name, 10, game.shopListY + index * Layout.fontHeight, Layout.anchorTopLeft);
                     gfx5.drawString("×" + item.count, Layout.font.stringWidth(item.name) + 15, game.shopListY + index * Layout.fontHeight, Layout.anchorTopLeft);
                     gfx5.drawString("" + item.price / 2, Layout.width - 50, game.shopListY + index * Layout.fontHeight, Layout.anchorTopLeft);
                  }
               }

               gfx5.setClip(0, 0, Layout.width, Layout.height);
               // The description of the row under the cursor is rewrapped every frame to the width
               // minus 25. With an empty list, wrappedText keeps whatever it last held.
               if (game.shopMode == 0) {
                  if (game.world.itemIndexes.length > 0) {
                     game.wrappedText = Drawing.wrapText(game.world.itemTable[game.world.itemIndexes[sceneStep]].description, Layout.width - 25, Layout.font);
                  }
               } else if (Player.inventory.size() > 0) {
                  Item item = (Item) Player.inventory.elementAt(sceneStep);
                  game.wrappedText = Drawing.wrapText(item.description, Layout.width - 25, Layout.font);
               }

               gfx5.setColor(13331544);
               if (game.wrappedText != null) {
                  for (index = 0; index < game.wrappedText.length; ++index) {
                     gfx5.drawString(game.wrappedText[index], 10, (Layout.height << 1) / 3 + index * Layout.fontHeight, Layout.anchorTopLeft);
                  }
               }

               // The buy dialog total is buyCount × price × priceMultiplier / 2, so 3 at price 30
               // shows 3 × 30 × 2 / 2 = 90. The sell dialog shows price × 1 / 2 for a single unit,
               // next to the chosen count.
               if (game.world.shopStep > 0) {
                  gfx5.setClip(0, 0, Layout.width, Layout.height);
                  gfx5.setColor(13331544);
                  gfx5.drawString(game.shopAction, Layout.width / 2, (Layout.height - 80) / 2 + 2, Layout.anchorTopCenter);
                  gfx5.setClip(Layout.width / 2 - 60, (Layout.height - 80) / 2, 120, 80);
                  gfx5.drawImage(game.propertyFrameClip, 10, (Layout.height - 80) / 2 - 7, Layout.anchorTopLeft);
                  if (!game.shopAction.equals("出售")) {
                     gfx5.drawString(game.world.itemTable[game.world.itemIndexes[sceneStep]].name, Layout.width / 2, (Layout.height - 80) / 2 + 20, Layout.anchorTopCenter);
                     gfx5.drawString(game.world.buyCount * game.world.itemTable[game.world.itemIndexes[sceneStep]].price * game.priceMultiplier / 2 + "", Layout.width / 2, (Layout.height - 80) / 2 + 40, Layout.anchorTopCenter);
                     gfx5.drawString(game.world.buyCount + "", Layout.width / 2, (Layout.height - 80) / 2 + 60, Layout.anchorTopCenter);
                  } else {
                     Item item = (Item) Player.inventory.elementAt(sceneStep);
                     gfx5.drawString(item.name, Layout.width / 2, (Layout.height - 80) / 2 + 20, Layout.anchorTopCenter);
                     gfx5.drawString(item.price * game.priceMultiplier / 2 + "", Layout.width / 2, (Layout.height - 80) / 2 + 40, Layout.anchorTopCenter);
                     gfx5.drawString(game.world.buyCount + "", Layout.width / 2, (Layout.height - 80) / 2 + 60, Layout.anchorTopCenter);
                  }

                  // The left half of leftOrRightImage is clipped in as the left arrow and its
                  // right half as the right arrow. On every seventh frame both move 3 px outward.
                  int offset = 0;
                  if (frameCounter % 7 == 0) {
                     offset = 3;
                  }

                  gfx5.setClip(Layout.width / 2 - 30 - offset, 0, game.leftOrRightImage.getWidth() / 2, Layout.height);
                  gfx5.drawImage(game.leftOrRightImage, Layout.width / 2 - 30 - offset, (Layout.height - 80) / 2 + 80 - 5, Layout.anchorBottomLeft);
                  gfx5.setClip(Layout.width / 2 + 30 - game.leftOrRightImage.getWidth() / 2 + offset, 0, game.leftOrRightImage.getWidth() / 2, Layout.height);
                  gfx5.drawImage(game.leftOrRightImage, Layout.width / 2 + 30 + offset, (Layout.height - 80) / 2 + 80 - 5, Layout.anchorBottomRight);
               }

               // The warning panel shows for one second after a failed purchase.
               if (System.currentTimeMillis() - game.messageTime <= 1000L) {
                  Drawing.drawPanel(Layout.width / 2 - 60, Layout.height / 2 - 30, 120, 60, gfx5);
                  gfx5.setFont(Layout.font);
                  Drawing.drawText("银两不足", Layout.width / 2, Layout.height / 2 - Layout.fontHeight / 2, Layout.anchorTopCenter, 16777215, gfx5);
               }
               break;
            }
            case 24: //游戏中
               this.world.drawWorld(graphics);
               return;
            // The stats frame is drawn with its tab marker at x 145, then the shared six-item menu
            // on top.
            case 25: {
               Graphics gfx1 = graphics;
               GameCanvas game1 = this;
               gfx1.drawImage(game1.propertyFrame, 0, 0, Layout.anchorTopLeft);
               gfx1.drawImage(game1.propertyFrameEnd, 0, Layout.height, Layout.anchorBottomLeft);
               gfx1.drawImage(game1.propertyFrameChoice, 145, 7, Layout.anchorCenter);
               gfx1.drawImage(game1.propertyFrameWord, 20, 2, Layout.anchorTopLeft);
               gfx1.setFont(Layout.font);
               drawMainMenu(gfx1);
               return;
            }
            case 26:
               this.drawConfirmExit(graphics);
               break;
            case 27: {
               Graphics gfx6 = graphics;
               GameCanvas game3 = this;
               clearScreen(gfx6, 0);
               gfx6.setFont(Layout.font);
               gfx6.setColor(255, 255, 255);
               // The link prompt's text depends on whether it was reached from the main menu.
               if (prevScene == 6) {
                  gfx6.drawString("联网并退出游戏是否继续?", Layout.width / 2, Layout.height / 2, Layout.anchorBaselineCenter);
               } else {
                  gfx6.drawString("更多精彩游戏", Layout.width / 2, Layout.height / 2 - Layout.font.getHeight(), Layout.anchorBaselineCenter);
                  gfx6.drawString("尽在游戏频道", Layout.width / 2, Layout.height / 2, Layout.anchorBaselineCenter);
                  gfx6.drawString("wap.games.example", Layout.width / 2, Layout.height / 2 + Layout.font.getHeight(), Layout.anchorBaselineCenter);
               }

               gfx6.drawString("确认", 0, Layout.height - 20, Layout.anchorBaselineLeft);
               gfx6.drawString("退出", Layout.width - 5, Layout.height - 20, Layout.anchorBaselineRight);
               break;
            }
            case 28:
               this.drawConfirmExit(graphics);
         }

      }
   }

   /**
    * Story step: plays scene step sceneStep. At step 21 it plays one music track chosen by
    * which level list holds the current level id, with the first match winning. At step 25 it may
    * autosave and then enters play.
    */
   private void advanceStory() {
      // A failing story step is only printed, and sceneStep still advances below, so the story
      // keeps moving.
      try {
         this.world.playScene(sceneStep);
      } catch (Exception ex) {
         ex.printStackTrace();
      }

      if (sceneStep == 21) {
         if (isCurrentLevelIn(this.track0Levels)) {
            this.soundManager.play(0, -1);
         } else if (isCurrentLevelIn(this.track1Levels)) {
            this.soundManager.play(1, -1);
         } else if (isCurrentLevelIn(this.track2Levels)) {
            this.soundManager.play(2, -1);
         } else if (isCurrentLevelIn(this.track3Levels)) {
            this.soundManager.play(3, -1);
         } else {
            this.soundManager.play(4, -1);
         }
      } else if (sceneStep >= 25) {
         if (isCurrentLevelIn(this.autoSaveLevels)) {
            this.world.saveGame();
            this.world.message = "系统:保存成功";
            this.world.messageVisible = true;
         }

         this.setScene((byte) 24);
         return;
      }

      ++sceneStep;
   }

   /**
    * Level ids are ints while currentLevel is a String, so each id is compared as its decimal
    * text: 30 matches "30" but not "030".
    */
   private static boolean isCurrentLevelIn(int[] levelIds) {
      for (int keyIdx = 0; keyIdx < levelIds.length; ++keyIdx) {
         if (GameWorld.currentLevel.equals("" + levelIds[keyIdx])) {
            return true;
         }
      }
      return false;
   }

   /**
    * Also resets the clip to the full layout, undoing any clip the previous paint left behind.
    */
   private static void clearScreen(Graphics graphics, int color) {
      graphics.setColor(color);
      graphics.setClip(0, 0, Layout.width, Layout.height);
      graphics.fillRect(0, 0, Layout.width, Layout.height);
   }

   /**
    * Shared by scenes 8 and 21. The logo sits behind the question only when the prompt was opened
    * from scene 0.
    */
   private void drawSoundPrompt(Graphics graphics) {
      clearScreen(graphics, 0);
      if (prevScene == 0 && this.logoImage != null) {
         graphics.drawImage(this.logoImage, Layout.width / 2, Layout.height / 2, Layout.anchorCenter);
      }

      graphics.setFont(Layout.font);
      graphics.setColor(255, 255, 255);
      graphics.drawString("是否开启声音？", Layout.width / 2, (Layout.height / 7) * 6, Layout.anchorBaselineCenter);
      graphics.drawString("是", 5, Layout.height - 5, Layout.anchorBaselineLeft);
      graphics.drawString("否", Layout.width - 5, Layout.height - 5, Layout.anchorBaselineRight);
   }


   /**
    * Shared by scenes 26 and 28. When prevScene is the game menu (7 or 25) it asks about returning
    * to the main menu; otherwise it asks about exiting.
    */
   private void drawConfirmExit(Graphics graphics) {
      String title = "确认退出";
      if (prevScene == 7 || prevScene == 25) {
         title = "是否返回主菜单";
      }

      clearScreen(graphics, 0);
      graphics.setFont(Layout.font);
      graphics.setColor(255, 255, 255);
      graphics.drawString(title, Layout.width / 2, Layout.height / 2, Layout.anchorBaselineCenter);
      graphics.drawString("是", 5, Layout.height - 5, Layout.anchorBaselineLeft);
      graphics.drawString("否", Layout.width - 5, Layout.height - 5, Layout.anchorBaselineRight);
   }

   /**
    * Cycles 5, 6, 7, then back to 5.
    */
   private static int nextFrameIndex(int index) {  // 帧动画用(5-7循环)
      ++index;
      if (index > 7) {
         index = 5;
      }
      return index;
   }

   /**
    * Pages hold four lines, so 14 lines give (14 − 1) / 4 + 1 = 4 pages. An out-of-range sceneStep
    * is wrapped back into range before drawing, and page p starts at line p × 4.
    */
   private void drawHelp(Graphics gfx) {
      gfx.drawImage(this.menuBackground, 0, 0, Layout.anchorTopLeft);
      this.helpPageCount = (helpLines.length - 1) / 4 + 1;
      if (sceneStep >= this.helpPageCount || sceneStep < 0) {
         sceneStep = (sceneStep + this.helpPageCount) % this.helpPageCount;
      }

      int baseLine = sceneStep << 2;
      gfx.setFont(Layout.font);
      Drawing.drawText("游戏帮助", (Layout.width >>> 1) + 1, 66, Layout.anchorTopCenter, 16777215, gfx);
      for (int lineIdx = 0; lineIdx < 4 && baseLine + lineIdx < helpLines.length; ++lineIdx) {
         Drawing.drawText(helpLines[baseLine + lineIdx], (Layout.width >>> 1), 35 + lineIdx * 20 + 56, Layout.anchorTopCenter, 16777215, gfx);
      }

      gfx.setColor(255, 255, 255);
      if (sceneStep != 0) {
         gfx.drawString("上一页<<", (Layout.width >>> 1) - 1, 200 - 20, Layout.anchorTopRight);
      }

      if (sceneStep != this.helpPageCount - 1) {
         gfx.drawString(">>下一页", (Layout.width >>> 1) - 1, 200 - 20, Layout.anchorTopLeft);
      }
   }

   /**
    * Scrolls up one pixel per paint, with line i at height − sceneStep + i × (fontHeight + 4).
    * Once sceneStep passes the line count × fontHeight plus the screen height, it returns to the
    * main menu.
    */
   private void drawCredits(Graphics gfx) {
      gfx.drawImage(this.menuBackground, 0, 0, Layout.anchorTopLeft);
      gfx.setColor(0);
      gfx.setFont(Layout.font);
      ++sceneStep;
      if (sceneStep <= creditLines.length * Layout.fontHeight + Layout.height) {
         for (int idx = 0; idx < creditLines.length; ++idx) {
            Drawing.drawText(creditLines[idx], Layout.width / 2, Layout.height - sceneStep + (Layout.fontHeight + 4) * idx, Layout.anchorTopCenter, 16777215, gfx);
         }
      } else {
         this.setScene((byte) 6);
      }
   }

   /**
    * Reads only Layout and sceneStep. The highlight bar moves down one fontHeight per item from
    * the top row.
    */
   private static void drawMainMenu(Graphics gfx) {
      Drawing.drawPanel((Layout.width - Layout.height / 3) / 2, Layout.height / 2 - Layout.fontHeight * 3, Layout.height / 3, Layout.fontHeight * 6 + 5, gfx);
      gfx.setColor(14069604);
      gfx.fillRect((Layout.width - Layout.height / 3) / 2 + 2, Layout.height / 2 - Layout.fontHeight * 3 + 2 + sceneStep * Layout.fontHeight, Layout.height / 3 - 2, Layout.fontHeight);
      gfx.setFont(Layout.font);
      gfx.setColor(13331544);
      gfx.drawString("继续", Layout.width / 2, Layout.height / 2 - (Layout.fontHeight << 1), Layout.anchorBaselineCenter);
      gfx.drawString("设置", Layout.width / 2, Layout.height / 2 - Layout.fontHeight, Layout.anchorBaselineCenter);
      gfx.drawString("帮助", Layout.width / 2, Layout.height / 2, Layout.anchorBaselineCenter);
      gfx.drawString("保存", Layout.width / 2, Layout.height / 2 + Layout.fontHeight, Layout.anchorBaselineCenter);
      gfx.drawString("提取记忆", Layout.width / 2, Layout.height / 2 + (Layout.fontHeight << 1), Layout.anchorBaselineCenter);
      gfx.drawString("返回主菜单", Layout.width / 2, Layout.height / 2 + Layout.fontHeight * 3, Layout.anchorBaselineCenter);
   }

   /**
    * listTopY and listY are reset on every paint, so the bag opens scrolled to the top. The
    * selected slot's summary of name and bonuses is wrapped at the bottom, and the hero's first
    * sprite is drawn beside the stats.
    */
   private void drawStats(Graphics gfx) {
      gfx.drawImage(this.propertyFrame, 0, 0, Layout.anchorTopLeft);
      gfx.drawImage(this.propertyFrameClip, 0, 80, Layout.anchorTopLeft);
      gfx.drawImage(this.propertyFrameClip, 0, 80 + 65, Layout.anchorTopLeft);
      gfx.drawImage(this.propertyFrameEnd, 0, Layout.height, Layout.anchorBottomLeft);
      gfx.drawImage(this.propertyFrameChoice, 31, 7, Layout.anchorCenter);
      gfx.drawImage(this.propertyFrameWord, 20, 2, Layout.anchorTopLeft);
      gfx.setFont(Layout.font);
      this.listTopY = Layout.height / 8 + Layout.fontHeight + 2;
      this.listY = this.listTopY;
      gfx.setColor(9789738);
      int idx;
      for (idx = 0; idx < this.equipBoxPositions.length; ++idx) {
         gfx.drawImage(this.equipImages[idx], this.equipBoxPositions[idx][0] + 1, this.equipBoxPositions[idx][1] + 1, Layout.anchorTopLeft);
         gfx.drawRect(this.equipBoxPositions[idx][0], this.equipBoxPositions[idx][1], this.equipImages[idx].getWidth(), this.equipImages[idx].getHeight());
      }

      // The cursor frame blinks on every eighth frame and uses equipImages[0]'s size for all three
      // boxes.
      if (frameCounter % 8 == 0) {
         gfx.setColor(0);
         gfx.drawRect(this.equipBoxPositions[sceneStep][0] - 1, this.equipBoxPositions[sceneStep][1] - 1, this.equipImages[0].getWidth() + 2, this.equipImages[0].getHeight() + 2);
      }

      gfx.setColor(0);
      gfx.drawString("等级:" + Player.level, 10, this.infoY + 9, Layout.anchorTopLeft);
      gfx.drawString("经验:" + Player.exp + "/" + Player.expNeeded[Player.level], 10, this.infoY + Layout.fontHeight + 9, Layout.anchorTopLeft);
      gfx.drawString("攻击力:" + (Player.attackBase[Player.level] + statAttackBonus), 10, this.infoY + (Layout.fontHeight << 1) + 9, Layout.anchorTopLeft);
      gfx.drawString("护甲:" + (Player.armorBase[Player.level] + statArmorBonus), 90, this.infoY + 9, Layout.anchorTopLeft);
      gfx.drawString("生命值:" + Player.hp + "/" + (Player.maxHp[Player.level] + statHpBonus), 90, this.infoY + Layout.fontHeight + 9, Layout.anchorTopLeft);
      gfx.drawString("魔法值:" + Player.mp + "/" + (Player.maxMp[Player.level] + statMpBonus), 90, this.infoY + (Layout.fontHeight << 1) + 9, Layout.anchorTopLeft);

      this.wrappedText = Drawing.wrapText(Player.equips[sceneStep].name + ":" + "攻击力" + Player.equips[sceneStep].attackBonus+ "；护甲+"+ Player.equips[sceneStep].armorBonus + "；HP+"+ Player.equips[sceneStep].hpBonus + "；MP+"+ Player.equips[sceneStep].mpBonus,
              Layout.width - 25, Layout.font);
      gfx.setColor(13331544);

      for (idx = 0; idx < this.wrappedText.length; ++idx) {
         gfx.drawString(this.wrappedText[idx], 10, Layout.font.getHeight() +  (Layout.height << 1) / 3 + idx * Layout.fontHeight + 3 + 9, Layout.anchorTopLeft);
      }

      (this.world.actors[0].sprites[0]).draw(gfx, 40, 80, 1, 2);

   }

   /**
    * The highlight and rows are placed from listY but clipped to the listRows-row window at
    * listTopY, so scrolled-out rows are cut off. An empty bag also clears confirmState.
    */
   private void drawInventory(Graphics gfx) {
      gfx.drawImage(this.propertyFrame, 0, 0, Layout.anchorTopLeft);
      gfx.drawImage(this.propertyFrameClip, 0, 80, Layout.anchorTopLeft);
      gfx.drawImage(this.propertyFrameClip, 0, 80 + 65, Layout.anchorTopLeft);
      gfx.drawImage(this.propertyFrameEnd, 0, Layout.height, Layout.anchorBottomLeft);
      gfx.drawImage(this.propertyFrameChoice, 60, 7, Layout.anchorCenter);
      gfx.drawImage(this.propertyFrameWord, 20, 2, Layout.anchorTopLeft);
      gfx.setFont(Layout.font);
      gfx.setColor(14069604);
      gfx.fillRect(10, this.listY + sceneStep * Layout.fontHeight, Layout.width - 20, Layout.fontHeight);
      gfx.setClip(10, this.listTopY, Layout.width - 10, this.listRows * Layout.fontHeight);
      gfx.setColor(13331544);
      if (Player.inventory.size() <= 0) {
         gfx.drawString("没有任何物品", 10, this.listTopY, Layout.anchorTopLeft);
         this.confirmState = 0;
      } else {
         for (int idx = 0; idx < Player.inventory.size(); ++idx) {
            Item item = (Item) Player.inventory.elementAt(idx);
            gfx.drawString(item.name, 10, this.listY + idx * Layout.fontHeight, Layout.anchorTopLeft);
            gfx.drawString("×" + item.count, Layout.width - 50, this.listY + idx * Layout.fontHeight, Layout.anchorTopLeft);
         }
      }

      gfx.setClip(0, 0, Layout.width, Layout.height);
      gfx.setColor(0);
      gfx.drawString("金钱:" + Player.gold, 10, this.infoY + 9, Layout.anchorTopLeft);
      gfx.drawString("经验:" + Player.exp + "/" + Player.expNeeded[Player.level], 10, this.infoY + Layout.fontHeight + 9, Layout.anchorTopLeft);
      gfx.drawString("攻击力:" + (Player.attackBase[Player.level] + statAttackBonus), 10, this.infoY + (Layout.fontHeight << 1) + 9, Layout.anchorTopLeft);
      gfx.drawString("护甲:" + (Player.armorBase[Player.level] + statArmorBonus), 90, this.infoY + 9, Layout.anchorTopLeft);
      gfx.drawString("生命值:" + Player.hp + "/" + (Player.maxHp[Player.level] + statHpBonus), 90, this.infoY + Layout.fontHeight + 9, Layout.anchorTopLeft);
      gfx.drawString("魔法值:" + Player.mp + "/" + (Player.maxMp[Player.level] + statMpBonus), 90, this.infoY + (Layout.fontHeight << 1) + 9, Layout.anchorTopLeft);
      gfx.setColor(13331544);
      if (Player.inventory.size() > 0) {
         Item item = (Item) Player.inventory.elementAt(sceneStep);
         this.wrappedText = Drawing.wrapText(item.description, Layout.width - 25, Layout.font);

         for (int idx = 0; idx < this.wrappedText.length; ++idx) {
            gfx.drawString(this.wrappedText[idx], 10, Layout.font.getHeight() + (Layout.height << 1) / 3 + idx * Layout.fontHeight + 3, Layout.anchorTopLeft);
         }
      }

      // The use prompt takes its vertical position from Layout.width / 2 and is clipped to a
      // 120×80 box holding the ok and cancel images.
      if (1 == this.confirmState) {
         gfx.setClip(0, 0, Layout.width, Layout.height);
         gfx.setColor(13331544);
         gfx.drawString("是否使用该物品？", Layout.width / 2, Layout.width / 2 + 2, Layout.anchorTopCenter);
         gfx.setClip(Layout.width / 2 - 60, Layout.width / 2 - 10, 120, 80);
         gfx.drawImage(this.cancelImage, Layout.width / 2 + this.cancelImage.getWidth() + 10, Layout.width / 2 - 10 + 80 - this.cancelImage.getHeight(), Layout.anchorBottomRight);
         gfx.drawImage(this.okImage, Layout.width / 2 - this.cancelImage.getWidth() - 10, Layout.width / 2 - 10 + 80 - this.okImage.getHeight(), Layout.anchorBottomLeft);
      }

   }

   /**
    * Skill rows start one fontHeight below the label at y 20. The highlight bar sits on row
    * skillIndex + 1.
    */
   private void drawSkills(Graphics gfx) {
      gfx.drawImage(this.propertyFrame, 0, 0, Layout.anchorTopLeft);
      gfx.drawImage(this.propertyFrameClip, 0, 80, Layout.anchorTopLeft);
      gfx.drawImage(this.propertyFrameEnd, 0, Layout.height, Layout.anchorBottomLeft);
      gfx.drawImage(this.propertyFrameChoice, 86, 7, Layout.anchorCenter);
      gfx.drawImage(this.propertyFrameWord, 20, 2, Layout.anchorTopLeft);
      gfx.setFont(Layout.font);
      gfx.setColor(13331544);
      gfx.drawString("技能:", 10, 20, Layout.anchorTopLeft);
      gfx.drawString("技能说明:", 10, 100, Layout.anchorTopLeft);
      gfx.setColor(14069604);
      gfx.fillRect(20, 20 + (this.skillIndex + 1) * Layout.fontHeight, Layout.width - 20, Layout.fontHeight);

      // skillTable rows are {level, name, description}. The first row whose level parses to 0 or
      // less ends the list; without one, every row is listed. A non-numeric level throws
      // NumberFormatException.
      this.lastSkillIndex = Layout.skillTable.length - 1;
      for (int idx = 0; idx < Layout.skillTable.length; ++idx) {
         if (Integer.parseInt(Layout.skillTable[idx][0]) <= 0) {
            this.lastSkillIndex = idx - 1;
            break;
         }

         gfx.setColor(13331544);
         gfx.drawString(Layout.skillTable[idx][1] + "  等级：" + Layout.skillTable[idx][0], 20, 20 + (idx + 1) * Layout.fontHeight, Layout.anchorTopLeft);
         if (idx == this.skillIndex) {
            this.textLines = Drawing.wrapText(Layout.skillTable[idx][2], (Layout.width << 1) / 3, Layout.font);

            for (int inner = 0; inner < this.textLines.length; ++inner) {
               gfx.drawString(this.textLines[inner], 20, 100 + (inner + 1) * Layout.fontHeight, Layout.anchorTopLeft);
            }
         }
      }
   }

   /**
    * Layout.currentTask of −1 means no task. Otherwise the task table row gives the name at index
    * 1 and the hint at index 2, with the hint wrapped to 120 px.
    */
   private void drawTasks(Graphics gfx) {
      gfx.drawImage(this.propertyFrame, 0, 0, Layout.anchorTopLeft);
      gfx.drawImage(this.propertyFrameClip, 0, 80, Layout.anchorTopLeft);
      gfx.drawImage(this.propertyFrameEnd, 0, Layout.height, Layout.anchorBottomLeft);
      gfx.drawImage(this.propertyFrameChoice, 115, 7, Layout.anchorCenter);
      gfx.drawImage(this.propertyFrameWord, 20, 2, Layout.anchorTopLeft);
      gfx.setFont(Layout.font);
      gfx.setColor(13331544);
      if (Layout.currentTask == -1) {
         this.taskText = "没有任何任务";
         gfx.drawString(this.taskText, 10, 20, Layout.anchorTopLeft);
      } else {
         gfx.drawString("最新任务:", 10, 20, Layout.anchorTopLeft);
         gfx.drawString(Layout.taskTable[Layout.currentTask][1], 20, 20 + Layout.fontHeight, Layout.anchorTopLeft);
         gfx.drawString("任务提示:", 10, 100, Layout.anchorTopLeft);
         this.taskText = Layout.taskTable[Layout.currentTask][2];
         this.textLines = Drawing.wrapText(this.taskText, 120, Layout.font);

         for (int idx = 0; idx < this.textLines.length; ++idx) {
            gfx.drawString(this.textLines[idx], 20, 100 + (idx + 1) * Layout.fontHeight, Layout.anchorTopLeft);
         }

         this.textLines = null;
      }
   }

   /**
    * Reports whether the bag holds a restorative item (kind 7) that restores HP (kind 0) or MP
    * (kind 1).
    */
   public static boolean hasEffectItem(int kind) {
      Item item;
      for (int idx = 0; idx < Player.inventory.size(); ++idx) {
         if ((item = (Item) Player.inventory.elementAt(idx)).kind == 7) {
            if (0 == kind && item.hpRestore > 0) {
               return true;
            }

            if (1 == kind && item.mpRestore > 0) {
               return true;
            }
         }
      }

      return false;
   }

   /**
    * The first matching kind-7 stack gives up one unit. HP and MP are capped at the level maximum
    * without equipment bonuses.
    */
   public static void useEffectItem(int kind) {
      for (int idx = 0; idx < Player.inventory.size(); ++idx) {
         Item item;
         if ((item = (Item) Player.inventory.elementAt(idx)).kind == 7) {
            if (0 == kind && item.hpRestore > 0) {
               consumeFlag = true;
            } else {
               if (1 != kind || item.mpRestore <= 0) {
                  continue;
               }
               consumeFlag = true;
            }

            if (consumeFlag) {
               Player.hp += item.hpRestore;
               Player.mp += item.mpRestore;
               if (Player.hp > Player.maxHp[Player.level]) {
                  Player.hp = Player.maxHp[Player.level];
               }
               if (Player.mp > Player.maxMp[Player.level]) {
                  Player.mp = Player.maxMp[Player.level];
               }
               // The stack loses one unit. Since the item's kind is 7, an emptied stack is always
               // removed here.
               --item.count;
               if (item.count <= 0 && item.kind != 8) {
                  Player.inventory.removeElementAt(idx);
               }
               consumeFlag = false;
               // one key drinks one potion
               return;
            }
         }
      }
   }

   /**
    * mode 0 sells selectedItem unless it is kind 8, taking buyCount from the stack and adding
    * buyCount × price × priceMultiplier / 2 gold (3 × 30 × 1 / 2 = 45). Otherwise the row under
    * the cursor is used. Kinds 1, 5 and 6 equip into slots 0, 1 and 2 after tradeItem puts the old
    * piece back in the bag. Kind 7 restores HP and MP, capped at the level maximum.
    */
   private void useItem(int mode) {
      byte slot = 1;
      if (Player.inventory.size() > 0) {
         Item item = (Item) Player.inventory.elementAt(sceneStep);
         if (mode == 0 && this.selectedItem.kind != 8) { //实现出售功能
            if (this.selectedItem.price >= 0) {
               this.selectedItem.count -= this.world.buyCount;
               Player.gold += this.world.buyCount * this.selectedItem.price * this.priceMultiplier / 2;
            }
         } else {
            switch (item.kind) {
               case 1:
                  slot = 0;
                  this.world.tradeItem(2, Player.equips[slot].id, 1); //先将装备置于背包中
                  Player.equips[slot] = item;
                  --item.count;
                  break;
               case 5:
                  slot = 1;
                  this.world.tradeItem(2, Player.equips[slot].id, 1);
                  Player.equips[slot] = item;
                  --item.count;
                  break;
               case 6:
                  slot = 2;
                  this.world.tradeItem(2, Player.equips[slot].id, 1);
                  Player.equips[slot] = item;
                  --item.count;
                  break;
               case 7:
                  Player.hp += item.hpRestore;
                  Player.mp += item.mpRestore;
                  if (Player.hp > Player.maxHp[Player.level]) {
                     Player.hp = Player.maxHp[Player.level];
                  }

                  if (Player.mp > Player.maxMp[Player.level]) {
                     Player.mp = Player.maxMp[Player.level];
                  }

                  --item.count;
            }
         }

         // Emptied stacks other than kind 8 are removed. If the removed row was the last one, the
         // cursor and both list origins return to the top.
         if (item.count <= 0 && item.kind != 8) {
            Player.inventory.removeElementAt(sceneStep);
            if (sceneStep == Player.inventory.size()) {
               sceneStep = 0;
               this.listY = this.listTopY;
               this.shopListY = this.listBaseY;
            }
         }

      }
   }

   /**
    * Frees the stats-page images. They are loaded again the next time scene 17 is entered.
    */
   private void releaseImages() {
      int idx;
      for (idx = 0; idx < this.equipImages.length; ++idx) {
         this.equipImages[idx] = null;
      }

      this.moneyImage = null;
      this.propertyFrame = null;
      this.propertyFrameClip = null;
      this.propertyFrameEnd = null;
      this.propertyFrameChoice = null;
      this.propertyFrameWord = null;
      this.heroFrontImage = null;
      this.okImage = null;
      this.cancelImage = null;
      System.gc();
   }

   /**
    * The platform request is followed by exiting the application whether or not it succeeded.
    */
   private static void openWebsite() {
      try {
         GameMIDlet.midlet.platformRequest("http://portal.example/gamecms/go/jpgd"); //地址的转跳界面
      } catch (ConnectionNotFoundException ex) {
         ex.printStackTrace();
      }

      GameMIDlet.exitApp();
   }

   /**
    * Releasing any key stops held movement and sets frameCounter to 14, so run's once-per-second
    * check (frameCounter % 16 == 0) comes two paints later.
    */
   protected final void keyReleased(int keyCode) {
      this.keyHeld = false;
      frameCounter = 14;
   }

   /**
    * Touch input is ignored.
    */
   protected final void pointerPressed(int x, int y) {
   }

   protected final void pointerReleased(int x, int y) {
   }

   public final void showNotify() {
   }

   /**
    * Losing the display pauses the game and stops the sound. paint then shows the overlay
    * until a key is pressed.
    */
   public final void hideNotify() {
      this.paused = true;
      this.soundManager.stop();
   }
}
