import java.util.Hashtable;

public final class GameEngine extends GameCanvas {
   static int pendingState = -1;
   static int lastKeyCode = -1;
   static int transitionTimer = 0;
   static int bgOffsetX;
   static int bgOffsetY;
   static byte[] byteBuffer1;
   static byte[] saveBytes;
   static Hashtable cacheB = new Hashtable<>();
   static short[][] entities;
   static int cacheSize;
   static int phase;
   static int lastKey;
   static int[][] intTable;
   static int[] intArray;
   static int[][] intTable2;
   static int currentLevel;
   static int fadeColor;
   public static byte[] levelData;
   static boolean hideHud;
   public static int textX;
   public static int defensePower;
   public static int luck;
   static boolean needsInit;
   static int introState;
   static int[] charOffsets;
   static int cursorIndex;
   static Sprite[] layers;
   static Actor2[] actorList;
   static String currentImagePath;
   static boolean isBusy;
   static Sprite font;
   static int[] colorIndexes;
   static Sprite mainLayer;
   public static int[][] itemFlags;
   public static String[] itemLabels;
   public static int pendingCommand;
   static int buttonState;
   static int caretX;
   static boolean introDone;
   public static char[] charBuffer;
   public static int ammo;
   public static int[] lineStarts;
   public static int[] lineEnds;
   public static int[] lineWidths;
   public static boolean[] lineDone;
   public static int colorMask;
   public static int alphaLevel;
   public static boolean cinematicOn;
   public static boolean fadeOutPending;
   public static int fontSize;
   public static int animTick;
   public static int focusIndex;
   public static long unlockMask;
   static int[] cachedIndexes;
   public static int animOffset;
   public static boolean fxDone;

   private static void drawSpacedText(int color, String text, int x, int y, int anchor, int clipStart, int clipEnd) {
      int length = text.length();
      int textWidth = 0;

      for (int k = 0; k < length; ++k) {
         textWidth += font.charWidth(text.charAt(k));
      }

      if (GameCanvas.mode == 7) {
         int item = 0;

         // A label not found in itemLabels falls back to item 0.
         for (int k = 0; k < itemFlags.length; ++k) {
            if (itemLabels[k].compareTo(text) == 0) {
               item = k;
               break;
            }
         }

         // Labels wider than 195 pixels scroll, and itemFlags[item][1] is their offset, lowered by
         // one per call. A 235-pixel label is shifted by 20 + offset + 10, and its offset returns
         // to 0 once it passes -50.
         if (textWidth > 195) {
            x += (textWidth - 240 + 45) / 2 + itemFlags[item][1] + 10;
         }

         // Labels that fit meet this test on every call, so their offset stays 0.
         if (195 - itemFlags[item][1] > textWidth + 10) {
            itemFlags[item][1] = 0;
         } else {
            itemFlags[item][1]--;
         }
      }

      if (isBusy) {
         GameCanvas.setColor(colorIndexes[color]);
         GameCanvas.drawText(text, x, y, anchor);
      } else {
         Sprite.setClip(clipStart, clipEnd);
         font.setColorIndex(color);
         font.drawString(GameCanvas.graphics, text, x, y, anchor);
      }

   }

   private static int[] drawWaveText(int color, String text, int x, int y, int anchor, boolean useX) throws Exception {
      int length = text.length();
      int textWidth = 0;
      // vertical offset of each character along the wave
      int[] offsets = new int[]{y, y - 1, y - 1, y - 2, y - 2, y - 1, y - 1, y, y, y + 1, y + 1, y + 2, y + 2, y + 1, y + 1, y};
      font.setColorIndex(color);

      for (int k = 0; k < length; ++k) {
         textWidth += font.charWidth(text.charAt(k));
      }

      int[] bounds = new int[2];
      int charX;
      if (!useX) {
         // Without useX the text is centred on the 240-pixel width and x is unused. The returned
         // pair holds the first x and the x just past the text.
         charX = (240 - textWidth) / 2;
      } else {
         charX = x;
      }

      bounds[0] = charX;
      // The phase is shared by all the wave and sine drawers and advances one step per call.
      // Taking it modulo the current table keeps the index in range even after a longer table was
      // used.
      pendingCommand = ++pendingCommand % offsets.length;

      for (int k = 0; k < length; ++k) {
         // Neighbouring characters sit one step apart on the wave, so the shape travels one step
         // per call.
         int charY = offsets[(pendingCommand + k) % offsets.length];
         font.drawString(GameCanvas.graphics, String.valueOf(text.charAt(k)), charX, charY, anchor);
         charX += font.charWidth(text.charAt(k));
      }

      bounds[1] = charX;
      return bounds;
   }

   private static int[] drawCenteredWaveText(int color, String text, int x, int y, int anchor) throws Exception {
      int length = text.length();
      int textWidth = 0;
      int[] offsets = new int[]{y, y - 1, y - 1, y - 2, y - 2, y - 1, y - 1, y, y, y + 1, y + 1, y + 2, y + 2, y + 1, y + 1, y};
      font.setColorIndex(color);

      for (int k = 0; k < length; ++k) {
         textWidth += font.charWidth(text.charAt(k));
      }

      int[] bounds = new int[2];
      int charX = (240 - textWidth) / 2;
      bounds[0] = charX;
      pendingCommand = ++pendingCommand % offsets.length;

      for (int k = 0; k < length; ++k) {
         int charY = offsets[(pendingCommand + k) % offsets.length];
         font.drawString(GameCanvas.graphics, String.valueOf(text.charAt(k)), charX, charY, anchor);
         charX += font.charWidth(text.charAt(k));
      }

      bounds[1] = charX;
      return bounds;
   }

   private static void drawSineText(int color, String text, int x, int y, int amplitude, int anchor) throws Exception {
      int length = text.length();
      int textWidth = 0;
      // one full sine period: upper half first, then lower half
      int[] offsets = new int[amplitude * 4];

      for (int k = 0; k < amplitude * 4; ++k) {
         if (k < amplitude * 2) {
            offsets[k] = y - (amplitude - GameCanvas.sine(k - amplitude)) - 1;
         } else {
            offsets[k] = y + (amplitude - GameCanvas.sine(k - 3 * amplitude)) + 1;
         }
      }

      font.setColorIndex(color);

      for (int k = 0; k < length; ++k) {
         textWidth += font.charWidth(text.charAt(k));
      }

      int charX = (240 - textWidth) / 2;
      pendingCommand = ++pendingCommand % offsets.length;

      for (int k = 0; k < length; ++k) {
         int charY = offsets[(pendingCommand + k) % offsets.length];
         font.drawString(GameCanvas.graphics, String.valueOf(text.charAt(k)), charX, charY, anchor);
         charX += font.charWidth(text.charAt(k));
      }

   }

   private static int wrapAndDrawText(String text, Sprite sprite, int x, int y, int direction, int maxWidth, int speed, int anchor) {
      int lastSettled = 0;
      int length = text.length();
      int lineStart = 0;
      int lineY = 0;
      // Layout runs only while needsInit is set, and later calls only animate. The caller must set
      // needsInit again before passing different text.
      if (needsInit) {
         needsInit = false;
         introDone = false;
         buttonState = 0;
         cursorIndex = 0;
         charOffsets = new int[length];
         ammo = 1;
         charBuffer = text.toCharArray();

         // A '^' already in the input becomes a plain space, which remains a break candidate. Only
         // the breaks found by width below end lines.
         for (int k = 0; k < length; ++k) {
            if (charBuffer[k] == '^') {
               charBuffer[k] = ' ';
            }
         }

         // '^' marks a line break, '-' breaks only where recorded below
         int width = 0;
         int breakAt = 0;
         int[] hyphenBreaks = new int[3];
         int hyphenCount = 0;

         for (int k = 0; k < length; ++k) {
            // On overflow the last space seen becomes a '^' break. A hyphen stays visible and is
            // recorded instead, at most three of them. Rewinding k to breakAt makes the loop
            // measure the next line from just after the break.
            if ((width += sprite.charWidth(charBuffer[k])) > maxWidth) {
               if (charBuffer[breakAt] == ' ') {
                  charBuffer[breakAt] = '^';
               } else if (charBuffer[breakAt] == '-' && hyphenCount < 3) {
                  hyphenBreaks[hyphenCount] = breakAt;
                  ++hyphenCount;
               }

               width = 0;
               ++ammo;
               if (k != length - 1) {
                  k = breakAt;
               }
            } else if (charBuffer[k] == ' ' || charBuffer[k] == '-') {
               breakAt = k;
            }
         }

         int lineWidth = 0;
         lineStarts = new int[ammo];
         lineEnds = new int[ammo];
         lineWidths = new int[ammo];
         lineDone = new boolean[ammo];
         lineStarts[0] = 0;
         int line = 0;

         for (int k = 0; k < length; ++k) {
            int charWidth = sprite.charWidth(charBuffer[k]);
            lineWidth += charWidth;
            if (charBuffer[k] == '^' || charBuffer[k] == '-') {
               boolean isBreak = false;
               if (charBuffer[k] == '-') {
                  for (int m = 2; m >= 0; --m) {
                     if (hyphenBreaks[m] == k) {
                        isBreak = true;
                     }
                  }
               } else {
                  isBreak = true;
               }

               if (isBreak) {
                  lineStarts[line + 1] = k + 1;
                  // The break character itself is left out of the line's end index and of its
                  // width.
                  lineEnds[line] = k - 1;
                  lineDone[line] = false;
                  lineWidths[line] = lineWidth - charWidth;
                  ++line;
                  lineWidth = 0;
               }
            }

            if (k == length - 1) {
               lineWidths[line] = lineWidth;
               lineEnds[line] = k;
            }
         }

         // start positions off screen, on the side the text slides in from
         if (direction == 1) {
            int row = 0;

            for (int k = 0; k < length; ++k) {
               int charWidth = sprite.charWidth(charBuffer[k]);
               cursorIndex += charWidth;
               if (charBuffer[k] == '^') {
                  ++row;
                  cursorIndex = 0;
                  charOffsets[k] = 240;
               } else if (k > 0) {
                  // Each character is pushed further right by its index in the row times its width
                  // plus 2, so later characters arrive later.
                  charOffsets[k] = charOffsets[k - 1] + (k - lineStarts[row]) * charWidth + 2;
               } else {
                  charOffsets[k] = cursorIndex + 240;
               }
            }
         } else if (direction == -1) {
            int row = ammo - 1;
            int rowEnd = 0;

            for (int k = length - 1; k >= 0; --k) {
               int charWidth = sprite.charWidth(charBuffer[k]);
               cursorIndex += charWidth;
               if (charBuffer[k] == '^') {
                  rowEnd = lineStarts[row] - 1;
                  --row;
                  cursorIndex = 0;
                  charOffsets[k] = 0;
               } else if (k < length - 1) {
                  // This mirrors direction 1 to the left of 0, counting back from the row's end.
                  charOffsets[k] = charOffsets[k + 1] - ((rowEnd - k) * charWidth + 2);
               } else {
                  charOffsets[k] = 0 - cursorIndex;
                  rowEnd = k;
               }
            }
         }
      }

      if (isBusy) {
         GameCanvas.setColor(colorIndexes[0]);
         GameCanvas.drawText(text, x, y, anchor);
      } else if (direction == 1) {
         for (int k = 0; k < length; ++k) {
            for (int row = 0; row < ammo; ++row) {
               // lineStarts ascend, so the last row starting at or before k wins.
               if (k >= lineStarts[row]) {
                  lineStart = lineStarts[row];
                  cursorIndex = lineWidths[row];
                  lineY = y + 15 + (6 + Sprite.lineHeight()) * row;
               }
            }

            // Each line is centred on the 240-pixel width, so a 100-pixel line starts at 70.
            int target = measureChars(charBuffer, lineStart, k) + (240 - cursorIndex) / 2;
            // buttonState is the distance moved so far and grows by speed each call until
            // introDone. A character stops at its target rather than passing it.
            caretX = charOffsets[k] - buttonState;
            if (caretX <= target) {
               caretX = target;
               lastSettled = k;
               boolean allDone = true;

               for (int row = 0; row < ammo; ++row) {
                  // Coming from the right, a row's last character settles last, so that character
                  // marks the row done.
                  if (k == lineEnds[row]) {
                     lineDone[row] = true;
                  }

                  allDone &= lineDone[row];
               }

               if (allDone) {
                  introDone = true;
               }
            }

            Sprite.setClip(k, k + 1);
            sprite.drawChars(GameCanvas.graphics, (String)null, charBuffer, caretX, lineY, anchor, true);
            Sprite.setClip(-1, -1);
         }
      } else if (direction == -1) {
         for (int k = length - 1; k >= 0; --k) {
            for (int row = 0; row < ammo; ++row) {
               if (k >= lineStarts[row]) {
                  lineStart = lineStarts[row];
                  cursorIndex = lineWidths[row];
                  lineY = y + 15 + (6 + Sprite.lineHeight()) * row;
               }
            }

            int target = measureChars(charBuffer, lineStart, k) + (240 - cursorIndex) / 2;
            caretX = charOffsets[k] + buttonState;
            if (caretX >= target) {
               caretX = target;
               lastSettled = k;
               boolean allDone = true;

               for (int row = 0; row < ammo; ++row) {
                  // Coming from the left, a row's first character settles last, so that character
                  // marks the row done.
                  if (k == lineStarts[row]) {
                     lineDone[row] = true;
                  }

                  allDone &= lineDone[row];
               }

               if (allDone) {
                  introDone = true;
               }
            }

            Sprite.setClip(k, k + 1);
            sprite.drawChars(GameCanvas.graphics, (String)null, charBuffer, caretX, lineY, anchor, true);
            Sprite.setClip(-1, -1);
         }
      } else if (direction == 0) {
         for (int k = length - 1; k >= 0; --k) {
            for (int row = 0; row < ammo; ++row) {
               if (k >= lineStarts[row]) {
                  lineStart = lineStarts[row];
                  cursorIndex = lineWidths[row];
                  lineY = y + 15 + (6 + Sprite.lineHeight()) * row;
               }
            }

            int target = measureChars(charBuffer, lineStart, k) + (240 - cursorIndex) / 2;
            Sprite.setClip(k, k + 1);
            sprite.drawChars(GameCanvas.graphics, (String)null, charBuffer, target, lineY, anchor, true);
            Sprite.setClip(-1, -1);
         }
      }

      if (!introDone) {
         buttonState += speed;
      }

      return lastSettled;
   }

   public static void drawScrollingMessage(int color, String text, int x, int y, int fadeDistance, int speed, int endDistance, int anchor) {
      int fadeY = y - fadeDistance;
      int end = endDistance;
      // speed becomes the rise per call at the reset below. Forcing it to at least 1 keeps that
      // step from being zero or negative.
      if (speed <= 0) {
         speed = 1;
      }

      drawSprite(mainLayer);
      if (fadeOutPending) {
         copyFrame(font, color, 4, 255, false);
         fadeOutPending = false;
      }

      font.setColorIndex(4);
      font.setAlpha(4, alphaLevel);
      if (!cinematicOn) {
         if (!hideHud) {
            colorMask -= fontSize;
         }

         drawTextLine(2, text, x, y + colorMask, anchor);
      }

      // This is the same test as colorMask <= -fadeDistance. From there, alpha falls by 15 per
      // call, reaching 0 after 17 calls from 255, and the rise slows to 1.
      if (colorMask + y <= fadeY) {
         alphaLevel -= 15;
         fontSize = 1;
      }

      // Once the text has risen endDistance it is hidden through cinematicOn, and every counter
      // returns to its start value; nothing here clears cinematicOn.
      if (colorMask + y <= y - end) {
         fadeOutPending = true;
         cinematicOn = true;
         colorMask = 0;
         alphaLevel = 255;
         fontSize = speed;
      }

   }

   public static boolean slideInMessage(String text, int x, int targetY) {
      // focusIndex grows by 20 per call and stops at targetY. Going from 0 to 90 it passes 20, 40,
      // 60 and 80, and returns true on the fifth call. Nothing here lowers focusIndex, so each new
      // slide needs it reset first.
      focusIndex += 20;
      if (focusIndex >= targetY) {
         focusIndex = targetY;
      }

      drawWrappedText(GameCanvas.graphics, text, x, focusIndex, 1, 2, 220, 0, 10, 5);
      if (focusIndex == targetY) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * Sums the widths from index from up to, but not including, to; the result is 0 when from >=
    * to.
    */
   private static int measureChars(char[] chars, int from, int to) {
      int width = 0;

      for (int k = from; k < to; ++k) {
         width += font.charWidth(chars[k]);
      }

      return width;
   }

   /**
    * A filled slot is kept as it is, whatever resource or flags are passed. With prepare false
    * nothing runs after load, and case 6 later sets regions and finishes such sheets.
    */
   private static void ensureSpriteSheet(int slot, int resource, boolean prepare, boolean keepOpen) {
      if (layers[slot] == null) {
         layers[slot] = new Sprite();
         layers[slot].load(GameCanvas.loadBytes(resource), 0);
         if (prepare) {
            layers[slot].setRegion(0, 0, -1, -1);
            if (!keepOpen) {
               layers[slot].finish();
            }
         }

      }
   }

   static int getLevelValue(int slot) {
      int level = currentLevel;
      // Each level has five signed bytes, so level 3, slot 2 reads index 17. A stored 0xFF comes
      // back as -1, which case 2 treats as no layer.
      return levelData[level * 5 + slot];
   }

   private static int processState(int state) throws Exception {
      switch (state) {
      case -11:
         for (int k = 0; k < 12; ++k) {
            Camera.clearLayer(k);
         }

         Camera.flushLayers();
         break;
      case -6:
         actorList = null;
         break;
      case -5:
         for (int k = 0; k < layers.length; ++k) {
            layers[k] = null;
         }
         break;
      case -4:
         intTable = (int[][])null;
         intTable2 = (int[][])null;
         intArray = null;
         lastKey = 0;
         break;
      case -3:
         Actor.clearAll();
         cacheB.clear();
         entities = (short[][])null;
         break;
      case -2:
         for (int k = 0; k < 5; ++k) {
            Camera.freeLayer(k);
         }

         byteBuffer1 = null;
         saveBytes = null;
         break;
      case -1:
         resetGame(false);
         cachedIndexes = null;
         buttonState = 0;
         needsInit = true;
         fxDone = false;
         introDone = false;
         animOffset = 0;
         break;
      case 0:
         buttonState = 0;
         needsInit = true;
         fxDone = false;
         introDone = false;
         animOffset = 0;
         if (currentLevel > 16) {
            introState = 2;
         } else {
            introState = 0;
         }

         state = 1;
         Camera.setPhase(0);
         // falls through
      case 1:
         clearCaches();
         GameCanvas.loadImage(currentImagePath, 1);
         break;
      case 2: {
         GameCanvas.showLoading("/39");

         for (int k = 0; k < 5; ++k) {
            int value;
            // Slot 1 and any slot holding -1 get no sheet, and the second loop below skips the
            // same slots.
            if ((value = getLevelValue(k)) != -1 && k != 1) {
               // For example, value 7 gives sheet 6, and value 20 gives 16 + 1 = 17; slots 2 to 4
               // then take one less. Level sheets live at slot value + 100, above the 0 to 56
               // range that unlockMask selects.
               int sheet = value - value / 5;
               if (value == 20) {
                  ++sheet;
               }

               ensureSpriteSheet(value + 100, k > 1 ? sheet - 1 : sheet, true, false);
            }
         }

         GameCanvas.flush();
         Camera.setViewport(240, 320, 16, 16);
         byte[] layerData1 = null;
         byte[] layerData2 = null;

         for (int k = 0; k < 5; ++k) {
            if (k == 0) {
               // The digits of "/40" parse to 40. Levels above 16 use 41 and the others use 40 +
               // currentLevel / 4, so level 9 uses 42.
               int resource = ("/40".charAt(1) - 48) * 10 + ("/40".charAt(2) - 48);
               if (currentLevel > 16) {
                  ++resource;
               } else if (currentLevel > 16) {
                  resource += currentLevel - 16 - 1;
               } else {
                  resource += currentLevel / 4;
               }

               GameCanvas.showLoading("/" + Integer.toString(resource));
            } else if (k == 2) {
               GameCanvas.flush();
               // Level 5 gives 6 + 5 = 11. Above 16 the base is 4 and 18 is taken off, so level 20
               // gives 6.
               int resource = "/6".charAt(1) - 48 + currentLevel;
               if (currentLevel > 16) {
                  resource = "/4".charAt(1) - 48 + currentLevel - 18;
               }

               GameCanvas.showLoading("/" + Integer.toString(resource));
            }

            int value;
            if ((value = getLevelValue(k)) != -1 && k != 1) {
               int wrap = 0;
               boolean primary = false;
               if (k == 0) {
                  primary = true;
               }

               if (value == 20) {
                  wrap = 1;
               }

               int index;
               if (k > 1) {
                  // Each layer reads three consecutive entries: a header, then two data blocks. k
                  // 0 and k 2 both start at 0, each right after its own showLoading call above; k
                  // 3 and 4 start at 3 and 6.
                  index = (k - 2) * 3;
               } else {
                  index = k * 3;
               }

               byte[] header = GameCanvas.loadBytes(index++);
               layerData1 = GameCanvas.loadBytes(index++);
               layerData2 = GameCanvas.loadBytes(index);
               Camera.setLayer(k, header, layerData1, layerData2, layers[value + 100], primary, 16, wrap, wrap);
               Camera.setOffset(k, 0, 0);
               // This holds only for k == 2. The background offset comes from the first two shorts
               // of that layer's header.
               if (201 + k == 203) {
                  bgOffsetX = GameCanvas.readShort(header, 0);
                  bgOffsetY = GameCanvas.readShort(header, 2);
               }
            }
         }

         // Only the last layer loaded in the loop above is kept here.
         byteBuffer1 = layerData1;
         saveBytes = layerData2;
         break;
      }
      case 3:
         loadObjects(9);
         updateObjectBounds();
         clampBounds();
         Actor.resetAll();
         phase = 8192;

         // These are five entries of kinds 201 to 205 with ids 8192 to 8196. Each is stored in
         // cacheB by id and added to entities, which must have room for all five.
         for (int k = 0; k < 5; ++k) {
            short[] entry;
            (entry = new short[7])[1] = (short)(phase++);
            entry[0] = (short)(201 + k);
            entry[4] = 16;
            cacheB.put(new Integer(entry[1]), entry);
            entities[cacheSize++] = entry;
         }

         loadScripts(GameCanvas.loadBytes(10));
         GameCanvas.flush();
         break;
      case 4: {
         GameCanvas.showLoading("/28");
         byte[] data = GameCanvas.loadBytes(currentLevel);
         int offset = 0;
         short count;
         lastKey = count = GameCanvas.readShort(data, 0);
         offset += 2;
         short stride = GameCanvas.readShort(data, 2);
         offset += 2;
         // All three tables keep 500 free slots beyond the loaded count.
         intTable = new int[count + 500][];
         intArray = new int[count + 500];
         intTable2 = new int[count + 500][];
         // Ids are handed out in blocks: the layer entries from 8192, the shapes from 16384, and
         // phase moves on to 24576 afterwards. Up to 8192 shapes keep their ids apart, and every
         // id must stay below 32768 to survive the cast to short.
         phase = 16384;

         for (int n = 0; n < count; ++n) {
            // Each record begins with stride shorts. The offset must pass all of them to reach the
            // point count, and intArray[n] holds the last one read.
            for (int m = 0; m < stride; ++m) {
               intArray[n] = GameCanvas.readShort(data, offset);
               offset += 2;
            }

            short pointCount = GameCanvas.readShort(data, offset);
            offset += 2;
            // There is one angle per segment between consecutive points, hence pointCount - 1.
            // pointCount must be at least 1, or this size is negative.
            intTable2[n] = new int[pointCount - 1];
            int coordCount = pointCount << 1;
            intTable[n] = new int[coordCount];
            short originX = 0;
            short originY = 0;
            int minX = Integer.MAX_VALUE;
            int maxX = Integer.MIN_VALUE;
            int minY = Integer.MAX_VALUE;
            int maxY = Integer.MIN_VALUE;

            // points are stored relative to the first one, in 8.8 fixed point
            for (int m = 0; m < coordCount; m += 2) {
               short pointX = GameCanvas.readShort(data, offset);
               offset += 2;
               short pointY = GameCanvas.readShort(data, offset);
               offset += 2;
               if (m == 0) {
                  originX = pointX;
                  originY = pointY;
               }

               minX = Math.min(pointX, minX);
               maxX = Math.max(pointX, maxX);
               // The subtraction binds before the shift, so a point at x 105 with origin 100
               // stores 5 << 8 = 1280.
               intTable[n][m] = pointX - originX << 8;
               minY = Math.min(pointY, minY);
               maxY = Math.max(pointY, maxY);
               intTable[n][m + 1] = pointY - originY << 8;
               int segment;
               // Java binds "-" and "+" tighter than ">>", so this is (2m - 2) >> 2. For m of 0 it
               // gives -1 and is skipped; m of 2, 4 and 6 give 0, 1 and 2. Each point after the
               // first therefore stores the angle of the segment from the point before it.
               if ((segment = m - 2 + m >> 2) >= 0) {
                  int segmentAngle = GameCanvas.angle(intTable[n][m] - intTable[n][m - 2], intTable[n][m + 1] - intTable[n][m - 1]);
                  intTable2[n][segment] = segmentAngle;
               }
            }

            short[] entry;
            (entry = new short[12])[0] = 2;
            entry[1] = (short)(phase++);
            entry[2] = (short)originX;
            entry[3] = (short)originY;
            entry[4] = 16;
            entry[5] = 2;
            entry[7] = (short)n;
            // Bounds get a one-pixel margin on each side. With x running from 100 to 110 and
            // origin 100, the left edge is -1 and the width is 12.
            entry[8] = (short)(minX - originX - 1);
            entry[9] = (short)(minY - originY - 1);
            entry[10] = (short)(maxX - minX + 2);
            entry[11] = (short)(maxY - minY + 2);
            entry[10] = (short)Math.max(entry[10], 1);
            entry[11] = (short)Math.max(entry[11], 1);
            cacheB.put(new Integer(entry[1]), entry);
            entities[cacheSize++] = entry;
         }

         phase = 24576;
         GameCanvas.flush();
         break;
      }
      case 5:
         GameCanvas.showLoading("/31");

         for (int k = 0; k < 57; ++k) {
            // The 1L keeps the shift 64-bit. With an int 1, bits 32 to 56 would wrap onto lower
            // bits.
            if ((unlockMask & 1L << k) != 0L && layers[k] == null) {
               ensureSpriteSheet(k, k, false, true);
            }
         }

         GameCanvas.flush();
         // Each of these sheets takes extra pixel data from its own group, and only when that
         // sheet was loaded above.
         if (layers[5] != null) {
            GameCanvas.showLoading("/24");

            for (int k = 0; k < 6; ++k) {
               layers[5].setPixels(k, GameCanvas.loadBytes(k));
            }

            GameCanvas.flush();
         }

         if (layers[22] != null) {
            GameCanvas.showLoading("/25");

            for (int k = 0; k < 1; ++k) {
               layers[22].setPixels(k, GameCanvas.loadBytes(k));
            }

            GameCanvas.flush();
         }

         if (layers[55] != null) {
            GameCanvas.showLoading("/27");

            for (int k = 0; k < 1; ++k) {
               layers[55].setPixels(k, GameCanvas.loadBytes(k));
            }

            GameCanvas.flush();
         }

         if (layers[1] != null) {
            GameCanvas.showLoading("/26");

            for (int k = 0; k < 1; ++k) {
               layers[1].setPixels(k, GameCanvas.loadBytes(k));
            }

            GameCanvas.flush();
         }

         if (layers[45] != null) {
            copyFrame(layers[45], 0, 7, 255, false);
         }
         break;
      case 6:
         initSprites();

         // This relies on case 5 having run first, since that case loads every sheet whose bit is
         // set, so layers[k] is not null here.
         for (int k = 0; k < 57; ++k) {
            if ((unlockMask & 1L << k) != 0L) {
               // Sheet 1 gets only region 0 and is left without finish(). Every other unlocked
               // sheet gets one region per frame and is finished.
               if (k == 1) {
                  layers[k].setRegion(0, 0, -1, -1);
               } else {
                  for (int frame = 0; frame < layers[k].frameCount; ++frame) {
                     layers[k].setRegion(frame, 0, -1, -1);
                  }

                  layers[k].finish();
               }
            }
         }

         actorList = new Actor2[3];
         GameCanvas.showLoading("/2");

         for (int k = 0; k < 3; ++k) {
            actorList[k] = new Actor2();
            actorList[k].load(GameCanvas.loadBytes(k), 0);
         }

         actorList[0].state = 1;
         actorList[0].setColor(1, 5904216);
         actorList[0].setColor(2, 525720);
         actorList[1].setColor(0, 16728128);
         actorList[1].setColor(1, 3966191);

         for (int k = 0; k < layers.length; ++k) {
            if (layers[k] != null) {
               layers[k].setState(1);
            }
         }
         break;
      case 11:
         for (int k = 0; k < 12; ++k) {
            Camera.loadGroup("/29", k);
         }
         break;
      default:
         break;
      }

      // Every call returns the next state. A caller therefore steps through loading from 0 upward,
      // and through teardown from -11 toward 0; states with no case only advance. Case 0 returns
      // 2, because it sets state to 1 and falls into case 1. System.gc runs after each step, so
      // memory released by a teardown case can be reclaimed before the next step.
      ++state;
      System.gc();
      return state;
   }

}
