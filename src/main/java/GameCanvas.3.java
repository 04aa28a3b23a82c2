/*
 * Runs a full-screen game canvas built on the Nokia UI FullCanvas. The run loop repaints, pads
 * game frames and times play. setMode switches between numbered screens, with sound, memory and
 * setup side effects, and per-screen handlers read keys, redraw menus and write settings into
 * DATA_record. The camera code picks a target from the followed actor, moves leftX/topY toward it
 * by a limited half-distance step per call, clamps the view to the map and zone bounds, and
 * publishes the result in viewRect. Camera zones can swap border tiles for tile 20, keeping the
 * old values in savedTiles so that clearTrigger can put them back.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

final class GameCanvas extends FullCanvas implements Listener, Runnable
{

    private static Sprite font;
    public static Sprite SPRITES[];
    private static Graphics g;
    /**
     * Number of the active mode. The run loop ends when it becomes 11, and most handlers branch on
     * it.
     */
    public static int screen;
    /**
     * Mode that was active before the last setMode call. It decides whether a request for mode 8
     * is redirected to 17 or 21.
     */
    private static int lastState;
    /**
     * Reset to 0 on every setMode call, so it counts from the most recent mode change.
     */
    public static int stateTicks;
    private static long currentTime;
    public static long gameTime;
    public static boolean paused;
    /**
     * Top-left corner of the visible 128 by 108 pixel view, in map pixels. updateCamera writes it,
     * and it is copied into viewRect.
     */
    public static int leftX;
    public static int topY;
    /**
     * Position the camera is moving toward. Where updateCamera does not rewrite an axis, it keeps
     * its previous value.
     */
    public static int targetX;
    public static int targetY;
    /**
     * Step applied to leftX/topY on the latest camera update, as computed by clampHalfStep.
     */
    private static int speedCounterX;
    private static int speedCounterY;
    /**
     * Extra camera bounds that apply only when positive and only while not sliding. A camera reset
     * sets them back to 0, which turns them off.
     */
    public static int minCameraX;
    public static int maxCameraX;
    public static int minCameraY;
    public static int maxCameraY;
    /**
     * Horizontal step limit. It grows by 1 per update while the target's action keeps changing, up
     * to 18, and falls back to 9 when the action stays the same.
     */
    private static int maxStepX;
    private static int lastTargetAction;
    private static boolean cameraLocked;
    /**
     * Left, top, right and bottom of the current view. updateCamera always rewrites all four at
     * its end.
     */
    public static int viewRect[];
    public static int resetMask;
    public static int followMask;
    public static Actor cameraTarget;
    public static Actor cameraZone;
    /**
     * Stack of (old tile value, tile index) pairs pushed by drawModalStrip and popped by
     * restoreTiles. savedTilesIndex points at the last stored int, and 0 means empty.
     */
    private static int savedTiles[];
    private static int savedTilesIndex;
    private static boolean confirmShown;
    /**
     * The menu handlers repaint only while this is set, and clear it after drawing.
     */
    private static boolean redraw;
    private static Sprite overlaySprite;
    private static boolean mSound;
    public static int currentLevel;
    private static int localScore[];
    public static boolean isGameScreen;
    static int timeInMilliseconds;
    public static int levelCount;
    private static int savedScore;
    private static byte savedFlags;
    public static int stats[];
    private static int objectiveNames[];
    private static int objectiveTypes[][];
    private static int objectiveValues[][];
    public static boolean timerActive;
    public static long timerStart;
    public static long timerEnd;
    private static boolean overlayVisible;
    public static int difficulty;
    private static int menuMode;
    public static int menuIndex;
    private static int menuItems[][];
    private static int confirmAction;
    private static int savedMenuIndex;
    private static int savedMenuScroll;
    public static int hudX;
    public static int hudY;
    private static byte checkpointTileX;
    private static byte checkpointTileY;
    public static int playerScore;
    private static int checkpointIndex;
    public static int comboTimer;
    public static int comboCount;
    public static Actor player;
    private static int mapWidthTiles;
    private static int mapWidth;
    private static int mapHeight;
    private static byte tileMap[];
    private static String stringTable[][];
    private static int menuScroll;
    /**
     * Byte buffer of persistent settings. This class reads or writes offsets 6, 8, 10, 14, 15, 19
     * to 21 and 55 onward, and then calls saveRecord.
     */
    static byte DATA_record[];
    private static int progressFlags;
    private static int yOffsetForProgressBar;
    private static int progressHeight;
    private static int progressImageHeight;
    private static Image progressImage;
    private static Graphics progressGraphics;
    private static boolean progressVisible;
    private static boolean musicEnabled;
    /**
     * isBusy chooses one of its first two entries at random.
     */
    private static byte randomSounds[];
    private static int currentSound;
    public static int worldProgress;
    private static int currentWorld;
    private static int worldFrom;
    private static MIDlet parentMIDlet;

    /**
     * Returns false and plays nothing while a sound is playing and currentSound is 1 or 2.
     * Otherwise it plays the chosen entry and returns true.
     */
    public static boolean isBusy()
    {
        // The random pick happens before the check, so it is thrown away whenever the method
        // returns false.
        byte sound = randomSounds[getRand(2)];
        if(isPlayingSound() && (currentSound == 1 || currentSound == 2))
        {
            return false;
        } else
        {
            int state = screen;
            playSound(sound);
            return true;
        }
    }

    /**
     * Changes the mode in two stages. The first if-chain runs side effects for the old-to-new
     * transition and may rewrite newMode. The independent blocks that follow prepare the chosen
     * mode. Last, lastState, screen, stateTicks and redraw are updated and advance() is called.
     */
    public static void setMode(int newMode)
    {
        // Modes 9 and 32 block the calling thread for one second before sound is stopped, and any
        // interruption is ignored.
        if(newMode == 9 || newMode == 32)
        {
            try
            {
                Thread.sleep(1000L);
            }
            catch(Exception exception) { }
            stopSound();
        } else
        if(newMode == 12 || newMode == 13)
        {
            stopSound();
            playSound(4);
            menuIndex = 0;
        } else
        if(newMode == 15)
            overlayVisible = false;
        else
        if((newMode == 8 || newMode == 21) && screen == 9)
        {
            timerActive = false;
            timerEnd = -1L;
            if(currentLevel < 6)
                comboTimer = 0;
            comboCount = 0;
        } else
        if(newMode == 8 && lastState == 17)
            newMode = 17;
        else
        if(newMode == 8 && (lastState == 21 || (lastState == 39 || lastState == 38 || lastState == 5 || lastState == 33) && (currentWorld != worldFrom || worldProgress == 0)))
            newMode = 21;
        // These modes get a fresh 128 by 100 pixel offscreen image, since progressImageHeight is
        // 90 + 10. The bar offset starts at the image's full height.
        if(newMode == 6 || newMode == 20 || newMode == 24 || newMode == 25 || newMode == 9)
        {
            progressHeight = 90;
            progressImageHeight = 10 + progressHeight;
            progressImage = Image.createImage(128, progressImageHeight);
            progressGraphics = progressImage.getGraphics();
            progressVisible = true;
            yOffsetForProgressBar = progressImageHeight;
        }
        // Replaces the five-character placeholder "X.X.X" in string 26 with a space and the
        // MIDlet-Version property. For example, "v X.X.X" with version 1.2 becomes "v  1.2". The
        // result is stored back, so later calls no longer find the placeholder.
        if(newMode == 6)
        {
            String s = getString(0, 26);
            String s1 = GloftTDKM.instance.getAppProperty("MIDlet-Version");
            int i = s.indexOf("X.X.X");
            if(i != -1)
                stringTable[0][26] = new StringBuffer().append(s.substring(0, i)).append(" ").append(s1).append(s.substring(i + 5)).toString();
        }
        // Entering the main menu reads difficulty from byte 8 and picks menuMode 0 or 3 from byte
        // 6. Then it resets the cursor and scroll position.
        if(newMode == 2)
        {
            difficulty = DATA_record[8];
            if(DATA_record[6] == 0)
                menuMode = 0;
            else
                menuMode = 3;
            menuIndex = 0;
            menuScroll = 0;
            switch(screen)
            {
            case 2: // '\002'
            case 3: // '\003'
            case 5: // '\005'
            case 6: // '\006'
            case 18: // '\022'
            case 19: // '\023'
            case 20: // '\024'
            case 25: // '\031'
            case 30: // '\036'
            case 37: // '%'
            case 38: // '&'
            case 39: // '\'\''
            case 301:
            case 302:
                break;

            default:
                stopSound();
                if(musicEnabled)
                    playSound(0);
                break;
            }
        }
        // From screens 8, 21 or 17, the cursor starts at 1 when the URL-SUPPORT property exists
        // and is not "0", and at 0 otherwise.
        if(newMode == 14)
        {
            if(screen == 8 || screen == 21 || screen == 17)
            {
                menuIndex = 1;
                String s2;
                if((s2 = parentMIDlet.getAppProperty("URL-SUPPORT")) == null || s2.equals("0"))
                    menuIndex = 0;
                menuScroll = 0;
            }
            stopSound();
            if(newMode == 14 && (screen == 8 || screen == 21 || screen == 17))
                playSound(10);
        }
        // Drops the overlay sprite reference before asking for garbage collection, so that its
        // memory can be reclaimed.
        if(newMode == 7)
        {
            if(overlaySprite != null)
                overlaySprite = null;
            System.gc();
        }
        if(newMode == 18 && overlaySprite != null)
            overlaySprite = null;
        if(newMode == 9)
        {
            clearLevelData();
            if(overlaySprite != null)
                overlaySprite = null;
        }
        // Only modes 21, 13, 12, 17 and 16 count as game screens.
        isGameScreen = false;
        if(newMode == 21 || newMode == 13 || newMode == 12 || newMode == 17 || newMode == 16)
            isGameScreen = true;
        stateTicks = 0;
        // lastState must be saved before screen is overwritten, because the redirects above read
        // it on the next call.
        lastState = screen;
        screen = newMode;
        advance();
        redraw = true;
    }

    /**
     * Loops until screen becomes 11, then destroys the application. Each pass repaints
     * synchronously through serviceRepaints, so a whole frame is drawn before timing starts.
     */
    public final void run()
    {
        while(screen != 11)
        {
            currentTime = System.currentTimeMillis();
            repaint();
            serviceRepaints();
            if(screen == 8)
            {
                // Frame limiter: each game frame lasts at least 83 ms.
                gameTime = System.currentTimeMillis() - currentTime;
                // A frame measured at 0 ms or at 83 ms or more is not padded. Otherwise the loop
                // sleeps the remainder and measures again. For example, a 50 ms frame sleeps 33
                // ms.
                while(gameTime > 0L && gameTime < 83L)
                {
                    try
                    {
                        long l = 83L - gameTime;
                        if((screen == 9 || screen == 1) && l > 10L)
                            l = 10L;
                        if(l > 83L)
                            l = 83L;
                        Thread.sleep(l);
                    }
                    catch(Exception exception) { }
                    gameTime = System.currentTimeMillis() - currentTime;
                }
            }
            // Adds this frame's elapsed milliseconds to stats[2], but only during mode 8 and while
            // not sliding.
            if(screen == 8 && !isSliding() && System.currentTimeMillis() > currentTime)
            {
                stats[2] += System.currentTimeMillis() - currentTime;
            }
        }

        GloftTDKM.instance.destroyApp(true);
    }

    public static void onHide()
    {
    }

    /**
     * Only stops sound. Camera state is left as it is.
     */
    public static void resetView()
    {
        stopSound();
    }

    private static void setClipRect(int x, int y, int width, int height)
    {
        g.setClip(x, y, width, height);
    }

    /**
     * Zeros the position, the target and the step limit, then runs updateCamera with the reset bit
     * so the view jumps straight to the new target instead of moving toward it.
     */
    private static void resetCamera()
    {
        topY = 0;
        leftX = 0;
        targetY = 0;
        targetX = 0;
        speedCounterY = 0;
        speedCounterX = 0;
        cameraLocked = false;
        maxStepX = 0;
        updateCamera(resetMask);
    }

    /**
     * Computes targetX/targetY from cameraTarget, cameraZone and Actor.secondTarget. It then
     * either snaps to the target (reset bit set in m) or moves toward it, and finally clamps the
     * view to the map and the optional min/max bounds. cameraTarget must not be null unless the
     * reset bit supplies the player.
     */
    public static void updateCamera(int m)
    {
        // The reset bit makes the player the target again and drops any second target and zone.
        if((m & resetMask) != 0)
        {
            player.reset();
            cameraTarget = player;
            Actor.secondTarget = null;
            cameraZone = null;
        }
        // While locked, the position is not moved toward the target, but the map and bounds clamps
        // below still run.
        if(!cameraLocked)
        {
            boolean wideView;
            // For this category and type, only targetX is set, placing the actor in the middle of
            // the 128-pixel width. targetY keeps its previous value.
            if(cameraTarget.category == 4 && cameraTarget.type == 6)
            {
                targetX = cameraTarget.posX - 64;
                wideView = true;
            } else
            {
                boolean lockedX = false;
                boolean lockedY = false;
                // wideView is true when the player is one of these types. It centres the view and
                // lets the camera keep moving horizontally while the target is still.
                wideView = cameraTarget == player && (cameraTarget.type == 97 || cameraTarget.type == 94 || cameraTarget.type == 96 || cameraTarget.type == 50 || cameraTarget.type == 51 || cameraTarget.type == 78 || cameraTarget.type == 102 || cameraTarget.type == 105 || cameraTarget.type == 106 || cameraTarget.type == 126 || cameraTarget.type == 125 || cameraTarget.type == 65 || cameraTarget.type == 66 || cameraTarget.type == 67 || cameraTarget.type == 81 || cameraTarget.type == 61 || cameraTarget.type == 64 || (cameraTarget.type == 42 || cameraTarget.type == 43 || cameraTarget.type == 45) && cameraTarget.angle != null && cameraTarget.angle.category == 17);
                if(cameraZone != null && cameraZone.cameraRect != null)
                {
                    // Zone state 0 pins the target at a fixed offset on both axes, equal to the
                    // zone rectangle's corner minus the zone position. For example, cameraRect[2]
                    // = 140 and posX = 100 give targetX = target.posX - 40.
                    switch(cameraZone.state)
                    {
                    case 0: // '\0'
                        targetX = cameraTarget.posX - (cameraZone.cameraRect[2] - cameraZone.posX);
                        targetY = cameraTarget.posY - (cameraZone.cameraRect[3] - cameraZone.posY);
                        wideView = true;
                        lockedY = true;
                        lockedX = true;
                        break;

                    // In state 2, each axis is handled separately. An offset of exactly 1 locks
                    // the axis at its current target, an offset above 1 applies it, and 0 or less
                    // leaves the axis free.
                    case 2: // '\002'
                        int k = cameraZone.cameraRect[2] - cameraZone.posX;
                        int j1 = cameraZone.cameraRect[3] - cameraZone.posY;
                        if(k == 1)
                        {
                            lockedX = true;
                        } else
                        if(k > 1)
                        {
                            targetX = cameraTarget.posX - k;
                            lockedX = true;
                        }
                        if(j1 == 1)
                        {
                            lockedY = true;
                        } else
                        if(j1 > 1)
                        {
                            targetY = cameraTarget.posY - j1;
                            lockedY = true;
                        }
                        break;
                    }
                }
                if(!lockedX)
                {
                    int x;
                    if(Actor.secondTarget != null && (Math.abs(Actor.secondTarget.posX - cameraTarget.posX) < 64 || Actor.secondTarget == null && Math.abs(Actor.secondTarget.posX - cameraTarget.posX) < 128))
                    {
                        // A nearby second target centres the view on the midpoint of the two
                        // actors.
                        x = (Actor.secondTarget.posX + cameraTarget.posX) / 2 - 64;
                    } else
                    {
                        // Centred for the listed player types. Otherwise the actor sits 32 pixels
                        // from the left edge, or 96 pixels when flipped, leaving more room on the
                        // side it faces. For example, posX 500 not flipped gives targetX 468.
                        x = cameraTarget == player && (cameraTarget.type == 50 || cameraTarget.type == 51 || cameraTarget.type == 78 || cameraTarget.type == 126 || cameraTarget.type == 125 || cameraTarget.type == 102 || cameraTarget.type == 105 || cameraTarget.type == 106 || cameraTarget.type == 65 || cameraTarget.type == 66 || cameraTarget.type == 67 || cameraTarget.type == 35 || cameraTarget.type == 81 || cameraTarget.type == 94 || cameraTarget.type == 61 || (cameraTarget.type == 42 || cameraTarget.type == 43 || cameraTarget.type == 45) && cameraTarget.angle != null && cameraTarget.angle.category == 17) ? cameraTarget.posX - 64 : cameraTarget.flipped ? cameraTarget.posX - 96 : cameraTarget.posX - 32;
                    }
                    targetX = x;
                }
                if(!lockedY)
                {
                    // Per-type vertical offsets. Types not listed keep the previous targetY,
                    // subject to the box check below.
                    if(Actor.cameraHigh || (m & resetMask) != 0)
                        targetY = cameraTarget.posY - 82;
                    else
                    if(cameraTarget.type == 209 || cameraTarget.type == 208)
                        targetY = cameraTarget.posY + 54;
                    else
                    if(cameraTarget.type == 32 || cameraTarget.type == 33)
                        targetY = cameraTarget.posY - 54;
                    else
                    if(cameraTarget.type == 56 || cameraTarget.type == 102 || cameraTarget.type == 105 || cameraTarget.type == 106 || cameraTarget.type == 48 || cameraTarget.type == 49 || cameraTarget.type == 50 || cameraTarget.type == 51 || cameraTarget.type == 52 || cameraTarget.type == 78 || cameraTarget.type == 79 || cameraTarget.type == 94 || cameraTarget.type == 61 || cameraTarget.type == 42 && cameraTarget.angle != null && cameraTarget.angle.category == 17)
                        targetY = cameraTarget.posY - 54;
                    else
                    if(cameraTarget.type == 55)
                        targetY = cameraTarget.posY - 72;
                    // Keeps the collision box at least 20 pixels inside the top and bottom of the
                    // 108-pixel view. For example, a box top of 30 with targetY 20 fails 30 < 40,
                    // so targetY becomes 10.
                    if(cameraTarget.collisionBox[1] < targetY + 20)
                        targetY = cameraTarget.collisionBox[1] - 20;
                    else
                    if(cameraTarget.collisionBox[3] > (targetY + 108) - 20)
                        targetY = (cameraTarget.collisionBox[3] + 20) - 108;
                }
                // Zone state 1 keeps the whole 128 by 108 view inside the zone's limits. The left
                // and top limits win when both sides conflict.
                if(cameraZone != null && cameraZone.cameraLimits != null && cameraZone.state == 1)
                {
                    int l3 = cameraZone.cameraLimits[0];
                    int i4 = cameraZone.cameraLimits[1];
                    int j4 = cameraZone.cameraLimits[2];
                    int k4 = cameraZone.cameraLimits[3];
                    if(targetX < l3)
                        targetX = l3;
                    else
                    if(targetX + 128 > j4)
                        targetX = j4 - 128;
                    if(targetY < i4)
                        targetY = i4;
                    else
                    if(targetY + 108 > k4)
                        targetY = k4 - 108;
                }
                // A changing action raises the step limit by one per call toward 18. An unchanged
                // action sets it back to 9, so horizontal tracking speeds up while the target
                // keeps changing action.
                if(lastTargetAction != cameraTarget.action)
                {
                    if(maxStepX < 18)
                        maxStepX++;
                } else
                {
                    maxStepX = 9;
                }
                lastTargetAction = cameraTarget.action;
            }
            // On reset, the view jumps exactly to the target and all min/max bounds are cleared.
            if((m & resetMask) != 0)
            {
                leftX = targetX;
                topY = targetY;
                speedCounterX = 0;
                speedCounterY = 0;
                maxCameraY = 0;
                maxCameraX = 0;
                minCameraY = 0;
                minCameraX = 0;
            } else
            {
                // When the target has no speed and the follow bit is off, horizontal movement
                // stops unless there is a second target or a wide view.
                if(cameraTarget.speed == 0 && (m & followMask) == 0)
                {
                    if(Actor.secondTarget == null && !wideView)
                        speedCounterX = 0;
                    else
                        speedCounterX = clampHalfStep(targetX - leftX, maxStepX);
                } else
                {
                    speedCounterX = clampHalfStep(targetX - leftX, maxStepX);
                }
                // Vertical movement always continues toward the target, limited to 18 pixels per
                // call. For example, a gap of 50 with maxStepX 9 moves X by only 9.
                speedCounterY = clampHalfStep(targetY - topY, 18);
                leftX += speedCounterX;
                topY += speedCounterY;
            }
        }
        // Keeps the view inside the map, using mapWidth and mapHeight in pixels.
        if(leftX < 0)
            leftX = 0;
        else
        if(leftX > mapWidth - 128)
            leftX = mapWidth - 128;
        if(topY < 0)
            topY = 0;
        else
        if(topY > mapHeight - 108)
            topY = mapHeight - 108;
        // The optional camera bounds are checked only when positive, and not at all while sliding.
        if(!isSliding())
        {
            if(minCameraX > 0 && leftX < minCameraX)
                leftX = minCameraX;
            else
            if(maxCameraX > 0 && leftX > maxCameraX - 128)
                leftX = maxCameraX - 128;
            if(minCameraY > 0 && topY < minCameraY)
                topY = minCameraY;
            else
            if(maxCameraY > 0 && topY > maxCameraY - 108)
                topY = maxCameraY - 108;
        }
        viewRect[0] = leftX;
        viewRect[1] = topY;
        viewRect[2] = leftX + 128;
        viewRect[3] = topY + 108;
    }

    // Half of the distance, limited to [-limit, limit].
    private static int clampHalfStep(int distance, int limit)
    {
        int step;
        // Integer division truncates toward zero. A gap of -7 gives a step of -3, and a gap of 1
        // gives 0, so the camera can stop one pixel short of its target.
        if((step = distance / 2) > limit)
            step = limit;
        else
        if(step < -limit)
            step = -limit;
        return step;
    }

    /**
     * Makes pSprite the active camera zone. In state 1 it divides the pixel limits by 10 to get
     * tile coordinates and walls the area with tile 20. For example, limits 100, 50, 400, 150 give
     * columns 10 and 40 and rows 5 and 15.
     */
    public static void drawFrame(Actor pSprite)
    {
        cameraZone = pSprite;
        if(pSprite.state == 1)
        {
            int i = cameraZone.cameraLimits[0] / 10;
            int j = cameraZone.cameraLimits[1] / 10;
            int k = cameraZone.cameraLimits[2] / 10;
            int l = cameraZone.cameraLimits[3] / 10;
            // Vertical walls are two tiles thick, at columns i-1 and i and at columns k and k+1,
            // over rows j to l-1. They are skipped when either horizontal limit is 0.
            if(i != 0 && k != 0)
            {
                for(int i1 = j; i1 < l; i1++)
                {
                    drawModalStrip(i, i1);
                    drawModalStrip(i - 1, i1);
                    drawModalStrip(k, i1);
                    drawModalStrip(k + 1, i1);
                }
            }
            // Horizontal walls are two tiles thick, at rows j-1 and j and at rows l and l+1, over
            // columns i to k-1. They are skipped when either vertical limit is 0.
            if(j != 0 && l != 0)
            {
                for(int j1 = i; j1 < k; j1++)
                {
                    drawModalStrip(j1, j);
                    drawModalStrip(j1, j - 1);
                    drawModalStrip(j1, l);
                    drawModalStrip(j1, l + 1);
                }
            }
        }
    }

    /**
     * Restores the walled tiles when the zone was in state 1, then forgets the zone. cameraZone
     * must be set when this is called.
     */
    public static void clearTrigger()
    {
        if(cameraZone.state == 1)
            restoreTiles();
        cameraZone = null;
    }

    // Turns the tile into tile 20, remembering its old value for restoreTiles().
    private static void drawModalStrip(int i, int j)
    {
        int k;
        // A tile index at or beyond the end of the map is ignored and saves nothing.
        if((k = i + j * mapWidthTiles) >= tileMap.length)
        {
            return;
        }
        // The index is incremented before each store, so slot 0 stays unused. Starting from 0, the
        // first pair goes to slots 1 and 2.
        savedTiles[++savedTilesIndex] = tileMap[k];
        savedTiles[++savedTilesIndex] = k;
        tileMap[k] = 20;
    }

    /**
     * Pops pairs in reverse order: first the tile index, then the old value. A tile that was
     * walled twice therefore ends with the value it had before the first wall.
     */
    private static void restoreTiles()
    {
        while(savedTilesIndex > 0)
        {
            int i = savedTiles[savedTilesIndex--];
            tileMap[i] = (byte)savedTiles[savedTilesIndex--];
        }
    }

    /**
     * Paints only the soft-key frames from SPRITES[20]: a top frame when string2 is given and a
     * bottom frame when string1 is given. The strings themselves are not drawn here. Matching
     * string 19 selects alternate frames for both.
     */
    public static void drawBanner(String string1, String string2)
    {
        g.setClip(0, 0, 128, 128);
        g.setColor(0xffffff);
        if(string2 != null && string2 != "")
        {
            string2.length();
            if(string2 != null && string2.equals(getString(0, 19)) || string1 != null && string1.equals(getString(0, 19)))
            {
                SPRITES[20].paintFrame(g, 14, 3, 112, 4);
            } else
            {
                if((menuMode == 0 || menuMode == 3) && screen == 2)
                {
                    boolean confirm = confirmShown;
                }
                SPRITES[20].paintFrame(g, 15, 2, 113, 4);
            }
        }
        if(string1 != null && string1 != "")
        {
            if(string2 != null && string2.equals(getString(0, 19)) || string1 != null && string1.equals(getString(0, 19)))
            {
                SPRITES[20].paintFrame(g, 14, 115, 112, 8);
                return;
            }
            string1.length();
            // Main-menu modes 0 and 3 get bottom frame 22, except on the listed screens or while a
            // confirmation is shown. Otherwise frame 16 is used, except on screens 24 and 25,
            // which get no bottom frame.
            if((menuMode == 0 || menuMode == 3) && screen != 14 && screen != 38 && screen != 5 && screen != 33 && screen != 34 && screen != 25 && screen != 39 && screen != 40 && !confirmShown)
            {
                SPRITES[20].paintFrame(g, 22, 126, 113, 8);
                return;
            }
            if(screen != 24 && screen != 25)
            {
                SPRITES[20].paintFrame(g, 16, 126, 113, 8);
            }
        }
    }

    /**
     * Handles a yes/no confirmation chosen by confirmAction. menuIndex 0 is "yes". Either answer,
     * or a cancel, clears confirmShown and sets confirmAction back to -1.
     */
    private static void handleMainInput()
    {
        // Either of these key masks forces a repaint of the dialog.
        if(isKeyPressed(16388) || isKeyPressed(33024))
            redraw = true;
        if(redraw)
        {
            fillBackground(1);
            prepareMenu(menuItems[5].length);
            drawCommandTabWithLabel(5, 64, 63);
            g.setClip(0, 0, 128, 128);
            String s = "";
            // The prompt text depends on the pending action: 7, 11, 0 or 62. Any other value shows
            // an empty string.
            if(confirmAction == 7)
                s = getString(0, 13);
            else
            if(confirmAction == 11)
                s = getString(0, 25);
            else
            if(confirmAction == 0)
                s = getString(0, 68);
            else
            if(confirmAction == 62)
                s = getString(0, 56);
            font.setPalette(7);
            font.drawText(g, s, 64, 32, 3);
            redraw = false;
        }
        if(isKeyPressed(0x50020))
        {
            redraw = true;
            if(menuIndex == 0)
            {
                advance();
                if(confirmAction == 7)
                {
                    confirmShown = false;
                    menuIndex = 0;
                    // Setting screen to 11 directly, without setMode, makes the run loop end after
                    // this frame. The record is saved first.
                    screen = 11;
                    saveRecord(true);
                } else
                if(confirmAction != 10)
                {
                    if(confirmAction == 11)
                    {
                        confirmShown = false;
                        menuIndex = 0;
                        quitToMenu(false);
                    } else
                    if(confirmAction == 0)
                    {
                        confirmShown = false;
                        menuIndex = 0;
                        playSound(10);
                        setMode(35);
                        stateTicks = 0;
                    } else
                    if(confirmAction == 62)
                    {
                        // Action 62 clears all saved progress: level, difficulty, the three local
                        // scores, flags, saved score and byte 6. It then saves and shows mode 302.
                        if((progressFlags & 0x200) != 0)
                            progressFlags = 0x200;
                        else
                            progressFlags = 0;
                        currentLevel = 0;
                        difficulty = 1;
                        writeByte(DATA_record, 8, difficulty);
                        localScore[0] = 0;
                        localScore[1] = 0;
                        localScore[2] = 0;
                        writeByte(DATA_record, 19, localScore[0]);
                        writeByte(DATA_record, 20, localScore[1]);
                        writeByte(DATA_record, 21, localScore[2]);
                        progressFlags = 0;
                        setInt(DATA_record, 15, progressFlags);
                        savedScore = 0;
                        setInt(DATA_record, 10, savedScore);
                        savedFlags = 0;
                        writeByte(DATA_record, 14, savedFlags);
                        writeByte(DATA_record, 6, 0);
                        saveRecord(true);
                        // Clears 18 two-byte values, arranged as 3 blocks of 12 bytes starting at
                        // offset 55. For example, i = 1, j = 2 is at 55 + 24 + 2 = 81.
                        for(int i = 0; i < 6; i++)
                        {
                            for(int j = 0; j < 3; j++)
                            {
                                setShort(DATA_record, 55 + j * 12 + (i << 1), (short)0);
                            }
                        }
                        saveRecord(true);
                        // Puts the checkpoint back at tile 60, 44 with index 0.
                        checkpointTileX = 60;
                        checkpointTileY = 44;
                        checkpointIndex = 0;
                        redraw = true;
                        confirmShown = false;
                        menuIndex = 0;
                        advance();
                        playSound(10);
                        setMode(302);
                    }
                }
            } else
            {
                // "No" returns to the menu. On screen 14 it restores the saved cursor and scroll
                // position instead of resetting to 0.
                playSound(11);
                confirmShown = false;
                if(screen != 14)
                    menuIndex = 0;
                else
                {
                    menuIndex = savedMenuIndex;
                    menuScroll = savedMenuScroll;
                }
                advance();
            }
            confirmAction = -1;
        }
        // Cancel behaves like "no", and also clears confirmAction.
        if(isKeyPressed(0x20000))
        {
            playSound(11);
            redraw = true;
            confirmAction = -1;
            confirmShown = false;
            if(screen != 14)
                menuIndex = 0;
            else
            {
                menuIndex = savedMenuIndex;
                menuScroll = savedMenuScroll;
            }
            advance();
        }
    }

    /**
     * Loads overlaySprite from pack "/4" only if it is not already loaded. openPack must come
     * before loadSprite and closePack after finishLoading. Any exception is swallowed and leaves
     * the sprite as it was.
     */
    private static void loadOverlayFont()
    {
        try
        {
            if(overlaySprite == null)
            {
                openPack("/4");
                overlaySprite = loadSprite(0);
                overlaySprite.prepare(0, -1, -1);
                overlaySprite.finishLoading();
                closePack();
            }
            return;
        }
        catch(Exception exception)
        {
            exception.toString();
            return;
        }
    }

    /**
     * Shows a single message screen (301, 302, 30 or a default). The soft keys lead back to the
     * main menu or, on screen 30, start a new game.
     */
    private static void handleTitleInput()
    {
        fillBackground(-1);
        g.setClip(0, 0, 128, 128);
        int i = 56;
        // The message string is 69 for screen 301, 70 for 302 and 56 otherwise.
        if(screen == 301)
            i = 69;
        else
        if(screen == 302)
            i = 70;
        font.setPalette(7);
        font.drawText(g, getString(0, i), 64, 64, 3);
        if(screen == 30)
            drawBanner(getString(0, 15), getString(0, 14));
        else
        if(screen == 302)
            drawBanner(null, getString(0, 14));
        else
            drawBanner(getString(0, 17), null);
        if(isKeyPressed(0x20000))
        {
            // setMode(2) sets menuMode from DATA_record[6], so the menuMode written afterward here
            // is the one that takes effect.
            if(screen == 301)
            {
                setMode(2);
                menuMode = 8;
                advance();
                playSound(11);
                return;
            }
            // On screen 302, this key does nothing.
            if(screen != 302)
            {
                setMode(2);
                menuIndex = 0;
                menuMode = 9;
                playSound(11);
                return;
            }
        } else
        {
            if(isKeyPressed(0x40000) && screen == 302)
            {
                setMode(2);
                menuMode = 8;
                advance();
                playSound(10);
                return;
            }
            // Unlike action 62, this reset keeps the difficulty and the per-level values at offset
            // 55. It then enters mode 9, which waits a second and clears level data.
            if(isKeyPressed(0x40000) && screen == 30)
            {
                setMode(2);
                if((progressFlags & 0x200) != 0)
                    progressFlags = 0x200;
                else
                    progressFlags = 0;
                currentLevel = 0;
                localScore[0] = 0;
                localScore[1] = 0;
                localScore[2] = 0;
                writeByte(DATA_record, 19, 0);
                writeByte(DATA_record, 20, 0);
                writeByte(DATA_record, 21, 0);
                progressFlags = 0;
                setInt(DATA_record, 15, progressFlags);
                savedScore = 0;
                setInt(DATA_record, 10, savedScore);
                savedFlags = 0;
                writeByte(DATA_record, 14, savedFlags);
                saveRecord(true);
                checkpointTileX = 60;
                checkpointTileY = 44;
                checkpointIndex = 0;
                playSound(10);
                setMode(9);
                // These assignments come after setMode(9) so that they are not overwritten by its
                // setup.
                menuIndex = 1;
                menuMode = 1;
                difficulty = DATA_record[8];
            }
        }
    }

    /**
     * Draws three objective rows for level i, each 30 pixels tall: the name line, the value line,
     * then a separator. For example, for k = 0 the name is at y 18, the value at 34 and the line
     * at 44.
     */
    private static void drawStatsPage(int i)
    {
        font.setPalette(7);
        font.alignXY(g, getString(0, 102), 64, 3, 17);
        int j = 0;
        g.setColor(0xffffff);
        drawLine(g, 0, 14, 128, 14);
        for(int k = 0; k < 3; k++)
        {
            font.setPalette(6);
            font.alignXY(g, getString(0, objectiveNames[k]), 25, 18 + j * 10, 6);
            // The icon frame is k + 23 when the objective is done and k + 26 when it is not.
            if(isObjectiveDone(i, k))
            {
                SPRITES[20].paintFrame(g, k + 23, 5, 21 + j * 10, 6);
            } else
            {
                SPRITES[20].paintFrame(g, k + 26, 5, 21 + j * 10, 6);
            }
            j++;
            font.setPalette(7);
            String s = "-";
            if(objectiveTypes[i][k] == 94)
            {
                // Type 94 shows 90% of the first value and the resulting percentage. For example,
                // 50 gives l = 45 and 4500 / 50 = 90, shown as "45(90%)".
                int l = (90 * objectiveValues[i][0]) / 100;
                s = new StringBuffer().append(l).append("(").append((l * 100) / objectiveValues[i][0]).append("%)").toString();
            } else
            if(objectiveTypes[i][k] == 96)
                s = formatTime(objectiveValues[i][1]);
            else
            if(objectiveTypes[i][k] == 100 || objectiveTypes[i][k] == 98)
            {
                int i1 = objectiveValues[i][2];
                s = new StringBuffer().append(i1).append("").toString();
            }
            font.drawText(g, new StringBuffer().append(getString(0, objectiveTypes[i][k])).append(" ").append(s).toString(), 64, 18 + j * 10 + 5 + 1, 3);
            j++;
            j++;
            g.setColor(0xffffff);
            drawLine(g, 0, (18 + j * 10) - 4, 128, (18 + j * 10) - 4);
        }

    }

    /**
     * Two-choice options page. Both choices can be selected only after the game is completed or on
     * level 6; otherwise the cursor is held at 1. Confirming sets mSound and goes to mode 34, and
     * cancelling returns to mode 14 at the saved menu position.
     */
    private static void handleOptionsInput()
    {
        if(paused)
            redraw = true;
        if(Actor.gameCompleted || currentLevel == 6)
        {
            if(isKeyPressed(16388))
            {
                if(menuIndex != 0)
                    playSound(9);
                redraw = true;
                menuIndex = 0;
            } else
            if(isKeyPressed(33024))
            {
                if(menuIndex != 1)
                    playSound(9);
                redraw = true;
                menuIndex = 1;
            }
        } else
        {
            menuIndex = 1;
        }
        if(redraw)
        {
            setClip(g, 0, 0, 128, 128);
            boolean wasPaused = paused;
            g.setColor(85);
            fillRect(g, 0, 0, 128, 128);
            drawBanner(getString(0, 17), getString(0, 16));
            font.setPalette(7);
            font.drawText(g, getString(0, 83), 64, 22, 3);
            // The cursor lines up with the option labels at y 61 and 91, 30 pixels apart.
            SPRITES[20].paintFrame(g, 17, 39, 57 + menuIndex * 30 + 4, 3);
            // Option 84 is drawn in palette 6 while it cannot be chosen, and in palette 7 once it
            // can.
            if(!Actor.gameCompleted && currentLevel != 6)
                font.setPalette(6);
            else
                font.setPalette(7);
            font.alignXY(g, getString(0, 84), 64, 61, 3);
            font.setPalette(7);
            font.alignXY(g, getString(0, 85), 64, 91, 3);
            drawBanner(getString(0, 17), null);
            redraw = false;
        }
        if(isKeyPressed(0x50020))
        {
            redraw = true;
            // menuIndex 0 turns mSound off, and any other index turns it on.
            if(menuIndex == 0)
                mSound = false;
            else
                mSound = true;
            menuIndex = 1;
            playSound(10);
            setMode(34);
        }
        if(isKeyPressed(0x20000))
        {
            redraw = true;
            menuIndex = savedMenuIndex;
            menuScroll = savedMenuScroll;
            setMode(14);
            playSound(11);
            advance();
        }
    }
}
