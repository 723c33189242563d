import javax.microedition.lcdui.Image;

public final class GameEngine extends GameCanvas {

   static int actorTicks;
   static int actorPause;
   static short[][] cache;
   static int cacheSize;
   static int actorGait;
   static int camPauseTicks;
   static int tickCount = 0;
   static int columnCount;
   static int currentLevel;
   static int defaultDelay = 20;
   static int activeSlot = -1;
   static byte[] pageBuffer = new byte[28];
   static byte[] headerBuffer = new byte[5];
   public static int[] levelScores = new int[30];
   static int mode;
   static int playerStepX;
   static int playerStepY;
   static int playerCombo;
   static int fadeStep;
   static int fallbackY;
   public static Sprite backgroundSprite;
   public static Sprite cursorSprite;
   public static Sprite effectSprite;
   static int chainLength;
   static int chainIndex;
   static int[] chainIds;
   static int chainDirection = 0;
   static boolean hideHud;
   static boolean needsRedraw;
   static int pageTicks;
   static int[][] actionQueue;
   static int actionCounter;
   static boolean needsInit;
   static Sprite[] layers;
   static int infoScroll;
   static boolean fxDone;
   public static int statusValue;
   public static int statusLimit;
   public static int infoTicks;
   public static int statusTimer;
   public static int statusCount;
   public static int statusBonus;
   public static int statusLevel;
   public static int statusTotal;
   public static int statusFlags;
   static int dialogState;
   static int[] enemyY;
   static int enemyCount;
   static Image tc;
   static int playerSpeed;
   static int cursorSlot;
   static int[] bounds; // camera bounds
   static final int[] boundsFull;
   static final int[] boundsLimited;
   static final int[] buttonRect;
   static int cameraX;
   static int cameraY;
   static int cursorX2;
   static int cursorY2;
   static int playerAnim;
   static int setFlip;
   static int actorDir;
   static int anchorX;
   static int anchorY;
   static int selectedSlot;
   static int glowLevel;
   static int glowStep;
   static int defaultColor;
   static int colorStep;
   public static int focusIndex;
   public static boolean listReady;

   // Axis-aligned lines are drawn with a cached 64-pixel strip image; other lines use drawLine.
   public static void drawTiledLine(int x1, int y1, int x2, int y2, int rgb) {
      // enemyY is reused as a scratch pixel buffer; only its first 64 entries are written here.
      if (enemyY == null) enemyY = new int[4096];
      // The caller's clip is saved because every strip narrows it; it is restored at the end.
      int[] clip = new int[] {
         graphics.getClipX(),
         graphics.getClipY(),
         graphics.getClipWidth(),
         graphics.getClipHeight()
      };
      if (x1 == x2) { // vertical
         for (int i = 0; i < 64; i++) enemyY[i] = rgb;
         // The strip image is rebuilt only when the colour differs from the last one built. Its
         // 1x64 or 64x1 shape is not part of that check.
         if (enemyCount != rgb) {
            tc = Image.createRGBImage(enemyY, 1, 64, true);
            enemyCount = rgb;
         }
         int sy = Math.min(y1, y2);
         int ey = Math.max(y1, y2);
         // Only whole 64-pixel strips are drawn here. A span of 150 gives 2 strips plus a 22-pixel
         // remainder drawn under a narrower clip. The pixel at the larger end is not covered.
         int count = (ey - sy) / 64;
         for (int j = 0; j < count; j++) {
            GameCanvas.setClip(x1, sy + j * 64, 1, 64);
            GameCanvas.drawImage(tc, x1, sy + j * 64, 20);
         }
         if (count * 64 < ey - sy) {
            GameCanvas.setClip(x1, sy + count * 64, 1, ey - sy - count * 64);
            GameCanvas.drawImage(tc, x1, sy + count * 64, 20);
         }
      } else if (y1 == y2) { // horizontal
         int sx = Math.min(x1, x2);
         int ex = Math.max(x1, x2);
         for (int i = 0; i < 64; i++) enemyY[i] = rgb;
         if (enemyCount != rgb) {
            tc = Image.createRGBImage(enemyY, 64, 1, true);
            enemyCount = rgb;
         }
         int count = (ex - sx) / 64;
         for (int i = 0; i < count; i++) {
            GameCanvas.setClip(sx + i * 64, y1, 64, 1);
            GameCanvas.drawImage(tc, sx + i * 64, y1, 20);
         }
         if (count * 64 < ex - sx) {
            GameCanvas.setClip(sx + count * 64, y1, ex - sx - count * 64, 1);
            GameCanvas.drawImage(tc, sx + count * 64, y1, 20);
         }
      } else {
         graphics.setColor(rgb);
         graphics.drawLine(x1, y1, x2, y2);
      }
      GameCanvas.setClip(clip[0], clip[1], clip[2], clip[3]);
   }

   // Rotates a bitmap in 16.16 fixed point: walks the square destination and samples the source.
   static int[] rotateBitmap(int[] bitmap, int sourceWidth, int sourceHeight,
                             int rotationX, int rotationY, int rotationAngle,
                             int[] bounds) {
      // The destination side is width plus height, which is never less than the source diagonal,
      // so every rotated source pixel lands inside it. A 20x10 source gives a 30x30 result of 900
      // ints.
      int diagonalLength = (sourceWidth + sourceHeight);
      int diagonalHalf   = diagonalLength/2;

      int[] result = new int[diagonalLength*diagonalLength];
      int sin = GameCanvas.sin(rotationAngle);
      int cos = GameCanvas.cos(rotationAngle);
      int bmdx = cos<<8;
      int bmdy = sin<<8;
      int imdx = -sin<<8;
      int imdy = cos<<8;
      // The sampling origin is backed off from the rotation point by half the source height along
      // x and half the destination side along y, then shifted into 16.16 by the <<8 on the product
      // and <<16 on the point.
      int sox  = (0-(rotationX+sourceHeight/2) *cos+(rotationY+diagonalHalf)*sin<<8)+(rotationX<<16);
      int soy  = (0-(rotationX+sourceHeight/2) *sin-(rotationY+diagonalHalf)*cos<<8)+(rotationY<<16);

      int tsox, tsoy;
      tsox = sox;  tsoy=soy;

      int j=0;
      for (int i = 0; i<diagonalLength; i++)
      {
         int tsx, tsy;
         tsx = tsox; tsy = tsoy;
         for (int k = 0; k<diagonalLength; k++)
         {
            boolean outOfBounds;
            int xPos, yPos;
            xPos=(tsx>>16);
            yPos=(tsy>>16);
            outOfBounds =(xPos>=0 && xPos < sourceWidth) && (yPos>=0 && yPos < sourceHeight) ? false : true;
            // Destination pixels that sample outside the source are left at 0, which is fully
            // transparent in ARGB.
            if (!outOfBounds) result[j] = bitmap[yPos*sourceWidth+xPos];

            j++;
            tsx+=bmdx;
            tsy+=bmdy;
         }
         tsox+=imdx;
         tsoy+=imdy;
      }
      // The bounds report the result's top-left relative to the rotation point and its size. For
      // the 20x10 example with rotationX 50 this gives bounds[0] = 35 and a width of 30.
      bounds[0] = rotationX-diagonalHalf;
      bounds[1] = rotationY-diagonalHalf;
      bounds[2] = diagonalLength;
      bounds[3] = diagonalLength;
      return result;
   }

   private static void clampView() {
      cameraX = Math.max(cameraX, bounds[0]);
      cameraY = Math.max(cameraY, bounds[1]);
      // The max is applied before the min, so when the bounds are narrower than the 240x320 screen
      // the upper limit wins.
      cameraX = Math.min(cameraX, bounds[2] - 240);
      cameraY = Math.min(cameraY, bounds[3] - 320);
      anchorX = Math.max(anchorX, bounds[0]);
      anchorY = Math.max(anchorY, bounds[1]);
      anchorX = Math.min(anchorX, bounds[2]);
      // The anchor keeps 32 pixels clear of the bottom bound.
      anchorY = Math.min(anchorY, bounds[3] - 32);
   }

   private static int nodeSlot(int levelId) {
      // This maps to the even pairs 12, 14, 16 and 18; level 5 gives 14.
      return ((levelId % 4) * 2) + 10 + 2;
   }

   private static boolean isBranchSlot(int levelId) {
      if (levelId >= 16) return true;
      if (tickCount == 1) return true;
      if (levelId >= 16) return true;
      if (levelId < 0) return true;
      if (levelId == 0) return false;
      return (levelId % 4) == 0;
   }

   private static int findFreeSlot() {
      for (int i = 0; i < pageBuffer.length; i++){
         // This returns the index just before the first zero byte. {5,3,0,...} gives 1. A leading
         // zero, or no zero at all, gives -1.
         if (pageBuffer[i] == 0) return i-1;
      }
      return -1;
   }

   private static void resetLevel() {
      setSoundChannel(0);
      // The first ten calls each load one stage step and return. The level is only set up on the
      // call after that, with colorStep back at 0.
      if (colorStep < 10){
         drawLoadingHint(colorStep);
         loadStage();
         colorStep++;
         return;
      }
      colorStep = 0;

      Camera.setPosition(0, cameraX, cameraY);
      int targetLevel = findFreeSlot();
      activeSlot = targetLevel;
      // Java division truncates toward zero, so slot -1 gives column 0, and slot 9 gives column 2.
      columnCount = (targetLevel - 1) / 4;

      if (tickCount == 1) columnCount = -1;
      if (isBranchSlot(targetLevel)) {
         bounds = boundsFull;
         // buttonRect holds (x, y) pairs, so slot indices are even. Branch slots clamp to the pair
         // at 8.
         int dir = Math.min(columnCount << 1, 8),  off = 0;
         if (tickCount == 1) { dir = 6; off = -32; }
         cursorX2 = buttonRect[dir] + off;
         cursorY2 = buttonRect[dir + 1];
         actorDir = dir;
      } else {
         bounds = boundsLimited;
         int dir = nodeSlot(currentLevel);
         cursorX2 = buttonRect[dir];
         cursorY2 = buttonRect[dir + 1];
         actorDir = dir;
      }
      // Camera is centered on the anchor.
      anchorX = cursorX2; anchorY = cursorY2 - 16;
      cameraX = anchorX - 120; cameraY = anchorY - 160;
      selectedSlot = -1;
      playerSpeed = 0; cursorSlot = 0;
      setTransition(1, 1);
      gameState = 10;
      pageTicks = 0;
      playerAnim = 0;
      setFlip = 0;
      resetScene();
      hideHud = false;
      backgroundSprite = null;
   }

   // Fixed step of the given speed towards (dx, dy), never overshooting either axis.
   private static void computeStep(int speed, int dx, int dy) {
      int angle = GameCanvas.angleOf(dx, dy);
      Actor.delta[2] = GameCanvas.fixedMul(speed, GameCanvas.cos(angle));
      Actor.delta[3] = GameCanvas.fixedMul(speed, GameCanvas.sin(angle));
      // The step is clamped to the remaining distance, and to the raw delta when the rounded step
      // points the other way. Callers then reach the target exactly and detect arrival with ==.
      if (!GameCanvas.isSameSign(Actor.delta[2], dx) || Math.abs(Actor.delta[2]) > Math.abs(dx)) Actor.delta[2] = dx;
      if (!GameCanvas.isSameSign(Actor.delta[3], dy) || Math.abs(Actor.delta[3]) > Math.abs(dy)) Actor.delta[3] = dy;
   }

   private void updateState() {
      if(paused){
         enterState(32);
         return;
      }

      int col; int currentSlot; int i; int tx;

      // playerSpeed is the map state and cursorSlot its per-state counter. Key 19 in states 2 and
      // 3 skips the dialog.
      switch (playerSpeed) {
         case 0:
            fadeStep = cursorX2 - cameraX;
            fallbackY = cursorY2 - cameraY;
            tickTransition();
            if (mode == 0) {
               if (tickCount == 1) { playerSpeed = 2; break; }
               if(activeSlot>=0) playerSpeed = 1;
               else playerSpeed = 5;
            }
            break;
         case 1:
            col = layers[3].frameCount(5);
            if (cursorSlot < col && activeSlot>=0) { cursorSlot++;
            } else {  playerSpeed = 4; cursorSlot = 0; }
            break;
         case 2:
            switch (cursorSlot) {
               case 0:
                  startDialog(-1, toScreen(cursorX2), toScreen(cursorY2 + 32), 213);
                  cursorSlot++;
                  break;
               case 1:
                  if (dialogState == 0) { cursorSlot = 0; playerSpeed = 4; }
                  break;
               default:
                  break;
            }
            if (isKeyPressed(19)) {endDialog(); cursorSlot = 0; playerSpeed = 4;}
            break;
         case 3:
            // cursorSlot counts ticks. The dialog opens at 15, the count holds while it is open,
            // and once past 25 the cursor walks on.
            if (cursorSlot == 15) {
               int dir = (columnCount + 1) << 1;
               startDialog(-1, toScreen(buttonRect[dir]), toScreen(buttonRect[dir + 1] + 32), spriteIdFor(columnCount));
               cursorSlot++;
            } else if (cursorSlot > 25) {
               playerSpeed = 6; cursorSlot = 0;
            } else if (cursorSlot > 15) {
               if (dialogState == 0) cursorSlot++;
            } else cursorSlot++;
            if (isKeyPressed(19)) {endDialog(); cursorSlot = 0; playerSpeed = 6;}
            break;

         case 4:
            // On the tickCount == 1 path in limited bounds the target is always the first node
            // pair.
            if (bounds == boundsLimited && tickCount == 1) {
               currentSlot = nodeSlot(0);
            } else if (isBranchSlot(activeSlot)) {
               currentSlot = Math.min((columnCount + 1) * 2, 8);
            } else {
               currentSlot = nodeSlot(activeSlot);
            }
            tx = buttonRect[currentSlot];
            int ty = buttonRect[currentSlot + 1] - 16;
            if (actorDir == currentSlot) {
               anchorX =tx;
               anchorY =ty; selectedSlot = currentSlot; playerSpeed = 5;
            } else {
               computeStep(8, tx - anchorX, ty - anchorY);
               anchorX += Actor.delta[2]; anchorY += Actor.delta[3];
               if (anchorX == tx && anchorY == ty) { anchorX =tx; anchorY =ty; playerSpeed = 6; selectedSlot = currentSlot;
                  if(bounds==boundsFull && isBranchSlot(activeSlot))playerSpeed=3;}
            }
            break;

         case 5: // ROAMING
            int spdX = 0;
            int spdY = 0;
            int mov = 8;
            if (isKeyDown(3) || isKeyDown(7) || isKeyDown(13)) spdX -= mov;
            if (isKeyDown(4) || isKeyDown(9) || isKeyDown(15)) spdX += mov;
            if (isKeyDown(1) || isKeyDown(7) || isKeyDown(9)) spdY -= mov;
            if (isKeyDown(2) || isKeyDown(13) || isKeyDown(15)) spdY += mov;

            anchorX += spdX;
            anchorY += spdY;

            selectedSlot = -1;
            int length = buttonRect.length;
            // Each slot's hit box is 64 wide and runs from 48 above to 16 below its point; slot 10
            // extends 32 further down. The loop does not stop early, so the last matching slot
            // wins.
            for (i = 0; i < length; i += 2) {
               Actor.hitBox[0] = buttonRect[i] - 32;
               Actor.hitBox[2] = buttonRect[i] + 32;
               Actor.hitBox[1] = buttonRect[i + 1] - 48;
               Actor.hitBox[3] = buttonRect[i + 1] + 16;

               if (i == 10) Actor.hitBox[3] += 32;
               if (Actor.containsPoint(anchorX, anchorY, Actor.hitBox)) selectedSlot = i;
            }
            int curState = cellState(selectedSlot);
            if (selectedSlot >= 0 && curState != 0 && isKeyTapped(5)) {
               // Confirming the slot the cursor already stands on enters it. Any other slot starts
               // a walk there in state 6.
               if (actorDir == selectedSlot) {
                  if (actorDir == 10) {
                     playerSpeed = 8;
                     setTransition(2, 0);
                  } else if (selectedSlot < 8) {
                     playerSpeed = 7;
                     setTransition(2, 0);
                  } else {
                     playerSpeed = 10;
                     setTransition(2, 1);
                  }
                  break;
               } else {
                  playerSpeed = 6;
               }
            }
            break;

         case 6:
            int targetDx = buttonRect[selectedSlot];
            int targetDy = buttonRect[selectedSlot + 1];
            computeStep(8, targetDx - cursorX2, targetDy - cursorY2);
            int dx = Actor.delta[2];
            int dy = Actor.delta[3];
            cursorX2 += dx;
            cursorY2 += dy;
            if (cursorX2 == targetDx && cursorY2 == targetDy) {
               cursorX2 = targetDx; cursorY2 = targetDy;
               playerAnim = 0; actorDir = selectedSlot; playerSpeed = 5; break;
            }
            // Horizontal movement takes priority when picking the walking frame.
            playerAnim = 0;
            if (dx == 0 && dy == 0) break;
            if (dx != 0) { playerAnim = 1;
               if (dx > 0) {
                  setFlip = 0;        } else if(dx<0) setFlip = 1;
            } else {
               if (dy < 0) playerAnim = 13;
               else playerAnim = 14;
            }
            break;
         case 7:
            int nr1 = selectedSlot >> 1;
            int mp = nr1;
            // Slots 0 and 8 swap frames, so slot 0 faces down (14) and slot 8 faces up (13).
            if(nr1==0) mp = 4;
            else if(mp==4)mp = 0;
            switch (mp) {
               case 0: playerAnim = 13; break;
               case 1: playerAnim = 1;setFlip |= 0x1; break;
               case 2: playerAnim = 1;setFlip &= ~0x1; break;
               case 3:
               case 4: playerAnim = 14; break;
               default: break;
            }
            tickTransition();

            if (bounds != boundsLimited) {
               if (mode == 0) {
                  playerAnim = 13; columnCount = nr1;
                  bounds = boundsLimited;
                  actorDir = 10;
                  selectedSlot = actorDir;
                  cursorX2 = buttonRect[10]; cursorY2 = buttonRect[11] + 16;
                  anchorX = cursorX2; anchorY = cursorY2 - 16;
                  setTransition(1, 0);
               }
            } else {
               // While the transition runs in limited bounds the cursor rises one pixel per tick.
               cursorY2--;
               if (mode == 0) {
                  if (tickCount == 1) playerSpeed = 4;
                  else playerSpeed = 5;
                  playerAnim = 0;
               }
            }
            break;

         case 8:
            playerAnim = 14;
            tickTransition();

            if (bounds == boundsFull) {
               playerAnim = 0;
               if (mode == 0) playerSpeed = 5;

            } else {cursorY2++;
               if (mode == 0) {
                  actorDir = columnCount << 1; selectedSlot = actorDir;
                  bounds = boundsFull;
                  cursorX2 = buttonRect[actorDir]; cursorY2 = buttonRect[actorDir + 1];
                  anchorX = cursorX2; anchorY = cursorY2 - 16;
                  setTransition(1, 0);
               }
            }
            break;

         case 10:
            col = selectedSlot - 10;
            int dir = col >> 1;
            switch (dir) {
               case 1: playerAnim = 13; break;
               case 2: playerAnim = 1; setFlip |= 0x1; break;
               case 3: playerAnim = 1; setFlip &= ~0x1;break;
               default: break;
            }

            fadeStep = cursorX2 - cameraX;
            fallbackY = cursorY2 - cameraY;
            tickTransition();
            if (mode == 0) {
               playerSpeed = 11;
               // tickCount is bumped before the save so the stored state already counts this
               // entry.
               tickCount++;
               currentSlot  = cellIndex(selectedSlot);
               releaseResources();
               loadSprites();
               currentLevel = currentSlot;
               columnCount = currentSlot / 4;
               gameState = 13;
               hideHud = false;
               saveGameState();
            }
            break;
         default:
            break;
      }

      cameraX = anchorX - 120;
      cameraY = anchorY - 160;
      clampView();

      // The highlight colour pulses between 63 and 255.
      glowLevel += glowStep;
      if (glowLevel < 63) {
         glowStep = -glowStep; glowLevel = 63;
      } else if (glowLevel > 255) {
         glowStep = -glowStep; glowLevel = 255;
      }
      if(layers[45]!=null){
         layers[45].setFrameColor(7,glowLevel);
      }
   }

   private void drawEntities(boolean onlyBelow, int dx, int dy) {
      for (int i = 0; i < cacheSize; i++) {
         short[] b = cache[i];
         // Only cache rows tagged 79 are entities. b[9] picks the pass and b[6] the frame. Frames
         // of 26 and above are replaced by a column-dependent frame capped at 29.
         if (b[0] != 79) continue;
         // Entities are split into a pass behind the player and a pass in front of it.
         boolean drawThis = onlyBelow ? (b[9] == 0) : (b[9] == 1);
         if (!drawThis) continue;
         int action = cellState(b[7] << 1);
         boolean visible = !(b[7] >= 0 && action != b[8] && b[6] < 26);
         if (activeSlot>=0 && action == 2) {
            if (playerSpeed < 1 && tickCount!=1) {
               visible = b[8] == 0;
            }else if(b[7]<5){
               visible = b[8] == 1;
            }else if(b[7]==9){
               visible = true;
            }
         }
         if (!visible) continue;
         if(b[6]>=1 && b[6]<=5){
            layers[45].setFrame(7);
         }else if(b[6]>=15 && b[6]<=17){
            layers[45].setFrame(mapSlotA(columnCount));
         }else{
            layers[45].setFrame(0);
         }
         int m = b[6];
         if(b[6]>=26){
            m = Math.min(slotOffsetB(columnCount),29);
            layers[45].setFrame(mapSlotA(columnCount));
            if(action!=0){
               layers[45].setFrame(6);
            }
         }
         drawFrame(45, m, dx+b[2] - cameraX, dy+b[3] - cameraY, b[4]);
         if(b[6]==15 || b[6]==17 || b[6]==16) drawFrame(3, 48, dx+b[2] - cameraX, dy+b[3] - cameraY, b[4]);
      }
      // The frame choice on layer 45 is shared state, so it is reset for later draws.
      layers[45].setFrame(0);
   }

   private void render() {  // Entities behind the player, the player, then entities in front.
      graphics.setColor(0x000000);
      graphics.setClip(0, 0, 240, 320);
      graphics.fillRect(0, 0, 240, 320);

      int dx = 0;
      int rangeX = bounds[2] - bounds[0];
      // Bounds narrower than the screen are centred. A range of 200 gives dx = -20, and black bars
      // are painted over 0..20 and 220..240 afterwards.
      if (240 > rangeX) {
         dx = -(240 - rangeX) / 2;
      }

      // This returns before cameraY is shifted, so the shift and its restore below stay paired.
      if (playerSpeed == 11) {
         return;
      }

      if(bounds==boundsLimited) {
         layers[100].setFrame(mapSlotA(columnCount));
      }else{
         layers[100].setFrame(0);
      }

      Camera.setPosition(0, cameraX, cameraY);
      // Everything in this frame is drawn with the camera 32 pixels higher; the shift is undone at
      // the end.
      cameraY -= 32;

      if (cameraX < 0)
         Camera.drawBackdrop(graphics, -dx, 32, 0);
      else
         Camera.drawBackdrop(graphics, dx, 32, 0);

      boolean tipDln = !hideHud;
      int tipCameraY = 0;

      if(playerSpeed == 3 && cursorSlot<25) {
         int tX = buttonRect[(columnCount + 1) * 2];
         int tY = buttonRect[(columnCount + 1) * 2 + 1];
         // Of the cursor and the target character, the one lower on screen is drawn second so it
         // overlaps the other.
         boolean mark1 = tY > cursorY2;
         drawEntities(true, dx, tipCameraY);
         if(mark1)drawFrame(1, playerAnim, dx+cursorX2 - cameraX, cursorY2 - cameraY, setFlip);
         else drawCharacter(tX, tY);
         if(!mark1)drawFrame(1, playerAnim, dx+cursorX2 - cameraX, cursorY2 - cameraY, setFlip);
         else drawCharacter(tX, tY);
         drawEntities(false, dx, tipCameraY);
      }else {
         drawEntities(true, dx, tipCameraY);
         drawFrame(1, playerAnim, dx+cursorX2 - cameraX, cursorY2 - cameraY, setFlip);
         drawEntities(false, dx, tipCameraY);
      }

      if (dx < 0) {
         graphics.setColor(0x000000);
         graphics.fillRect(0, 0, -dx, 320);
         graphics.fillRect(-dx + rangeX, 0, (240 - rangeX) / 2, 320);
      }

      if (dialogState != 0) {
         tipDln = false;
         updateDialog();
      }

      if (playerSpeed == 1) {
         int col = layers[3].frameCount(5);

         int tX = 0;
         int tY = 0;
         if (isBranchSlot(activeSlot)) {
            tX = buttonRect[(columnCount + 1) * 2];
            tY = buttonRect[(columnCount + 1) * 2 + 1];
         } else {
            int dir = nodeSlot(activeSlot);
            tX = buttonRect[dir];
            tY = buttonRect[dir + 1];
         }

         if (cursorSlot < col && activeSlot >= 0) {
            layers[3].drawFrame(graphics, 5 , cursorSlot, dx+tX - cameraX, tY - cameraY, 0);
         }
         boolean isLevel = activeSlot == 0 && pageBuffer[1] == 0;

         if (isLevel) {
            drawScrollingMessage(0, getString(200), dx+tX - cameraX, tY - cameraY -50, 10, 1, 26, 17);
         }
      }

      int stt = 0;
      int cell = cellIndex(selectedSlot);
      if (selectedSlot >= 0) {
         stt = 18;
         int txt = 172;
         if (tipDln) {
            if (cellState(selectedSlot) != 0) {
               if (selectedSlot == 10) {
                  txt = 69;
               } else {
                  cell = cellIndex(selectedSlot);
                  if (selectedSlot > 10) {
                     txt = messageIdFor(cell);
                     drawSlotList(cell, 132, 43);
                  } else {
                     // Node slots map to text ids 70 upward. From slot 6 on, one extra is added,
                     // so slot 4 gives 72, slot 6 gives 74 and id 73 is not used.
                     txt = 70 + (selectedSlot >= 6 ? ((selectedSlot >> 1) + 1) : (selectedSlot >> 1));
                  }
               }
            }
            // defaultColor holds the last shown cell, so the info state resets once per selection
            // change.
            if (defaultColor != cell) {
               // The selection changed: reset the per-selection info state.
               infoScroll = 0;
               fxDone = false;
               listReady = false;
               focusIndex = 0;
               infoTicks = 0;
               needsInit = true;
               defaultColor = cell;
            }
            int yy = 0;

            // These ids get a title line at the top, which pushes the wrapped text down to 25.
            if ((txt > 75 && txt != 172) || (txt >= 42 && txt <= 67)) {
               drawTextLine(0, getString(iconIdFor(cell)), 120, 5, 1);
               yy = 25;
            } else {
               yy = 14;
            }

            drawWrappedText(graphics, getString(txt), 120, yy, 1, 2, 220, 0, 10, 5);
         }
      }

      if(tipDln) {
         cursorSprite.paint(graphics,12,0,252,0);
         cursorSprite.paint(graphics,0,37,266,0);
         drawNumber(headerBuffer[1], 52, 263, 2, 0);
         if (selectedSlot > 10 && selectedSlot!=18) {
            drawTextLine(0, getString(171), 235, 282, 24);
            if(cell>=0){
               drawTextLine(0, String.valueOf(levelScores[cell]), 235, 300, 24);
            }
         }
      }
      if (playerSpeed >= 4) { drawFrame(45, stt, dx+anchorX - cameraX, anchorY - cameraY, 0); }

      // The transition is painted in the centred frame; fadeStep is shifted for that call only.
      fadeStep += dx;
      paintTransition();
      if(!hideHud) {
         setPopup(8, dialogState!=0?5:-1);
         drawFrame();
      }
      fadeStep -= dx;
      cameraY += 32;
   }
}
