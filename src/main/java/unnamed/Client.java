package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.ea.sdk.SDKMIDlet;

/**
 * The game itself: GameCanvas hands it the lifecycle, the keys, a tick every 50 ms and the frames
 * to draw. It holds the menus, the match and its turns, the HUD, and the shared tables and helpers
 * that Actor, GameWorld and MapRegion read.
 */
public final class Client implements Listener {
    // --- data tables ---
    /** Level variants per level 0..3; level r, variant v is entries 39 + 2 * (sum of earlier sizes) + 2 * v (outline), + 1 (entities). */
    static int[] levelVariantCounts = { 1, 1, 1, 1 };
    /** Per sprite bank 0..13, bit 0: pre-render its modules into images when loaded. */
    static byte[] bankPrerenderFlags = { 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1 };
    /** MapObject params/values sizes of overlays 60..69 (index type - 60), as MapObject.readFrom and GameWorld use them. */
    static byte[] overlayParamCounts = { 3, 1, 1, 1, 2, 1, 2, 2, 2, 1 };
    static byte[] overlayValueCounts = { 6, 2, 2, 6, 1, 1, 1, 1, 1, 2 };
    /** MapObject params/values sizes of script events 80..102 (index type - 80); values[0..1] are the tick counter and delay. */
    static byte[] eventParamCounts = { 0, 3, 0, 0, 2, 0, 6, 0, 1, 1, 0, 0, 0, 2, 1, 3, 0, 0, 0, 1, 0, 0, 1 };
    static byte[] eventValueCounts = { 3, 3, 9, 8, 3, 3, 2, 5, 3, 3, 5, 3, 2, 3, 5, 2, 3, 2, 4, 3, 3, 5, 2 };
    /** Per shot/explosion kind: edge damage, centre damage, terrain hole radius px, blast radius px, gravity 16.16, wind 16.16, 1 = fuse. */
    static int[][] weaponStats = {
        { 10, 45, 32, 40, 65536, 65536, 0 }, // 0 rocket
        { 5, 15, 8, 8, 0, 0, 0 }, // 1 pistol hit
        { 10, 25, 8, 16, 0, 0, 0 }, // 2 shotgun hit
        { 10, 40, 32, 32, 65536, 0, 1 }, // 3 grenade
        { 10, 30, 16, 32, 65536, 65536, 0 }, // 4 air-strike missile
        { 5, 15, 8, 8, 0, 0, 0 }, // 5 drill shot; [2] is also the radius it bores with
        { 15, 50, 40, 40, 65536, 0, 0 }, // 6 walking or flying bomb
        { 10, 40, 32, 40, 65536, 0, 1 }, // 7 bouncing bomb
        { 15, 50, 40, 40, 65536, 0, 0 }, // 8 dynamite; [2] is also the gap between its two flashes
        { 0, 0, 0, 0, 65536, 0, 0 }, // 9 no shot (weapons without a projectile)
        { 0, 0, 0, 0, 65536, 0, 0 }, // 10 no user
        { 10, 40, 32, 40, 0, 0, 0 }, // 11 barrel
        { 10, 40, 32, 32, 65536, 0, 0 }, // 12 mine
        { 20, 30, 8, 16, 0, 0, 0 }, // 13 uppercut, every tick of the rise
        { 5, 20, 16, 24, 0, 0, 0 }, // 14 a dead unit's blast
        { 5, 10, 8, 9, 0, 0, 0 }, // 15 blowtorch
        { 0, 0, 0, 0, 65536, 0, 0 }, // 16 no user
        { 10, 45, 32, 40, 65536, 0, 0 }, // 17 homing missile
        { 10, 35, 32, 32, 65536, 0, 1 }, // 18 cluster grenade
        { 5, 20, 16, 16, 65536, 0, 0 }, // 19 cluster fragment
        { 10, 40, 32, 40, 65536, 0, 1 }, // 20 scatter bomb
        { 5, 20, 16, 16, 65536, 0, 0 }, // 21 scatter fragment
        { 15, 25, 0, 16, 0, 0, 0 }, // 22 shove
        { 25, 25, 0, 16, 0, 0, 0 }, // 23 halving blow
        { 15, 15, 0, 16, 0, 0, 0 }, // 24 bat, and a batted unit's flight
        { 2, 5, 8, 8, 0, 0, 0 }, // 25 machine-gun bullet
        { 3, 6, 8, 8, 0, 0, 0 }, // 26 rapid-gun bullet
    };
    /** Weapon id 0..29 -> shot/explosion kind (row of weaponStats) in column 0. */
    static int[][] weaponProjectile = { { 0 }, { 3 }, { 18 }, { 7 }, { 20 }, { 2 }, { 1 }, { 25 }, { 26 }, { 5 }, { 13 }, { 23 }, { 8 }, { 9 }, { 22 }, { 15 }, { 12 }, { 6 }, { 9 }, { 4 }, { 9 }, { 9 }, { 24 }, { 9 }, { 9 }, { 9 }, { 9 }, { 9 }, { 6 }, { 17 } };
    /** Full-power launch speed per weapon, 16.16 px per tick (5..8: step of the bullet trace; 29: also the homing speed cap). */
    static int[] weaponSpeeds = { 1048576, 1048576, 1048576, 1048576, 1048576, 131072, 131072, 131072, 131072, 262144, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 786432 };
    /** Weapon counts a team starts with, -1 unlimited (13, 24 and 26 have no behaviour in the code). */
    static int[] defaultWeaponStock = { -1, -1, 3, 2, 2, -1, 3, 2, 1, 2, 2, 1, 1, 0, -1, 3, 3, 1, 1, 1, 2, 1, 3, 2, 0, -1, 0, -1, 2, 1 };
    /** Weapon counts when matchMode is 2: every working weapon unlimited. */
    static int[] unlimitedWeaponStock = { -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 0, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 0, -1, 0, -1, -1, -1 };
    /** Weapon ids a crate can hold (GameWorld.spawnSupplyDrop never picks the last one). */
    static int[] itemTypes = { 2, 3, 4, 9, 12, 16, 17, 19, 21, 23, 29, 1 };
    /**
     * Set to itemTypes.length in onInit.
     */
    static int itemTypeCount;
    /** Units per team on random maps (two teams). */
    static int[] teamSizes = { 3, 3 };
    /** Sound ids name the packed entries from here on, so they do not meet the sprite banks. */
    static final int SOUND_BASE = 200;

    // --- platform, view and helpers ---
    static Random random;
    static int[] vector = new int[2];
    static int[] scratchRect = new int[4];
    static int[] frameBounds = new int[4];
    static MapRegion[] animations = new MapRegion[14];
    static ImageHolder backdropImage;
    static GraphicsPainter painter;
    static int viewWidth;
    static int viewHeight;
    static int viewTilesX;
    static int viewTilesY;
    static int mapPixelWidth;
    static int mapPixelHeight;
    static Object mapSource;
    static CompactText textBuffer;
    static Object fontHandle;
    static int language;
    static Object labelColour0;
    static Object labelColour1;
    static Object labelColour2;
    static Object labelColourBlink;
    static Object defaultItem;
    static Object moreGamesItem;
    /** Shown instead of health under matchMode 4: the health every unit starts with. */
    static int defaultHealth = 100;

    // --- screens and menus ---
    static int screenMode;
    static int[] menuStack = new int[8];
    /**
     * -1 means no menu is open. menuStack has room for eight levels, and openMenu throws on a full
     * stack.
     */
    static int stackDepth = -1;
    static int menuIndex;
    static final int MENU_MAIN = 0, MENU_LEVELS = 1, MENU_WEAPONS = 2, MENU_PAUSE = 3, MENU_DIALOG = 4;
    static final int SCREEN_MENU = 0, SCREEN_MORE = 2, SCREEN_BATTLE = 7, SCREEN_RESULT = 8;
    static MoreGamesScreen moreGames;
    static Object activeDialog;
    static boolean dialogDone;
    static boolean flashing;
    static int messageId = -1;
    static int messageTicks;
    static int resultText;
    static int resultTeam;

    // --- the match ---
    static int gameMode;
    static int matchMode;
    /** The rule the main menu sets for random battles: 0, 2, 3 or 4 (the code does not tell mode 1's kinds). */
    static int chosenMode;
    static int levelIndex;
    static int gameState;
    static int savedState;
    static boolean paused;
    static boolean timerPaused;
    static int[][] weaponStock = new int[5][30];
    static int[] bonusWeaponStock = new int[30];
    static int[] unitCounts = new int[5];
    static int[] lastUnitIndex = new int[5];
    static int[] flagsB = new int[5];
    static int[] teamHealth = new int[5];
    static int[] lastTeamHealth = new int[5];
    static int[] healthLoss = new int[5];
    static int maxTeamHealth;
    static boolean cursorHidden;
    static long healthChangeTime;
    static int firstTarget = -1;
    static boolean lockedView;
    static boolean inputBlocked;
    static boolean mapLoaded;
    static int lastRegion;
    static int pendingPlane;
    static Object hoverTarget;
    static int fadeStart;
    /**
     * 32768 is full brightness; drawFade darkens the view only below it.
     */
    static int fadeTarget = 32768;
    static int fadeLevel = 32768;
    static int panHoldTicks;
    static int elapsedTicks;
    static int resultValue;

    // --- the turn ---
    static Actor player;
    static int playerSlot = -1;
    static int currentTeam = -1;
    static int damageCountIndex = -1;
    static int ignoredIndex = -1;
    static Actor selectedUnit;
    static Actor trackedActor;
    static int trackedX;
    static int trackedY;
    static int effectTicks;
    static int effectLevel;
    static boolean effectSpawned;
    static int pendingAngle;
    static int pendingDx;
    static int pendingDy;
    static Actor targetActor;
    static int cursorIcon;
    static int cursorTimer;
    static int cursorAngle;
    static int frameCounter;
    static int lastTick;
    static int turnTick;
    static int shotTick;
    static int turnCount;
    static int shotCount;
    static boolean turnEnded;
    static boolean shotFired;
    static boolean forceEnd;
    static boolean holdTurn;
    static int warnFlags;
    static boolean busy;
    static boolean cutsceneActive;
    static boolean followPlayer;
    static boolean menuOpen;
    /**
     * beginTurn sets this back to 3 at every turn.
     */
    static int fuseSeconds = 3;
    static int wind;
    static boolean bounced;
    static int idleFrames;
    static int transitionType;
    static boolean enemyHurt;
    static boolean allyHurt;
    static int enemyKills;
    static int failCount;
    static boolean moveLocked;
    static boolean fireLocked;
    static boolean needsRedraw;
    static long lastActionStamp;
    static boolean focusMode;
    static boolean indicatorsHidden;
    static int questMode;
    static int[][] iconTable = new int[1][3];
    static int iconIndex;

    Client() {
    }

    // ------------------------------------------------------------------------------------------
    // Listener
    // ------------------------------------------------------------------------------------------

    public void onInit() {
        random = new Random(System.currentTimeMillis());
        itemTypeCount = itemTypes.length;
        viewWidth = GameConstants.SCREEN_WIDTH;
        viewHeight = GameConstants.SCREEN_HEIGHT;
        viewTilesX = 7;
        viewTilesY = 8;
        // Tiles are 32 px, so the buffer is 224 by 256 px.
        mapPixelWidth = viewTilesX << 5;
        mapPixelHeight = viewTilesY << 5;
        // GameWorld draws the sky and terrain tiles into this wrapping buffer and blits it.
        backdropImage = new ImageHolder();
        backdropImage.setImage(Image.createImage(mapPixelWidth, mapPixelHeight));
        painter = backdropImage.createPainter();
        // The four brushes that explosions and digging carve with.
        GameWorld.buildBrush(GameWorld.brushSmall, 8);
        GameWorld.buildBrush(GameWorld.brushMedium, 16);
        GameWorld.buildBrush(GameWorld.brushLarge, 32);
        GameWorld.buildBrush(GameWorld.brushHuge, 40);
        // Banks 12 and 13 are terrain sets, loaded per scene by buildTileCoverage.
        for (int i = 0; i < 12; i++) {
            loadBank(i);
        }
        textBuffer = new CompactText(96, 1);
        fontHandle = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        // Boxed as Integer because drawText casts its style argument back to Integer.
        labelColour0 = new Integer(0xFF8080);
        labelColour1 = new Integer(0x80C0FF);
        labelColour2 = new Integer(0x80FF80);
        labelColourBlink = new Integer(0xFFFFFF);
        moreGamesItem = TextRenderer.getString(103, language);
        openMenu(MENU_MAIN);
    }

    /** SDKMIDlet calls this when the application comes back: the pause menu stays until Continue. */
    public void onResume() {
        // Flags the backdrop buffer for a full redraw.
        GameWorld.redrawBackdrop = true;
    }

    /** SDKMIDlet calls this when the application is hidden: a running battle pauses. */
    public void onPause() {
        if (screenMode == SCREEN_BATTLE && !paused) {
            pauseBattle();
        }
    }

    public void onTick(long t) {
        frameCounter++;
        // Only a battle advances with time; menus and the other screens change on keys alone.
        switch (screenMode) {
        case SCREEN_BATTLE:
            battleTick();
            break;
        default:
            break;
        }
    }

    public void onDraw(GraphicsPainter g) {
        // drawString reads the painter and font from TextRenderer, so both must be set for this
        // frame before any text is drawn.
        TextRenderer.setPainter(g);
        TextRenderer.setFont(fontHandle);
        g.setClip(0, 0, viewWidth, viewHeight);
        switch (screenMode) {
        case SCREEN_BATTLE:
            GameWorld.drawScene(g);
            // The clip is set again after the scene, so the HUD may use the whole view.
            g.setClip(0, 0, viewWidth, viewHeight);
            drawHud(g);
            break;
        case SCREEN_MORE:
            moreGames.draw(g);
            // The more-games screen is drawn alone, with no menu and no fade over it.
            return;
        case SCREEN_RESULT:
            GameWorld.drawScene(g);
            g.setClip(0, 0, viewWidth, viewHeight);
            drawPanel(g, 20, 80, viewWidth - 40, 60);
            drawTextLine(g, resultText, resultTeam, viewWidth / 2, 92, 0xFFFF00);
            drawTextLine(g, 115, -1, viewWidth / 2, 114, 0xFFFFFF);
            return;
        default:
            g.setColor(0x102040);
            g.fillRect(0, 0, viewWidth, viewHeight);
            break;
        }
        // Only the top menu of the stack is drawn.
        if (stackDepth >= 0) {
            drawMenu(g, menuStack[stackDepth]);
        }
        drawFade(g);
    }

    public void onDestroy() {
        if (mapLoaded) {
            GameWorld.unloadScene();
        }
        SoundPlayer.getInstance().stop();
    }

    public void onKey(int keys) {
        switch (screenMode) {
        case SCREEN_MORE:
            // Any key leaves the more-games screen.
            moreGames.reset();
            screenMode = SCREEN_MENU;
            return;
        case SCREEN_RESULT:
            // Any key on the result screen drops the scene and goes back to the main menu.
            // stackDepth is set to -1 first, so that menu lands at depth 0.
            GameWorld.unloadScene();
            mapLoaded = false;
            player = null;
            stackDepth = -1;
            screenMode = SCREEN_MENU;
            openMenu(MENU_MAIN);
            return;
        default:
            break;
        }
        if (stackDepth >= 0) {
            menuKey(menuStack[stackDepth], keys);
            // The key that closed a menu must not also reach the unit in this frame.
            GameCanvas.resetInput();
            return;
        }
        // Keys reach only a human-controlled unit (attributes[12] == 1).
        if (screenMode != SCREEN_BATTLE || player == null || player.attributes[12] != 1 || inputBlocked) {
            return;
        }
        switch (gameState) {
        case 2:
        case 3:
            // Key 32 opens the weapon menu on the current weapon, or on 0 when none is chosen. Key
            // 64 pauses, and 4112 (16 | 4096) confirms the cursor in state 3.
            if ((keys & 32) != 0) {
                openMenu(MENU_WEAPONS);
                menuIndex = player.attributes[16] < 0 ? 0 : player.attributes[16];
                changeState(4);
            } else if ((keys & 64) != 0) {
                pauseBattle();
            } else if (gameState == 3 && (keys & 4112) != 0) {
                confirmTarget();
            }
            break;
        case 12:
            // Any key ends the scripted view and returns to the state saved before it.
            changeState(savedState);
            GameWorld.setFocusEntity(playerSlot);
            break;
        default:
            if ((keys & 64) != 0) {
                pauseBattle();
            }
            break;
        }
    }

    // ------------------------------------------------------------------------------------------
    // Menus
    // ------------------------------------------------------------------------------------------

    static void openMenu(int id) {
        // Pre-increment: from an empty stack (-1), the first menu goes in at 0.
        menuStack[++stackDepth] = id;
        menuIndex = 0;
        menuOpen = true;
    }

    /** Closes the top n menus; an emptied stack leaves stackDepth at -1. */
    static void popMenu(int n) {
        // n may exceed the depth; popMenu(stackDepth + 1) closes every menu.
        stackDepth -= n;
        if (stackDepth < 0) {
            stackDepth = -1;
            menuOpen = false;
        }
        menuIndex = 0;
    }

    private static int menuSize(int id) {
        switch (id) {
        // Main menu entries: 0 against the computer, 1 two players, 2 levels, 3 more games, 4
        // battle rule, 5 exit.
        case MENU_MAIN:
            return 6;
        case MENU_LEVELS:
            return levelVariantCounts.length;
        case MENU_WEAPONS:
            return 30;
        case MENU_PAUSE:
            return 2;
        default:
            return 1;
        }
    }

    private static void menuKey(int id, int keys) {
        int size = menuSize(id);
        if (id == MENU_DIALOG) {
            if ((keys & 4112) != 0) {
                closeDialog();
            }
            return;
        }
        // Adding size - 1 steps back with wrap, so 0 goes to size - 1 (5 in the main menu). In the
        // weapon grid, keys 4 and 2048 also step back.
        if ((keys & (1 | 512)) != 0 || id == MENU_WEAPONS && (keys & (4 | 2048)) != 0) {
            menuIndex = (menuIndex + size - 1) % size;
        } else if ((keys & (2 | 32768)) != 0 || id == MENU_WEAPONS && (keys & (8 | 8192)) != 0) {
            menuIndex = (menuIndex + 1) % size;
        } else if ((keys & (16 | 4096 | 32)) != 0) {
            selectMenu(id);
        } else if ((keys & 64) != 0) {
            if (id == MENU_PAUSE) {
                resumeBattle();
            } else if (id == MENU_WEAPONS) {
                popMenu(1);
                changeState(2);
                GameWorld.setFocusEntity(playerSlot);
            } else if (id == MENU_LEVELS) {
                popMenu(1);
            }
        }
    }

    private static void selectMenu(int id) {
        switch (id) {
        case MENU_MAIN:
            switch (menuIndex) {
            case 0:
            case 1:
                // Against the computer every team but the first is computer controlled (match
                // type 0); match type 2 is two players on one phone.
                gameMode = menuIndex == 0 ? 0 : 2;
                startMatch(true, 0);
                break;
            case 2:
                openMenu(MENU_LEVELS);
                break;
            case 3:
                popMenu(1);
                // The main menu is closed and opened again, so after the more-games screen it
                // returns with its first entry chosen.
                moreGames = new MoreGamesScreen();
                moreGames.showMoreGames(false);
                screenMode = SCREEN_MORE;
                openMenu(MENU_MAIN);
                break;
            case 4:
                // Cycles 0, 2, 3, 4 and back to 0; mode 1 is never chosen here.
                chosenMode = chosenMode == 0 ? 2 : (chosenMode + 1) % 5;
                break;
            default:
                SDKMIDlet.stopRunning();
                break;
            }
            break;
        case MENU_LEVELS:
            // gameMode 1 is the mission rule that checkEnd applies.
            gameMode = 1;
            startMatch(false, menuIndex);
            break;
        case MENU_WEAPONS: {
            // Read before popMenu, which sets menuIndex back to 0.
            int weapon = menuIndex;
            popMenu(1);
            changeState(2);
            GameWorld.setFocusEntity(playerSlot);
            // trySelectWeapon refuses a weapon the team has none of; 19, 23, 29 and 27 go on to state 3.
            player.trySelectWeapon((byte) weapon);
            break;
        }
        case MENU_PAUSE:
            if (menuIndex == 0) {
                resumeBattle();
            } else {
                // Closes every open menu before the result screen.
                popMenu(stackDepth + 1);
                endMatch(112, -1);
            }
            break;
        default:
            break;
        }
    }

    // ------------------------------------------------------------------------------------------
    // Match and turns
    // ------------------------------------------------------------------------------------------

    /** Starts a random battle (fresh) or the level region, in the order GameWorld needs. */
    static void startMatch(boolean fresh, int region) {
        stackDepth = -1;
        menuOpen = false;
        if (mapLoaded) {
            GameWorld.unloadScene();
        }
        firstTarget = -1;
        turnCount = 0;
        currentTeam = -1;
        player = null;
        playerSlot = -1;
        paused = false;
        levelIndex = region;
        // The rule is fixed when the match starts; changing it in the menu affects only the next
        // match.
        matchMode = chosenMode;
        for (int t = 0; t < 5; t++) {
            // Every team gets its own copy, so using weapons never changes the default table.
            System.arraycopy(defaultWeaponStock, 0, weaponStock[t], 0, 30);
        }
        GameWorld.loadScene(fresh, region, -1, -1);
        // The outline alone is in the grid; each 32-pixel column is filled before the margins
        // are set.
        for (int column = 0; column < 22; column++) {
            GameWorld.fillCollisionColumn(column);
        }
        GameWorld.buildTileCoverage(-1);
        GameWorld.initEntities(fresh, 0);
        mapLoaded = true;
        GameWorld.loaded = true;
        // The battle starts at the fade target, with no fade under way.
        fadeLevel = fadeTarget;
        screenMode = SCREEN_BATTLE;
        // Set to 0 so that changeState(2) in beginTurn never meets an unchanged state and returns
        // early.
        gameState = 0;
        beginTurn();
    }

    private static boolean hasUnit(int team) {
        for (int i = GameWorld.firstEntity; i < GameWorld.firstEntity + GameWorld.entityCount; i++) {
            Actor a = GameWorld.entities[i];
            // A unit counts when it is of type 1, enabled, on the team in attributes[3], and has
            // neither of the 0x18 flags set.
            if (a.type == 1 && !a.isDisabled() && a.attributes[3] == team && (a.flags & 0x18) == 0) {
                return true;
            }
        }
        return false;
    }

    /** Checks for the end of the match, then gives the next team with units its turn. */
    static void beginTurn() {
        if (checkEnd()) {
            return;
        }
        int team = currentTeam;
        // Tries the five teams after the current one in order, wrapping round; from currentTeam -1
        // the first team tried is 0. If none has units, the loop ends on its fifth try, which the
        // check below rejects.
        for (int n = 0; n < 5; n++) {
            team = (team + 1) % 5;
            if (unitCounts[team] > 0 && hasUnit(team)) {
                break;
            }
        }
        // nextEntityIndex loops for ever on a team with no unit to play.
        if (!hasUnit(team)) {
            endMatch(112, -1);
            return;
        }
        currentTeam = team;
        int idx = GameWorld.nextEntityIndex();
        lastUnitIndex[currentTeam] = idx;
        player = GameWorld.entities[idx];
        playerSlot = idx;
        Actor.turnUnit = player;
        shotCount = 0;
        turnEnded = false;
        shotFired = false;
        forceEnd = false;
        holdTurn = false;
        warnFlags = 0;
        busy = false;
        enemyHurt = false;
        allyHurt = false;
        selectedUnit = null;
        cutsceneActive = false;
        followPlayer = true;
        effectTicks = 0;
        bounced = false;
        fuseSeconds = 3;
        damageCountIndex = -1;
        transitionType = 0;
        GameWorld.idleLimit = 6000L;
        // The wind is -16384..16384 inclusive in 16.16, so at most a quarter either way; the HUD
        // shows it as up to 20 px.
        wind = randomBetween(-16384, 16384);
        turnCount++;
        GameWorld.triggerEvents((short) 69, null);
        // From the second turn on, a crate falls with a chance of one in three.
        if (turnCount > 1 && nextInt(3) == 0) {
            GameWorld.spawnSupplyDrop();
        }
        GameWorld.setFocusEntity(idx);
        player.attributes[28] = 40;
        if (player.attributes[12] == 0) {
            // The computer's planner starts from state 32 and goes on as state 33.
            player.setState((byte) 32);
        }
        GameWorld.startTimer();
        changeState(2);
    }

    /** Ends the match when at most one team has units, or a mission is won or lost. */
    private static boolean checkEnd() {
        int alive = 0;
        int winner = -1;
        for (int t = 0; t < 5; t++) {
            if (unitCounts[t] > 0) {
                alive++;
                winner = t;
            }
        }
        // In a mission, team 0 is the player's. Losing it gives 114; one team left, or the first
        // target no longer active, gives 113.
        if (gameMode == 1) {
            if (unitCounts[0] <= 0) {
                endMatch(114, -1);
                return true;
            }
            if (alive == 1 || firstTarget != -1 && GameWorld.entityActive[firstTarget] != 1) {
                endMatch(113, -1);
                return true;
            }
            return false;
        }
        if (alive > 1) {
            return false;
        }
        // Teams are shown numbered from 1, hence winner + 1.
        endMatch(alive == 0 ? 112 : 111, winner + 1);
        return true;
    }

    static void endMatch(int text, int team) {
        GameWorld.stopTimer();
        resultText = text;
        resultTeam = team;
        screenMode = SCREEN_RESULT;
        stackDepth = -1;
        menuOpen = false;
    }

    private static void pauseBattle() {
        savedState = gameState;
        paused = true;
        // Records whether the turn timer was running, so resume restarts only a timer that was
        // running.
        timerPaused = GameWorld.timerState != 0;
        openMenu(MENU_PAUSE);
        // In state 7, battleTick advances nothing but turnTick.
        changeState(7);
        if (timerPaused) {
            GameWorld.pauseTimer();
        }
    }

    private static void resumeBattle() {
        popMenu(1);
        paused = false;
        changeState(savedState);
        if (timerPaused) {
            GameWorld.resumeTimer();
        }
    }

    /** Copies the cursor into the target point and lets the unit use its weapon there. */
    private static void confirmTarget() {
        int weapon = player.attributes[16];
        Actor.targetPointX = GameWorld.cameraCenterX;
        Actor.targetPointY = GameWorld.cameraCenterY;
        // posX is 16.16. The side is -1 when the point is left of the unit, and 1 otherwise.
        Actor.targetSide = Actor.targetPointX < (player.posX >> 16) ? -1 : 1;
        changeState(2);
        GameWorld.setFocusEntity(playerSlot);
        if (player.mode == 17) {
            player.changeStateTo((byte) 1);
        } else if (weapon != 29) {
            Actor.inputBits |= 0x10;
        }
    }

    /** True while no projectile, falling or flying unit or armed mine is still moving; gone units do not count. */
    private static boolean atRest() {
        for (int i = 0; i < GameWorld.activeSlotEnd; i++) {
            // A priority of 5 or below marks something still moving; both 0x18 flags set mark a
            // unit that is gone.
            if (GameWorld.entityActive[i] == 1 && (GameWorld.entities[i].flags & 0x18) != 0x18 && GameWorld.entities[i].getFocusPriority() <= 5) {
                return false;
            }
        }
        return true;
    }

    static void battleTick() {
        turnTick++;
        if (gameState == 7) {
            return;
        }
        // Input is read only for a human unit on turn that is not busy, with no menu open, in
        // state 2, or in state 5 when free play is on.
        if (player != null && player.attributes[12] == 1 && !busy && !inputBlocked && stackDepth < 0
                && (gameState == 2 || gameState == 5 && GameWorld.freePlay)) {
            player.readInput();
            // Letting go of FIRE while charging releases the shot at the power reached.
            if (player.mode == 4 && GameCanvas.isFireReleased()) {
                Actor.inputBits |= 0x20;
            }
        }
        GameWorld.tick();
        GameWorld.updateState();
        // Bit 0x200 asks for the dialog to close; it is cleared here so it acts only once.
        if ((Actor.inputBits & 0x200) != 0) {
            Actor.inputBits &= ~0x200;
            closeDialog();
        }
        cursorTimer++;
        if (messageTicks > 0) {
            messageTicks--;
        }
        if (player != null && player.attributes[31] > 0) {
            player.attributes[31]--;
        }
        if (fadeLevel != fadeTarget) {
            // The fade moves 2048 per tick, so 0 to 32768 takes 16 ticks; within one step of the
            // target it snaps to it.
            fadeLevel += fadeLevel < fadeTarget ? 2048 : -2048;
            if (Math.abs(fadeLevel - fadeTarget) < 2048) {
                fadeLevel = fadeTarget;
            }
        }
        // In state 3 the camera is the cursor, and from state 9 on the camera stays where it was
        // set.
        if (!lockedView && gameState != 3 && gameState < 9) {
            autoFocus();
        }
        switch (gameState) {
        case 5:
            // A shot phase ends in updateState; a stopped timer (the unit was hurt) ends it too.
            if ((!shotFired || GameWorld.timerState == 0) && atRest()) {
                GameWorld.stopTimer();
                gameState = 9;
            }
            break;
        case 9:
            damageTick();
            break;
        case 11:
            // The pan waits until the camera arrives, then holds for panHoldTicks more ticks.
            if (GameWorld.cameraArrived && --panHoldTicks <= 0) {
                changeState(savedState);
                GameWorld.setFocusEntity(playerSlot);
            }
            break;
        case 12:
            elapsedTicks++;
            break;
        default:
            break;
        }
    }

    /**
     * The camera follows the most important moving actor: the unit on turn in flight, a
     * projectile, a falling unit, an armed mine; with none it returns to the unit on turn.
     */
    private static void autoFocus() {
        int best = -1;
        // Lower priority numbers win; starting at 200 lets any actor below 200 be chosen.
        int bestPriority = 200;
        for (int i = 0; i < GameWorld.activeSlotEnd; i++) {
            int priority;
            if (GameWorld.entityActive[i] == 1 && (GameWorld.entities[i].flags & 0x18) != 0x18
                    && (priority = GameWorld.entities[i].getFocusPriority()) < bestPriority) {
                best = i;
                bestPriority = priority;
            }
        }
        // With nothing moving, the camera returns to the unit during play only.
        if (best == -1 && gameState == 2) {
            best = playerSlot;
        }
        if (best != -1 && best != GameWorld.focusIndex) {
            GameWorld.setFocusEntity(best);
        }
    }

    /** Counts each hurt unit's collected damage off its health, then starts the next turn. */
    private static void damageTick() {
        if (damageCountIndex != -1) {
            Actor a = GameWorld.entities[damageCountIndex];
            // At most 4 points are taken per tick, so 10 damage goes as 4, 4, 2 over three ticks.
            // Health stops at 0, and the rest of the damage is dropped.
            int step = a.stats[9] < 4 ? a.stats[9] : 4;
            a.stats[9] -= step;
            a.health -= step;
            if (a.health <= 0) {
                a.health = 0;
                a.stats[9] = 0;
            }
            if (a.stats[9] <= 0) {
                a.stats[9] = 0;
                damageCountIndex = -1;
            }
            return;
        }
        // Units are counted one at a time, in entity order, and the camera moves to each.
        for (int i = GameWorld.firstEntity; i < GameWorld.firstEntity + GameWorld.entityCount; i++) {
            Actor a = GameWorld.entities[i];
            if (GameWorld.entityActive[i] == 1 && a.type == 1 && !a.isDisabled() && a.stats[9] > 0) {
                damageCountIndex = i;
                GameWorld.setFocusEntity(i);
                return;
            }
        }
        // A script dialog (a mission's last words) is read before the next turn or the result.
        if (!atRest() || stackDepth >= 0) {
            return;
        }
        GameWorld.updateTeamHealth();
        beginTurn();
    }

    /**
     * Sets the battle state: 2 play, 3 target cursor, 4 weapon menu, 5 turn over, 7 paused, 9
     * damage count, 11 scripted camera pan, 12 scripted view.
     */
    static void changeState(int state) {
        // An unchanged state returns at once, so savedState and the camera mode are not touched
        // again.
        if (state == gameState) {
            return;
        }
        if (state == 11 || state == 12) {
            // Moving from 11 to 12 or back keeps the state saved before the first of them, so the
            // return leads to play, not to another scripted view.
            if (gameState != 11 && gameState != 12) {
                savedState = gameState;
            }
        } else if (state == 3) {
            // The cursor is the centre of the parked camera, which the arrow keys move.
            GameWorld.setCameraMode(2);
        } else if (state == 5) {
            // Time ran out with the weapon menu still open.
            if (stackDepth >= 0 && menuStack[stackDepth] == MENU_WEAPONS) {
                popMenu(1);
            }
            // Without a shot, the timer is stopped here. After a shot, state 5 in battleTick stops
            // it once everything is at rest.
            if (!shotFired) {
                GameWorld.stopTimer();
            }
        }
        gameState = state;
    }

    /** The screen mode; the scripted view (state 12) answers 12 so the camera may reach the top. */
    static int getMode() {
        return gameState == 12 ? 12 : screenMode;
    }

    static boolean isLocalTurn() {
        return true;
    }

    static void setWarning(int bit) {
        warnFlags |= bit;
        playSound(2);
    }

    static void showDialog(int textId, int arg, int speaker, int style) {
        activeDialog = new Integer(textId);
        dialogDone = true;
        // A second dialog replaces the text on the open dialog menu instead of stacking another.
        if (stackDepth < 0 || menuStack[stackDepth] != MENU_DIALOG) {
            openMenu(MENU_DIALOG);
        }
    }

    private static void closeDialog() {
        if (stackDepth >= 0 && menuStack[stackDepth] == MENU_DIALOG) {
            popMenu(1);
        }
        activeDialog = null;
        flashing = false;
    }

    static void showMessage(int textId) {
        messageId = textId;
        // 40 ticks of 50 ms each: two seconds.
        messageTicks = 40;
    }

    /** Starts the fade from fadeStart to fadeTarget that script event 95 sets. */
    static void startFade() {
        fadeLevel = fadeStart;
        GameWorld.redrawBackdrop = true;
    }

    static void setDamageCountIndex(int index) {
        damageCountIndex = index;
    }

    static void onActionUsed(Actor actor, int weapon) {
        needsRedraw = true;
    }

    static void prepareAction() {
        SoundPlayer.getInstance().stop();
    }

    /** A mine's countdown keeps the shot phase open. */
    static void resetIdleTimer() {
        GameWorld.lastInput = GameCanvas.elapsedMs();
    }

    // ------------------------------------------------------------------------------------------
    // Weapons
    // ------------------------------------------------------------------------------------------

    static int speedOf(int weapon) {
        return weaponSpeeds[weapon];
    }

    /** Weapons with a fuse, set with '#' while aiming. */
    static boolean hasFuse(int weapon) {
        return weapon >= 1 && weapon <= 4 || weapon == 12;
    }

    /** Weapons charged by holding FIRE. */
    static boolean isChargeable(int weapon) {
        return weapon >= 0 && weapon <= 4 || weapon == 29;
    }

    /** Weapons that have an aim angle and crosshair. */
    static boolean hasAimAngle(int weapon) {
        switch (weapon) {
        case -1:
        case 12:
        case 16:
        case 18:
        case 19:
        case 20:
        case 21:
        case 22:
        case 23:
        case 24:
        case 25:
        case 27:
            return false;
        default:
            return true;
        }
    }

    static boolean isCancelable(int weapon) {
        return isChargeable(weapon);
    }

    static boolean isReady(int weapon) {
        return false;
    }

    static boolean isAvailable(int kind) {
        return false;
    }

    static boolean canTrySet(int stance) {
        return false;
    }

    static boolean hasAttachedSprite() {
        return Actor.attachedSprite != null;
    }

    static String weaponName(int weapon) {
        return TextRenderer.getString(weapon, language);
    }

    // ------------------------------------------------------------------------------------------
    // Sound
    // ------------------------------------------------------------------------------------------

    static void playSound(int id) {
        playSound(id, 1, 0);
    }

    static void playSound(int id, int loop) {
        playSound(id, loop, 0);
    }

    static void playSound(int id, int loop, int priority) {
        // A negative id plays nothing.
        if (id < 0) {
            return;
        }
        SoundPlayer sound = SoundPlayer.getInstance();
        // A positive priority cuts off the sound already playing.
        if (priority > 0) {
            sound.stop();
        }
        sound.setLoopCount(loop);
        // Example: id 2 plays packed entry 202.
        sound.play(SOUND_BASE + id);
    }

    static void playRandomSound(int low, int high) {
        playSound(randomBetween(low, high));
    }

    static void vibrate(int ms) {
        SoundPlayer.getInstance().vibrate(ms);
    }

    // ------------------------------------------------------------------------------------------
    // Sprite banks
    // ------------------------------------------------------------------------------------------

    static void loadBank(int id) {
        // Loading an already loaded bank keeps the one already there.
        if (animations[id] == null) {
            animations[id] = new MapRegion(id);
        }
    }

    static void releaseBank(int id) {
        if (animations[id] != null) {
            animations[id].releaseData();
            animations[id] = null;
            System.gc();
        }
    }

    // ------------------------------------------------------------------------------------------
    // Drawing
    // ------------------------------------------------------------------------------------------

    private static void drawString(String s, int x, int y, int anchor, int colour) {
        Graphics g = TextRenderer.painter.graphics;
        g.setFont(TextRenderer.font);
        // A black copy one pixel down and to the right gives the shadow.
        g.setColor(0);
        g.drawString(s, x + 1, y + 1, anchor);
        g.setColor(colour);
        g.drawString(s, x, y, anchor);
    }

    static void drawText(CompactText text, int x, int y) {
        drawString(text.toString(), x, y, Graphics.HCENTER | Graphics.BOTTOM, 0xFFFFFF);
    }

    static void drawText(CompactText text, int x, int y, int anchor, Object style) {
        // style must be an Integer colour, as the labelColour fields are.
        drawString(text.toString(), x, y, anchor, ((Integer) style).intValue());
    }

    /** Boxed text; '|' starts a new line. */
    static void drawTextBox(CompactText text, int x, int y, int width, int style) {
        String s = text.toString();
        // Only the first '|' splits the text; the second line is drawn in yellow.
        int split = s.indexOf('|');
        Font font = TextRenderer.font;
        int lines = split < 0 ? 1 : 2;
        // The panel's bottom is at y, and it grows upward by one font height per line plus 4 px.
        drawPanel(TextRenderer.painter, x - width / 2, y - font.getHeight() * lines - 4, width, font.getHeight() * lines + 4);
        if (split < 0) {
            drawString(s, x, y - 2, Graphics.HCENTER | Graphics.BOTTOM, 0xFFFFFF);
        } else {
            drawString(s.substring(0, split), x, y - 2 - font.getHeight(), Graphics.HCENTER | Graphics.BOTTOM, 0xFFFFFF);
            drawString(s.substring(split + 1), x, y - 2, Graphics.HCENTER | Graphics.BOTTOM, 0xFFFF00);
        }
    }

    /** The icon of a weapon, as the unit holds it. */
    static void drawIcon(GraphicsPainter g, int weapon, int x, int y) {
        int frame = Actor.getWeaponFrame(0, weapon);
        if (frame >= 0) {
            MapRegion.setRenderer(g);
            animations[1].drawFrame(frame, x, y, 0);
        }
    }

    static void drawIcon(int frame, int x, int y, int anchor, Object style) {
        animations[1].drawFrame(frame, x, y, 0);
    }

    /** The fuse of the weapon being aimed, above the unit. */
    static void drawFuse(GraphicsPainter g, int weapon, int x, int y) {
        if (player.attributes[31] <= 0) {
            return;
        }
        // textBuffer is shared by all text drawing, so each use clears it and draws before the
        // next use.
        textBuffer.clear();
        textBuffer.appendString(TextRenderer.getString(110, language));
        textBuffer.appendString(" ");
        textBuffer.appendInt(fuseSeconds);
        drawText(textBuffer, x, y - 12);
    }

    static void drawCursor(GraphicsPainter g, int icon) {
        // Entity positions are 16.16; the whole-pixel part minus the camera gives the screen
        // point.
        animations[4].drawFrame(icon, (targetActor.posX >> 16) - GameWorld.cameraX, (targetActor.posY >> 16) - GameWorld.cameraY, 0);
    }

    /** Between the entity layers: the hint message of the turn. */
    static void drawOverlay(GraphicsPainter g) {
        if (messageTicks > 0 && messageId >= 0) {
            drawTextLine(g, messageId, -1, viewWidth / 2, 40, 0xFFFFFF);
        }
    }

    private static void drawPanel(GraphicsPainter g, int x, int y, int w, int h) {
        g.setColor(0x203060);
        g.fillRect(x, y, w, h);
        g.setColor(0xFFFFFF);
        g.drawRect(x, y, w - 1, h - 1);
    }

    /** Draws string id, filled at its \0 with the number arg when arg is not -1. */
    private static void drawTextLine(GraphicsPainter g, int id, int arg, int x, int y, int colour) {
        textBuffer.clear();
        textBuffer.appendString(TextRenderer.getString(id, language));
        CompactText text = textBuffer;
        if (arg != -1) {
            text = textBuffer.formatString(String.valueOf(arg));
        }
        drawString(text.toString(), x, y, Graphics.HCENTER | Graphics.TOP, colour);
    }

    private static void drawHud(GraphicsPainter g) {
        int[] colours = { 0xFF8080, 0x80C0FF, 0x80FF80, 0xFFFF80, 0xFF80FF };
        // Team health bars at the bottom.
        int y = viewHeight - 6;
        // Team 4 is drawn lowest and each earlier team 7 px above it. A team with no health and no
        // units leaves no gap.
        for (int t = 4; t >= 0; t--) {
            if (teamHealth[t] <= 0 && unitCounts[t] <= 0) {
                continue;
            }
            // The width is the team's share of 80 px; 150 of 300 gives 40.
            int w = maxTeamHealth > 0 ? teamHealth[t] * 80 / maxTeamHealth : 0;
            g.setColor(0);
            g.fillRect(viewWidth / 2 - 41, y - 1, 82, 6);
            g.setColor(colours[t]);
            g.fillRect(viewWidth / 2 - 40, y, w, 4);
            y -= 7;
        }
        // The turn time, in seconds.
        if (GameWorld.timerState != 0 && !shotFired) {
            textBuffer.clear();
            // timeLeft is in ms; a value below 0 shows as 0.
            textBuffer.appendInt((int) (GameWorld.timeLeft < 0 ? 0 : GameWorld.timeLeft / 1000));
            drawString(textBuffer.toString(), 4, 2, Graphics.LEFT | Graphics.TOP, (warnFlags & 1) != 0 ? 0xFF4040 : 0xFFFFFF);
        }
        // The wind bar.
        drawTextLine(g, 109, -1, viewWidth - 30, 2, 0xFFFFFF);
        g.setColor(0);
        g.fillRect(viewWidth - 52, 16, 44, 5);
        g.setColor(0x80FFFF);
        // Full wind (16384) fills 20 px right of the centre mark; -8192 fills 10 px to its left.
        int w = wind * 20 / 16384;
        g.fillRect(w < 0 ? viewWidth - 30 + w : viewWidth - 30, 17, Math.abs(w), 3);
        // The team on turn and its current weapon.
        if (player != null && currentTeam >= 0) {
            // String 119 shows the team numbered from 1.
            drawTextLine(g, 119, currentTeam + 1, viewWidth / 2, 2, colours[currentTeam]);
            if (player.attributes[16] >= 0 && player.attributes[16] < 30) {
                textBuffer.clear();
                textBuffer.appendString(weaponName(player.attributes[16]));
                if (hasFuse(player.attributes[16])) {
                    textBuffer.appendString(" ");
                    textBuffer.appendInt(fuseSeconds);
                }
                drawString(textBuffer.toString(), viewWidth / 2, 16, Graphics.HCENTER | Graphics.TOP, 0xFFFF80);
            }
        }
        if (gameState == 3) {
            drawTextLine(g, 120, -1, viewWidth / 2, 30, 0xFFFFFF);
        }
    }

    private static void drawMenu(GraphicsPainter g, int id) {
        Font font = (Font) fontHandle;
        int line = font.getHeight() + 4;
        switch (id) {
        case MENU_MAIN:
        case MENU_LEVELS:
        case MENU_PAUSE: {
            int size = menuSize(id);
            // Entries are centred as a block; each line is the font height plus 4 px.
            int top = (viewHeight - size * line) / 2;
            drawPanel(g, 16, top - 8, viewWidth - 32, size * line + 16);
            for (int i = 0; i < size; i++) {
                int colour = i == menuIndex ? 0xFFFF00 : 0xFFFFFF;
                if (id == MENU_MAIN) {
                    // Entry 4 names the rule of random battles (strings 122 + mode); Exit follows it.
                    drawTextLine(g, i == 4 ? 122 + chosenMode : i == 5 ? 104 : 100 + i, -1, viewWidth / 2, top + i * line, colour);
                } else if (id == MENU_LEVELS) {
                    // Levels are shown numbered from 1.
                    drawTextLine(g, 116, i + 1, viewWidth / 2, top + i * line, colour);
                } else {
                    drawTextLine(g, i == 0 ? 107 : 108, -1, viewWidth / 2, top + i * line, colour);
                }
            }
            if (id == MENU_PAUSE) {
                drawTextLine(g, 106, -1, viewWidth / 2, top - 30, 0xFFFFFF);
            }
            break;
        }
        case MENU_WEAPONS: {
            // Six weapons a row, from the stock of the team on turn.
            drawPanel(g, 8, 30, viewWidth - 16, 150);
            drawTextLine(g, 105, -1, viewWidth / 2, 34, 0xFFFFFF);
            MapRegion.setRenderer(g);
            for (int w = 0; w < 30; w++) {
                // Cells are 26 by 22 px; 30 weapons fill five rows.
                int x = 14 + (w % 6) * 26;
                int y = 50 + (w / 6) * 22;
                // currentTeam must be 0..4 here; this menu opens only from a unit's turn.
                int count = weaponStock[currentTeam][w];
                if (w == menuIndex) {
                    g.setColor(0xFFFF00);
                    g.drawRect(x, y, 24, 20);
                }
                // A count of 0 leaves the cell empty; -1 (unlimited) shows the icon with no
                // number.
                if (count != 0) {
                    drawIcon(g, w, x + 12, y + 16);
                    if (count > 0) {
                        textBuffer.clear();
                        textBuffer.appendInt(count);
                        drawString(textBuffer.toString(), x + 23, y + 20, Graphics.RIGHT | Graphics.BOTTOM, 0xFFFFFF);
                    }
                }
            }
            textBuffer.clear();
            textBuffer.appendString(weaponName(menuIndex));
            drawString(textBuffer.toString(), viewWidth / 2, 162, Graphics.HCENTER | Graphics.TOP,
                    weaponStock[currentTeam][menuIndex] != 0 ? 0xFFFF80 : 0x808080);
            break;
        }
        case MENU_DIALOG: {
            drawPanel(g, 6, viewHeight - 70, viewWidth - 12, 60);
            textBuffer.clear();
            textBuffer.appendString(TextRenderer.getString(((Integer) activeDialog).intValue(), language));
            drawWrapped(textBuffer.toString(), 12, viewHeight - 66, viewWidth - 24,
                    flashing && frameCounter / 4 % 2 == 0 ? 0xFFFF00 : 0xFFFFFF);
            break;
        }
        default:
            break;
        }
    }

    private static void drawWrapped(String s, int x, int y, int width, int colour) {
        Font font = TextRenderer.font;
        int start = 0;
        while (start < s.length()) {
            int end = s.length();
            // The line shrinks back to the last space before its end, or by one character when no
            // space is left, so a word wider than the box is cut.
            while (font.substringWidth(s, start, end - start) > width) {
                int space = s.lastIndexOf(' ', end - 1);
                end = space > start ? space : end - 1;
            }
            drawString(s.substring(start, end), x, y, Graphics.LEFT | Graphics.TOP, colour);
            y += font.getHeight();
            // The space at a break is not carried onto the next line.
            start = end < s.length() && s.charAt(end) == ' ' ? end + 1 : end;
        }
    }

    /** Darkens the view while a scripted fade is below full brightness. */
    private static void drawFade(GraphicsPainter g) {
        if (screenMode != SCREEN_BATTLE || fadeLevel >= 32768) {
            return;
        }
        // Example: fadeLevel 16384 gives alpha 127; 0 or below gives 255, full black.
        int alpha = (32768 - (fadeLevel < 0 ? 0 : fadeLevel)) * 255 >> 15;
        // One row is filled once and drawn on every line of the view.
        int[] row = new int[viewWidth];
        fill(row, alpha << 24);
        for (int y = 0; y < viewHeight; y++) {
            g.drawRGB(row, viewWidth, 0, y, viewWidth, 1);
        }
    }

    // ------------------------------------------------------------------------------------------
    // Maths and helpers
    // ------------------------------------------------------------------------------------------

    /** Sine of whole degrees, 16.16. */
    static int sin(int degrees) {
        // Rounds half up: sin(30) is 32768 and sin(90) is 65536.
        return (int) Math.floor(Math.sin(Math.toRadians(degrees)) * 65536 + 0.5);
    }

    /** Cosine of whole degrees, 16.16. */
    static int cos(int degrees) {
        return (int) Math.floor(Math.cos(Math.toRadians(degrees)) * 65536 + 0.5);
    }

    /** The angle of (x, y) from +y towards +x, in degrees -180..180. */
    static int angleOf(int x, int y) {
        // Examples: (1, 0) gives 90, (0, 1) gives 0, (0, -1) gives 180 and (-1, 0) gives -90.
        return (int) Math.floor(Math.toDegrees(atan2(x, y)) + 0.5);
    }

    /** The same angle as a binary angle, 65536 to the full turn. */
    static int atan2Angle(int x, int y) {
        // 90 degrees gives 16384. A negative angle wraps, so -90 degrees gives 49152.
        return (int) (atan2(x, y) * 32768 / Math.PI) & 0xFFFF;
    }

    /** The angle of (x, y) from +y towards +x in radians, within a quarter of a degree. */
    private static double atan2(double x, double y) {
        if (x == 0 && y == 0) {
            return 0;
        }
        boolean steep = Math.abs(x) > Math.abs(y);
        double z = steep ? y / x : x / y;
        // The formula holds for |z| <= 1 only; the steep case swaps the ratio to keep z in that
        // range.
        double a = Math.PI / 4 * z + 0.273 * z * (1 - Math.abs(z));
        if (steep) {
            // The steep case measures from the x axis, so the result is the quarter turn less a.
            a = (x > 0 ? Math.PI / 2 : -Math.PI / 2) - a;
        } else if (y < 0) {
            // Below the x axis, the half turn is added or taken off, keeping the result within
            // -π..π.
            a += x < 0 ? -Math.PI : Math.PI;
        }
        return a;
    }

    /** Length of a whole-pixel vector. */
    static int magnitude(int x, int y) {
        // Doubles keep the squares from overflowing int.
        return (int) Math.sqrt((double) x * x + (double) y * y);
    }

    /** Length of a 16.16 vector, in 16.16, at least 1. */
    static int hypot(int dx, int dy) {
        int length = (int) Math.sqrt((double) dx * dx + (double) dy * dy);
        // Never 0, so callers may divide by it.
        return length < 1 ? 1 : length;
    }

    /** Returns the 16.16 length of (v[0], v[1]) and scales v to unit length (65536). */
    static int vectorLength(int[] v) {
        int length = (int) Math.sqrt((double) v[0] * v[0] + (double) v[1] * v[1]);
        if (length > 0) {
            // long keeps v << 16 from overflowing. Example: (3, 4) has length 5 and becomes
            // (39321, 52428). A zero vector stays as it is, and the method returns 0.
            v[0] = (int) (((long) v[0] << 16) / length);
            v[1] = (int) (((long) v[1] << 16) / length);
        }
        return length;
    }

    /** 0..n-1; 0 for n 0, and 0..|n|-1 for a negative n. */
    static int nextInt(int n) {
        if (n == 0) {
            return 0;
        }
        // The unsigned shift makes the value non-negative before %.
        return (random.nextInt() >>> 1) % n;
    }

    /** low..high inclusive. */
    static int randomBetween(int low, int high) {
        // Example: randomBetween(-16384, 16384) draws from 32769 values.
        return low + nextInt(high - low + 1);
    }

    static boolean rectsIntersect(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        // The far edges are exclusive, so rectangles that only touch do not intersect.
        return x1 < x2 + w2 && x2 < x1 + w1 && y1 < y2 + h2 && y2 < y1 + h1;
    }

    static boolean pointNearRect(int rx, int ry, int rw, int rh, int px, int py, int margin) {
        // Inclusive, widened by margin on every side.
        return px >= rx - margin && px <= rx + rw + margin && py >= ry - margin && py <= ry + rh + margin;
    }

    /** Caps a 16.16 ratio at max, and a negative one at 0. */
    static int clamp(int value, int max) {
        return value < 0 ? 0 : value > max ? max : value;
    }

    /** r = left, top, right, bottom of the rectangle x, y, w, h. */
    static int[] rectFromSize(int[] r, int x, int y, int w, int h) {
        return setRect(r, x, y, x + w, y + h);
    }

    /** dst = the union of the rectangles a and b. */
    static int[] unionRect(int[] dst, int[] a, int[] b) {
        return setRect(dst, Math.min(a[0], b[0]), Math.min(a[1], b[1]), Math.max(a[2], b[2]), Math.max(a[3], b[3]));
    }

    static int[] setRect(int[] r, int a, int b, int c, int d) {
        r[0] = a;
        r[1] = b;
        r[2] = c;
        r[3] = d;
        return r;
    }

    static void resetRect(int[] r) {
        // Starts empty, with left beyond right, so the first unionRect takes the other rectangle
        // whole.
        setRect(r, 1 << 30, 1 << 30, -(1 << 30), -(1 << 30));
    }

    static void fill(int[] a, int v) {
        for (int i = 0; i < a.length; i++) {
            a[i] = v;
        }
    }

    static void fill(byte[] a, byte v) {
        for (int i = 0; i < a.length; i++) {
            a[i] = v;
        }
    }

    /** Reads count little-endian shorts into dst from off, allocating dst when it is null. */
    static short[] readShorts(InputStream in, int count, short[] dst, int off) throws IOException {
        if (dst == null) {
            dst = new short[off + count];
        }
        for (int i = 0; i < count; i++) {
            // Java evaluates left to right, so the low byte is read first. Past the stream's end,
            // read() gives -1, so a missing byte comes in as 0xFF.
            dst[off + i] = (short) ((in.read() & 0xFF) | (in.read() & 0xFF) << 8);
        }
        return dst;
    }
}
