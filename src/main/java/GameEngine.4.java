import javax.microedition.midlet.MIDlet;

public final class GameEngine extends GameCanvas
{
   static int                             pendingState  = -1;

   static int                             animCounter;

   static int                             scrollStep;

   static byte[]                          byteBuffer1;

   static byte[]                          saveBytes;

   static int                             animTick2;

   static int                             tickCount     = 0;

   static int                             lastKeyCode   = -1;

   static int                             columnCount;

   static int                             currentLevel;

   static int                             finishFlag;

   static int                             hitCount2;

   static byte[]                          pageBuffer    = new byte[28];

   static byte[]                          headerBuffer  = new byte[5];

   public static int[]                    levelScores1  = new int[30];

   public static short[]                  cardValues    = new short[210];

   static int                             cheatInput;

   static int                             scrollSpeed;

   static int                             objectCount;

   static int                             digitCount;

   static int                             firstLevelId;

   public static byte[]                   mapData;

   public static Sprite                   backgroundSprite;

   public static Sprite                   effectSprite;

   static int                             textBoxCount;

   static int                             animTick3;

   static boolean                         inMenuMode;

   static int                             boardWidth    = 80;

   static int                             boardHeight   = 50;

   static int                             stackTop      = 0;

   static int[]                           stateStack;

   static int[]                           menuCursor;

   static int                             fxTimer       = 0;

   static int                             messageBoxes  = 0;

   static final short[][]                 itemTable;

   static int[]                           levelScores2;

   static int                             anchorIndex;

   static int                             currentValue;

   static int                             lastAnchor;

   static int                             menuItemId;

   static boolean                         intro;

   static int                             hitCount;

   static int                             redrawCount;

   static int                             countdown;

   static boolean                         highScoresShown;

   public static int                      cursorFrame;

   static boolean                         hideHud;

   static boolean                         isAlternateMode;

   static boolean                         needsRedraw;

   static int                             actionCounter;

   static int                             lastIndex;

   int                                    showSkipText  = 0;

   static boolean                         firstRun;

   static boolean                         goBack;

   static int[]                           menuItemIds;

   public static int                      screenMode;

   static int                             lastSelected;

   static int                             menuCacheLevel;

   static int                             caretX;

   static boolean                         hasEvent;

   public static int                      bestScore;

   public static boolean                  isLocked;

   public static int                      cameraZ;

   static final int[]                     cellOffsets;

   static boolean                         fxDone;

   public static int                      gemCount;

   public static int[]                    iconPositions;

   public static int                      textX;

   public static int                      defensePower;

   public static int                      luck;

   public static String                   playerName;

   public static boolean                  cheatEnabled;

   static boolean                         isOnline;

   static int                             introState;

   static long                            introStartTime;

   static Sprite[]                        layers;

   static String                          font2;

   static Sprite                          font;

   static int[]                           colorIndexes;

   static Sprite                          mainLayer;

   static Sprite                          headerSprite;

   static int                             caretY;

   public static char[]                   charBuffer;

   public static int                      pageRight;

   public static int                      pageLeft;

   public static int                      pageWidth;

   public static int                      slideOffset;

   public static int                      slideStep;

   public static int                      alphaLevel;

   public static int                      fontSize;

   public static int                      focusIndex;

   static int[]                           levelData;

   public static int                      animOffset;

   public static boolean                  instantLayout;

   private static void drawScoreRows(int left, int top, int right, int[] values, int style) throws Exception
   {

      int[] columnX = { 320, 350, 380, 410 };
      final int x = left;
      int y = top;
      int y1;
      int y2;
      int y3;
      y += 30;
      GameCanvas.graphics.setColor(16744448);
      // Each row starts at a fixed y from columnX minus animOffset and moves up as animOffset
      // grows, locking at its target once reached or when instantLayout is set. E.g. target 100
      // and animOffset 200 draw the first line at 120; from 220 on it stays at 100.
      if ((y1 = columnX[0] - animOffset) <= y || instantLayout) y1 = y;
      GameCanvas.graphics.drawLine(x, y1, right - left, y1);
      y++;
      y += 1;
      if ((y2 = columnX[0] - animOffset + 10) <= y || instantLayout) y2 = y;
      GameCanvas.graphics.drawLine(x, y2, right - left, y2);
      y++;
      if ((y3 = columnX[0] - animOffset + 20) <= y || instantLayout) y3 = y;
      GameCanvas.graphics.drawLine(x, y3, right - left, y3);
      int labelX = cellOffsets[3];
      int labelY;
      int equalsY;
      int total;
      int totalY;
      int totalX;
      y += 8;
      if ((labelY = columnX[1] - animOffset) <= y || instantLayout) labelY = y;
      drawTextLine(style, GameCanvas.getString(170), labelX, labelY, 24);
      if ((equalsY = columnX[2] - animOffset) <= y || instantLayout) equalsY = y;
      drawTextLine(style, "=", 148, equalsY, 20);
      // A total above this level's best sets isLocked and is stored in levelScores1, which
      // saveGameState writes out. isLocked is not cleared here, so the label keeps showing on
      // later frames.
      if ((total = values[0] + values[1] + values[2]) > levelScores1[currentLevel])
      {
         isLocked = true;
         levelScores1[currentLevel] = total;
      }
      // The total row arrives last, so fxDone becomes true only when the whole layout is in place.
      if ((totalY = columnX[3] - animOffset) <= y || instantLayout)
      {
         totalY = y;
         fxDone = true;
      }
      // E.g. left 20 and right 220 give 220 - 40 + 18 = 198.
      totalX = right - (x << 1) + 18;
      drawTextLine(style, String.valueOf(total), totalX, totalY, 24);
      if (isLocked) drawTextLine(3, GameCanvas.getString(169), totalX, totalY + 24, 24);
   }

   private static void openMenu() throws Exception
   {
      loadSprites();
      GameCanvas.loadPackData(font2, 1);
      // With the HUD hidden, 13 is written to the current stack slot and state 32 is entered;
      // stackTop is not moved.
      if (hideHud)
      {
         stateStack[stackTop] = 13;
         GameCanvas.gameState = 32;
      }
      else
      {
         if (cheatEnabled)
         {
            menuCursor[stackTop] = lastSelected;
            cheatEnabled = false;
         }
         GameCanvas.gameState = 7;
      }
      needsRedraw = true;
   }

   private void updateSoundMenu() throws Exception
   {
      switch (runMenuScript())
      {
         // 30 stops sound and 31 starts it; with goBack set the menu returns to state 6 instead of
         // popping the stack. The choice is saved at once.
         case 30:
            redrawCount = 1;
            if (inMenuMode)
            {
               stopSound();
               inMenuMode = false;
            }
            if (goBack)
            {
               GameCanvas.gameState = 6;
            }
            else
            {
               stackTop--;
               GameCanvas.gameState = itemTable[stateStack[stackTop]][0];
            }
            goBack = false;
            saveGameState();
            break;
         case 31:
            redrawCount = 0;
            if (!inMenuMode)
            {
               inMenuMode = true;
               playSequence();
            }
            if (goBack)
            {
               GameCanvas.gameState = 6;
            }
            else
            {
               stackTop--;
               GameCanvas.gameState = itemTable[stateStack[stackTop]][0];
            }
            goBack = false;
            saveGameState();
            break;
         default:
            break;
      }
   }

   private void updateSoundOptions() throws Exception
   {
      boardWidth = 80;
      boardHeight = -20;
      switch (runMenuScript())
      {
         case 30:
            if (inMenuMode)
            {
               stopSound();
               inMenuMode = false;
            }
            // Pops two levels, back past the screen that opened these options.
            stackTop -= 2;
            GameCanvas.gameState = itemTable[stateStack[stackTop]][0];
            saveGameState();
            break;
         case 31:
            playSequence();
            stackTop -= 2;
            GameCanvas.gameState = itemTable[stateStack[stackTop]][0];
            saveGameState();
            break;
         case 36:
            if (inMenuMode)
            {
               stopSound();
               inMenuMode = false;
            }
            stackTop -= 2;
            GameCanvas.gameState = itemTable[stateStack[stackTop]][0];
            saveGameState();
            break;
         case 37:
            // Playback restarts only when the level changes or sound is off.
            if (Camera.volume != 33 || !inMenuMode)
            {
               Camera.setVolume(33);
               stopSound();
               playSequence();
            }
            stackTop -= 2;
            GameCanvas.gameState = itemTable[stateStack[stackTop]][0];
            saveGameState();
            break;
         case 38:
            if (Camera.volume != 66 || !inMenuMode)
            {
               Camera.setVolume(66);
               stopSound();
               playSequence();
            }
            stackTop -= 2;
            GameCanvas.gameState = itemTable[stateStack[stackTop]][0];
            saveGameState();
            break;
         case 39:
            if (Camera.volume != 100 || !inMenuMode)
            {
               Camera.setVolume(100);
               stopSound();
               playSequence();
            }
            stackTop -= 2;
            GameCanvas.gameState = itemTable[stateStack[stackTop]][0];
            saveGameState();
            break;
         default:
            break;
      }
   }

   private void updateExitConfirm() throws Exception
   {
      switch (runMenuScript())
      {
         case 30:
            stackTop -= 2;
            GameCanvas.gameState = itemTable[stateStack[stackTop]][0];
            playSequence();
            break;
         case 31:
            GameCanvas.gameState = -1;
            backgroundSprite = null;
            break;
         default:
            break;
      }
   }

   private void updateHelp() throws Exception
   {
      if (!highScoresShown)
         backgroundSprite.paintAnimFrame(GameCanvas.graphics, 1, 0, 120, 160, 0);
      else
      {
         int zeroA = 0, zeroB = 0, zeroC = 0;
         int bounds[] = new int[4];

         effectSprite.getAnimFrameRect(bounds, zeroA, zeroB, zeroC, 0, 0);
         final int boundsW = bounds[2] - bounds[0];
         final int boundsH = bounds[3] - bounds[1];
         final int originX = 120 - (boundsW >> 1);
         final int originY = 160 - (boundsH >> 1);
         if (isAlternateMode) render();
         else
            drawGame();
         GameCanvas.graphics.setColor(0);
         GameCanvas.graphics.fillRect(originX, originY + 20 - 13, 240, boundsH - 13);
         effectSprite.paintAnimFrame(GameCanvas.graphics, 0, 0, originX - bounds[0], originY - bounds[1], 0);
      }
      final int hintId = itemTable[stateStack[stackTop]][2];
      boardWidth = 80;
      drawSprite(mainLayer);
      font.setPalette(0);
      if (hintId > 0 || highScoresShown)
      {
         drawTextLine(0, GameCanvas.getString(hintId), 120, hideHud ? 70 : 135 - boardWidth, 17);
      }
      setPopup(itemTable[stateStack[stackTop]][3], itemTable[stateStack[stackTop]][4]);
      drawFrame();

      int lines = 1;
      int maxWidth = 110;
      final int scrollOffsetX = 0;
      int lineGap = 5;
      int textCenterX = 120;
      String desc;
      String rawText;

      // Pages 0 and 1 use strings 242 and 243 on one line; page 2 uses string 38 over four lines
      // with icons.
      if (gemCount < 2) desc = GameCanvas.getString(242 + gemCount);
      else
         desc = GameCanvas.getString(38);
      switch (gemCount)
      {
         case 0:
         case 1:
            lines = 1;
            maxWidth = 200;
            textCenterX = 120;
            break;
         case 2:
            lines = 4;
            lineGap = 15;
            maxWidth = 200;
            textCenterX = 140;
            break;
         default:
            break;
      }
      rawText = "";
      // '^' marks a line break in the help text
      for (int ci = 0, len = desc.length(); ci < len; ci++)
         if (desc.charAt(ci) == '^') rawText += "\n";
         else
            rawText += desc.charAt(ci);
      final String text = rawText;
      drawSprite(headerSprite);
      textX = 50;
      drawWrappedText(GameCanvas.graphics, text, textCenterX, 100, lines, 2, maxWidth, scrollOffsetX, 20, lineGap);
      // The icon sheet is loaded once, from pack "/31", the first time help is drawn.
      if (layers[6] == null)
      {
         GameCanvas.openPack("/31");
         loadSpriteSheet(6, 6, true, false);
         GameCanvas.closePack();
      }
      if (gemCount == 2)
      {
         // currentTime modulo the frame count loops each icon's animation.
         layers[6].paintAnimFrame(GameCanvas.graphics, 0, GameCanvas.currentTime % layers[6].getFrameCount(0), textX, iconPositions[0] + 15, 0);
         layers[6].paintAnimFrame(GameCanvas.graphics, 1, GameCanvas.currentTime % layers[6].getFrameCount(1), textX, iconPositions[1] + 20, 0);
         layers[6].paintAnimFrame(GameCanvas.graphics, 3, GameCanvas.currentTime % layers[6].getFrameCount(3), textX, iconPositions[2] + 20, 8);
      }
      final int key;
      if ((key = GameCanvas.getPressedKey()) >= 0) switch (key)
      {
         case 18:
            // Cycles the pages 0, 1, 2 and back to 0.
            gemCount = ++gemCount % 3;
            break;
         case 19:
            // Back only works when there is a parent screen and this entry's [4] is not -1.
            if (stackTop > 0 && itemTable[stateStack[stackTop]][4] != -1)
            {
               stackTop--;
               GameCanvas.gameState = itemTable[stateStack[stackTop]][0];
               drawSprite(mainLayer);
               gemCount = 0;
               playSequence();
            }
         default:
            break;
      }
      // The page label is 1-based, e.g. "1/3" on page 0.
      drawTextLine(0, new StringBuffer().append(gemCount + 1).append("/3").toString(), 120, 320 - (hideHud ? 58 : 20),
            17);
   }

   private void updateAbout() throws Exception
   {
      backgroundSprite.paintAnimFrame(GameCanvas.graphics, 1, 0, 120, 160, 0);
      final int hintId;
      if ((hintId = itemTable[stateStack[stackTop]][2]) > 0 && !hideHud)
      {
         drawSprite(mainLayer);
         font.setPalette(0);
         drawTextLine(0, GameCanvas.getString(hintId), 120, hideHud ? 80 : 135 - boardWidth, 17);
      }
      setPopup(itemTable[stateStack[stackTop]][3], itemTable[stateStack[stackTop]][4]);
      drawFrame();
      // Limits the scrolling text to a band starting 25 below the title and ending 30 above the
      // screen bottom.
      GameCanvas.graphics.setClip(0, (hideHud ? 80 : 135 - boardWidth) + 25, 240,
            320 - (hideHud ? 80 : 135 - boardWidth) - 55);
      if (playerName == null)
      {
         String versionText;
         int versionIndex;
         // "X.X.X" in the text is replaced with the MIDlet version
         if ((versionIndex = (versionText = GameCanvas.getString(40)).indexOf("X.X.X")) >= 0) versionText = new StringBuffer()
               .append(
                     versionText.substring(0, versionIndex)).append(
                     ((MIDlet) GloftCAOF.instance).getAppProperty("MIDlet-Version")).append(
                     versionText.substring(versionIndex + 5)).toString();
         // The built text is cached in playerName; setting it to null, as the back key does,
         // forces a rebuild with the version filled in.
         playerName = versionText;
      }
      drawSprite(headerSprite);
      int lines, msgTotal, msgWidth;
      // msgWidth is the height of the clipped area minus 40; with hideHud off and boardWidth 80
      // the top is 55, giving 320 - 55 - 40 = 225. Adding two line steps (line height + 5) gives
      // msgTotal, and lines is msgTotal divided by one step.
      lines = (msgTotal = (msgWidth = 320 - (hideHud ? 80 : 135 - boardWidth) - 40)
                                     + (5 + headerSprite.lineHeight) * 2)
              / (5 + headerSprite.lineHeight);
      final int scrollOffsetY;
      // defensePower is a fixed-point scroll distance; the text is drawn that far above the bottom
      // edge.
      scrollOffsetY = GameCanvas.fromFixed(defensePower);
      final boolean finished;
      if ((finished = drawWrappedText(GameCanvas.graphics, playerName, 120, 320 - scrollOffsetY, 1, 2, 240, luck,
            lines, 5)))
         if (defensePower > GameCanvas.toFixed(msgTotal) * 2)
         {
            defensePower = 0;
            luck = 0;
         }
      // Scaled by animTick3 so speed follows frame time; at 66 it adds 2 pixels per frame.
      defensePower += GameCanvas.toFixed(2) * animTick3 / 66;
      // Each time the scroll passes msgTotal, luck (the first line drawn) moves on by one and the
      // offset drops by one line step, so the text keeps scrolling line by line.
      if (!finished && defensePower > GameCanvas.toFixed(msgTotal))
      {
         luck++;
         defensePower -= GameCanvas.toFixed(5 + headerSprite.lineHeight);
      }
      final int key;
      if ((key = GameCanvas.getPressedKey()) >= 0) switch (key)
      {
         case 19:
            if (stackTop > 0 && itemTable[stateStack[stackTop]][4] != -1)
            {
               playerName = null;
               stackTop--;
               GameCanvas.gameState = itemTable[stateStack[stackTop]][0];
               drawSprite(mainLayer);
               defensePower = 0;
               luck = 0;
               playSequence();
            }
         default:
            break;
      }
      // The clip is put back to the full 240x320 screen so later drawing is not cut.
      GameCanvas.graphics.setClip(0, 0, 240, 320);
   }

   private static void handleMenuInput() throws Exception
   {
      // Makes the next openMenu restore the cursor from lastSelected.
      cheatEnabled = true;
      int pressed = 0;
      for (int key = 0; key != menuItemIds.length; key++)
         if (GameCanvas.isKeyDown(key))
         {
            pressed = menuItemIds[key];
            // Key 19 held together with a mapped key resets the anchor and jumps to state 29.
            if (GameCanvas.isKeyDown(19))
            {
               anchorIndex = 0;
               hitCount = 0;
               currentValue = levelScores2[anchorIndex];
               lastAnchor = levelScores2[anchorIndex + 4];
               GameCanvas.gameState = 29;
               PointerHandler.processKey(26);
            }
            // Cleared so the same press is not read again next frame.
            GameCanvas.clearKey(key);
         }
      if (PointerHandler.processKey(pressed))
      {
         menuCursor[stackTop] = lastSelected;
         GameCanvas.gameState = 29;
      }
      PointerHandler.paint(GameCanvas.graphics);
   }

   private void updateNotice() throws Exception
   {
      GameCanvas.graphics.setColor(0);
      GameCanvas.graphics.fillRect(0, 0, 240, 320);
      drawWrappedText(GameCanvas.graphics, GameCanvas.getString(231), 120, 106, 17, 1, 240, 0, 10, 15);
      setPopup(6, -1);
      drawFrame();
      final int key;
      if ((key = GameCanvas.getPressedKey()) >= 0) switch (key)
      {
         case 18:
            PointerHandler.init(GameCanvas.getString(20), lastIndex);
            GameCanvas.gameState = 40;
            break;
         default:
            break;
      }
   }

   private static void openSaveScreen() throws Exception
   {
      PointerHandler.init(GameCanvas.getString(20), lastIndex);
      GameCanvas.gameState = 40;
   }

   private void updateTitleMenu() throws Exception
   {
      screenMode = 2;
      boolean loaded;
      // Music is restarted only when channel 0 is not already playing.
      if (!(loaded = Camera.isPlaying(0))) playSequence();
      switch (runMenuScript())
      {
         case 20:
            GameCanvas.gameState = 19;
            break;
         case 21:
            GameCanvas.gameState = 40;
            break;
         default:
            break;
      }
   }

   private void updateQuitToMenuConfirm() throws Exception
   {
      switch (runMenuScript())
      {
         case 30:
            stackTop -= 2;
            GameCanvas.gameState = itemTable[stateStack[stackTop]][0];
            playSequence();
            break;
         case 31:
            loadGameState();
            resetToMenu();
            break;
         default:
            break;
      }
   }

   private void updateRetryConfirm() throws Exception
   {
      switch (runMenuScript())
      {
         case 30:
            stackTop -= 2;
            GameCanvas.gameState = itemTable[stateStack[stackTop]][0];
            playSequence();
            break;
         case 31:
            loadGameState();
            hideHud = false;
            GameCanvas.gameState = 13;
            actionCounter = -10;
            pendingState = 10;
            break;
         default:
            break;
      }
   }

   private static void startNewGame(boolean reset)
   {
      hideHud = false;
      // Load errors are printed and swallowed; finishGameLoad still runs and switches to state 14.
      try
      {
         processState(-4);
         processState(-3);
      }
      catch (Exception e)
      {
         e.printStackTrace();
      }
      resetGame(reset);
      try
      {
         clearCaches();
         // "/6".charAt(1) - '0' is 6, so level 0 opens pack "/6" and level 3 opens "/9".
         GameCanvas.openPack("/" + Integer.toString(currentLevel + ("/6".charAt(1) - '0')));
         int zero = 0, levelValue;
         Camera.resetLayer(4);
         byte data1[], data2[], data3[];
         levelValue = getLevelValue(4);
         data1 = GameCanvas.readPackEntry(6);
         data2 = GameCanvas.readPackEntry(7);
         data3 = GameCanvas.readPackEntry(8);
         Camera.loadLayer(4, data1, data2, data3, layers[levelValue + 100], false, 16, 0, 0);
         Camera.setLayerOrigin(4, zero, zero);
         // The layer data is kept in these fields after the pack is closed.
         byteBuffer1 = data2;
         saveBytes = data3;
         processState(3);
         processState(4);
         GameCanvas.closePack();
      }
      catch (Exception e)
      {
         e.printStackTrace();
      }
      finishGameLoad(reset);
   }

   private static void finishGameLoad(boolean reset)
   {
      restoreState();
      Actor.init();
      Actor.reset();
      // A new game takes the default value; a continue restores the player value and counters[1]
      // from headerBuffer, then reloads the save.
      if (reset) Actor.player.value = Actor.defaultValue;
      else
      {
         Actor.player.value = headerBuffer[0];
         Actor.counters[1] = headerBuffer[1];
         try
         {
            loadGameState();
         }
         catch (Exception e)
         {
            e.printStackTrace();
         }
      }
      // counters[2] mirrors the starting value in both cases.
      Actor.counters[2] = Actor.player.value;
      needsRedraw = true;
      GameCanvas.gameState = 14;
      backgroundSprite = null; // Dispose
      playAlertSound();
   }

   static void advanceStage(boolean markPage)
   {
      hideHud = false;
      levelData = null;
      // Same transition as resetToMenu, enterEndState and a confirmed retry: state 13 with
      // actionCounter -10, and pendingState naming where to go next.
      GameCanvas.gameState = 13;
      actionCounter = -10;
      if (isOnline)
      {
         pendingState = 13;
         loadSprites();
      }
      else pendingState = 10;
      // Level 18 wraps to 0; offline, level 16 jumps to 19; level 19 pushes state 42 and waits on
      // 16. Only other levels unlock the next page, and only below 28 so pageBuffer stays in
      // range.
      if (currentLevel == 18)
      {
         currentLevel = 0;
         pendingState = 10;
      }
      else if (!isOnline && currentLevel == 16)
      {
         currentLevel = 19;
         pendingState = 13;
         loadSprites();
      }
      else if (currentLevel == 19)
      {
         loadSprites();
         pendingState = 16;
         stateStack[++stackTop] = 42;
      }
      else
         if (markPage && currentLevel + 1 < 28) pageBuffer[currentLevel + 1] = 1;
      if (isOnline)
      {
         int levelIdx;
         // find the index of the single set bit
         for (levelIdx = 0; Actor.levelInfo != null; levelIdx++)
            if (Actor.levelInfo.params[19] >> levelIdx == 1) break;
         if (Actor.levelInfo != null)
         {
            columnCount = levelIdx - 1;
            currentLevel = columnCount * 4 + Actor.levelInfo.params[20];
         }
      }
      // Cleared before saving, so the next advance takes the offline path unless isOnline is set
      // again.
      isOnline = false;
      saveGameState();
   }

   private static void resetToMenu()
   {
      hideHud = false;
      GameCanvas.gameState = 13;
      actionCounter = -10;
      pendingState = 29;
      loadSprites();
      try
      {
         playSequence();
      }
      catch (Exception e)
      {}
      resetTimer();
   }

   private static void enterEndState()
   {
      hideHud = false;
      GameCanvas.gameState = 13;
      actionCounter = -10;
      pendingState = 45;
   }

   private void updateGameState() throws Exception
   {
      try
      {
         if (GameCanvas.interrupted)
            enterState(32);
         else
         {
            update();
            // update() may change state; drawing this frame only continues while still in state
            // 14.
            if (GameCanvas.gameState != 14) return;
            // A timed-out game ends and returns to the menu before anything is drawn.
            if (isGameMode() && timeExpired())
            {
               GloftCAOF.onGameEnd();
               resetToMenu();
               return;
            }
            drawGame();
            if (!hasPendingScript())
            {
               drawHud();
               if (messageIdFor(currentLevel) != 69 && introState <= 2)
               {
                  drawIntroText(GameCanvas.getString(messageIdFor(currentLevel)), 120, 120, 0);
               }
            }
            if (!hideHud)
            {
               setPopup(8, hasPendingScript() ? 5 : -1);
               drawFrame();
            }
            paintTransition();
            if (hasEvent) resetDialogState();
            handleInput(true);
         }
      }
      catch (Exception e)
      {
         System.out.println("UpdateGameState_GAMEPLAY_UPDATE()");
         e.printStackTrace();
      }
   }

   private static void drawIntroText(String text, int x, int y, int style)
   {
      charBuffer = text.toCharArray();
      switch (introState)
      {
         case 0:
         {
            if (slideInMessage(text, x, y))
            {
               introStartTime = GameCanvas.currentTime;
               introState++;
            }
            break;
         }
         case 1:
         {
            // After slide-in, it waits 20 time units, then moves 20 pixels left per call until
            // past -240, one screen width.
            if (GameCanvas.currentTime - introStartTime > 20) slideOffset -= 20;
            slideInMessage(text, x + slideOffset, y);
            if (slideOffset < -240) introState++;
            break;
         }
         case 2:
            // States above 2 do nothing; updateGameState only calls this while introState is 2 or
            // less.
            introState++;
            slideStep = slideOffset = 0;
            break;
         default:
            break;
      }
   }

   private static void saveGameState()
   {
      // Save layout, 581 bytes: 0 last index, 3 countdown, 4 tick count, 5 last key code, 6..33
      // page flags, 34 finish flag, 35 hit count, 36..40 header buffer, 41..460 the 210 card
      // values as shorts, 461..580 the 30 scores as ints. Bytes 1 and 2 are never written and stay
      // zero. loadGameState reads back with the same offsets, so change both together.
      try
      {
         // header, page flags, header buffer, 210 shorts, 30 ints
         byte[] data = new byte[581];
         // A -1 is written once so the next load still sees a first run; lastIndex itself becomes
         // 0 from here on.
         if (lastIndex == -1)
         {
            data[0] = (byte) lastIndex;
            lastIndex = 0;
         }
         else
            data[0] = (byte) lastIndex;
         data[3] = (byte) countdown;
         data[4] = (byte) tickCount;
         data[5] = (byte) lastKeyCode;
         // Page flag 0 is always stored as 1 whatever pageBuffer[0] holds; only slots 1..27 are
         // copied, while the load reads all 28 from offset 6.
         data[6] = 1;
         for (int slot = 1; slot < 28; slot++)
            data[6 + slot] = pageBuffer[slot];
         data[6 + 28] = (byte) finishFlag;
         data[6 + 28 + 1] = (byte) hitCount2;
         for (int idx = 0; idx < 5; idx++)
            data[6 + 28 + 1 + 1 + idx] = headerBuffer[idx];
         int off = 6 + 28 + 1 + 1 + 5;
         for (int ci = 0; ci < 210; ci++)
         {
            GameCanvas.writeShort(data, off, cardValues[ci]);
            off += 2;
         }
         // 6+28+1+1+5 = 41, plus 210*2 = 461; thirty 4-byte ints then end exactly at 581.
         int off2 = 6 + 28 + 1 + 1 + 5 + 210 * 2;
         for (int si = 0; si < 30; si++)
         {
            GameCanvas.writeInt(data, off2, levelScores1[si]);
            off2 += 4;
         }
         GameCanvas.saveRecord("SCOMSAV", data);
      }
      catch (Exception e)
      {
         e.printStackTrace();
      }
   }

   private static void loadGameState() throws Exception
   {
      try
      {
         byte data[];
         // With no record, defaults are built and written back by resetSaveData.
         if ((data = GameCanvas.loadRecord("SCOMSAV")) == null)
         {
            lastIndex = -1;
            resetSaveData();
            firstRun = true;
         }
         else
         {
            lastIndex = data[0];
            // A stored -1 counts as a first run with index 0.
            if (lastIndex == -1)
            {
               lastIndex = 0;
               firstRun = true;
            }
            countdown = data[3];
            tickCount = data[4];
            lastKeyCode = data[5] == 0xFF ? -1 : data[5];
            for (int slot = 0; slot < 28; slot++)
               pageBuffer[slot] = data[6 + slot];
            finishFlag = data[6 + 28];
            hitCount2 = data[6 + 28 + 1];
            for (int idx = 0; idx < 5; idx++)
               headerBuffer[idx] = data[6 + 28 + 1 + 1 + idx];
            int off = 6 + 28 + 1 + 1 + 5;
            for (int cardIdx = 0; cardIdx < 210; cardIdx++)
            {
               cardValues[cardIdx] = GameCanvas.readShort(data, off);
               off += 2;
            }
            int off2 = 6 + 28 + 1 + 1 + 5 + 210 * 2;
            for (int scoreIdx = 0; scoreIdx < 30; scoreIdx++)
            {
               levelScores1[scoreIdx] = GameCanvas.readInt(data, off2);
               off2 += 4;
            }
         }
      }
      catch (Exception e)
      {
         e.printStackTrace();
      }
   }

   private static void resetSaveData() throws Exception
   {
      int idx;
      tickCount = 0;
      // 0xFF only exists to be written into byte 5 by the save below; afterwards the in-memory
      // value goes back to -1.
      lastKeyCode = 0xFF;
      pageBuffer[0] = 1;
      Camera.setVolume(100);
      for (idx = 1; idx < 28; idx++)
         pageBuffer[idx] = 0;
      finishFlag = 0;
      hitCount2 = 0;
      for (idx = 0; idx < 5; idx++)
         headerBuffer[idx] = 0;
      // A fresh save holds 0 and 3 here; finishGameLoad copies these into the player value and
      // counters[1] when continuing.
      headerBuffer[1] = 3;
      headerBuffer[0] = 0;
      // seven values per entry
      for (idx = 0; idx < cardValues.length;)
      {
         // 210 / 7 = 30 entries, each a 3 followed by six zeros. The loop relies on the length
         // being a multiple of 7, or the inner writes would run past the end.
         cardValues[idx++] = 3;
         cardValues[idx++] = 0;
         cardValues[idx++] = 0;
         cardValues[idx++] = 0;
         cardValues[idx++] = 0;
         cardValues[idx++] = 0;
         cardValues[idx++] = 0;
      }
      for (idx = 0; idx < levelScores1.length; idx++)
         levelScores1[idx] = 0;
      try
      {
         saveGameState();
      }
      catch (Exception e)
      {
         e.printStackTrace();
      }
      lastKeyCode = -1;
      columnCount = 0;
   }

   private static void loadMenuSprites() throws Exception
   {
      colorIndexes = new int[2];
      colorIndexes[0] = 0xFF0000;
      colorIndexes[1] = 0x00FF00;
      mainLayer = new Sprite();
      headerSprite = new Sprite();
      GameCanvas.openPack("/3");
      short[] spriteTable = (short[]) GameCanvas.readPackObject(0);
      mainLayer.load(GameCanvas.readPackEntry(1), 0);
      headerSprite.load(GameCanvas.readPackEntry(2), 0);
      for (int idx = 0; idx < mainLayer.paletteCount; idx++)
         mainLayer.buildCache(idx, 0, -1, -1);
      for (int idx = 0; idx < headerSprite.paletteCount; idx++)
         headerSprite.buildCache(idx, 0, -1, -1);
      GameCanvas.closePack();
      // The char map is set after the pack closes, since the table was already read into memory.
      mainLayer.setCharMap(spriteTable);
      headerSprite.setCharMap(spriteTable);
      drawSprite(mainLayer);
   }

   private static void drawSprite(Sprite newFont)
   {
      font = newFont;
   }

   static void drawTextLine(int style, String text, int x, int y, int size)
   {
      drawSpacedText(style, text, x, y, size, -1, -1);
   }
}
