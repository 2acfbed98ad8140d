import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The main gameplay screen.
 *
 * Manages: map rendering, entity updates, monster AI, player input,
 * inventory (10 slots), HP display, event scripts and floor changes.
 */
public final class GameScreen implements StoryData, Scene {

    // ===== Tile map =====
    public TileMap world;

    // ===== Viewport =====
    public int originX;
    /**
     * Top-left of the drawing area; the constructor keeps originX and originY at 0, and most
     * layout positions below are offset by them.
     */
    public int originY;
    /**
     * Screen size is copied from GameCanvas at construction. The map view uses height minus
     * statusBarHeight, so the HUD strip at the bottom does not cover the map.
     */
    public int width;
    public int height;
    /**
     * Height of HUD image 2, which is tiled across the bottom strip. It sets hudTop, the
     * renderer's view height and the message band's position.
     */
    public int statusBarHeight;

    // ===== Menu widgets =====
    public ImageList hudSprites;
    /**
     * Digit images from ui.pak resources 16 to 25. ResourceLoader.drawText indexes them with '0'
     * as the base character when drawing slot counts and labels.
     */
    public ImageList fontSprites;
    /**
     * Item icons from ui.pak resources 8 to 15. drawHud picks one through StoryData.itemTypes, so
     * several item types can share an icon.
     */
    public ImageList itemSprites;
    /**
     * Holds menu.pak resources in load order 16, 17, 18, 15, 19, 14, 0, so images[i] is not
     * resource i. The buttons use entries 0, 1, 2, 5 and 6; render draws entry 3 over a paused
     * game and entry 4 on screen 2.
     */
    public ImageList menuSprites;

    /**
     * Soft-key buttons registered with GameCanvas by load. The status and item buttons are shown
     * during play and hidden while paused, when talkButton is shown in their place.
     */
    public MenuItem itemButton;
    public MenuItem talkButton;
    public MenuItem statusButton;
    public MenuItem systemButton;
    public MenuItem mapButton;

    /**
     * Text for the message screen (id 5); load copies it into messageBox. Later lines of a
     * multi-line dialogue come from messageIds through advanceMessage instead.
     */
    public String message;

    // ===== Inventory =====
    public byte[] slotTypes;
    /**
     * Parallel to slotTypes, the count held in each of the ten slots. Type 0 marks an empty slot.
     * consumeSelectedItem and script opcode 2 shift later slots left, so occupied slots stay
     * packed at the front, and moveSlotCursor relies on this to stop at the first empty slot.
     */
    public short[] slotCounts;
    /**
     * Index 0..9 of the slot used by the fire key. It is not moved when a slot empties, so it can
     * end on an empty slot, which useSelectedItem treats like type 1.
     */
    public int selectedSlot;
    /**
     * Index of the first of the six slots drawn in the HUD. moveSlotCursor keeps selectedSlot
     * within slotScroll..slotScroll+5, so with ten slots this ranges from 0 to 4.
     */
    public int slotScroll;
    /**
     * Cap applied by script opcode 1 when adding to a slot. It is 10 by default and 20 once
     * hasShield is set, either by item type 14 or by progress bit 2 at construction.
     */
    public short maxStack;

    // ===== Story flags =====
    public static boolean hasTorch;
    /**
     * Static, so it outlives the screen; the constructor reloads it from progressFlags bit 1, and
     * opcode 1 sets it for item type 13.
     */
    public static boolean hasBoost;     // raises max health to 150
    /**
     * Reloaded from progressFlags bit 2 and set by item type 14 in opcode 1, together with the new
     * maxStack.
     */
    public static boolean hasShield;    // raises the stack limit to 20
    /**
     * Read from floorFlags bit floor in the constructor before placement. It is not updated when
     * opcode 14 sets that bit during play.
     */
    public static boolean dungeonCleared; // completion flag of the current floor
    /**
     * Kind-0 records carry 0 or 1 in their last field, and only the marker whose value equals
     * floorDelta positions the player. The constructor forces it to 0 on floor 0.
     */
    public static byte floorDelta;      // 1 when the last floor change went down in index
    /**
     * Bit set indexed by isFlagSet and setFlag (bit i lives in word i >> 5), persisted in
     * GameCanvas counters 0 and 1. Opcode 9 sets bits here and kind-5 records read them.
     */
    public int[] itemFlags;             // 2 ints
    /**
     * Door and pickup bits kept in counters 2 to 4, up to 96 bits. They are set by opcode 8 and
     * item types 5, 6 and 11, and placeRecord reads them for kinds 1, 4 and 12 to leave opened
     * objects out.
     */
    public int[] doorFlags;             // 3 ints
    /**
     * Bits set by opcode 12 and read for kind-17 records; only word 0 is written to and read from
     * counter 5.
     */
    public int[] switchFlags;           // 2 ints
    /**
     * Counter 6. Bit 0 backs hasTorch, bit 1 hasBoost, bit 2 hasShield, and bits 3 to 5 are set by
     * item types 15 to 17.
     */
    public int[] progressFlags;         // 1 int
    /**
     * Counter 7. Opcode 14 sets bit n when floor n is completed; the bit drives dungeonCleared and
     * decides which floors the constructor and opcode 6 mark as visited.
     */
    public int[] floorFlags;            // 1 int

    /**
     * Static, so the value changeFloor stores is what the constructor reads to pick the map
     * region, hotspot rectangles and completion bit.
     */
    public static int floor;            // current floor index

    // ===== Entities =====
    public Entity player;
    /**
     * Template sprite 24. On each line-of-sight test in updateMonster and updateSentry it is moved
     * from the watcher toward the player, then back to 0,0.
     */
    public Entity sightProbe;

    // ===== Map scrolling =====
    public int[] currentRegion;
    /**
     * Camera rectangles for this floor from StoryData.hotspotRects, as {left, top, right, bottom}.
     * currentRegion is the one whose interior strictly contains the entry or teleport point, and
     * updateCamera keeps the view inside it.
     */
    public int[][] regions;

    /**
     * Teleport targets as {posX, posY, facing}. Kind-1 records whose param has both top bits set
     * write them, and type-128 triggers read them; both use param & 0x3f as the row.
     */
    public short[][] spawnTable;

    // ===== Collision layers =====
    public int[] moveLayers;
    /**
     * Used for player movement while the hit timer runs. It is moveLayers without layer 5, the
     * layer the monster, sentry and timed-actor updates scan.
     */
    public int[] invulnerableLayers;
    /**
     * Layers 0 and 1 stop chasing monsters, sight probes and shots.
     */
    public int[] blockLayers;
    /**
     * Checked around the player before a bomb is placed; any hit shows a refusal message instead
     * of placing it.
     */
    public int[] bombLayers;

    /**
     * Upper bound for healing and the scale of the HP bar, whose fill is hp * 100 / maxHealth
     * pixels wide.
     */
    public short maxHealth;

    /**
     * Set while a teleport is pending, so updateCamera stops following the player until load moves
     * the player and clears it.
     */
    public boolean cameraLocked;

    /**
     * Display names indexed by floor number, shown by drawFloorMenu through floorList.
     */
    public String[] floorNames;
    /**
     * Which floors the floor menu may offer. The constructor fills it from the highest floor
     * reached and floorFlags, then clears the current floor; opcodes 6 and 14 add entries.
     */
    public boolean[] visitedFloors;
    /**
     * Floor indexes offered by the floor menu. Script opcode 5 fills it from the first seven
     * visitedFloors entries; floorCount entries are valid and floorCursor indexes them.
     */
    public byte[] floorList;
    public short floorCount;
    public short floorCursor;

    // ===== Floor menu =====
    private short[][] menuRows;

    /**
     * Position within messageIds of the line currently shown; advanceMessage moves it forward by
     * one.
     */
    public int messageIndex;

    /**
     * Dialogue line ids for the current conversation, usually a row of StoryData.dialogueRanges.
     * The first is shown through message and the rest by advanceMessage.
     */
    public short[] messageIds;
    /**
     * One-entry list used with single messages, so advanceMessage finds nothing after index 0 and
     * the message screen closes when the text finishes.
     */
    public short[] noMessage;

    /**
     * Player speed per tick along the facing axis, put into velX or velY by setPlayerDirection.
     * Patrolling monsters use 128 and chasing ones 192.
     */
    public int stepDistance;
    /**
     * Set by useSelectedItem before an attack. 2 makes the attack spawn a timed bomb (template
     * 26); any other value spawns a remote bomb (template 28).
     */
    public byte actionMode;

    /**
     * True while a script row is being stepped. It blocks fire-key item use and switches
     * dispatchScript from trigger search to execution.
     */
    public boolean scriptRunning;

    /**
     * Row of scriptCode being run, often taken from an entity's param. Changing param with opcode
     * 7 therefore changes which row that entity's next trigger runs.
     */
    public int scriptIndex;
    /**
     * Offset of the next opcode in the row. Each opcode advances it past its operands, and the
     * script ends when it reaches the row length.
     */
    public int scriptPos;

    /**
     * Script table: a StoryData array of rows of shorts, with an opcode at each scriptPos.
     */
    public short[][] scriptCode;
    /**
     * Entity whose trigger started the script. Opcodes 7 to 13 change or remove it, and cancelling
     * the floor menu restores the player's facing from it.
     */
    public Entity scriptActor;

    /**
     * Entry or teleport point in map coordinates. It picks currentRegion, and for teleports it is
     * the destination load moves the player to.
     */
    public short triggerX;
    public short triggerY;
    /**
     * Facing applied by load after a teleport, taken from the third field of the spawnTable row.
     */
    public byte exitFacing;
    /**
     * Set when a teleport is queued. load applies it while setting up the gameplay screen.
     */
    public boolean exitPending;

    /**
     * HUD geometry is computed once in the constructor from the screen size and HUD image sizes;
     * drawHud reads these fields rather than recomputing them.
     */
    private int hudLeft;
    private int hudTop;
    private int hudRight;
    private int slotAreaRight;
    private int slotStartX;
    private int slotIconX;
    private int hpBarX;
    private int hpBarY;
    private int slotStep;
    private int slotFirstX;
    private int slotY;
    private int slotWidth;
    private int slotHeight;
    private int hpBarLeft;
    private int hpBarTop;
    /**
     * HP value the bar animates toward or away from. Above hp it is either the heal target (while
     * hpAnimating) or a fading damage trail; drawHud steps it once per drawn frame.
     */
    public short displayedHp;
    /**
     * True while healing: drawHud raises hp by one per frame until it reaches displayedHp.
     */
    public boolean hpAnimating;
    /**
     * Rectangles {x, y, width, height} of the two HUD end icons and the six slot positions, filled
     * by the constructor.
     */
    private short[] hudRect;
    private short[] hpRect;
    private short[][] slotRects;

    // ===== Message UI =====
    public Image messageBack;
    /**
     * Images from message.pak, loaded by load the first time screen 4 or 5 appears and drawn by
     * drawMessage as the box frame.
     */
    public Image messageEdge;
    public Image messageArrow;
    /**
     * Text box created once with a single line so its height can fix messageBoxHeight; later text
     * is swapped in with setText.
     */
    public Sprite messageBox;
    /**
     * Top of the message band, placed just above the status bar.
     */
    public int messageBoxY;
    public int messageBoxHeight;

    // ===== Floor menu box =====
    public int floorMenuHeight;
    /**
     * Size and centred position of the floor menu, set by opcode 5 from the row count and the
     * width of a fixed sample string.
     */
    public int floorMenuWidth;
    public int floorMenuX;
    public int floorMenuY;

    // ===== Guard keys =====
    public static int guardKeyA = 7200;
    /**
     * Each guard key is compared with Guard.checks at the index of its letter, A with 0 through H
     * with 7, at the top of the methods below. While a key and its entry differ, those methods
     * return without acting.
     */
    public static int guardKeyB = 26897;
    public static int guardKeyC = 58023;
    public static int guardKeyD = 48929;
    public static int guardKeyE = 63581;
    public static int guardKeyF = 21995;
    public static int guardKeyG = 5516;
    public static int guardKeyH = 23028;

    /**
     * Order matters here. placeRecords needs floorDelta and dungeonCleared; the region search
     * needs triggerX and triggerY, which the player's placement record writes; and updateCamera
     * needs currentRegion.
     */
    public GameScreen() {
        originX = 0;
        originY = 0;
        width = GameCanvas.screenWidth;
        height = GameCanvas.screenHeight;

        slotTypes = new byte[10];
        slotCounts = new short[10];
        selectedSlot = 0;
        slotScroll = 0;
        maxStack = 10;

        itemFlags = new int[2];
        doorFlags = new int[3];
        switchFlags = new int[2];
        progressFlags = new int[1];
        floorFlags = new int[1];

        spawnTable = new short[25][3];
        moveLayers = new int[]{0, 7, 5};
        invulnerableLayers = new int[]{0, 7};
        blockLayers = new int[]{0, 1};
        bombLayers = new int[]{0, 7, 5, 1};
        noMessage = new short[]{0};

        maxHealth = 100;
        cameraLocked = false;
        floorNames = new String[]{
            "雷山村", "雷山山脚入口", "基地地下1层",
            "基地地下2层", "基地地下3层", "基地地下4层(宝软网分享)",
            "基地地下5层", "基地地下6层", "基地地下7层"
        };
        visitedFloors = new boolean[]{
            false, false, false, false, false, false, false, false, false
        };
        floorList = new byte[7];
        hudRect = new short[4];
        hpRect = new short[4];
        slotRects = new short[6][4];

        stepDistance = 320;
        scriptRunning = false;
        exitPending = false;
        hpAnimating = false;

        GameCanvas.restartLoad();
        // Create tile map
        world = new TileMap();

        // Load menu assets
        ResourceLoader.openPak("/menu.pak");
        menuSprites = new ImageList();
        menuSprites.add(ResourceLoader.loadImage(16));
        menuSprites.add(ResourceLoader.loadImage(17));
        menuSprites.add(ResourceLoader.loadImage(18));
        menuSprites.add(ResourceLoader.loadImage(15));
        menuSprites.add(ResourceLoader.loadImage(19));
        menuSprites.add(ResourceLoader.loadImage(14));
        menuSprites.add(ResourceLoader.loadImage(0));

        itemButton = new MenuItem(MenuItem.KIND_ITEM,
            menuSprites.images[1]);
        talkButton = new MenuItem(MenuItem.KIND_TALK,
            menuSprites.images[2]);
        statusButton = new MenuItem(MenuItem.KIND_STATUS,
            menuSprites.images[0]);
        systemButton = new MenuItem(MenuItem.KIND_SYSTEM,
            menuSprites.images[5]);
        mapButton = new MenuItem(MenuItem.KIND_MAP,
            menuSprites.images[6]);
        ResourceLoader.closePak();

        statusButton.setSize(statusButton.icon.getWidth(), statusButton.icon.getHeight());
        statusButton.setBounds(originX, originY, width, height, 40);
        itemButton.setSize(itemButton.icon.getWidth(), itemButton.icon.getHeight());
        itemButton.setBounds(originX, originY, width, height, 36);
        talkButton.setSize(talkButton.icon.getWidth(), talkButton.icon.getHeight());
        talkButton.setBounds(originX, originY, width, height, 36);
        systemButton.setSize(systemButton.icon.getWidth(), systemButton.icon.getHeight());
        systemButton.setBounds(originX, originY, width, height, 36);
        mapButton.setSize(mapButton.icon.getWidth(), mapButton.icon.getHeight());
        mapButton.setBounds(originX, originY, width, height, 40);

        // Load HUD assets
        ResourceLoader.openPak("/ui.pak");
        hudSprites = new ImageList();
        fontSprites = new ImageList();
        itemSprites = new ImageList();
        int resId;

        // Resources 0-7: HUD sprites
        resId = 0;
        // Resource numbers in ui.pak are contiguous, so three loops split them into HUD, item and
        // digit lists, each indexed from 0.
        while (resId <= 7) {
            hudSprites.add(ResourceLoader.loadImage(resId));
            resId++;
        }
        // Resources 8-15: item sprites
        resId = 8;
        while (resId <= 15) {
            itemSprites.add(ResourceLoader.loadImage(resId));
            resId++;
        }
        // Resources 16-25: font digits
        resId = 16;
        while (resId <= 25) {
            fontSprites.add(ResourceLoader.loadImage(resId));
            resId++;
        }
        ResourceLoader.closePak();

        // Compute HUD layout
        statusBarHeight = hudSprites.heightOf(2);
        hudLeft = originX + 12;
        hudTop = originY + height - statusBarHeight;
        hudRight = width - 24;
        slotAreaRight = hudRight - 18;
        slotStartX = hudLeft + 9;
        slotIconX = hudLeft + 3;
        hpBarX = hudLeft + hudRight - 9;
        hpBarY = hudTop + 10;
        slotWidth = hudSprites.widthOf(4);
        slotHeight = hudSprites.heightOf(4);
        // With width 240 and a 24-wide slot image: hudRight is 216, slotAreaRight 198, and 198 / 6
        // - 24 leaves a 9-pixel gap. The first slot starts at 12 + 9 + 4 = 25, and slotStep
        // becomes 33, so the six slots fill the area with the gap split around each.
        slotStep = slotAreaRight / 6 - slotWidth;
        slotFirstX = slotStartX + (slotStep >> 1);
        slotStep += slotWidth;
        // Subtraction binds before the shift, so this is hudTop plus half the spare height; a
        // 30-pixel bar and a 24-pixel slot give an offset of 3.
        slotY = hudTop + (statusBarHeight - slotHeight >> 1);
        // Centres the 100-pixel HP bar; a width of 240 gives hpBarLeft 70.
        hpBarLeft = originX + (width - 100 >> 1);
        hpBarTop = 3;

        hudRect[0] = (short) slotIconX;
        hudRect[1] = (short) hpBarY;
        hudRect[2] = (short) hudSprites.widthOf(0);
        hudRect[3] = (short) hudSprites.heightOf(0);

        hpRect[0] = (short) hpBarX;
        hpRect[1] = hudRect[1];
        hpRect[2] = hudRect[2];
        hpRect[3] = hudRect[3];

        int si = 0;
        while (si < 6) {
            // Slot si sits at slotFirstX + slotStep * si, the same formula drawHud uses when
            // painting.
            slotRects[si][0] = (short) (slotFirstX + slotStep * si);
            slotRects[si][1] = (short) slotY;
            slotRects[si][2] = (short) slotWidth;
            slotRects[si][3] = (short) slotHeight;
            si++;
        }

        // Read saved flags from GameCanvas counters
        itemFlags[0] = GameCanvas.getCounter(0);
        itemFlags[1] = GameCanvas.getCounter(1);
        doorFlags[0] = GameCanvas.getCounter(2);
        doorFlags[1] = GameCanvas.getCounter(3);
        doorFlags[2] = GameCanvas.getCounter(4);
        switchFlags[0] = GameCanvas.getCounter(5);
        progressFlags[0] = GameCanvas.getCounter(6);
        floorFlags[0] = GameCanvas.getCounter(7);

        // Load the map of the current floor
        world.sortSprites(world.loadRegion(floor, ResourceLoader.regionBase, 100), 0);

        // Create renderer
        world.createRenderer();
        world.renderer.setViewSize(width,
            height - statusBarHeight);
        world.renderer.setOrigin(originX, originY);

        // Get player entity (always at index 0)
        player = world.spriteArray[0];
        // The player goes on layer 3, which none of the per-frame update loops scan.
        world.addSpriteToLayer(3, player);

        // Floor 0 always uses the entry marker whose last field is 0, whatever the previous move
        // set.
        if (floor == 0) {
            floorDelta = 0;
        }

        // Flag byte 0 is the highest floor reached, raised by opcodes 4 and 6. It limits which
        // floors are marked visited below.
        byte maxFloor = GameCanvas.getFlagByte(0);
        // Must be set before placeRecords, which removes patrol monsters (kind 2) on completed
        // floors.
        dungeonCleared = isFlagSet(floorFlags, floor);

        // Takes every placement record in the map and hands it to placeRecords, which also
        // positions the player and sets triggerX and triggerY.
        placeRecords(world.takeSpritesInRect(0, 0,
            world.cellCount, world.gridArea));

        // Read saved inventory slots
        slotTypes[0] = 1;
        slotTypes[1] = GameCanvas.getFlagByte(8);
        slotCounts[1] = GameCanvas.getFlagByte(9);
        slotTypes[2] = GameCanvas.getFlagByte(10);
        slotCounts[2] = GameCanvas.getFlagByte(11);
        slotTypes[3] = GameCanvas.getFlagByte(12);
        slotCounts[3] = GameCanvas.getFlagByte(13);
        slotTypes[4] = GameCanvas.getFlagByte(14);
        slotCounts[4] = GameCanvas.getFlagByte(15);
        slotTypes[5] = GameCanvas.getFlagByte(16);
        slotCounts[5] = GameCanvas.getFlagByte(17);
        slotTypes[6] = GameCanvas.getFlagByte(18);
        slotCounts[6] = GameCanvas.getFlagByte(19);
        slotTypes[7] = GameCanvas.getFlagByte(20);
        slotCounts[7] = GameCanvas.getFlagByte(21);
        slotTypes[8] = GameCanvas.getFlagByte(22);
        slotCounts[8] = GameCanvas.getFlagByte(23);
        slotTypes[9] = GameCanvas.getFlagByte(24);
        slotCounts[9] = GameCanvas.getFlagByte(25);

        // Probe entity used for monster line-of-sight checks
        sightProbe = world.spriteArray[24];
        world.addSprite(sightProbe);

        // Set up hotspot regions for this floor
        regions = StoryData.hotspotRects[floor];
        int ri = regions.length - 1;
        while (ri >= 0) {
            if (triggerX > regions[ri][0]
                && triggerX < regions[ri][2]
                && triggerY > regions[ri][1]
                && triggerY < regions[ri][3]) {
                currentRegion = regions[ri];
                break;
            }
            ri--;
        }

        // false makes the view jump straight to the target instead of scrolling.
        updateCamera(false);

        // Read saved HP
        player.hp = GameCanvas.getShortValue(2);
        displayedHp = player.hp;

        // Read story progression flags
        hasTorch = isFlagSet(progressFlags, 0);
        hasBoost = isFlagSet(progressFlags, 1);
        hasShield = isFlagSet(progressFlags, 2);
        if (hasShield) {
            maxStack = 20;
        }
        if (hasBoost) {
            maxHealth = 150;
        }

        // Mark floors as visited
        switch (maxFloor) {
            // Cases fall through, so a highest floor of n checks every floor from n down to 2.
            // Floor k is marked only if floor k-1 is complete, while floors 0 and 1 are marked
            // once n is at least 1. For n = 3 with floorFlags bits 0 and 2 set, floor 3 is marked,
            // floor 2 is not, and floors 1 and 0 are. A value outside 0..8 marks nothing.
            case 8:
                if (isFlagSet(floorFlags, 7)) {
                    visitedFloors[8] = true;
                }
            case 7:
                if (isFlagSet(floorFlags, 6)) {
                    visitedFloors[7] = true;
                }
            case 6:
                if (isFlagSet(floorFlags, 5)) {
                    visitedFloors[6] = true;
                }
            case 5:
                if (isFlagSet(floorFlags, 4)) {
                    visitedFloors[5] = true;
                }
            case 4:
                if (isFlagSet(floorFlags, 3)) {
                    visitedFloors[4] = true;
                }
            case 3:
                if (isFlagSet(floorFlags, 2)) {
                    visitedFloors[3] = true;
                }
            case 2:
                if (isFlagSet(floorFlags, 1)) {
                    visitedFloors[2] = true;
                }
            case 1:
                visitedFloors[1] = true;
            case 0:
                visitedFloors[0] = true;
                break;
        }
        // The floor being played is never offered by the floor menu.
        visitedFloors[floor] = false;
    }

    /**
     * Handles the placement records from last to first, one placeRecord call each.
     */
    private void placeRecords(short[][] table) {
        if (guardKeyE != Guard.checks[4]) {
            return;
        }
        // Walks records from last to first. When two kind-0 markers share floorDelta, the one with
        // the lower index is applied last and wins.
        int i = table.length - 1;
        while (i >= 0) {
            placeRecord(table[i]);
            i--;
        }
    }

    /**
     * Record layout is {kind, cellX, cellY, facing code, param}. Kind 0 is a player entry marker;
     * any other kind spawns from the spriteArray template with that index and is configured by
     * kind.
     */
    private void placeRecord(short[] record) {
        if (guardKeyB != Guard.checks[1]) {
            return;
        }
        int i;
        Entity entity;
        if (record[0] == 0) {
            // Only the marker whose param equals floorDelta is used. A floor can therefore hold
            // one marker for arrival from a lower index or a fresh start (0), and one for arrival
            // from a higher index (1).
            if (record[4] == floorDelta) {
                // Positions are cell centres scaled by 64. Addition binds tighter than <<, so with
                // gridWidth 16 and cell 3 the x is (48 + 8) << 6 = 3584.
                player.placeAt(
                    record[1] * world.gridWidth
                        + (world.gridWidth >> 1) << 6,
                    record[2] * world.gridHeight
                        + (world.gridHeight >> 1) << 6);
                // The entry point is also what the constructor uses to select the camera region.
                triggerX = player.posX;
                triggerY = player.posY;
                // Facing codes map 0 to 4 (down), 1 to 2 (right), 2 to 0 (up) and 3 to 6 (left).
                // setPlayerDirection moves facing 0 with negative velY and facing 2 with positive
                // velX.
                switch (record[3]) {
                    case 0:
                        faceDirection(player, (byte) 4);
                        break;
                    case 1:
                        faceDirection(player, (byte) 2);
                        break;
                    case 2:
                        faceDirection(player, (byte) 0);
                        break;
                    case 3:
                        faceDirection(player, (byte) 6);
                        break;
                }
            }
        } else {
            entity = world.spriteArray[record[0]].spawn();
            entity.placeAt(
                record[1] * world.gridWidth
                    + (world.gridWidth >> 1) << 6,
                record[2] * world.gridHeight
                    + (world.gridHeight >> 1) << 6);
            switch (record[3]) {
                case 0:
                    entity.facing = 4;
                    break;
                case 1:
                    entity.facing = 2;
                    break;
                case 2:
                    entity.facing = 0;
                    break;
                case 3:
                    entity.facing = 6;
                    break;
            }
            // param is narrowed to a byte, which keeps the low eight bits that the masks test. For
            // example, 197 becomes -59, yet -59 & 0xc0 is still 192 and -59 & 0x3f is 5.
            entity.kind = (byte) record[0];
            entity.param = (byte) record[4];
            // Every entity is first added to its template layer; the branches below take it out
            // again when saved state says it is gone.
            world.addSpriteToLayer(entity.layer, entity);
            switch (record[0]) {
                // Kind 1: the top two bits of param choose the role. With 11, the record stores a
                // teleport destination and the marker is removed; with 00 and its door bit set,
                // the object is removed. Otherwise it stays as a trigger with the itemEffects
                // script.
                case 1:
                    if ((entity.param & 0xc0) == 192) {
                        i = entity.param & 0x3f;
                        spawnTable[i][0] = entity.posX;
                        spawnTable[i][1] = entity.posY;
                        spawnTable[i][2] = entity.facing;
                        world.removeSpriteFromCell(entity.layer, entity);
                    } else if ((entity.param & 0xc0) == 0
                        && isFlagSet(doorFlags, entity.param)) {
                        world.removeSpriteFromCell(entity.layer, entity);
                    } else {
                        entity.script = StoryData.itemEffects;
                    }
                    break;
                // Kind 2 patrols. path[0] is home, path[1] is one leg away along the axis given by
                // param bits 6-7 (0 down, 1 up, 2 right, 3 left), and path[4] is the current
                // target. The leg is (param & 0x3f) times gridWidth, so param 0x43 with gridWidth
                // 16 gives a target 48 units above home.
                case 2:
                    entity.path = new short[5][2];
                    entity.path[0][0] = entity.posX;
                    entity.path[0][1] = entity.posY;
                    entity.facing = record[3];
                    i = (entity.param & 0x3f) * world.gridWidth;
                    // facing is forced to 4 before faceDirection runs, so direction 0 keeps the
                    // template animation and the other directions play their idle turn.
                    entity.facing = 4;
                    switch (entity.param >> 6 & 3) {
                        case 0:
                            faceDirection(entity, (byte) 4);
                            entity.path[1][0] = entity.posX;
                            entity.path[1][1] = (short) (entity.posY + i);
                            entity.path[2][0] = entity.posX;
                            entity.path[2][1] = (short) (entity.posY - i);
                            entity.path[3][0] = entity.posX;
                            entity.path[3][1] = (short) (entity.posY + i * 2);
                            break;
                        case 1:
                            faceDirection(entity, (byte) 0);
                            entity.path[1][0] = entity.posX;
                            entity.path[1][1] = (short) (entity.posY - i);
                            entity.path[2][0] = entity.posX;
                            entity.path[2][1] = (short) (entity.posY + i);
                            entity.path[3][0] = entity.posX;
                            entity.path[3][1] = (short) (entity.posY - i * 2);
                            break;
                        case 2:
                            faceDirection(entity, (byte) 2);
                            entity.path[1][0] = (short) (entity.posX + i);
                            entity.path[1][1] = entity.posY;
                            entity.path[2][0] = (short) (entity.posX - i);
                            entity.path[2][1] = entity.posY;
                            entity.path[3][0] = (short) (entity.posX + i * 2);
                            entity.path[3][1] = entity.posY;
                            break;
                        case 3:
                            faceDirection(entity, (byte) 6);
                            entity.path[1][0] = (short) (entity.posX - i);
                            entity.path[1][1] = entity.posY;
                            entity.path[2][0] = (short) (entity.posX + i);
                            entity.path[2][1] = entity.posY;
                            entity.path[3][0] = (short) (entity.posX - i * 2);
                            entity.path[3][1] = entity.posY;
                            break;
                    }
                    // Setting path[4] to path[1] and nextState to 1 makes the first update walk
                    // the leg away from home.
                    entity.path[4][0] = entity.path[1][0];
                    entity.path[4][1] = entity.path[1][1];
                    entity.nextState = 1;
                    // Patrols vanish on a floor whose completion bit was set when the screen was
                    // built.
                    if (dungeonCleared) {
                        world.removeSprite(entity);
                    }
                    break;
                // Kind 3 is a timed hazard run by updateHazards. For facings other than 4 it
                // starts on animation 1 with a first delay of param ticks.
                case 3:
                    if (entity.facing != 4) {
                        entity.setAnim(1, 0);
                        entity.timers[0] = entity.param;
                    }
                    break;
                // Kind-4 objects stay removed once their door bit is set, either by opcode 8 or by
                // item types 6 and 11.
                case 4:
                    if (isFlagSet(doorFlags, entity.param)) {
                        world.removeSpriteFromCell(entity.layer, entity);
                    } else {
                        entity.script = StoryData.itemEffects;
                    }
                    break;
                // Kind-5 switches whose itemFlags bit is set are placed already used, with the
                // same state, animation and script that opcode 9 gives them; the others run
                // hintScripts.
                case 5:
                    if (isFlagSet(itemFlags, entity.param)) {
                        entity.state = 0;
                        entity.param = 0;
                        entity.setAnim(1, 0);
                        entity.script = StoryData.itemEffects;
                    } else {
                        entity.script = StoryData.hintScripts;
                    }
                    break;
                // Kind-6 shooters show animation 1 when facing right and animation 2 when facing
                // left.
                case 6:
                    if (entity.facing == 2) {
                        entity.setAnim(1, 0);
                    }
                    if (entity.facing == 6) {
                        entity.setAnim(2, 0);
                    }
                    break;
                // Kinds 9, 10, 11, 15 and 16 restore a state from a saved flag byte and copy it
                // into param, which a trigger then uses as the script row. Opcode 7 writes the
                // same bytes back.
                case 9:
                    entity.state = GameCanvas.getFlagByte(1);
                    entity.script = StoryData.npcScripts;
                    entity.param = entity.state;
                    break;
                case 10:
                    entity.state = GameCanvas.getFlagByte(2);
                    entity.script = StoryData.triggerScripts;
                    entity.param = entity.state;
                    break;
                case 11:
                    // Kind 11 with param 1 reads byte 4, where -1 (written by opcode 11) removes
                    // it; other kind-11 objects read byte 3.
                    if (entity.param == 1) {
                        entity.state = GameCanvas.getFlagByte(4);
                        if (entity.state == -1) {
                            world.removeSprite(entity);
                        } else {
                            entity.state = GameCanvas.getFlagByte(4);
                            entity.script = StoryData.lockScripts;
                            entity.param = entity.state;
                        }
                    } else {
                        entity.state = GameCanvas.getFlagByte(3);
                        entity.script = StoryData.objectScripts;
                        entity.param = entity.state;
                    }
                    break;
                case 12:
                    if (isFlagSet(doorFlags, entity.param)) {
                        world.removeSpriteFromCell(entity.layer, entity);
                    } else {
                        entity.script = StoryData.itemEffects;
                    }
                    break;
                // Sentries use param as the number of ticks between turns, loaded into timers[0].
                case 14:
                    entity.timers[0] = entity.param;
                    break;
                case 15:
                    entity.state = GameCanvas.getFlagByte(6);
                    if (entity.state == -1) {
                        world.removeSprite(entity);
                    } else {
                        entity.script = StoryData.wallScripts;
                        entity.param = entity.state;
                    }
                    break;
                case 16:
                    entity.state = GameCanvas.getFlagByte(5);
                    entity.script = StoryData.noteScripts;
                    entity.param = entity.state;
                    break;
                // Kind 17 starts in state 5, where updateTimedActor spawns particles. Once its
                // switch bit is set it gets param 0, which the layer-5 fire scan in
                // checkScriptTriggers skips.
                case 17:
                    entity.state = 5;
                    entity.nextState = 5;
                    if (isFlagSet(switchFlags, entity.param)) {
                        entity.param = 0;
                        entity.script = StoryData.itemEffects;
                    } else {
                        entity.script = StoryData.spriteSizes;
                    }
                    break;
                // Kinds 19 and 22 use the template's state as their script row; kinds 20 and 21
                // need no setup.
                case 19:
                    entity.script = StoryData.zoneScripts;
                    entity.param = entity.state;
                    break;
                case 20:
                case 21:
                    break;
                case 22:
                    entity.script = StoryData.chestScripts;
                    entity.param = entity.state;
                    break;
            }
        }
    }

    /** Check if flag bit i is set. */
    private static boolean isFlagSet(int[] flags, int i) {
        if (guardKeyB != Guard.checks[1]) {
            return false;
        }
        // Bit i lives in word i >> 5 at position i - 32 * word, which is i & 31; for i = 37 this
        // reads bit 5 of word 1. The shift is evaluated before the &.
        int word = i >> 5;
        return (1 << i - word * 32 & flags[word]) != 0;
    }

    /** Set flag bit i. */
    private static void setFlag(int[] flags, int i) {
        if (guardKeyG != Guard.checks[6]) {
            return;
        }
        // Same word and bit split as isFlagSet. Bits are only ever set here, never cleared.
        int word = i >> 5;
        flags[word] = 1 << i - word * 32 | flags[word];
    }

    // ===== Scene interface =====

    public final void load() {
        if (guardKeyC != Guard.checks[2]) {
            return;
        }
        // Sets up the soft keys and resources for the screen id GameCanvas reports as current.
        // Screen 0 also applies a queued teleport, so the move, facing and camera snap happen
        // behind the screen change that findTriggeredScript requested.
        switch (GameCanvas.currentScreenId) {
            case 0: // gameplay
                GameCanvas.clearMenuItems();
                GameCanvas.addMenuItem(statusButton);
                GameCanvas.addMenuItem(itemButton);
                GameCanvas.addMenuItem(talkButton);
                // The talk button is registered but stays hidden until the game is paused.
                talkButton.visible = false;
                if (exitPending) {
                    // The player is moved to the stored destination. cameraLocked is cleared
                    // before the snap because updateCamera does nothing while it is set.
                    player.moveTo(triggerX, triggerY);
                    setPlayerDirection(exitFacing);
                    cameraLocked = false;
                    updateCamera(false);
                    exitPending = false;
                }
                break;
            case 1:
                break;
            case 2:
            case 6:
                GameCanvas.clearMenuItems();
                GameCanvas.addMenuItem(systemButton);
                GameCanvas.addMenuItem(mapButton);
                break;
            case 3:
                GameCanvas.clearMenuItems();
                GameCanvas.buildMenu(2, 0, 0);
                break;
            case 4:
                // Message images and the box are built only once, on the first visit to screen 4
                // or 5. The one-line text gives messageBox a height for sizing the band: with a
                // 20-pixel box, height 320 and a 30-pixel status bar, messageBoxHeight is 44 and
                // messageBoxY is 246.
                if (messageBack == null) {
                    ResourceLoader.openPak("/message.pak");
                    messageBack = ResourceLoader.loadImage(0);
                    messageEdge = ResourceLoader.loadImage(1);
                    messageArrow = ResourceLoader.loadImage(2);
                    ResourceLoader.closePak();
                }
                if (messageBox == null) {
                    messageBox = new Sprite(1,
                        width - 8, 0, -1, -1, 0, 4);
                    messageBox.setText("\n");
                    messageBox.scrollY = 0;
                    messageBox.setSize(
                        messageBox.width, messageBox.height);
                    messageBoxHeight = messageBox.height + 24;
                    messageBoxY = originY + height - messageBoxHeight
                        - statusBarHeight;
                }
                break;
            case 5: // message
                if (messageBack == null) {
                    ResourceLoader.openPak("/message.pak");
                    messageBack = ResourceLoader.loadImage(0);
                    messageEdge = ResourceLoader.loadImage(1);
                    messageArrow = ResourceLoader.loadImage(2);
                    ResourceLoader.closePak();
                }
                if (messageBox == null) {
                    messageBox = new Sprite(1,
                        width - 8, 0, -1, -1, 0, 4);
                    messageBox.setText("\n");
                    messageBox.scrollY = 0;
                    messageBox.setSize(
                        messageBox.width, messageBox.height);
                    messageBoxHeight = messageBox.height + 24;
                    messageBoxY = originY + height - messageBoxHeight
                        - statusBarHeight;
                }
                // Only screen 5 puts the current message into the box; screen 4 shows whatever
                // text it last held.
                messageBox.setText(message);
                break;
        }
    }

    /**
     * Update camera position based on player facing and
     * hotspot region bounds.
     */
    private void updateCamera(boolean timed) {
        if (guardKeyD != Guard.checks[3]) {
            return;
        }
        // The target leads the player by a sixth of the view in the facing direction and is then
        // clamped per axis. A region no wider than the view centres on the region; otherwise the
        // target stays at least half a view inside it. Both sides of each test are doubled, so
        // halving happens only once at the end.
        if (!cameraLocked) {
            int camX = player.posX;
            int camY = player.posY;
            int targetX;
            int targetY;
            switch (player.facing) {
                case 0:
                    camY = player.posY
                        - (world.renderer.viewHeight / 6);
                    break;
                case 2:
                    camX = player.posX
                        + (world.renderer.viewWidth / 6);
                    break;
                case 4:
                    camY = player.posY
                        + (world.renderer.viewHeight / 6);
                    break;
                case 6:
                    camX = player.posX
                        - (world.renderer.viewWidth / 6);
                    break;
            }
            // For region x 0..480 and a 240-wide view: camX 50 gives 100 < 240, so targetX is 120;
            // camX 430 gives 1100 > 960, so targetX is (960 - 240) >> 1 = 360; camX 200 is kept as
            // is.
            if (currentRegion[2] - currentRegion[0]
                    <= world.renderer.viewWidth) {
                targetX = currentRegion[2] + currentRegion[0]
                    >> 1;
            } else if (camX * 2
                    < currentRegion[0] * 2 + world.renderer.viewWidth) {
                targetX = currentRegion[0] * 2
                    + world.renderer.viewWidth >> 1;
            } else if (camX * 2 + world.renderer.viewWidth
                    > currentRegion[2] * 2) {
                targetX = currentRegion[2] * 2
                    - world.renderer.viewWidth >> 1;
            } else {
                targetX = camX;
            }
            // The vertical clamp is the same test, written with the view height subtracted on the
            // left. A region 200 tall under a 260-high view simply centres at (top + bottom) >> 1.
            if (currentRegion[3] - currentRegion[1]
                    <= world.renderer.viewHeight) {
                targetY = currentRegion[3] + currentRegion[1]
                    >> 1;
            } else if (camY * 2 - world.renderer.viewHeight
                    < currentRegion[1] * 2) {
                targetY = currentRegion[1] * 2
                    + world.renderer.viewHeight >> 1;
            } else if (camY * 2 + world.renderer.viewHeight
                    > currentRegion[3] * 2) {
                targetY = currentRegion[3] * 2
                    - world.renderer.viewHeight >> 1;
            } else {
                targetY = camY;
            }
            // The gameplay frame passes true for a gradual scroll; the constructor and load pass
            // false to jump.
            if (timed) {
                world.renderer.smoothScrollTo(targetX, targetY,
                    50, 50);
            } else {
                world.renderer.scrollTo(targetX, targetY);
            }
        }
    }

    private boolean isOffscreen(Entity e) {
        if (guardKeyB != Guard.checks[1]) {
            return false;
        }
        // The view rectangle is widened by 100 units on each side. Entities outside it skip the
        // on-screen branches of the monster and hazard updates but stay on the map.
        return !(e.posX < world.renderer.viewX
            + world.renderer.viewWidth + 100
            && e.posX > world.renderer.viewX - 100
            && e.posY < world.renderer.viewY
            + world.renderer.viewHeight + 100
            && e.posY > world.renderer.viewY - 100);
    }

    /**
     * Per-frame logic for the current screen id. Gameplay updates run only on screen 0, and every
     * other screen handles just its own keys, so scripts, monsters and timers stand still while a
     * message, menu or floor list is up.
     */
    public final void advance() {
        if (guardKeyD != Guard.checks[3]) {
            return;
        }
        // An open GameCanvas menu panel clears the pause flag first.
        if (GameCanvas.menuPanel != null) {
            GameCanvas.setPaused(false);
        }

        // While paused, only the resume key is handled
        if (GameCanvas.paused) {
            // The button swap is repeated on every paused frame; the same key that pauses the game
            // below also resumes it here.
            talkButton.visible = true;
            statusButton.visible = false;
            itemButton.visible = false;
            if (GameCanvas.isKeyPressed(65536)) {
                GameCanvas.setPaused(false);
                talkButton.visible = false;
                statusButton.visible = true;
                itemButton.visible = true;
            }
            return;
        }

        switch (GameCanvas.currentScreenId) {
            case 0: // gameplay
                // The player moves before monsters and hazards, so their overlap tests see this
                // frame's player position. The camera follows after all movement, and scripts run
                // last.
                updatePlayer();
                moveSlotCursor();
                updateMonsters();
                updateBombs();
                updateDoors();
                updateHazards();
                updateShots();
                updateParticles();
                updateScriptActors();
                updateCamera(true);
                dispatchScript();
                // Checked after the updates, so this frame's movement has already happened before
                // the switch to the menu screen (3).
                if (GameCanvas.isKeyPressed(1179648)) {
                    GameCanvas.setPendingScreen(3);
                    return;
                }
                if (GameCanvas.isKeyPressed(65536)) {
                    GameCanvas.setPaused(true);
                    talkButton.visible = true;
                    statusButton.visible = false;
                    itemButton.visible = false;
                }
                break;
            case 1:
                break;
            case 2:
                // Screen 2 is reached when the death animation ends in updatePlayer. Continuing
                // stores maxHealth as the saved HP before switching to screen 6.
                if (GameCanvas.isKeyPressed(327712)) {
                    // Continue with full health
                    GameCanvas.setShortValue(2, maxHealth);
                    GameCanvas.changeScreen(6);
                    return;
                }
                if (GameCanvas.isKeyPressed(1179648)) {
                    GameCanvas.changeScreen(2);
                    return;
                }
                break;
            case 6: // floor selection
                // The floor menu cursor stays within 0..floorCount-1.
                if (GameCanvas.isKeyPressed(4100)) {
                    if (floorCursor > 0) {
                        floorCursor--;
                    }
                    return;
                }
                if (GameCanvas.isKeyPressed(8448)) {
                    if (floorCursor < floorCount - 1) {
                        floorCursor++;
                    }
                    return;
                }
                // pick the highlighted floor
                if (GameCanvas.isKeyPressed(262176)) {
                    // floorList maps the highlighted row to a floor index; changeFloor then saves
                    // and switches screens.
                    changeFloor(floorList[floorCursor]);
                    return;
                }
                // cancel
                if (GameCanvas.isKeyPressed(1179648)) {
                    // Cancelling turns the player back to the facing of the entity that opened the
                    // menu and returns to gameplay.
                    setPlayerDirection(scriptActor.facing);
                    GameCanvas.setPendingScreen(0);
                }
                break;
            case 3:
                // A result of -2 from updateMenu returns to play; 1 saves to slot 1 and moves to
                // screen 2. Other results change nothing here.
                switch (GameCanvas.updateMenu()) {
                    case -2:
                        GameCanvas.clearScreenCache();
                        GameCanvas.setPendingScreen(0);
                        break;
                    case 1:
                        GameCanvas.clearScreenCache();
                        GameCanvas.saveSlot(1);
                        GameCanvas.changeScreen(2);
                        break;
                }
                break;
            case 4:
                // On screen 4, only the slot cursor moves.
                moveSlotCursor();
                break;
            case 5: // message
                // When the box has shown all its text, the next dialogue line replaces it; after
                // the last line the game returns to screen 0.
                if (messageBox.isFinished()) {
                    if (!advanceMessage()) {
                        GameCanvas.setPendingScreen(0);
                    }
                }
                break;
        }
    }

    private boolean advanceMessage() {
        if (guardKeyG != Guard.checks[6]) {
            return false;
        }
        if (messageIndex >= messageIds.length - 1) {
            return false;
        }
        messageBox.setText(StoryData.dialogueLines[messageIds[messageIndex + 1]]);
        messageIndex++;
        return true;
    }

    /** Read directional key (UP=1, DOWN=2, LEFT=3, RIGHT=4). */
    private static byte readDirectionKey() {
        if (guardKeyB != Guard.checks[1]) {
            return 0;
        }
        // Directions are tested in a fixed order, so holding up and left together reports up. They
        // are read with isKeyAny rather than the isKeyPressed tests used for single actions.
        if (GameCanvas.isKeyAny(4100)) { // UP
            return 1;
        }
        if (GameCanvas.isKeyAny(8448)) { // DOWN
            return 2;
        }
        if (GameCanvas.isKeyAny(16400)) { // LEFT
            return 3;
        }
        if (GameCanvas.isKeyAny(32832)) { // RIGHT
            return 4;
        }
        return 0;
    }

    // ===== Player update =====
    /** Main player update: movement, attack, death. */
    private void updatePlayer() {
        if (guardKeyE != Guard.checks[4]) {
            return;
        }
        byte dir;

        // nextState starts equal to state and newFacing equal to facing. The switch proposes
        // changes, and setPlayerDirection is called only if one of them differs.
        player.nextState = player.state;
        short newFacing = player.facing;
        switch (player.state) {
            case 0: // idle
                // From idle, a direction proposes walking and names a facing. setPlayerDirection
                // only turns the player when the facing differs, so the first press turns and the
                // same direction on a later frame starts walking.
                dir = readDirectionKey();
                switch (dir) {
                    case 1:
                        newFacing = 0;
                        player.nextState = 1;
                        break;
                    case 2:
                        newFacing = 4;
                        player.nextState = 1;
                        break;
                    case 3:
                        newFacing = 6;
                        player.nextState = 1;
                        break;
                    case 4:
                        newFacing = 2;
                        player.nextState = 1;
                        break;
                }

                // FIRE to use item
                if (!scriptRunning
                    && GameCanvas.isKeyPressed(262176)) {
                    // useSelectedItem may set nextState to 2 for bombs, which setPlayerDirection
                    // turns into the attack animation.
                    useSelectedItem();
                    break;
                }
                break;
            case 1: // walking
                // While walking, releasing every direction proposes idle, and a new direction only
                // changes the facing; the state stays 1.
                player.animate();
                dir = readDirectionKey();
                switch (dir) {
                    case 0:
                        player.nextState = 0;
                        break;
                    case 1:
                        newFacing = 0;
                        break;
                    case 2:
                        newFacing = 4;
                        break;
                    case 3:
                        newFacing = 6;
                        break;
                    case 4:
                        newFacing = 2;
                        break;
                }
                // FIRE to use item
                if (!scriptRunning
                    && GameCanvas.isKeyPressed(262176)) {
                    useSelectedItem();
                    break;
                }
                break;
            case 2: // attack
                // Attack state: the bomb spawns on the frame the animation's routeStep equals
                // timers[0], which setPlayerDirection set to 3. The state returns to idle when the
                // animation ends.
                if (player.finished()) {
                    player.nextState = 0;
                } else if (player.routeStep == player.timers[0]) {
                    Entity bomb;
                    if (actionMode == 2) {
                        bomb = world.spriteArray[26].spawn();
                        // Fuse of 75 ticks, counted down in updateBombs.
                        bomb.timers[0] = 75;
                    } else {
                        bomb = world.spriteArray[28].spawn();
                        // The remote bomb is remembered so that item type 7 can detonate it.
                        player.carried = bomb;
                    }
                    // The bomb is placed at the player's offset point 1, relative to the player's
                    // position.
                    bomb.moveTo(
                        player.posX + player.offset.xAt(1),
                        player.posY + player.offset.yAt(1));
                    // Layer 4 is the layer updateBombs scans.
                    world.addSpriteToLayer(4, bomb);
                }
                break;
            case 3: // death
                if (player.finished()) {
                    GameCanvas.setPendingScreen(2);
                }
                break;
        }

        // Zero or negative HP overrides any other proposal, so damage taken earlier turns into the
        // death state here.
        if (player.hp <= 0) {
            player.nextState = 3;
            player.facing = newFacing;
        }

        if (player.nextState != player.state
            || newFacing != player.facing) {
            setPlayerDirection(newFacing);
        }

        // timers[1] is the hit-invulnerability count set by damagePlayer. flip toggles every
        // frame while it runs.
        if (player.timers[1] > 0) {
            player.flip = !player.flip;
            player.timers[1]--;
            // While the hit timer runs, the player collides only with layers 0 and 7 and so passes
            // layer-5 entities; afterwards layer 5 blocks again.
            world.moveSpriteKeep(player, invulnerableLayers,
                false, true, true);
        } else {
            world.moveSpriteKeep(player, moveLayers,
                false, true, true);
        }
    }

    /** Set player animation based on state transition. */
    private void setPlayerDirection(short dir) {
        if (guardKeyH != Guard.checks[7]) {
            return;
        }
        // Applies nextState and dir using fixed animation numbers: idle 0 down, 1 up, 2 right, 3
        // left; walk 4 to 7 in the same order; attack 8 to 11 in the same order; death 12. Walking
        // also sets velX or velY to plus or minus stepDistance, with up and left negative.
        switch (player.state) {
            case 0: // idle
                if (player.nextState == 1) {
                    // From idle, walking starts only when the requested facing is already current;
                    // otherwise only the facing changes and the state stays idle, which gives the
                    // turn-then-walk behaviour.
                    if (dir == player.facing) {
                        switch (dir) {
                            case 0:
                                player.setAnim(5);
                                player.velX = 0;
                                player.velY = -stepDistance;
                                break;
                            case 2:
                                player.setAnim(6);
                                player.velX = stepDistance;
                                player.velY = 0;
                                break;
                            case 4:
                                player.setAnim(4);
                                player.velX = 0;
                                player.velY = stepDistance;
                                break;
                            case 6:
                                player.setAnim(7);
                                player.velX = -stepDistance;
                                player.velY = 0;
                                break;
                        }
                        player.facing = dir;
                        player.state = player.nextState;
                    } else {
                        switch (dir) {
                            case 0:
                                player.setAnim(1);
                                break;
                            case 2:
                                player.setAnim(2);
                                break;
                            case 4:
                                player.setAnim(0);
                                break;
                            case 6:
                                player.setAnim(3);
                                break;
                        }
                        player.facing = dir;
                    }
                } else if (player.nextState == 2) {
                    // Attacks keep the current facing and set timers[0] to 3, the animation step
                    // at which updatePlayer spawns the bomb.
                    switch (player.facing) {
                        case 0:
                            player.setAnim(9);
                            break;
                        case 2:
                            player.setAnim(10);
                            break;
                        case 4:
                            player.setAnim(8);
                            break;
                        case 6:
                            player.setAnim(11);
                            break;
                    }
                    player.state = player.nextState;
                    player.timers[0] = 3;
                } else if (player.nextState == 3) {
                    // Death resets the hit timer, so the flashing and the reduced collision set
                    // end.
                    player.setAnim(12, 0);
                    player.timers[1] = 0;
                    player.flip = true;
                    player.facing = dir;
                    player.state = player.nextState;
                }
                break;
            case 1: // walking
                if (player.nextState == 0) {
                    switch (dir) {
                        case 0:
                            player.setAnim(1);
                            break;
                        case 2:
                            player.setAnim(2);
                            break;
                        case 4:
                            player.setAnim(0);
                            break;
                        case 6:
                            player.setAnim(3);
                            break;
                    }
                    player.velX = 0;
                    player.velY = 0;
                    player.state = player.nextState;
                } else if (player.nextState == 1) {
                    // A walking player only re-aims when the direction changes; the same direction
                    // returns at once with nothing altered.
                    if (dir != player.facing) {
                        switch (dir) {
                            case 0:
                                player.setAnim(5);
                                player.velX = 0;
                                player.velY = -stepDistance;
                                break;
                            case 2:
                                player.setAnim(6);
                                player.velX = stepDistance;
                                player.velY = 0;
                                break;
                            case 4:
                                player.setAnim(4);
                                player.velX = 0;
                                player.velY = stepDistance;
                                break;
                            case 6:
                                player.setAnim(7);
                                player.velX = -stepDistance;
                                player.velY = 0;
                                break;
                        }
                        player.facing = dir;
                    } else {
                        return;
                    }
                } else if (player.nextState == 2) {
                    player.velX = 0;
                    player.velY = 0;
                    switch (player.facing) {
                        case 0:
                            player.setAnim(9);
                            break;
                        case 2:
                            player.setAnim(10);
                            break;
                        case 4:
                            player.setAnim(8);
                            break;
                        case 6:
                            player.setAnim(11);
                            break;
                    }
                    player.state = player.nextState;
                    player.timers[0] = 3;
                } else if (player.nextState == 3) {
                    player.setAnim(12, 0);
                    player.timers[1] = 0;
                    player.flip = true;
                    player.facing = dir;
                    player.state = player.nextState;
                }
                break;
            case 2: // attack
                // Leaving an attack stops motion and shows the idle frame for dir.
                if (player.nextState == 0) {
                    switch (dir) {
                        case 0:
                            player.setAnim(1);
                            break;
                        case 2:
                            player.setAnim(2);
                            break;
                        case 4:
                            player.setAnim(0);
                            break;
                        case 6:
                            player.setAnim(3);
                            break;
                    }
                    player.velX = 0;
                    player.velY = 0;
                    player.state = player.nextState;
                } else if (player.nextState == 1) {
                    if (dir != player.facing) {
                        switch (dir) {
                            case 0:
                                player.setAnim(5);
                                player.velX = 0;
                                player.velY = -stepDistance;
                                break;
                            case 2:
                                player.setAnim(6);
                                player.velX = stepDistance;
                                player.velY = 0;
                                break;
                            case 4:
                                player.setAnim(4);
                                player.velX = 0;
                                player.velY = stepDistance;
                                break;
                            case 6:
                                player.setAnim(7);
                                player.velX = -stepDistance;
                                player.velY = 0;
                                break;
                        }
                        player.facing = dir;
                        player.state = player.nextState;
                    }
                } else if (player.nextState == 3) {
                    player.setAnim(12, 0);
                    player.timers[1] = 0;
                    player.flip = true;
                    player.state = player.nextState;
                    player.facing = dir;
                }
                break;
        }
    }

    /**
     * Looks for something the player touches when fire is pressed, in three passes: layer-7
     * triggers, then layer-5 kind-17 actors with nonzero param, then layer-0 kind-13 objects, each
     * from the highest index down. Returns true on the first hit, which tells useSelectedItem the
     * press was used.
     */
    private boolean checkScriptTriggers() {
        if (guardKeyH != Guard.checks[7]) {
            return false;
        }
        int i = world.spriteGrid[7].length - 1;
        while (i >= 0) {
            Entity e = world.spriteGrid[7][i];
            if (TileMap.overlaps(player, 2, e, 0, false)) {
                // Top bits 00 run script row param directly. Any other type goes to triggerScript,
                // where only 64 does something, yet the press still counts as used.
                if ((e.param & 0xc0) == 0) {
                    scriptCode = e.script;
                    scriptRunning = true;
                    scriptPos = 0;
                    scriptIndex = e.param;
                    scriptActor = e;
                } else {
                    triggerScript(e.param);
                }
                return true;
            }
            i--;
        }

        i = world.spriteGrid[5].length - 1;
        while (i >= 0) {
            Entity e = world.spriteGrid[5][i];
            if (e.kind == 17
                && e.param != 0
                && TileMap.overlaps(player, 2, e, 1, false)) {
                scriptCode = e.script;
                scriptRunning = true;
                scriptPos = 0;
                scriptIndex = e.param;
                scriptActor = e;
                return true;
            }
            i--;
        }

        i = world.spriteGrid[0].length - 1;
        while (i >= 0) {
            Entity e = world.spriteGrid[0][i];
            if (e.kind == 13
                && TileMap.overlaps(player, 2, e, 0, false)) {
                message = StoryData.dialogueLines[91];
                messageIds = noMessage;
                messageIndex = 0;
                GameCanvas.setPendingScreen(5);
                return true;
            }
            i--;
        }
        return false;
    }

    /** Use the currently selected inventory item. */
    private void useSelectedItem() {
        if (guardKeyG != Guard.checks[6]) {
            return;
        }
        Entity e;
        int i;
        // Dispatches on the selected slot's type, and most types act on an entity the player
        // overlaps, showing that type's itemDescriptions entry when nothing matches. Types 2, 3,
        // 5, 6 and 8 to 11 use consumeSelectedItem, type 4 decrements its count by hand, and types
        // 0, 1, 7 and 12 use nothing up.
        switch (slotTypes[selectedSlot]) {
            case 0:
            case 1:
                // Types 0 and 1 (slot 0 is always 1) interact with touched triggers, or else run
                // row 0 of itemEffects.
                if (checkScriptTriggers()) {
                    return;
                }
                scriptCode = StoryData.itemEffects;
                scriptRunning = true;
                scriptPos = 0;
                scriptIndex = 0;
                return;
            case 2:
                if (checkScriptTriggers()) {
                    return;
                }
                // A bomb is refused when the player's box 1 overlaps map collision or any entity
                // on bombLayers.
                if (world.hasCollision(player, 1, 1, false)
                    || world.collidesAny(player, 1,
                        bombLayers, 0, 0, false)) {
                    message = StoryData.itemDescriptions[2];
                    messageIds = noMessage;
                    messageIndex = 0;
                    GameCanvas.setPendingScreen(5);
                    return;
                }
                // actionMode 2 makes the coming attack spawn a timed bomb.
                actionMode = 2;
                player.nextState = 2;
                consumeSelectedItem();
                return;
            case 3: // heal 50
                // Heals 50, capped at maxHealth, by raising the target rather than hp: hp 40 of
                // 100 gives 90, and hp 120 of 150 gives 150. drawHud then counts hp up by one per
                // frame.
                displayedHp = player.hp + 50 < maxHealth
                    ? (short) (player.hp + 50)
                    : maxHealth;
                hpAnimating = true;
                consumeSelectedItem();
                return;
            case 4:
                if (!hasTorch) {
                    message = StoryData.itemDescriptions[4];
                    messageIds = noMessage;
                    messageIndex = 0;
                    GameCanvas.setPendingScreen(5);
                    return;
                }
                if (checkScriptTriggers()) {
                    return;
                }
                if (world.hasCollision(player, 1, 1, false)
                    || world.collidesAny(player, 1,
                        bombLayers, 0, 0, false)) {
                    message = StoryData.itemDescriptions[2];
                    messageIds = noMessage;
                    messageIndex = 0;
                    GameCanvas.setPendingScreen(5);
                    return;
                }
                actionMode = 4;
                player.nextState = 2;
                // Type 4 becomes type 7 and loses one count without going through
                // consumeSelectedItem, so the slot stays even at count 0, and fire on it next
                // detonates the placed bomb.
                slotTypes[selectedSlot] = 7;
                slotCounts[selectedSlot]--;
                return;
            case 5:
                i = world.spriteGrid[7].length - 1;
                while (i >= 0) {
                    e = world.spriteGrid[7][i];
                    if (e.kind == 12
                        && TileMap.overlaps(player, 2, e, 0, false)) {
                        setFlag(doorFlags, e.param);
                        world.removeSpriteFromCell(7, e);
                        consumeSelectedItem();
                        break;
                    }
                    i--;
                }
                // The loop breaks with i at the match, so i below 0 means no kind-12 object was
                // overlapped.
                if (i < 0) {
                    message = StoryData.itemDescriptions[5];
                    messageIds = noMessage;
                    messageIndex = 0;
                    GameCanvas.setPendingScreen(5);
                }
                return;
            case 6:
                i = world.spriteGrid[7].length - 1;
                while (i >= 0) {
                    e = world.spriteGrid[7][i];
                    // Type 6 opens kind-4 objects except the one with param 26, which only type 11
                    // opens.
                    if (e.kind == 4
                        && TileMap.overlaps(player, 2, e, 0, false)
                        && e.param != 26) {
                        setFlag(doorFlags, e.param);
                        world.removeSpriteFromCell(7, e);
                        consumeSelectedItem();
                        break;
                    }
                    i--;
                }
                if (i < 0) {
                    message = StoryData.itemDescriptions[6];
                    messageIds = noMessage;
                    messageIndex = 0;
                    GameCanvas.setPendingScreen(5);
                }
                return;
            case 7: // trigger the carried item
                if (player.carried != null) {
                    // Setting state 1 lets updateBombs detonate the bomb; the slot turns back into
                    // type 4 if bombs remain.
                    player.carried.state = 1;
                    if (slotCounts[selectedSlot] > 0) {
                        slotTypes[selectedSlot] = 4;
                    }
                } else {
                    message = StoryData.itemDescriptions[7];
                    messageIds = noMessage;
                    messageIndex = 0;
                    GameCanvas.setPendingScreen(5);
                }
                return;
            case 8:
                i = world.spriteGrid[7].length - 1;
                while (i >= 0) {
                    e = world.spriteGrid[7][i];
                    if (e.kind == 9
                        && TileMap.overlaps(player, 2, e, 0, false)) {
                        scriptCode = e.script;
                        scriptRunning = true;
                        scriptPos = 0;
                        // Types 8, 9 and 10 run rows 3, 4 and 5 of an overlapped kind-9 entity's
                        // script.
                        scriptIndex = 3;
                        scriptActor = e;
                        consumeSelectedItem();
                        break;
                    }
                    i--;
                }
                if (i < 0) {
                    message = StoryData.itemDescriptions[8];
                    messageIds = noMessage;
                    messageIndex = 0;
                    GameCanvas.setPendingScreen(5);
                }
                return;
            case 9:
                i = world.spriteGrid[7].length - 1;
                while (i >= 0) {
                    e = world.spriteGrid[7][i];
                    if (e.kind == 9
                        && TileMap.overlaps(player, 2, e, 0, false)) {
                        scriptCode = e.script;
                        scriptRunning = true;
                        scriptPos = 0;
                        scriptIndex = 4;
                        scriptActor = e;
                        consumeSelectedItem();
                        break;
                    }
                    i--;
                }
                if (i < 0) {
                    message = StoryData.itemDescriptions[9];
                    messageIds = noMessage;
                    messageIndex = 0;
                    GameCanvas.setPendingScreen(5);
                }
                return;
            case 10:
                i = world.spriteGrid[7].length - 1;
                while (i >= 0) {
                    e = world.spriteGrid[7][i];
                    if (e.kind == 9
                        && TileMap.overlaps(player, 2, e, 0, false)) {
                        scriptCode = e.script;
                        scriptRunning = true;
                        scriptPos = 0;
                        scriptIndex = 5;
                        scriptActor = e;
                        consumeSelectedItem();
                        break;
                    }
                    i--;
                }
                if (i < 0) {
                    message = StoryData.itemDescriptions[10];
                    messageIds = noMessage;
                    messageIndex = 0;
                    GameCanvas.setPendingScreen(5);
                }
                return;
            case 11:
                i = world.spriteGrid[7].length - 1;
                while (i >= 0) {
                    e = world.spriteGrid[7][i];
                    if (e.kind == 4
                        && TileMap.overlaps(player, 2, e, 0, false)
                        && e.param == 26) {
                        setFlag(doorFlags, e.param);
                        world.removeSpriteFromCell(7, e);
                        consumeSelectedItem();
                        break;
                    }
                    i--;
                }
                if (i < 0) {
                    message = StoryData.itemDescriptions[11];
                    messageIds = noMessage;
                    messageIndex = 0;
                    GameCanvas.setPendingScreen(5);
                }
                return;
            case 12:
                message = StoryData.itemDescriptions[12];
                messageIds = noMessage;
                messageIndex = 0;
                GameCanvas.setPendingScreen(5);
                return;
        }
    }

    /** Apply damage to the player and start the hit flash. */
    private void damagePlayer(int damage) {
        if (guardKeyD != Guard.checks[3]) {
            return;
        }
        // displayedHp keeps the value from before the hit, so the lost part shows as a trail.
        // During a heal it is the heal target, which the hit lowers. The 30 frames of timers[1]
        // make most damage sources skip the player.
        displayedHp = hpAnimating ? (short) (displayedHp - damage) : player.hp;
        // hp can fall below zero (25 minus 30 is -5); updatePlayer treats any value of zero or
        // below as death on its next run.
        player.hp -= damage;
        player.timers[1] = 30;
        Sfx.play(1);
    }

    /** Dispatch script engine. */
    private void dispatchScript() {
        if (guardKeyH != Guard.checks[7]) {
            return;
        }
        // Exactly one opcode runs per call, and advance calls this only on screen 0, so a script
        // does not advance while another screen id is current.
        if (scriptRunning) {
            executeScriptStep();
        } else {
            findTriggeredScript();
        }
    }

    /** Find if player is near a trigger zone. */
    private void findTriggeredScript() {
        if (guardKeyE != Guard.checks[4]) {
            return;
        }
        int type;
        int param;
        // Walk-in triggers on layer 7, checked on every gameplay frame while no script is running.
        int i = world.spriteGrid[7].length - 1;
        while (i >= 0) {
            Entity e = world.spriteGrid[7][i];
            // A trigger needs the player facing the same way as the trigger sprite and overlapping
            // it. Type 128 teleports to spawnTable[param], picks the region holding the target,
            // and locks the camera until load applies the move.
            if (player.facing == e.facing
                && TileMap.overlaps(player, 2, e, 0, false)) {
                type = e.param & 0xc0;
                param = e.param & 0x3f;
                if (type == 128) {
                    // Teleport to a stored spawn point
                    triggerX = spawnTable[param][0];
                    triggerY = spawnTable[param][1];
                    exitFacing = (byte) spawnTable[param][2];
                    int ri = regions.length - 1;
                    while (ri >= 0) {
                        if (triggerX > regions[ri][0]
                            && triggerX < regions[ri][2]
                            && triggerY > regions[ri][1]
                            && triggerY < regions[ri][3]) {
                            currentRegion = regions[ri];
                            break;
                        }
                        ri--;
                    }
                    exitPending = true;
                    // GameCanvas.latchKeys is called and the camera locked, so the view does not
                    // follow the player before load applies the move.
                    GameCanvas.latchKeys();
                    cameraLocked = true;
                    // Fades out; the play screen's load applies the move behind the fade.
                    GameCanvas.requestScreen(0);
                    return;
                }
            } else if (e.script == StoryData.itemEffects
                && e.param >= 1
                && e.param <= 11
                && TileMap.overlaps(player, 0, e, 0, false)
                && e.facing != player.facing) {
                // Entities with the itemEffects script and param 1 to 11 start their row on
                // overlap when their facing differs from the player's. A same-facing overlap of
                // another type takes the first branch, does nothing, and the scan moves on.
                scriptCode = e.script;
                scriptRunning = true;
                scriptPos = 0;
                scriptIndex = e.param;
                scriptActor = e;
                return;
            }
            i--;
        }
    }

    /** Trigger a script by param. */
    private void triggerScript(int p) {
        if (guardKeyA != Guard.checks[0]) {
            return;
        }
        // Type 64 opens dialogue range param & 0x3f; types 0, 128 and 192 do nothing here.
        int type = p & 0xc0;
        int param = p & 0x3f;
        switch (type) {
            case 0:
                return;
            case 64: // dialogue
                messageIds = StoryData.dialogueRanges[param];
                messageIndex = 0;
                message = StoryData.dialogueLines[messageIds[messageIndex]];
                GameCanvas.setPendingScreen(5);
                break;
        }
    }

    /** Execute one step of the current script. */
    private void executeScriptStep() {
        if (guardKeyF != Guard.checks[5]) {
            return;
        }
        byte itemType;
        short amount;
        int i;
        // Rows are flat opcode streams: each opcode is followed by its operands. Opcodes 1 and 2
        // take two operands (item type, amount); 3, 4, 6, 7 and 13 take one; the rest take none. A
        // row {3, 7, 10} shows dialogue range 7, fully heals on the next frame, and ends.
        switch (scriptCode[scriptIndex][scriptPos]) {
            case 0:
                // Opcode 0 shows itemNames[0] and stops the script at once.
                message = StoryData.itemNames[0];
                messageIds = noMessage;
                messageIndex = 0;
                GameCanvas.setPendingScreen(5);
                scriptRunning = false;
                break;
            case 1: { // add item
                    itemType = (byte) scriptCode[scriptIndex][scriptPos + 1];
                    amount = scriptCode[scriptIndex][scriptPos + 2];
                    // Types up to 12 go into the first slot that is empty or already holds that
                    // type; because slots are packed, this is the matching slot or the first free
                    // one. With slots {1, 3 (count 8), 0}, adding five of type 3 gives 13, capped
                    // to maxStack 10. When all ten slots hold other types, nothing is stored but
                    // the message still shows.
                    if (itemType <= 12) {
                        i = 0;
                        while (i < 10) {
                            if (slotTypes[i] == 0
                                || slotTypes[i] == itemType) {
                                slotTypes[i] = itemType;
                                slotCounts[i] += amount;
                                if (slotCounts[i] > maxStack) {
                                    slotCounts[i] = maxStack;
                                }
                                if (itemType == 7) {
                                    hasTorch = true;
                                    setFlag(progressFlags, 0);
                                }
                                break;
                            }
                            // A type-7 slot turns back into type 4 when type 4 is added, and
                            // adding 7 to a type-4 slot only records the torch state.
                            if (slotTypes[i] == 7 && itemType == 4) {
                                slotTypes[i] = itemType;
                                slotCounts[i] += amount;
                                if (slotCounts[i] > maxStack) {
                                    slotCounts[i] = maxStack;
                                }
                                break;
                            }
                            if (slotTypes[i] == 4 && itemType == 7) {
                                hasTorch = true;
                                setFlag(progressFlags, 0);
                                break;
                            }
                            i++;
                        }
                    } else {
                        // Types 13 to 17 are not stored in slots. They set progress bits 1 to 5,
                        // and 13 and 14 also raise maxHealth and maxStack at once.
                        switch (itemType) {
                            case 17:
                                setFlag(progressFlags, 5);
                                break;
                            case 16:
                                setFlag(progressFlags, 4);
                                break;
                            case 15:
                                setFlag(progressFlags, 3);
                                break;
                            case 14:
                                hasShield = true;
                                maxStack = 20;
                                setFlag(progressFlags, 2);
                                break;
                            case 13:
                                hasBoost = true;
                                maxHealth = 150;
                                setFlag(progressFlags, 1);
                                break;
                        }
                    }

                    // Types 7 and up show only the gain text and name; lower types also append the
                    // amount and a counter suffix.
                    if (itemType >= 7) {
                        message = "获得" +
                            StoryData.itemNames[itemType];
                    } else {
                        message = "获得" +
                            StoryData.itemNames[itemType] +
                            amount + "个。";
                    }
                    messageIds = noMessage;
                    messageIndex = 0;
                    GameCanvas.setPendingScreen(5);
                    scriptPos += 3;
                    break;
                }
            case 2: { // remove item
                    itemType = (byte) scriptCode[scriptIndex][scriptPos + 1];
                    amount = scriptCode[scriptIndex][scriptPos + 2];
                    i = 0;
                    while (i < 10) {
                        if (slotTypes[i] == itemType) {
                            // Removes from the first slot of that type. At zero or below, the 9 -
                            // i slots after it move left and slot 9 is cleared, so removing from
                            // slot 3 copies slots 4 to 9 into 3 to 8. selectedSlot is not
                            // adjusted.
                            slotCounts[i] -= amount;
                            // An emptied slot is cleared and the slots after it move left.
                            if (slotCounts[i] <= 0) {
                                System.arraycopy(slotTypes, i + 1, slotTypes, i, 9 - i);
                                System.arraycopy(slotCounts, i + 1, slotCounts, i, 9 - i);
                                slotTypes[9] = 0;
                                slotCounts[9] = 0;
                            }
                            break;
                        }
                        i++;
                    }
                    message = "失去" + StoryData.itemNames[itemType]
                        + amount + "个";
                    messageIds = noMessage;
                    messageIndex = 0;
                    GameCanvas.setPendingScreen(5);
                    scriptPos += 3;
                    break;
                }
            case 3: { // dialogue
                    // The operand picks a row of dialogueRanges; its first line goes through
                    // message and the rest through advanceMessage.
                    messageIds = StoryData.dialogueRanges[
                        scriptCode[scriptIndex][scriptPos + 1]];
                    messageIndex = 0;
                    message = StoryData.dialogueLines[
                        messageIds[messageIndex]];
                    GameCanvas.setPendingScreen(5);
                    scriptPos += 2;
                    break;
                }
            case 4: // change floor
                // Raises the highest-floor byte before changeFloor saves, so the new floor is
                // already counted as reached.
                if (scriptCode[scriptIndex][scriptPos + 1]
                    > GameCanvas.getFlagByte(0)) {
                    GameCanvas.setFlagByte(0,
                        scriptCode[scriptIndex][scriptPos + 1]);
                }
                changeFloor(scriptCode[scriptIndex][scriptPos + 1]);
                scriptPos += 2;
                break;
            case 5: // floor select
                floorCount = 0;
                i = 0;
                // Only floors 0..6 can be listed, since floorList has 7 entries.
                while (i < 7) {
                    if (visitedFloors[i]) {
                        floorList[floorCount] = (byte) i;
                        floorCount++;
                    }
                    i++;
                }
                if (floorCount > 0) {
                    floorCursor = 0;
                    // The menu width is a fixed sample string's width plus 4, and the box is
                    // centred: width 240 with a 100-pixel menu gives x 70, and 3 rows of 16 pixels
                    // give height 52.
                    floorMenuWidth = ResourceLoader.textWidth("基地地下6层陵墓")
                        + 4;
                    floorMenuHeight = floorCount
                        * ResourceLoader.rowHeight + 4;
                    floorMenuX = originX + (width - floorMenuWidth >> 1);
                    floorMenuY = originY + (height - floorMenuHeight >> 1);
                    GameCanvas.setPendingScreen(6);
                }
                // menuRows is rebuilt even when no floor qualifies, giving an empty array; in that
                // case the menu screen is not requested.
                menuRows = new short[floorCount][4];
                i = 0;
                while (i < floorCount) {
                    menuRows[i][0] = (short) (floorMenuX + 2);
                    menuRows[i][1] = (short) (floorMenuY
                        + ResourceLoader.rowHeight * i + 2);
                    menuRows[i][2] = (short) floorMenuWidth;
                    menuRows[i][3] = (short) ResourceLoader.rowHeight;
                    i++;
                }
                scriptPos++;
                break;
            case 6: // unlock floor
                // Opcode 6 raises the highest-floor byte and lists floor n only if floor n - 1 is
                // complete, the same rule the constructor uses.
                if (scriptCode[scriptIndex][scriptPos + 1]
                    > GameCanvas.getFlagByte(0)) {
                    GameCanvas.setFlagByte(0,
                        scriptCode[scriptIndex][scriptPos + 1]);
                }
                if (isFlagSet(floorFlags,
                        scriptCode[scriptIndex][scriptPos + 1] - 1)) {
                    visitedFloors[scriptCode[scriptIndex][scriptPos + 1]]
                        = true;
                }
                scriptPos += 2;
                break;
            case 7: // set state
                // Copying state into param makes the actor's next trigger run script row state,
                // and the saved byte lets placeRecord restore it on the next load.
                scriptActor.state = (byte) scriptCode[
                    scriptIndex][scriptPos + 1];
                scriptActor.param = scriptActor.state;
                // This kind-to-byte mapping matches the reads in placeRecord: 9 to 1, 10 to 2, 11
                // to 3, 15 to 6 and 16 to 5.
                switch (scriptActor.kind) {
                    case 16:
                        GameCanvas.setFlagByte(5, scriptActor.state);
                        break;
                    case 15:
                        GameCanvas.setFlagByte(6, scriptActor.state);
                        break;
                    case 11:
                        GameCanvas.setFlagByte(3, scriptActor.state);
                        break;
                    case 10:
                        GameCanvas.setFlagByte(2, scriptActor.state);
                        break;
                    case 9:
                        GameCanvas.setFlagByte(1, scriptActor.state);
                        break;
                }
                scriptPos += 2;
                break;
            case 8: // open door
                // The door bit makes placeRecord leave this object out on later loads; it is
                // removed now as well.
                setFlag(doorFlags, scriptActor.param);
                world.removeSprite(scriptActor);
                scriptPos++;
                break;
            case 9: // activate switch
                // Marks the switch used in itemFlags and gives it the same form placeRecord gives
                // kind-5 switches whose bit is set.
                setFlag(itemFlags, scriptActor.param);
                scriptActor.state = 0;
                scriptActor.param = 0;
                scriptActor.setAnim(1, 0);
                scriptActor.script = StoryData.itemEffects;
                scriptPos++;
                break;
            case 10: // full heal
                // Sets the heal target to maxHealth; drawHud counts hp up to it.
                displayedHp = maxHealth;
                hpAnimating = true;
                scriptPos++;
                break;
            case 11: // destroy object
                // -1 in flag byte 6 or 4 makes placeRecord remove the object on the next load.
                // Kind 11 also sets byte 3 to 1, and kind 22 goes to screen 7.
                switch (scriptActor.kind) {
                    case 22:
                        GameCanvas.goToScreen(7, 1);
                        break;
                    case 15:
                        GameCanvas.setFlagByte(6, -1);
                        break;
                    case 11:
                        GameCanvas.setFlagByte(4, -1);
                        GameCanvas.setFlagByte(3, 1);
                        break;
                }
                world.removeSprite(scriptActor);
                scriptPos++;
                break;
            case 12: // activate switch 2
                // param 0 keeps the layer-5 fire scan from starting this actor again.
                setFlag(switchFlags, scriptActor.param);
                scriptActor.param = 0;
                scriptActor.script = StoryData.itemEffects;
                scriptPos++;
                break;
            case 13: // set animation
                scriptActor.setAnim(
                    (byte) scriptCode[scriptIndex][scriptPos + 1], 0);
                scriptPos += 2;
                break;
            case 14: // floor complete
                // Marks the floor complete and lists the next floor if the highest-floor byte
                // already reaches it; on floor 3 with byte 5, floor 4 becomes visited.
                setFlag(floorFlags, floor);
                if (GameCanvas.getFlagByte(0) >= floor + 1) {
                    visitedFloors[floor + 1] = true;
                }
                scriptPos++;
                break;
        }
        // Checked after every opcode, so a row ends as soon as its last operand is consumed.
        if (scriptPos >= scriptCode[scriptIndex].length) {
            scriptRunning = false;
        }
    }

    /** Handle slot navigation keys. */
    private void moveSlotCursor() {
        if (guardKeyH != Guard.checks[7]) {
            return;
        }
        // Left scrolls the six-slot window back when the cursor leaves its left edge. Right moves
        // only onto a non-empty slot and scrolls when the cursor passes slotScroll + 5: with
        // slotScroll 0 and selectedSlot 5, right gives 6 and slotScroll 1.
        if (GameCanvas.isKeyPressed(2)) { // left
            if (selectedSlot > 0) {
                selectedSlot--;
                if (selectedSlot < slotScroll) {
                    slotScroll--;
                }
            }
        } else if (GameCanvas.isKeyPressed(8) // right
                && selectedSlot + 1 < slotTypes.length
                && slotTypes[selectedSlot + 1] != 0) {
            selectedSlot++;
            if (selectedSlot > slotScroll + 5) {
                slotScroll++;
            }
        }
    }

    /** Consume one item from selected slot. */
    private void consumeSelectedItem() {
        if (guardKeyA != Guard.checks[0]) {
            return;
        }
        // When the slot empties, occupied slots after it shift left one place until an empty slot
        // or the end is reached, and the last moved slot is cleared. Types {1, 2, 3, 4, 0} with
        // slot 1 emptied become {1, 3, 4, 0, 0}: the loop stops at i = 4 and clears slot 3.
        slotCounts[selectedSlot]--;
        if (slotCounts[selectedSlot] <= 0) {
            slotTypes[selectedSlot] = 0;
            int i = selectedSlot + 1;
            while (i < 10 && slotTypes[i] != 0) {
                slotTypes[i - 1] = slotTypes[i];
                slotCounts[i - 1] = slotCounts[i];
                i++;
            }
            slotTypes[i - 1] = 0;
            slotCounts[i - 1] = 0;
        }
    }

    /** Face entity to direction, play turn animation. */
    private static boolean faceDirection(Entity e, byte dir) {
        if (guardKeyH != Guard.checks[7]) {
            return false;
        }
        // Returns true without touching the animation when the entity already faces dir; otherwise
        // plays the idle frame for dir, stores the facing and returns false.
        if (dir == e.facing) {
            return true;
        }
        switch (dir) {
            case 0:
                e.setAnim(1);
                break;
            case 2:
                e.setAnim(2);
                break;
            case 4:
                e.setAnim(0);
                break;
            case 6:
                e.setAnim(3);
                break;
        }
        e.facing = dir;
        return false;
    }

    /** Face entity to direction, play walking animation. */
    private static boolean faceDirectionWalking(Entity e, byte dir) {
        if (guardKeyD != Guard.checks[3]) {
            return false;
        }
        // Same as faceDirection but with walk animations 4 to 7, so a moving monster only restarts
        // its animation when its direction changes.
        if (dir == e.facing) {
            return true;
        }
        switch (dir) {
            case 0:
                e.setAnim(5);
                break;
            case 2:
                e.setAnim(6);
                break;
            case 4:
                e.setAnim(4);
                break;
            case 6:
                e.setAnim(7);
                break;
        }
        e.facing = dir;
        return false;
    }

    // ===== Monster AI =====
    private void updateMonsters() {
        if (guardKeyB != Guard.checks[1]) {
            return;
        }
        // Scans layer 5 from the highest index down and skips entities outside the widened view,
        // so off-screen ones neither move nor count down their timers.
        int i = world.spriteGrid[5].length - 1;
        while (i >= 0) {
            Entity e = world.spriteGrid[5][i];
            if (!isOffscreen(e)) {
                switch (e.kind) {
                    case 2:
                        updateMonster(e);
                        break;
                    case 14:
                        updateSentry(e);
                        break;
                    case 17:
                        updateTimedActor(e);
                        break;
                }
            }
            i--;
        }
    }

    /** Basic monster state machine: patrol, chase, attack. */
    private void updateMonster(Entity e) {
        if (guardKeyB != Guard.checks[1]) {
            return;
        }
        // A pending state change is applied first (animation, velocity, timers), and the new
        // state's logic then runs in the same frame. States are 0 idle, 1 patrol walk at 128, 2
        // chase at 192, 3 attack, 6 alerted and 7 dying.
        if (e.nextState != e.state) {
            switch (e.nextState) {
                case 0:
                    e.velX = 0;
                    e.velY = 0;
                    switch (e.facing) {
                        case 0:
                            e.setAnim(1);
                            break;
                        case 2:
                            e.setAnim(2);
                            break;
                        case 4:
                            e.setAnim(0);
                            break;
                        case 6:
                            e.setAnim(3);
                            break;
                    }
                    e.state = e.nextState;
                    break;
                case 1:
                    switch (e.facing) {
                        case 0:
                            e.setAnim(5);
                            e.velX = 0;
                            e.velY = -128;
                            break;
                        case 2:
                            e.setAnim(6);
                            e.velX = 128;
                            e.velY = 0;
                            break;
                        case 4:
                            e.setAnim(4);
                            e.velX = 0;
                            e.velY = 128;
                            break;
                        case 6:
                            e.setAnim(7);
                            e.velX = -128;
                            e.velY = 0;
                            break;
                    }
                    e.state = e.nextState;
                    break;
                case 2:
                    switch (e.facing) {
                        case 0:
                            e.setAnim(9);
                            break;
                        case 2:
                            e.setAnim(10);
                            break;
                        case 4:
                            e.setAnim(8);
                            break;
                        case 6:
                            e.setAnim(11);
                            break;
                    }
                    e.state = e.nextState;
                    break;
                case 3:
                    e.timers[1] = 3;
                    switch (e.facing) {
                        case 0:
                            e.setAnim(14);
                            break;
                        case 2:
                            e.setAnim(15);
                            break;
                        case 4:
                            e.setAnim(13);
                            break;
                        case 6:
                            e.setAnim(16);
                            break;
                    }
                    e.state = e.nextState;
                    break;
                case 6: {
                        // The alert mark from template 23 goes on layer 8, where updateParticles
                        // runs it and removes it when done.
                        Entity exclaim = world.spriteArray[23].spawn();
                        exclaim.moveTo(e.posX, e.posY);
                        world.addSpriteToLayer(8, exclaim);
                        switch (e.facing) {
                            case 0:
                                e.setAnim(1);
                                break;
                            case 2:
                                e.setAnim(2);
                                break;
                            case 4:
                                e.setAnim(0);
                                break;
                            case 6:
                                e.setAnim(3);
                                break;
                        }
                        e.state = e.nextState;
                        break;
                    }
                case 7:
                    e.setAnim(12);
                    e.state = e.nextState;
                    break;
            }
        }
        switch (e.state) {
            case 0: // idle
                // Line of sight: sightProbe starts on the monster and is moved by the cell offset
                // to the player against blockLayers, and a result of 0 counts as seen. It is
                // parked at 0,0 afterwards.
                if (TileMap.overlaps(e, 1, player, 0, false)) {
                    sightProbe.moveTo(e.posX, e.posY);
                    if (world.moveSpriteTo(sightProbe, blockLayers, true,
                            player.cellX - e.cellX,
                            player.cellY - e.cellY) == 0) {
                        // Seen: the player's position becomes the target, and state 6 leads to an
                        // attack on the next frames.
                        e.nextState = 6;
                        e.path[4][0] = player.posX;
                        e.path[4][1] = player.posY;
                    } else if (e.timers[0] > 0) {
                        if (e.timers[1]-- <= 0) {
                            switch (e.facing) {
                                case 0:
                                    faceDirection(e, (byte) 6);
                                    break;
                                case 2:
                                    faceDirection(e, (byte) 0);
                                    break;
                                case 4:
                                    faceDirection(e, (byte) 2);
                                    break;
                                case 6:
                                    faceDirection(e, (byte) 4);
                                    break;
                            }
                            e.timers[1] = 10;
                        }
                    } else if (e.path[4][0] == e.path[0][0]
                        && e.path[4][1] == e.path[0][1]) {
                        // If the target is home, the monster heads for path[1], unless path[1]
                        // equals home, in which case it stays idle.
                        if (e.path[4][0] != e.path[1][0]
                            || e.path[4][1] != e.path[1][1]) {
                            e.path[4][0] = e.path[1][0];
                            e.path[4][1] = e.path[1][1];
                            e.nextState = 1;
                        }
                    } else {
                        e.path[4][0] = e.path[0][0];
                        e.path[4][1] = e.path[0][1];
                        e.nextState = 1;
                    }
                    sightProbe.moveTo(0, 0);
                } else if (e.timers[0] > 0) {
                    // Same idle logic as above, used when the player is outside sight range.
                    if (e.timers[1]-- <= 0) {
                        switch (e.facing) {
                            case 0:
                                faceDirection(e, (byte) 6);
                                break;
                            case 2:
                                faceDirection(e, (byte) 0);
                                break;
                            case 4:
                                faceDirection(e, (byte) 2);
                                break;
                            case 6:
                                faceDirection(e, (byte) 4);
                                break;
                        }
                        e.timers[1] = 10;
                    }
                } else if (e.path[4][0] == e.path[0][0]
                    && e.path[4][1] == e.path[0][1]) {
                    if (e.path[4][0] != e.path[1][0]
                        || e.path[4][1] != e.path[1][1]) {
                        e.path[4][0] = e.path[1][0];
                        e.path[4][1] = e.path[1][1];
                        e.nextState = 1;
                    }
                } else {
                    e.path[4][0] = e.path[0][0];
                    e.path[4][1] = e.path[0][1];
                    e.nextState = 1;
                }
                break;
            case 1: // walking
                // Arrival means within 2 units on both axes. It starts a 15-tick pause, counted
                // down by the decrement at the end of this method.
                if (Math.abs(e.posX - e.path[4][0]) < 2
                    && Math.abs(e.posY - e.path[4][1]) < 2) {
                    e.nextState = 0;
                    e.timers[0] = 15;
                }
                if (TileMap.overlaps(e, 1, player, 0, false)) {
                    sightProbe.moveTo(e.posX, e.posY);
                    if (world.moveSpriteTo(sightProbe, blockLayers, true,
                            player.cellX - e.cellX,
                            player.cellY - e.cellY) == 0) {
                        e.nextState = 6;
                        e.path[4][0] = player.posX;
                        e.path[4][1] = player.posY;
                    }
                    sightProbe.moveTo(0, 0);
                }
                // Patrols move one axis at a time, x first. From (100, 200) toward (160, 180) the
                // velocity is (128, 0) until x is within 2, then (0, -128).
                e.velX = e.path[4][0] - e.posX >= 2
                    ? 128
                    : e.posX - e.path[4][0] >= 2 ? -128 : 0;
                e.velY = e.path[4][1] - e.posY >= 2 && e.velX == 0
                    ? 128
                    : e.posY - e.path[4][1] >= 2 && e.velX == 0 ? -128 : 0;
                // Facing follows the larger velocity component; when they are equal, as in a
                // diagonal chase, the vertical one wins.
                if (Math.abs(e.velX) > Math.abs(e.velY)) {
                    if (e.velX > 0) {
                        faceDirectionWalking(e, (byte) 2);
                    } else if (e.velX < 0) {
                        faceDirectionWalking(e, (byte) 6);
                    }
                } else if (e.velY > 0) {
                    faceDirectionWalking(e, (byte) 4);
                } else if (e.velY < 0) {
                    faceDirectionWalking(e, (byte) 0);
                }
                e.think();
                e.animate();
                break;
            case 2: // chasing
                if (TileMap.overlaps(e, 1, player, 0, false)) {
                    sightProbe.moveTo(e.posX, e.posY);
                    if (world.moveSpriteTo(sightProbe, blockLayers, true,
                            player.cellX - e.cellX,
                            player.cellY - e.cellY) == 0) {
                        e.nextState = 6;
                        e.path[4][0] = player.posX;
                        e.path[4][1] = player.posY;
                    }
                    sightProbe.moveTo(0, 0);
                }
                // Chasing uses a looser 3-unit dead zone and moves on both axes at once at 192.
                // Reaching the last seen position ends in a 4-tick idle pause.
                e.velX = e.path[4][0] - e.posX > 3
                    ? 192
                    : e.posX - e.path[4][0] > 3 ? -192 : 0;
                e.velY = e.path[4][1] - e.posY > 3
                    ? 192
                    : e.posY - e.path[4][1] > 3 ? -192 : 0;
                if (e.velX == 0 && e.velY == 0) {
                    e.nextState = 0;
                    e.timers[0] = 4;
                }
                if (Math.abs(e.velX) > Math.abs(e.velY)) {
                    if (e.velX > 0) {
                        faceDirectionWalking(e, (byte) 2);
                    } else if (e.velX < 0) {
                        faceDirectionWalking(e, (byte) 6);
                    }
                } else if (e.velY > 0) {
                    faceDirectionWalking(e, (byte) 4);
                } else if (e.velY < 0) {
                    faceDirectionWalking(e, (byte) 0);
                }
                // Only the chase moves through moveSpriteKeep with blockLayers.
                world.moveSpriteKeep(e, blockLayers, false, true, true);
                e.animate();
                break;
            case 6: // alerted, attack next
                // The alert lasts one frame before the attack pose.
                e.nextState = 3;
                break;
            case 7:
                if (e.finished()) {
                    world.removeSpriteFromCell(5, e);
                }
                break;
            case 3: // attack pose
                // Each time timers[1] runs out, the sound plays. If the animation has finished, it
                // restarts with a 10-tick wait when the player is still in sight range, or the
                // monster chases toward the stored position when not. A hit does 10 damage when
                // the player is not flashing and is inside attack box 2.
                if (e.timers[1]-- <= 0) {
                    Sfx.play(2);
                    if (e.finished()) {
                        if (TileMap.overlaps(e, 1, player, 0, false)) {
                            e.animate();
                            e.timers[1] = 10;
                        } else {
                            e.nextState = 2;
                        }
                    }
                    if (player.timers[1] <= 0
                        && TileMap.overlaps(e, 2, player, 0, false)) {
                        damagePlayer(10);
                    }
                }
                break;
        }
        // Runs in every state, so timers[0] keeps decreasing below zero; the idle branch is what
        // reads it.
        e.timers[0]--;
    }

    /** Timed actor: periodic particle spawning. */
    private void updateTimedActor(Entity e) {
        if (guardKeyC != Guard.checks[2]) {
            return;
        }
        // A pending change is applied only for state 7 (animation 4) and uses up the frame; once
        // dying, the actor is removed from layer 5 when the animation ends.
        if (e.state != e.nextState) {
            switch (e.nextState) {
                case 7:
                    e.setAnim(4);
                    e.state = e.nextState;
                    break;
            }
            return;
        }
        switch (e.state) {
            case 5: {
                    // In state 5 a particle from template 23 appears every 31 ticks: the timer is
                    // reset to 30, and the post-decrement test fires after it reaches 0.
                    if (e.timers[0]-- <= 0) {
                        Entity p = world.spriteArray[23].spawn();
                        p.moveTo(e.posX, e.posY);
                        p.setAnim(1, 0);
                        world.addSprite(p);
                        e.timers[0] = 30;
                    }
                    break;
                }
            case 7:
                if (e.finished()) {
                    world.removeSpriteFromCell(5, e);
                }
                break;
        }
    }

    /** Sentry/guardian behavior. */
    private void updateSentry(Entity e) {
        if (guardKeyD != Guard.checks[3]) {
            return;
        }
        // Each state change uses a whole frame, since the method returns after applying it. Idle
        // restores the turn delay from param, charging spawns a warning particle and sets a 5-tick
        // wait, and attacking restarts the attack animation for the facing.
        if (e.nextState != e.state) {
            switch (e.nextState) {
                case 0:
                    e.timers[0] = e.param;
                    e.state = 0;
                    switch (e.facing) {
                        case 0:
                            faceDirection(e, (byte) 0);
                            break;
                        case 2:
                            faceDirection(e, (byte) 2);
                            break;
                        case 4:
                            faceDirection(e, (byte) 4);
                            break;
                        case 6:
                            faceDirection(e, (byte) 6);
                            break;
                    }
                    break;
                case 1: {
                        e.state = 1;
                        e.timers[0] = 5;
                        Entity particle = world.spriteArray[23].spawn();
                        particle.moveTo(e.posX, e.posY);
                        particle.setAnim(0, 0);
                        world.addSprite(particle);
                        break;
                    }
                case 2:
                    e.state = 2;
                    e.timers[1] = 0;
                    switch (e.facing) {
                        case 0:
                            e.setAnim(5, 0);
                            break;
                        case 2:
                            e.setAnim(6, 0);
                            break;
                        case 4:
                            e.setAnim(4, 0);
                            break;
                        case 6:
                            e.setAnim(7, 0);
                            break;
                    }
                    break;
            }
            return;
        }
        switch (e.state) {
            case 0: // idle
                // The sight probe here passes null instead of blockLayers; when the player is
                // seen, the sentry starts charging.
                if (TileMap.overlaps(e, 1, player, 0, false)) {
                    sightProbe.moveTo(e.posX, e.posY);
                    if (world.moveSpriteTo(sightProbe, null, true,
                            player.cellX - e.cellX,
                            player.cellY - e.cellY) == 0) {
                        e.nextState = 1;
                    }
                    sightProbe.moveTo(0, 0);
                } else if (e.timers[0]-- <= 0) {
                    switch (e.facing) {
                        case 0:
                            faceDirection(e, (byte) 2);
                            break;
                        case 2:
                            faceDirection(e, (byte) 4);
                            break;
                        case 4:
                            faceDirection(e, (byte) 6);
                            break;
                        case 6:
                            faceDirection(e, (byte) 0);
                            break;
                    }
                    e.timers[0] = e.param;
                }
                break;
            case 1: // charging
                if (e.timers[0]-- <= 0) {
                    e.nextState = 2;
                }
                break;
            case 2: // attacking
                // Each expiry of timers[1] checks for a hit. When the animation finishes, the
                // sentry waits 15 ticks and restarts, or returns to idle if the player left sight
                // range. The damage test here does not look at player.timers[1].
                if (e.timers[1]-- <= 0) {
                    if (e.finished()) {
                        e.timers[1] = 15;
                        e.animate();
                        if (!TileMap.overlaps(e, 1, player, 0, false)) {
                            e.nextState = 0;
                        }
                    }
                    if (TileMap.overlaps(e, 2, player, 0, false)) {
                        Entity hit = world.spriteArray[23].spawn();
                        hit.setAnim(3, 0);
                        hit.moveTo(player.posX, player.posY);
                        world.addSprite(hit);
                        damagePlayer(10);
                    }
                }
                break;
        }
    }

    /** Updates bombs and explosions on layer 4. */
    private void updateBombs() {
        if (guardKeyB != Guard.checks[1]) {
            return;
        }
        // Layer 4 holds explosions (kind 25), timed bombs (26) and remote bombs (28), scanned from
        // the highest index down each frame.
        int i = world.spriteGrid[4].length - 1;
        while (i >= 0) {
            Entity e = world.spriteGrid[4][i];
            switch (e.kind) {
                case 25: { // explosion
                    // Explosions set nextState 7 on every overlapped layer-5 entity and open
                    // kind-13 objects on layer 0, which updateDoors removes when their animation
                    // ends. They also set other layer-4 entities to state 1, so nearby bombs go
                    // off in a chain.
                    int j = world.spriteGrid[5].length - 1;
                    while (j >= 0) {
                        Entity m = world.spriteGrid[5][j];
                        if (TileMap.overlaps(e, 0, m, 0, false)) {
                            m.nextState = 7;
                        }
                        j--;
                    }
                    j = world.spriteGrid[0].length - 1;
                    while (j >= 0) {
                        Entity d = world.spriteGrid[0][j];
                        if (d.kind == 13
                            && TileMap.overlaps(e, 0, d, 0, false)) {
                            d.setAnim(1, 0);
                            d.state = 1;
                        }
                        j--;
                    }
                    j = world.spriteGrid[4].length - 1;
                    while (j >= 0) {
                        Entity p = world.spriteGrid[4][j];
                        if (p.kind != 25
                            && TileMap.overlaps(e, 0, p, 0, false)) {
                            p.state = 1;
                        }
                        j--;
                    }
                    // Deals 30 damage to a player who is not flashing; the flash then protects
                    // against later overlaps for 30 ticks.
                    if (player.timers[1] <= 0
                        && TileMap.overlaps(e, 0, player, 0, false)) {
                        damagePlayer(30);
                    }
                    if (e.finished()) {
                        world.removeSpriteFromCell(4, e);
                    }
                    break;
                }
                case 26: { // timed bomb
                    // A timed bomb counts its 75-tick fuse with a post-decrement, so it reaches
                    // state 1 on the 76th tick and explodes on the tick after. A patrol monster
                    // (kind 2) touching it sets state 1 at once.
                    if (e.state == 0) {
                        e.animate();
                        if (e.timers[0]-- <= 0) {
                            e.state = 1;
                        }
                        int j = world.spriteGrid[5].length - 1;
                        while (j >= 0) {
                            Entity m = world.spriteGrid[5][j];
                            if (m.kind == 2
                                && TileMap.overlaps(e, 0, m, 0, false)) {
                                e.state = 1;
                            }
                            j--;
                        }
                    } else {
                        // Exploding replaces the bomb with an explosion from template 25 at the
                        // same spot.
                        Entity explosion = world.spriteArray[25].spawn();
                        explosion.moveTo(e.posX, e.posY);
                        world.addSprite(explosion);
                        world.removeSpriteFromCell(4, e);
                        Sfx.play(0);
                    }
                    break;
                }
                case 28: // remote bomb
                    if (e.state == 1) {
                        Entity explosion = world.spriteArray[25].spawn();
                        explosion.moveTo(e.posX, e.posY);
                        world.addSprite(explosion);
                        // Clearing carried makes item type 7 show its message until another remote
                        // bomb is placed.
                        player.carried = null;
                        world.removeSpriteFromCell(4, e);
                        Sfx.play(0);
                    }
                    break;
            }
            i--;
        }
    }

    private void updateDoors() {
        if (guardKeyG != Guard.checks[6]) {
            return;
        }
        // Kind-13 objects opened by an explosion (state 1) disappear when their opening animation
        // finishes.
        int i = world.spriteGrid[0].length - 1;
        while (i >= 0) {
            Entity e = world.spriteGrid[0][i];
            if (e.kind == 13
                && e.state == 1
                && e.finished()) {
                world.removeSpriteFromCell(0, e);
            }
            i--;
        }
    }

    private void updateScriptActors() {
        if (guardKeyG != Guard.checks[6]) {
            return;
        }
        // Layer-7 triggers only animate here; their logic lives in the trigger scans.
        int i = world.spriteGrid[7].length - 1;
        while (i >= 0) {
            world.spriteGrid[7][i].animate();
            i--;
        }
    }

    /** Saves progress and switches to the given floor. */
    private void changeFloor(int newFloor) {
        if (guardKeyG != Guard.checks[6]) {
            return;
        }
        // floorDelta 1 means the new floor index is lower; placeRecord uses it to pick the entry
        // marker.
        floorDelta = floor > newFloor ? (byte) 1 : (byte) 0;
        // Slot k of 1 to 9 goes to flag bytes 2k + 6 (type) and 2k + 7 (count), so slot 9 uses 24
        // and 25, matching the constructor; slot 0 is not stored.
        floor = newFloor;
        GameCanvas.setFlagByte(8, slotTypes[1]);
        GameCanvas.setFlagByte(9, slotCounts[1]);
        GameCanvas.setFlagByte(10, slotTypes[2]);
        GameCanvas.setFlagByte(11, slotCounts[2]);
        GameCanvas.setFlagByte(12, slotTypes[3]);
        GameCanvas.setFlagByte(13, slotCounts[3]);
        GameCanvas.setFlagByte(14, slotTypes[4]);
        GameCanvas.setFlagByte(15, slotCounts[4]);
        GameCanvas.setFlagByte(16, slotTypes[5]);
        GameCanvas.setFlagByte(17, slotCounts[5]);
        GameCanvas.setFlagByte(18, slotTypes[6]);
        GameCanvas.setFlagByte(19, slotCounts[6]);
        GameCanvas.setFlagByte(20, slotTypes[7]);
        GameCanvas.setFlagByte(21, slotCounts[7]);
        GameCanvas.setFlagByte(22, slotTypes[8]);
        GameCanvas.setFlagByte(23, slotCounts[8]);
        GameCanvas.setFlagByte(24, slotTypes[9]);
        GameCanvas.setFlagByte(25, slotCounts[9]);
        // Flag words go to the same counters the constructor reads; then slot 1 is saved and
        // screen 6 requested.
        GameCanvas.setCounter(0, itemFlags[0]);
        GameCanvas.setCounter(1, itemFlags[1]);
        GameCanvas.setCounter(2, doorFlags[0]);
        GameCanvas.setCounter(3, doorFlags[1]);
        GameCanvas.setCounter(4, doorFlags[2]);
        GameCanvas.setShortValue(2, player.hp);
        GameCanvas.setCounter(7, floorFlags[0]);
        GameCanvas.setCounter(5, switchFlags[0]);
        GameCanvas.setCounter(6, progressFlags[0]);
        GameCanvas.saveSlot(1);
        GameCanvas.changeScreen(6);
    }

    // ===== Hazard/shot update =====
    private void updateHazards() {
        if (guardKeyG != Guard.checks[6]) {
            return;
        }
        // Layer-1 hazards run in two modes. Near the view they animate, fire and hurt; off-screen
        // the same timers and phases keep cycling without damage or projectiles, so a hazard is
        // mid-cycle when it comes back into view.
        int i = world.spriteGrid[1].length - 1;
        while (i >= 0) {
            Entity e = world.spriteGrid[1][i];
            if (!isOffscreen(e)) {
                switch (e.kind) {
                    case 8:
                        e.animate();
                        // Kind 8 drains 1 HP every 4 ticks while overlapped (timer 3 with a
                        // post-decrement). It sets displayedHp first so the loss shows as a trail,
                        // and it bypasses damagePlayer, so there is no flash or sound.
                        if (e.timers[0]-- <= 0) {
                            if (TileMap.overlaps(e, 0, player, 0, false)) {
                                displayedHp = player.hp;
                                player.hp--;
                            }
                            e.timers[0] = 3;
                        }
                        break;
                    case 6: // shooter
                        e.animate();
                        // A shooter alternates an active phase of 16 ticks with a rest of 41 +
                        // param ticks (flags[0] 1 and 0). While active it fires from template 27
                        // every 4 ticks at speed 256 in its facing; facing 0 has no case, so those
                        // shots keep the template's velocity.
                        if (e.flags[0] != 0) {
                            if (e.timers[1]-- <= 0) {
                                Entity proj = world.spriteArray[27].spawn();
                                proj.moveTo(
                                    e.posX + e.offset.xAt(1),
                                    e.posY + e.offset.yAt(1));
                                proj.setAnim(1, 0);
                                switch (e.facing) {
                                    case 2:
                                        proj.velX = 256;
                                        proj.velY = 0;
                                        break;
                                    case 4:
                                        proj.velX = 0;
                                        proj.velY = 256;
                                        break;
                                    case 6:
                                        proj.velX = -256;
                                        proj.velY = 0;
                                        break;
                                }
                                world.addSprite(proj);
                                e.timers[1] = 3;
                            }
                        }
                        if (e.timers[0]-- <= 0) {
                            if (e.flags[0] == 0) {
                                e.flags[0] = 1;
                                e.timers[0] = 15;
                            } else {
                                e.flags[0] = 0;
                                e.timers[0] = (short) (40 + e.param);
                            }
                        }
                        break;
                    case 3:
                        // Kind 3 waits timers[0] ticks in state 0, then plays its strike animation
                        // (3, or 2 when facing down) in state 1, hitting a non-flashing overlapped
                        // player for 20. When the strike finishes, the wait restarts from param.
                        if (e.state == 0) {
                            if (e.timers[0]-- <= 0) {
                                e.setAnim(e.facing != 4 ? 3 : 2, 0);
                                e.state = 1;
                            }
                        } else {
                            if (player.timers[1] <= 0
                                && TileMap.overlaps(e, 0, player, 0, false)) {
                                Entity hit = world.spriteArray[23].spawn();
                                hit.setAnim(2, 0);
                                hit.moveTo(player.posX, player.posY);
                                world.addSprite(hit);
                                damagePlayer(20);
                            }
                            if (e.finished()) {
                                e.timers[0] = e.param;
                                e.setAnim(e.facing != 4 ? 1 : 0, 0);
                                e.state = 0;
                            }
                        }
                        break;
                    case 7:
                        e.animate();
                        break;
                }
            } else {
                switch (e.kind) {
                    case 8:
                        e.animate();
                        if (e.timers[0]-- <= 0) {
                            e.timers[0] = 3;
                        }
                        break;
                    case 3:
                        if (e.state == 0) {
                            if (e.timers[0]-- <= 0) {
                                e.setAnim(e.facing != 4 ? 3 : 2, 0);
                                e.state = 1;
                            }
                        } else {
                            if (e.finished()) {
                                e.timers[0] = e.param;
                                e.setAnim(e.facing != 4 ? 1 : 0, 0);
                                e.state = 0;
                            }
                        }
                        break;
                    case 6:
                        e.animate();
                        if (e.flags[0] != 0) {
                            if (e.timers[1]-- <= 0) {
                                e.timers[1] = 3;
                            }
                        }
                        if (e.timers[0]-- <= 0) {
                            if (e.flags[0] == 0) {
                                e.flags[0] = 1;
                                e.timers[0] = 15;
                            } else {
                                e.flags[0] = 0;
                                e.timers[0] = (short) (40 + e.param);
                            }
                        }
                        break;
                    case 7:
                        e.animate();
                        break;
                }
            }
            i--;
        }
    }

    /** Moves the entities on layer 6 until they hit something, then removes them. */
    private void updateShots() {
        if (guardKeyG != Guard.checks[6]) {
            return;
        }
        int i = world.spriteGrid[6].length - 1;
        while (i >= 0) {
            Entity e = world.spriteGrid[6][i];
            if (e.state == 0) {
                e.animate();
                // A nonzero result from moveSprite against blockLayers means the shot hit
                // something, so it switches to its impact animation and stops moving. Hitting the
                // player does not stop it; the hit timer set by damagePlayer blocks further shot
                // damage while it runs.
                if (world.moveSprite(e, blockLayers, true) != 0) {
                    e.setAnim(1, 0);
                    e.state = 1;
                }
                if (player.timers[1] <= 0
                    && TileMap.overlaps(e, 0, player, 0, false)) {
                    damagePlayer(20);
                }
            } else if (e.finished()) {
                world.removeSprite(e);
            }
            i--;
        }
    }

    // ===== Particle effect update =====
    private void updateParticles() {
        if (guardKeyD != Guard.checks[3]) {
            return;
        }
        // Layer-8 entities, such as the alert marks from updateMonster, run think and are removed
        // when their animation ends.
        int i = world.spriteGrid[8].length - 1;
        while (i >= 0) {
            Entity p = world.spriteGrid[8][i];
            p.think();
            if (p.finished()) {
                world.removeSpriteFromCell(8, p);
            }
            i--;
        }
    }

    // ===== Scene rendering =====

    public final void render(Graphics g) {
        if (guardKeyB != Guard.checks[1]) {
            return;
        }
        // Draws for the same screen ids that advance handles. Screens 0 and 2 draw the HUD, and
        // since drawHud also steps the HP animation, heals and trails move only while one of those
        // screens is shown.
        switch (GameCanvas.currentScreenId) {
            case 0: // gameplay
                world.paint(g);
                drawHud(g);
                if (GameCanvas.paused) {
                    menuSprites.draw(g, 3, originX, originY,
                        width, height, 0, 3);
                }
                break;
            case 1:
                world.paint(g);
                break;
            case 2:
                world.paint(g);
                drawHud(g);
                menuSprites.draw(g, 4, originX, originY,
                    width, height - 16, 0, 3);
                break;
            case 6: // floor selection
                drawFloorMenu(g);
                break;
            case 3:
                // Screen 3 draws a 30-pixel band centred on GameCanvas.menuY beneath the overlay.
                ResourceLoader.fillRect(g, originX,
                    GameCanvas.menuY - 15, width, 30, -16777216);
                GameCanvas.drawOverlay(g);
                break;
            case 4:
                drawMessage(g);
                break;
            case 5: // message
                world.paint(g);
                drawMessage(g);
                break;
        }
    }

    /** Draw HUD: HP bar and inventory slots. */
    private void drawHud(Graphics g) {
        if (guardKeyG != Guard.checks[6]) {
            return;
        }
        // Background bar
        ResourceLoader.drawTiled(g, hudSprites.images[2],
            originX, hudTop, width, statusBarHeight, 0);
        ResourceLoader.drawAnchored(g, hudSprites.images[3],
            hudLeft, hudTop, 0);
        ResourceLoader.drawAnchored(g, hudSprites.images[3],
            hpBarX, hudTop, 2);
        ResourceLoader.drawAnchored(g, hudSprites.images[0],
            slotIconX, hpBarY, 2);
        ResourceLoader.drawAnchored(g, hudSprites.images[0],
            hpBarX, hpBarY, 0);

        // Inventory slots
        int si = 0;
        // Draws the six visible slots starting at slotScroll; the selected slot uses frame image 5
        // and the others image 4.
        while (si < 6) {
            if (slotScroll + si == selectedSlot) {
                ResourceLoader.drawAnchored(g,
                    hudSprites.images[5],
                    slotFirstX + slotStep * si, slotY, 0);
            } else {
                ResourceLoader.drawAnchored(g,
                    hudSprites.images[4],
                    slotFirstX + slotStep * si, slotY, 0);
            }
            // Icons come from StoryData.itemTypes, counts are drawn only above 1, and types 8 to
            // 12 get a number label 1 to 5 (type 10 shows 3).
            if (slotTypes[slotScroll + si] != 0) {
                ResourceLoader.drawClipped(g,
                    itemSprites.images[
                        StoryData.itemTypes[slotTypes[slotScroll + si]]],
                    slotFirstX + slotStep * si, slotY,
                    slotWidth, slotHeight, 0, 3);
                if (slotCounts[slotScroll + si] > 1) {
                    ResourceLoader.drawText(g, fontSprites, '0', 0,
                        new StringBuffer()
                            .append(slotCounts[slotScroll + si])
                            .toString(),
                        slotFirstX + slotStep * si, slotY,
                        slotWidth, slotHeight, 40);
                }
                if (slotTypes[slotScroll + si] >= 8
                    && slotTypes[slotScroll + si] <= 12) {
                    ResourceLoader.drawText(g, fontSprites, '0', 0,
                        new StringBuffer().append("")
                            .append(slotTypes[slotScroll + si] - 8 + 1)
                            .toString(),
                        slotFirstX + slotStep * si, slotY,
                        slotWidth, slotHeight, 36);
                }
            }
            si++;
        }

        // HP bar background
        ResourceLoader.drawRegion(g, hudSprites.images[6],
            0, 0, 108, 10, hpBarLeft - 4, hpBarTop - 3);

        // HP bar fill
        if (hpAnimating) {
            // Bar widths are value * 100 / maxHealth, so 75 of 150 draws 50 pixels. During a heal
            // the target is drawn in one colour under the current HP; a damage trail draws the old
            // value in another colour.
            ResourceLoader.fillRect(g, hpBarLeft, hpBarTop,
                displayedHp * 100 / maxHealth, 4, -1925313);
        } else if (displayedHp > player.hp) {
            ResourceLoader.fillRect(g, hpBarLeft, hpBarTop,
                displayedHp * 100 / maxHealth, 4, -12119361);
        }
        // The current HP is a strip of image 7 cut to the HP fraction of 100 pixels.
        ResourceLoader.drawRegion(g, hudSprites.images[7],
            0, 0, player.hp * 100 / maxHealth, 4, hpBarLeft, hpBarTop);

        // The HP animation advances once per drawn HUD: a heal adds 1 to hp until it reaches
        // displayedHp, and a trail loses 1 until it meets hp. Healing from 40 to 90 takes 50
        // frames. If damage during a heal pulls the target below hp, the heal simply ends.
        if (hpAnimating) {
            if (displayedHp > player.hp) {
                player.hp++;
            } else {
                hpAnimating = false;
            }
        } else if (displayedHp > player.hp) {
            displayedHp--;
        }
    }

    private void drawMessage(Graphics g) {
        if (guardKeyB != Guard.checks[1]) {
            return;
        }
        // Fills the band, frames it with the three message images, and draws the text box inside.
        ResourceLoader.fillRect(g, 0, messageBoxY, width,
            messageBoxHeight, -16777216);
        ResourceLoader.drawFrame(g, messageBack, messageEdge,
            messageArrow, 0, messageBoxY, width, messageBoxHeight);
        messageBox.draw(g, 0, messageBoxY, width,
            messageBoxHeight, 3);
    }

    private void drawFloorMenu(Graphics g) {
        if (guardKeyF != Guard.checks[5]) {
            return;
        }
        // Draws the backing box. Rows show floorNames[floorList[i]], so visited floors {0, 1, 3}
        // give three rows, and cursor 2 names floor 3.
        ResourceLoader.fillRect(g, floorMenuX, floorMenuY,
            floorMenuWidth, floorMenuHeight, -16777216);
        int i = 0;
        // Rows are rowHeight apart with a 2 px inset, matching menuRows; the highlighted row is
        // floorCursor.
        while (i <= floorCount - 1) {
            if (i == floorCursor) {
                ResourceLoader.fillRect(g, floorMenuX + 1,
                    floorMenuY + ResourceLoader.rowHeight * i + 2,
                    floorMenuWidth - 2,
                    ResourceLoader.rowHeight, -13474849);
            }
            ResourceLoader.drawString(g, floorNames[floorList[i]],
                -615162, -1, floorMenuX + 2,
                floorMenuY + ResourceLoader.rowHeight * i + 2,
                floorMenuWidth, 0, 0, 17);
            i++;
        }
    }
}
