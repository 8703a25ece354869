/*
 * Holds the shared settings for each kind of enemy or pickup: frame strings, sprite and hit-box
 * sizes, offset tables, speed, health and score. A new instance stays blank until one of the
 * static setup methods fills it. Each setup starts from applyDefaults, either directly or through
 * another setup it extends, and then overwrites selected fields. Every constructed type is
 * recorded in a static list, so releaseImages can drop all cached sprite sheets at once; getImage
 * then reloads each sheet lazily on its next use. Actor copies maxHealth when it is built, and for
 * every type but the dragon it copies limit on each setState.
 */
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class EnemyType {
    public String attackFrames;
    public int moveChance;
    public String deathFrames;
    /**
     * Indexed by a frame character minus '0', so 'A' reads entry 17 and 'R' reads entry 34; a
     * character never listed in the map string reads 0, the same value as row 0, column 0.
     */
    public int[] frameIndexMap;
    public int hitHeight;
    public int hitWidth;
    /**
     * Cached sprite sheet. It is null until getImage first loads it, and null again after
     * releaseImages.
     */
    public Image image;
    public String hitFrames;
    public boolean hovering;
    public String idleFrames;
    public String moveFrames;
    public int points;
    public int[] patrolX;
    public int[] patrolY;
    public int[] bobX;
    public int[] bobY;
    public int[] waveX;
    public int[] waveY;
    /**
     * Actor.setState copies this into Actor.height, and Actor.getHeight divides by ten, so the
     * jellyfish's limit of 200 reads back as 20.
     */
    public int limit;
    public int maxX;
    public int chargeRate;
    public int spriteWidth;
    public int spriteHeight;
    public int maxHealth;
    public int period;
    public int patrolLength;
    public String specialFrames;
    public String turnFrames;
    public boolean mirrored;
    public int offset;
    public int speed;

    /**
     * Kept so the sheet can be loaded again through GameScreen.loadImage after releaseImages has
     * dropped it.
     */
    private final String imagePath;

    /**
     * This one array object is handed by reference to many types, as is SINE_OFFSETS, so writing
     * into an element would change every type that holds it.
     */
    public static final int[] ZERO_OFFSETS = {0};

    /**
     * Twelve entries that rise from 0 to 6, fall to -6 and return toward 0. The eel, rocket, spike
     * ball, spiderling and coin setups share this array.
     */
    public static final int[] SINE_OFFSETS = {0, 3, 5, 6, 5, 3, 0, -3, -5, -6, -5, -3};

    /**
     * Nothing is ever removed: each constructor appends, so the list holds every type created and
     * releaseImages visits all of them.
     */
    private static final Vector instances = new Vector();

    /**
     * The type registers itself before any setup runs, and every other field keeps its Java
     * default (null, 0 or false) until a setup method fills it.
     */
    public EnemyType(String str) {
        this.imagePath = str;
        instances.addElement(this);
    }

    /**
     * Only references are dropped, so afterwards each type's next getImage call pays for one
     * reload from its own path.
     */
    public static void releaseImages() {
        int size = instances.size();
        for (int i = 0; i < size; i++) {
            ((EnemyType) instances.elementAt(i)).image = null;
        }
    }

    public final Image getImage() {
        // The sheet loads on first use, so it is not loaded at construction time.
        if (this.image == null) {
            this.image = GameScreen.getInstance().loadImage(this.imagePath);
        }
        return this.image;
    }

    public final int getImageWidth() {
        // This forces a load if the sheet is not cached yet.
        return getImage().getWidth();
    }

    /* Maps each frame character to (row * 100 + column) in the sprite sheet. */
    private static int[] parseFrameMap(String str) {
        StringBuffer stringBuffer = new StringBuffer(str);
        // The 48 slots cover characters from '0' (index 0) to '_' (index 47), which takes in the
        // digits and the capital letters used by the setups.
        int[] map = new int[48];
        int row = 0;
        // Each readLine call must shrink the buffer, or this loop never ends.
        while (0 < stringBuffer.length()) {
            String line = GameScreen.readLine(stringBuffer);
            for (int column = 0; column < line.length(); column++) {
                // Example: for "012\nABC", the second line stores 100, 101 and 102 at indexes 17,
                // 18 and 19 for 'A', 'B' and 'C'. If a character appears twice, its last position
                // wins.
                map[line.charAt(column) - '0'] = row * 100 + column;
            }
            // The row counter advances once per line read, so the nth line of a map string becomes
            // row n-1.
            row++;
        }
        return map;
    }

    /**
     * Sets every field the setups rely on except frameIndexMap and offset, which stay at their
     * constructed values unless a setup assigns them.
     */
    private static EnemyType applyDefaults(EnemyType enemyType) {
        enemyType.idleFrames = "0";
        enemyType.moveFrames = "0121";
        // Strings are assigned by reference, so turnFrames keeps "0121" even when a setup later
        // replaces moveFrames. The crab, for example, ends with moveFrames "012" but turnFrames
        // "0121".
        enemyType.turnFrames = enemyType.moveFrames;
        enemyType.attackFrames = "0AAA";
        enemyType.hitFrames = "0RRR";
        enemyType.deathFrames = "0RRRRRRRRR";
        enemyType.specialFrames = "";
        // singleValue(-50) gives the same one-element array that parseList("-50") would, without
        // scanning any text.
        enemyType.bobX = singleValue(-50);
        // Ten entries, one for each comma-separated number.
        enemyType.bobY = parseList("0,50,30,10,0,0,0,-10,-30,-50");
        enemyType.hitWidth = 40;
        enemyType.hitHeight = 30;
        enemyType.patrolLength = 320;
        enemyType.maxX = 280;
        enemyType.spriteWidth = 50;
        enemyType.spriteHeight = 50;
        enemyType.patrolX = ZERO_OFFSETS;
        enemyType.patrolY = ZERO_OFFSETS;
        enemyType.waveX = ZERO_OFFSETS;
        enemyType.waveY = ZERO_OFFSETS;
        enemyType.speed = 10;
        enemyType.maxHealth = 100;
        enemyType.period = 10;
        enemyType.mirrored = true;
        enemyType.hovering = false;
        enemyType.points = 0;
        enemyType.limit = 0;
        enemyType.chargeRate = 50;
        enemyType.moveChance = 50;
        return enemyType;
    }

    /**
     * Each setup returns the object it was given. In this map, 'F', 'G' and 'H' sit on row 3
     * (values 300 to 302), which is where turnFrames "FGH" draws from.
     */
    public static EnemyType setupSlime(EnemyType slime) {
        applyDefaults(slime);
        slime.frameIndexMap = parseFrameMap("012\nABC\nRST\nFGH");
        slime.chargeRate = 5;
        slime.moveFrames = "01221";
        slime.attackFrames = "0ABC";
        slime.specialFrames = "0ABCCBAABCCBA";
        slime.deathFrames = "0RRRSSSTTT";
        slime.maxHealth = 150;
        slime.period = 13;
        slime.patrolLength = 395;
        slime.hitWidth = 35;
        slime.hitHeight = 33;
        slime.turnFrames = "FGH";
        return slime;
    }

    public static EnemyType setupBat(EnemyType bat) {
        applyDefaults(bat);
        // Each call parses a fresh array, so the bat, slime and ghost never share one map even
        // though their map strings are identical.
        bat.frameIndexMap = parseFrameMap("012\nABC\nRST\nFGH");
        bat.chargeRate = 9;
        bat.attackFrames = "0AB";
        bat.specialFrames = "0C0C0C0C";
        bat.deathFrames = "0RRRSSSTTT";
        bat.maxHealth = 80;
        bat.period = 9;
        bat.patrolLength = 365;
        bat.hitWidth = 56;
        bat.hitHeight = 56;
        bat.turnFrames = "FGH";
        return bat;
    }

    public static EnemyType setupGhost(EnemyType ghost) {
        applyDefaults(ghost);
        ghost.frameIndexMap = parseFrameMap("012\nABC\nRST\nFGH");
        ghost.chargeRate = 25;
        ghost.attackFrames = "0ABC";
        ghost.specialFrames = "CCCCCCCCCCCCCCCCCCCCCCCCCCCCCCCC";
        ghost.deathFrames = "0RRRSSSTTT";
        ghost.maxHealth = 70;
        ghost.period = 6;
        ghost.patrolLength = 375;
        ghost.hitWidth = 36;
        ghost.hitHeight = 35;
        ghost.turnFrames = "FGH";
        return ghost;
    }

    public static EnemyType setupBird(EnemyType bird) {
        applyDefaults(bird);
        bird.frameIndexMap = parseFrameMap("021\nAR");
        bird.maxHealth = 30;
        bird.spriteWidth = 30;
        bird.spriteHeight = 30;
        bird.patrolLength = 280;
        bird.maxX = 250;
        bird.hitWidth = 20;
        bird.hitHeight = 19;
        bird.speed = 22;
        bird.points = 100;
        bird.moveChance = 65;
        return bird;
    }

    /**
     * Builds on setupBird, so it keeps the bird's map, sprite size, speed, points, moveChance,
     * patrolLength and maxX, and overrides only health, period, charge rate and hit box.
     */
    public static EnemyType setupSmallBird(EnemyType smallBird) {
        setupBird(smallBird);
        smallBird.maxHealth = 90;
        smallBird.period = 8;
        smallBird.chargeRate = 0;
        smallBird.hitWidth = 40;
        smallBird.hitHeight = 37;
        return smallBird;
    }

    public static EnemyType setupSnake(EnemyType snake) {
        applyDefaults(snake);
        snake.frameIndexMap = parseFrameMap("012\nAR");
        snake.spriteWidth = 35;
        snake.spriteHeight = 40;
        snake.points = 200;
        snake.maxHealth = 45;
        snake.period = 15;
        snake.speed = 29;
        snake.moveChance = 70;
        return snake;
    }

    public static EnemyType setupSmallSnake(EnemyType smallSnake) {
        // Starts from the snake's map, sprite size, points and moveChance, then replaces health,
        // period, charge rate, hit box and speed.
        setupSnake(smallSnake);
        smallSnake.maxHealth = 75;
        smallSnake.period = 7;
        smallSnake.chargeRate = 0;
        smallSnake.hitWidth = 53;
        smallSnake.hitHeight = 56;
        smallSnake.speed = 18;
        return smallSnake;
    }

    public static EnemyType setupTurtle(EnemyType turtle) {
        applyDefaults(turtle);
        turtle.frameIndexMap = parseFrameMap("012\nAR");
        turtle.patrolLength = 580;
        turtle.spriteWidth = 44;
        turtle.spriteHeight = 45;
        turtle.hitHeight = 36;
        turtle.maxX = 319;
        turtle.attackFrames = "00AAA00";
        turtle.hitFrames = "0RRR";
        turtle.speed = 20;
        turtle.maxHealth = 30;
        turtle.points = 150;
        return turtle;
    }

    public static EnemyType setupCrab(EnemyType crab) {
        applyDefaults(crab);
        // The digits appear out of order, so '1' maps to 0, '2' maps to 1 and '0' maps to 2: frame
        // '0' is drawn from column 2.
        crab.frameIndexMap = parseFrameMap("120\nAR");
        crab.spriteWidth = 55;
        crab.spriteHeight = 25;
        crab.maxX = 280;
        crab.patrolLength = 320;
        crab.moveFrames = "012";
        crab.attackFrames = "02AA";
        crab.hitFrames = "0RRR";
        crab.maxHealth = 40;
        crab.period = 15;
        crab.speed = 19;
        crab.moveChance = 55;
        crab.points = 200;
        return crab;
    }

    public static EnemyType setupEel(EnemyType eel) {
        applyDefaults(eel);
        // Two rows of two: '0' maps to 0, 'A' to 1, 'B' to 100 and 'R' to 101.
        eel.frameIndexMap = parseFrameMap("0A\nBR");
        eel.spriteWidth = 35;
        eel.spriteHeight = 50;
        eel.hitWidth = 26;
        eel.hitHeight = 17;
        eel.maxX = 200;
        eel.patrolLength = 320;
        eel.moveFrames = "0";
        eel.attackFrames = "0ABB";
        eel.hitFrames = "0RRR";
        eel.bobX = SINE_OFFSETS;
        eel.bobY = SINE_OFFSETS;
        eel.speed = 25;
        eel.maxHealth = 60;
        eel.period = 14;
        eel.hovering = true;
        eel.points = 300;
        return eel;
    }

    public static EnemyType setupSmallEel(EnemyType smallEel) {
        // Keeps the eel's hovering, points and shared sine bob arrays while raising health and
        // period.
        setupEel(smallEel);
        smallEel.maxHealth = 120;
        smallEel.period = 17;
        smallEel.chargeRate = 0;
        smallEel.hitWidth = 28;
        smallEel.hitHeight = 28;
        return smallEel;
    }

    public static EnemyType setupJellyfish(EnemyType jellyfish) {
        applyDefaults(jellyfish);
        jellyfish.frameIndexMap = parseFrameMap("01R");
        jellyfish.spriteWidth = 40;
        jellyfish.spriteHeight = 40;
        jellyfish.limit = 200;
        jellyfish.hitWidth = 21;
        jellyfish.hitHeight = 19;
        jellyfish.maxX = 250;
        jellyfish.patrolLength = 280;
        jellyfish.idleFrames = "0011";
        jellyfish.moveFrames = "0011";
        jellyfish.attackFrames = "0011";
        jellyfish.hitFrames = "0RRR";
        // Both lists have four entries, and each of them sums to zero.
        jellyfish.patrolX = parseList("20,20,-20,-20");
        jellyfish.patrolY = parseList("-20,-20,20,20");
        jellyfish.speed = 24;
        jellyfish.maxHealth = 43;
        jellyfish.period = 10;
        jellyfish.hovering = true;
        jellyfish.points = 200;
        return jellyfish;
    }

    public static EnemyType setupSpiky(EnemyType spiky) {
        applyDefaults(spiky);
        spiky.frameIndexMap = parseFrameMap("01R");
        spiky.spriteWidth = 50;
        spiky.spriteHeight = 80;
        spiky.limit = 100;
        spiky.patrolLength = 200;
        spiky.hitWidth = 15;
        spiky.hitHeight = 25;
        spiky.idleFrames = "000000000000000000RRRRRRRRRRRRRRRR";
        // moveFrames receives the very same string object as idleFrames; the same holds for
        // specialFrames and attackFrames below.
        spiky.moveFrames = spiky.idleFrames;
        spiky.attackFrames = "01R01R";
        spiky.specialFrames = spiky.attackFrames;
        spiky.hitFrames = "0RRR";
        spiky.deathFrames = "R0R0R0R0R0R0R0R0R0R";
        spiky.patrolX = parseList("20,20,-20,-20");
        spiky.patrolY = parseList("-20,-20,20,20");
        spiky.maxX = -1;
        spiky.speed = 50;
        spiky.maxHealth = 200;
        spiky.period = 20;
        spiky.hovering = true;
        spiky.points = 3500;
        return spiky;
    }

    public static EnemyType setupBoss(EnemyType boss) {
        applyDefaults(boss);
        // One character per line stacks the frames vertically: '0' maps to 0, '1' to 100 and '2'
        // to 200.
        boss.frameIndexMap = parseFrameMap("0\n1\n2");
        boss.spriteWidth = 130;
        boss.spriteHeight = 30;
        boss.limit = 500;
        boss.hitWidth = 60;
        boss.hitHeight = 50;
        boss.maxX = 800;
        // This reads maxX, so it must stay after the line above that sets maxX to 800; moved
        // earlier, it would pick up the default of 280.
        boss.patrolLength = boss.maxX;
        boss.idleFrames = "00112211";
        boss.moveFrames = boss.idleFrames;
        boss.attackFrames = boss.idleFrames;
        boss.hitFrames = "0101";
        boss.deathFrames = "010101010101";
        boss.specialFrames = "00000000001122001122";
        boss.patrolX = parseList("20,20,-20,-20");
        boss.patrolY = parseList("-20,-20,20,20");
        // waveX has nine entries and waveY has twenty, so the two lists differ in length. waveY's
        // entries sum to zero (-450 from the negatives, +450 from the positives).
        boss.waveX = parseList("10,40,60,40,60,40,60,40,10");
        boss.waveY = parseList("-80,-80,-70,-60,-50,-40,-30,-20,-10,-10,10,10,20,30,40,50,60,70,80,80");
        boss.speed = 50;
        boss.maxHealth = 175;
        boss.period = 8;
        boss.hovering = true;
        boss.points = 2000;
        return boss;
    }

    public static EnemyType setupWorm(EnemyType worm) {
        applyDefaults(worm);
        worm.frameIndexMap = parseFrameMap("012");
        worm.spriteWidth = 30;
        worm.spriteHeight = 150;
        worm.hitWidth = 30;
        worm.hitHeight = 100;
        worm.maxX = 100;
        // setAllFrames runs first so that the hitFrames and deathFrames assignments below survive;
        // in the reverse order it would overwrite them.
        setAllFrames(worm, "000111222111");
        worm.hitFrames = "0101010101";
        worm.deathFrames = worm.hitFrames;
        // This copies the maxX of 100 set above, so it depends on coming after that line.
        worm.patrolLength = worm.maxX;
        worm.speed = 50;
        worm.maxHealth = 75;
        worm.period = 13;
        worm.points = 1000;
        return worm;
    }

    public static EnemyType setupSpider(EnemyType spider) {
        applyDefaults(spider);
        spider.frameIndexMap = parseFrameMap("0R");
        spider.spriteWidth = 35;
        spider.spriteHeight = 35;
        spider.hitWidth = 22;
        spider.hitHeight = 22;
        spider.maxX = 250;
        spider.patrolLength = 280;
        spider.limit = 80;
        spider.idleFrames = "0";
        spider.moveFrames = "0";
        spider.attackFrames = "0000";
        spider.hitFrames = "0RRR";
        // Only patrolX is replaced; patrolY stays ZERO_OFFSETS from applyDefaults.
        spider.patrolX = parseList("20,20,-20,-20");
        spider.maxHealth = 75;
        spider.period = 20;
        spider.speed = 29;
        spider.moveChance = 70;
        spider.hovering = true;
        spider.points = 350;
        return spider;
    }

    public static EnemyType setupFlyingBug(EnemyType flyingBug) {
        applyDefaults(flyingBug);
        // The characters are written in reverse, so 'R' maps to 0, '2' to 1, '1' to 2 and '0' to
        // 3.
        flyingBug.frameIndexMap = parseFrameMap("R210");
        flyingBug.spriteWidth = 16;
        flyingBug.spriteHeight = 16;
        flyingBug.limit = 240;
        flyingBug.hitWidth = 24;
        flyingBug.hitHeight = 18;
        flyingBug.maxX = 250;
        flyingBug.patrolLength = 270;
        flyingBug.idleFrames = "0121";
        flyingBug.moveFrames = "0121";
        flyingBug.attackFrames = "0022";
        flyingBug.hitFrames = "0RRR";
        flyingBug.patrolX = parseList("40,40,-40,-40");
        flyingBug.patrolY = parseList("-10,-10,10,10");
        flyingBug.moveChance = 65;
        flyingBug.speed = 33;
        flyingBug.maxHealth = 20;
        flyingBug.period = 7;
        flyingBug.hovering = true;
        flyingBug.mirrored = true;
        flyingBug.points = 50;
        return flyingBug;
    }

    public static EnemyType setupBug(EnemyType bug) {
        // Inherits the flying bug's map, sprite size, limit of 240, patrol lists and speed, and
        // changes only hit box, health, moveChance, period and points.
        setupFlyingBug(bug);
        bug.hitWidth = 26;
        bug.hitHeight = 20;
        bug.maxHealth = 40;
        bug.moveChance = 70;
        bug.period = 15;
        bug.points = 150;
        return bug;
    }

    public static EnemyType setupMoth(EnemyType moth) {
        applyDefaults(moth);
        moth.frameIndexMap = parseFrameMap("012R");
        moth.spriteWidth = 30;
        moth.spriteHeight = 25;
        moth.hitWidth = 22;
        moth.hitHeight = 16;
        moth.moveFrames = "012";
        moth.attackFrames = "0222";
        moth.hitFrames = "0RRR";
        moth.moveChance = 75;
        moth.period = 10;
        moth.maxHealth = 30;
        moth.speed = 21;
        moth.points = 150;
        return moth;
    }

    public static EnemyType setupBigMoth(EnemyType bigMoth) {
        applyDefaults(bigMoth);
        bigMoth.frameIndexMap = parseFrameMap("012R");
        bigMoth.spriteWidth = 68;
        bigMoth.spriteHeight = 75;
        bigMoth.hitWidth = 35;
        bigMoth.hitHeight = 19;
        bigMoth.patrolLength = 1000;
        bigMoth.maxX = 400;
        // setAllFrames sets all six frame strings to "0" first; the lines below then replace move,
        // death and attack, leaving idle, hit and special at "0".
        setAllFrames(bigMoth, "0");
        bigMoth.moveFrames = "01210";
        bigMoth.deathFrames = "RRRRRRRRRRRR";
        bigMoth.attackFrames = "R";
        bigMoth.period = 15;
        bigMoth.maxHealth = 300;
        bigMoth.speed = 50;
        bigMoth.points = 5000;
        return bigMoth;
    }

    public static EnemyType setupDragon(EnemyType dragon) {
        applyDefaults(dragon);
        // Actor.setState skips the height reset for the type that GameScreen exposes as dragon, so
        // this type's limit is not applied on state changes.
        dragon.frameIndexMap = parseFrameMap("01234");
        dragon.hitWidth = 70;
        dragon.hitHeight = 40;
        dragon.offset = 150;
        dragon.maxX = -1;
        dragon.patrolLength = 400;
        dragon.spriteWidth = 75;
        dragon.spriteHeight = 75;
        dragon.moveFrames = "01";
        dragon.idleFrames = "0000000001111111111";
        dragon.attackFrames = "01010101";
        dragon.hitFrames = "01010101";
        dragon.deathFrames = "0101010101010101";
        dragon.specialFrames = "STSTSTSTSTSTSTSTSTST";
        // Twenty copies of 70, matching waveY's twenty entries, which run from 190 down to -190 in
        // steps of 20.
        dragon.waveX = repeatList("70", 20);
        dragon.waveY = parseList("190,170,150,130,110,90,70,50,30,10,-10,-30,-50,-70,-90,-110,-130,-150,-170,-190");
        dragon.bobX = ZERO_OFFSETS;
        dragon.bobY = ZERO_OFFSETS;
        dragon.maxHealth = 160;
        dragon.speed = 10;
        dragon.points = 1500;
        return dragon;
    }

    public static EnemyType setupSlug(EnemyType slug) {
        // Uses the defaults for everything but mirroring and sprite size, and sets no
        // frameIndexMap of its own.
        applyDefaults(slug);
        slug.mirrored = false;
        slug.spriteWidth = 22;
        slug.spriteHeight = 26;
        return slug;
    }

    public static EnemyType setupFireball(EnemyType fireball) {
        applyDefaults(fireball);
        fireball.frameIndexMap = parseFrameMap("0\n1");
        fireball.spriteWidth = 20;
        fireball.spriteHeight = 10;
        fireball.hitWidth = 50;
        fireball.patrolLength = 20;
        fireball.limit = 300;
        fireball.hitHeight = 0;
        fireball.moveFrames = "0";
        fireball.attackFrames = "0";
        fireball.hitFrames = "1";
        fireball.deathFrames = "111";
        fireball.bobX = singleValue(0);
        // Gives {-20, -20, -20}, while singleValue(0) above gives {0}.
        fireball.bobY = repeatList("-20", 3);
        fireball.mirrored = true;
        fireball.hovering = true;
        fireball.period = 13;
        fireball.maxHealth = 5;
        return fireball;
    }

    public static EnemyType setupSmallFireball(EnemyType smallFireball) {
        // Keeps the fireball's map, sprite size, limit of 300, bob arrays and hovering.
        setupFireball(smallFireball);
        smallFireball.patrolLength = 200;
        smallFireball.hitWidth = 150;
        smallFireball.hitHeight = 0;
        smallFireball.moveFrames = "0";
        // One "0" string object is reused for the death, hit and attack frames.
        smallFireball.deathFrames = smallFireball.moveFrames;
        smallFireball.hitFrames = smallFireball.moveFrames;
        smallFireball.attackFrames = smallFireball.moveFrames;
        smallFireball.period = 100;
        smallFireball.maxHealth = 500;
        return smallFireball;
    }

    public static EnemyType setupRocket(EnemyType rocket) {
        applyDefaults(rocket);
        rocket.frameIndexMap = parseFrameMap("01A");
        rocket.spriteWidth = 32;
        rocket.spriteHeight = 32;
        rocket.hitWidth = 150;
        rocket.limit = 200;
        rocket.patrolLength = 200;
        rocket.hitHeight = 0;
        rocket.moveFrames = "01A";
        rocket.hitFrames = rocket.moveFrames;
        rocket.attackFrames = rocket.moveFrames;
        rocket.deathFrames = rocket.moveFrames;
        rocket.bobX = SINE_OFFSETS;
        rocket.bobY = SINE_OFFSETS;
        rocket.mirrored = false;
        rocket.hovering = true;
        rocket.period = 75;
        rocket.maxHealth = 500;
        return rocket;
    }

    public static EnemyType setupPuffer(EnemyType puffer) {
        applyDefaults(puffer);
        puffer.frameIndexMap = parseFrameMap("01A");
        puffer.hitWidth = 50;
        puffer.spriteWidth = 25;
        puffer.spriteHeight = 25;
        puffer.moveFrames = "01";
        puffer.hitFrames = "0";
        puffer.attackFrames = "AAA";
        puffer.deathFrames = "AAA";
        puffer.hitHeight = 0;
        puffer.offset = 0;
        puffer.bobX = ZERO_OFFSETS;
        puffer.bobY = ZERO_OFFSETS;
        puffer.mirrored = false;
        puffer.period = 15;
        puffer.maxHealth = 5;
        return puffer;
    }

    public static EnemyType setupBigPuffer(EnemyType bigPuffer) {
        setupPuffer(bigPuffer);
        // The same map string as the puffer, parsed again into a new array; the array from
        // setupPuffer is replaced.
        bigPuffer.frameIndexMap = parseFrameMap("01A");
        bigPuffer.spriteWidth = 23;
        bigPuffer.spriteHeight = 23;
        bigPuffer.mirrored = true;
        bigPuffer.period = 12;
        bigPuffer.maxHealth = 100;
        return bigPuffer;
    }

    public static EnemyType setupMine(EnemyType mine) {
        // The chain runs defaults, then puffer, then big puffer, then mine, so the mine keeps
        // moveFrames "01", attack and death frames "AAA" and the 23-pixel sprite.
        setupBigPuffer(mine);
        mine.offset = -100;
        mine.maxX = 100;
        mine.patrolLength = 100;
        mine.period = 9;
        mine.maxHealth = 100;
        mine.hitWidth = 0;
        mine.hitHeight = 0;
        mine.bobX = ZERO_OFFSETS;
        mine.bobY = ZERO_OFFSETS;
        mine.mirrored = true;
        mine.limit = 700;
        return mine;
    }

    public static EnemyType setupSpikeBall(EnemyType spikeBall) {
        applyDefaults(spikeBall);
        spikeBall.frameIndexMap = parseFrameMap("01A");
        spikeBall.spriteWidth = 16;
        spikeBall.spriteHeight = 16;
        spikeBall.hitWidth = 10;
        spikeBall.hitHeight = 20;
        spikeBall.limit = 300;
        spikeBall.moveFrames = "A10";
        spikeBall.attackFrames = "AAA";
        spikeBall.hitFrames = "0";
        spikeBall.deathFrames = "AAA";
        spikeBall.bobX = SINE_OFFSETS;
        spikeBall.bobY = SINE_OFFSETS;
        spikeBall.mirrored = false;
        spikeBall.period = 7;
        spikeBall.maxHealth = 5;
        return spikeBall;
    }

    public static EnemyType setupSpiderling(EnemyType spiderling) {
        applyDefaults(spiderling);
        spiderling.frameIndexMap = parseFrameMap("01A");
        spiderling.hitWidth = 80;
        spiderling.hitHeight = 30;
        spiderling.spriteWidth = 16;
        spiderling.spriteHeight = 16;
        spiderling.limit = 300;
        spiderling.moveFrames = "A10";
        spiderling.attackFrames = "AAA";
        spiderling.hitFrames = "0";
        spiderling.deathFrames = "AAA";
        spiderling.bobX = SINE_OFFSETS;
        spiderling.bobY = SINE_OFFSETS;
        spiderling.mirrored = false;
        spiderling.period = 7;
        spiderling.maxHealth = 5;
        return spiderling;
    }

    public static EnemyType setupCoin(EnemyType coin) {
        applyDefaults(coin);
        // All six frame strings become "0". setupBigCoin and setupGem call this setup and then
        // swap in "1" or "2", which the map "012" places at columns 1 and 2.
        setAllFrames(coin, "0");
        coin.frameIndexMap = parseFrameMap("012");
        coin.spriteWidth = 16;
        coin.spriteHeight = 16;
        coin.hitWidth = 0;
        coin.hitHeight = 0;
        coin.offset = 10;
        coin.bobX = ZERO_OFFSETS;
        // Only the vertical bob uses the sine table; bobX stays at the single zero entry.
        coin.bobY = SINE_OFFSETS;
        coin.maxX = -1;
        coin.patrolLength = -1;
        coin.speed = 0;
        coin.mirrored = true;
        coin.period = 0;
        coin.maxHealth = 0;
        coin.points = 35;
        return coin;
    }

    public static EnemyType setupBigCoin(EnemyType bigCoin) {
        setupCoin(bigCoin);
        setAllFrames(bigCoin, "1");
        bigCoin.points = 100;
        return bigCoin;
    }

    public static EnemyType setupGem(EnemyType gem) {
        setupCoin(gem);
        setAllFrames(gem, "2");
        gem.points = 1000;
        return gem;
    }

    /**
     * turnFrames is left untouched, so it keeps the "0121" that applyDefaults copied from
     * moveFrames; this holds for the worm, big moth and coin types.
     */
    private static void setAllFrames(EnemyType enemyType, String str) {
        enemyType.idleFrames = str;
        enemyType.moveFrames = enemyType.idleFrames;
        enemyType.attackFrames = enemyType.idleFrames;
        enemyType.hitFrames = enemyType.idleFrames;
        enemyType.deathFrames = enemyType.idleFrames;
        enemyType.specialFrames = enemyType.idleFrames;
    }

    /* Builds a comma-separated list holding the value the given number of times. */
    private static int[] repeatList(String str, int count) {
        String result = str;
        int i = 1;
        // Appends count - 1 further copies, so a count of 1 or less yields a single value.
        // Example: ("-20", 3) builds "-20,-20,-20", which parses to three entries of -20.
        while (i < count) {
            i++;
            result = result.concat(",").concat(str);
        }
        return parseList(result);
    }

    /* Parses comma-separated integers; returns null on any other character. */
    private static int[] parseList(String str) {
        int sign;
        int count = 1;
        boolean negative = false;
        for (int i = 0; i < str.length(); i++) {
            if (',' == str.charAt(i)) {
                // The array size is the comma count plus one, so "" gives {0} and "1," gives {1,
                // 0}.
                count++;
            }
        }
        int[] values = new int[count];
        int value = 0;
        int index = 0;
        for (int i = 0; i < str.length(); i++) {
            char charAt = str.charAt(i);
            if ('-' == charAt) {
                // A '-' anywhere inside an entry makes the whole entry negative, so "5-" also
                // parses to -5.
                negative = true;
            } else if (' ' != charAt) {
                if (',' == charAt) {
                    if (negative) {
                        sign = -1;
                    } else {
                        sign = 1;
                    }
                    values[index] = sign * value;
                    value = 0;
                    index++;
                    negative = false;
                } else if (!Character.isDigit(charAt)) {
                    return null;
                } else {
                    // Digits build the value left to right. For "-20", '-' sets the flag, '2'
                    // gives 2, and '0' gives 20, which is stored as -20 at the end.
                    value = Character.digit(charAt, 10) + (value * 10);
                }
            }
        }
        if (negative) {
            sign = -1;
        } else {
            sign = 1;
        }
        // The last entry has no comma after it, so it is stored here, after the loop ends.
        values[index] = sign * value;
        return values;
    }

    private static int[] singleValue(int value) {
        int[] values = new int[1];
        values[0] = value;
        return values;
    }
}
