/*
 * Runs one loaded map of the game. The load methods read actor templates, items, decorations and a
 * map file from binary resources, and loadMap turns the map's object layer into the actors array,
 * with actors[0] as the hero. Per-frame work is split into updateActor and stepActor for movement,
 * checkAttack for hits, updateCamera for the view and render for drawing, and render also runs the
 * current script command through renderOverlay. Scripts are strings of commands like
 * name(arg,...): runScript parses them one at a time into scriptArgs, and a command calls
 * advanceScript when it is done so the next one is parsed from pendingScript. The object layer is
 * shared state: each cell holds an actor index plus one, and stepActor, setActorPosition,
 * defeatActor and render keep it in step with actor positions. loadRoleData has to run before each
 * loadMap, because loadMap copies from actorTemplates and then drops them.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class GameWorld {
    /**
     * Map id as a decimal string. It names the resource /data/<mapId>.map and, parsed as an int,
     * picks the clearedFlags row, so it must be 0..99. Being static, it is shared by every
     * GameWorld and outlives releaseResources.
     */
    public static String mapId;
    /**
     * Tile size in pixels. Both fields start at 16, and loadMap overwrites them from the map
     * header. The map image size, the camera clamps and the spawn points shift by 4 (multiply by
     * 16) rather than reading these fields.
     */
    public byte tileHeight = 16;
    public byte tileWidth = 16;
    /**
     * Top-left corner of the 240x320 playfield in map pixels; render draws everything offset by
     * minus these values.
     */
    public int cameraY;
    public int cameraX;
    /**
     * Map size in tiles, read by loadMap as signed bytes.
     */
    public byte mapHeight;
    public byte mapWidth;
    /**
     * Story progress counter. Command c and runActorScript compare it to a stage argument, and an
     * exit opens once it reaches that exit's field 3. A boss kill adds one, command d sets it, and
     * a confirmed choice adds choiceIndex. A new game starts it at -2.
     */
    public int storyStage;
    /**
     * Map id of the next scene. Exits and command i set it before switching the canvas to state
     * 15.
     */
    public String targetScene;
    /**
     * Tile drawers for the base layer; a cell value v draws tileTypes[v - 1].
     */
    private MapTile[] tileTypes;
    /**
     * Decoration types from title.bin. A decorLayer value v uses decorations[v - 1], both to draw
     * it and as a collision box.
     */
    private MapDecoration[] decorations;
    /**
     * Actor templates from role.bin. While loadMap places actors they are indexed by object-layer
     * value minus one, and afterwards the field is set to null.
     */
    private Actor[] actorTemplates;
    /**
     * Actors of the current map, in the order loadMap met their cells. Index 0 is the hero, and
     * objectLayer cells refer to entries here as index + 1.
     */
    public Actor[] actors;
    /**
     * Flags per map (row, chosen by mapId) and per actor index (columns 0..29). True means that
     * actor is defeated or removed on that map.
     */
    private boolean[][] clearedFlags = new boolean[100][30];
    /**
     * Flags read from the save by loadGame. enterState(21) applies the current map's row at once
     * and copies the other rows into clearedFlags.
     */
    private boolean[][] savedFlags = new boolean[100][30];
    /**
     * Hero actor kept across map changes, so that handleEvent(18) can restore its facing and
     * animation on the new map's hero.
     */
    private Actor heroState;
    public boolean newGame;
    /**
     * Item definitions from item.bin. changeItem and the equipment slots look items up by
     * position, so an item's id has to equal its index for inventory stacks to merge.
     */
    public InventoryItem[] itemTable;
    /**
     * Item index lists, one per shop, read from item.bin; command 3 copies one of them into
     * shopItems.
     */
    private int[][] itemGroups;
    public int[] shopItems;
    public int tradeQuantity = 1;
    public int tradeStep = 0;
    /**
     * Map layers indexed [row][col]. The base layer holds tile type + 1, decor holds decoration +
     * 1, and object holds actor index + 1 once loading is done. The collision layer holds signed
     * codes: negative codes block, except -100..-122, which are exits, and positive codes run
     * scriptLines entries.
     */
    private byte[][] baseLayer;
    private byte[][] decorLayer;
    byte[][] objectLayer;
    private byte[][] collisionLayer;
    /**
     * Per-actor arrays that loadMap sizes to the actor count: time of the last attack, current
     * wander direction 1..4, time of the last direction change, and a request to pick a new wander
     * direction.
     */
    private long[] lastAttackTimes;
    private int[] moveDirections;
    private long[] lastMoveTimes;
    public boolean[] repathFlags;
    /**
     * True while a script or story is running. It hides the HUD, stops wandering actors and makes
     * stepActor skip tile triggers for the hero.
     */
    public boolean inDialog = false;
    /**
     * Set while a choice menu is shown, so that a failing c command skips ahead to the next c
     * instead of ending the script.
     */
    private boolean choiceMode = false;
    /**
     * Current script command: slot 0 is the name, slots 1..9 are the arguments, and unused slots
     * are null.
     */
    private String[] scriptArgs = new String[10];
    /**
     * Milliseconds a wandering actor keeps one direction before wander picks another.
     */
    private int repathDelay = 3000;
    /**
     * Scripts run when the hero stands on a positive collision code n, taken as scriptLines[n -
     * 1].
     */
    public String[] scriptLines;
    /**
     * Exit table with five strings per row: target map id, spawn column, spawn row, story stage
     * needed, and the message shown while the exit is locked. Exit code -100 - r uses row r.
     */
    private String[][] mapScripts;
    /**
     * Base layer prerendered once at load time, 16 pixels per tile, and drawn with a single call
     * per frame.
     */
    private Image mapImage;
    private Graphics mapGraphics;
    public boolean busy = false;
    private boolean storyLoaded = false;
    /**
     * Sprite for summon skills, copied from template 37. render draws it only while both of its
     * coordinates are nonzero, so setting them to zero hides it.
     */
    private Actor effectActor = new Actor(this);
    private MainCanvas canvas;
    public int viewLeft;
    public int viewTop;
    public int viewRight;
    public int viewBottom;
    /**
     * Index of the actor the camera follows; command e changes it.
     */
    private int cameraTarget = 0;
    /**
     * Time the quest banner was set; render shows the banner for 3000 ms after that.
     */
    private long questBannerTime;
    private boolean questBannerVisible = false;
    public boolean messageVisible = false;
    public String messageText = "";
    /**
     * Pixels the bottom message has scrolled to the left.
     */
    private int messageScroll;
    private boolean overlayShown = false;
    /**
     * Side of the square hole around the hero in the overlay that render draws; command t(2,n)
     * sets it.
     */
    private int overlayHeight = 0;
    private Image overlayImage = null;
    private int enemyHpPercent = 0;
    private String questBannerTitle = "";
    /**
     * True while a script pan moves the camera, so that updateCamera stops recentering on the
     * target.
     */
    private boolean cameraMoving = false;
    /**
     * Dialog text state: the wrapped lines, the opening frames (0..5), which of the two shown
     * lines is being typed (0 or 1), how many characters of that line are typed, the first shown
     * line, and whether the text is waiting for confirm.
     */
    private String[] dialogLines;
    private int dialogRevealCount;
    private int dialogLineOffset;
    private int dialogCharIndex;
    private int dialogLineIndex;
    private boolean dialogWaitInput;
    /**
     * Selected choice and number of choices; confirm adds the selection to storyStage.
     */
    private int choiceIndex = 0;
    private int choiceCount = 0;
    /**
     * Frame counter shared by the iris transition, fadeIn and the story scroll; each of them
     * resets it to 0 when it finishes.
     */
    private int transitionStep;
    /**
     * Height in pixels of the black bars at top and bottom, kept between 0 and 20.
     */
    private int letterboxHeight;
    /**
     * Fills the playfield black after the closing transition, until fadeIn clears it.
     */
    private boolean blackScreen = false;
    /**
     * Time the current command was parsed; command h measures its wait from here.
     */
    private long waitStartTime;
    /**
     * Script being run; advanceScript parses its next command starting at scriptPos.
     */
    public String pendingScript;
    private int scriptPos;
    /**
     * Hero position in pixels for the next map, taken from exits, command i or a save.
     */
    public int spawnX;
    public int spawnY;
    /**
     * Direction bookkeeping from the latest stepActor call, as described at its switch.
     */
    private int lastDirection;
    private int backDirection;
    /**
     * Actor whose scripts confirm runs. It is set when the hero bumps into an actor of kind 1, 3
     * or 4, and is -1 for none.
     */
    public int activeActor;
    /**
     * True after a skill key, which selects the magic damage formula in checkAttack; a plain
     * attack clears it.
     */
    public boolean attackMode;
    /**
     * Scratch boxes for checkAttack and checkEffectHit, in map pixels: the attack box being tested
     * and the target's hit box.
     */
    private int probeX;
    private int probeY;
    private int probeW;
    private int probeH;
    private int targetX;
    private int targetY;
    private int targetW;
    private int targetH;
    /**
     * Actor index currently being tested or hit in checkAttack.
     */
    private int hitActor;
    /**
     * Remaining shake frames and the pixel amplitude that updateCamera uses.
     */
    private byte shakeFrames;
    private byte shakeStep;
    private RecordStore saveStore;

    /**
     * Keeps the canvas for state changes. Map, actor and item tables stay null until the load
     * methods run, so updateCamera, render and the actor methods need loadMap first.
     */
    public GameWorld(MainCanvas mainCanvas) {
        this.backDirection = 0;
        this.activeActor = -1;
        this.attackMode = false;
        this.shakeStep = 4;
        this.canvas = mainCanvas;
    }

    /**
     * Runs one step of a loading sequence, chosen by event id: 1 frees the current map, 3 reads
     * actor templates, 10 reads decorations, 16 reads the map named by mapId, and 18 places the
     * hero on it. Other ids do nothing.
     */
    public final void handleEvent(int eventId) {
        switch (eventId) {
            case 1:
                // The hero is kept before the map is released, so that event 18 can restore its
                // facing on the next map.
                if (this.actors[0] != null) {
                    this.heroState = this.actors[0];
                }
                this.releaseResources();
                return;
            case 3:
                try {
                    this.loadRoleData();
                    return;
                } catch (Exception ex) {
                    return;
                }
            case 10:
                try {
                    this.loadTitleData();
                    return;
                } catch (Exception ex) {
                    ex.printStackTrace();
                    return;
                }
            case 16:
                try {
                    this.loadMap(mapId);
                    return;
                } catch (Exception ex) {
                    ex.printStackTrace();
                    return;
                }
            case 18:
                // With no kept hero, the new hero keeps the facing from its template.
                if (this.heroState != null) {
                    this.actors[0].dir = this.heroState.dir;
                    this.actors[0].currentAnim = this.heroState.currentAnim;
                    this.actors[0].mirror = this.heroState.mirror;
                }
                this.actors[0].state = 0;
                // The camera is updated before the hero moves, so the tile window here comes from
                // the hero's position in the map file; the next updateCamera follows the spawn
                // point.
                this.updateCamera();
                this.setActorPosition(0,
                        this.spawnX,
                        this.spawnY);
                // Actors recorded as cleared on this map are removed again. Each flagged column
                // must be a valid actor index on this map.
                if (this.clearedFlags != null) {
                    for (int flagIndex = 0; flagIndex < this.clearedFlags[Integer.parseInt(mapId)].length; flagIndex++) {
                        if (this.clearedFlags[Integer.parseInt(mapId)][flagIndex]) {
                            this.defeatActor(flagIndex);
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Prepares the given canvas state. Every call builds the overlay image, empties clearedFlags,
     * leaves attack mode and sets busy; the switch then loads what the state needs. States 2 and
     * 21 bracket a load: 2 resets player data and either starts a new game or reads the save, and
     * 21 applies the save once the map is loaded.
     */
    public final void enterState(int state) {
        this.overlayImage = GraphicsUtil.createPanelImage(
                0, 200,
                MainCanvas.screenWidth,
                MainCanvas.screenHeight);
        // Default hole size for the overlay; command t(2,n) replaces it.
        this.overlayHeight = 150;
        this.clearedFlags = new boolean[100][30];
        this.attackMode = false;
        this.busy = true;
        switch (state) {
            case 1:
                MainCanvas.unloadMenuImages();
                return;
            case 2:
                GameAssets.resetAssets();
                PlayerData.init();
                if (this.newGame) {
                    // a new game clears nothing that an earlier load read
                    this.savedFlags = new boolean[100][30];
                    // Stage -2 and map 0 are the new-game start. Since storyActive is set, render
                    // plays the story from storyIndex 0 before the map is shown.
                    this.storyStage = -2;
                    mapId = "0";
                    this.targetScene = "0";
                    PlayerData.reset();
                    GameAssets.storyIndex = 0;
                    GameAssets.storyActive = true;
                } else {
                    this.loadGame();
                }
                // The level digits are rendered once here and again on level-up, because render
                // only draws this cached image.
                PlayerData.levelImage = GraphicsUtil.buildNumberImage(
                        PlayerData.level, "num", 4, 7);
                return;
            case 3:
                this.loadRoleData();
                return;
            case 8:
                this.loadItemData();
                return;
            case 10:
                this.loadTitleData();
                return;
            case 16:
                this.loadMap(mapId);
                return;
            case 21:
                // Case 21 needs the map loaded and the PlayerData fields that loadGame filled; the
                // hero's animation and position come from them.
                this.heroState = this.actors[0];
                this.heroState.setAnim(PlayerData.heroAnim, PlayerData.heroMirror,
                        PlayerData.heroMode);
                this.updateCamera();
                this.setActorPosition(0, PlayerData.posX, PlayerData.posY);
                // Equipped items come from itemTable by the saved ids, so item data must already
                // be loaded; loadGame does that.
                PlayerData.equipped[0] = this.itemTable[PlayerData.equipIndex0];
                PlayerData.equipped[1] = this.itemTable[PlayerData.equipIndex1];
                PlayerData.equipped[2] = this.itemTable[PlayerData.equipIndex2];
                if (this.savedFlags != null) {
                    for (int row = 0; row < this.savedFlags.length; row++) {
                        for (int col = 0; col < this.savedFlags[row].length; col++) {
                            if (this.savedFlags[row][col]) {
                                // Flags of the current map remove actors now. Flags of other maps
                                // are carried into clearedFlags, which event 18 applies when those
                                // maps load.
                                if (Integer.parseInt(mapId) == row) {
                                    this.defeatActor(col);
                                } else {
                                    this.clearedFlags[row][col] = this.savedFlags[row][col];
                                }
                            }
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Reads /data/role.bin. It holds a byte count of image names, each turned into the path
     * /images/<name>.png, then an int count of actor templates. Each template is filled by
     * Actor.load and then given stats by its index in the switch. Only the paths are stored; the
     * image array is created empty.
     */
    final void loadRoleData() {
        InputStream is = this.getClass()
               .getResourceAsStream("/data/role.bin");
        DataInputStream dis = new DataInputStream(is);
        try {
            int size;
            // The count is a signed byte, so there are at most 127 names. A negative value throws
            // NegativeArraySizeException, which the IOException catch below does not take.
            GameAssets.roleImages = new Image[size = dis.readByte()];
            GameAssets.roleImagePaths = new String[size];
            int index;
            for (index = 0; index < size; index++) {
                GameAssets.roleImagePaths[index] = "/images/" + dis.readUTF() + ".png";
            }
            this.actorTemplates = new Actor[size = dis.readInt()];
            index = 0;
            Actor actor;
            while (index < size) {
                actor = this.actorTemplates[index] = new Actor(this);
                actor.load(dis);
                // Kinds drive behavior elsewhere: 2 and 5 are enemies that show HP bars and take
                // damage, and 1, 3 and 4 run their scripts when the hero bumps them. Kind 4 also
                // wanders, kind 1 resets its idle frame every 40 frames, and kind 0 is the hero.
                // Dir -1..-4 is the facing that playActorAnim reads.
                switch (index) {
                    // Template 0 becomes the hero. checkAttack reads the PlayerData tables, not
                    // these attack and defense values, whenever the hero hits or is hit.
                    case 0:
                        actor.kind = 0;
                        actor.spriteCount = 4;
                        actor.dir = -1;
                        actor.attack = 17;
                        actor.maxHp = 40;
                        actor.baseMaxHp = 40;
                        actor.defense = 12;
                        actor.skills = new ActorSkill[4];
                        break;
                    case 1:
                    case 4:
                    case 5:
                    case 10:
                    case 21:
                    case 22:
                    case 23:
                    case 24:
                    case 25:
                    case 26:
                        actor.kind = 1;
                        actor.spriteCount = 4;
                        actor.mode = 2;
                        break;
                    case 2:
                    case 3:
                    case 6:
                    case 35:
                    case 36:
                        actor.kind = 3;
                        actor.spriteCount = 4;
                        actor.mode = 1;
                        actor.dir = -1;
                        break;
                    case 7:
                    case 27:
                    case 28:
                    case 29:
                    case 30:
                    case 31:
                        actor.kind = 4;
                        actor.spriteCount = 2;
                        actor.mode = 2;
                        break;
                    case 8:
                        actor.kind = 3;
                        actor.name = "哈利";
                        actor.gold = 10000;
                        actor.expReward = 50000;
                        actor.maxHp = 50000;
                        actor.hp = actor.maxHp;
                        actor.attack = 70;
                        actor.defense = 40;
                        actor.spriteCount = 2;
                        actor.mode = 2;
                        actor.dir = -2;
                        actor.skills = new ActorSkill[2];
                        actor.skills[0] = new ActorSkill();
                        actor.skills[0].chance = 200;
                        actor.skills[0].interval = 3;
                        actor.skills[0].maxUses = 5;
                        actor.skills[1] = new ActorSkill();
                        actor.skills[1].chance = 300;
                        actor.skills[1].interval = 3;
                        actor.skills[1].maxUses = 5;
                        break;
                    // Each drop row is {item index, percent chance, count}, and dropRewards rolls
                    // every row separately.
                    case 9: {
                        actor.kind = 2;
                        actor.name = "流寇";
                        actor.gold = 20;
                        actor.expReward = 25;
                        actor.maxHp = 88;
                        actor.hp = actor.maxHp;
                        actor.attack = 15;
                        actor.defense = 10;
                        actor.spriteCount = 2;
                        actor.mode = 2;
                        actor.dir = -2;
                        int[][] drops = { { 9, 30, 1}, { 11, 20, 1} };
                        actor.dropTable = drops;
                        break;
                    }
                    case 11: {
                        actor.kind = 2;
                        actor.name = "刀手";
                        actor.gold = 50;
                        actor.expReward = 1200;
                        actor.maxHp = 1750;
                        actor.hp = actor.maxHp;
                        actor.attack = 65;
                        actor.defense = 25;
                        actor.spriteCount = 2;
                        actor.mode = 2;
                        actor.dir = -2;
                        int[][] drops = { { 10, 20, 2}, { 12, 20, 1} };
                        actor.dropTable = drops;
                        break;
                    }
                    case 12:
                        actor.kind = 1;
                        actor.name = "幻琳";
                        actor.gold = 20;
                        actor.expReward = 5000;
                        actor.maxHp = 19000;
                        actor.hp = actor.maxHp;
                        actor.attack = 60;
                        actor.defense = 20;
                        actor.spriteCount = 2;
                        actor.mode = 2;
                        actor.dir = -2;
                        actor.skills = new ActorSkill[1];
                        actor.skills[0] = new ActorSkill();
                        actor.skills[0].chance = 200;
                        actor.skills[0].interval = 1;
                        actor.skills[0].maxUses = 5;
                        break;
                    case 13:
                        actor.kind = 3;
                        actor.name = "石长老";
                        actor.gold = 500;
                        actor.expReward = 4200;
                        actor.maxHp = 75;
                        actor.hp = actor.maxHp;
                        actor.attack = 40;
                        actor.defense = 20;
                        actor.spriteCount = 2;
                        actor.mode = 2;
                        actor.dir = -2;
                        actor.skills = new ActorSkill[1];
                        actor.skills[0] = new ActorSkill();
                        actor.skills[0].chance = 120;
                        actor.skills[0].interval = 3;
                        actor.skills[0].maxUses = 5;
                        break;
                    case 14: {
                        actor.kind = 2;
                        actor.name = "火兽";
                        actor.gold = 100;
                        actor.expReward = 600;
                        actor.maxHp = 1200;
                        actor.hp = actor.maxHp;
                        actor.attack = 40;
                        actor.defense = 20;
                        actor.spriteCount = 2;
                        actor.mode = 2;
                        actor.dir = -2;
                        actor.skills = new ActorSkill[1];
                        actor.skills[0] = new ActorSkill();
                        actor.skills[0].chance = 50;
                        actor.skills[0].interval = 3;
                        actor.skills[0].maxUses = 5;
                        int[][] drops = { { 9, 30, 3}, { 11, 20, 3} };
                        actor.dropTable = drops;
                        break;
                    }
                    case 15: {
                        actor.kind = 2;
                        actor.name = "冰兽";
                        actor.gold = 100;
                        actor.expReward = 600;
                        actor.maxHp = 1200;
                        actor.hp = actor.maxHp;
                        actor.attack = 40;
                        actor.defense = 20;
                        actor.spriteCount = 2;
                        actor.mode = 2;
                        actor.dir = -2;
                        actor.skills = new ActorSkill[1];
                        actor.skills[0] = new ActorSkill();
                        // Summon skills show the effect sprite with summonKind as its currentAnim.
                        actor.skills[0].isSummon = true;
                        actor.skills[0].summonKind = 0;
                        actor.skills[0].chance = 50;
                        actor.skills[0].interval = 3;
                        actor.skills[0].maxUses = 5;
                        int[][] drops = { { 9, 30, 3}, { 11, 20, 3} };
                        actor.dropTable = drops;
                        break;
                    }
                    case 16: {
                        actor.kind = 2;
                        actor.name = "木兽";
                        actor.gold = 100;
                        actor.expReward = 600;
                        actor.maxHp = 1200;
                        actor.hp = actor.maxHp;
                        actor.attack = 40;
                        actor.defense = 20;
                        actor.spriteCount = 2;
                        actor.mode = 2;
                        actor.dir = -2;
                        actor.skills = new ActorSkill[1];
                        actor.skills[0] = new ActorSkill();
                        actor.skills[0].isSummon = true;
                        actor.skills[0].summonKind = 1;
                        actor.skills[0].chance = 50;
                        actor.skills[0].interval = 3;
                        actor.skills[0].maxUses = 5;
                        int[][] drops = { { 9, 30, 3}, { 11, 20, 3} };
                        actor.dropTable = drops;
                        break;
                    }
                    case 17: {
                        actor.kind = 5;
                        actor.name = "妖兽王";
                        actor.gold = 500;
                        actor.expReward = 5000;
                        actor.maxHp = 10000;
                        actor.hp = actor.maxHp;
                        actor.attack = 50;
                        actor.defense = 50;
                        actor.spriteCount = 2;
                        actor.mode = 2;
                        actor.dir = -2;
                        actor.skills = new ActorSkill[2];
                        actor.skills[0] = new ActorSkill();
                        actor.skills[0].isSummon = true;
                        actor.skills[0].summonKind = 0;
                        actor.skills[0].chance = 200;
                        actor.skills[0].interval = 1;
                        actor.skills[0].maxUses = 5;
                        actor.skills[1] = new ActorSkill();
                        actor.skills[1].isSummon = true;
                        actor.skills[1].summonKind = 1;
                        actor.skills[1].chance = 200;
                        actor.skills[1].interval = 1;
                        actor.skills[1].maxUses = 5;
                        int[][] drops = { { 9, 30, 10}, { 11, 30, 10}, { 13, 30, 10} };
                        actor.dropTable = drops;
                        break;
                    }
                    case 18: {
                        actor.kind = 2;
                        actor.name = "土兽";
                        actor.gold = 100;
                        actor.expReward = 600;
                        actor.maxHp = 1200;
                        actor.hp = actor.maxHp;
                        actor.attack = 40;
                        actor.defense = 20;
                        actor.spriteCount = 2;
                        actor.mode = 2;
                        actor.dir = -2;
                        actor.skills = new ActorSkill[1];
                        actor.skills[0] = new ActorSkill();
                        actor.skills[0].chance = 50;
                        actor.skills[0].interval = 3;
                        actor.skills[0].maxUses = 5;
                        int[][] drops = { { 9, 30, 3}, { 11, 20, 3} };
                        actor.dropTable = drops;
                        break;
                    }
                    case 19: {
                        actor.kind = 2;
                        actor.name = "金兽";
                        actor.gold = 100;
                        actor.expReward = 600;
                        actor.maxHp = 1200;
                        actor.hp = actor.maxHp;
                        actor.attack = 40;
                        actor.defense = 20;
                        actor.spriteCount = 2;
                        actor.mode = 2;
                        actor.dir = -2;
                        actor.skills = new ActorSkill[1];
                        actor.skills[0] = new ActorSkill();
                        actor.skills[0].chance = 50;
                        actor.skills[0].interval = 3;
                        actor.skills[0].maxUses = 5;
                        int[][] drops = { { 9, 20, 3}, { 11, 20, 3} };
                        actor.dropTable = drops;
                        break;
                    }
                    case 20: {
                        actor.kind = 3;
                        actor.name = "僵尸镇长";
                        actor.gold = 200;
                        actor.expReward = 3000;
                        actor.maxHp = 1500;
                        actor.hp = actor.maxHp;
                        actor.attack = 35;
                        actor.defense = 30;
                        actor.spriteCount = 2;
                        actor.mode = 2;
                        actor.dir = -2;
                        // isBoss makes checkAttack add one to storyStage when this actor dies.
                        actor.isBoss = true;
                        actor.skills = new ActorSkill[1];
                        actor.skills[0] = new ActorSkill();
                        actor.skills[0].isSummon = true;
                        actor.skills[0].summonKind = 2;
                        actor.skills[0].chance = 50;
                        actor.skills[0].interval = 3;
                        actor.skills[0].maxUses = 5;
                        int[][] drops = { { 9, 50, 3}, { 11, 50, 3} };
                        actor.dropTable = drops;
                        break;
                    }
                    case 32: {
                        actor.kind = 2;
                        actor.name = "盗墓贼";
                        actor.gold = 300;
                        actor.expReward = 5000;
                        actor.maxHp = 2500;
                        actor.hp = actor.maxHp;
                        actor.attack = 75;
                        actor.defense = 30;
                        actor.spriteCount = 2;
                        actor.mode = 2;
                        actor.dir = -2;
                        actor.skills = new ActorSkill[1];
                        actor.skills[0] = new ActorSkill();
                        actor.skills[0].chance = 150;
                        actor.skills[0].interval = 3;
                        actor.skills[0].maxUses = 5;
                        int[][] drops = { { 10, 50, 2}, { 12, 50, 2} };
                        actor.dropTable = drops;
                        break;
                    }
                    case 33: {
                        actor.kind = 5;
                        actor.name = "丁老大";
                        actor.gold = 50;
                        actor.expReward = 120;
                        actor.maxHp = 500;
                        actor.hp = actor.maxHp;
                        actor.attack = 20;
                        actor.defense = 12;
                        actor.spriteCount = 2;
                        actor.mode = 2;
                        actor.dir = -2;
                        actor.isBoss = true;
                        actor.skills = new ActorSkill[1];
                        actor.skills[0] = new ActorSkill();
                        actor.skills[0].chance = 25;
                        actor.skills[0].interval = 3;
                        actor.skills[0].maxUses = 5;
                        int[][] drops = { { 9, 40, 2}, { 11, 40, 2} };
                        actor.dropTable = drops;
                        break;
                    }
                    case 34: {
                        actor.kind = 2;
                        actor.name = "骷髅士兵";
                        actor.gold = 50;
                        actor.expReward = 450;
                        actor.maxHp = 230;
                        actor.hp = actor.maxHp;
                        actor.attack = 50;
                        actor.defense = 12;
                        actor.spriteCount = 2;
                        actor.mode = 2;
                        actor.dir = -2;
                        int[][] drops = { { 9, 30, 1}, { 11, 20, 1} };
                        actor.dropTable = drops;
                        break;
                    }
                    // Template 37 gets no stats; it fills effectActor, the sprite shown for summon
                    // skills.
                    case 37:
                        this.effectActor.kind = 1;
                        this.effectActor.mode = 0;
                        this.effectActor.copyFrom(actor, 0, 0);
                        break;
                    // Every index not listed above, including any past 37, gets these generic
                    // enemy stats.
                    default: {
                        actor.kind = 2;
                        actor.name = "流寇";
                        actor.gold = 50;
                        actor.expReward = 25;
                        actor.maxHp = 88;
                        actor.hp = actor.maxHp;
                        actor.attack = 22;
                        actor.defense = 10;
                        actor.spriteCount = 2;
                        actor.mode = 2;
                        actor.dir = -2;
                        actor.skills = new ActorSkill[1];
                        actor.skills[0] = new ActorSkill();
                        actor.skills[0].chance = 10;
                        actor.skills[0].interval = 3;
                        actor.skills[0].maxUses = 5;
                        int[][] drops = { { 9, 30, 1}, { 11, 20, 1} };
                        actor.dropTable = drops;
                        break;
                    }
                }
                index++;
            }
            dis.close();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Reads item.bin: an int group count, each group as an int size followed by int item indexes.
     * Then a byte item count (at most 127) and each item's fields. One short between power and
     * attackBonus is read and discarded.
     */
    private void loadItemData() {
        final InputStream resourceAsStream = this.getClass()
                .getResourceAsStream("/data/item.bin");
        final DataInputStream dataInputStream = new DataInputStream(
                resourceAsStream);
        try {
            final int groupCount = dataInputStream.readInt();
            this.itemGroups = new int[groupCount][];
            for (int i = 0; i < groupCount; ++i) {
                final int groupSize = dataInputStream.readInt();
                this.itemGroups[i] = new int[groupSize];
                for (int j = 0; j < groupSize; ++j) {
                    this.itemGroups[i][j] = dataInputStream.readInt();
                }
            }
            // The item count is a signed byte. The table position k is what changeItem and saves
            // use as the item's id.
            this.itemTable = new InventoryItem[dataInputStream
                    .readByte()];
            for (int k = 0; k < this.itemTable.length; ++k) {
                final InventoryItem inventoryItem = this.itemTable[k] = new InventoryItem();
                // The stored id must equal k, because changeItem reads itemTable[itemId] yet
                // merges stacks by comparing stack.id with itemId.
                inventoryItem.id = dataInputStream.readByte();
                inventoryItem.name = dataInputStream.readUTF();
                inventoryItem.description = dataInputStream.readUTF();
                inventoryItem.type = dataInputStream.readByte();
                inventoryItem.slot = dataInputStream.readByte();
                inventoryItem.price = dataInputStream.readShort();
                inventoryItem.power = dataInputStream.readShort();
                dataInputStream.readShort();
                inventoryItem.attackBonus = dataInputStream.readShort();
                inventoryItem.armorBonus = dataInputStream.readShort();
                inventoryItem.hpBonus = dataInputStream.readShort();
                inventoryItem.mpBonus = dataInputStream.readShort();
                inventoryItem.extraE = dataInputStream.readShort();
            }
            dataInputStream.close();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Reads /data/title.bin. It holds a byte image count, a byte decoration count, the image names
     * (stored as /images/<name> with no extension added) and then each decoration's data.
     * decorLayer values refer to these decorations, so this must run before a map is drawn or
     * collided against.
     */
    final void loadTitleData() {
        final InputStream resourceAsStream = this.getClass()
                .getResourceAsStream("/data/title.bin");
        final DataInputStream dataInputStream = new DataInputStream(
                resourceAsStream);
        try {
            final byte imageCount = dataInputStream.readByte();
            final byte decorationCount = dataInputStream.readByte();
            GameAssets.titleImages = new Image[imageCount];
            GameAssets.titleImagePaths = new String[imageCount];
            for (int i = 0; i < imageCount; ++i) {
                GameAssets.titleImagePaths[i] = "/images/" + dataInputStream.readUTF();
            }
            this.decorations = new MapDecoration[decorationCount];
            for (int j = 0; j < decorationCount; ++j) {
                (this.decorations[j] = new MapDecoration()).load(dataInputStream);
            }
            dataInputStream.close();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Loads /data/<str>.map into the layers, the prerendered map image, the actors, the trigger
     * scripts and the exit table, and resets the per-actor arrays. In order, it reads an 8-byte
     * header that is skipped, map and tile size, image and actor counts, image names, tile types,
     * four bytes per cell, script lines, per-actor scripts and exits. actorTemplates must be
     * loaded, and it is nulled at the end.
     */
    public final void loadMap(final String str) {
        final InputStream resourceAsStream = this.getClass()
                .getResourceAsStream("/data/" + str + ".map");
        final DataInputStream dataInputStream = new DataInputStream(
                resourceAsStream);
        try {
            dataInputStream.readLong();
            this.mapWidth = dataInputStream.readByte();
            this.mapHeight = dataInputStream.readByte();
            this.tileWidth = dataInputStream.readByte();
            this.tileHeight = dataInputStream.readByte();
            final byte imageCount = dataInputStream.readByte();
            final byte actorCount = dataInputStream.readByte();
            this.baseLayer = new byte[this.mapHeight][this.mapWidth];
            this.decorLayer = new byte[this.mapHeight][this.mapWidth];
            this.objectLayer = new byte[this.mapHeight][this.mapWidth];
            this.collisionLayer = new byte[this.mapHeight][this.mapWidth];
            // Map images are created right away, unlike role and title images, which only get
            // paths.
            GameAssets.mapImages = new Image[imageCount];
            for (int i = 0; i < imageCount; ++i) {
                GameAssets.mapImages[i] = Image.createImage("/images/" + dataInputStream.readUTF());
            }
            final byte tileCount = dataInputStream.readByte();
            this.tileTypes = new MapTile[tileCount];
            for (int j = 0; j < tileCount; ++j) {
                (this.tileTypes[j] = new MapTile()).load(dataInputStream);
            }
            int actorIndex = 0;
            // actorCount has to equal the number of positive object cells. More cells run past the
            // array, and fewer leave null slots that render and updateActor read.
            this.actors = new Actor[actorCount];
            this.moveDirections = new int[actorCount];
            this.lastMoveTimes = new long[actorCount];
            this.repathFlags = new boolean[actorCount];
            this.lastAttackTimes = new long[actorCount];
            // The map image uses 16 pixels per tile whatever tileWidth says, so a 40x30 map gives
            // a 640x480 image.
            this.mapImage = Image.createImage(this.mapWidth << 4,
                    this.mapHeight << 4);
            this.mapGraphics = this.mapImage.getGraphics();
            this.mapGraphics.setColor(0);
            this.mapGraphics.fillRect(0, 0, this.mapWidth << 4,
                    this.mapHeight << 4);
            for (int row = 0; row < this.mapHeight; ++row) {
                for (int col = 0; col < this.mapWidth; ++col) {
                    // Each cell is four bytes, in the order collision, object, decor, base.
                    this.collisionLayer[row][col] = dataInputStream.readByte();
                    this.objectLayer[row][col] = dataInputStream.readByte();
                    this.decorLayer[row][col] = dataInputStream.readByte();
                    this.baseLayer[row][col] = dataInputStream.readByte();
                    // A base value of 0 leaves the black fill; a value v draws tile type v - 1 at
                    // its pixel position.
                    if (this.baseLayer[row][col] != 0) {
                        this.tileTypes[this.baseLayer[row][col] - 1].draw(
                                this.mapGraphics, col * this.tileWidth, row
                                        * this.tileHeight);
                    }
                    // Cells are scanned row by row, left to right, so actor indexes follow that
                    // order. actors[0] is therefore the first object cell in the map, and the hero
                    // has to be placed there.
                    if (this.objectLayer[row][col] > 0) {
                        (this.actors[actorIndex] = new Actor(this)).copyFrom(
                                this.actorTemplates[this.objectLayer[row][col] - 1],
                                row, col);
                        // the object layer now holds the actor index + 1
                        this.objectLayer[row][col] = (byte) ++actorIndex;
                    }
                }
            }
            final byte scriptLineCount = dataInputStream.readByte();
            this.scriptLines = new String[scriptLineCount];
            for (int line = 0; line < scriptLineCount; ++line) {
                this.scriptLines[line] = dataInputStream.readUTF();
            }
            final byte scriptedActorCount = dataInputStream.readByte();
            for (int entry = 0; entry < scriptedActorCount; ++entry) {
                final byte scriptRow = dataInputStream.readByte();
                final byte scriptCol = dataInputStream.readByte();
                final byte scriptCount = dataInputStream.readByte();
                // Only cells of actors other than actors[0] take scripts. An entry naming the
                // hero's cell or an empty cell skips its script strings without reading them, so
                // the file must give such entries no scripts.
                if (this.objectLayer[scriptRow][scriptCol] > 1) {
                    this.actors[this.objectLayer[scriptRow][scriptCol] - 1]
                            .setScriptCount(scriptCount);
                    for (int script = 0; script < scriptCount; ++script) {
                        this.actors[this.objectLayer[scriptRow][scriptCol] - 1]
                                .addScript(dataInputStream.readUTF());
                    }
                }
            }
            final byte mapScriptCount = dataInputStream.readByte();
            // Each exit row holds five strings, which stepActor uses as described on mapScripts.
            this.mapScripts = new String[mapScriptCount][5];
            for (int entry = 0; entry < mapScriptCount; ++entry) {
                for (int field = 0; field < this.mapScripts[entry].length; ++field) {
                    this.mapScripts[entry][field] = dataInputStream.readUTF();
                }
            }
            // Templates are dropped after placement, so the next loadMap needs loadRoleData again
            // (event 3).
            for (int template = 0; template < this.actorTemplates.length; ++template) {
                this.actorTemplates[template] = null;
            }
            this.actorTemplates = null;
            dataInputStream.close();
        } catch (IOException ex) {
            System.out.println(1);
            ex.printStackTrace();
            System.out.println(2);
            System.out.println(ex.toString());
        }
    }

    /**
     * Centers the camera on actors[cameraTarget] unless a script pan is moving it, then clamps it to
     * the map and applies shake. It also recomputes the tile window used by drawing, collision and
     * attack scans.
     */
    public final void updateCamera() {
        if (!this.cameraMoving) {
            // Centering subtracts half the screen, not half the 240-pixel playfield; the clamps
            // below keep the result inside the map plus the margin.
            this.cameraX = this.actors[this.cameraTarget].posX - GameAssets.screenWidth / 2;
            this.cameraY = this.actors[this.cameraTarget].posY - GameAssets.screenHeight / 2;
        }
        // The playfield is 240x320, centered in a screenWidth x screenHeight screen. The margin
        // (screenWidth-240)/2 lets the camera go that far past the map edge. With screenWidth 240 and
        // a 40-tile map, cameraX is held to 0..400.
        if (this.cameraX < -(GameAssets.screenWidth - 240) / 2) {
            this.cameraX = -(GameAssets.screenWidth - 240) / 2;
        } else if (this.cameraX > (this.mapWidth << 4)
                - ((GameAssets.screenWidth - 240) / 2 + 240)) {
            this.cameraX = (this.mapWidth << 4)
                    - ((GameAssets.screenWidth - 240) / 2 + 240);
        }
        if (this.cameraY < -(GameAssets.screenHeight - 320) / 2) {
            this.cameraY = -(GameAssets.screenHeight - 320) / 2;
        } else if (this.cameraY > (this.mapHeight << 4)
                - ((GameAssets.screenHeight - 320) / 2 + 320)) {
            this.cameraY = (this.mapHeight << 4)
                    - ((GameAssets.screenHeight - 320) / 2 + 320);
        }
        // screen shake: alternate the vertical offset each frame
        if (this.shakeFrames > 0) {
            --this.shakeFrames;
            if (this.shakeFrames % 2 == 0) {
                this.cameraY += this.shakeStep;
            } else {
                this.cameraY -= this.shakeStep;
            }
        }
        // The column window starts 100 tiles left of the camera but ends 100 pixels past the right
        // edge. With tileWidth 16, screenWidth 240 and cameraX 320: viewLeft = 20-100, raised to 0;
        // viewRight = (320+240+100)/16+1 = 42, then capped at mapWidth.
        this.viewLeft = this.cameraX / this.tileWidth - 100;
        if (this.viewLeft < 0) {
            this.viewLeft = 0;
        }
        this.viewRight = (this.cameraX
                + ((GameAssets.screenWidth - 240) / 2 + 240)
                + 100)
                / this.tileWidth + 1;
        if (this.viewRight > this.mapWidth) {
            this.viewRight = this.mapWidth;
        }
        // Rows start at the camera's own row with nothing extra above, while the bottom bound gets
        // the same 100-pixel extra as the right edge.
        this.viewTop = this.cameraY / this.tileHeight;
        if (this.viewTop < 0) {
            this.viewTop = 0;
        }
        this.viewBottom = (this.cameraY
                + ((GameAssets.screenHeight - 320) / 2 + 320)
                + 100)
                / this.tileHeight + 1;
        if (this.viewBottom > this.mapHeight) {
            this.viewBottom = this.mapHeight;
        }
    }

    /**
     * Draws one frame. While a story is active, only the story command runs. Otherwise it draws,
     * in order, the map image, enemy names and HP bars, decorations and actors row by row, the
     * spotlight overlay, the current script command, the HUD, the scrolling message, damage
     * numbers and the magic bar, so later items cover earlier ones.
     */
    public final void render(final Graphics graphics) {
        if (PlayerData.level == 0) {
            PlayerData.level = 1;
        }
        if (GameAssets.storyActive) {
            this.inDialog = true;
            // The story row is copied into scriptArgs every frame, so it must hold at most ten
            // entries; renderOverlay then runs it like a script command.
            for (int i = 0; i < GameAssets.storyTable[GameAssets.storyIndex].length; ++i) {
                this.scriptArgs[i] = GameAssets.storyTable[GameAssets.storyIndex][i];
            }
            this.renderOverlay(graphics);
        } else {
            // The map image is drawn before the clip is set; everything after it is clipped to the
            // centered 240x320 playfield.
            graphics.drawImage(this.mapImage, -this.cameraX, -this.cameraY,
                    GameAssets.anchorTopLeft);
            graphics.setClip((GameAssets.screenWidth - 240) / 2,
                    (GameAssets.screenHeight - 320) / 2, 240, 320);
            graphics.setColor(255, 255, 255);
            graphics.setFont(GameAssets.smallFont);
            for (int j = 0; j < this.actors.length; ++j) {
                // Live enemies (kinds 2 and 5) not yet cleared on this map get a name and an HP
                // bar.
                if (this.actors[j].kind == 2 || this.actors[j].kind == 5) {
                    if (this.actors[j].hp > 0) {
                        if (!this.clearedFlags[Integer.parseInt(mapId)][j]) {
                            graphics.drawString(this.actors[j].name,
                                    this.actors[j].posX - this.cameraX - 15, this.actors[j].posY - this.cameraY + 7,
                                    GameAssets.anchorTopLeft);
                            graphics.setColor(255, 0, 0);
                            // The bar is 30 pixels wide at full HP, using percent * 3 / 10: 44 of
                            // 88 HP gives 50% and 15 pixels.
                            this.enemyHpPercent = this.actors[j].hp * 100
                                    / this.actors[j].maxHp;
                            graphics.fillRect(this.actors[j].posX - this.cameraX - 15,
                                    this.actors[j].posY - this.cameraY,
                                    this.enemyHpPercent * 3 / 10, 4);
                            graphics.setColor(16777215);
                            graphics.drawRect(this.actors[j].posX - this.cameraX - 15,
                                    this.actors[j].posY - this.cameraY, 30, 4);
                        }
                    }
                }
            }
            // Only the tile window from updateCamera is walked, top row first, so actors and
            // decorations lower on the screen are drawn over those above them.
            for (int row = this.viewTop; row < this.viewBottom; ++row) {
                for (int col = this.viewLeft; col < this.viewRight; ++col) {
                    if (this.decorLayer[row][col] != 0) {
                        this.decorations[this.decorLayer[row][col] - 1]
                                .draw(graphics,
                                        col * this.tileWidth - this.cameraX,
                                        row * this.tileHeight - this.cameraY);
                    }
                    if (this.objectLayer[row][col] != 0) {
                        final int actorIndex = this.objectLayer[row][col] - 1;
                        // An actor that is not the hero and whose deathTimer passed 60, or any
                        // actor flagged cleared, is not drawn. Its cell is emptied, which also
                        // takes it out of collisions and attack scans.
                        if (this.actors[actorIndex].deathTimer <= 60 || actorIndex == 0) {
                            if (this.effectActor.posX != 0
                                    && this.effectActor.posY != 0) {
                                this.effectActor.draw(graphics,
                                        this.cameraX, this.cameraY);
                            }
                            if (!this.clearedFlags[Integer.parseInt(mapId)][actorIndex]) {
                                this.actors[actorIndex].draw(graphics, this.cameraX,
                                        this.cameraY);
                                continue;
                            }
                        }
                        // dead or cleared actors are taken off the object layer
                        this.objectLayer[row][col] = 0;
                    }
                }
            }
            graphics.setColor(0);
            graphics.setClip((GameAssets.screenWidth - 240) / 2,
                    (GameAssets.screenHeight - 320) / 2, 240, 320);
            // The overlay is drawn in four clipped bands (above, below, left and right), leaving a
            // square hole of side overlayHeight centered on the hero. With overlayHeight 150 and
            // the hero at screen (120, 160), the hole spans x 45..195 and y 85..235.
            if (this.overlayShown) {
                graphics.setClip(0, 0, MainCanvas.screenWidth,
                        this.actors[0].posY + this.overlayHeight / 2
                        - this.cameraY - this.overlayHeight);
                graphics.drawImage(this.overlayImage, 0, 0,
                        GameAssets.anchorTopLeft);
                graphics.setClip(0,
                        this.actors[0].posY + this.overlayHeight / 2
                        - this.cameraY,
                        MainCanvas.screenWidth, MainCanvas.screenHeight
                        - this.actors[0].posY
                        + this.overlayHeight / 2 + this.cameraY);
                graphics.drawImage(this.overlayImage, 0, 0,
                        GameAssets.anchorTopLeft);
                graphics.setClip(0, this.actors[0].posY
                        + this.overlayHeight / 2
                        - this.cameraY - this.overlayHeight,
                        this.actors[0].posX - this.cameraX
                        - this.overlayHeight / 2, this.overlayHeight);
                graphics.drawImage(this.overlayImage, 0, 0,
                        GameAssets.anchorTopLeft);
                graphics.setClip(this.actors[0].posX - this.cameraX
                        + this.overlayHeight / 2, this.actors[0].posY
                        + this.overlayHeight / 2
                        - this.cameraY - this.overlayHeight,
                        MainCanvas.screenWidth - this.actors[0].posX
                        + this.cameraX - this.overlayHeight / 2,
                        this.overlayHeight);
                graphics.drawImage(this.overlayImage, 0, 0,
                        GameAssets.anchorTopLeft);
                graphics.setClip(0, 0, MainCanvas.screenWidth,
                        MainCanvas.screenHeight);
            }
            this.renderOverlay(graphics);
            graphics.setColor(16711680);
            if (!this.inDialog) {
                // The bars are clipped to percent / 2 pixels, 50 at full; 30 HP of 120 gives 25%
                // and 12 pixels.
                final int hpPercent = PlayerData.hp * 100
                        / PlayerData.maxHp[PlayerData.level];
                final int mpPercent = PlayerData.mp * 100
                        / PlayerData.maxMp[PlayerData.level];
                graphics.drawImage(GameAssets.heroIconImage,
                        (GameAssets.screenWidth - 240) / 2, (GameAssets.screenHeight - 320) / 2,
                        GameAssets.anchorTopLeft);
                graphics.setClip((GameAssets.screenWidth - 240) / 2 + 27, (GameAssets.screenHeight - 320) / 2 + 8, hpPercent / 2, 10);
                graphics.drawImage(GameAssets.hpImage,
                        (GameAssets.screenWidth - 240) / 2 + 27, (GameAssets.screenHeight - 320) / 2 + 15,
                        GameAssets.anchorTopLeft);
                graphics.setClip((GameAssets.screenWidth - 240) / 2 + 27, (GameAssets.screenHeight - 320) / 2 + 19, mpPercent / 2, 10);
                graphics.drawImage(GameAssets.mpImage,
                        (GameAssets.screenWidth - 240) / 2 + 24, (GameAssets.screenHeight - 320) / 2 + 22,
                        GameAssets.anchorTopLeft);
                graphics.setClip((GameAssets.screenWidth - 240) / 2,
                        (GameAssets.screenHeight - 320) / 2, GameAssets.screenWidth,
                        GameAssets.screenHeight);
                graphics.drawImage(PlayerData.levelImage,
                        (GameAssets.screenWidth - 240) / 2 + 35, (GameAssets.screenHeight - 320) / 2 + 5,
                        GameAssets.imageAnchor);
                // The quest banner stays for 3000 ms after command b; after that the flag is
                // dropped.
                if (System.currentTimeMillis() - this.questBannerTime <= 3000L) {
                    if (this.questBannerVisible) {
                        final int titleWidth = GameAssets.smallFont
                                .stringWidth(this.questBannerTitle);
                        int questWidth = 0;
                        // taskIndex -1 means there is no current quest, so only the title line is
                        // measured and drawn.
                        if (GameAssets.taskIndex != -1) {
                            questWidth = GameAssets.smallFont
                                    .stringWidth(GameAssets.taskTable[GameAssets.taskIndex][1]);
                        }
                        int panelWidth;
                        if (questWidth > titleWidth) {
                            panelWidth = questWidth;
                        } else {
                            panelWidth = titleWidth;
                        }
                        GraphicsUtil.drawPanel(
                                GameAssets.screenWidth / 2 - panelWidth / 2 - 10, GameAssets.screenHeight / 2 - 7,
                                panelWidth + 20, 2 * GameAssets.smallFontHeight + 10, graphics);
                        graphics.setFont(GameAssets.smallFont);
                        GraphicsUtil.drawTextCentered(this.questBannerTitle,
                                GameAssets.screenWidth / 2, GameAssets.screenHeight / 2,
                                GameAssets.imageAnchor, 16777215, graphics);
                        if (GameAssets.taskIndex != -1) {
                            GraphicsUtil.drawTextCentered(
                                    GameAssets.taskTable[GameAssets.taskIndex][1],
                                    GameAssets.screenWidth / 2, GameAssets.screenHeight / 2
                                    + GameAssets.smallFontHeight, GameAssets.imageAnchor, 16777215, graphics);
                        }
                    }
                } else {
                    this.questBannerVisible = false;
                }
                if (this.messageVisible) {
                    graphics.setColor(16248590);
                    GraphicsUtil.drawPanel((GameAssets.screenWidth - 240) / 2, (GameAssets.screenHeight - 320) / 2
                            + 320 - 47, GameAssets.screenWidth - 1, 25,
                            graphics);
                    graphics.setFont(GameAssets.smallFont);
                    GraphicsUtil.drawTextCentered(
                            this.messageText,
                            (GameAssets.screenWidth - 240) / 2
                            + 240 - this.messageScroll, (GameAssets.screenHeight - 320) / 2
                            + 320 - 45, GameAssets.anchorTopLeft,
                            16777215, graphics);
                    // The message scrolls 3 pixels per frame until it has moved its own width plus
                    // screenWidth. A 120-pixel text on a 240-wide screen takes 120 frames, after
                    // which the message hides and the scroll resets.
                    if (this.messageScroll < GameAssets.smallFont
                            .stringWidth(this.messageText.trim())
                            + GameAssets.screenWidth) {
                        this.messageScroll += 3;
                    } else {
                        this.messageScroll = 0;
                        this.messageVisible = false;
                    }
                }
            }
            graphics.setClip((GameAssets.screenWidth - 240) / 2,
                    (GameAssets.screenHeight - 320) / 2, 240, 320);
            // Damage numbers are drawn above the HUD for every actor that has a hurtImage, at the
            // hurtPos that checkAttack set.
            for (int actorIndex = 0; actorIndex < this.actors.length; ++actorIndex) {
                if (this.actors[actorIndex].hurtImage != null) {
                    graphics.drawImage(this.actors[actorIndex].hurtImage,
                            this.actors[actorIndex].hurtPos[0] - this.cameraX,
                            this.actors[actorIndex].hurtPos[1] - this.cameraY,
                            GameAssets.imageAnchor);
                }
            }
            if (!this.inDialog) {
                graphics.drawImage(GameAssets.magicBarImage, GameAssets.screenWidth / 2,
                        (GameAssets.screenHeight - 320) / 2 + 320
                        - GameAssets.magicBarImage.getHeight() / 2, GameAssets.imageAnchor);
                // A restore item's icon is covered while none is held; the * and # keys use items
                // 0 and 1 in handleKey.
                if (!MainCanvas.hasRestoreItem(0)) {
                    graphics.drawImage(GameAssets.disconvertImage,
                            (GameAssets.screenWidth - 240) / 2 + 148, (GameAssets.screenHeight - 320) / 2
                            + 320 - GameAssets.magicBarImage.getHeight(),
                            GameAssets.anchorTopLeft);
                }
                if (!MainCanvas.hasRestoreItem(1)) {
                    graphics.drawImage(GameAssets.disconvertImage,
                            (GameAssets.screenWidth - 240) / 2 + 174, (GameAssets.screenHeight - 320) / 2
                            + 320 - GameAssets.magicBarImage.getHeight(),
                            GameAssets.anchorTopLeft);
                }
            }
        }
    }

    /** Draws the letterbox and executes the current script command. */
    private void renderOverlay(final Graphics g) {
        // Runs only in dialog mode. Commands that finish at once call advanceScript, while pans,
        // walks, waits and transitions return and run again on the next render.
        if (this.inDialog) {
            g.fillRect((GameAssets.screenWidth - 240) / 2, (GameAssets.screenHeight - 320) / 2,
                    240, this.letterboxHeight);
            g.fillRect((GameAssets.screenWidth - 240) / 2,
                    (GameAssets.screenHeight - 320) / 2 + 320
                    - this.letterboxHeight, 240,
                    this.letterboxHeight);
            if (this.blackScreen) {
                g.fillRect((GameAssets.screenWidth - 240) / 2, (GameAssets.screenHeight - 320) / 2,
                        240, 320);
            }
            // Command a(portrait,speaker,text) shows a dialog box; with a fourth argument it
            // becomes a choice menu instead.
            if (this.scriptArgs[0].equals("a")) {
                if (this.scriptArgs[4] == null) {
                    final String portrait = this.scriptArgs[1];
                    final String speaker = this.scriptArgs[2];
                    final String text = this.scriptArgs[3];
                    // The box opens over five frames: each frame the top clip grows 14 pixels and
                    // the body and footer slide 7 pixels apart. Text starts once the count reaches
                    // 5.
                    if (this.dialogRevealCount < 5) {
                        ++this.dialogRevealCount;
                        g.setClip((GameAssets.screenWidth - 240) / 2 + 5, (GameAssets.screenHeight - 320) / 2 + 320
                                - 36 - this.dialogRevealCount * 7,
                                240, this.dialogRevealCount * 14);
                    }
                    g.drawImage(GameAssets.dialogTop,
                            (GameAssets.screenWidth - 240) / 2 + 5, (GameAssets.screenHeight - 320) / 2
                            + 320 - 66, 0);
                    g.setClip((GameAssets.screenWidth - 240) / 2,
                            (GameAssets.screenHeight - 320) / 2, 240, 320);
                    g.drawImage(GameAssets.dialogBody,
                            (GameAssets.screenWidth - 240) / 2 + 5, (GameAssets.screenHeight - 320)
                            / 2 + 320 - 30 - this.dialogRevealCount * 7,
                            0);
                    g.drawImage(GameAssets.dialogFooter,
                            (GameAssets.screenWidth - 240) / 2 + 5, (GameAssets.screenHeight - 320)
                            / 2 + 320 - 53 + this.dialogRevealCount * 7,
                            0);
                    if (this.dialogRevealCount >= 5) {
                        // Text is wrapped once, 210 pixels wide, and kept until confirm ends the
                        // dialog.
                        if (this.dialogLines == null) {
                            this.dialogLines = GraphicsUtil
                                    .wrapText(text, 210, GameAssets.smallFont);
                        }
                        g.setFont(GameAssets.smallFont);
                        String speakerName = speaker;
                        // A speaker of hero is replaced by the player's chosen name.
                        if (speaker.equals("hero")) {
                            speakerName = PlayerData.heroName;
                        }
                        GraphicsUtil.drawTextCentered(
                                speakerName, (GameAssets.screenWidth - 240) / 2 + 50, (GameAssets.screenHeight - 320) / 2
                                + 320 - 75, GameAssets.titleAnchor, 16777215, g);
                        // Offset 0 types the first line. Offset 1 shows the first line whole and
                        // types the second line below it.
                        if (this.dialogLineOffset == 0) {
                            GraphicsUtil.drawTextCentered(
                                    this.dialogLines[this.dialogLineIndex]
                                    .substring(0, this.dialogCharIndex),
                                    (GameAssets.screenWidth - 240) / 2 + 10, (GameAssets.screenHeight - 320)
                                    / 2 + 320 - 60, GameAssets.anchorTopLeft,
                                    16777215, g);
                        } else {
                            GraphicsUtil.drawTextCentered(
                                    this.dialogLines[this.dialogLineIndex],
                                    (GameAssets.screenWidth - 240) / 2 + 10, (GameAssets.screenHeight - 320)
                                    / 2 + 320 - 60, GameAssets.anchorTopLeft, 16777215, g);
                            GraphicsUtil.drawTextCentered(
                                    this.dialogLines[this.dialogLineIndex + 1].substring(0,
                                    this.dialogCharIndex),
                                    (GameAssets.screenWidth - 240) / 2 + 10, (GameAssets.screenHeight - 320)
                                    / 2 + 320 - 60 + GameAssets.smallFontHeight,
                                    GameAssets.anchorTopLeft, 16777215, g);
                        }
                        // typewriter effect: reveal one more character per frame, two lines at a time
                        if (this.dialogCharIndex <= this.dialogLines[this.dialogLineIndex
                                + this.dialogLineOffset].length() - 1) {
                            ++this.dialogCharIndex;
                        } else {
                            ++this.dialogLineOffset;
                            if (this.dialogLineOffset <= 1
                                    && this.dialogLineIndex
                                    + this.dialogLineOffset <= this.dialogLines.length
                                    - 1) {
                                this.dialogCharIndex = 0;
                            } else {
                                --this.dialogLineOffset;
                                this.dialogWaitInput = true;
                            }
                        }
                    }
                    // A portrait argument n from 1 to the portrait count draws portraits[n - 1];
                    // other values draw none.
                    if (this.dialogRevealCount >= 5
                            && Integer.parseInt(portrait) > 0
                            && Integer.parseInt(portrait) <= GameAssets.portraits.length) {
                        g.drawImage(
                                GameAssets.portraits[Integer.parseInt(portrait) - 1],
                                (GameAssets.screenWidth - 240) / 2 + 240, (GameAssets.screenHeight - 320)
                                / 2 + 320 - 65, GameAssets.anchorRight);
                    }
                } else if (this.scriptArgs[4] != null) {
                    this.dialogWaitInput = true;
                    this.choiceMode = true;
                    // choiceCount is the index of the first empty slot, halved: with arguments
                    // 1..4 filled, slot 5 is empty and there are 2 choices. With all nine
                    // arguments filled, choiceCount keeps its previous value.
                    for (int i = 1; i < this.scriptArgs.length; ++i) {
                        if (this.scriptArgs[i] == null) {
                            this.choiceCount = i / 2;
                            break;
                        }
                    }
                    final String[] options = this.scriptArgs;
                    GraphicsUtil
                            .drawPanel(GameAssets.screenWidth / 2 - 40,
                                    GameAssets.screenHeight / 2 - 1, 80,
                                    GameAssets.smallFontHeight * 3 + 1, g);
                    g.setColor(14069604);
                    // The highlight bar sits at row choiceIndex. Each option pair (j, j + 1) is
                    // drawn as the text of slot j, a colon and slot j + 1, on row j / 2.
                    g.fillRect(GameAssets.screenWidth / 2 - 40 + 2,
                            GameAssets.screenHeight / 2 + 1 + this.choiceIndex
                            * GameAssets.smallFontHeight, 78, GameAssets.smallFontHeight - 2);
                    g.setColor(13331544);
                    g.setFont(GameAssets.smallFont);
                    for (int j = 1; j < options.length; j += 2) {
                        if (options[j] != null && options[j + 1] != null) {
                            g.drawString(
                                    options[j] + ":" + options[j + 1],
                                    GameAssets.screenWidth / 2, GameAssets.screenHeight / 2 + j / 2 * GameAssets.smallFontHeight,
                                    GameAssets.imageAnchor);
                        }
                    }
                }
            } else if (this.scriptArgs[0].equals("b")) {
                // Command b: an argument 1 of "1" starts the quest whose taskTable column 0
                // matches argument 2, and any other value completes the current quest. If no quest
                // matches, taskIndex stays unchanged.
                this.questBannerVisible = true;
                this.questBannerTime = System.currentTimeMillis();
                if (this.scriptArgs[1].equals("1")) {
                    this.questBannerTitle = "接收任务";
                    for (int k = 0; k < GameAssets.taskTable.length; ++k) {
                        if (this.scriptArgs[2].equals(GameAssets.taskTable[k][0])) {
                            GameAssets.taskIndex = k;
                            break;
                        }
                    }
                } else {
                    this.questBannerTitle = "完成任务";
                    GameAssets.taskIndex = -1;
                }
                this.advanceScript();
            } else if (this.scriptArgs[0].equals("c")) {
                // Command c(n) is a stage guard. If storyStage equals n, the script continues. In
                // a choice menu a mismatch skips forward to the next c command: after confirm
                // turned stage 5 into 6, c(5) skips to c(6), which matches on the next frame.
                // Outside a choice menu a mismatch ends the script.
                if (this.storyStage == Integer.parseInt(this.scriptArgs[1])) {
                    this.advanceScript();
                } else if (this.choiceMode) {
                    do {
                        this.advanceScript();
                    } while (this.scriptArgs[0] == null
                            || !this.scriptArgs[0].equals("c"));
                } else {
                    this.resetScriptState();
                }
            } else if (this.scriptArgs[0].equals("m")) {
                // Command m pushes the hero one step opposite to its last step, using backDirection
                // from stepActor.
                this.actors[0].step(this.backDirection, -1, 0);
                this.advanceScript();
            } else if (this.scriptArgs[0].equals("d")) {
                // Command d(n) sets storyStage outright.
                this.storyStage = Integer.parseInt(this.scriptArgs[1]);
                this.advanceScript();
            } else if (this.scriptArgs[0].equals("e")) {
                // pan the camera to an actor, which then becomes the followed one
                final int target = Integer.parseInt(this.scriptArgs[1]);
                // Command e pans 4 pixels per axis per frame toward centering the actor, clamped
                // as in updateCamera. It finishes only when both coordinates equal the goal, which
                // needs each starting offset to be a multiple of 4. On arrival the camera follows
                // that actor through cameraTarget.
                this.cameraMoving = true;
                int goalX = this.actors[target].posX - GameAssets.screenWidth / 2;
                int goalY = this.actors[target].posY - GameAssets.screenHeight / 2;
                if (goalX < -(GameAssets.screenWidth - 240) / 2) {
                    goalX = -(GameAssets.screenWidth - 240) / 2;
                } else if (goalX > (this.mapWidth << 4)
                        - ((GameAssets.screenWidth - 240) / 2 + 240)) {
                    goalX = (this.mapWidth << 4)
                            - ((GameAssets.screenWidth - 240) / 2 + 240);
                }
                if (goalY < -(GameAssets.screenHeight - 320) / 2) {
                    goalY = -(GameAssets.screenHeight - 320) / 2;
                } else if (goalY > (this.mapHeight << 4)
                        - ((GameAssets.screenHeight - 320) / 2 + 320)) {
                    goalY = (this.mapHeight << 4)
                            - ((GameAssets.screenHeight - 320) / 2 + 320);
                }
                if (this.cameraX < goalX) {
                    this.cameraX += 4;
                } else if (this.cameraX > goalX) {
                    this.cameraX -= 4;
                }
                if (this.cameraY < goalY) {
                    this.cameraY += 4;
                } else if (this.cameraY > goalY) {
                    this.cameraY -= 4;
                }
                if (this.cameraX == goalX && this.cameraY == goalY) {
                    this.cameraTarget = target;
                    this.cameraMoving = false;
                    this.advanceScript();
                }
            } else if (this.scriptArgs[0].equals("w")) {
                // walk an actor to a tile, horizontally first
                final int walker = Integer.parseInt(this.scriptArgs[1]);
                final int goalCol = Integer.parseInt(this.scriptArgs[2]);
                final int goalRow = Integer.parseInt(this.scriptArgs[3]);
                // Codes -4 and -3 move along x and codes -2 and -1 along y, the same codes
                // updateActor uses to chase the hero. The method returns until the tile is
                // reached, so the command takes one step per frame, and the row is only handled
                // once the column matches.
                if (this.actors[walker].posX / this.tileWidth < goalCol) {
                    this.stepActor(walker, -4);
                    if (this.actors[walker].posX / this.tileWidth < goalCol) {
                        return;
                    }
                } else if (this.actors[walker].posX / this.tileWidth > goalCol) {
                    this.stepActor(walker, -3);
                    if (this.actors[walker].posX / this.tileWidth > goalCol) {
                        return;
                    }
                }
                if (this.actors[walker].posY / this.tileHeight < goalRow) {
                    this.stepActor(walker, -2);
                    if (this.actors[walker].posY / this.tileHeight < goalRow) {
                        return;
                    }
                } else if (this.actors[walker].posY / this.tileHeight > goalRow) {
                    this.stepActor(walker, -1);
                    if (this.actors[walker].posY / this.tileHeight > goalRow) {
                        return;
                    }
                }
                this.advanceScript();
            } else if (this.scriptArgs[0].equals("h")) {
                // Command h(ms) waits that many milliseconds from the moment it was parsed;
                // h(1500) holds the script for 1.5 seconds.
                if (System.currentTimeMillis() - this.waitStartTime >= Long.parseLong(this.scriptArgs[1])) {
                    this.advanceScript();
                }
            } else if (this.scriptArgs[0].equals("j")) {
                final int turner = Integer.parseInt(this.scriptArgs[1]);
                final int direction = Integer.parseInt(this.scriptArgs[2]);
                // Command j(actor,d) with d from 0 to 3 sets facing -1..-4, using the same walk
                // animations stepActor uses for those directions. Other values only advance the
                // script.
                switch (direction) {
                    case 0: {
                        this.actors[turner].setAnim(2, 0, 0);
                        this.actors[turner].dir = -1;
                        break;
                    }
                    case 1: {
                        this.actors[turner].setAnim(0, 0, 0);
                        this.actors[turner].dir = -2;
                        break;
                    }
                    case 2: {
                        this.actors[turner].setAnim(1, 0, 0);
                        this.actors[turner].dir = -3;
                        break;
                    }
                    case 3: {
                        this.actors[turner].setAnim(1, 1, 0);
                        this.actors[turner].dir = -4;
                        break;
                    }
                    default:
                        break;
                }
                this.advanceScript();
            } else if (this.scriptArgs[0].equals("k")) {
                // Command k(action,item,count) hands over to changeItem, which advances the script
                // itself for actions 0 and 3.
                this.changeItem(Integer.parseInt(this.scriptArgs[1]),
                        Integer.parseInt(this.scriptArgs[2]), Integer.parseInt(this.scriptArgs[3]));
            } else if (this.scriptArgs[0].equals("4")) {
                // Command 4(n) adds n gold and shows the amount in the bottom message.
                final int amount = Integer.parseInt(this.scriptArgs[1]);
                PlayerData.gold += amount;
                this.messageText = "获得:" + amount + "两";
                this.messageVisible = true;
                this.advanceScript();
            } else if (this.scriptArgs[0].equals("o")) {
                // pan the camera to a tile
                final int goalTileX = Integer.parseInt(this.scriptArgs[1]);
                final int goalTileY = Integer.parseInt(this.scriptArgs[2]);
                // Command o pans to a tile with the same 4-pixel rule as e. The first argument
                // scales the horizontal goal and the second the vertical, and cameraTarget is left
                // unchanged.
                this.cameraMoving = true;
                int goalX = goalTileX * this.tileHeight - GameAssets.screenWidth / 2;
                int goalY = goalTileY * this.tileWidth
                        - GameAssets.screenHeight / 2;
                if (goalX < -(GameAssets.screenWidth - 240) / 2) {
                    goalX = -(GameAssets.screenWidth - 240) / 2;
                } else if (goalX > (this.mapWidth << 4)
                        - ((GameAssets.screenWidth - 240) / 2 + 240)) {
                    goalX = (this.mapWidth << 4)
                            - ((GameAssets.screenWidth - 240) / 2 + 240);
                }
                if (goalY < -(GameAssets.screenHeight - 320) / 2) {
                    goalY = -(GameAssets.screenHeight - 320) / 2;
                } else if (goalY > (this.mapHeight << 4)
                        - ((GameAssets.screenHeight - 320) / 2 + 320)) {
                    goalY = (this.mapHeight << 4)
                            - ((GameAssets.screenHeight - 320) / 2 + 320);
                }
                if (this.cameraX < goalX) {
                    this.cameraX += 4;
                } else if (this.cameraX > goalX) {
                    this.cameraX -= 4;
                }
                if (this.cameraY < goalY) {
                    this.cameraY += 4;
                } else if (this.cameraY > goalY) {
                    this.cameraY -= 4;
                }
                if (this.cameraX == goalX && this.cameraY == goalY) {
                    this.advanceScript();
                }
            } else if (this.scriptArgs[0].equals("t")) {
                // Command t(mode,...) has four modes. Mode 0 grows the letterbox, since the
                // argument passed on is "0". Mode 1 scrolls the text in argument 2 over image
                // showStory<storyIndex>. Mode 2 turns on the spotlight overlay with a hole of
                // argument 2 pixels, and mode 3 turns it off.
                if (Integer.parseInt(this.scriptArgs[1]) == 0) {
                    this.playTransition(g, this.scriptArgs[1]);
                } else if (Integer.parseInt(this.scriptArgs[1]) == 1) {
                    if (!this.storyLoaded) {
                        GameAssets.storyImage = GraphicsUtil.loadImage("showStory" + GameAssets.storyIndex);
                        this.storyLoaded = true;
                    }
                    this.showStory(g, this.scriptArgs[1], this.scriptArgs[2]);
                } else if (Integer.parseInt(this.scriptArgs[1]) == 2) {
                    this.overlayImage = GraphicsUtil.createPanelImage(0,
                            100, MainCanvas.screenWidth, MainCanvas.screenHeight);
                    this.overlayShown = true;
                    this.overlayHeight = Integer.parseInt(this.scriptArgs[2]);
                    this.advanceScript();
                } else if (Integer.parseInt(this.scriptArgs[1]) == 3) {
                    this.overlayShown = false;
                    this.overlayImage = null;
                    this.advanceScript();
                }
            } else if (this.scriptArgs[0].equals("x")) {
                // Command x(arg) runs fadeIn; x(0) shrinks the letterbox.
                this.fadeIn(g, this.scriptArgs[1]);
            } else if (this.scriptArgs[0].equals("y")) {
                // Command y(actor,col,row) moves an actor to that tile at once and updates the
                // object layer.
                this.setActorPosition(Integer.parseInt(this.scriptArgs[1]),
                        Integer.parseInt(this.scriptArgs[2]) * this.tileWidth,
                        Integer.parseInt(this.scriptArgs[3]) * this.tileHeight);
                this.advanceScript();
            } else if (this.scriptArgs[0].equals("3")) {
                // Command 3 opens item group n as the shop list and switches to state 22. The
                // script is not advanced here.
                this.openShop(Integer.parseInt(this.scriptArgs[1]));
            } else if (this.scriptArgs[0].equals("v")) {
                // Command v(actor) removes an actor and flags it as cleared on this map.
                this.defeatActor(Integer.parseInt(this.scriptArgs[1]));
                this.advanceScript();
            } else if (this.scriptArgs[0].equals("u")) {
                // Command u(actor,kind) changes an actor's kind, and with it how updateActor,
                // checkAttack and bumping treat that actor.
                this.actors[Integer.parseInt(this.scriptArgs[1])].kind = Integer
                        .parseInt(this.scriptArgs[2]);
                this.actors[Integer.parseInt(this.scriptArgs[1])].mode = 0;
                this.advanceScript();
            } else if (this.scriptArgs[0].equals("i")) {
                // Command i(map,col,row,dir) switches to another map. The spawn tile is multiplied
                // by 16 to give pixels, dir becomes the kept hero's facing, and the canvas moves
                // to state 15, the same state exits use.
                this.targetScene = this.scriptArgs[1];
                this.spawnX = Integer.parseInt(this.scriptArgs[2]) << 4;
                this.spawnY = Integer.parseInt(this.scriptArgs[3]) << 4;
                this.heroState.dir = Integer.parseInt(this.scriptArgs[4]);
                this.canvas.setState((byte) 15);
                this.resetScriptState();
            }
        }
    }

    /** action 0/1 give an item (with message), 2 gives silently, 3 removes it. */
    public final void changeItem(final int action, final int itemId, final int amount) {
        if (action == 0 || action == 1 || action == 2) {
            if (action == 0 || action == 1) {
                this.messageText = "获得:" + this.itemTable[itemId].name + "x" + amount;
                this.messageVisible = true;
            }
            // A fresh copy of the table entry becomes the new stack with its count set to amount,
            // so the table entry itself is left as it is.
            final InventoryItem item = new InventoryItem();
            final InventoryItem inventoryItem = this.itemTable[itemId];
            item.id = inventoryItem.id;
            item.name = inventoryItem.name;
            item.description = inventoryItem.description;
            item.count = inventoryItem.count;
            item.type = inventoryItem.type;
            item.slot = inventoryItem.slot;
            item.price = inventoryItem.price;
            item.power = inventoryItem.power;
            item.attackBonus = inventoryItem.attackBonus;
            item.armorBonus = inventoryItem.armorBonus;
            item.hpBonus = inventoryItem.hpBonus;
            item.mpBonus = inventoryItem.mpBonus;
            item.extraE = inventoryItem.extraE;
            item.count = amount;
            // If a stack with the same id exists, it takes the amount and the copy is dropped; on
            // this path only action 0 advances the script.
            for (int i = 0; i < PlayerData.inventory.size(); ++i) {
                final InventoryItem stack = (InventoryItem) PlayerData.inventory.elementAt(i);
                if (stack.id == itemId) {
                    stack.count += amount;
                    if (action == 0) {
                        this.advanceScript();
                    }
                    return;
                }
            }
            PlayerData.inventory.addElement(item);
        } else if (action == 3) {
            // Action 3 removes the whole first stack with that id, whatever the amount.
            for (int j = 0; j < PlayerData.inventory.size(); ++j) {
                if (((InventoryItem) PlayerData.inventory.elementAt(j)).id == itemId) {
                    PlayerData.inventory.removeElementAt(j);
                    if (action == 3) {
                        this.advanceScript();
                    }
                    return;
                }
            }
        }
        // Actions 0 and 3 also advance when they reach this point: 0 after adding a new stack, and
        // 3 when the item was not held. Actions 1 and 2, used by dropRewards and loadGame, never
        // advance the script.
        if (action == 0 || action == 3) {
            this.advanceScript();
        }
    }

    /**
     * Moves an actor to a pixel position and keeps the object layer in step: the old cell is
     * emptied and the new cell gets index + 1, so (48, 80) with 16-pixel tiles writes row 5,
     * column 3. Both positions must lie inside the map. With tileWidth 0 nothing happens.
     */
    public final void setActorPosition(final int index, final int posX, final int posY) {
        if (this.tileWidth != 0) {
            this.objectLayer[this.actors[index].posY / this.tileHeight][this.actors[index].posX / this.tileWidth] = 0;
            this.actors[index].posX = posX;
            this.actors[index].posY = posY;
            this.objectLayer[this.actors[index].posY / this.tileHeight][this.actors[index].posX / this.tileWidth] = (byte) (index + 1);
        }
    }

    /**
     * Takes an actor off the map: it empties the actor's cell, flags it cleared for this map id
     * and removes its scripts. activeActor ends at -1, so any actor the hero was facing is
     * forgotten as well.
     */
    private void defeatActor(final int index) {
        this.objectLayer[this.actors[index].posY / this.tileHeight][this.actors[index].posX / this.tileWidth] = 0;
        this.clearedFlags[Integer.parseInt(mapId)][index] = true;
        this.activeActor = index;
        this.actors[this.activeActor].setScriptCount((byte) 0);
        this.activeActor = -1;
    }

    /**
     * Closing effect. With an empty argument it draws four arc masks per frame with angles i * 90
     * and (transitionStep + 1) * 9, the second reaching 90 on the tenth frame, and then blacks out
     * the playfield and sets blackScreen. With "0" it grows the letterbox one pixel per frame up
     * to 20. Both paths advance the script when done; any other number returns at once.
     */
    private void playTransition(final Graphics graphics, final String s) {
        if (s.equals("")) {
            if (this.transitionStep < 10) {
                for (int i = 0; i < 4; ++i) {
                    GraphicsUtil.drawArcMask(GameAssets.screenWidth / 2 - 250,
                            GameAssets.screenHeight / 2 + 250, 500, 500, i * 90, (this.transitionStep + 1) * 9, true, 0,
                            graphics);
                }
                ++this.transitionStep;
                return;
            }
            this.transitionStep = 0;
            graphics.fillRect((GameAssets.screenWidth - 240) / 2, (GameAssets.screenHeight - 320) / 2,
                    240, 320);
            graphics.setClip((GameAssets.screenWidth - 240) / 2, (GameAssets.screenHeight - 320) / 2,
                    240, 320);
            this.blackScreen = true;
        } else {
            if (Integer.parseInt(s) != 0) {
                return;
            }
            if (this.letterboxHeight < 20) {
                ++this.letterboxHeight;
                return;
            }
        }
        this.advanceScript();
    }

    /**
     * Scrolls wrapped story text up 3 pixels per frame over the story image, ending once the
     * scroll passes the text height plus half the screen. Six lines at smallFontHeight 16 on a 320-high
     * screen end after 96+160 = 256 pixels, about 86 frames. Ending moves on to the next
     * storyIndex and leaves dialog mode.
     */
    private void showStory(final Graphics graphics, final String s, final String dialogText) {
        graphics.setColor(0);
        graphics.fillRect((GameAssets.screenWidth - 240) / 2, (GameAssets.screenHeight - 320) / 2,
                (GameAssets.screenWidth - 240) / 2 + 240,
                (GameAssets.screenHeight - 320) / 2 + 320);
        graphics.setColor(16777215);
        // The text is rewrapped every frame to three fifths of (margin + 240) pixels.
        this.dialogLines = GraphicsUtil.wrapText(dialogText,
                ((GameAssets.screenWidth - 240) / 2 + 240) * 3 / 5, GameAssets.smallFont);
        if (this.transitionStep > this.dialogLines.length * GameAssets.smallFontHeight + GameAssets.screenHeight / 2) {
            this.transitionStep = 0;
            GameAssets.storyImage = null;
            this.dialogLines = null;
            GameAssets.storyActive = false;
            this.inDialog = false;
            GameAssets.storyIndex++;
            this.storyLoaded = false;
            this.resetScriptState();
            if (Integer.parseInt(s) == 4) {
                MainCanvas.soundManager.stop();
                this.canvas.setState((byte) 2);
            }
            return;
        }
        graphics.drawImage(GameAssets.storyImage, GameAssets.screenWidth / 2,
                GameAssets.screenHeight / 2, GameAssets.imageAnchor);
        this.transitionStep += 3;
        // The text is clipped to a 160-pixel band that starts 80 pixels into the playfield. Its
        // first line starts 240 pixels down, so the text rises into view.
        graphics.setClip((GameAssets.screenWidth - 240) / 2, (GameAssets.screenHeight - 320) / 2 + 80,
                240, 160);
        for (int i = 0; i < this.dialogLines.length; ++i) {
            graphics.drawString(this.dialogLines[i], GameAssets.screenWidth / 2,
                    (GameAssets.screenHeight - 320) / 2 + 240
                    + i * GameAssets.smallFontHeight - this.transitionStep,
                    GameAssets.imageAnchor);
        }
    }

    /**
     * Opening counterpart of playTransition. It clears blackScreen first. With an empty argument
     * it shrinks the second arc angle from 90 to 9 over ten frames; with "0" it lowers the
     * letterbox one pixel per frame to 0. It advances the script when done, and other numbers
     * return without advancing.
     */
    private void fadeIn(final Graphics graphics, final String s) {
        this.blackScreen = false;
        if (s.equals("")) {
            if (this.transitionStep < 10) {
                for (int i = 0; i < 4; ++i) {
                    GraphicsUtil.drawArcMask(GameAssets.screenWidth / 2 - 250,
                            GameAssets.screenHeight / 2 + 250, 500, 500, i * 90, (10 - this.transitionStep) * 9,
                            true, 0, graphics);
                }
                ++this.transitionStep;
                return;
            }
            this.transitionStep = 0;
        } else {
            if (Integer.parseInt(s) != 0) {
                return;
            }
            if (this.letterboxHeight > 0) {
                --this.letterboxHeight;
                return;
            }
        }
        this.advanceScript();
    }

    /**
     * Copies item group n into shopItems for the state 22 screen. n must be below the group count
     * read from item.bin.
     */
    private void openShop(final int group) {
        this.shopItems = new int[this.itemGroups[group].length];
        for (int i = 0; i < this.itemGroups[group].length; ++i) {
            this.shopItems[i] = this.itemGroups[group][i];
        }
        this.canvas.setState((byte) 22);
    }

    /** Parses the next command of the form name(arg,arg,...) starting at scriptPos. */
    private void runScript(final String str) {
        // Entering here puts the world in dialog mode and clears the previous arguments, so each
        // command sees only its own.
        this.inDialog = true;
        for (int i = 0; i < this.scriptArgs.length; ++i) {
            if (this.scriptArgs[i] != null) {
                this.scriptArgs[i] = null;
            }
        }
        this.waitStartTime = System.currentTimeMillis();
        int argStart = 0;
        int argIndex = 1;
        // Past the end of the text the script is over: dialog mode ends and scriptPos returns to 0
        // for the next run.
        if (this.scriptPos >= str.length()) {
            this.resetScriptState();
            return;
        }
        // The name runs from scriptPos to '(', and the arguments are split at ',' up to ')', after
        // which scriptPos points past ')'. For "a(1,hero,Hi)d(3)" the first call fills a, 1, hero,
        // Hi and leaves scriptPos at 12. The second fills d, 3 and leaves 16, the end, and the
        // third call resets. An argument cannot contain ',' or ')'.
        for (int pos = this.scriptPos; pos < str.length(); pos++) {
            final String ch = str.substring(pos, pos + 1);
            if (ch.equals("(")) {
                argStart = pos + 1;
                this.scriptArgs[0] = str.substring(this.scriptPos, pos);
            } else if (ch.equals(",")) {
                this.scriptArgs[argIndex] = str.substring(argStart, pos);
                argStart = pos + 1;
                ++argIndex;
            } else if (ch.equals(")")) {
                this.scriptArgs[argIndex] = str.substring(argStart, pos);
                this.scriptPos = pos + 1;
                return;
            }
        }
    }

    /**
     * Does nothing while no script is pending. Otherwise it parses the next command, or ends
     * dialog mode if the text is used up.
     */
    public final void advanceScript() {
        if (this.pendingScript != null) {
            this.runScript(this.pendingScript);
        }
    }

    /**
     * Ends the running script but leaves pendingScript and scriptArgs as they are; the next
     * runScript of that text starts again at position 0.
     */
    private void resetScriptState() {
        this.choiceMode = false;
        this.inDialog = false;
        this.scriptPos = 0;
    }

    /**
     * Per-frame behavior of one actor, chosen by kind. Kind 1 resets to its idle frame every 40
     * frames, kind 3 gets setAnim(-1, mirror, -1), and kind 4 wanders outside dialogs. Any other
     * kind with deathTimer 0 attacks the hero in range, chases it inside aggroRange, or wanders.
     */
    public final void updateActor(final int index) {
        if (this.actors[index].kind == 1) {
            if (MainCanvas.frameCount % 40 == 0) {
                this.actors[index].setFrame(this.actors[index].mirror, 0);
            }
        } else if (this.actors[index].kind == 3) {
            this.actors[index].setAnim(-1, this.actors[index].mirror, -1);
        } else if (this.actors[index].kind == 4) {
            if (!this.inDialog) {
                this.wander(index);
            }
        } else if (this.actors[index].deathTimer == 0) {
            // An attack needs a nonzero aggroRange, the hero within attackRange on both axes, and
            // more than attackCooldown milliseconds since the last attack.
            if (this.actors[index].aggroRange != 0
                    && Math.abs(this.actors[0].posX - this.actors[index].posX) < this.actors[index].attackRange
                    && Math.abs(this.actors[0].posY - this.actors[index].posY) < this.actors[index].attackRange
                    && System.currentTimeMillis() - this.lastAttackTimes[index] > this.actors[index].attackCooldown) {
                this.lastAttackTimes[index] = System.currentTimeMillis();
                this.actors[index].state = 2;
                if (this.actors[0].hp >= 0) {
                    final ActorSkill[] skills = this.actors[index].skills;
                    int skillIndex = 0;
                    // Skill 0 fires when its counter is 0. A summon skill places the effect sprite
                    // at the hero's position, 5 pixels lower, showing summonKind.
                    if (skills != null && skills[0].remaining == 0) {
                        skills[0].active = true;
                        if (skills[0].isSummon) {
                            this.effectActor.posX = this.actors[0].posX;
                            this.effectActor.posY = this.actors[0].posY + 5;
                            this.effectActor.mode = 0;
                            this.effectActor.currentAnim = skills[0].summonKind;
                        }
                        this.playActorAnim(index, 15, 0);
                        skillIndex = skills.length > 1 ? 1 : 0;
                    } else {
                        if (skills != null) {
                            for (int i = 0; i < skills.length; ++i) {
                                skills[i].active = false;
                                if (skills[0].isSummon) {
                                    this.effectActor.posX = 0;
                                    this.effectActor.posY = 0;
                                }
                            }
                        }
                        this.playActorAnim(index, 12, 0);
                    }
                    if (skills != null) {
                        // count down to the next skill use, restarting at maxUses once negative
                        int remaining;
                        // With one skill and maxUses 5, the counter at attack time runs 0 (skill),
                        // -1, 5, 4, 3, 2, 1, 0 (skill), so a skill comes every seventh attack.
                        // With two skills, firing skill 0 counts down skill 1 instead.
                        if (skills[skillIndex].remaining < 0) {
                            remaining = skills[skillIndex].maxUses;
                        } else {
                            remaining = skills[skillIndex].remaining - 1;
                        }
                        skills[skillIndex].remaining = remaining;
                    }
                }
            }
            // The actor does not move while its state is 2, the value that attacks set.
            if (this.actors[index].state != 2) {
                if (Math.abs(this.actors[0].posX - this.actors[index].posX) < this.actors[index].aggroRange
                        && Math.abs(this.actors[0].posY - this.actors[index].posY) < this.actors[index].aggroRange) {
                    this.lastMoveTimes[index] = System.currentTimeMillis();
                    // The chase goes along x first with a 5-pixel dead zone, then along y. Once
                    // the hero is within 5 pixels on both axes, an actor not of kind 5 that has
                    // bumped something (any hitFlags set) loses its aggroRange, so it stops
                    // attacking and chasing and only wanders.
                    if (this.actors[0].posX > this.actors[index].posX + 5) {
                        this.stepActor(index, -4);
                    } else if (this.actors[0].posX < this.actors[index].posX - 5) {
                        this.stepActor(index, -3);
                    } else if (this.actors[0].posY > this.actors[index].posY + 5) {
                        this.stepActor(index, -2);
                    } else if (this.actors[0].posY < this.actors[index].posY - 5) {
                        this.stepActor(index, -1);
                    } else if (this.actors[index].kind != 5) {
                        for (int flag = 0; flag < this.actors[index].hitFlags.length; ++flag) {
                            if (this.actors[index].hitFlags[flag]) {
                                this.actors[index].aggroRange = 0;
                                break;
                            }
                        }
                    }
                } else {
                    this.wander(index);
                }
            }
        }
    }

    /**
     * Moves an actor one step per call in its current direction 1..4, mapped to step codes -1..-4.
     * A new direction, different from the current one, is drawn when repathFlags is set (by a
     * collision in boxesOverlap) or after repathDelay milliseconds.
     */
    private void wander(final int index) {
        if (this.repathFlags[index]
                || System.currentTimeMillis() - this.lastMoveTimes[index] > this.repathDelay) {
            int randomRange;
            do {
                randomRange = GraphicsUtil.randomRange(1, 4);
            } while (this.moveDirections[index] == randomRange);
            this.moveDirections[index] = randomRange;
            this.lastMoveTimes[index] = System.currentTimeMillis();
            this.repathFlags[index] = false;
        }
        switch (this.moveDirections[index]) {
            case 1: {
                this.stepActor(index, -1);
                break;
            }
            case 2: {
                this.stepActor(index, -2);
                break;
            }
            case 3: {
                this.stepActor(index, -3);
                break;
            }
            case 4: {
                this.stepActor(index, -4);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Puts an actor in state 3 with the hurt animation for its facing: -1 uses 8, -2 uses 6, -3
     * uses 7, and -4 uses 7 mirrored. Other facings keep their animation.
     */
    public final void playHurtAnim(final int index, final int direction) {
        this.actors[index].state = 3;
        switch (direction) {
            case -1: {
                this.actors[index].setAnim(8, 0, 0);
                break;
            }
            case -2: {
                this.actors[index].setAnim(6, 0, 0);
                break;
            }
            case -3: {
                this.actors[index].setAnim(7, 0, 0);
                break;
            }
            case -4: {
                this.actors[index].setAnim(7, 1, 0);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Moves an actor one step in direction -1..-4 and resolves the step against the map. The
     * actor's cell is emptied, the walk animation is set and the step taken. Collision is then
     * tested in order: an actor already on the landing cell, blocking collision codes, decoration
     * boxes, and other actors' hit boxes inside the tile window. A blocked step is taken back and
     * the cell rewritten; for the hero outside dialogs, the tile above its anchor is then checked
     * for exits and script triggers.
     */
    public final void stepActor(int index, int direction) {
        byte trigger;
        while (true) {
            this.objectLayer[this.actors[index].posY / this.tileHeight][this.actors[index].posX / this.tileWidth] = 0;
            // backDirection receives the opposite code of this step (-1 with -2, -3 with -4), so a
            // blocked step can be undone by stepping that way. lastDirection is the 0..3 slot in
            // hitFlags that boxesOverlap marks.
            switch (direction) {
                case -1: {
                    this.actors[index].setAnim(2, 0, 0);
                    this.backDirection = -2;
                    this.lastDirection = 0;
                    break;
                }
                case -2: {
                    this.actors[index].setAnim(0, 0, 0);
                    this.backDirection = -1;
                    this.lastDirection = 2;
                    break;
                }
                case -3: {
                    this.actors[index].setAnim(1, 0, 0);
                    this.backDirection = -4;
                    this.lastDirection = 1;
                    break;
                }
                case -4: {
                    this.actors[index].setAnim(1, 1, 0);
                    this.backDirection = -3;
                    this.lastDirection = 3;
                    break;
                }
                default:
                    break;
            }
            this.actors[index].step(direction, 1, index);
            final int mover = index;
            int blocked;
            collision:
            {
                byte occupant;
                // Landing on a cell owned by another actor blocks at once. The mover's own cell
                // was emptied first, so the mover does not block itself.
                if ((occupant = this.objectLayer[this.actors[mover].posY / this.tileHeight][this.actors[mover].posX / this.tileWidth]) > 0) {
                    // When the hero is blocked by an actor of kind 1, 3 or 4, that actor becomes
                    // activeActor, so confirm will run its scripts.
                    if (mover == 0 && (this.actors[occupant - 1].kind == 1 || this.actors[occupant - 1].kind == 3 || this.actors[occupant - 1].kind == 4)) {
                        this.activeActor = occupant - 1;
                    }
                    blocked = 1;
                } else {
                    int boxX = this.actors[mover].posX + this.actors[mover].getHitBox()[0];
                    int boxY = this.actors[mover].posY + this.actors[mover].getHitBox()[1];
                    int boxW = this.actors[mover].getHitBox()[2];
                    int boxH = this.actors[mover].getHitBox()[3];
                    // Only the tile window from the latest updateCamera is scanned, so actors and
                    // tiles outside it are not tested.
                    int i = this.viewTop;
                    while (i < this.viewBottom) {
                        for (int j = this.viewLeft; j < this.viewRight; ++j) {
                            // negative collision codes block, except -100..-122 which are exits
                            if ((this.collisionLayer[i][j] > -100 || this.collisionLayer[i][j] < -122) && this.collisionLayer[i][j] < 0
                                    && this.boxesOverlap(boxX, boxY, boxW, boxH, j * this.tileWidth, i * this.tileHeight, this.tileWidth,
                                    this.tileHeight, mover)) {
                                blocked = 1;
                                break collision;
                            }
                            if (this.decorLayer[i][j] != 0
                                    && this.boxesOverlap(boxX, boxY, boxW, boxH,
                                    j * this.tileWidth + this.decorations[this.decorLayer[i][j] - 1].getBox()[0],
                                    i * this.tileHeight + this.decorations[this.decorLayer[i][j] - 1].getBox()[1],
                                    this.decorations[this.decorLayer[i][j] - 1].getBox()[2],
                                    this.decorations[this.decorLayer[i][j] - 1].getBox()[3], mover)) {
                                blocked = 1;
                                break collision;
                            }
                            if (this.objectLayer[i][j] > 0 && this.objectLayer[i][j] - 1 != mover) {
                                final int other = this.objectLayer[i][j] - 1;
                                if (this.boxesOverlap(boxX, boxY, boxW, boxH, this.actors[other].posX + this.actors[other].getHitBox()[0],
                                        this.actors[other].posY + this.actors[other].getHitBox()[1],
                                        this.actors[other].getHitBox()[2],
                                        this.actors[other].getHitBox()[3], mover)) {
                                    if (mover == 0 && (this.actors[other].kind == 1 || this.actors[other].kind == 3 || this.actors[other].kind == 4)) {
                                        this.activeActor = other;
                                    }
                                    blocked = 1;
                                    break collision;
                                }
                            }
                        }
                        ++i;
                    }
                    blocked = 0;
                }
            }
            // When nothing blocks the hero, activeActor is cleared, so walking away from an actor
            // ends the chance to talk to it.
            if (blocked != 0) {
                this.actors[index].step(this.backDirection, -1, index);
            } else if (index == 0) {
                this.activeActor = -1;
            }
            // The cell under the final position takes index + 1 again, whether or not the step was
            // blocked.
            this.objectLayer[this.actors[index].posY / this.tileHeight][this.actors[index].posX / this.tileWidth] = (byte) (index + 1);
            if (this.inDialog || index != 0) {
                return;
            }
            // The trigger is read from the tile that holds the point one pixel above the hero's
            // position: posY 160 with 16-pixel tiles reads row 9. Codes outside -100..-122 leave
            // the loop.
            if ((trigger = this.collisionLayer[(this.actors[index].posY - 1) / this.tileHeight][this.actors[index].posX / this.tileWidth]) > -100
                    || trigger < -122) {
                break;
            }
            // Exit code -103 selects mapScripts row 3. Fields 1 and 2 of that row are the spawn
            // tile, shifted by 4 into pixels.
            final int exit = Math.abs(trigger) - 100;
            this.spawnX = Integer.parseInt(this.mapScripts[exit][1]) << 4;
            this.spawnY = Integer.parseInt(this.mapScripts[exit][2]) << 4;
            // Once storyStage reaches field 3, the target map from field 0 is set and state 15
            // starts the change.
            if (this.storyStage >= Integer.parseInt(this.mapScripts[exit][3])) {
                this.targetScene = this.mapScripts[exit][0];
                this.canvas.setState((byte) 15);
                return;
            }
            // exit still locked: show the message and push the hero back
            this.pendingScript = "a(-1,系统," + this.mapScripts[exit][4] + ")";
            // runScript sets inDialog, so the loop's next pass steps the hero once in backDirection,
            // back out of the exit, and then returns at the inDialog test. Field 4 must
            // hold no commas or parentheses, which runScript reads as separators; portrait -1
            // draws no portrait.
            this.runScript(this.pendingScript);
            direction = this.backDirection;
            index = 0;
        }
        // A positive code n runs scriptLines[n - 1]. runScript sets inDialog, so later steps skip
        // this check until that script ends.
        if (trigger > 0) {
            this.pendingScript = this.scriptLines[trigger - 1];
            this.runScript(this.pendingScript);
        }
    }

    /**
     * Starts a script of the actor in activeActor. Each of its scripts in turn is made pending and
     * its first command parsed. A first command c(n) with n equal to storyStage stops the search
     * and returns true; a c with another stage resets the script state and the loop moves on.
     * Returns false, so that confirm attacks instead, when no actor is active or the actor slot or
     * a script is null, and true in every other case, including an actor with no scripts.
     */
    private boolean runActorScript() {
        if (this.activeActor >= 0) {
            if (this.actors[this.activeActor] == null) {
                return false;
            }
            for (int i = 0; i < this.actors[this.activeActor].scriptCount(); ++i) {
                String script;
                if ((script = this.actors[this.activeActor].getScript(i)) == null) {
                    return false;
                }
                this.pendingScript = script;
                this.runScript(this.pendingScript);
                if (this.scriptArgs[0].equals("c")) {
                    if (Integer.parseInt(this.scriptArgs[1]) == this.storyStage) {
                        return true;
                    }
                    this.resetScriptState();
                }
            }
            return true;
        }
        return false;
    }

    /** Plays the facing-dependent variant of an animation. */
    public final void playActorAnim(final int index, final int baseAnim, final int flags) {
        // Facing -2 uses baseAnim, -3 uses baseAnim + 1, -4 uses baseAnim + 1 mirrored, and -1
        // uses baseAnim + 2; for base 12, an actor facing -1 plays 14. Other facings leave the
        // animation as it is.
        switch (this.actors[index].dir) {
            case -4:
                this.actors[index].setAnim(baseAnim + 1, 1, 0);
                return;
            case -3:
                this.actors[index].setAnim(baseAnim + 1, 0, 0);
                break;
            case -2:
                this.actors[index].setAnim(baseAnim, 0, 0);
                return;
            case -1:
                this.actors[index].setAnim(baseAnim + 2, 0, 0);
                return;
            default:
                break;
        }
    }

    /**
     * Tests the summon effect's attack box against the hero's hit box, on behalf of the actor that
     * owns the skill, which must have skills. On a hit with the hero alive it marks skill 0
     * triggered and sets its cooldown to interval * 1000 / fps, so interval 3 at fps 15 gives 200,
     * while interval 1 stays 1. A hero at 0 HP or below gets the death animation and deathTimer 1.
     */
    public final void checkEffectHit(final int index) {
        final ActorSkill[] skills = this.actors[index].skills;
        this.probeX = this.effectActor.posX + this.effectActor.getAttackBox()[0];
        this.probeY = this.effectActor.posY + this.effectActor.getAttackBox()[1];
        this.probeW = this.effectActor.getAttackBox()[2];
        this.probeH = this.effectActor.getAttackBox()[3];
        this.targetX = this.actors[0].posX + this.actors[0].getHitBox()[0];
        this.targetY = this.actors[0].posY + this.actors[0].getHitBox()[1];
        this.targetW = this.actors[0].getHitBox()[2];
        this.targetH = this.actors[0].getHitBox()[3];
        if (this.boxesOverlap(this.probeX, this.probeY, this.probeW,
                this.probeH, this.targetX, this.targetY, this.targetW, this.targetH, index)) {
            if (PlayerData.hp > 0) {
                skills[0].triggered = true;
                if (skills[0].interval != 1) {
                    skills[0].cooldown = skills[0].interval * 1000
                            / MainCanvas.fps;
                } else {
                    skills[0].cooldown = skills[0].interval;
                }
            }
            if (PlayerData.hp <= 0) {
                this.playActorAnim(0, 9, 0);
                this.actors[0].deathTimer = 1;
            }
        }
    }

    /**
     * Tests the attacker's attack box against every actor cell in the tile window and handles only
     * the first overlap, returning true even when nothing is damaged. It returns false when
     * nothing overlaps, or when a defeated actor's first script is null. A hero hit by an active
     * skill only triggers that skill; otherwise the hero takes damage. An enemy (kind 2 or 5) with
     * HP left takes damage only from a non-enemy attacker, and its death gives experience, drops
     * and scripts.
     */
    public final boolean checkAttack(final int attacker) {
        this.probeX = this.actors[attacker].posX + this.actors[attacker].getAttackBox()[0];
        this.probeY = this.actors[attacker].posY + this.actors[attacker].getAttackBox()[1];
        this.probeW = this.actors[attacker].getAttackBox()[2];
        this.probeH = this.actors[attacker].getAttackBox()[3];
        for (int i = this.viewTop; i < this.viewBottom; ++i) {
            for (int j = this.viewLeft; j < this.viewRight; ++j) {
                if (this.objectLayer[i][j] > 0 && attacker != this.objectLayer[i][j] - 1) {
                    this.hitActor = this.objectLayer[i][j] - 1;
                    this.targetX = this.actors[this.hitActor].posX + this.actors[this.hitActor].getHitBox()[0];
                    this.targetY = this.actors[this.hitActor].posY + this.actors[this.hitActor].getHitBox()[1];
                    this.targetW = this.actors[this.hitActor].getHitBox()[2];
                    this.targetH = this.actors[this.hitActor].getHitBox()[3];
                    if (this.boxesOverlap(this.probeX, this.probeY, this.probeW,
                            this.probeH, this.targetX, this.targetY, this.targetW, this.targetH, attacker)) {
                        if (this.hitActor == 0) {
                            if (PlayerData.hp > 0) {
                                final ActorSkill[] skills = this.actors[attacker].skills;
                                if (skills != null && skills[0].active) {
                                    skills[0].triggered = true;
                                    if (skills[0].interval != 1) {
                                        skills[0].cooldown =
                                                skills[0].interval * 1000 / MainCanvas.fps;
                                    } else {
                                        skills[0].cooldown = skills[0].interval;
                                    }
                                } else {
                                    this.playHurtAnim(this.hitActor,
                                            this.actors[this.hitActor].dir);
                                    // Damage to the hero is (attack - defense for the hero's
                                    // level) times a randomRange(90, 110) roll, divided by 100.
                                    // Attack 22 against defense 12 with a roll of 95 gives 10 * 95
                                    // / 100 = 9. A result of zero or less does no damage and shows
                                    // no number.
                                    this.actors[0].damage =
                                            (this.actors[attacker].attack - PlayerData.defense[PlayerData.level])
                                            * GraphicsUtil.randomRange(90, 110) / 100;
                                    if (this.actors[0].damage > 0) {
                                        PlayerData.hp -= Math.abs(this.actors[0].damage);
                                        System.out.println("chechAttackHit 英雄血量：=" + PlayerData.hp);
                                        this.actors[0].hurtImage =
                                                GraphicsUtil.buildNumberImage(
                                                this.actors[0].damage,
                                                "hurtNumRed", 18, 26);
                                        this.actors[0].hurtPos[0] = this.actors[0].posX;
                                        this.actors[0].hurtPos[1] = this.actors[0].posY - 50;
                                    }
                                }
                            }
                            if (PlayerData.hp <= 0) {
                                this.playActorAnim(0, 9, 0);
                                System.out
                                        .println("checkAttaackHit_dead again");
                                this.actors[0].deathTimer = 1;
                                return true;
                            }
                        } else if (this.actors[this.hitActor].hp > 0
                                && (this.actors[this.hitActor].kind == 2
                                || this.actors[this.hitActor].kind == 5)
                                && this.actors[attacker].kind != 2
                                && this.actors[attacker].kind != 5) {
                            final Actor target = this.actors[this.hitActor];
                            final int hpBefore = target.hp;
                            // Physical damage is (power of equipped slot 2 + level attack -
                            // defense) times the 90..110 roll, divided by 100. Magic damage is
                            // that power times (level magic times the roll / 100 - half the
                            // defense), divided by 100: power 150, magic 40, roll 100 and defense
                            // 20 give 150 * (40 - 10) / 100 = 45. Either way at least 1 is dealt.
                            if (!this.attackMode) {
                                target.damage = (PlayerData.equipped[2].power
                                        + PlayerData.attack[PlayerData.level]
                                        - target.defense)
                                        * GraphicsUtil.randomRange(90, 110) / 100;
                            } else {
                                target.damage = PlayerData.equipped[2].power
                                        * (PlayerData.magic[PlayerData.level]
                                        * GraphicsUtil.randomRange(90, 110) / 100
                                        - target.defense / 2) / 100;
                            }
                            if (target.damage <= 0) {
                                target.damage = 1;
                            }
                            target.hp = hpBefore - target.damage;
                            this.actors[this.hitActor].hurtImage =
                                    GraphicsUtil.buildNumberImage(
                                    this.actors[this.hitActor].damage,
                                    "hurtNumRed", 18, 26);
                            this.actors[this.hitActor].hurtPos[0] =
                                    this.actors[this.hitActor].posX;
                            this.actors[this.hitActor].hurtPos[1] =
                                    this.actors[this.hitActor].posY - 50;
                            this.playActorAnim(this.hitActor, 6, 0);
                            if (this.actors[this.hitActor].hp <= 0) {
                                this.actors[this.hitActor].deathTimer = 1;
                                this.playActorAnim(this.hitActor, 9, 0);
                                // Experience carries over by one level at most per kill, up to
                                // level 50. For example, 90 + 25 against 100 needed leaves 15 and
                                // raises the level, with HP and MP refilled to the new level's
                                // maximum.
                                if ((PlayerData.exp += this.actors[this.hitActor].expReward) >= PlayerData.expNeeded[PlayerData.level]
                                        && PlayerData.level < 50) {
                                    PlayerData.exp -= PlayerData.expNeeded[PlayerData.level];
                                    PlayerData.level++;
                                    PlayerData.hp = PlayerData.maxHp[PlayerData.level];
                                    PlayerData.mp = PlayerData.maxMp[PlayerData.level];
                                    PlayerData.levelImage =
                                            GraphicsUtil.buildNumberImage(
                                            PlayerData.level,
                                            "num", 4, 7);
                                    this.actors[0].setAnim(4, -1, 0);
                                    System.out.println("=============================chechAttackHit 英雄升级：Level=="
                                            + PlayerData.level);
                                }
                                // After drops and gold, the defeated actor's first script becomes
                                // pending and runs if it has scripts; a null first script returns
                                // false before the boss check.
                                this.dropRewards(this.hitActor);
                                if (this.actors[this.hitActor].scripts != null) {
                                    String script;
                                    if ((script = this.actors[this.hitActor].getScript(0)) == null) {
                                        return false;
                                    }
                                    this.pendingScript = script;
                                    this.runScript(this.pendingScript);
                                }
                                if (this.actors[this.hitActor].isBoss) {
                                    ++this.storyStage;
                                }
                            }
                        }
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Axis-aligned box test in which touching edges count as overlap: a box at x 0 with width 10
     * meets one at x 10, since 10 < 10 is false. A box with zero or negative size overlaps
     * nothing. The side effect below reads lastDirection from the latest stepActor and the
     * aggroRange of actorIndex.
     */
    private boolean boxesOverlap(final int x1, final int y1, final int w1, final int h1, final int x2, final int y2, final int w2, final int h2, final int actorIndex) {
        if (w1 <= 0 || h1 <= 0 || w2 <= 0 || h2 <= 0) {
            return false;
        }
        if (y2 + h2 < y1 || y1 + h1 < y2 || x2 + w2 < x1 || x1 + w1 < x2) {
            return false;
        }
        // an actor bumping into something outside its aggro range picks a new path
        if (Math.abs(this.actors[0].posX - this.actors[actorIndex].posX) > this.actors[actorIndex].aggroRange
                || Math.abs(this.actors[0].posY - this.actors[actorIndex].posY) > this.actors[actorIndex].aggroRange) {
            this.repathFlags[actorIndex] = true;
            this.actors[actorIndex].hitFlags[this.lastDirection] = true;
        }
        return true;
    }

    /**
     * Rolls each drop row on its own: a randomRange(0, 100) result at or below the row's chance
     * gives count of that item through changeItem action 1. Gold is randomRange(gold / 2, gold),
     * for example 25..50 for gold 50. The combined text replaces the message changeItem set, and
     * since it always holds the gold part, it is always shown.
     */
    private void dropRewards(final int index) {
        String s = "";
        if (this.actors[index].dropTable == null) {
            return;
        }
        for (int i = 0; i < this.actors[index].dropTable.length; ++i) {
            if (GraphicsUtil.randomRange(0, 100) <= this.actors[index].dropTable[i][1]) {
                this.changeItem(1, this.actors[index].dropTable[i][0], this.actors[index].dropTable[i][2]);
                s = s + "获得:" + this.itemTable[this.actors[index].dropTable[i][0]].name + "x"
                        + this.actors[index].dropTable[i][2] + "   ";
            }
        }
        final int goldGain = GraphicsUtil.randomRange(
                this.actors[index].gold / 2,
                this.actors[index].gold);
        PlayerData.gold += goldGain;
        final String message;
        if (!(message = s + "获得金钱" + goldGain).equals("")) {
            this.messageText = message;
            this.messageVisible = true;
        }
    }

    /**
     * Maps keys to actions: 5 or code -5 confirms, -1 and -2 move the choice highlight, * and #
     * use restore items 0 and 1, and 7 and 9 cast the two skills. The codes 35, 42, 53, 55 and 57
     * are the MIDP keypad codes for #, *, 5, 7 and 9.
     */
    public final void handleKey(final int keyCode) {
        switch (keyCode) {
            case -5:
            case 53: {
                if (this.inDialog) {
                    // In a dialog, confirm acts only once the text waits. It then shows the next
                    // two lines or, at the end, resets the dialog, adds choiceIndex to storyStage
                    // and advances the script.
                    if (this.dialogWaitInput) {
                        this.dialogWaitInput = false;
                        if (this.dialogLines != null
                                && this.dialogLineIndex + this.dialogLineOffset < this.dialogLines.length - 1) {
                            this.dialogLineIndex += 2;
                            this.dialogLineOffset = 0;
                            this.dialogCharIndex = 0;
                            return;
                        }
                        this.dialogLineOffset = 0;
                        this.dialogLineIndex = 0;
                        this.dialogCharIndex = 0;
                        this.dialogLines = null;
                        this.dialogRevealCount = 0;
                        this.storyStage += this.choiceIndex;
                        System.out.println("controle 剧情选择后情景号：" + this.storyStage);
                        this.choiceIndex = 0;
                        this.advanceScript();
                        return;
                    }
                    break;
                }
                // Outside dialogs, confirm talks to activeActor when it can; otherwise it starts a
                // plain attack with state 2, attack animation 12 for the hero's facing, and the
                // physical damage formula.
                if (!this.runActorScript()) {
                    this.actors[0].state = 2;
                    this.attackMode = false;
                    this.playActorAnim(0, 12, 0);
                    return;
                }
                break;
            }
            case -2: {
                if (this.inDialog) {
                    // Down wraps at the last choice: with 3 choices the index goes 0, 1, 2, 0.
                    if (this.choiceIndex > this.choiceCount - 2) {
                        this.choiceIndex = 0;
                    } else {
                        this.choiceIndex = this.choiceIndex + 1;
                    }
                    return;
                }
                break;
            }
            case -1: {
                if (this.inDialog) {
                    // Up wraps from 0 to the last choice; the clamp below keeps the index at 0
                    // when choiceCount is 0.
                    if (this.choiceIndex < 1) {
                        this.choiceIndex = this.choiceCount - 1;
                    } else {
                        this.choiceIndex = this.choiceIndex - 1;
                    }
                }
                if (this.choiceIndex < 0) {
                    this.choiceIndex = 0;
                    return;
                }
                break;
            }
            case 35: {
                MainCanvas.useRestoreItem(1);
                break;
            }
            case 42: {
                MainCanvas.useRestoreItem(0);
                return;
            }
            case 55:
            case 57: {
                // Skills cost 3 MP; with less the key does nothing.
                if (PlayerData.mp < 3) {
                    break;
                }
                // A skill sets state 2 and magic mode, so checkAttack uses the magic formula; key
                // 7 plays animation 15 and key 9 animation 18 for the hero's facing.
                this.actors[0].state = 2;
                this.attackMode = true;
                PlayerData.mp -= 3;
                switch (keyCode) {
                    case 55: {
                        this.playActorAnim(0, 15, 0);
                        return;
                    }
                    case 57: {
                        this.playActorAnim(0, 18, 0);
                        break;
                    }
                    default:
                        break;
                }
                return;
            }
            default:
                break;
        }
    }

    /**
     * Opens or creates the record store and returns its record count. On failure it prints the
     * error and returns 0, and saveStore keeps whatever it held.
     */
    public final int openSaveStore() {
        try {
            this.saveStore = RecordStore.openRecordStore("gameName", true);
            return this.saveStore.getNumRecords();
        } catch (Exception ex) {
            ex.printStackTrace();
            return 0;
        }
    }

    /**
     * Writes the whole save as one record: stage, map id, hero position, animation, mirror and
     * mode, the three equipped item ids, and the inventory as (byte id, int count) pairs. Then
     * come gold, level, experience, the level's stat values, HP, MP, storyIndex, and the cleared
     * flags as a count followed by (map, actor) pairs. loadGame reads the same order, so the two
     * must change together.
     */
    public final void saveGame() {
        this.openSaveStore();
        try {
            final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            final DataOutputStream dataOutputStream = new DataOutputStream(
                    byteArrayOutputStream);
            dataOutputStream.writeInt(this.storyStage);
            dataOutputStream.writeUTF(mapId);
            dataOutputStream.writeInt(this.actors[0].posX);
            dataOutputStream.writeInt(this.actors[0].posY);
            dataOutputStream.writeInt(this.actors[0].currentAnim);
            dataOutputStream.writeInt(this.actors[0].mirror);
            dataOutputStream.writeInt(this.actors[0].mode);
            dataOutputStream.writeInt(PlayerData.equipped[0].id);
            dataOutputStream.writeInt(PlayerData.equipped[1].id);
            dataOutputStream.writeInt(PlayerData.equipped[2].id);
            dataOutputStream.writeInt(PlayerData.inventory.size());
            for (int i = 0; i < PlayerData.inventory.size(); ++i) {
                final InventoryItem item = (InventoryItem) PlayerData.inventory.elementAt(i);
                dataOutputStream.writeByte(item.id);
                dataOutputStream.writeInt(item.count);
            }
            dataOutputStream.writeInt(PlayerData.gold);
            dataOutputStream.writeInt(PlayerData.level);
            dataOutputStream.writeInt(PlayerData.exp);
            dataOutputStream.writeInt(PlayerData.expNeeded[PlayerData.level]);
            dataOutputStream.writeInt(PlayerData.attack[PlayerData.level]);
            dataOutputStream.writeInt(PlayerData.defense[PlayerData.level]);
            dataOutputStream.writeInt(PlayerData.hp);
            dataOutputStream.writeInt(PlayerData.maxHp[PlayerData.level]);
            dataOutputStream.writeInt(PlayerData.mp);
            dataOutputStream.writeInt(PlayerData.maxMp[PlayerData.level]);
            dataOutputStream.writeInt(GameAssets.storyIndex);
            // Flags are counted first, so the reader knows how many pairs follow.
            int clearedCount = 0;
            for (int j = 0; j < 100; ++j) {
                for (int k = 0; k < 30; ++k) {
                    if (this.clearedFlags[j][k]) {
                        ++clearedCount;
                    }
                }
            }
            dataOutputStream.writeInt(clearedCount);
            for (int row = 0; row < 100; ++row) {
                for (int col = 0; col < 30; ++col) {
                    if (this.clearedFlags[row][col]) {
                        dataOutputStream.writeInt(row);
                        dataOutputStream.writeInt(col);
                    }
                }
            }
            final byte[] byteArray = byteArrayOutputStream.toByteArray();
            byteArrayOutputStream.close();
            dataOutputStream.close();
            // The first save adds the record, which gets id 1 in a new store; later saves
            // overwrite record 1.
            if (this.saveStore.getNumRecords() == 0) {
                this.saveStore.addRecord(byteArray, 0, byteArray.length);
            } else {
                this.saveStore.setRecord(1, byteArray, 0, byteArray.length);
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        } catch (RecordStoreNotOpenException ex2) {
            ex2.printStackTrace();
        } catch (RecordStoreFullException ex3) {
            ex3.printStackTrace();
        } catch (RecordStoreException ex4) {
            ex4.printStackTrace();
        } finally {
            // closed after a failed write too
            try {
                this.saveStore.closeRecordStore();
            } catch (RecordStoreException ex5) {
            }
        }
    }

    /**
     * Reads the save written by saveGame back in the same order. Position, animation and equipment
     * go to PlayerData for enterState(21), and item data is reloaded so the inventory can be
     * rebuilt. The stats go into the table slots of the loaded level, and the cleared flags go to
     * savedFlags. Returns false when there is no record or on any exception.
     */
    public final boolean loadGame() {
        this.openSaveStore();
        try {
            if (this.saveStore.getNumRecords() <= 0) {
                return false;
            }
            GameAssets.storyActive = false;
            this.activeActor = -1;
            this.inDialog = false;
            final ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(
                    this.saveStore.getRecord(1));
            final DataInputStream dataInputStream = new DataInputStream(
                    byteArrayInputStream);
            this.storyStage = dataInputStream.readInt();
            mapId = dataInputStream.readUTF();
            PlayerData.posX = dataInputStream.readInt();
            // The saved position also serves as the spawn point.
            this.spawnX = PlayerData.posX;
            this.spawnY = (PlayerData.posY = dataInputStream.readInt());
            PlayerData.heroAnim = dataInputStream.readInt();
            PlayerData.heroMirror = dataInputStream.readInt();
            PlayerData.heroMode = dataInputStream.readInt();
            PlayerData.equipIndex0 = dataInputStream.readInt();
            PlayerData.equipIndex1 = dataInputStream.readInt();
            PlayerData.equipIndex2 = dataInputStream.readInt();
            // Item data is reloaded here because changeItem and the equipment lookups below read
            // itemTable.
            this.loadItemData();
            // Loading from the in-game menu starts from the items and equipment of the save too.
            PlayerData.inventory.removeAllElements();
            PlayerData.equipped[0] = this.itemTable[PlayerData.equipIndex0];
            PlayerData.equipped[1] = this.itemTable[PlayerData.equipIndex1];
            PlayerData.equipped[2] = this.itemTable[PlayerData.equipIndex2];
            for (int itemCount = dataInputStream.readInt(),
                    i = 0; i < itemCount; ++i) {
                // Action 2 adds each stack without a message or script advance, and merges
                // repeated ids.
                this.changeItem(2, dataInputStream.readByte(), dataInputStream.readInt());
            }
            PlayerData.gold = dataInputStream.readInt();
            PlayerData.level = dataInputStream.readInt();
            PlayerData.exp = dataInputStream.readInt();
            // Only the loaded level's slots in the stat tables are overwritten with the saved
            // values.
            PlayerData.expNeeded[PlayerData.level] = dataInputStream.readInt();
            PlayerData.attack[PlayerData.level] = dataInputStream.readInt();
            PlayerData.defense[PlayerData.level] = dataInputStream.readInt();
            PlayerData.hp = dataInputStream.readInt();
            PlayerData.maxHp[PlayerData.level] = dataInputStream.readInt();
            PlayerData.mp = dataInputStream.readInt();
            PlayerData.maxMp[PlayerData.level] = dataInputStream.readInt();
            GameAssets.storyIndex = dataInputStream.readInt();
            final int clearedCount = dataInputStream.readInt();
            this.savedFlags = new boolean[100][30];
            for (int j = 0; j < clearedCount; ++j) {
                // Each pair is (map id, actor index). Values outside 100 x 30 throw, and the catch
                // then returns false.
                this.savedFlags[dataInputStream.readInt()][dataInputStream.readInt()] = true;
            }
            byteArrayInputStream.close();
            dataInputStream.close();
            this.saveStore.closeRecordStore();
            return true;
        } catch (Exception ex) {
            try {
                this.saveStore.closeRecordStore();
            } catch (RecordStoreException ex2) {
            }
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * Drops the current map and its asset arrays so they can be collected. Afterwards actors and
     * layers are null, so nothing that reads them may run until loadRoleData and loadMap run
     * again.
     */
    public final void releaseResources() {
        GameAssets.roleImages = null;
        GameAssets.titleImages = null;
        GameAssets.mapImages = null;
        this.actorTemplates = null;
        this.baseLayer = null;
        this.decorLayer = null;
        this.objectLayer = null;
        this.collisionLayer = null;
        this.tileTypes = null;
        this.actors = null;
        this.moveDirections = null;
        this.lastMoveTimes = null;
        this.lastAttackTimes = null;
        this.scriptLines = null;
        this.mapScripts = null;
        this.activeActor = -1;
        if (GameAssets.mapImages != null) {
            for (int i = 0; i < GameAssets.mapImages.length; ++i) {
                GameAssets.mapImages[i] = null;
            }
        }
        System.gc();
    }
}
