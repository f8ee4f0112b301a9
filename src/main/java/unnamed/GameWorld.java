/*
 * Keeps the static state of one battle map and runs it. loadScene builds a terrain outline in a
 * one-bit collision grid, either from random polygon edges roughened by midpoint displacement and
 * smoothed by a B-spline, or from points in a packed resource. buildTileCoverage then sorts that
 * grid into 32-pixel tiles, and initEntities fills a fixed pool of 75 actors plus the map's
 * overlay and script records. Each frame, tick moves the camera, scrolls a wrapping backdrop
 * buffer, steps active actors and fires armed script events, and drawScene paints the backdrop
 * pieces and then the actors layer by layer. Explosions cut circular holes into the grid through
 * precomputed brush masks and repaint the tiles they touch, while the timer, health totals and
 * overlay triggers all read the same entity pool.
 */
package unnamed;

public final class GameWorld implements GameConstants {
    /**
     * Milliseconds since loadScene. tick adds the difference between GameCanvas readings, and
     * lastTime holds the previous reading.
     */
    private static int elapsedTime;
    private static long lastTime;
    /**
     * The variant slot loadScene last used for each region, so the next load of that region can
     * pick a different variant. Regions 0..3 fit.
     */
    private static int[] lastVariant = new int[4];
    /**
     * Lowest usable y, mapHeight - 32. Placement code only accepts ground above it, and manual
     * scrolling keeps cameraCenterY at least 7 pixels above it.
     */
    static int limitY;
    /**
     * Resource number of the outline that loadScene read. It is 0 after a generated scene.
     */
    private static int sceneResource;
    /**
     * Set by script event 86. While true, updateTeamHealth and the turn countdown in updateState
     * return early, and initEntities skips the health totals.
     */
    static boolean freePlay;
    /**
     * When set, applyBrush returns before touching the grid.
     */
    private static boolean indestructibleTerrain;
    static boolean disableCombat;
    static boolean disablePrayer;
    static boolean disableItems;
    public static int cameraX;
    public static int cameraY;
    /**
     * Mode 0 follows cameraCenter with a 60 pixel margin, 1 pans toward targetX/targetY, 2 centres
     * the view on cameraCenter, and 3 follows the focused entity. setCameraMode undoes what the
     * mode being left owned.
     */
    private static int cameraMode;
    /**
     * Top-left view corner that a pan in cameraStep moves toward; setCameraTarget never stores a
     * negative value.
     */
    private static int targetX;
    private static int targetY;
    public static boolean cameraArrived = false;
    /**
     * Pixels per cameraStep along the major axis. Modes 1 and 3 raise it by 3 per tick up to
     * maxCameraSpeed, and setCameraTarget and setFocusEntity restart it at 5.
     */
    private static int cameraSpeed = 0;
    /**
     * When non-zero, cameraStep scales a step down so that x plus y together is about this many
     * pixels.
     */
    static int speedLimit = 0;
    static int maxCameraSpeed = 20;
    /**
     * Distance from the view corner to cameraCenter. It is saved before a pan so that the centre
     * moves along with the view.
     */
    private static int centerOffsetX;
    private static int centerOffsetY;
    /**
     * The screen size comes from GameConstants; the camera starts centred on it.
     */
    public static int cameraCenterX = SCREEN_WIDTH / 2;
    public static int cameraCenterY = SCREEN_HEIGHT / 2;
    /**
     * Manual scroll speed for this tick, from -19 to 19. A held direction adds 9 per tick, and a
     * change of direction first drops the speed to 0.
     */
    private static int dragX;
    private static int dragY;
    /**
     * Entity handle followed in camera mode 3. getEntityAt uses its low 16 bits as the slot, and
     * -1 means none.
     */
    public static int focusIndex = -1;
    public static boolean redrawPending = false;
    /**
     * Screen shake state read by updateCamera. shakeStep picks the sign of the random offset, and
     * shakeRangeX/Y bound its size.
     */
    private static boolean shakeActive = false;
    private static int shakeStep = 0;
    private static int shakeRangeX;
    private static int shakeRangeY;
    // one flag byte per 32x32 tile: 8 solid, 16 mixed, 32 empty
    private static byte[] tileCoverage;
    /**
     * -1 until buildTileCoverage picks a tile set; unloadScene releases the bank only when it is 0 or
     * more.
     */
    private static int tileSetBank = -1;
    /**
     * Map size in 32 pixel tiles with the margins, set by buildTileCoverage and used for tile
     * index arithmetic throughout.
     */
    private static int mapWidthTiles;
    private static int mapHeightTiles;
    /**
     * When set, the next updateViewRegion repaints the whole backdrop buffer instead of scrolling
     * it.
     */
    static boolean redrawBackdrop;
    /**
     * Margin tiles on both sides together: 2 * 96 / 32 = 6 on open maps and 0 in caves.
     */
    private static int sideMarginTiles = 0;
    /**
     * Pending redraw area as left, top, right and bottom in map pixels. renderTerrainBorders
     * consumes it and resets it.
     */
    private static int[] dirtyRect = new int[5];
    private static boolean firstFrame = true;
    /**
     * The backdrop image is a ring buffer of viewTilesX by viewTilesY tiles. backdropTileX/Y is
     * the map tile shown at the buffer's logical top-left, and backdropWrapX/Y is the buffer
     * column and row that hold it. Later tiles follow it and wrap around to 0.
     */
    private static int backdropTileX;
    private static int backdropTileY;
    private static int backdropWrapX;
    private static int backdropWrapY;
    /**
     * Corner points of the terrain polygon in 16.16 pixels; the largest shape uses 8 of the 16
     * rows.
     */
    private static int edgePointCount;
    private static int[][] edgePoints = new int[16][2];
    /**
     * Control points of the B-spline outline in 16.16 pixels: either the roughened edge points or
     * the points read from the map resource. At most 128 fit.
     */
    private static int pathPointCount;
    private static int[][] pathPoints = new int[128][2];
    /**
     * True for generated shapes 4 and up and for stored levels with levelIndex 4 and up. Caves
     * start the column fill inside, have no side or top margin and always use tile set 12 unless a
     * bank is passed.
     */
    static boolean isCave;
    /**
     * State of nextRandom. loadScene sets it to the scene seed, so an explicit seed and shape
     * rebuild the same outline.
     */
    private static int randomSeed;
    private static int terrainShape;
    /**
     * Roughness of short and long edges in 16.16, from 0.5 to 2.5. subdividePath blends between
     * the two by edge length.
     */
    private static int shortEdgeRoughness;
    private static int longEdgeRoughness;
    /**
     * Extra scale on the midpoint displacement in 16.16: from 1.0 to 2.0 for x and from 1.0 to 1.5
     * for y.
     */
    private static int displaceScaleX;
    private static int displaceScaleY;
    /**
     * Playable size in pixels. buildTileCoverage widens it by the side and top margins, for example to
     * 896 x 416 on open maps.
     */
    static int mapWidth = 704;
    static int mapHeight = 288;
    /**
     * Size of the collision grid in pixels. The grid starts at map pixel (offsetLeft, offsetTop),
     * so the margins lie outside it.
     */
    private static int fullWidth = 704;
    static int fullHeight = 288;
    /**
     * Circle masks built by buildBrush. 51 = 3 bytes x 17 rows fits radius 8, 165 = 5 x 33 fits
     * radius 16, 585 = 9 x 65 fits radius 32, and 891 = 11 x 81 fits radius 40.
     */
    static byte[] brushSmall = new byte[51];
    static byte[] brushMedium = new byte[165];
    static byte[] brushLarge = new byte[585];
    static byte[] brushHuge = new byte[891];
    /**
     * Fixed pool with one actor per slot. entityActive holds 1 for a slot in use and 0 for a free
     * slot.
     */
    static Actor[] entities;
    /**
     * Per-frame lists built by buildVisibleEntities, indexed by drawLayer 0..6, with layerCounts
     * giving each list's length.
     */
    static Actor[][] entitiesByLayer;
    static int[] layerCounts;
    static Actor terrainEntity;
    static byte[] entityActive;
    /**
     * First slot of the unit range; units occupy firstEntity through firstEntity + entityCount -
     * 1.
     */
    static int firstEntity = -1;
    static int entityCount;
    /**
     * Slot range of the type 15 entities placed by spawnEntities. firstMine and mineCount hold the
     * same for type 16.
     */
    static int firstBarrel;
    static int barrelCount;
    static int firstMine;
    static int mineCount;
    /**
     * Counts allocations of type 29 since loadScene. Overlay type 68 fires when it equals
     * params[1].
     */
    static int spawnCounter = 0;
    /**
     * One past the highest slot in use; every loop over active entities stops here.
     */
    static int activeSlotEnd;
    // one bit per map pixel, fullWidth bits per row
    private static byte[] collisionBits = new byte[25345];
    /**
     * Map pixel position of the collision grid's left and top edge, and the bottom margin.
     * loadScene zeroes them, and buildTileCoverage sets 96/96/32 on open maps and 0/0/32 in caves.
     */
    static int offsetLeft = 0;
    static int offsetTop = 0;
    static int offsetBottom = 0;
    /**
     * Milliseconds left in the turn, recomputed by updateState.
     */
    public static long timeLeft;
    private static long startTime;
    /**
     * Turn length in milliseconds, which is 46 seconds.
     */
    private static long duration = 46000L;
    /**
     * Paused milliseconds that are added back to timeLeft. While paused, it holds the pause start
     * minus earlier pauses; see pauseTimer.
     */
    private static long pausedTime = 0L;
    /**
     * 0 means stopped, and 1 or 2 means counting; updateState treats 1 and 2 alike.
     */
    public static int timerState;
    public static long lastInput;
    /**
     * Milliseconds after lastInput at which updateState ends the shot phase.
     */
    public static long idleLimit;
    public static boolean loaded = false;
    /**
     * Used records in overlayEffects (types 60..69, 64 slots), and scriptCount the same for
     * scriptEvents (types 80..102, 96 slots).
     */
    private static int overlayCount;
    private static int scriptCount;
    private static MapObject[] overlayEffects;
    private static MapObject[] scriptEvents;

/**
 * Unloads all map/script/entity resources to free memory.
 * Side effects: clears entities, calls Client.releaseBank.
 */
static void unloadScene() {
	scriptCount = 0;
	overlayCount = 0;
	overlayEffects = null;
	scriptEvents = null;
	System.gc();
	cameraX = 0;
	cameraY = 0;
	System.gc();
	// Releasing every slot also takes the grid footprint of each type 1, 10 and 15 entity out of
	// the grid, and it resets Actor.attachedSprite.
	clearEntities();
	// Only a bank that buildTileCoverage actually loaded is released.
	if (tileSetBank >= 0) {
	    Client.releaseBank(tileSetBank);
	}
	Client.lockedView = false;
	System.gc();
}

/**
 * Initializes or loads a scene and its collision grid.
 * Side effects: reads packed map resources, allocates and mutates client scene state.
 */
static void loadScene(boolean fresh, int region, int requestedShape, int requestedSeed) {
	// Stays 0 for a generated scene, so sceneResource ends up 0. A stored level replaces it with
	// its outline resource.
	int storedOffset = 0;
	lastTime = GameCanvas.elapsedMs();
	elapsedTime = 0;
	resetCamera();
	firstBarrel = -1;
	barrelCount = 0;
	firstEntity = -1;
	entityCount = 0;
	firstMine = -1;
	mineCount = 0;
	spawnCounter = 0;
	Client.lockedView = false;
	Client.screenMode = 4;
	Client.fill(Client.lastUnitIndex, 0);
	Client.fill(Client.unitCounts, 0);
	Client.fill(Client.flagsB, 0);
	freePlay = false;
	indestructibleTerrain = false;
	disableCombat = false;
	disablePrayer = false;
	disableItems = false;
	// initEntityPool creates the 75 actors once and then frees every slot, so initEntities starts
	// from an empty pool.
	initEntityPool();
	scriptCount = 0;
	overlayCount = 0;
	// Record objects are allocated up front. initEntities fills them in stream order and counts
	// them in overlayCount and scriptCount.
	overlayEffects = new MapObject[64];
	scriptEvents = new MapObject[96];
	for (int i = 0; i < 64; i++) {
	    overlayEffects[i] = new MapObject();
	}
	for (int i = 0; i < 96; i++) {
	    scriptEvents[i] = new MapObject();
	}
	Client.lastRegion = 0;
	Client.pendingPlane = 0;
	tileCoverage = null;
	System.gc();
	// The offsets go back to 0, so the outline built below lands on grid coordinates unshifted;
	// buildTileCoverage is where the margins are set.
	mapWidth = 704;
	offsetLeft = 0;
	mapHeight = 288;
	offsetTop = 0;
	offsetBottom = 0;
	limitY = mapHeight - 32;
	Client.fadeStart = 0;
	Client.fadeTarget = 32768;
	Client.mapLoaded = false;
	Client.cursorHidden = false;
	Client.hoverTarget = null;
	Client.activeDialog = null;
	Client.inputBlocked = false;
	Client.painter.setClip(0, 0, Client.mapPixelWidth, Client.mapPixelHeight);
	if (fresh) {
	    int seed = requestedSeed;
	    int shape = requestedShape;
	    if (requestedShape == -1) {
	        // Shapes 0..3 are open terrain and 4 or more are caves; nextInt(5) can therefore
	        // return cave shape 4.
	        shape = Client.nextInt(5);
	    }
	    if (seed == -1) {
	        // A fresh random value seeds the generator, and one nextRandom step from it gives the
	        // scene seed.
	        randomSeed = Client.random.nextInt();
	        seed = nextRandom();
	    }
	    offsetLeft = 0;
	    int low;
	    // The low 16 bits of the seed give two digits in base 101. For example, 10203 gives shortEdgeRoughness
	    // = 2 and longEdgeRoughness = 0 (10203 / 101 = 101, and 101 % 101 = 0), before both are scaled below.
	    shortEdgeRoughness = (low = seed & 0xFFFF) % 101;
	    longEdgeRoughness = low / 101 % 101;
	    randomSeed = seed;
	    terrainShape = shape;
	    // Shapes 0..3 are open and 4..7 are caves; any shape above 7 would leave terrainShape past
	    // every case and set no edges.
	    if (terrainShape <= 3) {
	        isCave = false;
	    } else {
	        // Cave shapes are numbered 4..7 and are mapped back to 0..3 here.
	        terrainShape -= 4;
	        isCave = true;
	    }
	    // Cave shape 3 is replaced by shape 0, so the cave case 3 below is never reached
	    // from this path.
	    if (isCave && terrainShape == 3) {
	        terrainShape = 0;
	    }
	    // Scales 0..100 to the 16.16 range 0.5..2.5. For example, a digit of 2 gives (2 << 16) /
	    // 50 + 32768 = 2621 + 32768 = 35389, about 0.54.
	    shortEdgeRoughness = (shortEdgeRoughness << 16) / 50 + 32768;
	    longEdgeRoughness = (longEdgeRoughness << 16) / 50 + 32768;
	    // Adds 0..65535 to 1.0 for x, and half of that for y.
	    displaceScaleX = 65536 + (nextRandom() & 0xFFFF);
	    displaceScaleY = 65536 + (nextRandom() & 0xFFFF) / 2;
	    int kind = terrainShape;
	    if (!isCave) {
	        // Open shapes are polylines in sixteenths of the grid from bottom-left to
	        // bottom-right, where a small y is high up. Shape 0 is one plateau at 6/16, 1 is two
	        // plateaus around a valley, 2 is a low plateau at 12/16, and 3 is two peaks at 4/16
	        // around a dip. With fullWidth 704 the first x is 704 / 16 = 44, stored as 44 << 16,
	        // and the bottom is (288 - 1) << 16 because - binds before <<.
	        switch (kind) {
	            case 0: {
	                edgePointCount = 4;
	                edgePoints[0][0] = 1 * fullWidth / 16 << 16;
	                edgePoints[0][1] = 16 * fullHeight / 16 - 1 << 16;
	                edgePoints[1][0] = 2 * fullWidth / 16 << 16;
	                edgePoints[1][1] = 6 * fullHeight / 16 << 16;
	                edgePoints[2][0] = 14 * fullWidth / 16 << 16;
	                edgePoints[2][1] = 6 * fullHeight / 16 << 16;
	                edgePoints[3][0] = 15 * fullWidth / 16 << 16;
	                edgePoints[3][1] = 16 * fullHeight / 16 - 1 << 16;
	                break;
	            }
	            case 1: {
	                edgePointCount = 8;
	                edgePoints[0][0] = 1 * fullWidth / 16 << 16;
	                edgePoints[0][1] = 16 * fullHeight / 16 - 1 << 16;
	                edgePoints[1][0] = 2 * fullWidth / 16 << 16;
	                edgePoints[1][1] = 6 * fullHeight / 16 << 16;
	                edgePoints[2][0] = 5 * fullWidth / 16 << 16;
	                edgePoints[2][1] = 6 * fullHeight / 16 << 16;
	                edgePoints[3][0] = 6 * fullWidth / 16 << 16;
	                edgePoints[3][1] = 16 * fullHeight / 16 << 16;
	                edgePoints[4][0] = 10 * fullWidth / 16 << 16;
	                edgePoints[4][1] = 16 * fullHeight / 16 << 16;
	                edgePoints[5][0] = 11 * fullWidth / 16 << 16;
	                edgePoints[5][1] = 6 * fullHeight / 16 << 16;
	                edgePoints[6][0] = 14 * fullWidth / 16 << 16;
	                edgePoints[6][1] = 6 * fullHeight / 16 << 16;
	                edgePoints[7][0] = 15 * fullWidth / 16 << 16;
	                edgePoints[7][1] = 16 * fullHeight / 16 - 1 << 16;
	                break;
	            }
	            case 2: {
	                edgePointCount = 4;
	                edgePoints[0][0] = 1 * fullWidth / 16 << 16;
	                edgePoints[0][1] = 16 * fullHeight / 16 - 1 << 16;
	                edgePoints[1][0] = 2 * fullWidth / 16 << 16;
	                edgePoints[1][1] = 12 * fullHeight / 16 << 16;
	                edgePoints[2][0] = 14 * fullWidth / 16 << 16;
	                edgePoints[2][1] = 12 * fullHeight / 16 << 16;
	                edgePoints[3][0] = 15 * fullWidth / 16 << 16;
	                edgePoints[3][1] = 16 * fullHeight / 16 - 1 << 16;
	                break;
	            }
	            case 3: {
	                edgePointCount = 5;
	                edgePoints[0][0] = 1 * fullWidth / 16 << 16;
	                edgePoints[0][1] = 16 * fullHeight / 16 - 1 << 16;
	                edgePoints[1][0] = 2 * fullWidth / 16 << 16;
	                edgePoints[1][1] = 4 * fullHeight / 16 << 16;
	                edgePoints[2][0] = 8 * fullWidth / 16 << 16;
	                edgePoints[2][1] = 16 * fullHeight / 16 - 1 << 16;
	                edgePoints[3][0] = 14 * fullWidth / 16 << 16;
	                edgePoints[3][1] = 4 * fullHeight / 16 - 1 << 16;
	                edgePoints[4][0] = 15 * fullWidth / 16 << 16;
	                edgePoints[4][1] = 16 * fullHeight / 16 - 1 << 16;
	                break;
	            }
	            default:
	                break;
	        }
	    } else {
	        // Cave shapes are closed polygons: 0 is a rectangle inside the grid, 1 runs two bands
	        // across the full width, 2 is one wide band, and 3 is a trapezoid. Shape 1 meets each
	        // column near 1/16, 6/16, 11/16 and 15/16 of the height, so with the cave fill
	        // starting solid it leaves two open bands with rock between them.
	        switch (kind) {
	            case 0: {
	                edgePointCount = 4;
	                // Cave outlines are closed polygons. Points at -1/16 or 17/16 lie outside
	                // the grid, and setCollision drops those writes.
	                edgePoints[0][0] = 1 * fullWidth / 16 << 16;
	                edgePoints[0][1] = 1 * fullHeight / 16 << 16;
	                edgePoints[1][0] = 15 * fullWidth / 16 << 16;
	                edgePoints[1][1] = 1 * fullHeight / 16 << 16;
	                edgePoints[2][0] = 15 * fullWidth / 16 << 16;
	                edgePoints[2][1] = 13 * fullHeight / 16 << 16;
	                edgePoints[3][0] = 1 * fullWidth / 16 << 16;
	                edgePoints[3][1] = 13 * fullHeight / 16 << 16;
	                break;
	            }
	            case 1: {
	                edgePointCount = 8;
	                edgePoints[0][0] = -1 * fullWidth / 16 << 16;
	                edgePoints[0][1] = 1 * fullHeight / 16 << 16;
	                edgePoints[1][0] = 17 * fullWidth / 16 << 16;
	                edgePoints[1][1] = 1 * fullHeight / 16 << 16;
	                edgePoints[2][0] = 17 * fullWidth / 16 << 16;
	                edgePoints[2][1] = 6 * fullHeight / 16 << 16;
	                edgePoints[3][0] = -1 * fullWidth / 16 << 16;
	                edgePoints[3][1] = 6 * fullHeight / 16 << 16;
	                edgePoints[4][0] = -1 * fullWidth / 16 << 16;
	                edgePoints[4][1] = 11 * fullHeight / 16 << 16;
	                edgePoints[5][0] = 17 * fullWidth / 16 << 16;
	                edgePoints[5][1] = 11 * fullHeight / 16 << 16;
	                edgePoints[6][0] = 17 * fullWidth / 16 << 16;
	                edgePoints[6][1] = 15 * fullHeight / 16 << 16;
	                edgePoints[7][0] = -1 * fullWidth / 16 << 16;
	                edgePoints[7][1] = 15 * fullHeight / 16 << 16;
	                break;
	            }
	            case 2: {
	                edgePointCount = 4;
	                edgePoints[0][0] = -1 * fullWidth / 16 << 16;
	                edgePoints[0][1] = 1 * fullHeight / 16 << 16;
	                edgePoints[1][0] = 17 * fullWidth / 16 << 16;
	                edgePoints[1][1] = 1 * fullHeight / 16 << 16;
	                edgePoints[2][0] = 17 * fullWidth / 16 << 16;
	                edgePoints[2][1] = 15 * fullHeight / 16 << 16;
	                edgePoints[3][0] = -1 * fullWidth / 16 << 16;
	                edgePoints[3][1] = 15 * fullHeight / 16 << 16;
	                break;
	            }
	            case 3: {
	                edgePointCount = 4;
	                edgePoints[0][0] = 1 * fullWidth / 16 << 16;
	                edgePoints[0][1] = 1 * fullHeight / 16 << 16;
	                edgePoints[1][0] = 15 * fullWidth / 16 << 16;
	                edgePoints[1][1] = 1 * fullHeight / 16 << 16;
	                edgePoints[2][0] = 12 * fullWidth / 16 << 16;
	                edgePoints[2][1] = 16 * fullHeight / 16 << 16;
	                edgePoints[3][0] = 3 * fullWidth / 16 << 16;
	                edgePoints[3][1] = 16 * fullHeight / 16 << 16;
	                break;
	            }
	            default:
	                break;
	        }
	    }
	    // pathPoints is rebuilt from scratch for the spline.
	    pathPointCount = 0;
	    if (isCave) {
	        // The straight polygon edges are marked first so that subdividePath can reject a
	        // displaced midpoint whose halves would cross another edge.
	        int prev = edgePointCount - 1;
	        for (int i = 0; i < edgePointCount; i++) {
	            traceLine(edgePoints[prev][0], edgePoints[prev][1], edgePoints[i][0], edgePoints[i][1], true, 1);
	            prev = i;
	        }
	        int prev2 = edgePointCount - 1;
	        for (int i = 0; i < edgePointCount; i++) {
	            // Each edge is split until its pieces are under 64 pixels, appending the start of
	            // every piece in order. The end of each edge is added as the start of the next
	            // one.
	            subdividePath(edgePoints[prev2][0], edgePoints[prev2][1], edgePoints[i][0], edgePoints[i][1], 64, nextRandom());
	            prev2 = i;
	        }
	        // Copying the first four points to the end closes the loop, so the last spline
	        // segments run back into the first ones.
	        for (int i = 0; i < 4; i++) {
	            pathPoints[pathPointCount][0] = pathPoints[i][0];
	            pathPoints[pathPointCount][1] = pathPoints[i][1];
	            pathPointCount++;
	        }
	    } else {
	        // These copies plus the start point that subdividePath appends make P0 = P1 = P2, so
	        // the first spline sample (P0 + 4P1 + P2) / 6 lies exactly on the left end.
	        for (int i = 0; i < 3; i++) {
	            pathPoints[pathPointCount][0] = edgePoints[0][0];
	            pathPoints[pathPointCount][1] = edgePoints[0][1];
	            pathPointCount++;
	        }
	        int prev = 0;
	        for (int i = 1; i < edgePointCount; i++) {
	            traceLine(edgePoints[prev][0], edgePoints[prev][1], edgePoints[i][0], edgePoints[i][1], true, 1);
	            prev = i;
	        }
	        int prev2 = 0;
	        for (int i = 1; i < edgePointCount; i++) {
	            subdividePath(edgePoints[prev2][0], edgePoints[prev2][1], edgePoints[i][0], edgePoints[i][1], 64, nextRandom());
	            prev2 = i;
	        }
	        // Four copies of the last corner pull the final segments onto the right end, which no
	        // edge appends by itself.
	        for (int i = 0; i < 4; i++) {
	            pathPoints[pathPointCount][0] = edgePoints[edgePointCount - 1][0];
	            pathPoints[pathPointCount][1] = edgePoints[edgePointCount - 1][1];
	            pathPointCount++;
	        }
	    }
	    // The straight edges marked for the crossing tests are wiped here. Only the spline outline
	    // that drawPaths toggles into the grid stays, for the column fill.
	    Client.fill(collisionBits, (byte) 0);
	    drawPaths(isCave);
	} else {
	    Client.matchMode = 0;
	    if (Client.levelIndex >= 4) {
	        isCave = true;
	    } else {
	        isCave = false;
	    }
	    int offset = 39;
	    // Each region has levelVariantCounts[i] variants, and each variant takes two resource entries
	    // (outline, then entities). Resource numbering starts at 39.
	    for (int i = 0; i < region; i++) {
	        offset += Client.levelVariantCounts[i] << 1;
	    }
	    int slot;
	    if (Client.levelVariantCounts[region] > 1) {
	        // The slot is any variant except the last one used, as long as nextInt stays below its
	        // argument. For example, with 3 variants and lastVariant 1, a draw of 0 or 1 gives
	        // slot 2 or 0.
	        slot = (lastVariant[region] + 1 + Client.nextInt(Client.levelVariantCounts[region] - 1)) % Client.levelVariantCounts[region];
	    } else {
	        slot = 0;
	    }
	    // With levelVariantCounts starting {2, 3, ...}, region 2 starts at 39 + 4 + 6 = 49, and
	    // slot 1 uses resource 51 with its entities in 52.
	    int resource = offset + (slot << 1);
	    lastVariant[region] = slot;
	    // Kept in sceneResource, so that initEntities loads the entity resource at this offset + 1.
	    storedOffset = resource;
	    pathPointCount = 0;
	    try {
	        PackedResourceStream stream = null;
	        try {
	            stream = new PackedResourceStream(resource);
	            // The stream holds blocks, each a little-endian 16-bit point count followed by
	            // that many points. Each point is a signed little-endian 16-bit x and y, turned
	            // into 16.16 pixels. All blocks append to one list until the stream ends.
	            while (stream.available() > 0) {
	                int count = (stream.read() & 0xFF) + ((stream.read() & 0xFF) << 8);
	                for (int i = 0; i < count; i++) {
	                    pathPoints[pathPointCount][0] = (short) ((stream.read() & 0xFF) + ((stream.read() & 0xFF) << 8)) << 16;
	                    pathPoints[pathPointCount][1] = (short) ((stream.read() & 0xFF) + ((stream.read() & 0xFF) << 8)) << 16;
	                    pathPointCount++;
	                }
	            }
	        }
	        catch (Exception exception) {}
	        stream.close();
	        PackedResourceStream.closeCache();
	        System.gc();
	    }
	    catch (Exception exception) {}
	    Client.fill(collisionBits, (byte) 0);
	    // Stored outlines are drawn as open curves, without the closing line.
	    drawPaths(false);
	}
	sceneResource = storedOffset;
}

/**
 * Steps the game world: timers, camera smoothing, entity updates and script events.
 */
static void tick() {
	long now = GameCanvas.elapsedMs();
	// The int cast keeps elapsedTime in milliseconds since loadScene.
	elapsedTime = (int) (elapsedTime + (now - lastTime));
	lastTime = now;
	try {
	    // Manual scrolling only happens in free (0) or parked (2) camera mode, and not on the battle screen
	    // during game states 11, 4 and 7.
	    if ((Client.getMode() != Client.SCREEN_BATTLE || Client.gameState != 11 && Client.gameState != 4 && Client.gameState != 7) && (cameraMode == 2 || cameraMode == 0)) {
	        // Held input codes move the drag speed by 9 per tick toward -19 or 19. A reversal
	        // first drops the speed to 0, and holding neither code stops it at once.
	        if (GameCanvas.isHeld(2052)) {
	            if (dragX > 0) {
	                dragX = 0;
	            }
	            if ((dragX -= 9) < -19) {
	                dragX = -19;
	            }
	        } else if (GameCanvas.isHeld(8200)) {
	            if (dragX < 0) {
	                dragX = 0;
	            }
	            if ((dragX += 9) > 19) {
	                dragX = 19;
	            }
	        } else {
	            dragX = 0;
	        }
	        if (GameCanvas.isHeld(513)) {
	            if (dragY > 0) {
	                dragY = 0;
	            }
	            if ((dragY -= 9) < -19) {
	                dragY = -19;
	            }
	        } else if (GameCanvas.isHeld(32770)) {
	            if (dragY < 0) {
	                dragY = 0;
	            }
	            if ((dragY += 9) > 19) {
	                dragY = 19;
	            }
	        } else {
	            dragY = 0;
	        }
	        // cameraCenter stays 11 pixels inside the left and right map edges and 7 pixels above
	        // limitY.
	        if (dragX > 0) {
	            if ((cameraCenterX += dragX) > mapWidth - 11) {
	                cameraCenterX = mapWidth - 11;
	            }
	        } else if (dragX < 0 && (cameraCenterX += dragX) < 11) {
	            cameraCenterX = 11;
	        }
	        if (dragY > 0) {
	            if ((cameraCenterY += dragY) > limitY - 7) {
	                cameraCenterY = limitY - 7;
	            }
	        } else if (dragY < 0) {
	            cameraCenterY += dragY;
	            // The top limit for scrolling is 53 pixels, 0 in mode 12, and 18 on the battle screen while
	            // the player holds weapon 23 or 29.
	            int minY = 53;
	            if (Client.getMode() == 12) {
	                minY = 0;
	            } else if (Client.getMode() == Client.SCREEN_BATTLE && (Client.player.attributes[16] == 23 || Client.player.attributes[16] == 29)) {
	                minY = 18;
	            }
	            if (cameraCenterY < minY) {
	                cameraCenterY = minY;
	            }
	        }
	    }
	    // updateViewRegion reads the cameraX/cameraY that updateCamera just set, so the buffer
	    // scrolls to this frame's view before any actor acts.
	    updateCamera();
	    updateViewRegion();
	    renderTerrainBorders();
	    // Slots at activeSlotEnd or beyond are never active; releaseEntity keeps this true.
	    for (int i = 0; i < activeSlotEnd; i++) {
	        if (entityActive[i] != 1) continue;
	        entities[i].act();
	    }
	    // An armed event counts values[0] up to the delay, then disarms itself and runs its action
	    // once. values[0] is left at the delay, so an event that 82 arms again fires on its next
	    // check.
	    for (int i = 0; i < scriptCount; i++) {
	        MapObject ev;
	        if (!(ev = scriptEvents[i]).armed) continue;
	        // values[0] counts up to the delay in values[1]
	        if (ev.values[0] < ev.values[1]) {
	            ev.values[0] = (short) (ev.values[0] + 1);
	            continue;
	        }
	        ev.armed = false;
	        switch (ev.type) {
	            // 80 makes the entity keyed by values[2] active again and clears its 0x18 flags.
	            case 80: {
	                Actor actor;
	                if ((actor = findEntityByKey(ev.values[2])) == null) break;
	                activateEntity(actor.slot);
	                break;
	            }
	            // 81 shows a dialog from values[2] and params[1]; params[0] of 5 picks dialog 211
	            // instead of 242, and a positive params[2] starts flashing.
	            case 81: {
	                if (Client.player != null && Client.player.attributes[12] == 1) {
	                    Client.player.changeStateTo((byte) 0);
	                }
	                int dialogId = 242;
	                if (ev.params[0] == 5) {
	                    dialogId = 211;
	                }
	                Client.showDialog(ev.values[2], -1, ev.params[1], dialogId);
	                if (ev.params[2] <= 0) break;
	                Client.flashing = true;
	                break;
	            }
	            case 82: {
	                // 82 arms up to seven events named in values[2..8], skipping -1 entries; 83
	                // below disarms up to six from values[2..7].
	                for (int j = 2; j <= 8; j++) {
	                    if (ev.values[j] == -1) continue;
	                    findEventById(ev.values[j]).armed = true;
	                }
	                break;
	            }
	            case 83: {
	                for (int j = 2; j <= 7; j++) {
	                    if (ev.values[j] == -1) continue;
	                    findEventById(ev.values[j]).armed = false;
	                }
	                break;
	            }
	            case 84: {
	                Actor actor;
	                if ((actor = findEntityByKey(ev.values[2])) == null) break;
	                // Only one attached sprite (Actor.attachedSprite) exists at a time; the older one is released first.
	                if (Actor.attachedSprite != null) {
	                    releaseEntity(Actor.attachedSprite.slot);
	                    Actor.attachedSprite = null;
	                }
	                Actor spawned;
	                (spawned = allocateEntity(5)).init(5, actor.posX, actor.posY);
	                spawned.setAnimationSet(3);
	                spawned.attributes[0] = ev.params[0];
	                spawned.attributes[1] = ev.params[1];
	                if (spawned.attributes[1] != -1 && actor.attributes[5] == 1) {
	                    spawned.setAction(spawned.attributes[1]);
	                } else {
	                    spawned.setAction(spawned.attributes[0]);
	                }
	                spawned.flags &= 0xFFFFFFBF;
	                Actor.attachedSprite = spawned;
	                break;
	            }
	            case 85: {
	                // 85 removes the attached sprite only when the keyed entity exists.
	                if (findEntityByKey(ev.values[2]) == null || Actor.attachedSprite == null) break;
	                releaseEntity(Actor.attachedSprite.slot);
	                Actor.attachedSprite = null;
	                break;
	            }
	            case 86: {
	                // 86 sets the five rule flags; any positive parameter turns a rule on.
	                freePlay = ev.params[0] > 0;
	                indestructibleTerrain = ev.params[1] > 0;
	                disableCombat = ev.params[2] > 0;
	                disablePrayer = ev.params[3] > 0;
	                disableItems = ev.params[4] > 0;
	                break;
	            }
	            // 87 revives the entity keyed by values[4]. It becomes active, gets full health
	            // from attributes[11] and state 16, and moves to the ground that scanGround finds
	            // below (values[2], values[3]).
	            case 87: {
	                Actor actor;
	                if ((actor = findEntityByKey(ev.values[4])) == null) break;
	                short startX = ev.values[2];
	                short startY = ev.values[3];
	                activateEntity(actor.slot);
	                actor.animationSet = 0;
	                actor.mode = 0;
	                actor.setFacing(-1);
	                actor.stats[5] = 32768;
	                actor.health = actor.attributes[11];
	                actor.setAction(3);
	                actor.updateShape();
	                actor.attributes[21] = 0;
	                Actor.fallDamage = 0;
	                actor.plainRebound = false;
	                actor.changeStateTo((byte) 16);
	                actor.attributes[10] = 0;
	                actor.setAction(49);
	                actor.flags |= 0x40;
	                actor.moveTo(startX << 16, actor.scanGround(startX, startY, false) << 16);
	                if (!freePlay) break;
	                Client.resultValue = 0;
	                break;
	            }
	            case 88: {
	                Actor actor;
	                if ((actor = findEntityByKey(ev.values[2])) == null) break;
	                actor.attributes[16] = ev.params[0];
	                break;
	            }
	            case 89: {
	                Actor actor;
	                if ((actor = findEntityByKey(ev.values[2])) == null) break;
	                if (ev.params[0] == -1) {
	                    // -1 clears all of the team's weapon stock and resets the actor's selected
	                    // weapon. Any other value clears that single entry.
	                    Client.fill(Client.weaponStock[actor.attributes[3]], 0);
	                    actor.attributes[16] = -1;
	                    actor.changeStateTo((byte) 1);
	                    break;
	                }
	                Client.weaponStock[actor.attributes[3]][ev.params[0]] = 0;
	                if (Client.player == null || Client.player != actor || Client.player.attributes[16] != ev.params[0]) break;
	                Client.player.attributes[16] = -1;
	                actor.changeStateTo((byte) 1);
	                break;
	            }
	            case 90: {
	                // 90 pans so that the point (values[2], values[3]) lands in the view centre.
	                // State 11 is one of those that switch off manual scrolling in tick, and
	                // values[4] sets how long the pan holds.
	                setCameraTarget(ev.values[2] - (Client.viewWidth >> 1), ev.values[3] - (Client.viewHeight >> 1));
	                Client.changeState(11);
	                Client.panHoldTicks = ev.values[4];
	                break;
	            }
	            case 91: {
	                Actor actor;
	                if ((actor = findEntityByKey(ev.values[2])) == null) break;
	                // 91 sets flags 0x18, which nextEntityIndex, the drawScene cursor check and
	                // event 94 test; type 29 also takes its footprint out of the grid.
	                actor.flags |= 0x18;
	                if (actor.type != 29) break;
	                clearFootprint(actor);
	                break;
	            }
	            case 92: {
	                Client.elapsedTicks = 0;
	                Client.changeState(12);
	                break;
	            }
	            case 93: {
	                Actor actor;
	                if ((actor = findEntityByKey(ev.values[2])) == null) break;
	                // 93 sets one weapon stock entry, params[0], to params[1] for the keyed
	                // actor's team in attributes[3].
	                Client.weaponStock[actor.attributes[3]][ev.params[0]] = ev.params[1];
	                break;
	            }
	            case 94: {
	                Actor actor;
	                if ((actor = findEntityByKey(ev.values[4])) == null) break;
	                short startX = ev.values[2];
	                short startY = ev.values[3];
	                // Units teleport (params[0] == 1) or move only while they are not flagged 0x18. Type 29 is
	                // re-pathed, and any other case is placed directly.
	                if (actor.type == 1 && (actor.flags & 0x18) == 0) {
	                    if (ev.params[0] == 1) {
	                        actor.startTeleport(startX << 16, startY << 16);
	                        break;
	                    }
	                    actor.tryMoveTo(startX << 16, startY << 16);
	                    break;
	                }
	                if (actor.type == 29 && (actor.flags & 0x18) == 0) {
	                    // The animation set is saved around setAnimationSet(10) so that the re-path does not
	                    // change the actor's current animation set.
	                    int savedAnimationSet = actor.animationSet;
	                    actor.setAnimationSet(10);
	                    actor.action = -1;
	                    actor.setAction(actor.attributes[1]);
	                    actor.stats[0] = startX << 16;
	                    actor.stats[1] = startY << 16;
	                    actor.attributes[0] = 1;
	                    actor.setAnimationSet(savedAnimationSet);
	                    break;
	                }
	                actor.posX = startX << 16;
	                actor.posY = startY << 16;
	                break;
	            }
	            case 95: {
	                // Percentages become 15-bit fractions; for example, 50 gives (50 << 15) / 100
	                // = 16384.
	                Client.fadeStart = (ev.params[0] << 15) / 100;
	                Client.fadeTarget = (ev.params[1] << 15) / 100;
	                if (ev.params[2] > 0) {
	                    Client.playSound(160, -1, 0);
	                }
	                Client.startFade();
	                break;
	            }
	            case 96: {
	                // 96 sets timer state 1 and turns items back on.
	                setTimerState(1);
	                disableItems = false;
	                break;
	            }
	            case 97: {
	                // 97 pops menus until stackDepth drops below 0, then drops the dialog.
	                while (Client.stackDepth >= 0) {
	                    Client.popMenu(1);
	                }
	                Client.activeDialog = null;
	                break;
	            }
	            case 98: {
	                Actor actor;
	                if ((actor = findEntityByKey(ev.values[2])) == null) break;
	                actor.setPose(ev.values[3]);
	                break;
	            }
	            case 99: {
	                Actor actor;
	                if ((actor = findEntityByKey(ev.values[2])) == null) break;
	                // 99 puts a type 13 marker 18 pixels right of and 25 above the keyed actor,
	                // carrying params[0] in stats[0].
	                spawnMarker((byte) 2, actor.posX >> 16, actor.posY >> 16).stats[0] = ev.params[0];
	                break;
	            }
	            case 100: {
	                // 100 locks the view for any non-zero values[2].
	                if (ev.values[2] == 0) {
	                    Client.lockedView = false;
	                    break;
	                }
	                Client.lockedView = true;
	                break;
	            }
	            case 101: {
	                Actor actor;
	                if ((actor = findEntityByKey(ev.values[2])) == null) break;
	                if (actor.type == 1) {
	                    actor.changeStateTo((byte) 11);
	                }
	                // 101 nudges the keyed entity by values[3]/values[4] pixels, turned into
	                // 16.16, and units enter state 11 first.
	                actor.nudge(ev.values[3] << 16, ev.values[4] << 16);
	                break;
	            }
	            case 102: {
	                // 102 blocks input when params[0] is 0, and unblocks it for any other value.
	                if (ev.params[0] == 0) {
	                    Client.inputBlocked = true;
	                    break;
	                }
	                Client.inputBlocked = false;
	                break;
	            }
	            default:
	                break;
	        }
	    }
	}
	catch (Exception exception) {}
}

/**
 * Renders the world into the provided painter (backdrop, terrain, entities).
 */
static void drawScene(GraphicsPainter painter) {
	try {
	    painter.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
	    // Layer lists are rebuilt each frame before anything is drawn.
	    buildVisibleEntities();
	    MapRegion.setRenderer(painter);
	    // The offset of the camera inside the wrapping backdrop buffer. The buffer origin in map
	    // pixels is (backdropTileX - backdropWrapX) * 32.
	    int offX = cameraX - (backdropTileX - backdropWrapX << 5);
	    int offY = cameraY - (backdropTileY - backdropWrapY << 5);
	    int negX = 0 - offX;
	    int negY = 0 - offY;
	    int remainX;
	    // the backdrop is a wrapping buffer, so it may be drawn in up to four pieces
	    if ((remainX = 0 + Client.viewWidth - Client.mapPixelWidth - negX) > 0) {
	        int leftW = Client.mapPixelWidth + negX;
	        int rightX = negX + Client.mapPixelWidth;
	        int remainY;
	        if ((remainY = 0 + Client.viewHeight - Client.mapPixelHeight - negY) > 0) {
	            int topH = Client.mapPixelHeight + negY;
	            int bottomY = negY + Client.mapPixelHeight;
	            painter.setClip(0, 0, leftW, topH);
	            painter.drawImage(Client.backdropImage, negX, negY, 0);
	            painter.setClip(0, bottomY, leftW, remainY);
	            painter.drawImage(Client.backdropImage, negX, bottomY, 0);
	            painter.setClip(rightX, 0, remainX, Client.viewHeight);
	            painter.drawImage(Client.backdropImage, rightX, negY, 0);
	            painter.setClip(rightX, bottomY, remainX, remainY);
	            painter.drawImage(Client.backdropImage, rightX, bottomY, 0);
	        } else {
	            painter.setClip(0, 0, leftW, Client.viewHeight);
	            painter.drawImage(Client.backdropImage, negX, negY, 0);
	            painter.setClip(rightX, 0, remainX, Client.viewHeight);
	            painter.drawImage(Client.backdropImage, rightX, negY, 0);
	        }
	    } else {
	        int remainY;
	        if ((remainY = 0 + Client.viewHeight - Client.mapPixelHeight - negY) > 0) {
	            int topH = Client.mapPixelHeight + negY;
	            int bottomY = negY + Client.mapPixelHeight;
	            painter.setClip(0, 0, Client.viewWidth, topH);
	            painter.drawImage(Client.backdropImage, negX, negY, 0);
	            painter.setClip(0, bottomY, Client.viewWidth, remainY);
	            painter.drawImage(Client.backdropImage, negX, bottomY, 0);
	        } else {
	            painter.setClip(0, 0, Client.viewWidth, Client.viewHeight);
	            painter.drawImage(Client.backdropImage, negX, negY, 0);
	        }
	    }
	    painter.setClip(0, 0, Client.viewWidth, Client.viewHeight);
	    renderTerrainBorders();
	    // The aim cursor is shown for a target without the 0x18 flags, and its path appears once
	    // cursorTimer reaches 12.
	    if (Client.targetActor != null && (Client.targetActor.flags & 0x18) == 0) {
	        Client.drawCursor(painter, Client.cursorIcon);
	        if (Client.cursorTimer >= 12) {
	            Actor.showPath(Client.targetActor.posX, Client.targetActor.posY, Client.targetActor.velX, Client.cursorAngle);
	        }
	    }
	    // Layers 1..5 are drawn in order, then the battle screen overlay, then layer 6 on top. Layer 0 is
	    // collected but never drawn.
	    for (int layer = 1; layer < 6; layer++) {
	        for (int i = 0; i < layerCounts[layer]; i++) {
	            entitiesByLayer[layer][i].render(painter);
	        }
	    }
	    if (Client.getMode() == Client.SCREEN_BATTLE) {
	        Client.drawOverlay(painter);
	    }
	    for (int i = 0; i < layerCounts[6]; i++) {
	        entitiesByLayer[6][i].render(painter);
	    }
	    // The fuse time is shown only for these weapon ids, and only in state 3.
	    if (Client.player != null && Client.player.mode == 3 && (Client.player.attributes[16] == 1 || Client.player.attributes[16] == 2 || Client.player.attributes[16] == 3 || Client.player.attributes[16] == 4 || Client.player.attributes[16] == 12)) {
	        // The fuse is drawn in view coordinates, 25 pixels above the player's position.
	        int px = 0 + (Client.player.posX >> 16) - cameraX;
	        int py = 0 + (Client.player.posY >> 16) - cameraY;
	        Client.drawFuse(painter, Client.player.attributes[16], px, py - 25);
	    }
	}
	catch (Exception exception) {}
}

/**
 * Recomputes each team's total health and flags the teams that lost health.
 */
static void updateTeamHealth() {
	if (freePlay) {
	    return;
	}
	// The old totals are copied first so that the difference can be measured after summing. Five
	// teams are tracked.
	System.arraycopy(Client.teamHealth, 0, Client.lastTeamHealth, 0, 5);
	Client.fill(Client.teamHealth, 0);
	for (int i = firstEntity; i < firstEntity + entityCount; i++) {
	    if (entities[i].type == 1 && !entities[i].isDisabled()) {
	        Client.teamHealth[entities[i].attributes[3]] += entities[i].health;
	    }
	}
	for (int i = 0; i < 5; i++) {
	    // Every 20 health points lost is one step of healthLoss. For example, 100 lost gives 5,
	    // while a loss under 20 gives 0 and leaves the cursor alone.
	    Client.healthLoss[i] = (Client.lastTeamHealth[i] - Client.teamHealth[i]) / 20;
	    if (Client.healthLoss[i] > 0) {
	        Client.cursorHidden = true;
	        Client.healthChangeTime = GameCanvas.elapsedMs();
	    }
	}
}

/**
 * Sorts the active entities that are near the view into their draw layers.
 */
static void buildVisibleEntities() {
	Client.fill(layerCounts, 0);
	for (int i = 0; i < activeSlotEnd; i++) {
	    if (entityActive[i] == 1) {
	        Actor actor;
	        int layer = (actor = entities[i]).drawLayer;
	        // The test rectangle is the view widened by 25 pixels at the left and right and by 20
	        // at the top and bottom. The player is kept even when off-screen, and each layer list
	        // has 75 entries, one per slot.
	        if (Client.rectsIntersect(cameraX - 25, cameraY - 20, Client.viewWidth + 25 + 25, Client.viewHeight + 20 + 20, (actor.posX >> 16) + actor.bounds[0],
	                (actor.posY >> 16) + actor.bounds[1], actor.bounds[2] - actor.bounds[0], actor.bounds[3] - actor.bounds[1]) || actor == Client.player) {
	            entitiesByLayer[layer][layerCounts[layer]] = entities[i];
	            layerCounts[layer]++;
	        }
	    }
	}
}

/**
 * Places the entities of a new scene, either at random or from packed map resources.
 */
public static void initEntities(boolean fresh, int mode) {
	redrawBackdrop = true;
	int storedOffset = 0;
	if (!fresh) {
	    storedOffset = sceneResource;
	}
	// The terrain entity (type 8) takes a slot before any unit, so units start after it.
	terrainEntity = allocateEntity(8);
	if (fresh) {
	    // Units are allocated one by one in team order. On the pool that loadScene reset, they
	    // take consecutive slots right after the terrain entity, which the
	    // firstEntity..entityCount range needs.
	    int[] teamSizes = Client.teamSizes;
	    firstEntity = -1;
	    int placed = 0;
	    for (int team = 0; team < teamSizes.length; team++) {
	        for (int n = 0; n < teamSizes[team]; n++) {
	            int px = 0;
	            int py = 0;
	            Actor actor = allocateEntity(1);
	            int found = 0;
	            // Tries repeat until a spot satisfies both the ground rule and the spacing rule.
	            while (found == 0) {
	                // randomInRange offsets by 96, so x starts 96 pixels in, and the probe y is
	                // drawn below 96 as well.
	                px = randomInRange(800);
	                int probeY = randomInRange(384);
	                actor.posX = px << 16;
	                actor.posY = probeY << 16;
	                // A probe inside terrain uses scanGround with true and accepts a result from
	                // 18 up to limitY - 1. A probe in open air uses false and accepts any result
	                // above limitY.
	                if (actor.isBlocked(px << 16, probeY << 16)) {
	                    if ((py = actor.scanGround(px, probeY, true)) > 17 && py < limitY) {
	                        found = 1;
	                    }
	                } else if ((py = actor.scanGround(px, probeY, false)) < limitY) {
	                    found = 1;
	                }
	                // keep a distance of 22 pixels to the entities placed before
	                if (found != 0 && firstEntity != -1) {
	                    for (int i = firstEntity; i < firstEntity + placed; i++) {
	                        // Spacing uses the larger of |dx| and |dy|. For example, an earlier
	                        // unit at (200, 150) rejects a candidate at (215, 160), because
	                        // max(15, 10) = 15 < 22.
	                        if ((Math.abs((entities[i].posX >> 16) - px) > Math.abs((entities[i].posY >> 16) - py)
	                                ? Math.abs((entities[i].posX >> 16) - px) : Math.abs((entities[i].posY >> 16) - py)) < 22) {
	                            found = 0;
	                            break;
	                        }
	                    }
	                }
	            }
	            actor.moveTo(px << 16, py << 16);
	            if (firstEntity == -1) {
	                firstEntity = actor.slot;
	            }
	            placed++;
	            actor.setTeam(team);
	            // Units get flag 0x10 when the turn is not local.
	            if (!Client.isLocalTurn()) {
	                actor.flags |= 0x10;
	            }
	            Client.unitCounts[team]++;
	        }
	    }
	    entityCount = placed;
	    // Then come type 15 and type 16 entities. spawnEntities also keeps type 16 away from type
	    // 15, so the type 15 ones go first.
	    spawnEntities(3, 15);
	    spawnEntities(3, 16);
	} else {
	    int resource = storedOffset + 1;
	    try {
	        PackedResourceStream stream = null;
	        try {
	            stream = new PackedResourceStream(resource);
	            while (stream.available() > 0) {
	                int kind;
	                // Each record starts with a kind byte: 60..69 are overlays and 80..102 are
	                // script events, each read by MapObject.readFrom.
	                if ((kind = stream.read() & 0xFF) >= 60 && kind <= 69) {
	                    MapObject obj;
	                    if (overlayCount >= 64) {
	                        obj = null;
	                    } else {
	                        MapObject slot;
	                        (slot = overlayEffects[overlayCount++]).type = (byte) kind;
	                        slot.allocateArrays();
	                        obj = slot;
	                    }
	                    obj.readFrom(stream);
	                    continue;
	                }
	                if (kind >= 80 && kind <= 102) {
	                    MapObject obj;
	                    if (scriptCount >= 96) {
	                        obj = null;
	                    } else {
	                        MapObject slot;
	                        (slot = scriptEvents[scriptCount++]).type = (byte) kind;
	                        slot.allocateArrays();
	                        obj = slot;
	                    }
	                    obj.readFrom(stream);
	                    continue;
	                }
	                // Kind 0 bytes are skipped, and any other kind is an entity read by
	                // Actor.load. Units (kind 1) extend the unit range, so the file's units must
	                // end up in consecutive slots.
	                if (kind != 0) {
	                    Actor actor;
	                    (actor = allocateEntity(kind)).load(stream, kind);
	                    if (kind == 1) {
	                        if (firstEntity == -1) {
	                            firstEntity = actor.slot;
	                        }
	                        entityCount++;
	                        if (!Client.isLocalTurn()) {
	                            actor.flags |= 0x10;
	                        }
	                    }
	                    // The first type 20 entity read becomes Client.firstTarget if none is set.
	                    if (kind == 20 && Client.firstTarget == -1) {
	                        Client.firstTarget = actor.slot;
	                    }
	                }
	            }
	        }
	        catch (Exception exception) {}
	        stream.close();
	        PackedResourceStream.closeCache();
	        System.gc();
	    }
	    catch (Exception exception) {}
	    // Overlays of type 65 fire once right after loading. triggerEvents gets a null actor here,
	    // which the type 65 case never reads.
	    triggerEvents((short) 65, null);
	}
	PackedResourceStream.closeCache();
	System.gc();
	resetCamera();
	if (!freePlay) {
	    Client.fill(Client.teamHealth, 0);
	    for (int i = firstEntity; i < firstEntity + entityCount; i++) {
	        if (entities[i].type == 1 && !entities[i].isDisabled()) {
	            Client.teamHealth[entities[i].attributes[3]] += entities[i].health;
	        }
	    }
	    // maxTeamHealth is the largest team total at the start of the scene.
	    Client.maxTeamHealth = Client.teamHealth[0];
	    for (int i = 1; i < Client.teamHealth.length; i++) {
	        if (Client.maxTeamHealth < Client.teamHealth[i]) {
	            Client.maxTeamHealth = Client.teamHealth[i];
	        }
	    }
	}
	// Mode 1 refills only team 0, from defaultWeaponStock plus bonusWeaponStock, and then zeroes
	// the bonus. Modes other than 0, 1 and 2 keep the current stock.
	if (Client.gameMode != 0 && Client.gameMode != 2) {
	    if (Client.gameMode == 1) {
	        System.arraycopy(Client.defaultWeaponStock, 0, Client.weaponStock[0], 0, 30);
	        for (int i = 0; i < 30; i++) {
	            Client.weaponStock[0][i] += Client.bonusWeaponStock[i];
	            Client.bonusWeaponStock[i] = 0;
	        }
	    }
	} else {
	    // Modes 0 and 2 refill all five teams, from unlimitedWeaponStock in match mode 2.
	    for (int i = 0; i < 5; i++) {
	        if (Client.matchMode == 2) {
	            System.arraycopy(Client.unlimitedWeaponStock, 0, Client.weaponStock[i], 0, 30);
	        } else {
	            System.arraycopy(Client.defaultWeaponStock, 0, Client.weaponStock[i], 0, 30);
	        }
	    }
	}
	if (isCave) {
	    for (int i = 0; i < 5; i++) {
	        // Entry 19 is cleared for every team on cave maps.
	        Client.weaponStock[i][19] = 0;
	    }
	}
}

/**
 * Loads the tile set bank and classifies every 32x32 tile of the collision grid.
 */
static void buildTileCoverage(int bank) {
	if (bank != -1) {
	    tileSetBank = bank;
	} else if (isCave) {
	    tileSetBank = 12;
	} else {
	    // -1 picks tile set 12 on caves, otherwise 12 or 13 at random.
	    tileSetBank = Client.nextInt(2) + 12;
	}
	try {
	    Client.loadBank(tileSetBank);
	}
	catch (Exception exception) {}
	if (isCave) {
	    offsetLeft = 0;
	    offsetTop = 0;
	    offsetBottom = 32;
	} else {
	    offsetLeft = 96;
	    offsetTop = 96;
	    offsetBottom = 32;
	}
	// Open maps get a 96 pixel margin at the left, right and top, and every map gets 32 pixels at
	// the bottom. For open maps this gives a 28 x 13 tile map of 896 x 416 pixels with limitY 384.
	// Caves give 22 x 10 tiles.
	sideMarginTiles = 2 * offsetLeft / 32;
	mapWidthTiles = 22 + sideMarginTiles;
	mapHeightTiles = 9 + (offsetTop + offsetBottom) / 32;
	mapWidth = 704 + 2 * offsetLeft;
	limitY = (mapHeight = 288 + offsetTop + offsetBottom) - 32;
	if (tileCoverage == null) {
	    // The buffer is allocated once and reused. A later scene with a larger mapWidthTiles would
	    // need it to be reallocated.
	    tileCoverage = new byte[mapWidthTiles * mapWidthTiles];
	}
	Client.fill(tileCoverage, (byte) 32);
	// 198 = 22 x 9 tiles cover the 704 x 288 grid, and each tile reads 32 lines of 4 bytes.
	for (int tile = 0; tile < 198; tile++) {
	    int hasEmpty = 0;
	    int hasSolid = 0;
	    int flag = -1;
	    int column = tile % 22;
	    int row = tile / 22;
	    for (int line = 0; line < 32; line++) {
	        for (int b = 0; b < 4; b++) {
	            int index;
	            // 88 bytes per grid row and 32 rows per tile give 2816 bytes per tile row. One
	            // tile spans 4 bytes across.
	            if ((index = row * 2816 + line * 88 + (column << 2) + b) < collisionBits.length) {
	                byte bits = collisionBits[index];
	                // A byte of -1 has all eight bits set and counts as solid, and 0 counts as
	                // empty. Any other value mixes both and ends the tile as 16 at once.
	                if (bits == -1) {
	                    hasSolid = 1;
	                } else {
	                    if (bits != 0) {
	                        flag = 16;
	                        break;
	                    }
	                    hasEmpty = 1;
	                }
	            } else {
	                hasEmpty = 1;
	            }
	        }
	        if (flag == 16) {
	            break;
	        }
	        // hasEmpty and hasSolid collect over all lines read so far, so the flag after the last
	        // line describes the whole tile: 16 if both were seen, 32 if only empty, and 8 if only
	        // solid.
	        if (hasEmpty != 0 && hasSolid != 0) {
	            flag = 16;
	        } else if (hasEmpty != 0) {
	            flag = 32;
	        } else {
	            flag = 8;
	        }
	    }
	    int target = tile;
	    if (!isCave) {
	        // Open maps shift each grid tile by the margins. With sideMarginTiles 6 and
	        // mapWidthTiles 28, grid tile 0 lands at 0 + 3 + 0 + 3 * 28 = 87, and grid tile 23
	        // (row 1, column 1) at 23 + 3 + 6 + 84 = 116, which is row 4, column 4.
	        target = tile + sideMarginTiles / 2 + tile / 22 * sideMarginTiles + offsetTop / 32 * mapWidthTiles;
	    }
	    tileCoverage[target] = (byte) flag;
	}
}

/**
 * Puts the view at the map origin with the centre on the screen middle, pan speed 5 and no speed
 * limit; cameraMode is left unchanged.
 */
public static void resetCamera() {
	maxCameraSpeed = 20;
	cameraSpeed = 5;
	speedLimit = 0;
	cameraArrived = false;
	cameraCenterX = SCREEN_WIDTH / 2;
	cameraCenterY = SCREEN_HEIGHT / 2;
	cameraX = 0;
	cameraY = 0;
}

/**
 * Starts a pan in mode 1 toward the given top-left view corner, clamped at 0. The corner-to-centre
 * offset is kept, so cameraCenter moves with the view.
 */
public static void setCameraTarget(int left, int top) {
	targetX = left < 0 ? 0 : left;
	targetY = top < 0 ? 0 : top;
	centerOffsetX = cameraCenterX - cameraX;
	centerOffsetY = cameraCenterY - cameraY;
	cameraSpeed = 5;
	setCameraMode(1);
}

/**
 * Kinds 1, 2 and 25 shake mostly sideways with a y range of 1; any other kind uses ranges of 10 by
 * 5.
 */
public static void shakeCamera(int kind) {
	shakeStep = 0;
	shakeActive = true;
	switch (kind) {
	    case 1:
	    case 2:
	    case 25:
	        shakeRangeX = 10;
	        shakeRangeY = 1;
	        return;
	    default:
	        shakeRangeX = 10;
	        shakeRangeY = 5;
	        return;
	}
}

/**
 * Follows the entity with this handle in mode 3, starting at pan speed 5.
 */
public static void setFocusEntity(int index) {
	focusIndex = index;
	cameraSpeed = 5;
	setCameraMode(3);
}

/**
 * Does nothing if the mode is unchanged. Leaving mode 0 ends target picking, leaving 2 re-centres
 * cameraCenter on the view using the screen size, leaving 3 clears focusIndex, and leaving 4
 * clears redrawPending.
 */
static void setCameraMode(int mode) {
	if (cameraMode == mode) {
	    return;
	}
	switch (cameraMode) {
	    case 0:
	        Actor.pickingTarget = false;
	        break;
	    case 2:
	        cameraCenterX = cameraX + SCREEN_WIDTH / 2;
	        cameraCenterY = cameraY + SCREEN_HEIGHT / 2;
	        break;
	    case 3:
	        focusIndex = -1;
	        break;
	    case 4:
	        redrawPending = false;
	        break;
	    default:
	        break;
	}
	cameraMode = mode;
}

static void updateCamera() {
	switch (cameraMode) {
	    case 0:
	        // The centre must stay 60 pixels inside each view edge. For example, with
	        // cameraCenterX 300 and cameraX 280, the view moves to 240; each result is then held
	        // inside the map.
	        if (cameraX > cameraCenterX - 60 && (cameraX = cameraCenterX - 60) < 0) {
	            cameraX = 0;
	        }
	        if (cameraX < cameraCenterX + 60 - Client.viewWidth && (cameraX = cameraCenterX + 60 - Client.viewWidth) > mapWidth - Client.viewWidth) {
	            cameraX = mapWidth - Client.viewWidth;
	        }
	        if (cameraY > cameraCenterY - 60 && (cameraY = cameraCenterY - 60) < 0) {
	            cameraY = 0;
	        }
	        if (cameraY + Client.viewHeight < cameraCenterY + 60 && (cameraY = cameraCenterY + 60 - Client.viewHeight) > mapHeight - Client.viewHeight) {
	            cameraY = mapHeight - Client.viewHeight;
	        }
	        break;
	    case 1: {
	        int reached = 0;
	        if ((cameraSpeed += 3) > maxCameraSpeed) {
	            cameraSpeed = maxCameraSpeed;
	        }
	        // cameraStep returns true after a move, and being clamped to a map edge then also
	        // counts as arrival, so a pan toward a corner the view cannot reach ends at the edge.
	        // A false return means the camera was already on target.
	        if (cameraStep()) {
	            if (cameraX < 0) {
	                cameraX = 0;
	                reached = 1;
	            }
	            if (cameraX > mapWidth - Client.viewWidth) {
	                cameraX = mapWidth - Client.viewWidth;
	                reached = 1;
	            }
	            if (cameraY < 0) {
	                cameraY = 0;
	                reached = 1;
	            }
	            if (cameraY > mapHeight - Client.viewHeight) {
	                cameraY = mapHeight - Client.viewHeight;
	                reached = 1;
	            }
	        } else {
	            if (cameraX < 0) {
	                cameraX = 0;
	            }
	            if (cameraX > mapWidth - Client.viewWidth) {
	                cameraX = mapWidth - Client.viewWidth;
	            }
	            if (cameraY < 0) {
	                cameraY = 0;
	            }
	            if (cameraY > mapHeight - Client.viewHeight) {
	                cameraY = mapHeight - Client.viewHeight;
	            }
	            reached = 1;
	        }
	        // The centre follows the view by the offset saved in setCameraTarget.
	        cameraCenterX = cameraX + centerOffsetX;
	        cameraCenterY = cameraY + centerOffsetY;
	        if (reached != 0) {
	            // Mode 2 keeps the view centred on cameraCenter from here on.
	            setCameraMode(2);
	        }
	        break;
	    }
	    case 2:
	        cameraX = cameraCenterX - (Client.viewWidth >> 1);
	        cameraY = cameraCenterY - (Client.viewHeight >> 1);
	        if (cameraX < 0) {
	            cameraX = 0;
	        }
	        if (cameraX > mapWidth - Client.viewWidth) {
	            cameraX = mapWidth - Client.viewWidth;
	        }
	        if (cameraY < 0) {
	            cameraY = 0;
	        }
	        if (cameraY > mapHeight - Client.viewHeight) {
	            cameraY = mapHeight - Client.viewHeight;
	        }
	        break;
	    case 3: {
	        Actor target;
	        if ((target = getEntityAt(focusIndex)) != null) {
	            if ((cameraSpeed += 3) > maxCameraSpeed) {
	                cameraSpeed = maxCameraSpeed;
	            }
	            int lift = 0;
	            // While a dialog is open on the local player's battle turn, the view aims 30
	            // pixels lower on the map, above the target.
	            if (Client.getMode() == Client.SCREEN_BATTLE && Client.activeDialog != null && Client.isLocalTurn()) {
	                lift = 30;
	            }
	            // While aiming a weapon, the view leads in the facing direction (attributes[5]) by
	            // AIM_OFFSET.
	            if (target.type == 1 && target == Client.player && !Client.shotFired && Actor.isSimpleKind(target.attributes[16])) {
	                targetX = (target.posX >> 16) - (Client.viewWidth >> 1) + target.attributes[5] * GameConstants.AIM_OFFSET;
	            } else {
	                targetX = (target.posX >> 16) - (Client.viewWidth >> 1);
	            }
	            targetY = (target.posY >> 16) - (Client.viewHeight >> 1) - lift;
	            // The offset is refreshed each tick, so manual centre changes carry over while
	            // following.
	            centerOffsetX = cameraCenterX - cameraX;
	            centerOffsetY = cameraCenterY - cameraY;
	            if (targetX < 0) {
	                targetX = 0;
	            }
	            if (targetX > mapWidth - Client.viewWidth) {
	                targetX = mapWidth - Client.viewWidth;
	            }
	            if (targetY < 0) {
	                targetY = 0;
	            }
	            if (targetY > mapHeight - Client.viewHeight) {
	                targetY = mapHeight - Client.viewHeight;
	            }
	            cameraStep();
	            cameraCenterX = cameraX + centerOffsetX;
	            cameraCenterY = cameraY + centerOffsetY;
	        }
	        break;
	    }
	    default:
	        break;
	}
	// The shake is added after the clamping, so it can move the view past the map edges for that
	// frame.
	if (shakeActive) {
	    if (shakeStep >= 0) {
	        shakeActive = false;
	        shakeStep = 0;
	    }
	    int shakeX = (Client.nextInt(shakeRangeX) + 2) * (shakeStep % 2 == 1 ? 1 : -1);
	    int shakeY = (Client.nextInt(shakeRangeY) + 2) * (shakeStep % 2 == 1 ? 1 : -1);
	    cameraX += shakeX;
	    cameraY += shakeY;
	    shakeStep++;
	}
}

/**
 * Moves the camera one step toward the target; returns false when it was already there.
 */
private static boolean cameraStep() {
	int dx = targetX - cameraX;
	int dy = targetY - cameraY;
	int absX = Math.abs(dx);
	int absY = Math.abs(dy);
	// Distance uses |dx| + |dy|, and steps are in 1/64 pixels along the direction to the target,
	// with the major axis moving cameraSpeed pixels. For example, dx 100, dy 50 and speed 8 give
	// stepX = 100 * 8 * 64 / 100 = 512 (8 pixels) and stepY = 256 (4 pixels).
	int distance = absX + absY;
	cameraArrived = false;
	if (distance <= 0) {
	    cameraX = targetX;
	    cameraY = targetY;
	    cameraArrived = true;
	    return false;
	}
	// Within one step the camera lands exactly but reports not arrived. The next call sees
	// distance 0 and sets cameraArrived.
	if (distance <= cameraSpeed) {
	    cameraX = targetX;
	    cameraY = targetY;
	    cameraArrived = false;
	    return true;
	}
	int major = absX > absY ? absX : absY;
	int stepX = (dx * cameraSpeed << 6) / major;
	int stepY = (dy * cameraSpeed << 6) / major;
	int total;
	if (speedLimit != 0 && (total = Math.abs(stepX) + Math.abs(stepY)) > speedLimit) {
	    // Rescales so that |stepX| + |stepY| is about speedLimit * 64. For example, with
	    // speedLimit 4 the 512/256 step becomes 170/85.
	    stepX = (stepX * speedLimit << 6) / total;
	    stepY = (stepY * speedLimit << 6) / total;
	}
	// The 1/64 remainder is dropped each step, because cameraX and cameraY hold whole pixels.
	cameraX = (cameraX << 6) + stepX >> 6;
	cameraY = (cameraY << 6) + stepY >> 6;
	return true;
}

/**
 * Redraws the part of the backdrop buffer covered by the pending bounds.
 */
static void renderTerrainBorders() {
	// The body runs only while firstFrame is set, and clears the flag before drawing.
	if (firstFrame) {
	    firstFrame = false;
	    int left = dirtyRect[0];
	    int top = dirtyRect[1];
	    int width = dirtyRect[2] - dirtyRect[0];
	    int height = dirtyRect[3] - dirtyRect[1];
	    int clipLeft = left;
	    int clipTop = top;
	    int right = left + width;
	    int bottom = top + height;
	    int viewLeft = backdropTileX << 5;
	    int viewTop = backdropTileY << 5;
	    int bufLeft = backdropWrapX << 5;
	    int bufTop = backdropWrapY << 5;
	    int bufWidth = Client.mapPixelWidth;
	    int bufHeight = Client.mapPixelHeight;
	    // The rectangle is first clipped to the map area that the buffer holds, from backdropTile
	    // * 32 across the buffer size.
	    if (left < viewLeft) {
	        clipLeft = viewLeft;
	    }
	    if (right > viewLeft + bufWidth) {
	        right = viewLeft + bufWidth;
	    }
	    if (right - clipLeft > 0) {
	        if (top < viewTop) {
	            clipTop = viewTop;
	        }
	        if (bottom > viewTop + bufHeight) {
	            bottom = viewTop + bufHeight;
	        }
	        if (bottom - clipTop > 0) {
	            int bufX;
	            int wrapX;
	            // bufX is the clipped left edge in buffer pixels. headX pixels fit before the
	            // buffer's right end, and the rest (tailX) wraps to wrapX, which is 0 unless bufX
	            // itself lies past the end. For example, a buffer of 288, bufX 256 and span 64
	            // give headX 32 and tailX 32 drawn from buffer x 0.
	            if ((wrapX = (bufX = clipLeft + bufLeft - viewLeft) - bufWidth) < 0) {
	                wrapX = 0;
	            }
	            int spanX = right - clipLeft;
	            int headX;
	            if ((headX = bufWidth - bufX) > spanX) {
	                headX = spanX;
	            }
	            int tailX;
	            if ((tailX = spanX - headX) > spanX) {
	                tailX = spanX;
	            }
	            int tailLeft = clipLeft + spanX - tailX;
	            int bufY;
	            int wrapY;
	            if ((wrapY = (bufY = clipTop + bufTop - viewTop) - bufHeight) < 0) {
	                wrapY = 0;
	            }
	            int spanY = bottom - clipTop;
	            int headY;
	            if ((headY = bufHeight - bufY) > spanY) {
	                headY = spanY;
	            }
	            int tailY;
	            if ((tailY = spanY - headY) > spanY) {
	                tailY = spanY;
	            }
	            int tailTop = clipTop + spanY - tailY;
	            if (headX > 0) {
	                if (headY > 0) {
	                    renderRegionTiles(bufX, bufY, headX, headY, clipLeft, clipTop, false);
	                }
	                if (tailY > 0) {
	                    renderRegionTiles(bufX, wrapY, headX, tailY, clipLeft, tailTop, false);
	                }
	            }
	            if (tailX > 0) {
	                if (headY > 0) {
	                    renderRegionTiles(wrapX, bufY, tailX, headY, tailLeft, clipTop, false);
	                }
	                if (tailY > 0) {
	                    renderRegionTiles(wrapX, wrapY, tailX, tailY, tailLeft, tailTop, false);
	                }
	            }
	        }
	    }
	    Client.resetRect(dirtyRect);
	}
}

/**
 * Scrolls the wrapping backdrop buffer after the camera, drawing the tiles that come into view.
 */
static void updateViewRegion() {
	if (!redrawBackdrop) {
	    int shiftX;
	    // shiftX is the camera's offset from the buffer's covered left edge. A negative value
	    // needs (31 - shiftX) / 32 new columns on the left; for example, shiftX -5 gives 36 / 32 =
	    // 1.
	    if ((shiftX = cameraX - (backdropTileX << 5)) < 0) {
	        int cols;
	        if ((cols = (31 - shiftX) / 32) >= Client.viewTilesX) {
	            // A move of a full buffer width or more repaints everything instead of scrolling.
	            redrawBackdrop = true;
	        } else {
	            // For example, with 9 buffer columns, backdropWrapX 1 and cols 3, backdropWrapX
	            // becomes -2. One column (wrapped 1) is drawn at buffer column 0 for map column
	            // backdropTileX + 2, then backdropWrapX wraps to 7, where map columns
	            // backdropTileX and backdropTileX + 1 go.
	            backdropWrapX -= cols;
	            backdropTileX -= cols;
	            if (backdropWrapX < 0) {
	                int wrapped;
	                if ((wrapped = cols + backdropWrapX) != 0) {
	                    loadRegionColumn(0, wrapped, backdropTileX - backdropWrapX);
	                }
	                loadRegionColumn(backdropWrapX += Client.viewTilesX, cols - wrapped, backdropTileX);
	            } else {
	                loadRegionColumn(backdropWrapX, cols, backdropTileX);
	            }
	        }
	    } else if (shiftX > Client.mapPixelWidth - Client.viewWidth) {
	        int cols;
	        // The view passes the buffer's right end when shiftX exceeds mapPixelWidth -
	        // viewWidth. The excess, rounded up to whole tiles, gives the new columns; they are
	        // map columns from backdropTileX + viewTilesX onward and go into the slots of the
	        // oldest columns.
	        if ((cols = (shiftX - (Client.mapPixelWidth - Client.viewWidth) + 31) / 32) >= Client.viewTilesX) {
	            redrawBackdrop = true;
	        } else {
	            int overflow;
	            // The new columns on the right pass the buffer's end, so they are drawn in two
	            // parts and backdropWrapX wraps to the overflow.
	            if ((overflow = backdropWrapX + cols - Client.viewTilesX) >= 0) {
	                // For example, with 9 columns, backdropWrapX 7 and cols 3, overflow is 1.
	                // Buffer columns 7 and 8 get map columns backdropTileX + 9 and + 10, and
	                // buffer column 0 gets + 11.
	                loadRegionColumn(backdropWrapX, Client.viewTilesX - backdropWrapX, backdropTileX + Client.viewTilesX);
	                if (overflow != 0) {
	                    loadRegionColumn(0, overflow, backdropTileX + Client.viewTilesX + Client.viewTilesX - backdropWrapX);
	                }
	                backdropWrapX = overflow;
	            } else {
	                loadRegionColumn(backdropWrapX, cols, backdropTileX + Client.viewTilesX);
	                backdropWrapX += cols;
	            }
	            backdropTileX += cols;
	        }
	    }
	}
	if (!redrawBackdrop) {
	    int shiftY;
	    // Rows scroll the same way as columns, and the new rows are split around the horizontal
	    // wrap by loadRegionRow.
	    if ((shiftY = cameraY - (backdropTileY << 5)) < 0) {
	        int rows;
	        if ((rows = (31 - shiftY) / 32) >= Client.viewTilesY) {
	            redrawBackdrop = true;
	        } else {
	            backdropWrapY -= rows;
	            backdropTileY -= rows;
	            if (backdropWrapY < 0) {
	                int wrapped;
	                if ((wrapped = rows + backdropWrapY) != 0) {
	                    loadRegionRow(0, wrapped, backdropTileY - backdropWrapY);
	                }
	                loadRegionRow(backdropWrapY += Client.viewTilesY, rows - wrapped, backdropTileY);
	            } else {
	                loadRegionRow(backdropWrapY, rows, backdropTileY);
	            }
	        }
	    } else if (shiftY > Client.mapPixelHeight - Client.viewHeight) {
	        int rows;
	        if ((rows = (shiftY - (Client.mapPixelHeight - Client.viewHeight) + 31) / 32) >= Client.viewTilesY) {
	            redrawBackdrop = true;
	        } else {
	            int overflow;
	            if ((overflow = backdropWrapY + rows - Client.viewTilesY) >= 0) {
	                loadRegionRow(backdropWrapY, Client.viewTilesY - backdropWrapY, backdropTileY + Client.viewTilesY);
	                if (overflow != 0) {
	                    loadRegionRow(0, overflow, backdropTileY + Client.viewTilesY + Client.viewTilesY - backdropWrapY);
	                }
	                backdropWrapY = overflow;
	            } else {
	                loadRegionRow(backdropWrapY, rows, backdropTileY + Client.viewTilesY);
	                backdropWrapY += rows;
	            }
	            backdropTileY += rows;
	        }
	    }
	}
	if (redrawBackdrop) {
	    redrawBackdrop = false;
	    // A full repaint puts the camera's tile at buffer position 0, clamped so that the buffer
	    // does not run past the last map tile.
	    if ((backdropTileX = cameraX / 32) > mapWidthTiles - Client.viewTilesX) {
	        backdropTileX = mapWidthTiles - Client.viewTilesX;
	    }
	    if ((backdropTileY = cameraY / 32) > mapHeightTiles - Client.viewTilesY) {
	        backdropTileY = mapHeightTiles - Client.viewTilesY;
	    }
	    backdropWrapX = 0;
	    backdropWrapY = 0;
	    renderRegion(0, 0, Client.viewTilesX, Client.viewTilesY, backdropTileX, backdropTileY);
	}
}

/**
 * Draws cols buffer columns starting at bufCol with map column mapCol. When backdropWrapY > 0, the
 * vertical wrap splits the column into two parts.
 */
private static void loadRegionColumn(int bufCol, int cols, int mapCol) {
	if (backdropWrapY > 0) {
	    renderRegion(bufCol, 0, cols, backdropWrapY, mapCol, backdropTileY + Client.viewTilesY - backdropWrapY);
	    renderRegion(bufCol, backdropWrapY, cols, Client.viewTilesY - backdropWrapY, mapCol, backdropTileY);
	    return;
	}
	renderRegion(bufCol, 0, cols, Client.viewTilesY, mapCol, backdropTileY);
}

/**
 * Draws rows buffer rows from bufRow with map row mapRow. When backdropWrapX > 0, buffer columns 0
 * to backdropWrapX - 1 hold the map columns from backdropTileX + viewTilesX - backdropWrapX, and
 * the rest hold the columns from backdropTileX.
 */
private static void loadRegionRow(int bufRow, int rows, int mapRow) {
	if (backdropWrapX > 0) {
	    renderRegion(0, bufRow, backdropWrapX, rows, backdropTileX + Client.viewTilesX - backdropWrapX, mapRow);
	    renderRegion(backdropWrapX, bufRow, Client.viewTilesX - backdropWrapX, rows, backdropTileX, mapRow);
	    return;
	}
	renderRegion(0, bufRow, Client.viewTilesX, rows, backdropTileX, mapRow);
}

/**
 * Draws a block of buffer tiles, with position and size in tiles, using map tiles from (mapCol,
 * mapRow), and clips the painter to the block. Single columns and single rows take their own
 * loops, and the general case walks tile rows.
 */
private static void renderRegion(int bufCol, int bufRow, int cols, int rows, int mapCol, int mapRow) {
	int left = bufCol << 5;
	int top = bufRow << 5;
	int width = cols << 5;
	int height = rows << 5;
	Client.painter.setClip(left, top, width, height);
	MapRegion.setRenderer(Client.painter);
	if (cols == 1) {
	    int bottom = top + height;
	    // Tiles are indexed row-major in mapWidthTiles columns.
	    int tile = mapCol + mapRow * mapWidthTiles;
	    int py = top;
	    while (py < bottom) {
	        drawBackdropTile(tile, left, py);
	        py += 32;
	        tile += mapWidthTiles;
	    }
	    return;
	}
	if (rows == 1) {
	    int right = left + width;
	    int tile = mapCol + mapRow * mapWidthTiles;
	    int px = left;
	    while (px < right) {
	        drawBackdropTile(tile, px, top);
	        px += 32;
	        tile++;
	    }
	    return;
	}
	int right = left + width;
	int bottom = top + height;
	int rowTile = mapCol + mapRow * mapWidthTiles;
	while (top < bottom) {
	    int tile = rowTile;
	    int px = left;
	    while (px < right) {
	        drawBackdropTile(tile, px, top);
	        px += 32;
	        tile++;
	    }
	    top += 32;
	    rowTile += mapWidthTiles;
	}
}

private static void renderRegionTiles(int left, int top, int width, int height, int worldX, int worldY, boolean flag) {
	// large areas are split in halves first
	while (width * height > 20480) {
	    if (width > height) {
	        renderRegionTiles(left, top, width >> 1, height, worldX, worldY, flag);
	        int nextLeft = left + (width >> 1);
	        worldX += width >> 1;
	        width -= width >> 1;
	        left = nextLeft;
	        continue;
	    }
	    renderRegionTiles(left, top, width, height >> 1, worldX, worldY, flag);
	    int nextTop = top + (height >> 1);
	    worldY += height >> 1;
	    height -= height >> 1;
	    top = nextTop;
	}
	MapRegion.renderMode = 0;
	MapRegion.setRenderer(Client.painter);
	int tileX = worldX / 32;
	int tileY = worldY / 32;
	int rowTile = tileX + tileY * mapWidthTiles;
	// startX and py start at 0 or before it, so the first tile covering worldX starts left of the
	// area. For example, worldX 100 gives tile 3 at offset 96 - 100 = -4.
	int startX = (tileX << 5) - worldX;
	int py = (tileY << 5) - worldY;
	while (py < height) {
	    int tile = rowTile;
	    int px = startX;
	    while (px < width) {
	        drawBackdropTile(tile, left + px, top + py);
	        px += 32;
	        tile++;
	    }
	    py += 32;
	    rowTile += mapWidthTiles;
	}
	int savedX = cameraX;
	int savedY = cameraY;
	cameraX = worldX;
	cameraY = worldY;
	cameraX = savedX;
	cameraY = savedY;
	MapRegion.renderMode = 0;
}

/**
 * Draws one 32x32 tile: a sky gradient, then the solid terrain over it.
 */
private static void drawBackdropTile(int tile, int px, int py) {
	if (tile < 0) {
	    return;
	}
	// A tile's map position comes from its index. For example, with mapWidthTiles 28, tile 87 lies
	// at (96, 96).
	int worldX = tile % mapWidthTiles << 5;
	int worldY = tile / mapWidthTiles << 5;
	int red = 1;
	int green = 142;
	int blue = 254;
	// Below the top margin the colour changes with every 32 pixels of depth. For example, at
	// worldY = offsetTop + 64 it is red 43, green 162 and blue 252, and each channel keeps only
	// its low 8 bits.
	if (worldY >= offsetTop) {
	    red = 1 + 21 * (worldY - offsetTop) / 32;
	    green = 142 + 10 * (worldY - offsetTop) / 32;
	    blue = 254 + -1 * (worldY - offsetTop) / 32;
	}
	Client.painter.setColor((blue & 0xFF) + ((green & 0xFF) << 8) + ((red & 0xFF) << 16));
	Client.painter.fillRect(px, py, 32, 32);
	// A tile set with no modules leaves only the sky.
	if (0 < Client.animations[tileSetBank].moduleCount) {
	    // A solid tile (8) is covered by frame 0 of the tile set alone.
	    if ((tileCoverage[tile] & 8) != 0) {
	        MapRegion.renderMode = 0;
	        Client.animations[tileSetBank].drawFrame(0, px, py, 0);
	        return;
	    }
	    if ((tileCoverage[tile] & 0x10) != 0) {
	        MapRegion.renderMode = 0;
	        Client.animations[tileSetBank].drawFrame(0, px, py, 0);
	        // cover the empty runs of each double line with the sky colour
	        int solid = 0;
	        int runStart = -1;
	        int line = 0;
	        int mapY = worldY;
	        while (line < 32) {
	            // rowBase gives the same bit layout as setCollision: bit = mapX - offsetLeft +
	            // (mapY - offsetTop) * fullWidth.
	            int rowBase = (mapY - offsetTop) * fullWidth - offsetLeft;
	            int col = 0;
	            int mapX = worldX;
	            while (col < 32) {
	                // The grid is sampled every second pixel in both directions, matching
	                // fillCollisionColumn's two-pixel fill.
	                if (col % 2 == 0) {
	                    if (mapX < fullWidth + offsetLeft && mapY < fullHeight + offsetTop && mapX >= offsetLeft && mapY >= offsetTop) {
	                        int bit = mapX + rowBase;
	                        if ((collisionBits[bit >> 3] & 1 << (bit & 7)) != 0) {
	                            solid = 1;
	                        } else {
	                            solid = 0;
	                        }
	                    } else {
	                        solid = 0;
	                    }
	                }
	                // A run starts at the first empty column and is painted in the current sky
	                // colour when a solid column or column 31 ends it; each run covers two lines.
	                if (runStart == -1 && solid == 0) {
	                    runStart = col;
	                } else if (runStart != -1 && (solid == 1 || col >= 31)) {
	                    Client.painter.fillRect(px + runStart, py + line, col - runStart + 1, 2);
	                    runStart = -1;
	                }
	                col++;
	                mapX++;
	            }
	            line += 2;
	            mapY += 2;
	        }
	    }
	}
}

/**
 * Evaluates the cubic B-spline through pathPoints[index..index+3] at t (16.16 fixed point).
 */
private static int[] interpolateSpline(int t, int index) {
	int[] weights = new int[4];
	int t2 = (int) ((long) t * t >> 16);
	int t3 = (int) ((long) t * t2 >> 16);
	// The weights are the uniform cubic B-spline basis times 6 in 16.16. At t = 0 they are 1, 4, 1
	// and 0, so the point is (P0 + 4P1 + P2) / 6; they add up to 6 for every t, and the final / 6
	// removes that.
	weights[0] = -t3 + t2 * 3 - t * 3 + 65536;
	weights[1] = t3 * 3 - t2 * 6 + 262144;
	weights[2] = t3 * -3 + t2 * 3 + t * 3 + 65536;
	weights[3] = t3;
	int[] point = new int[2];
	for (int axis = 0; axis < 2; axis++) {
	    // The products are taken in long because a weight near 4.0 times a coordinate near 700 in
	    // 16.16 overflows int.
	    point[axis] = ((int) ((long) weights[0] * pathPoints[index][axis] >> 16) + (int) ((long) weights[1] * pathPoints[index + 1][axis] >> 16)
	            + (int) ((long) weights[2] * pathPoints[index + 2][axis] >> 16) + (int) ((long) weights[3] * pathPoints[index + 3][axis] >> 16)) / 6;
	}
	return point;
}

private static void drawPaths(boolean closed) {
	int lastX = 0;
	int lastY = 0;
	int firstX = 0;
	int firstY = 0;
	int first = 1;
	// Each segment of four consecutive control points is sampled at t = 0, 0.2, 0.4, 0.6 and 0.8
	// (steps of 13107), and consecutive samples are joined. The next segment's t = 0 point is
	// where this one would end at t = 1, so the curve stays continuous.
	for (int segment = 0; segment < pathPointCount - 4; segment++) {
	    for (int t = 0; t < 65536; t += 13107) {
	        int[] point;
	        if (first != 0) {
	            first = 0;
	            firstX = (point = interpolateSpline(t, segment))[0];
	            firstY = point[1];
	        } else {
	            point = interpolateSpline(t, segment);
	            // >> 8 turns 16.16 into the 24.8 units that drawPathLine works in.
	            drawPathLine(lastX >> 8, lastY >> 8, point[0] >> 8, point[1] >> 8);
	        }
	        lastX = point[0];
	        lastY = point[1];
	    }
	}
	if (closed) {
	    drawPathLine(lastX >> 8, lastY >> 8, firstX >> 8, firstY >> 8);
	}
}

/**
 * Fills the collision grid of one 32 pixel wide column between the outline crossings.
 */
static void fillCollisionColumn(int column) {
	int bit = 0;
	int initial = isCave ? 1 : 0;
	// Scans every second pixel column and toggles "inside" at each outline bit. Caves start
	// inside, so areas outside the polygon become solid.
	for (int px = column << 5; px < column + 1 << 5; px += 2) {
	    byte inside = (byte) initial;
	    for (int py = 0; py < fullHeight; py++) {
	        if (px < fullWidth + offsetLeft && py < fullHeight + offsetTop && px >= offsetLeft && py >= offsetTop) {
	            int index = (bit = px - offsetLeft + (py - offsetTop) * fullWidth) >> 3;
	            if ((collisionBits[index] & 1 << (bit & 7)) != 0) {
	                inside ^= 1;
	            }
	        }
	        // Each inside sample sets its own bit and the next one, covering the odd column that
	        // the scan skips.
	        if (inside != 0 && px < fullWidth + offsetLeft && py < fullHeight + offsetTop && px >= offsetLeft && py >= offsetTop) {
	            int index = bit >> 3;
	            int shift = bit & 7;
	            if (inside != 0) {
	                collisionBits[index] |= 1 << shift;
	                collisionBits[index] |= 1 << shift + 1;
	            } else {
	                collisionBits[index] &= ~(1 << shift);
	                collisionBits[index] &= ~(1 << shift + 1);
	            }
	        }
	    }
	}
}

/**
 * Toggles one collision bit per pixel column crossed by the line (24.8 fixed point).
 */
private static void drawPathLine(int x1, int y1, int x2, int y2) {
	if (x1 > x2) {
	    int swapX = x1;
	    x1 = x2;
	    x2 = swapX;
	    int swapY = y1;
	    y1 = y2;
	    y2 = swapY;
	}
	int startX = x1;
	int endX = x2;
	// Columns are visited by their centres. col = (x1 + 127) >> 8 is the first column whose centre
	// col * 256 + 128 is at or right of x1, so x1 = 300 gives column 1 and x1 = 385 gives column
	// 2, and the end column is excluded.
	int col = startX + 128 - 1 >> 8;
	int lastCol = endX + 128 - 1 >> 8;
	// A segment between two neighbouring column centres toggles nothing. Because each crossing of
	// a column toggles exactly one bit, the vertical scan in fillCollisionColumn flips once per
	// crossing.
	if (col == lastCol) {
	    return;
	}
	int fromY = y1 << 8;
	int toY = y2 << 8;
	int slope = (toY - fromY) / (endX - startX);
	int first = fromY + slope * ((col << 8) + 128 - startX);
	int last = toY + slope * ((lastCol << 8) + 128 - endX);
	// Adding 32768 rounds pos to the nearest row when >> 16 is taken.
	int pos = first + 32768;
	int steps = lastCol - col;
	int step = (last - pos) / steps;
	while (steps-- > 0) {
	    int row = pos >> 16;
	    int currentCol = col++;
	    if (row < 0) {
	        row = 0;
	    }
	    // A toggle instead of a set: a column crossed an even number of times flips back, which
	    // keeps the inside/outside parity for fillCollisionColumn.
	    setCollision(currentCol, row, (byte) (getCollisionAt(currentCol, row) ^ 1));
	    pos += step;
	}
}

/**
 * Linear congruential step on randomSeed; the int multiplication wraps modulo 2^32.
 */
private static int nextRandom() {
	return randomSeed = randomSeed * 1664525 + 1013904223;
}

/**
 * A remainder modulo max - 96 is offset by 96. For example, a random value of 1000 with max 800
 * gives 96 + 1000 % 704 = 392.
 */
private static int randomInRange(int max) {
	return 96 + Math.abs(nextRandom()) % (max - 96);
}

/**
 * Walks the line between two 16.16 points; either writes the value into the collision grid
 * or returns the number of solid pixels met.
 */
static int traceLine(int x1, int y1, int x2, int y2, boolean draw, int value) {
	// Coordinates go from 16.16 to 24.8. The major axis decides the walk: one step per pixel
	// column when |dx| >= |dy|, otherwise one per row, each landing on the pixel nearest the line
	// at that centre.
	int startX = x1 >> 8;
	int endX = x2 >> 8;
	int startY = y1 >> 8;
	int endY = y2 >> 8;
	int result;
	if (Math.abs(endX - startX) >= Math.abs(endY - startY)) {
	    int col = startX + 128 - 1 >> 8;
	    int lastCol = endX + 128 - 1 >> 8;
	    int hits;
	    // When start and end round to the same column, nothing is drawn and 0 is returned.
	    if (col == lastCol) {
	        hits = 0;
	    } else {
	        int fromY = startY << 8;
	        int toY = endY << 8;
	        int slope = (toY - fromY) / (endX - startX);
	        int first = fromY + slope * ((col << 8) + 128 - startX);
	        int last = toY + slope * ((lastCol << 8) + 128 - endX);
	        int span = lastCol - col;
	        int delta = last - first;
	        int steps = Math.abs(span);
	        int dir = span < 0 ? -1 : 1;
	        int pos = first + 32768;
	        int step = delta / steps;
	        if (draw) {
	            while (steps-- > 0) {
	                setCollision(col, pos >> 16, (byte) value);
	                col += dir;
	                pos += step;
	            }
	            hits = 0;
	        } else {
	            // Counting mode adds the pixel at each column and, where the row changes before
	            // the next column, the pixel at the new row too. A diagonal therefore cannot slip
	            // between two set pixels.
	            int count = 0;
	            while (steps-- > 0) {
	                int row = pos >> 16;
	                count += getCollisionAt(col, row);
	                if ((pos += step) >> 16 != row) {
	                    count += getCollisionAt(col, pos >> 16);
	                }
	                col += dir;
	            }
	            hits = count;
	        }
	    }
	    result = hits;
	} else {
	    // The steep case swaps the roles of x and y, with the same centre rounding per row.
	    int row = startY + 128 - 1 >> 8;
	    int lastRow = endY + 128 - 1 >> 8;
	    int hits;
	    if (row == lastRow) {
	        hits = 0;
	    } else {
	        int fromX = startX << 8;
	        int toX = endX << 8;
	        int slope = (toX - fromX) / (endY - startY);
	        int first = fromX + slope * ((row << 8) + 128 - startY);
	        int delta = toX + slope * ((lastRow << 8) + 128 - endY) - first;
	        int span;
	        int steps = Math.abs(span = lastRow - row);
	        int dir = span < 0 ? -1 : 1;
	        int pos = first + 32768;
	        int step = delta / steps;
	        if (draw) {
	            while (steps-- > 0) {
	                setCollision(pos >> 16, row, (byte) value);
	                row += dir;
	                pos += step;
	            }
	            hits = 0;
	        } else {
	            int count = 0;
	            while (steps-- > 0) {
	                int col = pos >> 16;
	                count += getCollisionAt(col, row);
	                if ((pos += step) >> 16 != col) {
	                    count += getCollisionAt(pos >> 16, row);
	                }
	                row += dir;
	            }
	            hits = count;
	        }
	    }
	    result = hits;
	}
	return result;
}

/**
 * Splits the edge at a randomly displaced midpoint until the pieces are shorter than minLength,
 * recording the end points in pathPoints.
 */
private static void subdividePath(int x1, int y1, int x2, int y2, int minLength, int seed) {
	while (true) {
	    Client.vector[0] = x2 - x1;
	    Client.vector[1] = y2 - y1;
	    int length;
	    if ((length = Client.vectorLength(Client.vector)) >> 16 < minLength) {
	        break;
	    }
	    // The straight edge is erased before testing, so that it does not count as a crossing for
	    // its own halves.
	    traceLine(x1, y1, x2, y2, true, 0);
	    int midX = x1 + x2 >> 1;
	    int midY = y1 + y2 >> 1;
	    // Midpoints within 16 pixels of the grid border are never displaced.
	    if (midX >> 16 >= 16 && midY >> 16 >= 16 && midX >> 16 < fullWidth - 16 && midY >> 16 < fullHeight - 16) {
	        // The edge length is measured against fullWidth in 16.16. For example, a 352 pixel
	        // edge gives 32768 (0.5), so the amplitude lies halfway between the two roughness
	        // values, times the length.
	        int ratio = Client.clamp(length / fullWidth, 65536);
	        // Amplitude blends shortEdgeRoughness towards longEdgeRoughness as the edge gets longer relative to the grid
	        // width, then scales with the length.
	        int amplitude = (int) ((long) (shortEdgeRoughness + (int) ((long) (longEdgeRoughness - shortEdgeRoughness) * ratio >> 16)) * length >> 16);
	        int dx = Client.vector[0];
	        int dy = Client.vector[1];
	        // The low 16 bits of seed, centred on 32768, give an offset between minus and plus
	        // half the amplitude.
	        int offset = (int) ((long) ((seed & 0xFFFF) - 32768) * amplitude >> 16);
	        // The shift is perpendicular to the edge: x moves by -dy and y by dx, times the offset
	        // and the scale factors.
	        midX -= (int) ((long) (int) ((long) dy * offset >> 16) * displaceScaleX >> 16);
	        midY += (int) ((long) (int) ((long) dx * offset >> 16) * displaceScaleY >> 16);
	        // A midpoint is taken back to the plain middle when it falls within the 16 pixel
	        // border or when either half would cross bits already in the grid.
	        if (midX >> 16 < 16 || midY >> 16 < 16 || midX >> 16 >= fullWidth - 16 || midY >> 16 >= fullHeight - 16
	                || traceLine(x1, y1, midX, midY, false, 0) != 0 || traceLine(midX, midY, x2, y2, false, 0) != 0) {
	            midX = x1 + x2 >> 1;
	            midY = y1 + y2 >> 1;
	        }
	    }
	    // The two halves are marked so that later midpoint tests see them as existing edges.
	    traceLine(x1, y1, midX, midY, true, 1);
	    traceLine(midX, midY, x2, y2, true, 1);
	    // The left half recurses first and appends its points, and then the loop continues on the
	    // right half with a derived seed, so points come out in order from x1 to x2.
	    subdividePath(x1, y1, midX, midY, minLength, (int) (seed * 1664525 + 1013904223L));
	    seed = (int) (seed * 1164525 + 1013904223L + 2000000000L);
	    y1 = midY;
	    x1 = midX;
	}
	// Only the start of the final short piece is appended; its end is the start of the next piece
	// or edge.
	pathPoints[pathPointCount][0] = x1;
	pathPoints[pathPointCount][1] = y1;
	pathPointCount++;
}

/**
 * Cuts a round hole of the given radius out of the terrain.
 */
static void applyBrush(int centerX, int centerY, int radius) {
	if (indestructibleTerrain) {
	    return;
	}
	int size;
	// Rounds the radius up to a multiple of 8: radius 1..8 uses the small brush, 9..16 the medium
	// one and 25..32 the large one. Any other positive size, 24 or above 32, falls to the 80 x 80
	// huge brush centred on the point.
	switch (size = radius + 7 >> 3 << 3) {
	    case 0:
	        break;
	    case 8:
	        maskRegion(brushSmall, centerX - size, centerY - size, size << 1, size << 1);
	        break;
	    case 16:
	        maskRegion(brushMedium, centerX - size, centerY - size, size << 1, size << 1);
	        break;
	    case 32:
	        maskRegion(brushLarge, centerX - size, centerY - size, size << 1, size << 1);
	        break;
	    default:
	        maskRegion(brushHuge, centerX - 40, centerY - 40, 80, 80);
	        break;
	}
	// Every active unit in the unit range gets flag 0x400 after the grid changes.
	for (int i = firstEntity; i < firstEntity + entityCount; i++) {
	    if (entityActive[i] == 1 && entities[i].type == 1) {
	        entities[i].flags |= 0x400;
	    }
	}
}

/**
 * Builds a bit mask with the bits of a filled circle cleared (midpoint circle algorithm).
 */
static void buildBrush(byte[] brush, int radius) {
	// All bits start at 1 and the disc is cleared, so ANDing the mask into the grid removes
	// terrain inside the circle only. Each row is stride = 1 + (2r + 1) / 8 bytes, which is 3 for
	// radius 8.
	Client.fill(brush, (byte) -1);
	int error = 1 - radius;
	int ddx = 1;
	int ddy = radius * -2;
	int dx = 0;
	int dy = radius;
	int stride = 1 + ((radius << 1) + 1 >> 3);
	brush[(dy >> 3) + (radius + radius) * stride] &= ~(1 << dy % 8);
	brush[dy >> 3] &= ~(1 << dy % 8);
	int right = radius + radius;
	brush[(right >> 3) + radius * stride] &= ~(1 << right % 8);
	brush[0 + radius * stride] &= ~1;
	for (int i = 0; i <= radius + radius; i++) {
	    brush[(i >> 3) + radius * stride] &= ~(1 << i % 8);
	}
	// Each midpoint circle step clears four horizontal spans: rows r ± dy of width 2dx + 1, and
	// rows r ± dx of width 2dy + 1.
	while (dx < dy) {
	    if (error >= 0) {
	        dy--;
	        ddy += 2;
	        error += ddy;
	    }
	    dx++;
	    ddx += 2;
	    error += ddx;
	    for (int i = radius - dx; i <= radius + dx; i++) {
	        brush[(i >> 3) + (radius + dy) * stride] &= ~(1 << i % 8);
	    }
	    for (int i = radius - dx; i <= radius + dx; i++) {
	        brush[(i >> 3) + (radius - dy) * stride] &= ~(1 << i % 8);
	    }
	    for (int i = radius - dy; i <= radius + dy; i++) {
	        brush[(i >> 3) + (radius + dx) * stride] &= ~(1 << i % 8);
	    }
	    for (int i = radius - dy; i <= radius + dy; i++) {
	        brush[(i >> 3) + (radius - dx) * stride] &= ~(1 << i % 8);
	    }
	}
}

/**
 * Masks the collision grid with the brush and redraws the visible tiles it touched.
 */
private static void maskRegion(byte[] brush, int left, int top, int width, int height) {
	int alignedX = left >> 3 << 3;
	// The stride matches buildBrush: width 16 gives 1 + 17 / 8 = 3 bytes per row, and height + 1
	// rows are masked, 17 for the small brush.
	int stride = 1 + (width + 1 >> 3);
	int rowBytes = fullWidth >> 3;
	for (int col = 0; col < stride; col++) {
	    int byteX = alignedX - offsetLeft + (col << 3) >> 3;
	    int row = top - offsetTop;
	    int line = 0;
	    while (line < height + 1) {
	        // Bytes outside the grid are skipped, so holes at the map edge are cut only where the
	        // grid exists.
	        if (byteX < rowBytes && row < fullHeight && byteX >= 0 && row >= 0) {
	            collisionBits[row * rowBytes + byteX] &= brush[col + line * stride];
	        }
	        line++;
	        row++;
	    }
	}
	int startX = alignedX / 32 << 5;
	int startY = top / 32 << 5;
	// Each 32 pixel tile the area touches is checked. Solid tiles (8) become mixed (16) so that
	// drawBackdropTile paints the hole's sky runs, empty tiles (32) are skipped, and the visible
	// part of each other tile is repainted in the ring buffer.
	for (int tx = startX; tx < alignedX + width; tx += 32) {
	    for (int ty = startY; ty < top + height; ty += 32) {
	        int tile;
	        // The tile rows of the bottom margin are left out.
	        if ((tile = tx / 32 + ty / 32 * mapWidthTiles) >= 0 && tile < mapWidthTiles * (mapHeightTiles - offsetBottom / 32)) {
	            if (tileCoverage[tile] == 8) {
	                tileCoverage[tile] = 16;
	            } else if (tileCoverage[tile] == 32) {
	                continue;
	            }
	            int firstCol = tx / 32;
	            int firstRow = ty / 32;
	            int lastCol = (tx + 32 - 1) / 32 + 1;
	            int lastRow = (ty + 32 - 1) / 32 + 1;
	            if (firstCol < backdropTileX) {
	                firstCol = backdropTileX;
	            }
	            if (lastCol > backdropTileX + Client.viewTilesX) {
	                lastCol = backdropTileX + Client.viewTilesX;
	            }
	            if (lastCol - firstCol > 0) {
	                if (firstRow < backdropTileY) {
	                    firstRow = backdropTileY;
	                }
	                if (lastRow > backdropTileY + Client.viewTilesY) {
	                    lastRow = backdropTileY + Client.viewTilesY;
	                }
	                if (lastRow - firstRow > 0) {
	                    int bufCol;
	                    int wrapCol;
	                    // The tile range is split around the ring buffer's wrap in the same way as
	                    // renderTerrainBorders splits pixels, giving up to four renderRegion
	                    // calls.
	                    if ((wrapCol = (bufCol = firstCol + backdropWrapX - backdropTileX) - Client.viewTilesX) < 0) {
	                        wrapCol = 0;
	                    }
	                    int cols = lastCol - firstCol;
	                    int headCols;
	                    if ((headCols = Client.viewTilesX - bufCol) > cols) {
	                        headCols = cols;
	                    }
	                    int tailCols;
	                    if ((tailCols = cols - headCols) > cols) {
	                        tailCols = cols;
	                    }
	                    int tailCol = firstCol + cols - tailCols;
	                    int bufRow;
	                    int wrapRow;
	                    if ((wrapRow = (bufRow = firstRow + backdropWrapY - backdropTileY) - Client.viewTilesY) < 0) {
	                        wrapRow = 0;
	                    }
	                    int rows = lastRow - firstRow;
	                    int headRows;
	                    if ((headRows = Client.viewTilesY - bufRow) > rows) {
	                        headRows = rows;
	                    }
	                    int tailRows;
	                    if ((tailRows = rows - headRows) > rows) {
	                        tailRows = rows;
	                    }
	                    int tailRow = firstRow + rows - tailRows;
	                    if (headCols > 0) {
	                        if (headRows > 0) {
	                            renderRegion(bufCol, bufRow, headCols, headRows, firstCol, firstRow);
	                        }
	                        if (tailRows > 0) {
	                            renderRegion(bufCol, wrapRow, headCols, tailRows, firstCol, tailRow);
	                        }
	                    }
	                    if (tailCols > 0) {
	                        if (headRows > 0) {
	                            renderRegion(wrapCol, bufRow, tailCols, headRows, tailCol, firstRow);
	                        }
	                        if (tailRows > 0) {
	                            renderRegion(wrapCol, wrapRow, tailCols, tailRows, tailCol, tailRow);
	                        }
	                    }
	                }
	            }
	        }
	    }
	}
}

/**
 * The 75 actors and the layer lists are created on the first call only; later calls reuse them and
 * just reset the pool.
 */
static void initEntityPool() {
	if (entities == null) {
	    entities = new Actor[75];
	    entityActive = new byte[75];
	    for (int i = 0; i < 75; i++) {
	        entities[i] = new Actor(i);
	    }
	    entitiesByLayer = new Actor[7][75];
	    layerCounts = new int[7];
	}
	resetEntityPool();
}

/**
 * Frees every slot, empties the active range and forgets the terrain entity.
 */
static void resetEntityPool() {
	for (int i = 0; i < 75; i++) {
	    if (entities[i] != null) {
	        entities[i].reset();
	        entityActive[i] = 0;
	    }
	}
	activeSlotEnd = 0;
	terrainEntity = null;
}

/**
 * Slots below activeSlotEnd are searched whether or not they are active, which lets event 80 find
 * an entity and re-activate it.
 */
private static Actor findEntityByKey(int key) {
	for (int i = 0; i < activeSlotEnd; i++) {
	    if (entities[i].entityKey == key) {
	        return entities[i];
	    }
	}
	return null;
}

/**
 * Only the low 16 bits of a handle are the slot; a negative handle or a free slot gives null.
 */
static Actor getEntityAt(int handle) {
	if (handle < 0) {
	    return null;
	}
	int slot = handle & 0xFFFF;
	if (entityActive[slot] == 1) {
	    return entities[slot];
	}
	return null;
}

static void releaseEntity(int index) {
	Actor actor;
	// Types 15, 10 and 1 take their footprint out of the collision grid.
	if ((actor = entities[index]).type == 15 || actor.type == 10 || actor.type == 1) {
	    clearFootprint(actor);
	}
	// Units (type 1) keep their active flag and are only marked by flags 0x18, which
	// nextEntityIndex, the drawScene cursor and event 94 check.
	if (actor.type != 1) {
	    entityActive[index] = 0;
	}
	if (actor.type == 29) {
	    actor.flags &= ~0x20;
	}
	// shrink the used range to the highest active slot
	int last;
	// Shrinks activeSlotEnd to the highest active slot plus one.
	for (last = activeSlotEnd - 1; last >= 0 && entityActive[last] != 1; last--) {}
	activeSlotEnd = last + 1;
	actor.flags |= 0x18;
}

/**
 * Marks the slot active and clears 0x18. Type 29 applies attributes[1] under animation set 10 to
 * update its shape, then switches to set 2, action 4.
 */
private static void activateEntity(int index) {
	entityActive[index] = 1;
	entities[index].flags &= ~0x18;
	if (entities[index].type == 29) {
	    entities[index].setAnimationSet(10);
	    entities[index].action = -1;
	    entities[index].setAction(entities[index].attributes[1]);
	    entities[index].updateShape();
	    entities[index].setAnimationSet(2);
	    entities[index].setAction(4);
	    entities[index].flags |= 0x40;
	}
}

/**
 * Takes the lowest free slot, marks it active and raises activeSlotEnd if needed, then resets and
 * configures the actor for the type. Returns null when all 75 slots are in use.
 */
static Actor allocateEntity(int type) {
	Actor[] pool = entities;
	Actor actor = null;
	int slot = 0;
	if (pool == entities) {
	    int i = 0;
	    int free;
	    while (true) {
	        if (i >= 75) {
	            free = -1;
	            break;
	        }
	        if (entityActive[i] == 0) {
	            free = i;
	            break;
	        }
	        i++;
	    }
	    slot = free;
	    if (free < 0) {
	        return null;
	    }
	    actor = entities[slot];
	    entityActive[slot] = 1;
	    if (type == 29) {
	        spawnCounter++;
	    }
	    if (slot >= activeSlotEnd) {
	        activeSlotEnd = slot + 1;
	    }
	}
	actor.reset();
	actor.type = type;
	actor.slot = slot;
	actor.configure();
	return actor;
}

/**
 * Drops a supply crate at a random free position and focuses the camera on it.
 */
static Actor spawnSupplyDrop() {
	Actor crate;
	(crate = allocateEntity(10)).posY = 0;
	// The first x drawn here is replaced inside the loop before it is used.
	int px = Client.randomBetween(111, 785);
	int py = 0;
	crate.animationSet = 9;
	crate.setAction(3);
	crate.updateShape();
	crate.flags |= 0x40;
	crate.flags |= 0x20;
	crate.posX = px << 16;
	int found = 0;
	while (found == 0) {
	    if (isCave) {
	        crate.posX = Client.randomBetween(96, 800) << 16;
	        // 2424832 is 37 << 16, the same start height that open maps use.
	        crate.posY = 2424832;
	        // Cave tries repeat until the crate does not collide with the terrain entity, and then
	        // fall to the ground below.
	        while (crate.canCollide(terrainEntity, crate.posX, crate.posY)) {
	            crate.posY = Client.randomBetween(37, 288) << 16;
	            crate.posX = Client.randomBetween(96, 800) << 16;
	        }
	    } else {
	        px = Client.randomBetween(96, 800);
	        py = 37;
	    }
	    if (!isCave) {
	        crate.posX = px << 16;
	    } else {
	        py = crate.posY >> 16;
	        px = crate.posX >> 16;
	    }
	    if (isCave) {
	        py = crate.scanGround(px, py, false);
	        crate.posY = py << 16;
	    } else {
	        py = crate.scanGround(px, py, false);
	    }
	    // The drop is accepted only where the ground found lies above limitY; otherwise a new
	    // position is tried.
	    if (py < limitY) {
	        found = 1;
	    }
	}
	setFocusEntity(crate.slot);
	crate.animationSet = 9;
	crate.flags |= 0x40;
	crate.flags |= 0x20;
	// Outside match modes 3 and 4, a nextInt(100) draw below 25 makes the crate carry -1 with
	// action 0; otherwise it carries a random entry of itemTypes.
	if (Client.matchMode != 4 && Client.matchMode != 3 && Client.nextInt(100) < 25) {
	    crate.stats[0] = -1;
	    crate.setAction(0);
	} else {
	    crate.stats[0] = Client.itemTypes[Client.nextInt(Client.itemTypeCount - 1)];
	    crate.setAction(2);
	}
	if (!Client.isLocalTurn()) {
	    Client.playSound(108, -1, 1);
	}
	return crate;
}

/**
 * Places three entities of the given type at random free positions.
 */
private static void spawnEntities(int count, int type) {
	for (int n = 0; n < 3; n++) {
	    Actor actor;
	    (actor = allocateEntity(type)).updateShape();
	    boolean placed = false;
	    int attempts = 0;
	    // Each entity gets up to 40 tries at a random spot inside the playable 704 x 288 area.
	    while (!placed && attempts < 40) {
	        int px = Client.randomBetween(offsetLeft, 704 + offsetLeft);
	        int py = Client.randomBetween(offsetTop, 288 + offsetTop);
	        actor.posX = px << 16;
	        actor.posY = py << 16;
	        int groundY;
	        if (!actor.canCollide(terrainEntity, px << 16, py << 16)) {
	            if ((groundY = actor.scanGround(px, py, false)) < limitY) {
	                placed = true;
	            }
	        } else {
	            // Types 15 and 16 are never placed inside terrain, and such a try does not count
	            // toward the 40.
	            if (type == 16 || type == 15) {
	                placed = false;
	                continue;
	            }
	            if ((groundY = actor.scanGround(px, py, true)) > 1114112 && groundY < limitY) {
	                placed = true;
	            }
	        }
	        actor.moveTo(px << 16, groundY << 16);
	        if (placed && type == 16 && actor.isUnitNearby()) {
	            placed = false;
	        }
	        if (placed) {
	            int from = -1;
	            int to = -1;
	            // Entities of the same type keep 22 pixels apart, and type 16 also keeps 4 pixels
	            // from type 15.
	            if (type == 15 && firstBarrel != -1) {
	                from = firstBarrel;
	                to = firstBarrel + barrelCount;
	            } else if (type == 16 && firstMine != -1) {
	                from = firstMine;
	                to = firstMine + mineCount;
	            }
	            if (from != -1) {
	                placed = isClearOfEntities(actor, from, to, 22);
	            }
	            if (type == 16 && placed && firstBarrel != -1) {
	                placed = isClearOfEntities(actor, firstBarrel, firstBarrel + barrelCount, 4);
	            }
	        }
	        if (placed && type == 15) {
	            // A type 15 entity may not collide with any active, enabled unit.
	            for (int i = firstEntity; i < firstEntity + entityCount; i++) {
	                if (entityActive[i] == 1 && entities[i].type == 1 && !entities[i].isDisabled() && actor.canCollide(entities[i], actor.posX, actor.posY)) {
	                    placed = false;
	                    break;
	                }
	            }
	        }
	        attempts++;
	    }
	    if (!placed) {
	        // A failed placement also decrements barrelCount, even for type 16.
	        barrelCount--;
	        if (firstBarrel == actor.slot) {
	            firstBarrel = -1;
	        }
	        releaseEntity(actor.slot);
	    } else {
	        if (type == 15) {
	            markFootprint(actor, (byte) 1);
	            if (firstBarrel == -1) {
	                firstBarrel = actor.slot;
	            }
	            barrelCount++;
	        }
	        if (type == 16) {
	            if (firstMine == -1) {
	                firstMine = actor.slot;
	            }
	            mineCount++;
	        }
	    }
	}
}

/**
 * Returns false as soon as an entity in slots from..to-1 lies closer than distance on the larger
 * of |dx| and |dy|.
 */
private static boolean isClearOfEntities(Actor actor, int from, int to, int distance) {
	if (from < 0) {
	    from = 0;
	}
	for (; from < to; from++) {
	    if ((Math.abs((entities[from].posX >> 16) - (actor.posX >> 16)) > Math.abs((entities[from].posY >> 16) - (actor.posY >> 16))
	            ? Math.abs((entities[from].posX >> 16) - (actor.posX >> 16)) : Math.abs((entities[from].posY >> 16) - (actor.posY >> 16))) < distance) {
	        return false;
	    }
	}
	return true;
}

/**
 * Puts a type 13 marker 18 pixels right of and 25 pixels above (px, py), holding value in
 * attributes[0].
 */
static Actor spawnMarker(byte value, int px, int py) {
	Actor marker;
	(marker = allocateEntity(13)).init(13, px + 18 << 16, py - 25 << 16);
	marker.attributes[0] = value;
	return marker;
}

/**
 * Returns the next living unit of the current team after its last selected one.
 */
public static int nextEntityIndex() {
	// Walks forward from the team's lastUnitIndex and wraps from the end of the unit range to
	// firstEntity. It stops at a unit of currentTeam that is not disabled and has no 0x18 flag.
	int index = Client.lastUnitIndex[Client.currentTeam];
	do {
	    index++;
	    if (index < firstEntity) {
	        index = firstEntity;
	    }
	    if (index > firstEntity + entityCount - 1) {
	        index = firstEntity;
	    }
	} while (entities[index].type != 1 || entities[index].isDisabled() || entities[index].attributes[3] != Client.currentTeam || (entities[index].flags & 0x18) != 0);
	return index;
}

/**
 * Pushes and damages every affected entity within the radius of an explosion.
 */
static void applyExplosion(int weapon, int radius, int centerX, int centerY) {
	// Units, types 15, 16, 10, 18 and 29 are affected. Weapons 22 and 23 spare the player, weapon
	// 24 spares the player, units in mode 20 and units with attributes[13] of 1, and weapon 15
	// spares units in mode 24.
	int range = radius << 16;
	int edgeDamage = Client.weaponStats[weapon][0];
	int centerDamage = Client.weaponStats[weapon][1];
	for (int i = 0; i < activeSlotEnd; i++) {
	    Actor actor;
	    if (entityActive[i] == 1 && ((actor = entities[i]).type == 1 || actor.type == 15 || actor.type == 16 || actor.type == 10
	            || actor.type == 18 || actor.type == 29) && range != 0
	            && (weapon != 24 || actor.type != 1 || actor.mode != 20 && actor != Client.player)
	            && (weapon != 22 && weapon != 23 || actor.type != 1 || actor != Client.player)
	            && (weapon != 15 || actor.type != 1 || actor.mode != 24) && (weapon != 24 || actor.type != 1 || actor.attributes[13] != 1)) {
	        Client.vector[0] = actor.posX - centerX;
	        Client.vector[1] = actor.getCenterY() - centerY;
	        int distance;
	        int damage;
	        // Damage falls linearly from centreDamage at the centre to edgeDamage at the radius.
	        // For example, edge 10, centre 50, radius 40 and a distance of 10 pixels give 10 + 40
	        // * 30 / 40 = 40 before the bonus.
	        if ((distance = Client.vectorLength(Client.vector)) <= range && (damage = (edgeDamage << 16)
	                + (int) ((long) (centerDamage - edgeDamage << 16) * (int) (((long) range - distance << 16) / range) >> 16)) >> 16 != 0) {
	            if (weapon == 13 && actor.type == 1) {
	                // Weapon 13 hits each unit at most once while knockedBack is set, and skips
	                // units in mode 18.
	                if (actor.mode == 18 || actor.knockedBack) {
	                    continue;
	                }
	                actor.knockedBack = true;
	            }
	            // The push is the offset from the centre times the damage, divided by 3, so nearer
	            // entities are pushed less but harder hits push further.
	            int pushX = (int) ((long) Client.vector[0] * damage >> 16) / 3;
	            int pushY = (int) ((long) Client.vector[1] * damage >> 16) / 3;
	            if (weapon == 22 && actor.type == 1) {
	                int angle;
	                // Weapon 22 pushes along the player's aim angle from stats[5] and facing
	                // attributes[5], with a fixed strength of 15 in 16.16.
	                int sinValue = Client.sin(angle = Client.player.stats[5] * 180 >> 16);
	                int cosValue = Client.cos(angle);
	                pushX = Client.player.attributes[5] * (int) (983040L * sinValue >> 16);
	                pushY = (int) (983040L * cosValue >> 16);
	                actor.attributes[20] = 1;
	            }
	            if (weapon == 23) {
	                pushX = 0;
	                pushY = 0;
	            }
	            if (weapon == 13) {
	                pushX = 65536 * (Client.vector[0] > 0 ? 1 : -1);
	                pushY = -589824;
	            }
	            actor.nudge(pushX, pushY);
	            if (actor.type == 1) {
	                actor.changeStateTo((byte) 11);
	            }
	            // Damage is +50% while the player's attributes[29] is 1.
	            if (Client.player.attributes[29] == 1) {
	                damage += damage * 50 / 100;
	            }
	            actor.onHit(weapon, damage >> 16);
	        }
	    }
	}
}

/**
 * Returns the slot of the active unit with the smallest |dx| + |dy| to (px, py), in the same units
 * as posX, or -1 if there is none.
 */
static int findNearestEntity(int px, int py, int range) {
	int found = 0;
	int best = 0;
	int index = -1;
	for (int i = 0; i < activeSlotEnd; i++) {
	    if (entityActive[i] == 1 && entities[i].type == 1) {
	        int distance = Math.abs(entities[i].posX - px) + Math.abs(entities[i].posY - py);
	        if (found == 0 || distance < best) {
	            best = distance;
	            found = 1;
	            index = i;
	        }
	    }
	}
	return index;
}

/**
 * Releases every type 25 slot below activeSlotEnd.
 */
static void removeTransient() {
	for (int i = 0; i < activeSlotEnd; i++) {
	    if (entities[i].type == 25) {
	        releaseEntity(i);
	    }
	}
}

/**
 * Releases all 75 slots, which clears the footprints and sets 0x18 on each actor.
 */
static void clearEntities() {
	if (entities == null) {
	    return;
	}
	for (int i = 0; i < 75; i++) {
	    releaseEntity(i);
	}
	Actor.attachedSprite = null;
}

/**
 * Finds the closest living unit to the right (direction 0) or to the left of the current one.
 */
static Actor findNeighbor(int direction) {
	// 65536000 is 1000 << 16, so only units within 1000 pixels can be chosen. The skipped units
	// are the turn unit, Client.ignoredIndex and disabled units.
	int best = 65536000;
	int found = -1;
	for (int i = firstEntity; i < firstEntity + entityCount; i++) {
	    if (i != Actor.turnUnit.slot && entityActive[i] == 1 && entities[i].type == 1 && entities[i].slot != Client.ignoredIndex && !entities[i].isDisabled()) {
	        int dx = entities[i].posX - Actor.turnUnit.posX;
	        if (direction == 0) {
	            if (dx > 0 && dx < best) {
	                best = dx;
	                found = i;
	            }
	        } else if (dx < 0 && Math.abs(dx) < Math.abs(best)) {
	            best = dx;
	            found = i;
	        }
	    }
	}
	if (found == -1) {
	    return null;
	}
	return entities[found];
}

/**
 * Pixel (offsetLeft + 10, offsetTop + 2) is bit 10 + 2 * 704 = 1418, which is byte 177, bit 2.
 * Writes outside the grid are ignored.
 */
private static void setCollision(int px, int py, byte value) {
	if (px < fullWidth + offsetLeft && py < fullHeight + offsetTop && px >= offsetLeft && py >= offsetTop) {
	    int bit;
	    int index = (bit = px - offsetLeft + (py - offsetTop) * fullWidth) >> 3;
	    int shift = bit & 7;
	    if (value != 0) {
	        collisionBits[index] |= 1 << shift;
	        return;
	    }
	    collisionBits[index] &= ~(1 << shift);
	}
}

/**
 * Pixels outside the grid read 0, so the margins count as open air.
 */
public static int getCollisionAt(int px, int py) {
	if (px < fullWidth + offsetLeft && py < fullHeight + offsetTop && px >= offsetLeft && py >= offsetTop) {
	    int bit;
	    int index = (bit = px - offsetLeft + (py - offsetTop) * fullWidth) >> 3;
	    if ((collisionBits[index] & 1 << (bit & 7)) != 0) {
	        return 1;
	    }
	    return 0;
	}
	return 0;
}

/**
 * True when the pixel just below (px, py) is open.
 */
static boolean isOpenBelow(int px, int py) {
	if (0 == getCollisionAt(px, py + 1)) {
	    return true;
	}
	return false;
}

/**
 * Puts the footprint of every active, enabled unit into the grid; clearCollisions below takes it
 * out again.
 */
static void markCollisions() {
	for (int i = firstEntity; i < firstEntity + entityCount; i++) {
	    if (entityActive[i] == 1 && entities[i].type == 1 && !entities[i].isDisabled()) {
	        markFootprint(entities[i], (byte) 1);
	    }
	}
}

static void clearCollisions() {
	for (int i = firstEntity; i < firstEntity + entityCount; i++) {
	    if (entityActive[i] == 1 && entities[i].type == 1 && !entities[i].isDisabled()) {
	        clearFootprint(entities[i]);
	    }
	}
}

/**
 * Sets every grid bit under the actor's bounds box, where bounds[0..3] are left, top, right and
 * bottom relative to its position.
 */
static void markFootprint(Actor actor, byte value) {
	int left = (actor.posX >> 16) + actor.bounds[0];
	int top = (actor.posY >> 16) + actor.bounds[1];
	int width = actor.bounds[2] - actor.bounds[0];
	int height = actor.bounds[3] - actor.bounds[1];
	for (int px = left; px < left + width; px++) {
	    for (int py = top; py < top + height; py++) {
	        setCollision(px, py, (byte) 1);
	    }
	}
}

private static void clearFootprint(Actor actor) {
	int left = (actor.posX >> 16) + actor.bounds[0];
	int top = (actor.posY >> 16) + actor.bounds[1];
	int width = actor.bounds[2] - actor.bounds[0];
	int height = actor.bounds[3] - actor.bounds[1];
	for (int px = left; px < left + width; px++) {
	    for (int py = top; py < top + height; py++) {
	        setCollision(px, py, (byte) 0);
	    }
	}
}

/**
 * Samples five points: the four corners of the box and its centre. Any set bit means blocked.
 */
static boolean isAreaBlocked(int left, int top, int width, int height) {
	if (getCollisionAt(left, top) <= 0 && getCollisionAt(left + width, top) <= 0 && getCollisionAt(left, top + height) <= 0 && getCollisionAt(left + width / 2, top + height / 2) <= 0
	        && getCollisionAt(left + width, top + height) <= 0) {
	    return false;
	}
	return true;
}

/**
 * Samples the four corners at ±dx and ±dy around the centre, plus the centre itself.
 */
static boolean isOutlineBlocked(int centerX, int centerY, int dx, int dy) {
	if (getCollisionAt(centerX - dx, centerY - dy) <= 0 && getCollisionAt(centerX + dx, centerY - dy) <= 0 && getCollisionAt(centerX, centerY) <= 0 && getCollisionAt(centerX - dx, centerY + dy) <= 0
	        && getCollisionAt(centerX + dx, centerY + dy) <= 0) {
	    return false;
	}
	return true;
}

/**
 * A state equal to the current one changes nothing.
 */
static void setTimerState(int state) {
	if (timerState == state) {
	    return;
	}
	timerState = state;
}

/**
 * Ends the shot phase once everything settled, otherwise counts down the turn timer.
 */
static void updateState() {
	// In the shot phase, the turn ends once everything has settled, after the idle limit, or on
	// forceEnd, unless holdTurn is set. Outside it, the countdown runs.
	if (timerState == 0) {
	    return;
	}
	if (Client.shotFired && !freePlay) {
	    int settled = 0;
	    // Settling is checked only while the player exists, input code 4112 is pressed and at
	    // least 6 turn ticks have passed since the shot. Every unit must be in mode 1, 2 or 28 or
	    // disabled, and no active type 16 may be in mode 1 or 2.
	    if (Client.player != null && GameCanvas.isPressed(4112) && Client.turnTick - Client.shotTick >= 6) {
	        settled = 1;
	        for (int i = firstEntity; i < firstEntity + entityCount; i++) {
	            if (entities[i].mode != 1 && entities[i].mode != 2 && entities[i].mode != 28 && !entities[i].isDisabled()) {
	                settled = 0;
	            }
	        }
	        for (int i = 0; i < activeSlotEnd; i++) {
	            if (entityActive[i] == 1 && entities[i].type == 16 && (entities[i].mode == 2 || entities[i].mode == 1)) {
	                settled = 0;
	            }
	        }
	    }
	    if ((settled != 0 || GameCanvas.elapsedMs() - lastInput > idleLimit || Client.forceEnd) && !Client.holdTurn) {
	        Client.shotFired = false;
	        setTimerState(0);
	    }
	    return;
	}
	if (freePlay) {
	    return;
	}
	// Below 10 seconds left, warning 1 is raised once, guarded by bit 1 of warnFlags.
	if ((timeLeft = startTime + duration - GameCanvas.elapsedMs() + pausedTime) < 10000L && (Client.warnFlags & 1) == 0) {
	    Client.setWarning(1);
	}
	// Time running out in game states 2, 3 or 4 moves to state 5, and a player in mode 2 drops to
	// state 1.
	if (timeLeft <= 0L && (Client.gameState == 2 || Client.gameState == 4 || Client.gameState == 3)) {
	    Client.changeState(5);
	    if (Client.player != null && Client.player.mode == 2) {
	        Client.player.changeStateTo((byte) 1);
	    }
	}
}

/**
 * Starts a full turn: time counts from now with no pause.
 */
static void startTimer() {
	pausedTime = 0L;
	startTime = GameCanvas.elapsedMs();
	setTimerState(2);
}

static void resetTimer() {
	pausedTime = 0L;
	setTimerState(1);
}

/**
 * A weapon with attributes[12] of 1 starts the shot phase and records the input time and shot
 * tick; remote turns also show message 202 when no dialog is open.
 */
static void onShotFired() {
	if (Client.player != null && Client.player.attributes[12] == 1) {
	    Client.shotFired = true;
	    lastInput = GameCanvas.elapsedMs();
	    Client.shotTick = Client.turnTick;
	    if (!Client.isLocalTurn() && Client.activeDialog == null) {
	        Client.showMessage(202);
	    }
	}
	// A weapon with attributes[12] of 0 stops the timer immediately.
	if (Client.player.attributes[12] == 0) {
	    setTimerState(0);
	}
}

static void stopTimer() {
	setTimerState(0);
}

static void runTimer() {
	setTimerState(2);
}

static void pauseTimer() {
	// For example, with no earlier pause, pausing at 10000 stores 10000, and resuming at 13000
	// stores 13000 - 10000 = 3000, which adds 3 seconds to timeLeft. A second pause from 20000 to
	// 22000 gives 20000 - 3000 = 17000 and then 22000 - 17000 = 5000.
	pausedTime = GameCanvas.elapsedMs() - pausedTime;
	setTimerState(0);
}

static void resumeTimer() {
	// Only a stopped timer resumes, and it resumes in state 1.
	if (timerState != 0) {
	    return;
	}
	pausedTime = GameCanvas.elapsedMs() - pausedTime;
	setTimerState(1);
}

/**
 * Counts how often the actor entered the area of each active type 60 overlay and fires it.
 */
static void triggerOverlays(Actor actor, int oldX, int oldY) {
	// A type 60 overlay counts, in params[2], how often the actor enters its area from outside,
	// and fires once the count reaches params[1], then starts over. values[5] of -1 accepts any
	// actor; otherwise it must match the entityKey.
	for (int i = 0; i < overlayCount; i++) {
	    if (overlayEffects[i].type == 60) {
	        MapObject effect = overlayEffects[i];
	        int prevY = oldY >> 16;
	        int prevX = oldX >> 16;
	        if (effect.armed && (effect.values[5] == -1 || actor.entityKey == effect.values[5])) {
	            if (effect.containsPoint(actor.posX >> 16, actor.posY >> 16) && !effect.containsPoint(prevX, prevY)) {
	                effect.params[2]++;
	            }
	            if (effect.params[2] >= effect.params[1]) {
	                effect.trigger();
	                effect.params[2] = 0;
	            }
	        }
	    }
	}
}

/**
 * Fires the active overlays of the given type whose condition holds.
 */
static void triggerEvents(short type, Actor actor) {
	// Types 63, 66, 67, 68 and 69 fire on their own condition: the actor's key and position, its
	// weapon, a team with no units, the type 29 spawn count or the turn count. Type 65 fires
	// unconditionally.
	for (int i = 0; i < overlayCount; i++) {
	    if (overlayEffects[i].type == type) {
	        MapObject effect = overlayEffects[i];
	        if (effect.armed) {
	            switch (effect.type) {
	                case 63:
	                    if (actor.entityKey == effect.values[5] && effect.containsPoint(actor.posX >> 16, actor.posY >> 16)) {
	                        effect.trigger();
	                    }
	                    break;
	                case 65:
	                    effect.trigger();
	                    break;
	                case 66:
	                    if (actor.attributes[16] == effect.params[1]) {
	                        effect.trigger();
	                    }
	                    break;
	                case 67:
	                    if (Client.unitCounts[effect.params[1]] == 0) {
	                        effect.trigger();
	                    }
	                    break;
	                case 68:
	                    if (spawnCounter == effect.params[1]) {
	                        effect.trigger();
	                    }
	                    break;
	                case 69:
	                    if (Client.turnCount == effect.values[1]) {
	                        effect.trigger();
	                    }
	                    break;
	                default:
	                    break;
	            }
	        }
	    }
	}
}

/**
 * Overlays are searched before script events, and the first matching eventId wins; null if none
 * matches.
 */
static MapObject findEventById(int id) {
	for (int i = 0; i < overlayCount; i++) {
	    if (overlayEffects[i].eventId == id) {
	        return overlayEffects[i];
	    }
	}
	for (int i = 0; i < scriptCount; i++) {
	    if (scriptEvents[i].eventId == id) {
	        return scriptEvents[i];
	    }
	}
	return null;
}
}
