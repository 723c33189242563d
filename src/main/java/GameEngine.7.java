import java.util.Hashtable;
import javax.microedition.lcdui.Graphics;

public final class GameEngine extends GameCanvas {
    static int stateValue;
    static int[][] valueTable;
    static int currentLevel;
    static byte[] headerBuffer = new byte[5];
    public static short[] cardValues = new short[210];
    static boolean isPaused;

    /**
     * The return value is the number of segments. outPos[0] is from - 1 and the last entry is to.
     * Segment k spans outPos[k] + 1 to outPos[k + 1]. Example: "AB CD" split on ' ' gives [-1, 2,
     * 5] and returns 2. outPos needs room for the delimiter count plus 2.
     */
    private static int findDelimiters(String s, int from, int to,
            char[] delimChars, int[] outPos) {
        int i, j, n, ds;
        outPos[j = 0] = from - 1;
        ds = delimChars.length;
        for (i = from; i < to; i++) {
            for (n = ds - 1; n >= 0; n--) {
                if (s.charAt(i) == delimChars[n]) {
                    j++;
                    outPos[j] = i;
                    break;
                }
            }
        }
        j++;
        outPos[j] = to;
        return j;
    }

    /**
     * This holds start/end index pairs into the trimmed text, two entries per line. lineCount
     * counts entries, not lines.
     */
    public static int[] lineBreaks;
    public static int lineCount;
    public static String currentText;
    static int[] breakIndex;
    static int[] wordBreaks;

    private static void wrapText(String str, int w, Sprite font) {
        // The identity comparison skips re-wrapping when the same String object is passed again. A
        // null string keeps the previous layout.
        if (currentText != str && str != null) {
            currentText = str;
            str = str.trim();
            String tmp = str.toUpperCase();
            char[] ch = { '\n', '^' };

            int nWord = findDelimiters(tmp, 0, tmp.length(), ch, breakIndex);
            int k = 0;
            int i, j;
            for (i = 0; i < nWord; i++) {

                int ll = breakIndex[i + 1] - breakIndex[i];
                if (ll == 0) {
                    lineBreaks[k] = -2;
                    lineBreaks[k + 1] = -2;
                    k += 2;
                    continue;
                }
                char[] ch1 = { ' ', '-', '^' };
                int breaks = 0, eos = -1;
                int nWord1 = findDelimiters(tmp, breakIndex[i] + 1,
                        breakIndex[i + 1], ch1, wordBreaks);
                int pre = 0;
                int startPos = breakIndex[i] + 1;
                char ssEOS; // 在所选字符串结束时的字符空格,断行,^
                for (j = 0; j < nWord1; j++) {
                    eos = wordBreaks[j + 1];
                    breaks = 0;
                    if (eos < tmp.length() && eos >= 0) {
                        ssEOS = tmp.charAt(eos);
                        // A '-' delimiter stays on the line it ends. eos moves past it, and
                        // startPos is pulled back so the next line starts right after the hyphen.
                        if (ssEOS != ' ' && ssEOS != '\n' && ssEOS != '^') {
                            breaks = 1;
                            eos++;
                        }
                    }

                    pre += font.charWidth(' ');
                    pre += measureWidth(tmp, wordBreaks[j] + 1, wordBreaks[j + 1]);

                    if (j < nWord1 - 1) {
                        // This looks ahead one word. If the accumulated width plus a space and the
                        // next word exceeds w, the line is closed here.
                        if (pre
                                + font.charWidth(' ')
                                + measureWidth(tmp, wordBreaks[j + 1] + 1,
                                        wordBreaks[j + 2]) > w) {
                            pre = 0;
                            lineBreaks[k] = startPos;
                            lineBreaks[k + 1] = eos;
                            startPos = eos + 1;
                            k += 2;
                            if (breaks == 1) {
                                startPos--;
                            }
                        }
                    } else {
                        eos++;
                        lineBreaks[k] = startPos;
                        lineBreaks[k + 1] = eos;
                        k += 2;
                    }
                }
            }
            lineCount = k;
        }
    }

    /**
     * The width is returned through the static Sprite.lastWidth that measure sets, so the range
     * must be set before the call.
     */
    private static int measureWidth(String text, int start, int end) {
        Sprite.setRange(start, end);
        font.measure(text, null);
        return Sprite.lastWidth;
    }

    static int globalTick = 0;
    static int mode;
    static int animTick2;
    static int pageTicks;
    static int repeatCount;
    static int fadeColor;
    static int fadeStep;
    static int fallbackY;

    /**
     * A timer lasts 50 ticks by default; timers 2 and 4 last 100. Timer 6 lasts exactly one run of
     * layer 3's animation 5, so drawHud can turn the remaining ticks into a frame index.
     */
    static void resetTimer(int i) {
        if (i < timers.length) {
            timerTicks[i] = 0;
            timers[i] = 50;
            if (i == 6) {
                timers[i] = layers[3].animLength(5);
            } else if (i == 2) {
                timers[i] = 100;
            } else if (i == 4) {
                timers[i] = 100;
            }
        }
    }

    private static void drawHud() {
        boolean showEnergy = Actor.checkState(1);
        boolean showSpeed = !Actor.checkState(0);

        // speed
        if (showSpeed) {
            int speed = Actor.speedLevel() - 1;
            // Speed levels 4 and 5 share the same frame.
            if (Actor.speedLevel() == 5)
                speed--;
            cursorSprite.drawFrame(graphics, 13 + speed, 17, 4, 0);
        } else {
            cursorSprite.drawFrame(graphics, 11, 17, 4, 0);
        }
        // ammo
        cursorSprite.drawFrame(graphics, 0, 56, 17, 0);
        drawNumber(Actor.stats[1], 72, 13, 1, 0);

        if (showEnergy) {
            cursorSprite.drawFrame(graphics, 18, 10, 40, 0);
            // energy
            graphics.setClip(14, 40, Actor.energy * 85 / 100, 318);
            cursorSprite.drawFrame(graphics, 19, 10, 40, 0);
            graphics.setClip(0, 0, 240, 320);
        }

        // lives
        cursorSprite.drawAnim(graphics, 23, (frameCounter)
                % layers[6].animLength(23),
                149, 3, 0);
        cursorSprite.drawFrame(graphics, 0, 180, 17, 0);
        drawNumber(Actor.player.lives, 195, 13, 1, 0);

        // HUD timers count down once per drawn frame.
        if (timers[3] > 0) {
            timers[3]--;
        }

        if (timers[4] > 0) {
            timers[4]--;
            int f = (frameCounter)
                    % layers[6].animLength(4);
            layers[6].drawAnim(graphics, 4, f, 90, 315, 0);
            cursorSprite.drawFrame(graphics, 0, 110, 301, 0);

            if (Actor.stats[4] <= 0) {
                cursorSprite.setPalette(1);
            }
            drawNumber(Actor.stats[4], 130, 296, 1, 0);
            cursorSprite.setPalette(0);
        }

        if (timers[2] > 0) {
            timers[2]--;

            int f = (frameCounter)
                    % layers[6].animLength(2);
            layers[6].drawAnim(graphics, 2, f, 90, 315, 0);
            cursorSprite.drawFrame(graphics, 0, 110, 295, 0);
            // cardValues holds seven entries per level, so 210 entries cover 30 levels.
            drawNumber(3 - cardValues[currentLevel * 7], 130, 291, 1, 0);
        }

        if (timers[6] > 0) {
            int f = layers[3].animFrame(5,
                    layers[3].animLength(5) - timers[6]);
            layers[3].drawFrame(graphics, f, 16, 34, 0);
            layers[3].drawFrame(graphics, f, 60, 34, 0);
            layers[3].drawFrame(graphics, f, 90, 34, 0);
            timers[6]--;
        }

    }

    /**
     * Numbers are zero-padded to minDigits; for example, 7 with minDigits 3 draws "007". Longer
     * numbers extend minDigits, and negative values draw as zeros. Digit d uses frame d + 1.
     * digitBuffer must hold every digit drawn.
     */
    static void drawNumber(int num, int x, int y, int minDigits,
            int alignment) {
        // digits ends as the index of the last digit, one less than the digit count, and is -1 for
        // zero or negative input.
        int digits = -1;
        int n = num;
        while (n > 0) {
            digits++;
            n /= 10;
        }

        if (digits < minDigits) {
            digits = minDigits - 1;
        } else {
            minDigits = digits + 1;
        }

        int i;
        for (i = 0; i < minDigits; i++) {
            digitBuffer[i] = 0;
        }
        n = num;
        if (num < 0)
            n = 0;
        do {
            digitBuffer[digits--] = n % 10;
            n = n / 10;
        } while (n > 0 && digits >= 0);

        // bit 2: center vertically
        if ((alignment & 2) != 0) {
            y -= cursorSprite.frameHeight(1, 0) >> 1;
        }

        // bit 1: center horizontally
        if ((alignment & 1) != 0) {
            int dx = 0;
            for (i = 0; i < minDigits; i++) {
                int c = digitBuffer[i] + 1;
                dx = dx + cursorSprite.frameWidth(c, 0);
            }
            x -= dx >> 1;
        }

        for (i = 0; i < minDigits; i++) {
            int c = digitBuffer[i] + 1;
            cursorSprite.drawFrame(graphics, c, x, y, 0);
            x += cursorSprite.frameWidth(c, 0);
        }

    }

    /**
     * Exceptions are printed and swallowed, so one failing frame does not stop the game loop.
     */
    private void update() throws Exception {
        try {

            // While a transition is running, the rest of the update is skipped. On the frame it
            // finishes, tickTransition returns false and the update proceeds.
            if (mode != 0) {
                // doing screen transition
                if (tickTransition()) {
                    return;
                }
            }

            Actor.updateAll();

            if (Actor.resetPending) {
                Actor.player.timer = 655360;
                Actor.updateAll();

                Actor.resetPending = false;
                setTransition(1, 1);
                Actor.player.setAction(65536, 14,
                        0);

            }

            runObjectScripts();

            fxTimer = pollEvent();
            if (fxTimer >= 0) {
                // special behavior for playing/paused menu
                if (fxTimer == 18 || menuRequested
                        && !hideHud) {
                    enterState(32);
                }

                // show cinematic
                if (fxTimer == 19 && hasPendingScript()) {
                    runCinematic();

                    Actor.refresh();
                    Actor.updateAll();

                }

            }

        } catch (Exception e) {
            System.out.println("gameUpdate()");
            e.printStackTrace();
        }
    }

    static void enterState(int s) {
        hideHud = true;
        // This must read gameState before it is overwritten, to record whether the previous state
        // was 10.
        isAlternateMode = (gameState) == 10;
        gameState = s;
        menuCursor = new int[10];
        stateStack = new int[10];
        stackTop = 0;
        // The new state stack starts with 13 as its only entry.
        stateStack[(stackTop)] = 13;
        needsRedraw = true;

        if (s == 32) {
            startMusic2();
        }
    }

    /**
     * This returns true while the transition is still running. When it completes, mode is reset to
     * 0. A nonzero mode other than 1 or 2 never completes here.
     */
    private static boolean tickTransition() {
        boolean done = false;
        if (mode == 2 || mode == 1) {
            switch (animTick2) {
            case 0:
                if (mode == 2) {
                    // The fade alpha steps toward 255 for mode 2 and toward 0 for mode 1, clamped
                    // at both ends.
                    repeatCount += fromFixed(fixedScale(
                    65536, animPhase));
                    if (repeatCount >= 255) {
                        repeatCount = 255;
                        done = true;
                    }
                } else if (mode == 1) {
                    repeatCount -= fromFixed(fixedScale(
                    65536, animPhase));
                    if (repeatCount <= 0) {
                        repeatCount = 0;
                        done = true;
                    }
                }
                break;

            case 1:
                if (mode == 2) {
                    // The closing iris runs from 240 down past zero to -32 in steps of 32.
                    // drawIris clamps the negative radius to 0, so the screen stays fully black
                    // for the last step.
                    if (pageTicks > -32) {
                        pageTicks -= 32;
                    } else {
                        done = true;
                    }
                } else if (mode == 1) {
                    if (pageTicks < 240) {
                        pageTicks += 32;
                    } else {
                        done = true;
                    }
                }
                break;

            case 2:
                if (mode == 2) {
                    if (pageTicks > 0) {
                        pageTicks -= 10;
                        if (pageTicks < 0)
                            pageTicks = 0;
                    } else {
                        done = true;
                    }
                } else if (mode == 1) {
                    if (pageTicks < 240) {
                        pageTicks += 10;
                        if (pageTicks > 240)
                            pageTicks = 240;
                    } else {
                        done = true;
                    }
                }
                break;

            default:
                break;
            }
        }

        if (done) {
            setTransition(0, 0);
            return false;
        }
        return true;
    }

    static void setTransition(int m, int t) {
        mode = m;
        animTick2 = t;
        pageTicks = 0;
        // Only a closing iris starts fully open at 240; every other transition starts at 0.
        if (m == 2 && t == 1) {
            pageTicks = 240;
        }
    }

    private void paintTransition() {
        if (mode == 1 || mode == 2) {
            switch (animTick2) {
            case 0:
                if (repeatCount > 0)
                    fillTiledBackground(0, 0, 240, 320,
                            (repeatCount << 24) | fadeColor);
                break;

            case 1:
                Actor player = Actor.player;
                int ix, iy;
                if (player != null) {
                    // The iris is centred on the player's screen position relative to the camera.
                    // Without a player, the stored fallback point is used.
                    ix = fromFixed(player.x - Actor.cameraX);
                    iy = fromFixed(player.y + player.offset[1]
                            - Actor.cameraY);
                } else {
                    ix = fadeStep;
                    iy = fallbackY;
                }
                drawIris(graphics, ix, iy,
                        pageTicks);
                break;

            case 2:
                drawStripes(graphics, 1);
                break;
            }
        }
    }

    private static void drawStripes(Graphics g, int length) {
        // This guard keeps 320 / length from dividing by zero.
        if (length <= 0) {
            return;
        }
        g.setClip(0, 0, 240, 320);
        g.setColor(0);
        for (int i = 0; i < 320 / length + 1; i++) {
            // Even rows slide in from the left and odd rows from the right; both meet the screen
            // edges when pageTicks is 240.
            if (i % 2 == 0) {
                g.fillRect(pageTicks - 240, i * length, 240, length);
            } else {
                g.fillRect(240 - pageTicks, i * length, 240, length);
            }
        }
    }

    // blacks out the screen outside a circle of the given radius around (x, y)
    private static void drawIris(Graphics g, int x, int y, int range) {
        int w2 = 240;
        int h2 = 320;
        range = Math.max(range, 0);
        // Corner triangle legs are 150/256 of the range, about 0.59 × range; range 100 gives 58.
        // They darken the gap between the ring and the square that the rectangles below black out.
        int arcR = 150 * range >> 8;
        // MIDP's setColor ignores the top byte, so this draws opaque black.
        g.setColor(0xff000000);
        // Concentric one-pixel arcs from range up to about 1.08 × range form a solid ring. For
        // range 100 that is radii 100 to 108. The two shifted passes below cover pixels that
        // adjacent integer arcs leave unset.
        for (int radius = range; radius < (range * 277 >> 8); radius++) {
            g.drawArc(x - radius, y - radius, radius * 2, radius * 2, 0,
                    360);
        }
        for (int radius = range; radius <= (range * 277 >> 8); radius++) {
            g.drawArc(x - radius - 1, y - radius, radius * 2, radius * 2,
                    0, 360);
        }
        for (int radius = range; radius <= (range * 277 >> 8); radius++) {
            g.drawArc(x - radius + 1, y - radius, radius * 2, radius * 2, 0,
                    360);
        }

        g.fillTriangle(x + range - arcR, y - range, x + range, y
                - range, x + range, y - range + arcR);
        g.fillTriangle(x + range - arcR, y + range, x + range, y
                + range, x + range, y + range - arcR);
        g.fillTriangle(x - range + arcR, y + range, x - range, y
                + range, x - range, y + range - arcR);
        g.fillTriangle(x - range + arcR, y - range, x - range, y
                - range, x - range, y - range + arcR);
        if (y - range > 0) {
            g.fillRect(0, 0, w2, y - range);
        }
        if (x - range > 0) {
            g.fillRect(0, 0, x - range, h2);
        }
        if ((w2 - x + range) > 0) {
            g.fillRect(x + range, 0, w2 - x + range, h2);
        }
        if ((h2 - y + range) > 0) {
            g.fillRect(0, y + range, w2, h2 - y + range);
        }
    }

    static Hashtable cacheA = new Hashtable();
    static Hashtable cacheB = new Hashtable();
    static short[][] entities;
    static int cacheSize;

    private static void clearCaches() {
        // This allocates 4000 empty entity slots. unlockMask goes back to its base value, and
        // loadScripts ORs unlock bits into it.
        entities = new short[4000][];
        cacheB.clear();
        cacheA.clear();
        cacheSize = 0;
        unlockMask = 1100L;
    }

    private static void resetGame(boolean resetLevelData) {
        Actor.activeList = null;
        Actor.pendingList = null;
        Actor.removedList = null;

        // Lives and stats[1] are restored from headerBuffer (0 = lives, 1 = stats[1]) before the
        // player reference is cleared below. Otherwise Actor.player would already be null.
        if (!resetLevelData && Actor.player != null) {

            Actor.stats[1] = headerBuffer[1];
            Actor.player.lives = headerBuffer[0];
        }

        Actor.player = null;
        Actor.partner = null;

        Actor.scriptActor = null;
        Actor.lastHit = null;

        Actor.fireDelay = 0;

        Actor.target = null;
        Actor.carried = null;
        Actor.spawnQueue = null;
        Actor.bossId = -1;
        Actor.bossShown = false;

        Actor.triggers = null;
        Actor.doors = null;
        Actor.energy = 0;
        Actor.killCount = 0;

        cacheB.clear();
        cacheA.clear();
        entities = null;
        cacheSize = 0;

        Actor.extraLifeTimer = 0;
        Actor.hitTimer = 0;

        Actor.bossDead = false;
        Actor.controlLock = 0;

        Actor.levelDone = false;
        Actor.gameOver = false;
        cursorX2 = 0;
        cursorY2 = 0;

        charOffsets = null;

        needsInit = true;

        isPaused = false;

        Actor.dialog = null;

        // 设置游戏事件为关闭
        cinematicOn = false;
        Actor.dialogShown = false;
        Actor.dialogText = null;

        for (int i = 0; i < timers.length; i++) {
            timers[i] = 0;
        }

    }

    protected final void onFrame() {
        super.onFrame();

    }

    public static byte[] levelData;
    public static Sprite cursorSprite;
    public static Sprite cursor;

    static int animPhase;

    static boolean needsRefresh = false;

    static int stackTop = 0;

    static int[] stateStack;

    static int[] menuCursor;

    static boolean hideHud;
    static boolean isAlternateMode;
    static boolean needsRedraw;
    static boolean needsInit;
    static int[] charOffsets;

    static Sprite[] layers;
    static Sprite font;

    public static int ammo;
    public static int colorMask;
    public static int alphaLevel;
    public static boolean cinematicOn;
    public static int fontSize;
    public static int animTick;
    public static int focusIndex;
    public static int fxTimer;
    static int cursorX2;
    static int cursorY2;

    static int[] timers;
    static int[] timerTicks;
    static int[] digitBuffer;
    public static byte[][][] frameData;
    public static short[] objectTypes;
    public static short[] heightTable;
    public static short[] offsetTable;
    public static byte[] objectFlags;

    public static boolean inCinematic;
    public static long unlockMask;

    private static void loadScripts(byte[] data) {
        int tmp = 0;
        tmp++;
        short size;
        // data[0] is a signed byte holding the script count, and parsing starts at offset 1. Each
        // script is a short id, an entry count byte and two ignored bytes.
        frameData = new byte[size = (short) data[0]][][];
        objectTypes = new short[size];
        offsetTable = new short[size];
        heightTable = new short[size];
        objectFlags = new byte[size];
        // -1 marks a script as never started. runScript sets 0 and stopScript sets -2.
        for (int k = 0, l = heightTable.length; k < l; k++)
            heightTable[k] = -1;

        for (int i = 0; i < size; i++) {
            short maxId = 0;
            short l = readShort(data, tmp);

            tmp += 2;
            objectTypes[i] = l;
            byte k = data[tmp++];
            tmp += 2;
            frameData[i] = new byte[k][];
            for (int j = 0; j < k; j++) {
                int tmp2 = tmp;
                // An entry starts with a type byte and one ignored byte. Type 2 carries two more
                // ignored bytes, and type 3 carries a short unlock id.
                byte byte0 = data[tmp++];
                tmp++;

                switch (byte0) {
                case 2: {
                    // skip
                    tmp += 2;
                    break;
                }

                case 3: {
                    // unlock
                    short c = readShort(data, tmp);
                    tmp += 2;
                    unlockMask |= Actor.unlockBit(c);
                    break;
                }

                default: {

                    break;
                }
                }

                short cmdCount = readShort(data, tmp);
                tmp += 2;
                for (int cmd = 0; cmd < cmdCount; cmd++) {
                    short cmdId = readShort(data, tmp);
                    tmp += 2;

                    if (cmdId > maxId) {
                        maxId = cmdId;
                    }
                    int paramCount = data[tmp++];
                    for (int param = 0; param < paramCount; param++) {
                        int prefix;

                        // The prefix byte decides how many operand bytes follow. Each size must
                        // match the data exactly, or every later offset shifts.
                        prefix = data[tmp++] & 0xff;
                        switch (prefix) {
                        case 11:
                        case 12:
                        case 21:
                        case 31:
                        case 41:
                            tmp += 2;
                            tmp += 2;
                            break;

                        case 22:
                        case 42:
                            tmp++;
                            break;

                        case 23:
                        case 24:
                        case 43:
                        case 44:
                            tmp += 4;
                            break;

                        case 32:
                            tmp += 2;
                            break;

                        // Prefix 39 takes 2 bytes here plus 4 through the fall-through, 6 in
                        // total.
                        case 39:
                            tmp += 2;
                            // falls through
                        case 38:
                        case 125:
                            tmp += 2;
                            tmp += 2;
                            break;

                        case 101:
                        case 102:
                        case 103:
                        case 105:
                        case 109:
                        case 124:
                        case 128:
                        case 129:
                        case 130:
                        case 141:
                            tmp += 2;
                            break;

                        case 104:
                        case 106:
                        case 107:
                        case 108:
                        case 121:
                        case 122:
                        case 126:
                        case 127:
                            break;

                        default:

                            System.out
                                    .println("not code this type in cenimatic now.");
                            break;
                        }
                    }

                }
                tmp2 = tmp - tmp2;
                // two spare bytes at the end receive the command length in runScript
                frameData[i][j] = new byte[tmp2 + 2];
                System.arraycopy(data, tmp - tmp2, frameData[i][j], 0, tmp2);

            }
            // offsetTable keeps the highest command id seen across all entries of the script.
            offsetTable[i] = maxId;
        }
    }

    /**
     * This is a linear search that returns -1 when no script has the id.
     */
    static int findScriptIndex(int id) {
        for (int i = 0, l = objectTypes.length; i < l; i++) {
            if (objectTypes[i] == id)
                return i;
        }
        return -1;
    }

    private static boolean hasPendingScript() {
        for (int i = 0, l = objectTypes.length; i < l; i++) {
            // A script is pending while flag 1 is set and flag 2 is not.
            if ((objectFlags[i] & 1) != 0
                    && (objectFlags[i] & 2) == 0)
                return true;
        }
        return false;
    }

    static void runScript(int i) {
        if (Actor.player.lives < 0) {
            return;
        }
        // Flag bit 1 marks the script as running. runScript is skipped entirely once lives are
        // negative.
        byte program[][] = frameData[i];
        heightTable[i] = 0;
        objectFlags[i] |= 1;
        for (byte script[] : program) {
            int len = 4;
            switch (script[0]) {
            case 1: {
                Actor.scriptActor.setFlags(32768);
                break;
            }

            case 2: {
                short x = readShort(script, 2);
                len = 6;
                if (Actor.player != null && x == Actor.player.id) {
                    Actor.player.setFlags(32768);
                    Actor.player.setAction(65536, 0, 0);
                }
                break;
            }

            case 3: {
                if ((objectFlags[i] & 2) == 0) {
                    short raw[] = new short[15];

                    raw[7] = readShort(script, 2);
                    raw[12] = 50;

                    Actor actor = Actor.spawn(raw, 0, 0, 0, 0, 0);
                    // The id read from the entry is replaced in place by the spawned actor's id.
                    // stopScript can then find that actor and write params[7] back into this slot.
                    writeShort(script, 2, (short) actor.id);
                    actor.setFlags(32768);
                }
                len = 6;
                break;
            }

            default: {
                break;
            }
            }

            writeShort(script, script.length - 2, (short) len);
        }

    }

    /**
     * This runs object scripts back to back until hasPendingScript is false. It ends only when
     * every script has cleared bit 1 or set bit 2.
     */
    private static void runCinematic() {
        inCinematic = true;
        endDialog();
        while (hasPendingScript())
            runObjectScripts();
        inCinematic = false;
    }

    static void stopScript(int i) {
        // not started or already stopped
        if (heightTable[i] < 0) {
            return;
        }
        byte program[][] = frameData[i];

        heightTable[i] = -2;
        objectFlags[i] |= 4;
        objectFlags[i] &= ~1;
        int length = program.length;
        byte script[];

        for (int n = 0; n < length; n++) {
            script = program[n];
            Actor actor;
            short type;
            switch (script[0]) {
            case 1:
                if (Actor.scriptActor != null) {
                    Actor.scriptActor.clearFlags(32768);
                }
                break;

            case 2:

                if ((actor = Actor.find(type = readShort(script, 2), false)) != null) {
                    actor.clearFlags(32768);
                }

                break;

            case 3: {
                type = readShort(script, 2);
                // This applies the same flag-2 condition as the spawn in runScript, so only an
                // actor spawned there is removed.
                if ((objectFlags[i] & 2) == 0 && (actor = Actor
                        .find(type, true)) != null) {
                    writeShort(script, 2, actor.params[7]);
                    actor.remove(true);
                }
                break;
            }
            }
        }
    }

}
