/*
 * Runs a side-scrolling brawler on a fixed 176 by 220 canvas. A single instance drives its own
 * thread, which every 66 ms advances the current screen, repaints and waits for the paint.
 * screenState picks both the per-frame update in tickFrame and the drawing in render, and the game
 * moves through splash, menus, hero selection, levels, continue, game over, story, victory and
 * high scores. During play a level script spawns enemies and pickups and gates progress, while
 * type-specific state machines update actors in the enemies, projectiles and pickups vectors,
 * sharing the player, camera, attack slots and score. Unlocks, the saved game, sound and high
 * scores are stored under keys with a TW_ prefix.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class GameScreen extends GameBase {
	/**
	 * Values as tickFrame and render use them: -1 play, -2 menu, -3 splash, -4 hero select, -6
	 * pause menu, -7 scrolling text, -9 continue prompt, -10 play during the grace period after a
	 * continue, -11 game over, -12 story, -13 high scores, -14 victory.
	 */
	private int screenState = -3;
	private final int fontHeight = GameBase.font.getHeight();
	/**
	 * The soft key bar is two pixels taller than the font, while menu items and stat rows are
	 * exactly one font height.
	 */
	private final int softKeyBarHeight = fontHeight + 2;
	private final int menuItemHeight = fontHeight;
	private final int menuWidth = GameBase.font.charWidth('M') * 10;
	private final int statRowHeight = fontHeight;
	/**
	 * Places three stat rows directly above the soft key bar. With a 14-pixel font the bar is 16
	 * high, so this is 220 - 16 - 42 = 162.
	 */
	private final int statsTop = 220 - softKeyBarHeight - 3 * statRowHeight;
	/**
	 * With a 14-pixel font this is 220 - 64 = 156 pixels. It bounds both text scrolling and the
	 * measuring pass in showText.
	 */
	private final int textBoxHeight = 220 - softKeyBarHeight * 4;
	// offsets around the player, indexed by keypad direction (4 = left, 6 = right, ...)
	private final int[] dirX = new int[]{0, -1, 0, 1, -1, 0, 1, -1, 0, 1};
	/**
	 * Negative y is up, so directions 7, 8 and 9 sit above the player and 1, 2 and 3 below it.
	 * Directions 0 and 5 are the player's own spot, and attackSlots uses the same indexing.
	 */
	private final int[] dirY = new int[]{0, 1, 1, 1, 0, 0, 0, -1, -1, -1};
	/**
	 * Each entry is a text index for its label and also the action code that menuAction receives,
	 * so one number gives an item both its caption and its behavior. Entry 0 of the options and
	 * pause menus is switched between 5 and 6 to show the sound toggle.
	 */
	private final int[] mainMenu = new int[]{3, 4, 8, 30};
	private final int[] optionsMenu = new int[]{5, 7, 2};
	private final int[] pauseMenu = new int[]{5, 8, 9, 2};
	private final int[] difficultyMenu = new int[]{10, 11, 12};
	private final int[] continueMenu = new int[]{34, 35};
	/**
	 * Pairs of text indices for the left and right soft key labels, where -1 leaves that side
	 * blank. updateMenu also runs the right entry of mainMenuSoftKeys or subMenuSoftKeys as an
	 * action: 1 exits and 2 goes back.
	 */
	private final int[] mainMenuSoftKeys = new int[]{0, 1};
	private final int[] subMenuSoftKeys = new int[]{0, 2};
	private final int[] backSoftKeys = new int[]{0, -1};
	private final int[] continueSoftKeys = new int[]{27, 28};
	/**
	 * Left edge of the view in level pixels. leftBound and rightBound are scroll limits that the
	 * script commands l and r move as a stage advances.
	 */
	private int cameraX;
	private int leftBound;
	private int rightBound;
	private int levelWidth;
	/**
	 * Vertical screen offset of the tile map from centerMapVertically. drawActor and the score
	 * popups add it to actor y values.
	 */
	private int mapOffsetY;
	/**
	 * Tile indices by [row][column]. loadMapFile always builds 8 rows, and canOccupy and
	 * findGroundY index it by pixel position divided by tile size.
	 */
	private byte[][] levelMap;
	/**
	 * Types for the numbered spawn commands of the current script. The script counts from 1, so
	 * command e1 uses entry 0.
	 */
	private EnemyType[] scriptEnemies;
	private EnemyType[] scriptProjectiles;
	/**
	 * Unread rest of the level script. processScript takes commands from the front and puts back
	 * any command that has to wait.
	 */
	private StringBuffer script;
	private Actor player;
	/**
	 * enemies holds hostiles and also enemy shots (archer arrows, boss fireballs, falling rocks
	 * and script t spawns), so those shots hurt the player through updateEnemyShot. projectiles
	 * holds only the player's special shots, and pickups holds floating items.
	 */
	private final Vector enemies = new Vector(30);
	private final Vector projectiles = new Vector(30);
	private final Vector pickups = new Vector(30);
	/**
	 * Each entry is int[]{x in level pixels, y on screen, points}. drawHud raises it by 3 pixels a
	 * frame and drops it once y passes -20.
	 */
	private final Vector scorePopups = new Vector(30);
	private final Vector drawList = new Vector(30);
	private Actor boss;
	/**
	 * Holder of each position around the player, indexed like dirX and dirY. claimSlot and
	 * releaseSlots use slots 1 to 9, and a slot stays held until its holder claims another or is
	 * removed.
	 */
	private final Actor[] attackSlots = new Actor[10];
	private Image splashImage;
	private Image tornWorldImage;
	private Image cornerImage;
	private Image flare1Image;
	private Image flare2Image;
	private Image smallShadowImage;
	private Image thinShadowImage;
	private Image goImage;
	private Sprite pointerSprite;
	private Image shadowImage;
	private char[] tileFlags;
	private EnemyType tileType;
	private EnemyType knight;
	private EnemyType amazon;
	private EnemyType wizard;
	private EnemyType archer;
	private EnemyType gnome;
	private EnemyType orc;
	private EnemyType wolf;
	private EnemyType ghoul;
	private EnemyType gargoyle;
	private EnemyType beholder;
	private EnemyType bat;
	private EnemyType secondBat;
	private EnemyType spider;
	private EnemyType arrow;
	private EnemyType amazonArrow;
	private EnemyType shock;
	private EnemyType rock;
	private EnemyType fallingRock;
	private EnemyType fireball;
	private EnemyType demon;
	private EnemyType bossFireball;
	private EnemyType octopus;
	private EnemyType mantis;
	private EnemyType ghost;
	public EnemyType dragon;
	private EnemyType barrel;
	private EnemyType healthPickup;
	private EnemyType smallTreasure;
	private EnemyType bigTreasure;
	private EnemyType orcHero;
	private EnemyType gnomeHero;
	private EnemyType ghoulHero;
	/**
	 * 0 nothing, 2 direction pressed, 3 direction tapped and released, 4 same direction tapped
	 * again (dash), 5 fire held. The key handlers change it, and comboTimer counts up by 2 per
	 * game tick since the last change.
	 */
	private int comboState;
	private int comboTimer;
	private boolean comboLeft;
	private int selectStep;
	/**
	 * Actor whose health bar the HUD draws on the right. drawHud refills it from findFocusActor
	 * whenever it is null.
	 */
	private Actor targetEnemy;
	/**
	 * Kills not yet consumed by a k script command. Each k command subtracts the number it waited
	 * for.
	 */
	private int killCount;
	private int score;
	private int menuIndex;
	private int[] currentMenu;
	private byte[][] menuMap;
	private byte[][] charSelectMap;
	private int textIndex;
	/**
	 * First visible line of scrolled text. maxScrollLine is the line count from the last measuring
	 * pass, minus one.
	 */
	private int scrollLine;
	private int maxScrollLine;
	private int menuScrollX;
	private int menuScrollStep = 1;
	/**
	 * Selectable player types. The first three are always present, and unlocked heroes are
	 * appended after them, which is the layout saveUnlocks relies on.
	 */
	private final Vector heroes = new Vector();
	private int level;
	/**
	 * Frames left in the go-image blink that the script command G starts.
	 */
	private int goBlink;
	/**
	 * 0 means no message is shown. Otherwise the value counts up each tick, and tickMessage clears
	 * it at 15.
	 */
	private int messageTimer;
	private int messageIndex;
	private int difficulty;
	private boolean soundOn = true;
	private int bobTick;
	/**
	 * Makes the knight's special spawn its two shocks only once per use.
	 */
	private boolean specialFired;
	private String[] story;
	/**
	 * Ranges from 0 to 100. Only a full charge lets a held fire key start the special.
	 */
	private int specialCharge;
	/**
	 * Holds {hero name, Integer level, Integer score, Integer difficulty}, or null when there is
	 * nothing to continue.
	 */
	private Object[] savedGame;
	private int continueCost = 5000;
	private String[] gameOverText;
	/**
	 * Created when the class loads. The constructor is private, so getInstance is the only way to
	 * reach the screen.
	 */
	private static final GameScreen instance = new GameScreen();
	private boolean initialized = false;
	private final Hashtable imageCache = new Hashtable();
	private int splashIndex;
	private int splashBackground = 16777215;
	private int storyIndex;
	private EnemyType unlockedHero;
	private boolean running = false;
	private boolean hidden = false;
	/**
	 * -1 means the current splash image has no start time yet. handleKeyPressed sets it to 0 so
	 * the 3-second check passes at once.
	 */
	private long splashStart = -1L;
	private long continueTime;
	private long gameOverTime;
	private String[] victoryText;
	/**
	 * Entries are Object[]{name, Integer score}, at most one per hero name, kept in descending
	 * order by sortHighScores.
	 */
	private Vector highScores = new Vector();
	private boolean blink = false;
	private String[] continueText;
	/**
	 * Gray level of the press-key prompt on the splash. pressKeyStep flips sign at 0 and 255 so
	 * the brightness pulses.
	 */
	private int pressKeyGray = 0;
	private int pressKeyStep = 20;
	/**
	 * Entries are int[]{x, y, age}, with at most five alive at once.
	 */
	private Vector flares = new Vector(5);
	private Sprite[] cornerSprites;
	private Image currentShadow;
	private final Hashtable spriteCache = new Hashtable();
	/**
	 * Snapshot of the map that setupTiles takes for drawTiles. tileX through tileIndex below are
	 * drawTiles loop variables kept as fields.
	 */
	private byte[][] tileMap;
	private int tileWidth;
	private int tileHeight;
	private int tileColumns;
	private int tileRows;
	private Image tileImage;
	private int tilesPerRow;
	private int mapOffsetX;
	private int tileX;
	private int tileY;
	private int tileColumn;
	private int tileRow;
	private byte tileIndex;
	/**
	 * Reused by readNumber to collect digits without allocating a new buffer per command.
	 */
	private final StringBuffer numberBuffer = new StringBuffer();

	public static GameScreen getInstance() {
		return instance;
	}

	private GameScreen() {
	}

	private void setScreenState(int state) {
		// Entering state -2 drops the torn_world image from both the field and the cache, so
		// drawMenuBackground loads it again on the next menu frame. Code that assigns screenState
		// directly skips this.
		this.screenState = state;
		if(state == -2) {
			this.tornWorldImage = null;
			this.imageCache.remove("torn_world");
		}
	}

	private boolean initResources() {
		// Runs once on the game thread before the frame loop, and render shows only a loading text
		// until initialized is set.
		super.keyStates = new byte[10];
		for(int i = 0; i < 10; i++) {
			super.keyStates[i] = 0;
		}

		this.loadCommonImages();
		// Types must exist before setDifficulty, which hands each instance to an EnemyType.setup*
		// call.
		this.createTypes();
		this.setDifficulty(2);
		this.menuMap = loadMapFile("levelmenu");
		this.charSelectMap = loadMapFile("levelchar");
		this.player = new Actor(this.knight);
		new Actor(this.tileType);
		// The text table has to be loaded before loadUnlocks, because heroByName matches saved
		// names against text entries 19 to 21 and 31 to 33.
		super.texts = loadStringTable("/text.txt");
		this.gameOverText = new String[]{super.texts[29]};
		this.story = loadStringTable("/story.txt");
		// The three starting heroes come first, so loadUnlocks can append after them and
		// saveUnlocks can write from index 3 on.
		this.heroes.addElement(this.knight);
		this.heroes.addElement(this.amazon);
		this.heroes.addElement(this.wizard);
		this.loadUnlocks();
		this.setScreenState(-3);
		this.loadSoundSetting();
		this.cornerImage.getWidth();
		this.cornerImage.getHeight();
		this.specialCharge = 0;
		this.loadHighScores();
		this.loadSavedGame();
		this.initialized = true;
		return true;
	}

	/**
	 * The record holds an int count followed by that many UTF hero names. Names that heroByName
	 * does not recognise are skipped, and a truncated record keeps the heroes read before the
	 * IOException.
	 */
	private void loadUnlocks() {
		byte[] data;
		if((data = this.loadBytes("TW_UNLOCKS")) == null) {
			return;
		}

		DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data));
		try {
			int count = stream.readInt();
			for(int i = 0; i < count; i++) {
				EnemyType hero;
				if((hero = this.heroByName(stream.readUTF())) != null) {
					this.heroes.addElement(hero);
				}
			}

			stream.close();
		} catch (IOException e) {
		}
	}

	private void saveUnlocks() {
		// Writes only heroes past the first three. For heroes [knight, amazon, wizard, orcHero]
		// the record is count 1 followed by the orc hero's name from the text table.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		int count = this.heroes.size() - 3;

		try {
			DataOutputStream stream = new DataOutputStream(bytes);
			stream.writeInt(count);

			for(int i = 0; i < count; i++) {
				stream.writeUTF(this.heroName((EnemyType)this.heroes.elementAt(i + 3)));
			}

			stream.close();
		} catch (IOException e) {
		}

		this.saveBytes("TW_UNLOCKS", bytes.toByteArray());
	}

	/**
	 * savedGame stays null when the record is missing or too short, because the array is built
	 * only after all four reads succeed.
	 */
	private void loadSavedGame() {
		byte[] data;
		if((data = this.loadBytes("TW_GAME")) == null) {
			return;
		}

		try {
			DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data));
			String hero = stream.readUTF();
			Integer savedLevel = new Integer(stream.readInt());
			Integer savedScore = new Integer(stream.readInt());
			Integer savedDifficulty = new Integer(stream.readInt());
			this.savedGame = new Object[]{hero, savedLevel, savedScore, savedDifficulty};
			stream.close();
		} catch (IOException e) {
		}
	}

	private void saveGame(Object[] game) {
		// A null game deletes the record, which is how gameOver and finishing the last level clear
		// the Continue option.
		if(game == null) {
			this.deleteRecord("TW_GAME");
			return;
		}

		// Writes the same four fields, in the same order, that loadSavedGame reads back.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();

		try {
			DataOutputStream stream = new DataOutputStream(bytes);
			stream.writeUTF((String)game[0]);
			stream.writeInt(((Integer)game[1]).intValue());
			stream.writeInt(((Integer)game[2]).intValue());
			stream.writeInt(((Integer)game[3]).intValue());
			stream.close();
		} catch (IOException e) {
			return;
		}

		this.saveBytes("TW_GAME", bytes.toByteArray());
	}

	private void createTypes() {
		// Several types share an image name but are separate objects, and the rest of the class
		// tells them apart only by identity, for example arrow from amazonArrow, rock from
		// fallingRock and fireball from bossFireball.
		this.tileType = new EnemyType(null);
		this.knight = new EnemyType("knight");
		this.amazon = new EnemyType("amazon");
		this.wizard = new EnemyType("wizard");
		this.archer = new EnemyType("archer");
		this.arrow = new EnemyType("arrow");
		this.amazonArrow = new EnemyType("arrow");
		this.shock = new EnemyType("shock");
		this.rock = new EnemyType("rock");
		this.fallingRock = new EnemyType("rock");
		this.fireball = new EnemyType("fireball");
		this.gnome = new EnemyType("gnome");
		this.orc = new EnemyType("orc");
		this.wolf = new EnemyType("wolf");
		this.ghoul = new EnemyType("ghoul");
		this.gargoyle = new EnemyType("gargoyle");
		this.beholder = new EnemyType("beholder");
		this.bat = new EnemyType("bat");
		this.secondBat = new EnemyType("bat");
		this.spider = new EnemyType("spider");
		this.demon = new EnemyType("demon");
		this.bossFireball = new EnemyType("fireball");
		this.octopus = new EnemyType("octopus");
		this.mantis = new EnemyType("mantis");
		this.ghost = new EnemyType("ghost");
		this.dragon = new EnemyType("dragon");
		this.barrel = new EnemyType("barrel");
		this.healthPickup = new EnemyType("miscs");
		this.smallTreasure = new EnemyType("miscs");
		this.bigTreasure = new EnemyType("miscs");
		this.orcHero = new EnemyType("orc");
		this.gnomeHero = new EnemyType("gnome");
		this.ghoulHero = new EnemyType("ghoul");
	}

	private void setDifficulty(int newDifficulty) {
		// Sets the continue cost to 2500, 5000 or 7500 for difficulty 1, 2 or 3. Every type then
		// goes through an EnemyType.setup call and the result is stored. The tile type and the
		// three starting heroes skip scaleUnitType, so their stats do not change with difficulty,
		// while the three unlockable heroes are scaled.
		this.difficulty = newDifficulty;
		this.continueCost = 5000;
		if(newDifficulty == 1) {
			this.continueCost /= 2;
		} else if(newDifficulty == 3) {
			this.continueCost = 7500;
		}

		this.tileType = EnemyType.setupSlug(this.tileType);
		this.knight = EnemyType.setupSlime(this.knight);
		this.amazon = EnemyType.setupBat(this.amazon);
		this.wizard = EnemyType.setupGhost(this.wizard);
		this.archer = scaleUnitType(EnemyType.setupTurtle(this.archer));
		this.arrow = scaleUnitType(EnemyType.setupFireball(this.arrow));
		this.amazonArrow = scaleUnitType(EnemyType.setupSmallFireball(this.amazonArrow));
		this.shock = scaleUnitType(EnemyType.setupRocket(this.shock));
		this.rock = scaleUnitType(EnemyType.setupBigPuffer(this.rock));
		this.fallingRock = scaleUnitType(EnemyType.setupMine(this.fallingRock));
		this.fireball = scaleUnitType(EnemyType.setupSpikeBall(this.fireball));
		this.gnome = scaleUnitType(EnemyType.setupBird(this.gnome));
		this.orc = scaleUnitType(EnemyType.setupSnake(this.orc));
		this.wolf = scaleUnitType(EnemyType.setupCrab(this.wolf));
		this.ghoul = scaleUnitType(EnemyType.setupEel(this.ghoul));
		this.gargoyle = scaleUnitType(EnemyType.setupJellyfish(this.gargoyle));
		this.beholder = scaleUnitType(EnemyType.setupSpider(this.beholder));
		this.bat = scaleUnitType(EnemyType.setupFlyingBug(this.bat));
		this.secondBat = scaleUnitType(EnemyType.setupBug(this.secondBat));
		this.spider = scaleUnitType(EnemyType.setupMoth(this.spider));
		this.demon = scaleUnitType(EnemyType.setupBigMoth(this.demon));
		this.bossFireball = scaleUnitType(EnemyType.setupSpiderling(this.bossFireball));
		this.octopus = scaleUnitType(EnemyType.setupWorm(this.octopus));
		this.mantis = scaleUnitType(EnemyType.setupDragon(this.mantis));
		this.ghost = scaleUnitType(EnemyType.setupSpiky(this.ghost));
		this.dragon = scaleUnitType(EnemyType.setupBoss(this.dragon));
		this.barrel = scaleUnitType(EnemyType.setupPuffer(this.barrel));
		this.healthPickup = scaleUnitType(EnemyType.setupCoin(this.healthPickup));
		this.smallTreasure = scaleUnitType(EnemyType.setupBigCoin(this.smallTreasure));
		this.bigTreasure = scaleUnitType(EnemyType.setupGem(this.bigTreasure));
		this.orcHero = scaleUnitType(EnemyType.setupSmallSnake(this.orcHero));
		this.gnomeHero = scaleUnitType(EnemyType.setupSmallBird(this.gnomeHero));
		this.ghoulHero = scaleUnitType(EnemyType.setupSmallEel(this.ghoulHero));
	}

	private void loadSoundSetting() {
		// Sound is on unless the stored text is exactly "false". Menu item 5 shows while sound is
		// on, and choosing it turns sound off and swaps the item to 6.
		this.soundOn = true;
		String value;
		if((value = this.loadText("TW_SOUND")) != null && value.equals("false")) {
			this.soundOn = false;
		}

		int item = 6;
		if(this.soundOn) {
			item = 5;
		}

		this.optionsMenu[0] = item;
		this.pauseMenu[0] = item;
	}

	/**
	 * Integer scaling, rounded down. Fields as this class uses them: period is damage dealt,
	 * speed is a per-tick chance out of 100, points is score. Example on
	 * difficulty 1: health 100 becomes 62, points 50 become 25. On difficulty 3: health 100
	 * becomes 140, points 50 become 75.
	 */
	private EnemyType scaleUnitType(EnemyType type) {
		switch(this.difficulty) {
		case 1:
			type.maxHealth = type.maxHealth * 10 / 16;
			type.period = type.period * 10 / 14;
			type.speed = type.speed * 10 / 13;
			type.points /= 2;
			type.chargeRate = type.chargeRate * 10 / 16;
			break;
		case 3:
			type.maxHealth = type.maxHealth * 14 / 10;
			type.period = type.period * 13 / 10;
			type.speed = type.speed * 11 / 10;
			type.points = type.points * 15 / 10;
			type.chargeRate = type.chargeRate * 10 / 14;
			break;
		default:
			break;
		}

		return type;
	}

	public final Image loadImage(String name) {
		// Caches each image by name. On OutOfMemoryError with a non-empty cache, it clears every
		// cache and retries once. The retry runs against an empty cache, so a second failure
		// returns null instead of recursing again. Any other Throwable, including a missing
		// resource, also returns null.
		if(this.imageCache.containsKey(name)) {
			return (Image)this.imageCache.get(name);
		}

		Image image;
		try {
			image = Image.createImage(this.getClass().getResourceAsStream("/res_s60/" + name + ".png"));
			this.imageCache.put(name, image);
		} catch (OutOfMemoryError e) {
			if(this.imageCache.size() <= 0) {
				return null;
			}

			this.releaseCaches();
			image = this.loadImage(name);
		} catch (Throwable e) {
			return null;
		}

		return image;
	}

	private void releaseCaches() {
		// Clears the image, sprite, EnemyType and shared caches and requests garbage collection.
		// Images still referenced from fields, such as those from loadCommonImages, stay usable.
		this.imageCache.clear();
		this.spriteCache.clear();
		EnemyType.releaseImages();
		GameBase.sharedCache.clear();
		System.gc();
	}

	private void loadCommonImages() {
		// The fields keep their own references, so the releaseCaches call at the end only empties
		// the lookup tables and these images survive.
		this.splashIndex = 0;
		this.splashBackground = 16777215;
		this.splashImage = this.loadImage("splash" + this.splashIndex);
		this.cornerImage = this.loadImage("corner");
		this.flare1Image = this.loadImage("flare1");
		this.flare2Image = this.loadImage("flare2");
		this.goImage = this.loadImage("go");
		Image soft = this.loadImage("soft");
		// The pointer sprite uses the whole soft image as its single frame.
		this.pointerSprite = new Sprite(soft, soft.getWidth(), soft.getHeight());
		this.shadowImage = this.loadImage("shadow");
		this.smallShadowImage = this.loadImage("shadow_small");
		this.thinShadowImage = this.loadImage("shadow_thin");
		this.releaseCaches();
	}

	private void centerMapVertically(byte[][] map) {
		// Centers the map vertically when it is shorter than the screen and otherwise aligns its
		// bottom with the screen bottom. With 8 rows of 24 pixels the offset is 220 - 192 = 28,
		// halved to 14. With 32-pixel rows it is 220 - 256 = -36, and the top is cropped.
		this.mapOffsetY = 220 - map.length * this.tileType.spriteHeight;
		if(this.mapOffsetY > 0) {
			this.mapOffsetY /= 2;
		}
	}

	private void openMenu(int[] menu) {
		// The castle tileset is loaded only when the main menu opens from outside the menu state,
		// so moving between menus keeps the current background. The pause menu uses state -6,
		// which skips the scrolling tile background.
		this.centerMapVertically(this.menuMap);
		if(this.mainMenu == menu && -2 != this.screenState) {
			this.loadTileset(this.menuMap, "castle");
		}

		if(this.pauseMenu == menu) {
			this.setScreenState(-6);
		} else {
			this.setScreenState(-2);
		}

		this.currentMenu = menu;
		this.menuIndex = 0;
	}

	private void loadTileset(byte[][] map, String name) {
		// A null map comes from loadLevelScript, which loads the tileset before the level map is
		// read. startLevel calls setupTiles once the map exists.
		this.tileType.image = this.loadImage("tile_" + name);
		this.tileFlags = this.loadTileFlags("tile_" + name);
		if(map != null) {
			this.setupTiles(map);
		}
	}

	private void showText(int index) {
		// Runs drawTextBox once at the origin with scroll line -1, only to fill super.textCount.
		// maxScrollLine is then derived from that count.
		this.setScreenState(-7);
		this.textIndex = index;
		this.scrollLine = 0;
		super.graphics.setClip(0, 0, 176, 220);
		this.applyFont(GameBase.font);
		this.drawTextBox(super.texts[this.textIndex], 0, 0, 132, this.textBoxHeight, -1, false, 20);
		this.maxScrollLine = super.textCount - 1;
	}

	private void showStory(int index) {
		// Measures the story the same way as showText, but with an empty clip so nothing from the
		// pass reaches the screen.
		this.setScreenState(-12);
		this.storyIndex = index;
		this.scrollLine = 0;
		super.graphics.setClip(0, 0, 0, 0);
		this.applyFont(GameBase.font);
		this.drawTextBox(this.story[index], 0, 0, 132, this.textBoxHeight, -1, false, 20);
		this.maxScrollLine = super.textCount - 1;
	}

	private void openCharacterSelect() {
		// Puts the hero four tiles in from the map's left edge. Because drawActor adds mapOffsetY,
		// the y of 110 - mapOffsetY lands at screen y 110 whatever the map height.
		this.setupTiles(this.charSelectMap);
		this.centerMapVertically(this.charSelectMap);
		this.setScreenState(-4);
		this.menuIndex = 0;
		this.player.spec = (EnemyType)this.heroes.elementAt(0);
		this.player.setState(0);
		int left = this.mapOffsetX;
		this.player.setX(left + this.tileType.spriteWidth * 4);
		this.player.setY(110 - this.mapOffsetY);
	}

	private void showMessage(int index) {
		// A timer of 1 starts the message. tickMessage counts it up to 15, and drawGame shows the
		// text while it is above 0.
		this.messageIndex = index;
		this.messageTimer = 1;
	}

	private Actor getActor(int index) {
		return (Actor)this.enemies.elementAt(index);
	}

	private void startLevel(int newLevel, int newScore, int newDifficulty) {
		// Releases every cache first, because the new script's parseEnemies and parseProjectiles
		// rebuild the sprites the level needs.
		this.releaseCaches();
		this.level = newLevel;
		this.score = newScore;
		this.difficulty = newDifficulty;
		if(!this.loadLevelScript(newLevel)) {
			// no script for this level: the game is finished
			this.currentMenu = this.mainMenu;
			this.menuIndex = 0;
			EnemyType unlocked;
			if((unlocked = this.unlockFor(this.player.spec)) != null) {
				if(!this.heroes.contains(unlocked)) {
					this.heroes.addElement(unlocked);
				}

				this.saveUnlocks();
			}

			this.showStory(this.story.length - 1);
			this.savedGame = null;
			this.saveGame(this.savedGame);
			return;
		}

		// Saves the game at the start of each level, so Continue later restarts this level with
		// the score it began with.
		this.levelMap = loadMapFile("level" + newLevel);
		this.setupTiles(this.levelMap);
		this.centerMapVertically(this.levelMap);
		this.savedGame = new Object[]{this.heroName(this.player.spec), new Integer(newLevel), new Integer(newScore), new Integer(newDifficulty)};
		this.saveGame(this.savedGame);
		this.cameraX = 0;
		this.levelWidth = this.tileType.spriteWidth * this.levelMap[0].length;
		this.leftBound = 0;
		this.rightBound = this.levelWidth;
		// The player starts two tiles from the level's left edge and six tile heights down, facing
		// right, with full health.
		this.player.setX(this.tileType.spriteWidth * 2);
		this.player.setY(this.tileType.spriteHeight * 6);
		this.player.health = this.player.spec.maxHealth;
		this.player.facingLeft = false;
		this.player.setState(0);
		this.enemies.removeAllElements();
		// The removed enemies give up their attack slots.
		for(int i = 0; i < this.attackSlots.length; i++) {
			this.attackSlots[i] = null;
		}

		this.pickups.removeAllElements();
		this.projectiles.removeAllElements();
		this.scorePopups.removeAllElements();
		this.killCount = 0;
		this.setScreenState(-1);
		this.targetEnemy = null;
		this.specialCharge = 0;
		// The first stage of each world shows story entry world - 1; for example level 31 shows
		// story 2, and level 11 shows story 0. This overrides the play state set just above, and
		// updateStoryScroll returns to play.
		if(newLevel != 0 && newLevel % 10 == 1) {
			this.showStory(newLevel / 10 - 1);
		}

		this.messageTimer = 0;
	}

	private EnemyType unlockFor(EnemyType hero) {
		// Stores the result in unlockedHero as well, because the victory screen reads that field
		// to show the new hero.
		this.unlockedHero = null;
		if(hero == this.knight) {
			this.unlockedHero = this.orcHero;
		} else if(hero == this.amazon) {
			this.unlockedHero = this.gnomeHero;
		} else if(hero == this.wizard) {
			this.unlockedHero = this.ghoulHero;
		}

		return this.unlockedHero;
	}

	private Actor findFocusActor() {
		// Returns the first actor in the enemies list that is neither a pickup nor a projectile
		// type, or null when there is none.
		int size = this.enemies.size();

		for(int i = 0; i < size; i++) {
			Actor actor = (Actor)this.enemies.elementAt(i);
			if(isEnemyType(actor.spec)) {
				return actor;
			}
		}

		return null;
	}

	/**
	 * Actor states: 0 idle, 1 walking, 3 attack, 4 hit, 5 dying, 6 dash,
	 * 7 special.
	 */
	private void processKeys() {
		// Fire is checked first on every tick and forces the attack state. It can cut into
		// walking, hits and dashes, but not death or the special.
		if(super.keyStates[4] > super.pressThreshold && this.player.health > 0 && this.player.state != 5 && this.player.state != 7) {
			this.player.setState(3);
		}

		switch(this.player.state) {
		case 0:
		case 1: {
			// A double tap reaches combo state 4. The player turns that way, dashes, and recurses
			// at once so the first dash step happens this tick.
			if(4 == this.comboState) {
				this.player.facingLeft = this.comboLeft;
				this.player.setState(6);
				this.processKeys();
				return;
			}

			// The special needs fire held for a comboTimer of at least 10, which is five ticks
			// since updateGame adds 2 per tick, and a full charge. It uses up the whole charge.
			if(5 == this.comboState && 10 <= this.comboTimer && this.specialCharge == 100) {
				this.specialFired = false;
				this.specialCharge = 0;
				this.player.setState(7);
				this.comboState = 0;
				this.comboTimer = 0;
				this.processKeys();
				return;
			}

			// blocked keeps the result of the last direction tried. The player goes idle when no
			// direction is held or when that last step hit something.
			boolean blocked = true;
			if(super.keyStates[0] > super.repeatThreshold) {
				blocked = !setStateTowards(this.player, 8);
			}

			if(super.keyStates[1] > super.repeatThreshold) {
				blocked = !setStateTowards(this.player, 2);
			}

			if(super.keyStates[3] > super.repeatThreshold) {
				blocked = !setStateTowards(this.player, 6);
			}

			if(super.keyStates[2] > super.repeatThreshold) {
				blocked = !setStateTowards(this.player, 4);
			}

			if(blocked) {
				this.player.setState(0);
			}
			break;
		}
		case 3:
			this.playerAttack(false);
			if(isAnimDone(this.player)) {
				this.player.setState(0);
			}
			break;
		case 4:
			if(isAnimDone(this.player)) {
				this.player.setState(0);
			}
			break;
		case 5:
			if(isAnimDone(this.player)) {
				this.player.frameTimer--;
				// Stepping frameTimer back one stops the following advanceAnim from wrapping it to
				// 0, so the last death frame stays up. On normal difficulty a score of 6000 offers
				// a continue for 5000, while 4000 goes straight to game over.
				if(this.score >= this.continueCost) {
					this.continueText = new String[]{super.texts[23], super.texts[24] + ' ' + Integer.toString(this.score), super.texts[25], '(' + super.texts[26] + ' ' + Integer.toString(this.continueCost) + ')'};
					this.setScreenState(-9);
					break;
				}

				this.gameOver();
				break;
			}

			this.updateDeathMotion(this.player);
			break;
		case 6:
			if(4 == this.comboState) {
				// Each tick in combo state 4 moves the player two hitWidth steps. Any later key
				// event resets comboState, and the next tick returns the player to idle.
				this.tryMove(this.player, (this.player.facingLeft ? -1 : 1) * 2 * this.player.spec.hitWidth, 0);
				break;
			}

			this.player.setState(0);
			break;
		case 7: {
			this.playerAttack(false);
			// The knight flips facing on frames 3, 6, 9 and 12 and fires two shocks once. Each
			// shock faces away from the player, so the pair flies in opposite directions.
			if(this.player.spec == this.knight) {
				int frame = this.player.frameTimer;
				if(3 == frame || 6 == frame || 9 == frame || 12 == frame) {
					this.player.facingLeft = !this.player.facingLeft;
				}

				if(!this.specialFired) {
					this.specialFired = true;
					Actor firstShock = this.spawnActor(this.player.getX() + this.player.spec.spriteWidth / 2 * (this.player.facingLeft ? -1 : 1), this.player.getY(), this.shock);
					firstShock.facingLeft = this.player.posX > firstShock.posX;
					this.projectiles.addElement(firstShock);
					Actor secondShock = this.spawnActor(this.player.getX() + this.player.spec.spriteWidth / 2 * (this.player.facingLeft ? 1 : -1), this.player.getY(), this.shock);
					secondShock.facingLeft = this.player.posX > secondShock.posX;
					this.projectiles.addElement(secondShock);
				}
			} else if(this.player.spec == this.amazon) {
				// The amazon fires an arrow on every tick of the special, each at a random small
				// vertical offset around the player.
				Actor shot = this.spawnActor(this.player.getX() + this.player.spec.spriteWidth / 2 * (this.player.facingLeft ? -1 : 1), this.player.getY() - 10 + getRandomInt(5) * 4, this.amazonArrow);
				shot.facingLeft = this.player.posX > shot.posX;
				this.projectiles.addElement(shot);
			} else if(this.player.spec == this.wizard) {
				int frame = this.player.frameTimer;
				if(3 == frame || 6 == frame || 9 == frame || 12 == frame) {
					this.player.facingLeft = !this.player.facingLeft;
				}

				// The wizard drops a fireball on every tick at a random spot around the player.
				// The spot's side is picked by a coin flip, and it starts at a large random
				// height.
				Actor ball = this.spawnActor(this.player.getX() + getRandomInt(58) * (getRandomInt(2) == 0 ? 1 : -1), this.player.getY() - getRandomInt(55), this.fireball);
				ball.height = this.player.height - 220 - getRandomInt(220);
				ball.facingLeft = this.player.posX > ball.posX;
				this.projectiles.addElement(ball);
			}

			if(isAnimDone(this.player)) {
				this.player.setState(0);
			}
			break;
		}
		default:
			break;
		}

		// A restart request from the base class skips ahead to the next level and keeps the score.
		if(super.restartRequested) {
			this.startLevel(nextLevelId(this.level), this.score, this.difficulty);
			super.restartRequested = false;
		}

		// Hovering types have their height replaced by the bob wave, but only while idle or
		// walking, as updateBob checks.
		if(this.player.spec.hovering) {
			this.updateBob(this.player);
		}
	}

	private void updateActor(Actor actor) {
		// Projectile types go to the shot logic, pickup types to the item logic, and archers to
		// their own logic. Every other type, the player's heroes included, uses the generic melee
		// enemy logic.
		if(this.isProjectileType(actor.spec)) {
			this.updateEnemyShot(actor);
		} else if(this.isMiscType(actor.spec)) {
			this.updateMiscActor(actor);
		} else if(actor.spec == this.archer) {
			this.updateArcher(actor);
		} else {
			this.updateEnemy(actor);
		}

		if(actor.spec.hovering) {
			this.updateBob(actor);
		}
	}

	private boolean isProjectileType(EnemyType type) {
		if(type != this.arrow && type != this.amazonArrow && type != this.barrel && type != this.rock && type != this.fallingRock && type != this.fireball && type != this.bossFireball && type != this.shock) {
			return false;
		}
		return true;
	}

	private boolean isMiscType(EnemyType type) {
		if(type != this.healthPickup && type != this.smallTreasure && type != this.bigTreasure) {
			return false;
		}
		return true;
	}

	private void updateEnemyShot(Actor missile) {
		switch(missile.state) {
		case 0:
			missile.setState(1);
			return;
		case 1:
			// Each tick moves the shot one hitWidth in its facing direction and one hitHeight
			// vertically, so the type's hit sizes double as its speed.
			missile.posX += missile.spec.hitWidth * (missile.facingLeft ? -1 : 1);
			missile.posY += missile.spec.hitHeight;
			if(missile.spec == this.fallingRock) {
				// A falling rock's height changes by offset each tick. Once it drops below 0
				// it lands and goes to state 5.
				missile.height += missile.spec.offset;
				if(missile.height < 0) {
					missile.setState(5);
					missile.height = 0;
				}
			}

			// A hit within distance 100 of the player deals the type's period as damage, and the
			// shot plays its state 3 animation before removal.
			if(isNearEnemy(missile, this.player)) {
				this.damagePlayer(missile.spec.period, true, missile);
				missile.setState(3);
				return;
			}

			// Hitting a wall switches to state 5, which updateCommonStates plays out and then
			// removes through removeActor. Shots are not enemy types there, so they add no score.
			if(!this.canOccupy(missile)) {
				missile.setState(5);
				return;
			}

			// A shot is removed only once it has left the screen on the side it is flying toward.
			if(missile.facingLeft && missile.getX() < this.cameraX || !missile.facingLeft && missile.getX() > this.cameraX + 176) {
				this.removeActor(missile);
				return;
			}
			break;
		case 3:
			if(isAnimDone(missile)) {
				this.removeActor(missile);
				return;
			}
			break;
		default:
			this.updateCommonStates(missile);
			break;
		}
	}

	private void updatePlayerShot(Actor shot) {
		// The shot damages enemies in front of it on every tick, whatever its state.
		this.damageNearby(shot);
		switch(shot.state) {
		case 0:
			shot.setState(1);
			return;
		case 1:
			shot.posX += shot.spec.hitWidth * (shot.facingLeft ? -1 : 1);
			if(shot.spec == this.amazonArrow) {
				// The amazon's arrow moves 20 units vertically each tick. It keeps rising while it
				// is above a line half a player sprite over the player's position, and otherwise
				// it sinks.
				int step = 20;
				if(shot.posY < this.player.posY - this.player.spec.spriteHeight / 2) {
					step = -20;
				}

				shot.posY += step;
			} else {
				shot.posY += shot.spec.hitHeight;
			}

			if(!this.canOccupy(shot)) {
				// Shocks and amazon arrows fly through solid tiles. The other player shots break
				// on them.
				if(shot.spec == this.shock || shot.spec == this.amazonArrow) {
					break;
				}

				shot.setState(5);
				return;
			}

			if(shot.facingLeft && shot.getX() < this.cameraX || !shot.facingLeft && shot.getX() > this.cameraX + 176) {
				this.removeProjectile(shot);
				return;
			}
			break;
		case 3:
			// After its hit animation a player shot goes straight back to flying.
			shot.setState(1);
			return;
		default:
			this.updateShotStates(shot);
			break;
		}
	}

	private void updateCommonStates(Actor actor) {
		// Shared handling of attack, hit and death states for most actors.
		switch(actor.state) {
		case 3:
			this.updateAttackMotion(actor);
			this.applyMeleeHit(actor);
			return;
		case 4:
			// Knockback applies only while the actor is further left than half its width from the
			// right screen edge, so it is not pushed off that side.
			if(actor.getX() - this.cameraX < 176 - actor.spec.spriteWidth / 2) {
				// Knockback moves the actor away from the player. setStateTowards changes the
				// state and facing, so both are restored afterwards.
				setStateTowards(actor, actor.posX > this.player.posX ? 6 : 4);
				actor.facingLeft = actor.posX > this.player.posX;
				actor.state = 4;
			}

			if(isAnimDone(actor)) {
				actor.setState(0);
				return;
			}
			break;
		case 5:
			if(isAnimDone(actor)) {
				if(this.isMiscType(actor.spec)) {
					this.pickups.removeElement(actor);
					// On difficulty 1 a health pickup refills health completely. Otherwise it adds
					// the item's points, capped at maximum: health 80 of 100 plus 30 gives 100.
					if(actor.spec == this.healthPickup) {
						if(this.difficulty == 1) {
							this.player.health = this.player.spec.maxHealth;
						} else {
							this.player.health += actor.spec.points;
						}

						if(this.player.health > this.player.spec.maxHealth) {
							this.player.health = this.player.spec.maxHealth;
						}
					} else {
						this.score += actor.spec.points;
						// The popup starts at the top of the item's sprite in screen y, and
						// drawHud moves it from there.
						this.scorePopups.addElement(new int[]{actor.getX(), actor.getY() - actor.spec.spriteHeight - actor.getHeight() + this.mapOffsetY, actor.spec.points});
					}
					return;
				}

				this.removeActor(actor);
				return;
			}

			this.updateDeathMotion(actor);
			break;
		default:
			break;
		}
	}

	private void updateShotStates(Actor shot) {
		// Shocks and amazon arrows return to flight after a hit or death animation, while other
		// shots go idle or are removed.
		switch(shot.state) {
		case 3:
			this.updateAttackMotion(shot);
			this.damageNearby(shot);
			return;
		case 4:
			if(isAnimDone(shot)) {
				if(shot.spec != this.shock && shot.spec != this.amazonArrow) {
					shot.setState(0);
					return;
				}

				shot.setState(1);
				return;
			}
			break;
		case 5:
			if(isAnimDone(shot)) {
				if(shot.spec != this.shock && shot.spec != this.amazonArrow) {
					this.removeProjectile(shot);
					return;
				}

				shot.setState(1);
				return;
			}

			this.updateDeathMotion(shot);
			break;
		default:
			break;
		}
	}

	private void updateBob(Actor actor) {
		if(1 == actor.state || 0 == actor.state) {
			int length = EnemyType.SINE_OFFSETS.length;
			// bobPhase is a random phase from spawnActor, so hovering actors do not bob in step.
			int wave = EnemyType.SINE_OFFSETS[(this.bobTick + actor.bobPhase) % length];
			actor.height = actor.spec.limit + wave * 5;
		}
	}

	private void updateMiscActor(Actor item) {
		// Anything other than idle or walking, such as the state 5 set on pickup, is handled by
		// updateCommonStates.
		if(item.state != 1 && item.state != 0) {
			this.updateCommonStates(item);
			return;
		}

		// The item floats up and down by the type's offset each tick and turns around once its
		// height leaves the range 0 to 100.
		item.height += item.spec.offset * item.bounceDirection;
		if(item.height > 100 || item.height < 0) {
			item.bounceDirection *= -1;
		}

		// A pickup is collected when the player comes within distance 88. Its death animation
		// plays first, and the effect applies in updateCommonStates.
		if(item.distanceTo(this.player.posX, this.player.posY) < 88) {
			item.setState(5);
		}
	}

	private void updateEnemy(Actor enemy) {
		switch(enemy.state) {
		case 0:
		case 1: {
			int dir = this.chooseDirection(enemy);
			// Without a boss, an enemy holding the side slot the player faces becomes the HUD
			// target.
			if(null == this.boss && (4 == dir && this.player.facingLeft || 6 == dir && !this.player.facingLeft)) {
				this.targetEnemy = enemy;
			}

			// Within patrolLength an enemy off the side slots only steps closer. On a side slot it
			// attacks with a speed-percent chance each tick.
			if(enemy.spec.patrolLength > enemy.distanceTo(this.player.posX, this.player.posY)) {
				if(4 != dir && 6 != dir) {
					if(1 == enemy.state) {
						this.stepTowardPlayer(enemy, dir);
					}
					break;
				}

				if(getRandomInt(100) < enemy.spec.speed) {
					enemy.setState(3);
					// Updating again at once runs the first attack step through updateCommonStates
					// on this same tick.
					this.updateActor(enemy);
					break;
				}

				if(1 == enemy.state) {
					this.stepTowardPlayer(enemy, dir);
				}
				break;
			}

			// Out of range, the enemy heads for its slot point. With maxX 100 and the player at
			// (500, 300), slot 7 is (400, 200), and a dir of 0 aims at the player directly.
			int targetY = this.player.posY + this.dirY[dir] * enemy.spec.maxX;
			this.moveTowardPoint(enemy, this.player.posX + this.dirX[dir] * enemy.spec.maxX, targetY);
			break;
		}
		default:
			this.updateCommonStates(enemy);
			break;
		}

		// An enemy right of the player faces left, toward it.
		enemy.facingLeft = this.player.posX < enemy.posX;
	}

	private void stepTowardPlayer(Actor enemy, int dir) {
		// With a moveChance% chance per tick the enemy moves; otherwise it idles this tick.
		if(getRandomInt(100) < enemy.spec.moveChance) {
			int targetY = this.player.posY + this.dirY[dir] * enemy.spec.maxX;
			// Horizontally the enemy steps one hitWidth toward the player. Vertically it aims at
			// its slot's row, and moveTowardPoint limits the step to hitHeight.
			this.moveTowardPoint(enemy, enemy.posX - enemy.spec.hitWidth * (this.player.posX < enemy.posX ? 1 : -1), targetY);
			return;
		}

		enemy.setState(0);
	}

	private void updateArcher(Actor archerActor) {
		switch(archerActor.state) {
		case 0:
		case 1:
			// An archer first lines up vertically to within one sprite height, then closes
			// horizontally to within patrolLength, and only then may shoot.
			if(Math.abs(archerActor.posY - this.player.posY) > archerActor.spec.spriteHeight) {
				setStateTowards(archerActor, archerActor.posY < this.player.posY ? 2 : 8);
				break;
			}

			if(Math.abs(archerActor.posX - this.player.posX) > archerActor.spec.patrolLength) {
				setStateTowards(archerActor, archerActor.posX < this.player.posX ? 6 : 4);
				break;
			}

			// Each tick in position gives a speed-percent chance to start the bow animation, and
			// otherwise the archer idles.
			if(getRandomInt(100) < archerActor.spec.speed) {
				archerActor.facingLeft = this.player.posX < archerActor.posX;
				archerActor.setState(3);
				break;
			}

			archerActor.setState(0);
			break;
		case 3:
			if(isAnimDone(archerActor)) {
				archerActor.setState(0);
			}

			// The arrow leaves on frame 4 of the attack. It joins enemies, so updateEnemyShot moves
			// it and it hurts the player.
			if(4 == archerActor.frameTimer) {
				Actor shot = this.spawnActor(archerActor.getX() + archerActor.spec.spriteWidth / 2 * (archerActor.facingLeft ? -1 : 1), archerActor.getY(), this.arrow);
				shot.facingLeft = this.player.posX < shot.posX;
				this.enemies.addElement(shot);
			}
			break;
		default:
			this.updateCommonStates(archerActor);
			break;
		}

		archerActor.facingLeft = this.player.posX < archerActor.posX;
	}

	private void applyMeleeHit(Actor attacker) {
		// No damage lands while the player is staggered or using the special, so a hit gives a
		// short window in which melee cannot hit again.
		if(attacker.spec.patrolLength >= attacker.distanceTo(this.player.posX, this.player.posY) && this.player.state != 4 && this.player.state != 7) {
			this.damagePlayer(attacker.spec.period, true, attacker);
		}
	}

	private void damageNearby(Actor shot) {
		// An enemy is hit only if it is not already staggered or dying, lies within the shot's
		// patrolLength, and is in front of the shot. Bosses take half damage, so 30 becomes 15.
		for(int i = 0; i < this.enemies.size(); i++) {
			Actor enemy;
			if((enemy = (Actor)this.enemies.elementAt(i)).state != 4 && enemy.state != 5 && shot.spec.patrolLength >= shot.distanceTo(enemy.posX, enemy.posY)
					&& 4 != enemy.state && shot.posX <= enemy.posX ^ shot.facingLeft) {
				int damage = shot.spec.period;
				if(enemy == this.boss) {
					damage /= 2;
				}

				takeDamage(enemy, damage, true);
			}
		}
	}

	private void damagePlayer(int damage, boolean stagger, Actor source) {
		// Hits are ignored during the grace period after a continue and while the player is
		// already dying.
		if(this.screenState != -10 && this.player.state != 5) {
			if(takeDamage(this.player, damage, stagger)) {
				this.showMessage(15);
				return;
			}

			if(source != null) {
				// A surviving player is pushed 50 units away from the source. tryMove undoes the
				// push if it would end in a wall.
				this.tryMove(this.player, 50 * (this.player.posX > source.posX ? 1 : -1), 0);
			}
		}
	}

	private static boolean takeDamage(Actor target, int damage, boolean stagger) {
		// Returns true when the hit kills the target and switches it to death. Health 10 hit for
		// 10 reaches 0 and dies, while health 11 survives and staggers only when stagger is set.
		target.health -= damage;
		if(target.health > 0) {
			if(stagger) {
				target.setState(4);
			}
			return false;
		}

		target.setState(5);
		return true;
	}

	private int slotDistance(Actor actor, int slot) {
		// Distance from the actor to the slot's point, which sits maxX away from the player in the
		// slot's direction.
		return actor.distanceTo(this.player.posX + this.dirX[slot] * actor.spec.maxX, this.player.posY + this.dirY[slot] * actor.spec.maxX);
	}

	// claims an attack position around the player; returns 0 when a closer actor holds it
	private int claimSlot(Actor actor, int slot) {
		Actor holder;
		// Before taking a new slot the actor releases every slot it held. It keeps the slot if the
		// current holder is farther from that point, and that holder simply loses it.
		if((holder = this.attackSlots[slot]) != actor) {
			this.releaseSlots(actor);
			if(holder != null) {
				if(this.slotDistance(holder, slot) < this.slotDistance(actor, slot)) {
					return 0;
				}

				this.attackSlots[slot] = actor;
			}
		}

		this.attackSlots[slot] = actor;
		return slot;
	}

	private void releaseSlots(Actor actor) {
		for(int i = 1; i <= 9; i++) {
			if(this.attackSlots[i] == actor) {
				this.attackSlots[i] = null;
			}
		}
	}

	private int chooseDirection(Actor actor) {
		// Tries the side slot on the actor's own side first. claimSlot returns 0 only when someone
		// else holds it, so the holder below is never null.
		boolean leftOfPlayer = actor.posX < this.player.posX;
		int slot = this.claimSlot(actor, leftOfPlayer ? 4 : 6);
		if(0 < slot) {
			return slot;
		}

		// Above or below is judged against the actor holding the contested side slot.
		boolean above = actor.posY < this.attackSlots[leftOfPlayer ? 4 : 6].posY;
		// If the opposite side is also taken, the actor takes the diagonal on its own side: 7 or 1
		// when left of the player, 9 or 3 when right. Otherwise it circles to the far side's
		// diagonal, and that claim may also return 0.
		if(this.attackSlots[leftOfPlayer ? 6 : 4] != null) {
			return this.claimSlot(actor, leftOfPlayer ? (above ? 7 : 1) : (above ? 9 : 3));
		}

		return this.claimSlot(actor, leftOfPlayer ? (above ? 9 : 3) : (above ? 7 : 1));
	}

	private boolean isEnemyType(EnemyType type) {
		if(!this.isMiscType(type) && !this.isProjectileType(type)) {
			return true;
		}
		return false;
	}

	private void removeActor(Actor actor) {
		// Removing the HUD target picks a new one. Removing an enemy type frees its slots, counts
		// a kill for the k command, adds its points and starts a score popup.
		this.enemies.removeElement(actor);
		if(this.targetEnemy == actor) {
			this.targetEnemy = null;
			this.targetEnemy = this.findFocusActor();
		}

		if(this.boss == actor) {
			this.boss = null;
		}

		if(this.isEnemyType(actor.spec)) {
			this.releaseSlots(actor);
			this.killCount++;
			this.score += actor.spec.points;
			this.scorePopups.addElement(new int[]{actor.getX(), actor.getY() + this.mapOffsetY - actor.spec.spriteHeight - actor.getHeight(), actor.spec.points});
		}
	}

	private void removeProjectile(Actor shot) {
		this.projectiles.removeElement(shot);
	}

	private void updateGame() {
		// The right soft key pauses before anything else runs this tick.
		if(this.isSoftKeyPressed(false)) {
			this.openMenu(this.pauseMenu);
			return;
		}

		// Runs script commands until one has to wait or the script is empty.
		while(this.processScript()) {
		}

		this.updateWorld();
		// comboTimer grows by 2 per tick. That is why the key handlers' limit of 4 means about two
		// ticks and the special's 10 means five.
		this.comboTimer += 2;
		if(0 < this.goBlink) {
			this.goBlink--;
		}

		this.bobTick = (this.bobTick + 1) % EnemyType.SINE_OFFSETS.length;
		this.tickMessage();
	}

	private void updateWorld() {
		this.processKeys();
		this.advanceAnim(this.player);
		int playerX = this.player.getX();
		// The camera eases toward the player in two passes. With the player at 300 and cameraX 0,
		// the first step adds 204 / 5 = 40, and the second adds (220 - 40) / 5 = 36, giving 76.
		this.cameraX += (playerX + 80 - 176 - this.cameraX) / 5;
		this.cameraX += (playerX - 80 - this.cameraX) / 5;
		// clamp swaps reversed limits, so a level narrower than the screen still yields a range,
		// and the final check keeps cameraX from going below 0.
		this.cameraX = clamp(this.cameraX, 0, this.levelWidth - 176);
		this.cameraX = clamp(this.cameraX, this.leftBound, this.rightBound - 176);
		if(this.cameraX < 0) {
			this.cameraX = 0;
		}

		// Walking backwards means an actor removing itself does not shift the ones still to visit.
		// Actors spawned during the pass are appended past the start and wait until next tick.
		for(int i = this.enemies.size() - 1; 0 <= i; i--) {
			Actor enemy = this.getActor(i);
			// The boss and every octopus go through updateSpecial, and all other enemies go
			// through updateActor.
			if(this.boss != enemy && enemy.spec != this.octopus) {
				this.updateActor(enemy);
			} else {
				this.updateSpecial(enemy);
			}

			this.advanceAnim(enemy);
		}

		for(int i = this.pickups.size() - 1; 0 <= i; i--) {
			Actor item = (Actor)this.pickups.elementAt(i);
			this.updateMiscActor(item);
			this.advanceAnim(item);
		}

		for(int i = 0; i < this.projectiles.size(); i++) {
			Actor shot = (Actor)this.projectiles.elementAt(i);
			// Only projectile types move here. A shot of another type would only animate and bob.
			if(this.isProjectileType(shot.spec)) {
				this.updatePlayerShot(shot);
			}

			if(shot.spec.hovering) {
				this.updateBob(shot);
			}

			this.advanceAnim(shot);
		}
	}

	private void tickMessage() {
		if(this.messageTimer == 0) {
			return;
		}

		// When message 14 (set by the script's # command) expires during play or the grace after
		// a continue, the next level starts.
		if(++this.messageTimer >= 15) {
			this.messageTimer = 0;
			if(this.screenState == -1 || this.screenState == -10) {
				switch(this.messageIndex) {
				case 14:
					this.startLevel(nextLevelId(this.level), this.score, this.difficulty);
					break;
				default:
					break;
				}
			}
		}
	}

	public final void startThread() {
		new Thread(this).start();
	}

	public final void run() {
		// Resources load on this thread, so the loading text shows until initResources finishes.
		if(!this.initialized && !this.initResources()) {
			return;
		}

		this.running = true;

		while(this.running) {
			long frameStart = System.currentTimeMillis();
			this.tickFrame();
			this.repaint();
			this.serviceRepaints();
			long delay;
			// Aims for one frame every 66 ms. A slow frame still sleeps at least 1 ms, and an
			// interrupt ends the loop and stops the game.
			if((delay = 66L - (System.currentTimeMillis() - frameStart)) < 1L) {
				delay = 1L;
			}

			try {
				Thread.sleep(delay);
				continue;
			} catch (InterruptedException e) {
			}
			break;
		}

		this.stop();
	}

	public final void stop() {
		this.running = false;
		MusicPlayer.getInstance().stopPlayback();
	}

	public final void showNotify() {
		this.hidden = false;
	}

	public final void hideNotify() {
		// Hiding the screen during play opens the pause menu and stops the music.
		this.hidden = true;
		if(this.screenState == -1) {
			this.openMenu(this.pauseMenu);
		}

		MusicPlayer.getInstance().stopPlayback();
	}

	private void tickFrame() {
		for(int i = 0; i < 10; i++) {
			// A key with bit 0 set gains 4 for this frame's threshold checks. The pass below then
			// cuts values above 3 down to bit 1, so the extra 4 and bit 0 last exactly one frame:
			// 3 becomes 7, then 2, and 1 becomes 5, then 0.
			super.keyStates[i] += (super.keyStates[i] & 1) << 2;
		}

		if(this.screenState == -1) {
			this.updateGame();
		} else if(-2 != this.screenState && -6 != this.screenState) {
			if(-7 == this.screenState) {
				this.updateTextScroll();
			} else if(-4 == this.screenState) {
				this.updateHeroSelect();
			} else if(this.screenState == -9) {
				this.updateContinuePrompt();
			} else if(this.screenState == -10) {
				this.updateContinueGrace();
			} else if(this.screenState == -11) {
				this.updateGameOver();
			} else if(this.screenState == -12) {
				this.updateStoryScroll();
			} else if(this.screenState == -13) {
				this.updateHighScores();
			} else if(this.screenState == -14) {
				this.updateVictory();
			} else if(-3 == this.screenState) {
				this.updateSplash();
			}
		} else {
			this.updateMenu();
		}

		for(int i = 0; i < 10; i++) {
			if(super.keyStates[i] > 3) {
				super.keyStates[i] &= 2;
			} else {
				super.keyStates[i] &= 3;
			}
		}

		// The game plays track 1, victory plays track 2 and other screens play track 0. The
		// splash, a hidden screen or sound off stop playback. The call is repeated every frame.
		if(this.soundOn && this.screenState != -3 && !this.hidden) {
			if(this.screenState == -1) {
				MusicPlayer.getInstance().playTrack(1);
				return;
			}

			if(this.screenState == -14) {
				MusicPlayer.getInstance().playTrack(2);
				return;
			}

			MusicPlayer.getInstance().playTrack(0);
			return;
		}

		MusicPlayer.getInstance().stopPlayback();
	}

	private void updateSplash() {
		// handleKeyPressed sets splashStart to 0 on the splash, so any key skips the current image.
		if(this.splashStart == -1L) {
			this.splashStart = System.currentTimeMillis();
		}

		if(System.currentTimeMillis() - this.splashStart > 3000L) {
			this.splashStart = System.currentTimeMillis();
			this.splashIndex++;
			// Every splash after the first is drawn on a 0 background instead of the initial one.
			this.splashBackground = 0;
			this.splashImage = this.loadImage("splash" + this.splashIndex);
			// The first index without an image ends the splash sequence. The index is stepped back
			// so splashImage keeps its last image.
			if(this.splashImage == null) {
				this.splashIndex--;
				this.openMenu(this.mainMenu);
			}
		}
	}

	private void updateHighScores() {
		if(super.keyStates[4] > super.pressThreshold || this.isSoftKeyPressed(true) || this.isSoftKeyPressed(false)) {
			this.openMenu(this.mainMenu);
		}
	}

	private void updateContinueGrace() {
		this.updateGame();
		// The grace period after a continue lasts 3 seconds. During it damagePlayer ignores hits
		// and drawActor blinks the player.
		if(System.currentTimeMillis() - this.continueTime > 3000L) {
			this.screenState = -1;
		}
	}

	private void updateMenu() {
		int length = this.currentMenu.length;
		if(super.keyStates[0] > super.pressThreshold) {
			// Selection wraps around: up from index 0 of a 4-item menu goes to 3, and down from 3
			// goes to 0.
			this.menuIndex = (this.menuIndex + length - 1) % length;
		}

		if(super.keyStates[1] > super.pressThreshold) {
			this.menuIndex = (this.menuIndex + 1) % length;
		}

		if(super.keyStates[4] > super.pressThreshold || this.isSoftKeyPressed(true)) {
			this.menuAction(this.currentMenu[this.menuIndex]);
		}

		if(this.isSoftKeyPressed(false)) {
			// The right soft key runs the right entry of the soft key pair as an action. That is
			// exit on the main menu and back or resume elsewhere.
			this.menuAction(this.softKeysFor(this.currentMenu)[1]);
		}
	}

	private boolean isSoftKeyPressed(boolean left) {
		// Key state 5 is the left soft key and 6 the right one. The first test passes only when
		// left is true.
		if(super.keyStates[5] > super.pressThreshold && left ^ false) {
			return true;
		}

		if(super.keyStates[6] > super.pressThreshold && !left) {
			return true;
		}

		return false;
	}

	private void menuAction(int action) {
		// Codes match the text indices in the menu arrays.
		switch(action) {
		case 1:
			MusicPlayer.getInstance().stopPlayback();
			Main.getInstance().destroyApp(false);
			return;
		case 2:
			// Back resumes play from the pause menu and returns to the main menu from any other
			// menu.
			if(-6 == this.screenState) {
				this.setScreenState(-1);
				return;
			}

			this.openMenu(this.mainMenu);
			return;
		case 3:
			// Start offers a continue menu when a saved game exists, and otherwise goes straight
			// to difficulty selection.
			if(this.savedGame != null) {
				this.openMenu(this.continueMenu);
				return;
			}

			this.openMenu(this.difficultyMenu);
			return;
		case 4:
			this.openMenu(this.optionsMenu);
			return;
		case 5:
			// Item 5 is shown while sound is on, so choosing it turns sound off and relabels the
			// item to 6, and item 6 does the reverse.
			this.setSound(false);
			this.optionsMenu[0] = 6;
			this.pauseMenu[0] = 6;
			return;
		case 6:
			this.setSound(true);
			this.optionsMenu[0] = 5;
			this.pauseMenu[0] = 5;
			return;
		case 7:
			this.showText(22);
			return;
		case 8:
			this.showText(13);
			return;
		case 9:
			this.openMenu(this.mainMenu);
			return;
		case 10:
			this.setDifficulty(1);
			this.openCharacterSelect();
			return;
		case 11:
			this.setDifficulty(2);
			this.openCharacterSelect();
			return;
		case 12:
			this.setDifficulty(3);
			this.openCharacterSelect();
			return;
		case 30:
			this.showHighScores();
			return;
		case 34: {
			// setDifficulty runs before startLevel because startLevel only records the number. The
			// types must be set up again for the saved difficulty.
			String hero = (String)this.savedGame[0];
			this.player.spec = this.heroByName(hero);
			int savedLevel = ((Integer)this.savedGame[1]).intValue();
			int savedScore = ((Integer)this.savedGame[2]).intValue();
			int savedDifficulty = ((Integer)this.savedGame[3]).intValue();
			this.setDifficulty(savedDifficulty);
			this.startLevel(savedLevel, savedScore, savedDifficulty);
			return;
		}
		case 35:
			this.openMenu(this.difficultyMenu);
			break;
		default:
			break;
		}
	}

	private void setSound(boolean on) {
		this.soundOn = on;
		// Stores "true" or "false", which loadSoundSetting reads back.
		this.saveText("TW_SOUND", "" + on);
	}

	private void updateStoryScroll() {
		if(super.keyStates[0] > super.pressThreshold) {
			this.scrollLine = clamp(this.scrollLine - 1, 0, this.maxScrollLine);
		}

		if(super.keyStates[1] > super.pressThreshold) {
			// Scrolling down stops nine lines before the end, the same page size updateTextScroll
			// computes for a 14-pixel font.
			this.scrollLine = clamp(this.scrollLine + 1, 0, this.maxScrollLine - 9);
		}

		if(super.keyStates[4] > super.pressThreshold || this.isSoftKeyPressed(true) || this.isSoftKeyPressed(false)) {
			// A level of -1 is set only after the last level's story, so leaving that story leads
			// to the victory screen.
			if(this.level == -1) {
				this.showVictory();
				return;
			}

			this.setScreenState(-1);
		}
	}

	private void updateTextScroll() {
		if(super.keyStates[0] > super.pressThreshold) {
			this.scrollLine = clamp(this.scrollLine - 1, 0, this.maxScrollLine);
		}

		if(super.keyStates[1] > super.pressThreshold) {
			// The page is the number of lines that fit the box. With box height 156 and a 14-pixel
			// font that is 156 / 17 = 9, so the last start line is maxScrollLine - 9.
			this.scrollLine = clamp(this.scrollLine + 1, 0, this.maxScrollLine - this.textBoxHeight / (this.fontHeight + 3));
		}

		if(super.keyStates[4] > super.pressThreshold || this.isSoftKeyPressed(true) || this.isSoftKeyPressed(false)) {
			// Returns to the menu the text was opened from, and openMenu resets its selection to
			// the first item.
			this.openMenu(this.currentMenu);
		}
	}

	private void updateHeroSelect() {
		if(this.player.state == 1) {
			int step = this.player.facingLeft ? -1 : 1;
			// Half the slide distance in steps of 40. A 32-pixel sprite gives 32 * 2 * 10 / 40 =
			// 16, so a change takes about 33 ticks.
			int halfSteps = this.tileType.spriteWidth * 2 * 10 / 40;
			this.player.move(step * 40, 0);
			this.selectStep++;
			// Past halfway the hero is swapped and moved to the opposite side of the centre. The
			// counter restarts at -halfSteps, so the new hero slides in and stops when it reaches
			// 0.
			if(halfSteps < this.selectStep) {
				this.menuIndex = (this.menuIndex + this.heroes.size() + step) % this.heroes.size();
				this.player.spec = (EnemyType)this.heroes.elementAt(this.menuIndex);
				int left = this.mapOffsetX;
				this.player.setX(left + this.tileType.spriteWidth * 4 - step * this.tileType.spriteWidth * 2);
				this.selectStep = -halfSteps;
			} else if(0 == this.selectStep) {
				this.player.setState(0);
			}
		} else if(0 == this.player.state) {
			if(super.keyStates[2] > super.repeatThreshold) {
				this.player.facingLeft = true;
				this.player.setState(1);
			} else if(super.keyStates[3] > super.repeatThreshold) {
				this.player.facingLeft = false;
				this.player.setState(1);
			} else if(super.keyStates[4] <= super.pressThreshold && !this.isSoftKeyPressed(true)) {
				if(this.isSoftKeyPressed(false)) {
					this.openMenu(this.mainMenu);
				}
			} else {
				this.startLevel(11, 0, this.difficulty);
			}
		}

		this.advanceAnim(this.player);
	}

	private void updateContinuePrompt() {
		this.tickMessage();
		// The left soft key buys a continue: full health, the continue cost taken off the score,
		// and a grace period. The right soft key ends the game.
		if(super.keyStates[5] > super.pressThreshold) {
			this.player.health = this.player.spec.maxHealth;
			this.player.setState(0);
			this.screenState = -10;
			this.score -= this.continueCost;
			this.continueTime = System.currentTimeMillis();
			return;
		}

		if(super.keyStates[6] > super.pressThreshold) {
			this.gameOver();
		}
	}

	private void gameOver() {
		// Game over deletes the saved game, so Continue disappears from the start menu.
		this.savedGame = null;
		this.saveGame(this.savedGame);
		this.gameOverTime = System.currentTimeMillis();
		this.setScreenState(-11);
	}

	private void updateGameOver() {
		// After 2 seconds the score is submitted, and submitScore moves on to the high score
		// screen.
		if(System.currentTimeMillis() - this.gameOverTime > 2000L) {
			this.submitScore(this.heroName(this.player.spec), new Integer(this.score));
		}
	}

	private void showVictory() {
		this.victoryText = this.buildVictoryText(this.unlockedHero);
		this.screenState = -14;
	}

	private void updateVictory() {
		if(super.keyStates[4] > super.pressThreshold || this.isSoftKeyPressed(true) || this.isSoftKeyPressed(false)) {
			this.submitScore(this.heroName(this.player.spec), new Integer(this.score));
		}
	}

	private void showHighScores() {
		this.loadTileset(this.menuMap, "castle");
		this.setScreenState(-13);
	}

	private void submitScore(String name, Integer newScore) {
		// Scores are kept per hero name. An existing entry is raised only by a higher score, and a
		// new name adds an entry before sorting and saving.
		int i;
		for(i = 0; i < this.highScores.size() && !((String)((Object[])this.highScores.elementAt(i))[0]).equals(name); i++) {
		}

		if(i < this.highScores.size()) {
			Object[] entry = (Object[])this.highScores.elementAt(i);
			Integer best = (Integer)entry[1];
			if(newScore.intValue() > best.intValue()) {
				entry[1] = newScore;
			}
		} else {
			Object[] entry = new Object[]{name, newScore};
			this.highScores.addElement(entry);
		}

		this.sortHighScores();
		this.saveHighScores();
		this.loadTileset(this.menuMap, "castle");
		this.setScreenState(-13);
	}

	private void sortHighScores() {
		// Insertion sort into a new vector, highest first. A new entry goes after existing equal
		// scores, so [500, 800, 800] becomes [800, 800, 500] with the 800s in their old order.
		Vector sorted = new Vector();

		for(int i = 0; i < this.highScores.size(); i++) {
			Object[] entry = (Object[])this.highScores.elementAt(i);
			Integer entryScore = (Integer)entry[1];

			int j;
			for(j = 0; j < sorted.size(); j++) {
				Integer otherScore = (Integer)((Object[])sorted.elementAt(j))[1];
				if(entryScore.intValue() > otherScore.intValue()) {
					break;
				}
			}

			if(j < sorted.size()) {
				sorted.insertElementAt(entry, j);
			} else {
				sorted.addElement(entry);
			}
		}

		this.highScores = sorted;
	}

	private void saveHighScores() {
		// The record holds an int count followed by a UTF name and an int score for each entry.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();

		try {
			DataOutputStream stream = new DataOutputStream(bytes);
			int size = this.highScores.size();
			stream.writeInt(size);

			for(int i = 0; i < size; i++) {
				Object[] entry = (Object[])this.highScores.elementAt(i);
				stream.writeUTF((String)entry[0]);
				stream.writeInt(((Integer)entry[1]).intValue());
			}

			stream.close();
		} catch (IOException e) {
		}

		this.saveBytes("TW_HS", bytes.toByteArray());
	}

	private void loadHighScores() {
		byte[] data;
		// A truncated record keeps the entries read before the IOException.
		if((data = this.loadBytes("TW_HS")) != null) {
			ByteArrayInputStream bytes = new ByteArrayInputStream(data);
			DataInputStream stream = new DataInputStream(bytes);

			try {
				int count = stream.readInt();

				for(int i = 0; i < count; i++) {
					String name = stream.readUTF();
					Integer entryScore = new Integer(stream.readInt());
					Object[] entry = new Object[]{name, entryScore};
					this.highScores.addElement(entry);
				}
			} catch (IOException e) {
			}
		}
	}

	public final void paint(Graphics g) {
		this.render(g);
	}

	private void render(Graphics g) {
		// Stores the Graphics in the base class, where every draw helper reads it.
		super.graphics = g;
		if(!this.initialized) {
			this.drawRect(0, 0, 176, 220, 16777215, true);
			g.setColor(0);
			g.setFont(GameBase.font);
			g.drawString("l o a d i n g . . .", 88, 88 - this.fontHeight, 17);
			return;
		}

		// Each frame starts from a full-screen fill, and then only the current state's view is
		// drawn.
		this.drawRect(0, 0, 176, 220, 0, true);
		if(-1 == this.screenState) {
			this.drawGame();
			return;
		}

		if(-2 != this.screenState && -6 != this.screenState) {
			if(-7 == this.screenState) {
				this.drawTextWithScroll(super.texts[this.textIndex]);
				return;
			}

			if(-4 == this.screenState) {
				this.drawCharacterSelect();
				return;
			}

			if(this.screenState == -9) {
				this.drawMessageScreen();
				return;
			}

			if(this.screenState == -10) {
				this.drawGame();
				return;
			}

			if(this.screenState == -11) {
				this.drawGameOver();
				return;
			}

			if(this.screenState == -12) {
				this.drawStory();
				return;
			}

			if(this.screenState == -13) {
				this.drawHighScores();
				return;
			}

			if(this.screenState == -14) {
				this.drawVictory();
				return;
			}

			if(-3 == this.screenState) {
				this.drawSplash();
			}
			return;
		}

		this.drawMenu(this.currentMenu, this.menuIndex);
	}

	private void drawGame() {
		// Foreground tiles are drawn after the actors so they cover them, then the HUD goes on
		// top.
		this.drawTiles(this.cameraX, false, 0);
		this.drawActors();
		this.drawTiles(this.cameraX, true, 0);
		this.drawHud();
		// The G command's 12 frames give three two-frame flashes. The first update lowers the
		// value to 11, and values with remainder 2 or 3 modulo 4 are shown.
		if(2 <= this.goBlink % 4) {
			super.graphics.drawImage(this.goImage, 176 - this.goImage.getWidth() - 10, 41, 20);
		}

		if(this.messageTimer > 0) {
			super.graphics.setColor(16777215);
			super.graphics.drawString(super.texts[this.messageIndex], 88, 110, 17);
		}

		this.pointerSprite.setFrame(0);
		this.pointerSprite.setRefPixelPosition(156, 210);
		this.pointerSprite.setTransform(0);
		this.pointerSprite.paint(super.graphics);
	}

	private void drawGameOver() {
		this.drawGame();
		this.drawTextPanel(this.gameOverText);
		this.drawSoftKeys(this.backSoftKeys);
	}

	private void drawVictory() {
		this.drawGame();
		this.drawTextPanel(this.victoryText);
		if(this.unlockedHero != null) {
			super.graphics.setClip(0, 0, 176, 220);
			Sprite sprite = this.getSprite(this.unlockedHero);
			sprite.setFrame(0);
			sprite.setTransform(0);
			// The unlocked hero is drawn in the panel below its fourth text row, where
			// buildVictoryText leaves three empty lines.
			sprite.setRefPixelPosition((176 - this.unlockedHero.spriteWidth) / 2, (220 - this.victoryText.length * this.menuItemHeight) / 2 + 4 * this.menuItemHeight + 15);
			sprite.paint(super.graphics);
		}

		this.drawSoftKeys(this.backSoftKeys);
	}

	private String[] buildVictoryText(EnemyType unlocked) {
		if(unlocked == null) {
			return new String[]{super.texts[36], super.texts[24] + ' ' + Integer.toString(this.score)};
		}

		return new String[]{super.texts[36], super.texts[24] + ' ' + Integer.toString(this.score), super.texts[37], this.heroName(unlocked), "", "", ""};
	}

	private void drawHighScores() {
		int count;
		// Only the three best entries are shown, under a heading row.
		if((count = this.highScores.size()) > 3) {
			count = 3;
		}

		int rows = count + 1;
		this.drawMenuBackground(rows);
		super.graphics.setFont(GameBase.font);
		this.setMenuItemClip(rows, 0);
		this.drawMenuItem(super.texts[30], false);

		for(int i = 0; i < count; i++) {
			this.setMenuItemClip(rows, i + 1);
			Object[] entry = (Object[])this.highScores.elementAt(i);
			this.drawMenuItem(entry[0] + ": " + entry[1], false);
		}

		this.drawSoftKeys(this.backSoftKeys);
	}

	private void drawMessageScreen() {
		this.drawGame();
		this.drawTextPanel(this.continueText);
		this.drawSoftKeys(this.continueSoftKeys);
	}

	private void drawTextPanel(String[] lines) {
		// The panel is sized for every line, and each line gets the clip of its own menu row.
		this.drawPanel(lines.length);

		for(int i = 0; i < lines.length; i++) {
			this.setMenuItemClip(lines.length, i);
			this.drawMenuItem(lines[i], false);
		}
	}

	private void drawActors() {
		// The draw list is rebuilt every frame as the player followed by enemies, pickups and
		// projectiles, then reordered.
		this.drawList.removeAllElements();
		this.drawList.addElement(this.player);
		int enemyCount = this.enemies.size();
		for(int i = 0; i < enemyCount; i++) {
			this.drawList.addElement(this.enemies.elementAt(i));
		}

		int pickupCount = this.pickups.size();
		for(int i = 0; i < pickupCount; i++) {
			this.drawList.addElement(this.pickups.elementAt(i));
		}

		int projectileCount = this.projectiles.size();
		for(int i = 0; i < projectileCount; i++) {
			this.drawList.addElement(this.projectiles.elementAt(i));
		}

		// limited gnome sort into drawing order
		int i = 0;
		int steps = 0;
		// Moves forward while neighbours are in order and steps back after each swap. The 100-step
		// cap bounds the work, leaving any remaining disorder for that frame.
		while(i < this.drawList.size() - 1 && steps++ <= 100) {
			if(((Actor)this.drawList.elementAt(i + 1)).isInFrontOf((Actor)this.drawList.elementAt(i))) {
				i++;
				continue;
			}

			Object swap = this.drawList.elementAt(i);
			this.drawList.setElementAt(this.drawList.elementAt(i + 1), i);
			this.drawList.setElementAt(swap, i + 1);
			i += i > 0 ? -1 : 1;
		}

		for(int k = 0; k < this.drawList.size(); k++) {
			Actor actor = (Actor)this.drawList.elementAt(k);
			// The frame character's digit, found by subtracting the code of '0', indexes
			// frameIndexMap. Its value packs the sheet row times 100 plus the column, so 203 means
			// row 2, column 3.
			int frame = actor.spec.frameIndexMap[currentFrameChar(actor) - 48];
			this.drawActor(actor, this.cameraX, frame / 100, frame % 100);
		}
	}

	private static int clamp(int value, int min, int max) {
		// Swaps reversed limits, so clamp(5, 10, 0) gives 5 and clamp(20, 10, 0) gives 10.
		if(min > max) {
			int swap = min;
			min = max;
			max = swap;
		}

		if(value < min) {
			return min;
		}

		if(value > max) {
			return max;
		}

		return value;
	}

	private void drawSplash() {
		this.drawRect(0, 0, 176, 220, this.splashBackground, true);
		super.graphics.drawImage(this.splashImage, 88, 110, 3);
		// The prompt's gray rises by 20 a frame up to 255, then falls to 0 and rises again.
		this.pressKeyGray += this.pressKeyStep;
		if(this.pressKeyGray > 255) {
			this.pressKeyGray = 255;
			this.pressKeyStep *= -1;
		} else if(this.pressKeyGray < 0) {
			this.pressKeyGray = 0;
			this.pressKeyStep *= -1;
		}

		super.graphics.setColor(this.pressKeyGray, this.pressKeyGray, this.pressKeyGray);
		super.graphics.setFont(GameBase.font);
		int y = 220 - GameBase.font.getHeight() - 2;
		super.graphics.drawString(super.texts[38], 88, y, 17);
	}

	private void drawMenu(int[] items, int selected) {
		this.drawMenuBackground(items.length);
		super.graphics.setFont(GameBase.font);

		for(int i = 0; i < items.length; i++) {
			this.setMenuItemClip(items.length, i);
			this.drawMenuItem(super.texts[items[i]], i == selected);
		}

		this.drawSoftKeys(this.softKeysFor(items));
	}

	private int[] softKeysFor(int[] menu) {
		// The main menu pairs with exit on the right soft key, and every other menu with back.
		if(this.mainMenu == menu) {
			return this.mainMenuSoftKeys;
		}

		return this.subMenuSoftKeys;
	}

	private void drawMenuBackground(int rows) {
		if(-6 != this.screenState) {
			// The menu background scrolls one pixel per frame and reverses at either end of the
			// menu map. The pause menu does not draw it.
			this.menuScrollX += this.menuScrollStep;
			if(this.menuScrollX >= this.menuMap[0].length * this.tileType.spriteWidth - 176 || this.menuScrollX <= 0) {
				this.menuScrollStep = -this.menuScrollStep;
			}

			this.drawTiles(this.menuScrollX, false, 0);
		}

		super.graphics.setClip(0, 0, 176, 220);
		if(this.tornWorldImage == null) {
			this.tornWorldImage = this.loadImage("torn_world");
		}

		super.graphics.drawImage(this.tornWorldImage, (176 - this.tornWorldImage.getWidth()) / 2, 20, 20);
		this.drawFlares();
		this.drawPanel(rows);
		this.drawCorners();
	}

	private void drawPanel(int rows) {
		// The panel frames all rows, using the clip of row 0 plus a 4-pixel margin on each side.
		this.setMenuItemClip(rows, 0);
		int x = super.graphics.getClipX() - 4;
		int y = super.graphics.getClipY() - 4;
		int width = super.graphics.getClipWidth() + 8;
		int height = rows * this.menuItemHeight + 8;
		this.drawRect(x, y, width, height, 0, true);
		this.drawRect(x, y, width, height, 11583870, false);
		this.drawRect(x + 2, y + 2, width - 4, height - 4, 3357469, false);
	}

	private void drawFlares() {
		// A new flare appears on about one frame in three while fewer than five exist. Each lives
		// seven frames, showing flare1 for ages 0 to 3 and flare2 after that.
		if(this.flares.size() < 5 && getRandomInt(3) == 0) {
			int[] flare = new int[]{getRandomInt(176), 15 + getRandomInt(65), 0};
			this.flares.addElement(flare);
		}

		for(int i = 0; i < this.flares.size(); i++) {
			int[] flare = (int[])this.flares.elementAt(i);
			int x = flare[0];
			int y = flare[1];
			Image image = flare[2] > 3 ? this.flare2Image : this.flare1Image;
			super.graphics.drawImage(image, x, y, 3);
			if(++flare[2] > 6) {
				this.flares.removeElementAt(i);
				i--;
			}
		}
	}

	private void createCornerSprites() {
		this.cornerSprites = new Sprite[4];

		for(int i = 0; i < this.cornerSprites.length; i++) {
			this.cornerSprites[i] = new Sprite(this.cornerImage);
		}

		// Sprite transforms turn around the reference pixel, which stays at the image's top-left
		// corner. With no transform, mirror, 180-degree rotation and mirrored 180-degree rotation,
		// each copy extends inward from its corner, and the bottom pair sits on the soft key bar.
		this.cornerSprites[0].setRefPixelPosition(0, 0);
		this.cornerSprites[0].setTransform(0);
		this.cornerSprites[1].setRefPixelPosition(176, 0);
		this.cornerSprites[1].setTransform(2);
		this.cornerSprites[2].setRefPixelPosition(176, 220 - this.softKeyBarHeight);
		this.cornerSprites[2].setTransform(3);
		this.cornerSprites[3].setRefPixelPosition(0, 220 - this.softKeyBarHeight);
		this.cornerSprites[3].setTransform(1);
	}

	private void drawCorners() {
		super.graphics.setClip(0, 0, 176, 220);
		if(this.cornerSprites == null) {
			this.createCornerSprites();
		}

		for(int i = 0; i < this.cornerSprites.length; i++) {
			this.cornerSprites[i].paint(super.graphics);
		}
	}

	private void drawSoftKeys(int[] keys) {
		// The labels are anchored bottom-left and bottom-right on the screen's bottom edge, over a
		// cleared bar.
		this.drawRect(0, 220 - this.softKeyBarHeight, 176, this.softKeyBarHeight, 0, true);
		super.graphics.setColor(11583870);
		int left = keys[0];
		int right = keys[1];
		if(left >= 0) {
			super.graphics.drawString(super.texts[left], 0, 220, 36);
		}

		if(right >= 0) {
			super.graphics.drawString(super.texts[right], 176, 220, 40);
		}
	}

	private void setMenuItemClip(int rows, int row) {
		// Rows are centered as a block, then shifted down 15 pixels. Four 14-pixel rows start at
		// (220 - 56) / 2 + 15 = 97.
		super.graphics.setClip((176 - this.menuWidth) / 2, (220 - rows * this.menuItemHeight) / 2 + row * this.menuItemHeight + 15, this.menuWidth, this.menuItemHeight);
	}

	private void drawMenuItem(String text, boolean selected) {
		// The text is centered in the current clip, and the selected item gets its own color.
		int y = super.graphics.getClipY() + (this.menuItemHeight - super.graphics.getFont().getHeight()) / 2;
		int x = super.graphics.getClipX() + super.graphics.getClipWidth() / 2;
		super.graphics.setColor(selected ? 16711680 : 11583870);
		super.graphics.drawString(text, x, y, 17);
	}

	private void drawTextWithScroll(String text) {
		super.graphics.setColor(11583870);
		this.applyFont(GameBase.font);
		// The text box is centered vertically. Up and down pointers appear above and below it when
		// more lines lie in either direction, and a negative result from drawTextBox means more
		// below.
		int top = (220 - this.textBoxHeight) / 2;
		int remaining = this.drawTextBox(text, 22, top, 132, this.textBoxHeight, this.scrollLine, false, 20);
		super.graphics.setClip(0, 0, 176, 220);
		int upY = top - 7;
		this.drawSoftKeys(this.backSoftKeys);
		int downY = top + this.textBoxHeight + 5;
		if(0 < this.scrollLine) {
			this.drawPointer(88, upY, 8);
		}

		if(remaining < 0) {
			this.drawPointer(88, downY, 2);
		}

		this.drawCorners();
	}

	private void drawStory() {
		this.drawTextWithScroll(this.story[this.storyIndex]);
	}

	private void drawPointer(int x, int y, int dir) {
		// The pointer image is used unrotated for direction 2 and rotated for 8, 4 and 6. The
		// reference pixel at (7, 5) is the point placed at (x, y).
		int transform = 0;
		Sprite pointer = this.pointerSprite;
		if(8 == dir) {
			transform = 3;
		} else if(4 == dir) {
			transform = 5;
		} else if(6 == dir) {
			transform = 6;
		}

		pointer.defineReferencePixel(7, 5);
		super.graphics.setClip(0, 0, 176, 220);
		pointer.setTransform(transform);
		pointer.setRefPixelPosition(x, y);
		pointer.paint(super.graphics);
	}

	private boolean tryMove(Actor actor, int dx, int dy) {
		// Moves, then undoes the move when the new spot is not allowed, and reports whether it
		// stuck.
		actor.move(dx, dy);
		if(this.canOccupy(actor)) {
			return true;
		}

		actor.move(-dx, -dy);
		return false;
	}

	private boolean setStateTowards(Actor actor, int dir) {
		// Sets the walking state even when the step fails. Vertical steps are one hitHeight,
		// horizontal steps are one hitWidth, and only horizontal steps change facing.
		actor.state = 1;
		switch(dir) {
		case 2:
		case 8:
			return this.tryMove(actor, 0, (8 == dir ? -1 : 1) * actor.spec.hitHeight);
		case 4:
		case 6:
			actor.facingLeft = 4 == dir;
			return this.tryMove(actor, (actor.facingLeft ? -1 : 1) * actor.spec.hitWidth, 0);
		default:
			return false;
		}
	}

	private void moveTowardPoint(Actor actor, int x, int y) {
		EnemyType spec = actor.spec;
		// Each axis moves at most one hit size per call and is tried separately, so an actor
		// blocked on one axis can still slide along the other. A gap of 37 with hitWidth 12 moves
		// 12.
		int dx = clamp(x - actor.posX, -spec.hitWidth, spec.hitWidth);
		if(0 != dx) {
			actor.state = 1;
			this.tryMove(actor, dx, 0);
		}

		int dy = clamp(y - actor.posY, -spec.hitHeight, spec.hitHeight);
		if(0 != dy) {
			actor.state = 1;
			this.tryMove(actor, 0, dy);
		}
	}

	private void updateDeathMotion(Actor actor) {
		EnemyType spec = actor.spec;
		// Step tables are cycled by frameTimer modulo their length, and the x step is mirrored by
		// facing. updateAttackMotion and updateSpecialMotion do the same with their own tables.
		int stepX = actor.frameTimer % spec.bobX.length;
		int stepY = actor.frameTimer % spec.bobY.length;
		this.tryMove(actor, (actor.facingLeft ? -1 : 1) * spec.bobX[stepX], 0);
		actor.height += spec.bobY[stepY];
	}

	private void updateAttackMotion(Actor actor) {
		// Attack motion works like death motion but uses the patrol tables, and it returns the
		// actor to idle when the animation ends.
		EnemyType spec = actor.spec;
		int stepX = actor.frameTimer % spec.patrolX.length;
		int stepY = actor.frameTimer % spec.patrolY.length;
		this.tryMove(actor, (actor.facingLeft ? -1 : 1) * spec.patrolX[stepX], 0);
		actor.height += spec.patrolY[stepY];
		if(isAnimDone(actor)) {
			actor.setState(0);
		}
	}

	private void updateSpecialMotion(Actor actor) {
		EnemyType spec = actor.spec;
		int stepX = actor.frameTimer % spec.waveX.length;
		int stepY = actor.frameTimer % spec.waveY.length;
		this.tryMove(actor, (actor.facingLeft ? -1 : 1) * spec.waveX[stepX], 0);
		actor.height += spec.waveY[stepY];
	}

	private void updateSpecial(Actor actor) {
		// Demons, dragons, ghosts, mantises and octopuses get their own logic here. Any other boss
		// type is not updated.
		if(actor.spec == this.demon) {
			this.updateDemon(actor);
			return;
		}

		if(actor.spec == this.dragon) {
			this.updateDragon(actor);
			return;
		}

		if(actor.spec == this.ghost) {
			this.updateGhost(actor);
			return;
		}

		if(actor.spec == this.mantis) {
			this.updateMantis(actor);
			return;
		}

		if(actor.spec == this.octopus) {
			this.updateOctopus(actor);
		}
	}

	private static boolean isInside(int x, int y, int left, int top, int width, int height) {
		// Points on the box's edges count as outside.
		if(x > left && x < left + width && y > top && y < top + height) {
			return true;
		}
		return false;
	}

	private void updateGhost(Actor ghostActor) {
		switch(ghostActor.state) {
		case 0:
		case 1: {
			int dir = this.chooseDirection(ghostActor);
			if(ghostActor.spec.patrolLength > ghostActor.distanceTo(this.player.posX, this.player.posY)) {
				if(4 != dir && 6 != dir) {
					if(1 == ghostActor.state) {
						this.stepTowardPlayer(ghostActor, dir);
					}
				} else if(getRandomInt(100) < ghostActor.spec.speed) {
					ghostActor.setState(3);
				} else if(1 == ghostActor.state) {
					this.stepTowardPlayer(ghostActor, dir);
				}
			}

			// Besides the usual approach, a ghost dashes with a chance of speed / 10 percent per
			// tick; speed 30 gives 3 percent. It dashes toward the screen's centre: rightward when
			// on the left half, leftward otherwise.
			if(getRandomInt(100) < ghostActor.spec.speed / 10) {
				ghostActor.dashDirection = ghostActor.getX() - this.cameraX < 88 ? 1 : -1;
				ghostActor.setState(7);
				break;
			}

			int targetY = this.player.posY + this.dirY[dir] * ghostActor.spec.maxX;
			this.moveTowardPoint(ghostActor, this.player.posX + this.dirX[dir] * ghostActor.spec.maxX, targetY);
			break;
		}
		case 7: {
			this.applyMeleeHit(ghostActor);
			// The dash moves ten hitWidths per tick and hits the player on contact. It ends when
			// blocked or when the ghost's center gets within half its width of a screen edge.
			if(this.tryMove(ghostActor, ghostActor.spec.hitWidth * 10 * ghostActor.dashDirection, 0) && ghostActor.getX() - this.cameraX >= ghostActor.spec.spriteWidth / 2
					&& ghostActor.getX() - this.cameraX <= 176 - ghostActor.spec.spriteWidth / 2) {
				break;
			}

			ghostActor.setState(0);
			break;
		}
		default:
			this.updateCommonStates(ghostActor);
			break;
		}

		ghostActor.facingLeft = this.player.posX < ghostActor.posX;
		this.updateBob(ghostActor);
	}

	private void updateOctopus(Actor octopusActor) {
		// The vertical direction (+1 or -1) flips with a 5% chance each tick.
		if(getRandomInt(100) < 5) {
			octopusActor.verticalDirection *= -1;
		}

		// The octopus moves vertically by hitHeight each tick, between screen-bottom positions 220
		// and 220 plus its sprite height.
		octopusActor.posY += octopusActor.spec.hitHeight * octopusActor.verticalDirection;
		if(octopusActor.getY() < 220) {
			octopusActor.setY(220);
			octopusActor.verticalDirection = 1;
		} else if(octopusActor.getY() > 220 + octopusActor.spec.spriteHeight) {
			octopusActor.setY(220 + octopusActor.spec.spriteHeight);
			octopusActor.verticalDirection = -1;
			// On reaching the bottom it resurfaces at a random x within 500 of the player. If that
			// lands off the screen's 0 to 176 range, it uses the player's x, and facing is a coin
			// flip.
			octopusActor.posX = this.player.posX + 500 - getRandomInt(1000);
			if(octopusActor.getX() < 0 || octopusActor.getX() > 176) {
				octopusActor.posX = this.player.posX;
			}

			octopusActor.facingLeft = getRandomInt(2) == 0;
		}

		switch(octopusActor.state) {
		case 0:
		case 1: {
			int top = octopusActor.getY() - octopusActor.spec.spriteHeight;
			// Touching its sprite box hurts an unstaggered player, then pushes them 100 further
			// than the usual damage push.
			if(4 != this.player.state) {
				int left = octopusActor.getX() - octopusActor.spec.spriteWidth / 2;
				if(isInside(this.player.getX(), this.player.getY(), left, top, octopusActor.spec.spriteWidth, octopusActor.spec.spriteHeight)) {
					octopusActor.setState(3);
					this.damagePlayer(octopusActor.spec.period, true, octopusActor);
					this.tryMove(this.player, 100 * (this.player.posX > octopusActor.posX ? 1 : -1), 0);
				}
			}

			// Only the player's attack or special reaches it, within patrolLength horizontally and
			// not above its top. A hit staggers it, pushes it back 50, sends it down and adds
			// special charge.
			if(this.player.state != 3 && this.player.state != 7 || Math.abs(this.player.posX - octopusActor.posX) >= this.player.spec.patrolLength || this.player.getY() < top) {
				break;
			}

			octopusActor.setState(4);
			takeDamage(octopusActor, this.player.spec.period, true);
			octopusActor.posX += 50 * (this.player.posX > octopusActor.posX ? -1 : 1);
			octopusActor.verticalDirection = 1;
			this.addSpecialCharge();
			return;
		}
		case 3:
			if(isAnimDone(octopusActor)) {
				octopusActor.setState(1);
				return;
			}
			break;
		case 4:
			if(isAnimDone(octopusActor)) {
				octopusActor.setState(1);
				return;
			}
			break;
		case 5:
			if(isAnimDone(octopusActor)) {
				this.removeActor(octopusActor);
			}
			break;
		default:
			break;
		}
	}

	private void updateDragon(Actor dragonActor) {
		// The dragon always keeps walking across the screen, whatever its state.
		this.updateWalkAround(dragonActor);
		switch(dragonActor.state) {
		case 0:
		case 1:
			if(dragonActor.facingLeft) {
				// It breathes fire with a speed-percent chance only when the player is more than
				// 88 ahead of it in the direction it faces.
				if(dragonActor.getX() - 88 > this.player.getX() && getRandomInt(100) < dragonActor.spec.speed) {
					dragonActor.setState(3);
					return;
				}
				break;
			}

			if(dragonActor.getX() + 88 < this.player.getX() && getRandomInt(100) < dragonActor.spec.speed) {
				dragonActor.setState(3);
				return;
			}
			break;
		case 3: {
			if(isAnimDone(dragonActor)) {
				dragonActor.setState(1);
			}

			// Each tick of the attack animation adds a boss fireball to enemies, so it flies like
			// an enemy shot.
			Actor flame = this.spawnActor(dragonActor.getX() + dragonActor.spec.spriteWidth / 2 * (dragonActor.facingLeft ? -1 : 1), dragonActor.getY() - 10 - getRandomInt(10), this.bossFireball);
			flame.facingLeft = dragonActor.facingLeft;
			this.enemies.addElement(flame);
			return;
		}
		case 4:
			// After a hit the dragon goes to state 7, the only state in which playerAttack can hit
			// it.
			if(isAnimDone(dragonActor)) {
				dragonActor.setState(7);
				return;
			}
			break;
		case 7:
			return;
		default:
			this.updateCommonStates(dragonActor);
			break;
		}
	}

	private void updateWalkAround(Actor dragonActor) {
		if(dragonActor.facingLeft) {
			// The dragon turns only once it is fully off screen. It reappears at a random depth
			// within 250 of the player and picks its next action.
			if(dragonActor.getX() + dragonActor.spec.spriteWidth / 2 - this.cameraX < 0) {
				dragonActor.facingLeft = false;
				dragonActor.posY = this.player.posY + 250 - getRandomInt(500);
				this.pickNextAction(dragonActor);
				return;
			}

			dragonActor.posX -= dragonActor.spec.hitWidth;
			return;
		}

		if(dragonActor.getX() - dragonActor.spec.spriteWidth / 2 - this.cameraX > 176) {
			dragonActor.facingLeft = true;
			dragonActor.posY = this.player.posY + 250 - getRandomInt(500);
			this.pickNextAction(dragonActor);
			return;
		}

		dragonActor.posX += dragonActor.spec.hitWidth;
	}

	private void pickNextAction(Actor dragonActor) {
		// With 45 percent chance the dragon flies at a random height from 50, in state 7.
		// Otherwise it walks at its type's usual height.
		if(getRandomInt(100) < 45) {
			dragonActor.setState(7);
			dragonActor.height = 50 + getRandomInt(100);
			return;
		}

		dragonActor.setState(1);
		dragonActor.height = dragonActor.spec.limit;
	}

	private void updateDemon(Actor demonActor) {
		switch(demonActor.state) {
		case 0: {
			int dir = this.chooseDirection(demonActor);
			// A demon becomes the target the same way as generic enemies do.
			if(null == this.boss && (4 == dir && this.player.facingLeft || 6 == dir && !this.player.facingLeft)) {
				this.targetEnemy = demonActor;
			}

			if(demonActor.distanceTo(this.player.posX, this.player.posY) < demonActor.spec.patrolLength) {
				// In range on a side slot, a demon passes a speed-percent test, then a second one
				// picks the rock rain over melee. With speed 40 that is 16 percent rock rain and
				// 24 percent attack per tick.
				if(4 != dir && 6 != dir || getRandomInt(100) >= demonActor.spec.speed) {
					break;
				}

				if(getRandomInt(100) < demonActor.spec.speed) {
					demonActor.setState(7);
					break;
				}

				demonActor.setState(3);
				break;
			}

			demonActor.setState(1);
			break;
		}
		case 1: {
			// While walking, a demon first closes vertically. Once within hitHeight or blocked, it
			// closes horizontally until within patrolLength, and it idles when blocked there too.
			if(setStateTowards(demonActor, demonActor.posY > this.player.posY ? 8 : 2) && Math.abs(demonActor.posY - this.player.posY) >= demonActor.spec.hitHeight) {
				break;
			}

			if(demonActor.distanceTo(this.player.posX, this.player.posY) >= demonActor.spec.patrolLength) {
				if(!setStateTowards(demonActor, demonActor.posX > this.player.posX ? 4 : 6)) {
					demonActor.setState(0);
				}
				break;
			}

			demonActor.setState(0);
			break;
		}
		case 3: {
			if(isAnimDone(demonActor)) {
				demonActor.setState(0);
			}

			// Melee damage applies only within maxX. A boss fireball is spawned on every tick of
			// the attack animation.
			if(demonActor.distanceTo(this.player.posX, this.player.posY) < demonActor.spec.maxX) {
				this.applyMeleeHit(demonActor);
			}

			Actor flame = this.spawnActor(demonActor.getX() + demonActor.spec.spriteWidth / 3 * (demonActor.facingLeft ? -1 : 1), demonActor.getY() - demonActor.spec.spriteHeight / 3 + getRandomInt(20), this.bossFireball);
			flame.facingLeft = demonActor.facingLeft;
			this.enemies.addElement(flame);
			break;
		}
		case 7: {
			if(isAnimDone(demonActor)) {
				demonActor.setState(0);
			}

			// The rock rain drops a falling rock near the player on every tick, at a random ground
			// offset and a random extra height.
			Actor stone = this.spawnActor(this.player.getX() + 50 - getRandomInt(100), this.player.getY() + 20 - getRandomInt(40), this.fallingRock);
			stone.height -= getRandomInt(100);
			this.enemies.addElement(stone);
			break;
		}
		default:
			this.updateCommonStates(demonActor);
			break;
		}

		demonActor.facingLeft = this.player.posX < demonActor.posX;
	}

	private void updateMantis(Actor mantisActor) {
		switch(mantisActor.state) {
		case 0: {
			mantisActor.facingLeft = mantisActor.posX > this.player.posX;
			int dir = this.chooseDirection(mantisActor);
			if(null == this.boss && (4 == dir && this.player.facingLeft || 6 == dir && !this.player.facingLeft)) {
				this.targetEnemy = mantisActor;
			}

			// A mantis engages within distance 1000. On a side slot it may start its swoop with a
			// speed-percent chance.
			if(mantisActor.distanceTo(this.player.posX, this.player.posY) < 1000) {
				if(4 != dir && 6 != dir) {
					mantisActor.setState(1);
					return;
				}

				if(getRandomInt(100) < mantisActor.spec.speed) {
					mantisActor.setState(7);
					return;
				}
				break;
			}

			mantisActor.setState(1);
			return;
		}
		case 1: {
			mantisActor.facingLeft = mantisActor.posX > this.player.posX;
			// Walking aligns vertically first. A mantis farther than 1000 then closes
			// horizontally, and otherwise it returns to idle.
			if(setStateTowards(mantisActor, mantisActor.posY > this.player.posY ? 8 : 2) && Math.abs(mantisActor.posY - this.player.posY) > mantisActor.spec.hitHeight) {
				break;
			}

			if(mantisActor.distanceTo(this.player.posX, this.player.posY) >= 1000) {
				if(!setStateTowards(mantisActor, mantisActor.posX > this.player.posX ? 4 : 6)) {
					mantisActor.setState(0);
					return;
				}
				break;
			}

			mantisActor.setState(0);
			return;
		}
		case 3:
			this.updateAttackMotion(mantisActor);
			this.applyMeleeHit(mantisActor);
			return;
		case 4:
			// After a hit a mantis is knocked back like in updateCommonStates, but it then
			// counter-attacks instead of idling.
			if(mantisActor.getX() - this.cameraX < 176 - mantisActor.spec.spriteWidth / 2) {
				setStateTowards(mantisActor, mantisActor.posX > this.player.posX ? 6 : 4);
				mantisActor.facingLeft = mantisActor.posX > this.player.posX;
				mantisActor.state = 4;
			}

			if(isAnimDone(mantisActor)) {
				mantisActor.setState(3);
				return;
			}
			break;
		case 7:
			this.updateSpecialMotion(mantisActor);
			// Within 100 of the player the swoop descends by offset each tick. When its
			// height drops below 0 it lands and attacks.
			if(mantisActor.distanceTo(this.player.posX, this.player.posY) < 100) {
				mantisActor.height -= mantisActor.spec.offset;
			}

			// During the swoop the mantis follows the player's depth by 20 units a tick, and it
			// attacks on landing or when the swoop animation ends.
			mantisActor.posY += 20 * (mantisActor.posY < this.player.posY ? 1 : -1);
			if(mantisActor.height < 0) {
				mantisActor.setState(3);
				return;
			}

			if(isAnimDone(mantisActor)) {
				mantisActor.setState(3);
				return;
			}
			break;
		default:
			this.updateCommonStates(mantisActor);
			break;
		}
	}

	// returns 0 = nothing hit, 1 = only wounded, 3 = only killed, 2 = both
	private int playerAttack(boolean ignoreProjectiles) {
		int result = 0;

		for(int i = 0; i < this.enemies.size(); i++) {
			Actor enemy;
			// Dragons can be hit only in state 7, and every other type only outside it. The reach
			// is a sum of horizontal and vertical distance, the target must be in front and not
			// already staggered or dying, and its height must be under one and a half player
			// sprite heights.
			if(((enemy = this.getActor(i)).spec == this.dragon ? enemy.state == 7 : enemy.state != 7)
					&& this.player.spec.patrolLength >= Math.abs(this.player.posX - enemy.posX) + Math.abs(this.player.posY - enemy.posY)
					&& this.player.posX <= enemy.posX ^ this.player.facingLeft
					&& 4 != enemy.state && 5 != enemy.state
					&& (this.isEnemyType(enemy.spec) || this.isProjectileType(enemy.spec) && !ignoreProjectiles)
					&& enemy.getHeight() < this.player.spec.spriteHeight * 3 / 2) {
				// Only regular hits on enemy types build special charge. Projectiles can be struck
				// down unless ignoreProjectiles is set.
				if(this.player.state != 7 && this.isEnemyType(enemy.spec)) {
					this.addSpecialCharge();
				}

				enemy.health -= this.player.spec.period;
				if(0 < enemy.health) {
					enemy.setState(4);
					if(0 != result && 1 != result) {
						result = 2;
					} else {
						result = 1;
					}
				} else {
					enemy.setState(5);
					if(0 != result && 3 != result) {
						result = 2;
					} else {
						result = 3;
					}
				}
			}
		}

		return result;
	}

	private void addSpecialCharge() {
		// Charge grows by the hero's chargeRate per hit and is capped at 100. At 90 a hit worth 25
		// gives 100.
		this.specialCharge += this.player.spec.chargeRate;
		if(this.specialCharge > 100) {
			this.specialCharge = 100;
		}
	}

	private static int stateLength(Actor actor) {
		// Returns the length of the current state's frame string, and 0 for unknown states, which
		// therefore always count as finished.
		switch(actor.state) {
		case 0:
			return actor.spec.idleFrames.length();
		case 1:
			return actor.spec.moveFrames.length();
		case 3:
			return actor.spec.attackFrames.length();
		case 4:
			return actor.spec.hitFrames.length();
		case 5:
			return actor.spec.deathFrames.length();
		case 6:
			return actor.spec.turnFrames.length();
		case 7:
			return actor.spec.specialFrames.length();
		default:
			return 0;
		}
	}

	private boolean isAnimDone(Actor actor) {
		// An animation is done on its last frame. A 4-frame attack finishes when frameTimer is 3.
		if(stateLength(actor) <= actor.frameTimer + 1) {
			return true;
		}
		return false;
	}

	private void advanceAnim(Actor actor) {
		// On the last frame the counter wraps to 0, so looping states replay.
		if(this.isAnimDone(actor)) {
			actor.frameTimer = 0;
			return;
		}

		actor.frameTimer++;
	}

	private static boolean isNearEnemy(Actor first, Actor second) {
		// Two actors are near when both types have a maxX other than -1 and they are less than 100
		// apart. An actor is never near itself.
		if(first == second) {
			return false;
		}

		if(first.spec.maxX != -1 && second.spec.maxX != -1) {
			if(first.distanceTo(second.posX, second.posY) < 100) {
				return true;
			}
			return false;
		}

		return false;
	}

	private boolean canOccupy(Actor actor) {
		int x = actor.getX();
		int y = actor.getY();
		// The point must be at least 10 inside the level's edges. The player must also stay within
		// 10 of leftBound and of rightBound, where the right limit is never less than 176.
		if(x >= 10 && x <= this.levelWidth - 10) {
			if(y >= 10 && y <= this.tileType.spriteHeight * this.levelMap.length - 10) {
				if(actor == this.player) {
					int limit;
					if((limit = this.rightBound - 10) < 176) {
						limit = 176;
					}

					if(x < this.leftBound + 10 || x > limit) {
						return false;
					}
				}

				// The tiles under the center and a quarter sprite width to each side must not be
				// solid. Then any actor other than the player is refused within 100 of the player.
				int column = x / this.tileType.spriteWidth;
				int row = y / this.tileType.spriteHeight;
				if(this.isSolidTile(this.levelMap[row][column])) {
					return false;
				}

				int lastColumn = this.levelMap[0].length - 1;
				int rightColumn = clamp((x + actor.spec.spriteWidth / 4) / this.tileType.spriteWidth, 0, lastColumn);
				if(this.isSolidTile(this.levelMap[row][rightColumn])) {
					return false;
				}

				int leftColumn = clamp((x - actor.spec.spriteWidth / 4) / this.tileType.spriteWidth, 0, lastColumn);
				if(this.isSolidTile(this.levelMap[row][leftColumn])) {
					return false;
				}

				if(!isNearEnemy(actor, this.player)) {
					return true;
				}
				return false;
			}
			return false;
		}
		return false;
	}

	private void drawActor(Actor actor, int scrollX, int row, int column) {
		// the player blinks while invulnerable after a continue
		if(actor == this.player && this.screenState == -10 && (this.blink = !this.blink)) {
			return;
		}

		// From frame 4 of its death, an actor is skipped on every even frame, so it flickers out.
		if(5 != actor.state || 3 >= actor.frameTimer || 0 != actor.frameTimer % 2) {
			int width = actor.spec.spriteWidth;
			int height = actor.spec.spriteHeight;
			int centerX = actor.getX() - scrollX;
			int groundY = actor.getY() + this.mapOffsetY;
			int left = centerX - width / 2;
			int top = groundY - height - actor.getHeight();
			super.graphics.setClip(0, 0, 176, 220);
			// Types with the mirrored flag get a shadow. Bats and pickups use the small one and
			// arrows the thin one, while dragons and mantises get a row of standard shadows along
			// their width.
			if(actor.spec.mirrored) {
				this.currentShadow = this.shadowImage;
				int shadowY = groundY - (actor.state == 5 ? 5 : 1);
				if(actor.spec != this.dragon && actor.spec != this.mantis) {
					if(actor.spec != this.bat && !this.isMiscType(actor.spec)) {
						if(actor.spec == this.arrow || actor.spec == this.amazonArrow) {
							this.currentShadow = this.thinShadowImage;
						}
					} else {
						this.currentShadow = this.smallShadowImage;
					}

					super.graphics.drawImage(this.currentShadow, centerX, shadowY, 3);
				} else {
					int shadowWidth = this.currentShadow.getWidth();
					int shadowX = left + shadowWidth / 2;
					int shadowEnd = left + actor.spec.spriteWidth - shadowWidth / 2;
					for(; shadowX < shadowEnd; shadowX += shadowWidth) {
						super.graphics.drawImage(this.currentShadow, shadowX, shadowY, 3);
					}
				}
			}

			Sprite sprite = this.getSprite(actor.spec);
			if(actor.spec == this.mantis) {
				int frame;
				// The mantis body frame is capped at 1, with the frame three further on drawn over
				// it at the same spot. The wing strip, a third of the sprite high using frame 2,
				// appears on every other frame of the swoop.
				if((frame = row * (actor.spec.getImageWidth() / width) + column) > 1) {
					frame = 1;
				}

				sprite.setFrame(frame);
				sprite.setTransform(actor.facingLeft ? 2 : 0);
				sprite.setRefPixelPosition(actor.facingLeft ? left + width : left, top);
				sprite.paint(super.graphics);
				sprite.setFrame(frame + 3);
				sprite.paint(super.graphics);
				if(actor.state == 7 && (this.blink = !this.blink)) {
					Sprite wing;
					if((wing = (Sprite)this.spriteCache.get("mantisWing")) == null) {
						wing = new Sprite(actor.spec.getImage(), width, height / 3);
						wing.setFrame(2);
						this.spriteCache.put("mantisWing", wing);
					}

					wing.setRefPixelPosition(actor.facingLeft ? left + width : left, top + height / 6);
					wing.setTransform(actor.facingLeft ? 2 : 0);
					wing.paint(super.graphics);
				}
			} else if(actor.spec == this.ghost && actor.state == 7) {
				// A dashing ghost is drawn three times, a quarter width apart, as an afterimage.
				sprite.setFrame(row * (actor.spec.getImageWidth() / width) + column);
				sprite.setTransform(actor.facingLeft ? 2 : 0);
				int baseX = actor.facingLeft ? left + width : left;
				int spread = actor.spec.spriteWidth / 4;
				sprite.setRefPixelPosition(baseX - spread, top);
				sprite.paint(super.graphics);
				sprite.setRefPixelPosition(baseX + spread, top);
				sprite.paint(super.graphics);
				sprite.setRefPixelPosition(baseX, top);
				sprite.paint(super.graphics);
			} else {
				// Mirroring works about the reference pixel, so a left-facing sprite is placed at
				// its box's right edge to cover the same area.
				sprite.setFrame(row * (actor.spec.getImageWidth() / width) + column);
				sprite.setTransform(actor.facingLeft ? 2 : 0);
				sprite.setRefPixelPosition(actor.facingLeft ? left + width : left, top);
				sprite.paint(super.graphics);
			}

			if(actor == this.player) {
				// The hero's weapon shock is drawn beside the sprite during later attack frames.
				// The knight also shows it during the special.
				int shockWidth = this.shock.getImageWidth();
				int shockX = centerX + (actor.facingLeft ? -shockWidth / 2 : shockWidth / 5);
				if(actor.spec == this.knight) {
					if((actor.state == 3 || actor.state == 7) && actor.frameTimer > 2) {
						this.drawShock(shockX, top);
					}
				} else if(actor.spec == this.amazon) {
					if(actor.state == 3 && actor.frameTimer > 1) {
						this.drawShock(shockX, top);
					}
				} else if(actor.spec == this.wizard && actor.state == 3 && actor.frameTimer > 2) {
					this.drawShock(shockX, top);
				}
				return;
			}

			// Pickups sparkle on about one frame in ten, at a random point in the upper-left
			// quarter of their sprite.
			if(this.isMiscType(actor.spec) && getRandomInt(10) == 0) {
				Image sparkle;
				if(getRandomInt(2) == 0) {
					sparkle = this.flare1Image;
				} else {
					sparkle = this.flare2Image;
				}

				super.graphics.drawImage(sparkle, left + getRandomInt(width / 2), top + getRandomInt(height / 2), 20);
			}
		}
	}

	private Sprite getSprite(EnemyType type) {
		// Sprites are cached per type, and one sprite object is reused for every actor of that
		// type by resetting its frame and position before painting.
		Sprite sprite;
		if((sprite = (Sprite)this.spriteCache.get(type)) == null) {
			sprite = new Sprite(type.getImage(), type.spriteWidth, type.spriteHeight);
			this.spriteCache.put(type, sprite);
		}

		return sprite;
	}

	private void drawShock(int x, int y) {
		// A random one of three frames each draw makes the shock flicker.
		if(this.player.facingLeft) {
			this.getSprite(this.shock).setTransform(2);
			this.getSprite(this.shock).setRefPixelPosition(x + this.shock.spriteWidth, y);
		} else {
			this.getSprite(this.shock).setTransform(0);
			this.getSprite(this.shock).setRefPixelPosition(x, y);
		}

		this.getSprite(this.shock).setFrame(getRandomInt(3));
		this.getSprite(this.shock).paint(super.graphics);
	}

	private void setupTiles(byte[][] map) {
		this.tileMap = map;
		this.tileWidth = this.tileType.spriteWidth;
		this.tileHeight = this.tileType.spriteHeight;
		this.tileColumns = map[0].length;
		this.tileRows = map.length;
		this.tileImage = this.tileType.getImage();
		this.tilesPerRow = this.tileImage.getWidth() / this.tileWidth;
		// The map is centered horizontally, and the value is negative when the map is wider than
		// the screen.
		this.mapOffsetX = (176 - map[0].length * this.tileType.spriteWidth) / 2;
	}

	// draws either the background tiles or the foreground ('o') tiles
	private void drawTiles(int scrollX, boolean foreground, int offsetX) {
		// Columns from the one under scrollX to one past the screen width are drawn, capped at the
		// last map column.
		int firstColumn = scrollX / this.tileWidth;
		int lastColumn;
		if((lastColumn = firstColumn + 176 / this.tileWidth + 1) >= this.tileColumns) {
			lastColumn = this.tileColumns - 1;
		}

		boolean background = !foreground;
		this.tileColumn = firstColumn;
		while(this.tileColumn <= lastColumn) {
			this.tileRow = 0;
			while(this.tileRow < this.tileRows) {
				this.tileIndex = this.tileMap[this.tileRow][this.tileColumn % this.tileColumns];
				// Tiles flagged 'o' are drawn only in the foreground pass and all others only in
				// the background pass.
				if((this.tileFlags[this.tileIndex] == 'o') ^ background) {
					this.tileX = this.tileColumn * this.tileWidth - scrollX + offsetX;
					this.tileY = this.tileRow * this.tileHeight + this.mapOffsetY;
					super.graphics.setClip(this.tileX, this.tileY, this.tileWidth, this.tileHeight);
					// Each tile clips to its cell and draws the whole sheet shifted so the right
					// cell shows. With 8 tiles per sheet row, index 19 is column 3, row 2.
					super.graphics.drawImage(this.tileImage, this.tileX - this.tileIndex % this.tilesPerRow * this.tileWidth, this.tileY - this.tileIndex / this.tilesPerRow * this.tileHeight, 20);
				}
				this.tileRow++;
			}
			this.tileColumn++;
		}
	}

	private boolean isSolidTile(byte tile) {
		// Solid tiles are those flagged 'X'. canOccupy refuses them, and findGroundY looks past
		// them.
		if(this.tileFlags[tile] == 'X') {
			return true;
		}
		return false;
	}

	private void drawRect(int x, int y, int width, int height, int color, boolean fill) {
		// The clip is one pixel larger because an outlined rectangle covers width + 1 by height +
		// 1 pixels.
		super.graphics.setClip(x, y, width + 1, height + 1);
		super.graphics.setColor(color);
		if(fill) {
			super.graphics.fillRect(x, y, width, height);
			return;
		}

		super.graphics.drawRect(x, y, width, height);
	}

	private void drawHud() {
		// Health is a percentage of the hero's maximum: 30 of 120 gives 25, which fills 14 of 58
		// pixels.
		this.drawBar(10, 5, 58, 6, this.player.health * 100 / this.player.spec.maxHealth, 65280, true);
		int charge;
		if(this.specialCharge == 100) {
			// While fire is held for the special, the full charge bar drains as the hold goes on:
			// at comboTimer 6 it shows 40.
			charge = 5 == this.comboState ? 100 - this.comboTimer * 100 / 10 : this.specialCharge;
		} else {
			charge = this.specialCharge;
		}

		this.drawBar(10, 17, 58, 6, charge, 16777215, true);
		if(this.targetEnemy != null) {
			// The target bar is as wide as the target's maximum health, up to 58 pixels, and ends
			// at x 166, filling from the right. A zero maximum skips the division.
			int width = Math.min(this.targetEnemy.spec.maxHealth, 58);
			int percent = this.targetEnemy.health * 100;
			if(this.targetEnemy.spec.maxHealth != 0) {
				percent /= this.targetEnemy.spec.maxHealth;
			}

			this.drawBar(166 - width, 5, width, 6, percent, 65280, false);
		} else {
			this.targetEnemy = this.findFocusActor();
		}

		super.graphics.setClip(0, 0, 176, 220);
		super.graphics.setFont(GameBase.font);
		super.graphics.setColor(0);
		String scoreText = Integer.toString(this.score);
		// The score is drawn twice, one pixel apart, for a shadow.
		super.graphics.drawString(scoreText, 166, 17, 24);
		super.graphics.setColor(16777215);
		super.graphics.drawString(scoreText, 165, 16, 24);
		super.graphics.setColor(16776960);
		int size = this.scorePopups.size();

		for(int i = 0; i < size; i++) {
			int[] popup = (int[])this.scorePopups.elementAt(i);
			super.graphics.drawString(Integer.toString(popup[2]), popup[0] - this.cameraX, popup[1], 20);
			popup[1] -= 3;
			if(popup[1] < -20) {
				this.scorePopups.removeElementAt(i);
				i--;
				size = this.scorePopups.size();
			}
		}
	}

	private void drawBar(int x, int y, int width, int height, int percent, int color, boolean fillFromLeft) {
		// The filled share is clamped to the bar. fillFromLeft places it on the left, and
		// otherwise on the right; 25 percent of 70 gives 17 filled pixels and 53 in the other
		// color.
		int filled = clamp(percent * width / 100, 0, width);
		this.drawRect(x + (fillFromLeft ? filled : 0), y, width - filled, height, 16711680, true);
		this.drawRect(x + (fillFromLeft ? 0 : width - filled), y, filled, height, color, true);
		this.drawRect(x, y, width, height, 0, false);
	}

	private static char currentFrameChar(Actor actor) {
		// Returns '0' when frameTimer runs past the state's frame string, so the frame map then
		// uses its first entry.
		String frames = actor.spec.idleFrames;
		switch(actor.state) {
		case 0:
			frames = actor.spec.idleFrames;
			break;
		case 1:
			frames = actor.spec.moveFrames;
			break;
		case 3:
			frames = actor.spec.attackFrames;
			break;
		case 4:
			frames = actor.spec.hitFrames;
			break;
		case 5:
			frames = actor.spec.deathFrames;
			break;
		case 6:
			frames = actor.spec.turnFrames;
			break;
		case 7:
			frames = actor.spec.specialFrames;
			break;
		default:
			break;
		}

		if(actor.frameTimer < frames.length()) {
			return frames.charAt(actor.frameTimer);
		}

		return '0';
	}

	private Actor spawnActor(int x, int y, EnemyType type) {
		Actor actor = new Actor(type);
		actor.setX(x);
		actor.setY(y);
		// New actors start at their type's default height with full health, idle. They face left
		// when at or right of the player.
		actor.height = type.limit;
		actor.health = actor.spec.maxHealth;
		actor.setState(0);
		actor.facingLeft = actor.posX >= this.player.posX;
		if(type.hovering) {
			// Hovering types get a random phase, so their bobbing is out of step.
			actor.bobPhase = getRandomInt(EnemyType.SINE_OFFSETS.length);
		}

		return actor;
	}

	private static boolean isDirectionKey(int keyCode, boolean left) {
		if(left) {
			if(-3 != keyCode && 52 != keyCode) {
				return false;
			}
			return true;
		}

		if(-4 != keyCode && 54 != keyCode) {
			return false;
		}
		return true;
	}

	public final void handleKeyPressed(int keyCode) {
		// On the splash, any key only skips the current image.
		super.handleKeyPressed(keyCode);
		if(this.screenState == -3) {
			this.splashStart = 0L;
			return;
		}

		// From no combo, a direction press starts a tap and a fire press starts the special hold.
		// Any other press, or a repeat outside the tap window, resets the combo.
		if(0 == this.comboState) {
			if(isDirectionKey(keyCode, true)) {
				this.comboState = 2;
				this.comboTimer = 0;
				this.comboLeft = true;
				return;
			}

			if(isDirectionKey(keyCode, false)) {
				this.comboState = 2;
				this.comboTimer = 0;
				this.comboLeft = false;
				return;
			}

			if(-5 == keyCode || 53 == keyCode) {
				this.comboState = 5;
				this.comboTimer = 0;
				return;
			}
		}

		// Pressing the same direction again within two ticks of releasing it starts a dash.
		if(3 == this.comboState && 4 >= this.comboTimer && isDirectionKey(keyCode, this.comboLeft)) {
			this.comboState = 4;
			this.comboTimer = 0;
			return;
		}

		this.comboState = 0;
		this.comboTimer = 0;
	}

	public final void handleKeyReleased(int keyCode) {
		super.handleKeyReleased(keyCode);
		// Releasing a held direction within two ticks counts as a tap. Any other release ends the
		// combo, including letting go of fire during the special hold.
		if(2 == this.comboState && isDirectionKey(keyCode, this.comboLeft) && 4 >= this.comboTimer) {
			this.comboState = 3;
			this.comboTimer = 0;
			return;
		}

		this.comboState = 0;
		this.comboTimer = 0;
	}

	private char[] loadTileFlags(String name) {
		StringBuffer text = readText("/res_s60/" + name + ".txt");
		// Needs the tileset image already on tileType, because the flag grid has the same columns
		// and rows as the sheet. It reads one text line per sheet row and one character per tile.
		int columns = this.tileType.getImage().getWidth() / this.tileType.spriteWidth;
		int rows = this.tileType.getImage().getHeight() / this.tileType.spriteHeight;
		char[] flags = new char[columns * rows];

		for(int row = 0; row < rows; row++) {
			String line = readLine(text);
			for(int column = 0; column < columns; column++) {
				flags[row * columns + column] = line.charAt(column);
			}
		}

		return flags;
	}

	private boolean loadLevelScript(int levelId) {
		if(levelId == -1) {
			return false;
		}

		StringBuffer buffer;
		if((buffer = readText("/levels_s60/script.scr")) == null) {
			return false;
		}

		String text = buffer.toString();
		// Scripts are ordered three per world. Level 23 gives (2 - 1) * 3 + 3 - 1 = 5, so five
		// separators are skipped and the sixth script is used, and level 11 gives 0.
		int index = (levelId / 10 - 1) * 3 + levelId % 10 - 1;
		int start = 0;

		for(int i = 0; i < index; i++) {
			if((start = text.indexOf(35, start) + 1) < 1) {
				return false;
			}
		}

		int end;
		if((end = text.indexOf(35, start)) < 0) {
			return false;
		}

		// The slice keeps its closing separator character, which the command loop later reads like
		// any other command.
		StringBuffer levelScript = new StringBuffer(text.substring(start, end + 1));
		// The first character chooses the tileset. An unknown letter leaves the name null.
		char theme = readChar(levelScript);
		String tileset = null;
		if(theme == 'f') {
			tileset = "forest";
		} else if(theme == 'v') {
			tileset = "village";
		} else if(theme == 's') {
			tileset = "ship";
		} else if(theme == 'c') {
			tileset = "castle";
		} else if(theme == 'h') {
			tileset = "hell";
		}

		this.loadTileset(null, tileset);
		this.parseEnemies(levelScript);
		this.parseProjectiles(levelScript);
		this.script = levelScript;
		// Skips the marker character that ends the projectile list, so the script starts at its
		// first command.
		readChar(levelScript);
		return true;
	}

	private static byte[][] loadMapFile(String name) {
		String path = "/levels_s60/" + name + ".map";
		InputStream input;
		// The path is absolute, so the resource is found regardless of the class used to look it
		// up.
		if((input = Runtime.getRuntime().getClass().getResourceAsStream(path)) == null) {
			return null;
		}

		DataInputStream stream = new DataInputStream(input);

		try {
			byte[][] map;
			try {
				// The first byte gives the row width and the second byte is skipped. Exactly 8
				// rows of that many bytes follow.
				byte width = stream.readByte();
				stream.readByte();
				map = new byte[8][width];
				for(int i = 0; i < 8; i++) {
					stream.read(map[i]);
				}
			} finally {
				stream.close();
			}

			return map;
		} catch (IOException e) {
			return null;
		}
	}

	private void parseEnemies(StringBuffer buffer) {
		// The enemy list runs up to the first occurrence of a marker character. That marker's
		// position is the number of codes before it.
		int count = buffer.toString().indexOf(84);
		this.scriptEnemies = new EnemyType[count];

		for(int i = 0; i < count; i++) {
			char code;
			if((code = readChar(buffer)) == 'a') {
				this.scriptEnemies[i] = this.archer;
			} else if(code == 'g') {
				this.scriptEnemies[i] = this.gnome;
			} else if(code == 'w') {
				this.scriptEnemies[i] = this.wolf;
			} else if(code == 'h') {
				this.scriptEnemies[i] = this.ghoul;
			} else if(code == 'y') {
				this.scriptEnemies[i] = this.gargoyle;
			} else if(code == 'B') {
				this.scriptEnemies[i] = this.beholder;
			} else if(code == 'b') {
				this.scriptEnemies[i] = this.bat;
			} else if(code == 'p') {
				this.scriptEnemies[i] = this.secondBat;
			} else if(code == 's') {
				this.scriptEnemies[i] = this.spider;
			} else if(code == 'o') {
				this.scriptEnemies[i] = this.orc;
			} else if(code == 'd') {
				this.scriptEnemies[i] = this.demon;
			} else if(code == 'D') {
				this.scriptEnemies[i] = this.dragon;
			} else if(code == 'G') {
				this.scriptEnemies[i] = this.ghost;
			} else if(code == 'M') {
				this.scriptEnemies[i] = this.mantis;
			} else if(code == 'O') {
				this.scriptEnemies[i] = this.octopus;
			} else {
				// An unknown code reuses the first entry's type.
				this.scriptEnemies[i] = this.scriptEnemies[0];
			}

			// Building the sprites now keeps the first spawn from creating them mid-play.
			this.getSprite(this.scriptEnemies[i]);
		}
	}

	private void parseProjectiles(StringBuffer buffer) {
		// Skips the marker that ended the enemy list, then counts projectile codes up to their own
		// marker. Unknown codes fall back to rock.
		readChar(buffer);
		int count = buffer.toString().indexOf(69);
		this.scriptProjectiles = new EnemyType[count];

		for(int i = 0; i < count; i++) {
			char code;
			if((code = readChar(buffer)) == 'a') {
				this.scriptProjectiles[i] = this.arrow;
			} else if(code == 's') {
				this.scriptProjectiles[i] = this.shock;
			} else if(code == 'b') {
				this.scriptProjectiles[i] = this.barrel;
			} else if(code == 'r') {
				this.scriptProjectiles[i] = this.rock;
			} else if(code == 'f') {
				this.scriptProjectiles[i] = this.fireball;
			} else {
				this.scriptProjectiles[i] = this.rock;
			}

			this.getSprite(this.scriptProjectiles[i]);
		}

		this.getSprite(this.healthPickup);
		this.getSprite(this.smallTreasure);
		this.getSprite(this.bigTreasure);
	}

	private int readNumber(StringBuffer buffer) {
		this.numberBuffer.setLength(0);
		int length = buffer.length();
		char c;
		for(int i = 0; i < length && Character.isDigit(c = buffer.charAt(i)); i++) {
			this.numberBuffer.append(c);
		}

		// Removes the digits it read and parses them. A buffer not starting with a digit gives
		// Integer.parseInt an empty string, which throws NumberFormatException.
		buffer.delete(0, this.numberBuffer.length());
		return Integer.parseInt(this.numberBuffer.toString());
	}

	// runs one level script command; returns false when it has to wait
	private boolean processScript() {
		// An empty script leaves the level with nothing more to spawn or wait for.
		if(0 == this.script.length()) {
			return false;
		}

		char command = readChar(this.script);
		boolean consumed = true;
		if(command == 'r') {
			// r sets the right scroll limit in tiles: r40 with 16-pixel tiles gives 640.
			this.rightBound = this.readNumber(this.script) * this.tileType.spriteWidth;
		} else if(command == 'l') {
			int bound;
			// l sets the left limit to the smaller of its tile position and 88 pixels left of the
			// camera, so the view is not pushed. Pickups left of the new limit are dropped.
			if((bound = this.readNumber(this.script) * this.tileType.spriteWidth) > this.cameraX - 88) {
				bound = this.cameraX - 88;
			}

			this.leftBound = bound;
			for(int i = 0; i < this.pickups.size(); i++) {
				if(((Actor)this.pickups.elementAt(i)).getX() < bound) {
					this.pickups.removeElementAt(i);
					i--;
				}
			}
		} else if(command == 'G') {
			this.goBlink = 12;
		} else if(command == 'w') {
			int column = this.readNumber(this.script);
			// w waits until the player reaches the given column, putting the number back and then
			// the command back in front, so the next tick reads the same command.
			if(!(consumed = this.player.getX() >= column * this.tileType.spriteWidth)) {
				this.script.insert(0, Integer.toString(column));
			}
		} else if(command != 'p' && command != 'g' && command != 'd') {
			if(command != 'e' && command != 'b' && command != 't') {
				if(command == 'k') {
					int kills;
					// k waits for that many kills, then uses them up: with 5 kills, k3 passes and
					// leaves 2.
					if(consumed = (kills = this.readNumber(this.script)) <= this.killCount) {
						this.killCount -= kills;
					} else {
						this.script.insert(0, Integer.toString(kills));
					}
				} else if(command == '#') {
					// The level-end command plays track 2 and shows message 14. When that message
					// expires, tickMessage starts the next level.
					if(this.soundOn) {
						MusicPlayer.getInstance().playTrack(2);
					}

					this.showMessage(14);
				} else {
					consumed = false;
				}
			} else {
				EnemyType type;
				if(command == 't') {
					// t spawns a projectile type and e or b an enemy type, each picked by a
					// 1-based number. A side letter and a row number follow.
					type = this.scriptProjectiles[this.readNumber(this.script) - 1];
				} else {
					type = this.scriptEnemies[this.readNumber(this.script) - 1];
				}

				char side = readChar(this.script);
				int y = this.readNumber(this.script) * this.tileType.spriteHeight + this.tileType.spriteHeight / 2;
				int x;
				// Left spawns appear half a tile left of the camera, or one tile in when that is
				// negative. Right spawns appear a tile past the screen's right edge: camera 100
				// with 16-pixel tiles gives 100 + 12 * 16 = 292, capped at the second-to-last
				// column.
				if((x = this.cameraX - this.tileType.spriteWidth / 2) < 0) {
					x = this.tileType.spriteWidth;
				}

				if('r' == side && (x = this.cameraX + (176 / this.tileType.spriteWidth + 1) * this.tileType.spriteWidth) >= (this.levelMap[0].length - 1) * this.tileType.spriteWidth) {
					x = (this.levelMap[0].length - 2) * this.tileType.spriteWidth;
				}

				Actor spawned = this.spawnActor(x, this.findGroundY(x, y), type);
				this.enemies.addElement(spawned);
				if(1 == this.enemies.size() && this.isMiscType(type)) {
					this.targetEnemy = spawned;
				}

				// b also marks the boss, which updateWorld then hands to updateSpecial and which
				// takes over the HUD target.
				if(command == 'b') {
					this.boss = spawned;
					this.targetEnemy = this.boss;
				}
			}
		} else {
			// p, g and d drop a health pickup, a small treasure or a big treasure just past the
			// right screen edge. The item floats at a random starting height.
			int y = this.readNumber(this.script) * this.tileType.spriteHeight;
			int x;
			if((x = this.cameraX + (176 / this.tileType.spriteWidth + 1) * this.tileType.spriteWidth) >= this.levelMap[0].length * this.tileType.spriteWidth) {
				x = (this.levelMap[0].length - 1) * this.tileType.spriteWidth;
			}

			int groundY = this.findGroundY(x, y);
			EnemyType type = this.healthPickup;
			if(command == 'g') {
				type = this.smallTreasure;
			} else if(command == 'd') {
				type = this.bigTreasure;
			}

			Actor item = this.spawnActor(x, groundY, type);
			item.height = getRandomInt(100);
			this.pickups.addElement(item);
		}

		if(!consumed) {
			this.script.insert(0, command);
		}

		return consumed;
	}

	private int findGroundY(int x, int y) {
		// A blocked spot is moved to the lowest free row of that column, counted from the bottom.
		// The result is a row center: row 5 with 16-pixel tiles gives 88.
		int column = x / this.tileType.spriteWidth;
		int row = y / this.tileType.spriteHeight;
		if(this.isSolidTile(this.levelMap[row][column])) {
			for(row = this.levelMap.length - 1; this.isSolidTile(this.levelMap[row][column]); row--) {
			}
		}

		return row * this.tileType.spriteHeight + this.tileType.spriteHeight / 2;
	}

	private void drawCharacterSelect() {
		int left = this.mapOffsetX;
		this.drawTiles(0, false, left);
		int frame = this.player.spec.frameIndexMap[currentFrameChar(this.player) - 48];
		this.drawActor(this.player, 0, frame / 100, frame % 100);
		this.drawTiles(0, true, left);
		super.graphics.setClip(0, 0, 176, 220);
		// Arrows sit two tiles to each side of the hero, 20 pixels above its feet.
		int arrowY = this.player.getY() - 20 + this.mapOffsetY;
		super.graphics.setClip(0, 0, 176, 220);
		int spacing = 2 * this.tileType.spriteWidth;
		this.drawPointer(left + this.tileType.spriteWidth * 4 - spacing, arrowY, 4);
		this.drawPointer(left + this.tileType.spriteWidth * 4 + spacing, arrowY, 6);
		int offset;
		// A negative map offset is not applied to the name, so it stays on screen.
		if((offset = this.mapOffsetY) < 0) {
			offset = 0;
		}

		this.drawStats(offset);
		this.drawSoftKeys(this.subMenuSoftKeys);
	}

	private void drawStats(int offsetY) {
		super.graphics.setClip(0, 0, 176, 220);
		super.graphics.setColor(16777215);
		super.graphics.setFont(GameBase.font);
		int left = this.mapOffsetX;
		super.graphics.drawString(this.heroName(this.player.spec), left + this.tileType.spriteWidth * 4, 30 + offsetY, 17);
		int top = this.statsTop;
		int halfRow = this.statRowHeight / 2;
		int barHeight = this.statRowHeight / 3;
		EnemyType spec = this.player.spec;
		super.graphics.drawString(super.texts[16], 17, top + halfRow, 68);
		int secondRow = top + this.statRowHeight;
		super.graphics.drawString(super.texts[17], 17, secondRow + halfRow, 68);
		int thirdRow = secondRow + this.statRowHeight;
		super.graphics.drawString(super.texts[18], 17, thirdRow + halfRow, 68);
		int barY = this.statsTop + this.statRowHeight / 2 - barHeight;
		// Bars are derived from the hero's stats. maxHealth 100 with period 10 gives (100 + 20) *
		// 90 / 200 = 54 percent, and chargeRate 20 gives 70 percent.
		this.drawBar(87, barY, 70, barHeight, (spec.maxHealth + spec.period * 2) * 90 / 200, 65280, true);
		int secondBarY = barY + this.statRowHeight;
		this.drawBar(87, secondBarY, 70, barHeight, (spec.hitWidth + spec.hitHeight) * 75 / 100, 65280, true);
		this.drawBar(87, secondBarY + this.statRowHeight, 70, barHeight, spec.chargeRate * 350 / 100, 65280, true);
	}

	private String heroName(EnemyType hero) {
		// Names come from the text table, so saved games, unlocks and high scores depend on those
		// entries. Any other type returns "unknown".
		if(this.knight == hero) {
			return super.texts[19];
		}

		if(this.amazon == hero) {
			return super.texts[20];
		}

		if(this.wizard == hero) {
			return super.texts[21];
		}

		if(hero == this.orcHero) {
			return super.texts[31];
		}

		if(hero == this.gnomeHero) {
			return super.texts[32];
		}

		if(hero == this.ghoulHero) {
			return super.texts[33];
		}

		return "unknown";
	}

	private EnemyType heroByName(String name) {
		// The inverse of heroName. It returns null for a name that matches none of the six
		// entries.
		if(name.equals(super.texts[31])) {
			return this.orcHero;
		}

		if(name.equals(super.texts[32])) {
			return this.gnomeHero;
		}

		if(name.equals(super.texts[33])) {
			return this.ghoulHero;
		}

		if(name.equals(super.texts[19])) {
			return this.knight;
		}

		if(name.equals(super.texts[20])) {
			return this.amazon;
		}

		if(name.equals(super.texts[21])) {
			return this.wizard;
		}

		return null;
	}

	private static char readChar(StringBuffer buffer) {
		// Takes the first character off the buffer. On an empty buffer charAt throws
		// StringIndexOutOfBoundsException.
		char c = buffer.charAt(0);
		buffer.deleteCharAt(0);
		return c;
	}

	public static String readLine(StringBuffer buffer) {
		StringBuffer line = new StringBuffer();
		// Takes characters up to a line break, then removes any run of \r and \n. A blank line
		// between two others is therefore skipped as well.
		while(0 < buffer.length()) {
			char c = buffer.charAt(0);
			if('\r' == c || '\n' == c) {
				break;
			}

			buffer.deleteCharAt(0);
			line.append(c);
		}

		while(0 < buffer.length()) {
			char c = buffer.charAt(0);
			if('\r' != c && '\n' != c) {
				break;
			}

			buffer.deleteCharAt(0);
		}

		return line.toString();
	}

	private static StringBuffer readText(String path) {
		// The bytes are decoded with the platform's default encoding.
		return new StringBuffer(new String(GameBase.readResource(path)));
	}

	// reads a UTF-16LE text resource (2-byte header skipped), one string per line
	private static String[] loadStringTable(String path) {
		byte[] data = GameBase.readResource(path);
		// Each character is two bytes, low byte first, and the first pair is skipped as a header.
		int count = data.length / 2;
		char[] chars = new char[count + 2];
		int[] starts = new int[count + 2];
		int length = 0;
		int lines = 0;
		starts[lines++] = 0;

		for(int i = 2; i < count * 2; i += 2) {
			int code = (0xff & data[i]) + ((0xff & data[i + 1]) << 8);
			chars[length++] = (char)code;
			// A backslash followed by n becomes a newline, and a doubled backslash becomes one. A
			// \r\n pair ends the current string without being kept.
			if(length > 1) {
				if(chars[length - 2] == '\\') {
					if(chars[length - 1] == 'n') {
						chars[length - 2] = '\n';
						length--;
					} else if(chars[length - 1] == '\\') {
						length--;
					}
				} else if(chars[length - 2] == '\r' && chars[length - 1] == '\n') {
					length -= 2;
					starts[lines++] = length;
				}
			}
		}

		// The text after the last line break forms the final string. A file ending with a break
		// yields an empty last entry.
		starts[lines] = length;
		String[] result = new String[lines];

		for(int i = 0; i < lines; i++) {
			result[i] = "";
			for(int j = starts[i]; j < starts[i + 1]; j++) {
				result[i] = result[i] + chars[j];
			}
		}

		return result;
	}

	// level ids are world * 10 + stage, three stages per world, five worlds
	private static int nextLevelId(int levelId) {
		// After stage 3, play moves to stage 1 of the next world, and after world 5 the result is
		// -1: 12 leads to 13, 13 to 21, and 53 to -1.
		int world = levelId / 10;
		int stage;
		if((stage = levelId % 10) < 3) {
			stage++;
		} else {
			if(world >= 5) {
				return -1;
			}

			world++;
			stage = 1;
		}

		return world * 10 + stage;
	}
}
