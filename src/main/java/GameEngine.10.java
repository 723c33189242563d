import com.mbizglobal.MoMIDlet;

import javax.microedition.lcdui.Display;

public final class GameEngine extends GameCanvas {
    static int mapWidth;
    static int mapHeight;
    static byte[] rawData;
    static short[][] shortTables;
    static int tableCount;
    static int partnerMode = 0;
    static int pendingIndex = -1;
    static int cellRow;
    static int currentLevel;
    static byte[] cellFlags = new byte[28];
    public static int[] levelScores = new int[30];
    public static short[] cardValues = new short[210];
    static int stateValue;
    static int updateValue;
    public static byte[] sharedBytes;
    public static int[][] sharedTable;
    static int viewValue;
    static boolean stateFlag;
    static boolean optionFlag;
    static int[][] layoutTable;
    static AnimSprite[] sprites;
    static Actor2[] layers;
    public static int coordX;
    public static int coordY;
    public static int coordZ;
    public static long unlockMask;
    static int animTick;
    static int cameraX;
    static int cameraY;
    static int lastCharX;
    static int charFlags;
    static int loadStep;
    public static int slotX;
    public static int animOffset;
    public static boolean fxDone;
    public static int timeLimit;
    public static int timeRemaining;
    public static long lastTickTime;

    private static void drawCharacter(int x2, int y) {
        int farc = 0;
        int far = 0;
        int fc1 = sprites[46].getFrameCount(1);
        int fc1p = sprites[46].getFrameDuration(1, 0);
        int fc0 = sprites[46].getFrameCount(1);
        int fc0p = sprites[46].getFrameDuration(1, 0);
        int sc1 = sprites[46].getFrameCount(1);
        int sc1p = sprites[46].getFrameDuration(1, 0);
        int xcor = animTick;
        // Animation 13 runs once over fc0 * fc0p ticks, then animation 1 loops. With 4 frames of 2
        // ticks, tick 9 shows frame 0 of animation 1. From tick 20, animation 12 overrides both.
        if (xcor < fc0 * fc0p) {
            farc = 13;
            far = (xcor / fc0p) % fc0;
        } else {
            int xcor2 = xcor - (fc0 * fc0p);
            farc = 1;
            far = (xcor2 / fc1p) % fc1;
        }
        if (animTick >= 20) {
            int xcor3 = animTick - 20;
            farc = 12;
            far = (xcor3 / sc1p) % sc1;
        }
        boolean bR = false;
        if (x2 - lastCharX > 0) {
            bR = true;
        }
        if (lastCharX - x2 > 0) {
            charFlags |= 1;
        }
        int rx = x2 - cameraX;
        if (partnerMode == 1) {
            rx = (x2 - cameraX) + 32;
        }
        // In partner mode both figures move 32 px right and the partner is drawn another 32 px
        // beyond. Its animation is 6 for 13, 1 for 12 and 0 otherwise.
        if (partnerMode == 1) {
            int mfr = 0;
            if (farc == 13) {
                mfr = 6;
            } else if (farc == 12) {
                mfr = 1;
            }
            sprites[49].paintFrame(GameCanvas.graphics, mfr, far, rx + 32, y - cameraY, bR ? 1 : 0);
        }
        sprites[46].paintFrame(GameCanvas.graphics, farc, far, rx, y - cameraY, bR ? 1 : 0);
    }

    /**
     * Maps a cell number to a cellFlags index. Negative gives -1. Below 10 it is (i >> 1) * 4, so
     * i = 7 gives 12. From 11 on it is ((i - 11) >> 1) + cellRow * 4, so i = 13 with cellRow 2
     * gives 9.
     */
    private static int cellIndex(int i) {
        if (i < 0) {
            return -1;
        }
        if (i < 10) {
            int iz = i >> 1;
            return iz * 4;
        }
        int iz2 = i - 11;
        return (iz2 >> 1) + (cellRow * 4);
    }

    /**
     * 2 when the cell's flag is set and the following one is clear, 1 when both are set, 0
     * otherwise. Cell 10 is answered before cellIndex is called. The index read is iz + 1, so iz
     * must stay at or below 26 for the 28 flags.
     */
    private int cellState(int i) {
        if (i == 10) {
            return 1;
        }
        int iz = cellIndex(i);
        if (iz < 0) {
            return 0;
        }
        if (cellFlags[iz] == 1) {
            if (cellFlags[iz + 1] == 0) {
                return 2;
            }
            return 1;
        }
        return 0;
    }

    private static void drawSlotList(int z2, int crdy, int crdx) {
        if (isGameMode()) {
            return;
        }
        int[] startOffsets = {-200, -90, -10};
        // Nothing is drawn for negative entries, for every fourth entry (3, 7, 11, 15) or for 16.
        if (z2 < 0 || (z2 + 1) % 4 == 0 || z2 == 16) {
            return;
        }
        if (z2 < 16) {
            // cardValues has 7 entries per slot group. The first holds the filled count; empty
            // slots are drawn from that count up to 3, then the filled slots.
            int irot = z2 * 7;
            int i = cardValues[irot];
            int ix2 = 0;
            while (i < 3) {
                slotX = startOffsets[i] + animOffset;
                // Slots slide in from startOffsets and stop at their 45 px grid position.
                // animOffset grows 32 per frame until the first filled slot reaches its place.
                // With no filled slots fxDone is never set here.
                if (slotX >= crdy + (ix2 * 45)) {
                    slotX = crdy + (ix2 * 45);
                }
                sprites[6].paintFrame(GameCanvas.graphics, 2, GameCanvas.frameCounter % sprites[6].getFrameCount(2), slotX, 320 - crdx, 0);
                i++;
                ix2++;
            }
            // Palette 1 marks filled slots. Palette 0 is restored so later draws of sprite 6 are
            // unchanged.
            sprites[6].setPalette(1);
            int i2 = 0;
            while (i2 < cardValues[irot]) {
                slotX = startOffsets[i2] + animOffset;
                if (slotX >= crdy + (ix2 * 45)) {
                    slotX = crdy + (ix2 * 45);
                    if (i2 == 0) {
                        fxDone = true;
                    }
                }
                sprites[6].paintFrame(GameCanvas.graphics, 22, GameCanvas.frameCounter % sprites[6].getFrameCount(22), slotX, 320 - crdx, 0);
                i2++;
                ix2++;
            }
            if (!fxDone) {
                animOffset += 32;
            }
            sprites[6].setPalette(0);
        }
    }

    public static void drawLevelMenu(int cmap, boolean bfree, boolean bCrd) {
        // -1 stands for the current level.
        if (cmap == -1) {
            cmap = currentLevel;
        }
        if (bfree) {
            int[] startOffsets = {-200, -90, -10};
            int irot = cmap * 7;
            int i = cardValues[irot];
            int ix = 0;
            while (i < 3) {
                slotX = startOffsets[i] + animOffset;
                if (slotX >= 132 + (ix * 45)) {
                    slotX = 132 + (ix * 45);
                }
                sprites[6].paintFrame(GameCanvas.graphics, 2, GameCanvas.frameCounter % sprites[6].getFrameCount(2), slotX, 277, 0);
                i++;
                ix++;
            }
            sprites[6].setPalette(1);
            int i2 = 0;
            while (i2 < cardValues[irot]) {
                slotX = startOffsets[i2] + animOffset;
                if (slotX >= 132 + (ix * 45)) {
                    slotX = 132 + (ix * 45);
                    if (i2 == 0) {
                        fxDone = true;
                    }
                }
                sprites[6].paintFrame(GameCanvas.graphics, 22, GameCanvas.frameCounter % sprites[6].getFrameCount(22), slotX, 277, 0);
                i2++;
                ix++;
            }
            if (!fxDone) {
                animOffset += 32;
            }
            sprites[6].setPalette(0);
        }
        if (bCrd) {
            drawTextLine(0, GameCanvas.getString(171), 178, 282, 17);
            if (currentLevel >= 0) {
                drawTextLine(0, String.valueOf(levelScores[cmap]), 178, 300, 17);
            }
        }
    }

    private static void abortGame() {
        // A failure in processState(-5) is logged so clearing the actors and resetting still run.
        try {
            processState(-5);
        } catch (Exception e2) {
            e2.printStackTrace();
        }
        Actor.clearAll();
        resetGame(false);
    }

    // Runs one step of resource loading, selected by loadStep.
    private static void loadStepResources() {
        if (loadStep == 1) {
            shortTables = new short[4000][];
            tableCount = 0;
            unlockMask = 633318697600076L;
            GameCanvas.openPack("/23");
            // Sprite 100 must exist here because step 2 passes it to Camera.loadLayer.
            ensureSpriteSheet(100, 0, false, true);
            Camera.init(240, 320, 16, 16);
            return;
        }
        if (loadStep == 2) {
            Object frameBlocks = null;
            Object buff = null;
            byte[] buff2 = GameCanvas.readPackEntry(1);
            Camera.loadLayer(0, buff2, GameCanvas.readPackEntry(2), GameCanvas.readPackEntry(3), sprites[100], true, 16, 0, 0);
            Camera.setPosition(0, 0, 0);
            // The map size is read as two shorts at offsets 0 and 2 of pack entry 1.
            mapWidth = GameCanvas.readShort(buff2, 0);
            mapHeight = GameCanvas.readShort(buff2, 2);
            return;
        }
        if (loadStep == 4) {
            loadObjects(4);
            GameCanvas.finishLoading();
            return;
        }
        if (loadStep == 5) {
            try {
                processState(5);
                return;
            } catch (Exception ex) {
                ex.printStackTrace();
                return;
            }
        }
        if (loadStep == 6) {
            try {
                layers = new Actor2[3];
                GameCanvas.openPack("/2");
                layers[0] = new Actor2();
                layers[0].load(GameCanvas.readPackEntry(0), 0);
                layers[0].kind = 1;
                layers[0].setColor(1, 5904216);
                layers[0].setColor(2, 525720);
                // Load mode 1 is set on every sprite before steps 7 and 8 cache their images.
                for (int i = 0; i < sprites.length; i++) {
                    if (sprites[i] != null) {
                        sprites[i].setLoadMode(1);
                    }
                }
                return;
            } catch (Exception ex2) {
                ex2.printStackTrace();
                return;
            }
        }
        if (loadStep == 7) {
            try {
                // Bits 0–27 of unlockMask choose the sprites cached here; step 8 handles bits
                // 28–56.
                for (int i2 = 0; i2 < 28; i2++) {
                    if ((unlockMask & (1L << i2)) != 0L) {
                        // Sprite 1 caches only palette 0 and keeps its data. Others cache every
                        // palette, then free their data.
                        if (i2 == 1) {
                            sprites[i2].cacheImages(0, 0, -1, -1);
                        } else {
                            for (int j = 0; j < sprites[i2].paletteCount; j++) {
                                sprites[i2].cacheImages(j, 0, -1, -1);
                            }
                            sprites[i2].freeData();
                        }
                    }
                }
                return;
            } catch (Exception ex3) {
                ex3.printStackTrace();
                return;
            }
        }
        if (loadStep == 8) {
            try {
                for (int i3 = 28; i3 < 57; i3++) {
                    if ((unlockMask & (1L << i3)) != 0L) {
                        if (i3 == 1) {
                            sprites[i3].cacheImages(0, 0, -1, -1);
                        } else {
                            for (int j2 = 0; j2 < sprites[i3].paletteCount; j2++) {
                                sprites[i3].cacheImages(j2, 0, -1, -1);
                            }
                            sprites[i3].freeData();
                        }
                    }
                }
            } catch (Exception ex4) {
                ex4.printStackTrace();
            }
        }
    }

    public final void sizeChanged(int w, int h) {
    }

    static boolean isGameMode() {
        // Game mode means any mode other than 1.
        return ((MoMIDlet) GloftCAOF.midlet).getGameMode() != 1;
    }

    /**
     * The elapsed time is clamped, so the first call after resetTimer (lastTickTime 0), a
     * backwards clock or a gap over 500 ms takes nothing off timeRemaining.
     */
    private static boolean timeExpired() {
        int dt = (int) (System.currentTimeMillis() - lastTickTime);
        lastTickTime = System.currentTimeMillis();
        if (dt < 0 || dt > 500) {
            dt = 0;
        }
        timeRemaining -= dt;
        return timeRemaining <= 0;
    }

    public static boolean canUseSms() {
        // SMS needs a non-empty SMSC property, non-game mode and IGP support.
        String smsc = System.getProperty("wireless.messaging.sms.smsc");
        return smsc != null && smsc.length() > 0 && !isGameMode() && ((MoMIDlet) GloftCAOF.midlet).IGPSupport();
    }

    private static void resetTimer() {
        // A zero start time makes the next delta far exceed 500 ms, so timeExpired drops it
        // instead of charging it.
        lastTickTime = 0L;
        timeRemaining = timeLimit;
    }

    private static boolean isActionKey(int keyCode) {
        if (!isGameMode()) {
            return false;
        }
        return keyCode == 81 || keyCode == 76 || keyCode == 82;
    }

    private static void vibrate2(int timeout) {
        // MIDP vibrate takes a duration in milliseconds.
        Display.getDisplay(GloftCAOF.midlet).vibrate(timeout);
    }
}
