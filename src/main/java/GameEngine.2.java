import com.mbizglobal.MoMIDlet;
import javax.microedition.lcdui.Image;

public final class GameEngine extends GameCanvas {

    static int selectionValue;
    static int selectionCount;
    static byte[] byteBuffer1;
    static byte[] saveBytes;
    static int cacheSize;
    static int tickCount = 0;
    static int lastKeyCode = -1;
    static int columnCount;
    static int currentLevel;
    static int finishFlag;
    static int deathCount;
    static int animTick2;
    static int pageTicks;
    static int repeatCount;
    static int fadeColor;
    public static byte[] dataBlob;
    public static SpriteFont menuBackgroundSprite;
    public static SpriteFont cursorSprite;
    public static SpriteFont popupSprite;
    static int frameOffset;
    static int animPhase;
    static int frameStep;
    static int animTick3;
    static int elapsedTicks;
    static int lastInput;
    static long lastTimestamp;
    static boolean hasNotice = false;
    static boolean hasExtraItem = false;
    static boolean inMenuMode;
    static boolean allowsSpecial = false;
    static int stateCounter;
    static int popupCounter;

    // screen geometry
    static int boardWidth = 80;
    static int boardHeight = 50;

    static Image logoImage = null;
    static Image copyrightImage = null;

    // navigation stacks
    static int stackTop = 0;
    static int[] stateStack;
    static int[] menuCursor;

    static int blinkTimer = 0;
    static int redrawCount = 0;
    static int hintTimer = 0;
    static int leftTabActive = 0;
    static int flashCount = 0;
    static int scrollRequest = 0;
    static final short[][] itemTable;
    static int[] levelScores2;
    static int anchorIndex;
    static int currentValue;
    static int lastSelected;
    static int scrollSpeed;
    static boolean hasBonus;
    static boolean tickDrawingHelper;
    static int caretX;
    static int musicToggle;
    static int countdown;
    static boolean skipRender;
    public static int maxDistance;
    static boolean popupMode;
    static boolean isAlternateMode;
    static boolean needsRedraw;
    static int bgOffsetX;
    static int bgOffsetY;
    int gameStateFlag = 0;
    static boolean firstRun;
    public static int backgroundFrame;
    static int lastIndex;
    public static boolean hasFullVersion;
    static int fallbackY;
    static int hitCombo;
    public static int keyRepeatCount;
    static int cursorIndex;
    static SpriteFont textFont;
    public static int[][] itemFlags;
    public static String[] itemLabels;
    public static int cursorFrame;
    static int menuDelay;
    public static int menuAction;
    public static int highlightX;
    public static int highlightY;
    public static int highlightWidth;
    public static int vibrationTime;
    static boolean inPaintPass;
    static int[] cachedIndexes;
    static Image markerImage;

    /**
     * Runs one frame of the menu at the top of the navigation stack and returns the game state
     * once input is handled. A menu row keeps its state id in [0], its title text id in [2], its
     * two soft keys in [3] and [4], and its child row indices from [5] on. So the cursor ranges
     * over 0 .. length - 6. Entries are hidden by one rule on the child's [0] value, and that rule
     * is written out four times in this method. All four copies must stay identical, or the cursor
     * can rest on an entry that is not drawn.
     */
    private int runMenuScript() throws Exception
    {
        // skip entries that are hidden in the current mode
        while(itemTable[itemTable[stateStack[stackTop]][5 + menuCursor[stackTop]]][0] == 9 && tickCount == 0 ||
              itemTable[itemTable[stateStack[stackTop]][5 + menuCursor[stackTop]]][0] == 28 && isAlternateMode ||
              itemTable[itemTable[stateStack[stackTop]][5 + menuCursor[stackTop]]][0] == 27 && isAlternateMode ||
              itemTable[itemTable[stateStack[stackTop]][5 + menuCursor[stackTop]]][0] == 28 && (currentLevel == 18 || currentLevel == 19) ||
              itemTable[itemTable[stateStack[stackTop]][5 + menuCursor[stackTop]]][0] == 27 && (currentLevel == 18 || currentLevel == 19) ||
              !hasExtraItem && itemTable[itemTable[stateStack[stackTop]][5 + menuCursor[stackTop]]][0] == 21 ||
              !allowsSpecial && itemTable[itemTable[stateStack[stackTop]][5 + menuCursor[stackTop]]][0] == 53 ||
              !isGameMode() && itemTable[itemTable[stateStack[stackTop]][5 + menuCursor[stackTop]]][0] == 50 ||
              !isGameMode() && itemTable[itemTable[stateStack[stackTop]][5 + menuCursor[stackTop]]][0] == 51 ||
              !isGameMode() && itemTable[itemTable[stateStack[stackTop]][5 + menuCursor[stackTop]]][0] == 52 ||
              itemTable[itemTable[stateStack[stackTop]][5 + menuCursor[stackTop]]][0] == 2 && hasFullVersion ||
              !hasNotice && itemTable[itemTable[stateStack[stackTop]][5 + menuCursor[stackTop]]][0] == 20)
        {
            // Moves forward past hidden entries and wraps to the first one. The loop ends only if
            // the menu has at least one visible entry.
            menuCursor[stackTop]++;
            if(menuCursor[stackTop] > itemTable[stateStack[stackTop]].length - 5 - 1)
            {
                menuCursor[stackTop] = 0;
            }
            needsRedraw = true;
        }
        needsRedraw = true;
        int itemOffset = 0;
        int spriteHeight = 0;
        int selectedAction = 0;
        int drawingGroup = 0;
        int soundItemSelected = 0;
        int vibrationItemSelected = 0;
        skipRender = false;
        if(itemTable[stateStack[stackTop]][0] == 7)
        {
            for(int groupIndex = 0; groupIndex < levelScores2.length; groupIndex++)
            {
                if(menuCursor[stackTop] == levelScores2[groupIndex])
                {
                    drawingGroup = groupIndex;
                    break;
                }
            }
            spriteHeight = levelScores2[drawingGroup];
        }
        if(needsRedraw || GameCanvas.stateEntered)
        {
            if(popupMode)
            {
                if(isAlternateMode)
                {
                    render();
                } else
                {
                    drawGame();
                }
            }
            int listHeight = 0;
            int listTop = 0;
            int firstItemY = 0;
            if(popupMode)
            {
                int[] popupBounds = new int[4];
                popupSprite.getFrameBounds(popupBounds, 0, 0, 0, 0, 0);
                int popupWidth = popupBounds[2] - popupBounds[0];
                int popupHeight = popupBounds[3] - popupBounds[1];
                // Centres the popup on (120, 160), the middle of the 240x320 screen. The list area
                // leaves a 20 px margin above and below. For example, a popup 200 px high gives
                // popupY 60, listTop 80 and listHeight 160.
                int popupX = 120 - (popupWidth >> 1);
                int popupY = 160 - (popupHeight >> 1);
                listHeight = popupHeight - 40;
                listTop = popupY + 20;
                fillTiledEffectArea_GFX3(popupX, popupY + 20 - 13, 240, popupHeight - 13, -924857949);
                // Subtracting the frame's own left/top bounds makes its top-left corner land on
                // (popupX, popupY).
                popupSprite.paintFrame(GameCanvas.graphics, 0, 0, popupX - popupBounds[0], popupY - popupBounds[1], 0);
            }
            else
            {
                menuBackgroundSprite.paintFrame(GameCanvas.graphics, backgroundFrame, 0, 120, 160, 0);
                // Loaded once and kept, but drawn only in states 5, 6 and 7.
                if(copyrightImage == null)
                {
                    copyrightImage = Image.createImage("/copyright.png");
                }
                if(GameCanvas.gameState == 7 || GameCanvas.gameState == 6 || GameCanvas.gameState == 5)
                {
                    GameCanvas.graphics.drawImage(copyrightImage, 120, GameCanvas.getScreenHeight() - 11, 3);
                }
            }
            // title text of the current menu
            short titleId = itemTable[stateStack[stackTop]][2];
            int titleSpace = 0;
            if((titleId > 0) && !popupMode)
            {
                drawWrappedText(GameCanvas.graphics, GameCanvas.getText(titleId), 120, popupMode ? 80 : 135 - boardWidth, 1, 2, 240, 0, 10, 5);
                // The title y and the list start both depend on values set per state in
                // updateGame. With the defaults (boardWidth 0, boardHeight 30) the title is at y
                // 135 and the list at 185. In state 18 (80, -20) they are at 55 and 135.
                titleSpace = 0 + boardHeight;
            } else
            {
                if(popupMode)
                {
                    if(titleId == 25)
                    {
                        drawTextLine(0, GameCanvas.getText(titleId), 120, popupMode ? 80 : 135, 17);
                    }
                    int visibleItems = itemTable[stateStack[stackTop]].length - 5;
                    for(int countIndex = 0; countIndex < itemTable[stateStack[stackTop]].length - 5; countIndex++)
                    {
                        short[] countedItem = itemTable[itemTable[stateStack[stackTop]][5 + countIndex]];
                        if((((countedItem[0] == 9) && (tickCount == 0)) || ((countedItem[0] == 28) && isAlternateMode)
                                || ((countedItem[0] == 27) && isAlternateMode) || ((countedItem[0] == 28)
                                && ((currentLevel == 18) || (currentLevel == 19))) || ((countedItem[0] == 27)
                                && ((currentLevel == 18) || (currentLevel == 19))) || (!hasExtraItem
                                && (countedItem[0] == 21)) || (!allowsSpecial && (countedItem[0] == 53)) || (!isGameMode()
                                && (countedItem[0] == 50)) || (!isGameMode()
                                && (countedItem[0] == 51)) || (!isGameMode()
                                && (countedItem[0] == 52)) || ((countedItem[0] == 2) && hasFullVersion) || (!hasNotice
                                && (countedItem[0] == 20))))
                        {
                            visibleItems--;
                        }
                    }
                    // Centres the visible rows (31 px pitch) in the list area. For example, with 3
                    // rows, lineHeight 15 and listHeight 160, the first row sits 41 px below
                    // listTop.
                    firstItemY = listTop + ((listHeight - (31 * visibleItems
                                                  - SpriteFont.lineHeight())) / 2);
                }
            }

            int tranLimitTop = popupMode ? listTop : 155 + titleSpace - 5;
            int tranLimitBottom = popupMode ? listTop + listHeight : tranLimitTop + 125;
            scrollRequest = 0;
            // scroll the visible window of a long list
            if(itemTable[stateStack[stackTop]][0] == 7)
            {
                // The cursor is below the window, so the window is re-anchored to put it in the
                // bottom row. For example, with the cursor in slot 6 the anchor becomes 2 and
                // caretX becomes -50, which lifts the rows two pitches. A scrollSpeed of 25 then
                // eases toward 0.
                if(spriteHeight > lastSelected)
                {
                    anchorIndex = drawingGroup - 4;
                    currentValue = levelScores2[anchorIndex];
                    lastSelected = levelScores2[anchorIndex + 4];
                    caretX = (drawingGroup - 4) * -25;
                    scrollSpeed = 25;
                    hasBonus = true;
                    blinkTimer = 0;
                }
                if(spriteHeight < currentValue)
                {
                    // The cursor is above the window, so the window moves up one row: caretX gains
                    // 25 and scrollSpeed starts at -25.
                    anchorIndex = drawingGroup;
                    currentValue = levelScores2[anchorIndex];
                    lastSelected = levelScores2[anchorIndex + 4];
                    caretX -= -25;
                    scrollSpeed = -25;
                    tickDrawingHelper = true;
                    blinkTimer = 0;
                }
            }
            int visibleCount = 0;
            for(int itemIndex = 0; itemIndex < itemTable[stateStack[stackTop]].length - 5; itemIndex++)
            {
                short[] item = itemTable[itemTable[stateStack[stackTop]][5 + itemIndex]];
                if((((item[0] == 9) && (tickCount == 0)) || ((item[0] == 28) && isAlternateMode)
                        || ((item[0] == 27) && isAlternateMode) || ((item[0] == 28)
                        && ((currentLevel == 18) || (currentLevel == 19))) || ((item[0] == 27)
                        && ((currentLevel == 18) || (currentLevel == 19))) || (!hasExtraItem
                        && (item[0] == 21)) || (!allowsSpecial && (item[0] == 53)) || (!isGameMode()
                        && (item[0] == 50)) || (!isGameMode()
                        && (item[0] == 51)) || (!isGameMode()
                        && (item[0] == 52)) || ((item[0] == 2) && hasFullVersion) || (!hasNotice
                        && (item[0] == 20))))
                {
                    itemFlags[itemIndex][0] = -1;
                    itemLabels[itemIndex] = "";
                } else if(!skipRender)
                {
                    if(itemTable[stateStack[stackTop]][0] == 7)
                    {
                        // levelScores2 ends up mapping each visible slot to its item index. The
                        // window of a type-7 list is slots anchorIndex .. anchorIndex + 4, so five
                        // rows of 25 px fill the 125 px clip. currentValue is the item index at
                        // the top of the window and lastSelected the one at the bottom.
                        levelScores2[visibleCount++] = itemIndex;
                        currentValue = levelScores2[anchorIndex];
                        lastSelected = levelScores2[anchorIndex + 4];
                    }
                    int textId = item[1];
                    if(GameCanvas.gameState == 12)
                    {
                        // In state 12 the labels are consecutive text ids starting at the group's
                        // base id, offset by item index, so row [1] is not used.
                        textId = messageIdFor(columnCount * 4) + itemIndex;
                    }
                    int yOfScroller;
                    if(itemTable[stateStack[stackTop]][0] == 7)
                    {
                        GameCanvas.graphics.setClip(0, 155 + titleSpace - 8, 240, 125);
                        yOfScroller = 155 + titleSpace + itemOffset + caretX;
                    } else
                    {
                        yOfScroller = 155 + titleSpace + itemOffset;
                    }
                    if(popupMode)
                    {
                        yOfScroller = firstItemY + itemOffset;
                    }
                    int[] bounds = null;
                    String text = GameCanvas.getText(textId);
                    itemLabels[itemIndex] = text;
                    textFont.measure(text);
                    int xOfTextWidth = SpriteFont.lastWidth() + 5;
                    String firstOption = GameCanvas.getText(18);
                    String secondOption = GameCanvas.getText(19);
                    String[] stringArray = new String[]{
                                              new StringBuffer().append(" ").append(firstOption).toString(),
                                              new StringBuffer().append(" ").append(secondOption).toString()
                                          };
                    if(itemTable[stateStack[stackTop]][0] != 7)
                    {
                        if(text.equals(GameCanvas.getText(13)) || text.equals(GameCanvas.getText(31)))
                        {
                            text = new StringBuffer().append(GameCanvas.getText(13)).append(stringArray[musicToggle]).toString();
                            if(menuCursor[stackTop] == itemIndex)
                            {
                                soundItemSelected = 1;
                            }
                        }
                        if(((itemTable[stateStack[stackTop]][0] == 18) || (itemTable[stateStack[stackTop]][0] == 32)) && text.equals(GameCanvas.getText(248)))
                        {
                            text = new StringBuffer().append(GameCanvas.getText(248)).append(stringArray[countdown]).toString();
                            if(menuCursor[stackTop] == itemIndex)
                            {
                                vibrationItemSelected = 1;
                            }
                        }
                    }
                    // On the first frame in a state, other than 7, 32 and 18, the cursor resets to
                    // 0 (to 1 in state 5). The type-7 window also resets unless the state is 24 or
                    // 40. This runs for every visible item while stateEntered is set, so it has to
                    // stay idempotent.
                    if(GameCanvas.stateEntered && (GameCanvas.gameState != 7) && (GameCanvas.gameState != 32) && (GameCanvas.gameState != 18))
                    {
                        if(GameCanvas.gameState == 5)
                        {
                            menuCursor[stackTop] = 1;
                        } else
                        {
                            menuCursor[stackTop] = 0;
                        }
                        if((GameCanvas.gameState != 24) && (GameCanvas.gameState != 40))
                        {
                            caretX = 0;
                            anchorIndex = 0;
                            currentValue = levelScores2[anchorIndex];
                            lastSelected = levelScores2[anchorIndex + 4];
                        }
                    }
                    if(menuCursor[stackTop] == itemIndex)
                    {
                        selectedAction = item[1];
                        if(GameCanvas.gameState == 12)
                        {
                            selectedAction = messageIdFor(columnCount * 4) + itemIndex;
                        }
                        // Labels wider than 200 px are clipped to the band x 27..212 and scroll
                        // sideways. The cursor arrows then use the band edges instead of the text
                        // bounds.
                        if(xOfTextWidth > 200)
                        {
                            GameCanvas.graphics.setClip(27, yOfScroller + scrollSpeed - 2, 185, 19);
                            drawWaveText(menuCursor[stackTop] == itemIndex ? 1 : 0, text, 35 + updateShake(-1, xOfTextWidth - 185 + 10), yOfScroller + scrollSpeed, 4, true);
                            bounds = new int[2];
                            bounds[0] = 27;
                            bounds[1] = 212;
                        } else
                        {
                            if(itemTable[stateStack[stackTop]][0] == 7)
                                GameCanvas.graphics.setClip(0, 155 + titleSpace - 8, 240, 125);
                            bounds = drawCenteredWaveText(menuCursor[stackTop] == itemIndex ? 1 : 0, text, 120, yOfScroller + scrollSpeed, 4);
                        }
                    } else
                    {
                        int textState = menuCursor[stackTop] == itemIndex ? 1 : 0;
                        if((item[0] == 21) || (item[0] == 20))
                        {
                            textState = 3;
                        }
                        if(itemTable[stateStack[stackTop]][0] == 7)
                            GameCanvas.graphics.setClip(23, 155 + titleSpace - 8, 195, 125);
                        drawTextLine(textState, text, 120, yOfScroller + scrollSpeed, 17);
                    }
                    if(isGameMode() && isActionKey(textId))
                    {
                        // Puts the marker just right of the centred label: 120 plus half of the
                        // width plus 8.
                        GameCanvas.graphics.drawImage(markerImage, 120 + ((xOfTextWidth + 8) >> 1), yOfScroller + scrollSpeed - 5, 0);
                    }
                    // Restores the full-screen clip, since each row may have narrowed it.
                    GameCanvas.graphics.setClip(0, 0, 240, 320);
                    if(menuCursor[stackTop] == itemIndex)
                    {
                        int leftCursorX;
                        int rightCursorX;
                        if(popupMode)
                        {
                            leftCursorX = bounds[0] - 14;
                            rightCursorX = bounds[1] + 13;
                            // Moves the cursor arrows to the vertical middle of the text line.
                            yOfScroller += SpriteFont.lineHeight() >> 1;
                        } else
                        {
                            int[] cursorBounds = new int[4];
                            cursorSprite.getFrameBounds(cursorBounds, 25, 0, 0, 0, 0);
                            leftCursorX = bounds[0] - 14;
                            rightCursorX = bounds[1] + 14 - 1;
                            yOfScroller += SpriteFont.lineHeight() >> 1;
                        }
                        // The cursor is drawn only on even blinkTimer values, so it flashes while
                        // counting down from 6 and stays solid at 0.
                        if((blinkTimer % 2) == 0)
                        {
                            cursorSprite.paintFrame(GameCanvas.graphics, 25, GameCanvas.frameCounter % cursorSprite.getFrameCount(25), leftCursorX, yOfScroller, 0);
                            cursorSprite.paintFrame(GameCanvas.graphics, 25, GameCanvas.frameCounter % cursorSprite.getFrameCount(25), rightCursorX, yOfScroller, 0);
                        }
                        if(blinkTimer > 0)
                        {
                            blinkTimer--;
                            // blinking finished: act as if the select key was pressed
                            if((blinkTimer == 0) && !isActionKey(textId))
                            {
                                // The injected -5 press/release goes through the normal key path,
                                // so getMenuKey sees a select on a later frame.
                                keyPressed(-5);
                                keyReleased(-5);
                                clearNegativeKeys();
                                leftTabActive = 0;
                                flashCount = 0;
                            }
                        }
                    } else
                    {
                        if(!popupMode)
                        {
                            yOfScroller += SpriteFont.lineHeight() >> 1;
                        }
                    }
                    if(popupMode)
                    {
                        yOfScroller += (SpriteFont.lineHeight() >> 1) - 3;
                    }
                    if(!popupMode)
                    {
                        int keyWidth = SpriteFont.lineHeight() >> 1;
                        if(hasNotice && (item[0] == 20))
                        {
                            GameCanvas.graphics.setClip(200, 155 + titleSpace - 5, 40, 125);
                            try
                            {
                                // The same image is loaded lazily for both the notice entry and
                                // the extra-item entry.
                                if(logoImage == null)
                                {
                                    logoImage = Image.createImage("/n.png");
                                }
                                ImageTools.drawImage(GameCanvas.graphics, logoImage, 236, 155 + titleSpace + itemOffset - keyWidth + 8 + caretX, 24);
                            }
                            catch(Exception exception)
                            {
                                exception.printStackTrace();
                            }
                        }
                        if(hasExtraItem && (item[0] == 21))
                        {
                            GameCanvas.graphics.setClip(200, 155 + titleSpace - 5, 40, 125);
                            try
                            {
                                if(logoImage == null)
                                {
                                    logoImage = Image.createImage("/n.png");
                                }
                            }
                            catch(Exception exception)
                            {
                                exception.printStackTrace();
                            }
                        }
                    }
                    // touch handling on the item's row
                    if(yOfScroller - 15 > tranLimitTop - 30 && yOfScroller - 15 < tranLimitBottom
                            && isDragInRect(50, yOfScroller - 15, GameCanvas.getScreenWidth() - 100, 30))
                    {
                        // A touch must land in a 30 px high row band that spans the screen minus
                        // 50 px on each side, and near the visible list band. In a type-7 list,
                        // touching a row just past either edge of the window asks for a one-row
                        // scroll. A scroll request blocks selection for that frame. The arrow
                        // timers restart at 6 so the matching arrow flashes.
                        if(itemTable[stateStack[stackTop]][0] == 7)
                        {
                            if((itemIndex - 1) == lastSelected || itemIndex > lastSelected)
                            {
                                scrollRequest = 2;
                                hintTimer = 6;
                                redrawCount = 0;
                            }
                            if((itemIndex + 1) == currentValue || itemIndex < currentValue)
                            {
                                scrollRequest = 1;
                                redrawCount = 6;
                                hintTimer = 0;
                            }
                        }
                        if(!isActionKey(textId) && scrollRequest == 0)
                        {
                            menuCursor[stackTop] = itemIndex;
                        }
                        if(isPressedIn(50, yOfScroller - 15, GameCanvas.getScreenWidth() - 100, 30) && !isActionKey(textId) && scrollRequest == 0)
                        {
                            // A press does not enter the entry at once. The cursor blinks for 6
                            // frames, and when blinkTimer reaches 0 a select key press is
                            // injected. Action-key entries never take this path.
                            blinkTimer = 6;
                            menuCursor[stackTop] = itemIndex;
                            lastIndex = itemIndex;
                        }
                    }
                    if(itemTable[stateStack[stackTop]][0] == 7)
                    {
                        itemOffset += 25;
                    } else
                    {
                        itemOffset += 31;
                    }
                }
            }
            // scroll arrows
            if(itemTable[stateStack[stackTop]][0] == 7)
            {
                // The scroll arrows flash while their timers count down to 0, then stay visible
                // while the window can still scroll.
                if(lastSelected > levelScores2[3] && lastSelected < levelScores2.length)
                {
                    if(hintTimer > 0)
                    {
                        hintTimer--;
                    }
                    if((hintTimer % 2) == 0)
                    {
                        cursorSprite.paintFrame(GameCanvas.graphics, 27, 0, 120, tranLimitBottom + 9, 0);
                    }
                }
                if(currentValue > levelScores2[0] && currentValue <= levelScores2[4])
                {
                    if(redrawCount > 0)
                    {
                        redrawCount--;
                    }
                    if((redrawCount % 2) == 0)
                    {
                        cursorSprite.paintFrame(GameCanvas.graphics, 26, 0, 120, tranLimitTop - 15, 0);
                    }
                }
            }
            needsRedraw = false;
        }
        menuAction = GameCanvas.getMenuKey();
        if(menuAction >= 0 || scrollRequest != 0)
        {
            // Select (18 or 5) is handled below only while stackTop < 10. The enter step at the
            // end also refuses to push at depth 10, so stateStack and menuCursor need room for
            // index 10.
            if(menuAction != 18 && menuAction != 5 || stackTop >= 10)
            {
                if(menuAction == 19)
                {
                    // back
                    if(stackTop > 0 && itemTable[stateStack[stackTop]][4] != -1)
                    {
                        // Back pops only if this is not the root menu and the menu has a right
                        // soft key ([4] not -1).
                        stackTop--;
                        GameCanvas.gameState = itemTable[stateStack[stackTop]][0];
                        if(GameCanvas.gameState == 7)
                        {
                            refreshState();
                        }
                    } else if(popupMode && GameCanvas.gameState == 32)
                    {
                        if(isAlternateMode)
                        {
                            GameCanvas.gameState = 10;
                        } else
                        {
                            GameCanvas.gameState = 14;
                        }
                        refreshState();
                        popupMode = false;
                        resumeAfterPause();
                    }
                }
            } else
            {
                // Only sets skipRender, which suppresses the soft keys this frame.
                if(popupMode && GameCanvas.getText(selectedAction).equals(GameCanvas.getText(32)))
                {
                    skipRender = true;
                }
                // The sound entry toggles musicToggle between 0 and 1. That value also picks which
                // of texts 18 and 19 is shown after its label.
                if(soundItemSelected != 0)
                {
                    if(musicToggle == 0)
                    {
                        stopSound();
                        inMenuMode = false;
                        saveGameState();
                    } else
                    {
                        inMenuMode = true;
                        popupMode = true;
                        refreshState();
                        saveGameState();
                    }
                    musicToggle = (musicToggle + 1) % 2;
                }
                if(vibrationItemSelected != 0)
                {
                    // countdown toggles the same way. setVibration gets true exactly when
                    // countdown is 0, and the device vibrates once on switching to 0.
                    countdown = (countdown + 1) % 2;
                    if(countdown == 0)
                    {
                        vibrate(vibrationTime);
                    }
                    saveGameState();
                    ((MoMIDlet) GloftCAOF.instance).setVibration(countdown == 0);
                }
            }
            if(menuAction != 1 && scrollRequest != 1)
            {
                if(menuAction == 2 || scrollRequest == 2)
                {
                    if(itemTable[stateStack[stackTop]][0] == 7)
                    {
                        if(lastSelected < levelScores2.length || spriteHeight != lastSelected)
                        {
                            // Moving down needs no skip here: the forward skip at the start of the
                            // next call moves past hidden entries.
                            menuCursor[stackTop]++;
                        }
                    } else
                    {
                        menuCursor[stackTop]++;
                    }
                    if(menuCursor[stackTop] > itemTable[stateStack[stackTop]].length - 5 - 1)
                    {
                        menuCursor[stackTop] = 0;
                    }
                }
            } else
            {
                if(itemTable[stateStack[stackTop]][0] == 7)
                {
                    if(currentValue > levelScores2[0] || spriteHeight != currentValue)
                    {
                        menuCursor[stackTop]--;
                    }
                } else
                {
                    menuCursor[stackTop]--;
                }
                if(menuCursor[stackTop] < 0)
                {
                    menuCursor[stackTop] = itemTable[stateStack[stackTop]].length - 5 - 1;
                }
                while(itemTable[itemTable[stateStack[stackTop]][5 + menuCursor[stackTop]]][0] == 9 && tickCount == 0 ||
                      itemTable[itemTable[stateStack[stackTop]][5 + menuCursor[stackTop]]][0] == 28 && isAlternateMode ||
                      itemTable[itemTable[stateStack[stackTop]][5 + menuCursor[stackTop]]][0] == 27 && isAlternateMode ||
                      itemTable[itemTable[stateStack[stackTop]][5 + menuCursor[stackTop]]][0] == 28 && (currentLevel == 18 || currentLevel == 19) ||
                      itemTable[itemTable[stateStack[stackTop]][5 + menuCursor[stackTop]]][0] == 27 && (currentLevel == 18 || currentLevel == 19) ||
                      !hasExtraItem && itemTable[itemTable[stateStack[stackTop]][5 + menuCursor[stackTop]]][0] == 21 ||
                      !allowsSpecial && itemTable[itemTable[stateStack[stackTop]][5 + menuCursor[stackTop]]][0] == 53 ||
                      !isGameMode() && itemTable[itemTable[stateStack[stackTop]][5 + menuCursor[stackTop]]][0] == 50 ||
                      !isGameMode() && itemTable[itemTable[stateStack[stackTop]][5 + menuCursor[stackTop]]][0] == 51 ||
                      !isGameMode() && itemTable[itemTable[stateStack[stackTop]][5 + menuCursor[stackTop]]][0] == 52 ||
                      itemTable[itemTable[stateStack[stackTop]][5 + menuCursor[stackTop]]][0] == 2 && hasFullVersion ||
                      !hasNotice && itemTable[itemTable[stateStack[stackTop]][5 + menuCursor[stackTop]]][0] == 20)
                {
                    // Moving up has to skip hidden entries backwards here. If it didn't, the
                    // forward skip at the start of the next call would push the cursor back onto
                    // the entry it just left.
                    menuCursor[stackTop]--;
                    if(menuCursor[stackTop] < 0)
                    {
                        menuCursor[stackTop] = itemTable[stateStack[stackTop]].length - 5 - 1;
                    }
                }
            }
            needsRedraw = true;
            GameCanvas.resetKeys();
        }
        if(hasBonus)
        {
            // Eases the scroll offset by 4 px a frame. From 25 it goes 21, 17, 13, 9, 5, 1, then
            // clamps to 0, so the scroll takes 7 frames.
            scrollSpeed -= 4;
            if(scrollSpeed <= 0)
            {
                hasBonus = false;
                scrollSpeed = 0;
            }
        }
        if(tickDrawingHelper)
        {
            scrollSpeed += 4;
            if(scrollSpeed >= 0)
            {
                tickDrawingHelper = false;
                scrollSpeed = 0;
            }
        }
        if(!skipRender)
        {
            setSoftKeys(itemTable[stateStack[stackTop]][3], itemTable[stateStack[stackTop]][4]);
            drawSoftKeys();
        }
        // enter the selected entry
        if((menuAction == 18 || menuAction == 5) && stackTop < 10 && soundItemSelected == 0 && vibrationItemSelected == 0)
        {
            // Enter: the chosen child's [0] becomes the new state and its row is pushed with its
            // cursor at 0. Toggle entries never push, because their selection was consumed above.
            GameCanvas.gameState = itemTable[itemTable[stateStack[stackTop]][5 + menuCursor[stackTop]]][0];
            if(Media.isPlaying(0))
            {
                stopSound();
            }
            lastIndex = menuCursor[stackTop];
            short nextMenu = itemTable[stateStack[stackTop]][5 + menuCursor[stackTop]];
            stackTop++;
            stateStack[stackTop] = nextMenu;
            menuCursor[stackTop] = 0;
            if(GameCanvas.gameState == 26)
            {
                refreshState();
            } else
            {
                playSound(11);
                startTransition(1, 3);
            }
        }
        return GameCanvas.gameState;
    }

    private static void updateFrameTimer()
    {
        elapsedTicks += frameStep;
        // Converts 40 ms frames into 66 ms ticks. The +16 rounds up when the remainder is at least
        // 50, and the remainder is carried, so it stays in -16..49. From 0: 40 gives 0 ticks
        // (carry 40), 80 gives 1 (carry 14), 54 gives 1 (carry -12).
        frameOffset = (elapsedTicks + 16) / 66;
        elapsedTicks -= frameOffset * 66;
        animPhase = GameCanvas.scaleTime(66) / 1000;
        if(lastInput == GameCanvas.currentKey)
        {
            if((GameCanvas.currentTime - lastTimestamp) > 300L)
            {
                lastTimestamp = GameCanvas.currentTime;
                return;
            }
        } else if(GameCanvas.currentKey != -1)
        {
            lastInput = GameCanvas.currentKey;
            lastTimestamp = GameCanvas.currentTime;
        }
    }

    final void updateGame() throws Exception
    {
        // A failing state handler is printed and swallowed, so handleInput and resetTouch still
        // run every frame. Media.update is skipped for that frame, though.
        try
        {
            // Keeps the previous frameDelay before forcing 40 ms for this frame.
            animTick3 = GameCanvas.frameDelay;
            GameCanvas.frameDelay = 40;
            frameStep = 40;
            // Per-frame layout defaults for runMenuScript. States 18, 23 and 25 override them
            // before calling it.
            boardWidth = 0;
            boardHeight = 30;
            updateFrameTimer();
            switch(GameCanvas.gameState)
            {
                case -1:
                    Media.load();
                    break;
                case 0:
                    initGame();
                    break;
                case 1:
                    chooseLanguage();
                    break;
                case 2:
                    updateMainMenu();
                    break;
                case 3:
                    updateSplash();
                    break;
                case 5:
                    handleSoftKey();
                    break;
                case 6:
                    drawCopyrightScreen();
                    break;
                case 7:
                    handleMenuExit();
                    break;
                case 8:
                    // The first pass picks the starting level (0 in game mode, otherwise 18) and
                    // goes to state 13. Entries leading to state 9 stay hidden until tickCount is
                    // nonzero; after that, state 8 leads to 25.
                    if(tickCount == 0)
                    {
                        currentLevel = isGameMode() ? 0 : 18;
                        GameCanvas.gameState = 13;
                        tickCount++;
                        if(!isGameMode())
                        {
                            saveGameState();
                        }
                        break;
                    }
                    GameCanvas.gameState = 25;
                    break;
                case 9:
                    resetLevel();
                    break;
                case 10:
                    updateState();
                    render();
                    if(GameCanvas.isKeyDown(18))
                    {
                        enterState(32);
                    }
                    break;
                case 11:
                    switch(runMenuScript())
                    {
                        case 12:
                            // Row [1] minus 70 gives the group, which lastKeyCode turns into a
                            // base of 4 per group. For example, [1] = 72 gives group 2 and base 8.
                            columnCount = itemTable[stateStack[stackTop]][1] - 70;
                            lastKeyCode = columnCount * 4;
                            break;
                        default:
                            break;
                    }
                    break;
                case 12:
                    switch(runMenuScript())
                    {
                        case 13:
                            // After a selection the pushed row is the chosen entry, and its [1]
                            // minus 42 is added to the base. For example, base 8 and [1] = 45 give
                            // level 11.
                            lastKeyCode += itemTable[stateStack[stackTop]][1] - 42;
                            currentLevel = lastKeyCode;
                            break;
                        default:
                            break;
                    }
                    break;
                case 13:
                    updateStage();
                    break;
                case 14:
                    updateGameState();
                    break;
                case 15:
                    updateSlideIn();
                    break;
                case 16:
                    updateSlideOut();
                    break;
                case 17:
                    updateConfirmScreen();
                    break;
                case 18:
                    backgroundFrame = 1;
                    boardHeight = -20;
                    boardWidth = 80;
                    if(Media.isPlaying(0))
                    {
                        stopSound();
                    }
                    runMenuScript();
                    break;
                case 19:
                    openSaveScreen();
                    break;
                case 22:
                    // inPaintPass is true only while this screen draws.
                    inPaintPass = true;
                    if(stackTop > 0 && itemTable[stateStack[stackTop]][4] != -1)
                    {
                        drawGameScreen();
                    }
                    inPaintPass = false;
                    break;
                case 23:
                    backgroundFrame = 1;
                    boardWidth = 80;
                    inPaintPass = true;
                    if(stackTop > 0 && itemTable[stateStack[stackTop]][4] != -1)
                    {
                        drawTextPage();
                    }
                    inPaintPass = false;
                    break;
                case 24:
                    handleCancelKey();
                    break;
                case 25:
                    backgroundFrame = 1;
                    boardHeight = 0;
                    boardWidth = 70;
                    switch(runMenuScript())
                    {
                        case 30:
                            // runMenuScript has just pushed the chosen entry, so popping two
                            // levels returns to the menu that opened this one.
                            stackTop -= 2;
                            GameCanvas.gameState = itemTable[stateStack[stackTop]][0];
                            break;
                        case 31:
                            resetSaveData();
                            stackTop -= 2;
                            GameCanvas.gameState = itemTable[stateStack[stackTop]][0];
                            // After a reset, a parent menu of type 7 sends play through state 8
                            // instead of back to that menu.
                            if(itemTable[stateStack[stackTop]][0] == 7)
                            {
                                GameCanvas.gameState = 8;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case 26:
                    if(isAlternateMode)
                    {
                        GameCanvas.gameState = 10;
                    } else
                    {
                        GameCanvas.gameState = 14;
                    }
                    popupMode = false;
                    resumeAfterPause();
                    break;
                case 27:
                    handleResetKey();
                    break;
                case 28:
                    switch(runMenuScript())
                    {
                        case 30:
                            stackTop -= 2;
                            GameCanvas.gameState = itemTable[stateStack[stackTop]][0];
                            break;
                        case 31:
                            cachedIndexes = null;
                            startNewGame(false);
                            break;
                        default:
                            break;
                    }
                    break;
                case 29:
                    startMusic();
                    break;
                case 32:
                    runMenuScript();
                    break;
                case 33:
                    runMenuScript();
                    break;
                case 34:
                    handleSlotKey();
                    break;
                case 35:
                    handleConfirmKey();
                    break;
                case 40:
                    handleRetry();
                    break;
                case 45:
                    drawOptionsScreen();
                    break;
                case 50:
                    GloftCAOF.openPage(7);
                    enterMenuState();
                    break;
                case 51:
                    GloftCAOF.openDefaultPage();
                    enterMenuState();
                    break;
                case 52:
                    GloftCAOF.openPage(2);
                    enterMenuState();
                    break;
                default:
                    break;
            }
            Media.update();
        }
        catch (Exception exception)
        {
            System.out.println("Game_update()");
            exception.printStackTrace();
        }
        handleInput(false);
        resetTouch();
    }
}
