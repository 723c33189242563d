import com.mbizglobal.MoMIDlet;

import java.util.Hashtable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameEngine extends GameCanvas {
   static int bgOffsetX;
   static int bgOffsetY;
   static byte[] resourceBytes;
   static byte[] auxBytes;
   static Hashtable objectTable = new Hashtable<>();
   static Hashtable actors = new Hashtable<>();
   static short[][] ent;
   static int cacheSize;
   static int globalCounter = 0;
   static byte[] stateBytes = new byte[28];
   static byte[] optionBytes = new byte[5];
   static boolean isPaused;
   public static byte[] scriptBytes;
   public static Sprite cursor;
   public static Sprite overlaySprite;
   public static int[][] mapGrid;
   public static int[] mapRow;
   static boolean host = false;
   static int cursorX;
   static int cursorY;
   static int missionTimer = 0;
   static int leftSoftKey = 0;
   static int rightSoftKey = 0;
   static int vibrationOff;
   static boolean dialogPaused;
   static boolean selectionChanged;
   int gameStateFlag = 0;
   static boolean secondaryFlag;
   public static int textX;
   public static int[] iconPositions;
   public static int defensePower;
   public static int luck;
   public static int hp;
   static int ammo;
   static int sp;
   static Sprite[] layers;
   static Sprite font;
   static Sprite mainLayer;
   static Sprite headerSprite;
   public static int extraValue;
   static int extraTimer;
   static int extraIndex;
   public static int extraCount;
   public static int rotationX;
   public static int keyRepeatCount;
   public static int highlightX;
   public static int cursorFrame;
   public static int cameraX;
   public static int cameraY;
   public static int cameraZ;
   static int canvasHeight;
   public static boolean isDragging;
   public static final int[] arrowDX;
   public static final int[] arrowDY;
   public static int maxDistance;
   static int cursorX2;
   static int cursorY2;
   static int scratchB;
   static int scratchC;
   static int scratchD;
   static int messageId;
   static int scratchF;
   static boolean pendingCommand;
   static int lastFrame;
   public static int[] lineBreaks;
   public static int lineCount;
   static int maxLineWidth;
   static boolean richText;
   public static short[] dialogStates;
   public static long unlockMask;
   static int touchMode;
   static int scrollX;
   static int scrollY;
   static int tapX;
   static int tapY;
   public static int demoTime;
   static Image lockImage;

   // Copies a frame; when addRef is set, builds a faded copy with the given alpha instead.
   private static void copyFrame(Sprite npc, int src, int dst, int alpha, boolean addRef) {
      int[] a = npc.framePixels[src];
      int[] b = new int[a.length];
      System.arraycopy(a, 0, b, 0, b.length);
      npc.framePixels[dst] = b;
      if (addRef) {
         // The copy made above is replaced by a fresh, all-zero array.
         npc.framePixels[dst] = new int[npc.framePixels[src].length];

         for(int i = 0; i < npc.framePixels[src].length; ++i) {
            // Pixels with zero alpha or RGB 0xFF00FF stay 0 in the new frame, i.e. transparent.
            if ((npc.framePixels[src][i] & -16777216) != 0 && (npc.framePixels[src][i] & 16777215) != 16711935) {
               npc.framePixels[dst][i] = (alpha & 255) << 24 | npc.framePixels[src][i] & 16777215 | alpha & 255;
            }
         }
      } else {
         npc.applyAlpha(dst, alpha);
      }

      ++npc.version;
   }

   private static void loadObjects(int rank) {
      byte[] data = GameCanvas.loadResource(rank);
      int length = data.length;
      short offset = 0;

      while(offset < length) {
         // Each record is one length byte followed by that many shorts. obj[1] is the lookup key,
         // so a repeated key replaces the earlier table entry, but ent keeps both. ent must have
         // room for every record.
         int objLen = data[offset++] & 255;
         short[] obj = new short[objLen];

         for(int j = 0; j < objLen; ++j) {
            obj[j] = GameCanvas.readShort(data, offset);
            offset += 2;
         }

         actors.put(new Integer(obj[1]), obj);
         ent[cacheSize++] = obj;
         int status = Actor.getKind(obj);
         unlockMask |= Actor.kindMask(status);
      }

   }

   private static void clampBounds() {
      for(int i = 0; i < cacheSize; ++i) {
         short[] o = ent[i];
         // Type 3 entries of size 180 are widened to 240 by moving x left 30, and of size 240
         // raised to 320 by moving y up 40. The result is then kept inside the map. For example, x
         // 10 becomes -20 and then 0; with bgOffsetX 30 the upper limit is 30 * 16 - 240 = 240.
         if (o[0] == 3) {
            if (o[6] == 180) {
               o[2] = (short)(o[2] - 30);
               o[2] = (short)Math.max(0, o[2]);
               o[2] = (short)Math.min(bgOffsetX * 16 - 240, o[2]);
               o[6] = 240;
            }

            if (o[7] == 240) {
               o[3] = (short)(o[3] - 40);
               o[3] = (short)Math.max(0, o[3]);
               o[3] = (short)Math.min(bgOffsetY * 16 - 320, o[3]);
               o[7] = 320;
            }
         }
      }

   }

   // Computes each object's bounding box from the chain of nodes it references.
   private static void updateObjectBounds() {
      for(int j = 0; j < cacheSize; ++j) {
         short[] o = ent[j];
         short first = -1;
         short last = -1;
         if (o[0] == 53) {
            first = o[7];
            last = o[8];
         } else if (o[0] == 18) {
            first = o[9];
         } else if (o[0] == 35) {
            first = o[13];
         } else if (o[0] == 59) {
            first = o[7];
         } else if (o[0] == 64) {
            first = o[8];
         }

         if (first > 0) {
            short nat = first;
            int minX = Integer.MAX_VALUE;
            int maxX = Integer.MIN_VALUE;
            int minY = Integer.MAX_VALUE;
            int maxY = Integer.MIN_VALUE;

            // Follows each node's a[6] link. It stops at the explicit last node (type 53 only), on
            // returning to the first node, or on a link that is not positive. A first index of 0
            // or less means no chain.
            while(nat > 0) {
               short[] a = Actor.getNode(nat);
               minX = Math.min(minX, a[2]);
               minY = Math.min(minY, a[3]);
               maxX = Math.max(maxX, a[2]);
               maxY = Math.max(maxY, a[3]);
               if (nat == last || (nat = a[6]) == first) {
                  break;
               }
            }

            o[2] = (short)minX;
            o[3] = (short)minY;
            // Each object type keeps its width and height at different indices. These must match
            // the type checks above.
            if (o[0] == 53) {
               o[9] = (short)(maxX - minX);
               o[10] = (short)(maxY - minY);
            } else if (o[0] == 18) {
               o[12] = (short)(maxX - minX);
               o[13] = (short)(maxY - minY);
            } else if (o[0] == 35) {
               o[15] = (short)(maxX - minX);
               o[16] = (short)(maxY - minY);
            } else if (o[0] == 59) {
               o[8] = (short)(maxX - minX);
               o[9] = (short)(maxY - minY);
            } else if (o[0] == 64) {
               o[12] = (short)(maxX - minX);
               o[13] = (short)(maxY - minY);
            }
         }
      }

   }

   private static void initSprites() {
      Sprite npc = layers[1];
      int z = 6;
      int a = 0;

      int i;
      int alpha;
      // Builds three faded copies of layers[1]: frames 6-8 from frame 0 and 9-11 from frame 4, at
      // alpha 170, 136 and 102.
      for(i = 0; i < 2; ++i) {
         if (i == 1) {
            z = 9;
            a = 4;
         }

         for(alpha = z; alpha < z + 3; ++alpha) {
            int alphaValue = 170;
            if (alpha == z + 1) {
               alphaValue = 136;
            } else if (alpha == z + 2) {
               alphaValue = 102;
            }

            copyFrame(npc, a, alpha, alphaValue, true);
         }
      }

      if (layers[46] != null) {
         npc = layers[46];

         for(i = 0; i < 1; ++i) {
            // Frames 2-6 of layers[46] are copies of frame 0, fading by 34 per step from 170 down
            // to 34.
            for(alpha = 2; alpha < 7; ++alpha) {
               int alphaValue = 170;
               if (alpha == 3) {
                  alphaValue = 136;
               } else if (alpha == 4) {
                  alphaValue = 102;
               } else if (alpha == 5) {
                  alphaValue = 68;
               } else if (alpha == 6) {
                  alphaValue = 34;
               }

               copyFrame(npc, 0, alpha, alphaValue, true);
            }
         }
      }

      if (layers[30] != null) {
         layers[30].applyAlpha(0, 32);
         layers[30].translucent = true;
         layers[30].cacheFrame(0, 0, -1, -1);
         layers[30].cacheFrame(1, 0, -1, -1);
         layers[30].buildCache();
      }

      if (layers[29] != null) {
         mapGrid = new int[layers[29].frameCount][];
         mapRow = new int[layers[29].frameCount << 1];

         // mapRow holds width and height pairs, so frame 3 uses mapRow[6] and mapRow[7]. mapGrid
         // keeps a pixel copy of each frame.
         for(int w = 0; w < layers[29].frameCount; ++w) {
            int width = layers[29].getFrameWidth(w);
            int height = layers[29].getFrameHeight(w);
            mapRow[w << 1] = width;
            mapRow[(w << 1) + 1] = height;
            mapGrid[w] = new int[width * height];
            int[] frameData = (int[])layers[29].getFrameData(w);
            System.arraycopy(frameData, 0, mapGrid[w], 0, mapGrid[w].length);
         }
      }

      if (layers[43] != null) {
         layers[43].applyAlpha(0, 136);
      }

   }

   protected final void pointerPressed(int x, int y) {
      cameraY = x;
      cameraZ = y;
      // In states 13 and 14 the tap position is taken on press; elsewhere it is taken on release.
      // -1000 means no touch.
      if (GameCanvas.currentState != 14 && GameCanvas.currentState != 13) {
         rotationX = -1000;
         keyRepeatCount = -1000;
         highlightX = -1000;
         cursorFrame = -1000;
         cameraX = -1000;
      } else {
         rotationX = x;
         keyRepeatCount = y;
         highlightX = x;
         cursorFrame = x;
         cameraX = y;
      }

      if (vibrationOff == 0) {
         vibrate2(maxDistance);
      }

      PointerHandler.onPress(x, y);
   }

   protected final void pointerDragged(int x, int y) {
      cursorFrame = x;
      cameraX = y;
      PointerHandler.onDrag(x, y);
   }

   protected final void pointerReleased(int x, int y) {
      cameraY = -1000;
      cameraZ = -1000;
      if (GameCanvas.currentState != 14 && GameCanvas.currentState != 13) {
         rotationX = x;
         keyRepeatCount = y;
         highlightX = x;
         cursorFrame = x;
         cameraX = y;
      } else {
         rotationX = -1000;
         keyRepeatCount = -1000;
         highlightX = -1000;
         cursorFrame = -1000;
         cameraX = -1000;
      }

      GameCanvas.handlePointerUp();
      PointerHandler.onRelease(x, y);
   }

   public static boolean isPressedIn(int x, int y, int w, int h) {
      return isTouchInRect(x, y, x + w, y + h);
   }

   private static boolean isTouchInRect(int x1, int y1, int x2, int y2) {
      // Edges are excluded here, while the press and drag checks include them.
      return rotationX > x1 && keyRepeatCount > y1 && rotationX < x2 && keyRepeatCount < y2;
   }

   public static boolean isTouchInWorldRect(int x1, int y1, int x2, int y2) {
      return isTouchInRect(GameCanvas.toPixels(x1 - Actor.viewX), GameCanvas.toPixels(y1 - Actor.viewY), GameCanvas.toPixels(x2 - Actor.viewX), GameCanvas.toPixels(y2 - Actor.viewY));
   }

   private static boolean isPressInRect(int x, int y, int w, int h) {
      return x <= cameraY && cameraY <= x + w && y <= cameraZ && cameraZ <= y + h;
   }

   private static boolean isDragInRect(int x, int y, int w, int h) {
      return x <= cursorFrame && cursorFrame <= x + w && y <= cameraX && cameraX <= y + h;
   }

   private static void updateTabs() {
      if (GameCanvas.currentState != 14 || hasPendingScript()) {
         // Soft key zones sit in the bottom strip from y 297. During play without a pending script
         // they shrink to the 30-pixel corners. Choosing one soft key clears the other.
         if (cursorX > -1 && isPressedIn(0, 297, 60, 23)) {
            rightSoftKey = 0;
            leftSoftKey = 1;
         }

         if (cursorY > -1 && isPressedIn(180, 297, 60, 23)) {
            leftSoftKey = 0;
            rightSoftKey = 1;
         }

      } else {
         if (cursorX > -1 && isPressedIn(0, 297, 30, 23)) {
            rightSoftKey = 0;
            leftSoftKey = 1;
         }

         if (cursorY > -1 && isPressedIn(210, 297, 30, 23)) {
            leftSoftKey = 0;
            rightSoftKey = 1;
         }

      }
   }

   private static void resetTouch() {
      rotationX = -1000;
      keyRepeatCount = -1000;
      cursorFrame = -1000;
      cameraX = -1000;
   }

   public static boolean hasTouch() {
      return rotationX != -1000 || keyRepeatCount != -1000;
   }

   private void handleInput(boolean repeat) {
      if (repeat) {
         if (GameCanvas.currentState != 14) {
            return;
         }

         if (hasPendingScript() || Actor.player.action == 49) {
            if (isTouchInRect(0, 0, 240, 297)) {
               this.keyPressed(-5);
            }

            return;
         }

         boolean alt = Actor.player.hasFlag(2048);
         // Touch is mapped to keys around the player's bounds: inside is select, sides are left
         // and right, above and below are up and down. The corners go to 1/3 normally or 7/9 with
         // flag 2048. Branch order decides overlapping areas.
         int[] d = Actor.player.getBounds(alt ? arrowDY : arrowDX);
         if (isDragging || isTouchInWorldRect(d[0], d[1], d[2], d[3])) {
            this.keyPressed(-5);
            isDragging = false;
         } else if (!alt && isTouchInWorldRect(d[2], d[1], GameCanvas.toFixed(240) + Actor.viewX, GameCanvas.toFixed(297) + Actor.viewY) || alt && isTouchInWorldRect(d[2], Actor.viewY, GameCanvas.toFixed(240) + Actor.viewX, d[3])) {
            this.keyPressed(-4);
         } else if (!alt && isTouchInWorldRect(Actor.viewX, d[1], d[0], GameCanvas.toFixed(297) + Actor.viewY) || alt && isTouchInWorldRect(Actor.viewX, Actor.viewY, d[0], d[3])) {
            this.keyPressed(-3);
         } else if (isTouchInWorldRect(d[0], Actor.viewY, d[2], d[1])) {
            this.keyPressed(-1);
         } else if (isTouchInWorldRect(d[0], d[3], d[2], GameCanvas.toFixed(297) + Actor.viewY)) {
            this.keyPressed(-2);
         } else if (!alt && isTouchInWorldRect(Actor.viewX, Actor.viewY, d[0], d[1])) {
            this.keyPressed(49);
         } else if (!alt && isTouchInWorldRect(d[2], Actor.viewY, GameCanvas.toFixed(240) + Actor.viewX, d[1])) {
            this.keyPressed(51);
         } else if (alt && isTouchInWorldRect(Actor.viewX, d[3], d[0], GameCanvas.toFixed(297) + Actor.viewY)) {
            this.keyPressed(55);
         } else if (alt && isTouchInWorldRect(d[2], d[3], GameCanvas.toFixed(240) + Actor.viewX, GameCanvas.toFixed(297) + Actor.viewY)) {
            this.keyPressed(57);
         } else if (Actor.player.moveMode == 131072 && cursorFrame - highlightX > 0 && cursorFrame > GameCanvas.toPixels(d[2] - Actor.viewX)) {
            this.keyReleased(-3);
            this.keyPressed(-4);
         } else if (Actor.player.moveMode == 131072 && cursorFrame != -1000 && cursorFrame - highlightX < 0 && cursorFrame < GameCanvas.toPixels(d[0] - Actor.viewX)) {
            this.keyReleased(-4);
            this.keyPressed(-3);
         }

         if (hasTouch()) {
            clearNegativeKeys();
         }

      } else {
         if (GameCanvas.currentState != 40) {
            updateTabs();
         }

         // The strip below the 240x320 play area acts as select. Outside states 14 and 10 it is
         // released at once.
         if (isPressedIn(0, 320, 240, canvasHeight - 320)) {
            this.keyPressed(-5);
            if (GameCanvas.currentState != 14 && GameCanvas.currentState != 10) {
               this.keyReleased(-5);
            }
         }

         switch(GameCanvas.currentState) {
         case 2:
            for(int i = 0; i < 7; ++i) {
               // Rows are 25 pixels apart but 28 tall, so neighbours overlap by 3 pixels. There a
               // drag selects the lower row and a tap the upper one. For example, row 2 spans y
               // 115-143.
               if (isDragInRect(0, 73 + i * 25 - 8, 240, 28) && i != this.gameStateFlag) {
                  selectionChanged = true;
                  this.gameStateFlag = i;
               }

               if (isPressedIn(0, 73 + i * 25 - 8, 240, 28)) {
                  missionTimer = 6;
                  break;
               }
            }
            break;
         case 6:
         case 13:
         case 16:
         case 17:
            setPopup(-1, -1);
            if (isTouchInRect(0, 0, 240, 320)) {
               this.keyPressed(-5);
               this.keyReleased(-5);
            }
            break;
         case 10:
            if (isTouchInRect(0, 0, 240, 320)) {
               if (touchMode == 5) {
                  // Stored in scrolled screen coordinates, with the same 32-pixel offset used for
                  // screen-fixed dialogs.
                  tapX = rotationX + scrollX;
                  tapY = keyRepeatCount + scrollY - 32;
               }

               this.keyPressed(-5);
            }
            break;
         case 14:
            return;
         case 15:
            if (isTouchInRect(0, 0, 240, 320)) {
               this.keyPressed(-5);
            }
            break;
         default:
            break;
         }

         if (hasTouch()) {
            clearNegativeKeys();
         }

      }
   }

   private static void clearNegativeKeys() {
      for(int k = 0; k < 20; ++k) {
         if (GameCanvas.touchKeyCodes[k] < 0) {
            GameCanvas.keyCodes[k] = GameCanvas.touchKeyCodes[k];
         }
      }

   }

   GameEngine(Object mid, Object app) {
      super(mid, app);
      int[] ordinal1 = new int[]{110, 111};
      if (isGameMode()) {
         try {
            lockImage = Image.createImage("/lock.png");
            String demotime = ((MIDlet)GloftCAOF.midlet).getAppProperty("DEMOTIME");
            if (demotime != null) {
               demoTime = Integer.parseInt(demotime);
            }
         } catch (Exception e) {
            // missing image or malformed property: keep defaults
         }

         resetTimer();
      }

      loadVibrationSettings();
   }

   private static void loadVibrationSettings() {
      try {
         String mvibrate = ((MIDlet)GloftCAOF.midlet).getAppProperty("MVIBRATE");
         // A missing property throws here and leaves host false, which turns vibration off.
         host = mvibrate.indexOf("true") != -1;
      } catch (Exception e) {
         // property missing: vibration stays off
      }

      if (!host) {
         vibrationOff = 1;
         ((MoMIDlet)GloftCAOF.midlet).setVibration(host);
      }

      try {
         String vtime = ((MIDlet)GloftCAOF.midlet).getAppProperty("VIBRATIONTIME");
         // On a missing or malformed value maxDistance keeps its earlier value, which
         // pointerPressed uses as the vibration length.
         maxDistance = Integer.parseInt(vtime.trim());
      } catch (Exception e) {
         // property missing or malformed: keep default duration
      }

   }

   private void drawGame() throws Exception {
      GameCanvas.setClip(0, 0, 240, 320);
      if (isPaused) {
         GameCanvas.clearRect(0, 0, 240, 320);
      } else {
         // Drawing errors are caught and logged so drawGame still returns normally.
         try {
            Actor.drawWorld();
            Actor.drawObjects(-1);
            updateDialog();
         } catch (Exception e) {
            System.out.println("gameDraw()");
            e.printStackTrace();
         }

      }
   }

   private static void startDialog(int progressId, int xId, int yId, int textId) {
      cursorX2 = 1;
      scratchC = xId;
      scratchD = yId;
      messageId = textId;
      scratchF = progressId;
      cursorY2 = 0;
      scratchB = 0;
      lastFrame = 0;
   }

   // Advances and draws the speech bubble; returns true when no dialog is showing.
   private static boolean updateDialog() {
      // cursorX2 is the dialog phase: 0 none, 1 opening, 2 showing text, 3 closing.
      if (cursorX2 == 0) {
         return true;
      } else {
         int msgX = Actor.viewX;
         int msgY = Actor.viewY;
         boolean asTile = false;
         // A negative progress id means the bubble is placed relative to the scrolled screen
         // (scrollY + 32) rather than the world view. Such a dialog also leaves dialogStates
         // untouched on close.
         if (scratchF < 0) {
            asTile = true;
         }

         if (asTile) {
            msgX = GameCanvas.toFixed(scrollX);
            msgY = GameCanvas.toFixed(scrollY + 32);
         }

         int boxX = 120;
         int screenY = GameCanvas.toPixels(scratchD - msgY);
         int flip = 0;
         int lineIncr = 2;
         int boxY;
         if (pendingCommand) {
            boxY = 160;
            ++lineIncr;
         } else {
            // Bit 0 of flip is set when the speaker is at or right of msgX + 30720, which moves
            // the box 20 pixels right. Bit 1 puts it 15 pixels below the speaker instead of 60
            // above. Screen-fixed dialogs never set bit 1.
            flip = scratchC < msgX + 30720 ? 0 : 1;
            boxX = 120 + ((flip & 1) != 0 ? 20 : -20);
            if (!asTile) {
               flip |= scratchD < msgY + 40960 ? 2 : 0;
            }

            boxY = screenY + ((flip & 2) != 0 ? 15 : -60);
         }

         String text = GameCanvas.getText(messageId);
         Sprite spr = layers[2];
         // Frame counter for the opening and closing animations. It is reset to 0 when the closing
         // phase starts.
         int frame = cursorY2++;
         int START = 41;
         int LOOP = 43;
         int END = 42;
         // Speakers in the middle band use different bubble animations. Screen-fixed dialogs use
         // another set.
         if (scratchC > msgX + 15360 && scratchC < msgX + 30720 + 15360) {
            START = 70;
            LOOP = 72;
            END = 71;
            if (asTile) {
               START = 65;
               LOOP = 67;
               END = 66;
            }
         }

         // Command dialogs skip the opening animation and use three lines per page. Entering phase
         // 3 closes them at once, without the closing animation.
         if (pendingCommand) {
            if (cursorX2 < 2) {
               cursorX2 = 2;
            } else if (cursorX2 == 3) {
               endDialog();
               return true;
            }

            LOOP = 74;
         }

         switch(cursorX2) {
         case 1:
            spr.paintFrame(GameCanvas.graphics, START, frame, boxX, boxY, flip);
            if (spr.getAnimLength(START) == frame) {
               cursorX2 = 2;
            }
            break;
         case 2:
            spr.paintFrame(GameCanvas.graphics, LOOP, 0, boxX, boxY, flip);
            int[] a = new int[4];
            spr.getFrameRect(LOOP, 0, 0, a, flip);
            drawSprite(headerSprite);
            // Phase 2 borrows maxLineWidth for the typewriter reveal and keeps its progress in
            // lastFrame. The global is restored right after drawing.
            int old_MAX_LINE_WIDTH = maxLineWidth;
            maxLineWidth = lastFrame;
            boolean pageDone = drawWrappedText(GameCanvas.graphics, text, boxX + a[0], boxY + a[1], 20, 1, a[2], scratchB, lineIncr, 0);
            lastFrame = maxLineWidth;
            maxLineWidth = old_MAX_LINE_WIDTH;
            drawSprite(mainLayer);
            cursor.paintFrame(GameCanvas.graphics, 1, GameCanvas.tick / 3 % cursor.getAnimLength(1), boxX + a[0] + a[2], boxY + a[1] + a[3], 0);
            // The first select press reveals the rest of the page. Later presses go to the next
            // page, or to the closing animation after the last page. Nothing happens while a soft
            // key is active.
            if (!dialogPaused && GameCanvas.isKeyDown(5) && leftSoftKey == 0 && rightSoftKey == 0) {
               if (lastFrame != -1) {
                  lastFrame = -1;
               } else if (pageDone) {
                  cursorX2 = 3;
                  cursorY2 = 0;
               } else {
                  scratchB += lineIncr;
                  lastFrame = 0;
               }
            }
            break;
         case 3:
            spr.paintFrame(GameCanvas.graphics, END, frame, boxX, boxY, flip);
            if (spr.getAnimLength(END) - 1 == frame) {
               endDialog();
               return true;
            }
            break;
         default:
            break;
         }

         return false;
      }
   }

   private static void endDialog() {
      if (cursorX2 != 0) {
         cursorX2 = 0;
         cursorY2 = 0;
         pendingCommand = false;
         if (scratchF >= 0) {
            // Negating the entry marks the dialog as seen. The cursorX2 guard makes this happen
            // once per dialog, since a second negation would undo it.
            dialogStates[scratchF] = (short)(-dialogStates[scratchF]);
         }

         lastFrame = -1;
      }
   }

   // Draws the wrapped lines [lines, lines + inc) of str; returns true once the last page is shown.
   private static boolean drawWrappedText(Graphics g, String str, int x, int y, int anchor, int col, int len, int lines, int inc, int gapY) {
      if (str == null) {
         return true;
      } else {
         wrapText(str, len, font);
         if (lineCount <= 0) {
            return true;
         } else {
            int lineHeight = font.charHeight + font.lineGap;
            if ((anchor & 2) != 0) {
               // Bit 2 raises y by half the block height (lineCount/4 lines), centring it. Bit 32
               // raises y by the full height, anchoring at the bottom. With 3 lines of height 12,
               // that is 18 and 36 pixels.
               y -= lineHeight * lineCount / 2 / 2;
            } else if ((anchor & 32) != 0) {
               y -= lineHeight * lineCount / 2;
            }

            int firstChar = lineBreaks[lines << 1];
            // Stops at the page's last line or the text's last line, whichever comes first. Each
            // step of i is one line (two lineBreaks entries).
            int md = Math.min(lines + inc - 1 << 1, lineCount - 2);
            boolean hardCut = false;
            int iconCount = 0;

            for(int i = lines << 1; i <= md; i += 2) {
               int e = lineBreaks[i + 1];
               if (e >= lineBreaks[lineCount - 1]) {
                  e = lineBreaks[lineCount - 1] - 1;
               }

               // While revealing, maxLineWidth counts characters from the page's first character,
               // not from this line's start. The line holding the cut is the last one drawn.
               if (maxLineWidth >= 0 && e - firstChar > maxLineWidth) {
                  e = firstChar + maxLineWidth;
                  hardCut = true;
               }

               int s = lineBreaks[i];
               if (richText && s <= e) {
                  String ln = str.substring(s, e);
                  char[] c = ln.toCharArray();
                  int[] markStart = new int[2];
                  int[] markEnd = new int[2];
                  int textWidth = 0;
                  boolean mark = false;

                  for(int j = 0; j < c.length; ++j) {
                     // '<'...'>' marks a highlighted span drawn in palette 0. '(' marks an icon,
                     // whose y is stored in a 3-slot ring. Only two spans per line are tracked,
                     // and later markers overwrite the second slot. Markers become '^' so the draw
                     // loop skips them and they add no width.
                     if (c[j] == '<' || c[j] == '(') {
                        markStart[markStart[0] == 0 ? 0 : 1] = j + 1;
                        c[j] = '^';
                        if (ln.charAt(j) == '<') {
                           mark = true;
                        } else {
                           iconPositions[iconCount++ % 3] = y - 7;
                        }
                     } else if (ln.charAt(j) == '>' || c[j] == ')') {
                        markEnd[markEnd[0] == 0 ? 0 : 1] = j - 1;
                        c[j] = '^';
                     } else if (c[j] != '\n') {
                        textWidth += font.charWidth(ln.charAt(j));
                     }

                     // Past the width limit, the next space is turned into a newline.
                     if (textWidth > len && c[j] == ' ') {
                        c[j] = '\n';
                     }
                  }

                  int dstX;
                  if (textX == 2) {
                     dstX = defensePower + 20;
                  } else {
                     // Centres the measured width inside a 240-pixel area offset from x.
                     dstX = x - 120 + (240 - textWidth) / 2;
                  }

                  for(int k = 0; k < c.length; ++k) {
                     if (mark) {
                        if ((k >= markStart[0] && k <= markEnd[0] || k >= markStart[1] && k <= markEnd[1]) && k > 0) {
                           font.setPalette(0);
                        } else {
                           font.setPalette(col);
                        }
                     } else {
                        font.setPalette(col);
                     }

                     if (c[k] != '^') {
                        Sprite.setCharRange(k, k + 1);
                        font.drawChars(g, null, c, dstX, y, 2, true);
                        Sprite.setCharRange(-1, -1);
                        dstX += font.charWidth(c[k]);
                     }
                  }
               } else {
                  drawSpacedText(col, str, x, y, anchor, s, e);
               }

               if (hardCut) {
                  break;
               }

               y += lineHeight + gapY;
            }

            // Each call reveals one more character until the whole page fits, then -1 marks the
            // page as fully shown. While dialogPaused is set, the reveal is frozen.
            if (!dialogPaused && maxLineWidth >= 0) {
               if (hardCut) {
                  ++maxLineWidth;
               } else {
                  maxLineWidth = -1;
               }
            }

            Sprite.setCharRange(-1, -1);
            return lines + inc >= lineCount / 2;
         }
      }
   }

}
