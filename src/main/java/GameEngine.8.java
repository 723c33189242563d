import javax.microedition.lcdui.Image;

public final class GameEngine extends GameCanvas {
  static int sceneState;
  static int[] valueTable;
  static int sceneMode = 0;
  static int currentLevel;
  static int finishFlag;
  static int defaultDelay = 20;
  static byte[] headerBuffer = new byte[5];
  static boolean isPaused;
  public static Sprite cursor;
  static int animPhase;
  static boolean sceneFlag = false;
  static int sceneCounter;
  static Sprite[] layers;
  public static int storedValue;
  static boolean isLoading;
  public static byte[][][] frameData;
  public static short[] objectTypes;
  public static short[] heightTable;
  public static byte[] objectFlags;
  public static boolean inCinematic;
  static int[] cachedIndexes;
  static int[] enemyY;
  static int enemyCount;
  static Image emblemImage;

  // ------------------------------------------------------------------ 场景脚本 ----

  // 场景脚本执行
  private static int runObjectScripts() {
    // result counts running scripts that have no restart queued (bit 2 clear).
    int result = 0;
    int objCount = objectTypes.length;

    for (int i = 0; i < objCount; i++) {
      if (heightTable[i] >= 0) {
        if ((objectFlags[i] & 2) == 0) {
          result++;
        }

        boolean finished = true;
        byte[][] dataList = frameData[i];
        // The post-increment gives this frame's tick in t and leaves the counter one ahead for the
        // next call. A negative counter makes the loop above skip the object.
        int t = heightTable[i]++;
        int dataCount = dataList.length;

        // Once this level's finish has been recorded, the script is forced into state -2 with bit
        // 4 set and bit 1 cleared. The return skips every object after this one for the frame.
        if ((currentLevel == defaultDelay) && (finishFlag == 1)) {
          heightTable[i] = -2;
          objectFlags[i] |= 4;
          objectFlags[i] &= -2;
          if (Actor.player != null) {
            Actor.player.clearFlag(32768);
          }
          if ((Actor.focusActor != null) && (Actor.focusActor.hasFlag(32768))) {
            Actor.focusActor.clearFlag(32768);
          }
          return result;
        }

        for (int j = 0; j < dataCount; j++) {
          byte[] data = dataList[j];
          int type = data[0];

          Actor actor = null;
          int actorId = -1;
          switch (type) {
            case 2:
            case 3:
              actorId = readShort(data, 2);
              actor = Actor.findActor(actorId, true);
              if (actor == null) {
                break;
              }
              actor.setFlag(32768);
              // 继续执行默认分支
            default: {
              // The resume cursor from the last 2 bytes is the starting offset, so groups already
              // passed are not rescanned.
              int tick = readShort(data, data.length - 2);
              int end = data.length - 2;

              int totalX = 0;
              int totalY = 0;
              int startTick = -1;

              // Each keyframe group is a 2-byte tick, a 1-byte command count, then that many
              // commands, each an opcode byte followed by its operands. The loop stops at the last
              // 2 bytes, which hold the resume cursor. Every opcode with operands must advance
              // tick by exactly their size, or every later group is misread.
              while (tick < end) {
                int nextTick = readShort(data, tick);
                if (t < nextTick) {
                  finished = false;
                  if (t + 1 == nextTick) {
                    // Saves this group's offset in the trailing 2 bytes one frame before it fires,
                    // so the next frame starts scanning here. For example, t = 9 and nextTick = 10
                    // stores the offset of the tick-10 group.
                    writeShort(data, data.length - 2, (short) tick);
                  }
                  if (actor != null) {
                    actor.setFlag(32768);
                  }
                }
                tick += 2;
                int cmdCount = data[tick];
                tick++;

                boolean groupCont = false;

                for (int idx = 0; idx < cmdCount; idx++) {
                  int cmdType = data[tick];
                  tick++;
                  cmdType &= 0xFF;

                  // isCurrent fires one-shot commands only on their exact tick. change lets
                  // position commands use any group not yet past.
                  boolean isCurrent = nextTick == t;
                  boolean change = nextTick >= t;

                  switch (cmdType) {
                    case 11:
                    case 12:
                    case 21:
                    case 31:
                    case 41: {
                      int targetValX = readShort(data, tick);
                      tick += 2;
                      int targetValY = readShort(data, tick);
                      tick += 2;
                      if (change) {
                        if (cmdType == 12) {
                          // Opcode 12 shifts its target by -120 and -160. The other absolute
                          // opcodes use the value as given.
                          totalX = targetValX - 120;
                          totalY = targetValY - 160;
                        } else {
                          totalX = targetValX;
                          totalY = targetValY;
                        }
                        startTick = nextTick;
                        groupCont = true;
                      }
                      break;
                    }

                    case 22:
                    case 42: {
                      // The amount is read as an unsigned byte, from 0 to 255.
                      int addVal = data[tick] & 0xFF;
                      tick++;
                      if (!(isCurrent)) break;
                      if (actor != null)
                        actor.addValue(addVal, 1);
                      break;
                    }

                    case 23:
                    case 43: {
                      int flags = readInt(data, tick);
                      tick += 4;
                      if (!(isCurrent)) break;
                      // Bit 0x800000 is never applied directly. It is cleared (-8388609 is
                      // ~0x800000) and bit 0x20 is set in its place.
                      if ((flags & 0x800000) != 0) {
                        flags &= -8388609;
                        flags |= 0x20;
                      }
                      if (actor != null) {
                        actor.flags |= flags;
                      }
                      break;
                    }

                    case 24:
                    case 44: {
                      int flags = readInt(data, tick);
                      tick += 4;
                      if (!(isCurrent)) break;
                      if ((flags & 0x800000) != 0) {
                        flags &= -8388609;
                        flags |= 0x20;
                      }
                      actor.flags &= ~flags;
                      break;
                    }

                    case 32:
                      tick += 2;
                      break;

                    case 38:
                      tick += 2;
                      tick += 2;
                      break;

                    case 39:
                      tick += 2;
                      tick += 2;
                      tick += 2;
                      break;

                    case 102: {
                      int objId = readShort(data, tick);
                      tick += 2;
                      if (isCurrent) {
                        releaseObject(objId);
                      }
                      break;
                    }

                    case 103: {
                      int soundId = readShort(data, tick);
                      tick += 2;
                      if (!(isCurrent)) break;
                      playSound(1, soundId);
                      break;
                    }

                    case 104: {
                      int channel = readShort(data, tick);
                      tick += 2;
                      if (!(isCurrent)) break;
                      setSoundChannel(channel);
                      break;
                    }

                    case 105: {
                      int sceneX = readShort(data, tick);
                      tick += 2;
                      if (isCurrent) {
                        Actor.setLevelTarget(fromStorage(sceneX));
                      }
                      // A group already passed flushes pending actor work on every later frame.
                      if (t > nextTick) {
                        Actor.flushPending();
                      }
                      break;
                    }

                    case 106:
                      if (isCurrent) {
                        isPaused = true;
                      }
                      break;

                    case 107:
                      if (isCurrent) {
                        isPaused = false;
                      }
                      break;

                    case 108:
                      if (isCurrent) {
                        advanceStage(true);
                      }
                      break;

                    case 109: {
                      int textId = readShort(data, tick);
                      tick += 2;
                      if ((!(isCurrent)) || (inCinematic)) break;
                      isLoading = true;
                      startDialog(i, -1, -1, textId);
                      // Negating the counter pauses the script while the dialog is shown.
                      // heightTable[i] is already t + 1 here, so it becomes -(t + 1).
                      heightTable[i] = ((short) -heightTable[i]);
                      break;
                    }

                    case 122:
                      if ((!(isCurrent)) || (actor == null)) break;
                      actor.attrs[4] |= 0x8000;
                      actor.setActive(true);
                      break;

                    case 123: {
                      int changeType = readShort(data, tick);
                      tick += 2;
                      if (!(isCurrent)) break;
                      actor.setProp(null, 14, changeType);
                      break;
                    }

                    case 124: {
                      int textId = readShort(data, tick);
                      tick += 2;
                      if ((!(isCurrent)) || (inCinematic)) break;
                      startDialog(i, actor.posX, actor.posY, textId);
                      heightTable[i] = ((short) -heightTable[i]);
                      break;
                    }

                    case 125: {
                      int relDx = readShort(data, tick);
                      tick += 2;
                      int relDy = readShort(data, tick);
                      tick += 2;
                      if (change) {
                        totalX = (actor.posX >> 8) + relDx;
                        totalY = (actor.posY >> 8) + relDy;
                        startTick = nextTick;
                        groupCont = true;
                      }
                      break;
                    }

                    case 126:
                      if (change) {
                        if (type == 1) {
                          totalX = toStorage(Actor.scrollX);
                          totalY = toStorage(Actor.scrollY);
                        } else {
                          totalX = toStorage(actor.posX);
                          totalY = toStorage(actor.posY);
                        }
                        startTick = nextTick;
                        groupCont = true;
                      }
                      break;

                    case 127:
                      if (change) {
                        actor.clearFlag(32768);
                        groupCont = true;
                      }
                      break;

                    case 128: {
                      int gfxId = readShort(data, tick);
                      tick += 2;
                      if ((!(isCurrent)) || (actor == null)) break;
                      actor.params[4] = gfxId;
                      actor.sendEvent(0, 1002, 0);
                      break;
                    }

                    case 129: {
                      int zlevel = readShort(data, tick);
                      tick += 2;
                      if (!(isCurrent)) break;
                      actor.params[13] = zlevel;
                      break;
                    }

                    case 130: {
                      int stateVal = readShort(data, tick);
                      tick += 2;
                      if (!(isCurrent)) break;
                      actor.stateId = stateVal;
                      Actor.updateActor(actor);
                      break;
                    }

                    case 141: {
                      int changeVal = readShort(data, tick);
                      tick += 2;
                      if ((!(isCurrent)) || (actor == null)) break;
                      if (actor.kind == 0)
                        actor.attrs[14] = (short) changeVal;
                      break;
                    }

                    default:
                      break;
                  }
                }

                if (!groupCont) {
                  continue;
                }
                if ((t == nextTick) && (tick < end)) {
                  finished = false;
                  if (t + 1 == readShort(data, tick)) {
                    writeShort(data, data.length - 2, (short) tick);
                  }
                }
                // Only the nearest group holding a position command at or after t sets the target.
                // Groups without one fall to the continue above and scanning goes on.
                break;
              }

              short[] record = null;
              if ((type != 1) && (actor == null)) {
                record = Actor.findRecord(actorId);
              }

              // There is nothing to move if no group set a target, or if the track has neither a
              // live actor nor a stored record.
              if ((startTick < 0) || (type != 1 && actor == null && record == null)) break;
              // Targets are in whole pixels. The shift matches the 8-bit fractional posX and posY,
              // as the >> 8 in opcode 125 shows.
              totalX <<= 8;
              totalY <<= 8;
              int curX;
              int curY;
              if (type == 1) {
                // Type 1 tracks drive the player, and the camera follows at the player offset.
                Actor.player.setFlag(32768);
                curX = Actor.player.posX;
                curY = Actor.player.posY;
              } else if (actor != null) {
                curX = actor.posX;
                curY = actor.posY;
              } else {
                curX = fromStorage(record[2]);
                curY = fromStorage(record[3]);
              }
              if (startTick >= 0) {
                int newX;
                int newY;
                // On the keyframe's own tick the position snaps exactly to the target, so rounding
                // from the steps never builds up.
                if (startTick == t) {
                  newX = totalX;
                  newY = totalY;
                } else {
                  int stepX;
                  int stepY;
                  int dx;
                  int dy;

                  // 按剩余帧数插值移动
                  int span = startTick - t + 1;
                  int curTime = span * 66;

                  // The distance is in 8-bit fixed point, so multiplying by 1000 stays within int
                  // only for a distance below about 2,147,483 units (about 8,388 pixels).
                  stepX = (totalX - curX) * 1000 / curTime;
                  stepY = (totalY - curY) * 1000 / curTime;

                  stepX = scaleStep(stepX, animPhase);
                  stepY = scaleStep(stepY, animPhase);

                  dx = stepX;
                  dy = stepY;

                  newX = curX + dx;
                  newY = curY + dy;
                }
                if (type == 1) {
                  Actor.player.posX = newX;
                  Actor.player.posY = newY;
                  Actor.setCamera(newX + Actor.offsetX, newY + Actor.offsetY);
                } else if (actor != null) {
                  actor.posX = newX;
                  actor.posY = newY;
                } else if (record != null) {
                  record[2] = (short) toStorage(newX);
                  record[3] = (short) toStorage(newY);
                }
              }
              break;
            }
          }
        }

        // This runs only when no track has a keyframe left. Bit 2 was set by activateObject while
        // the script ran, so the script is then restarted.
        if (finished) {
          stopScript(i);
          if ((objectFlags[i] & 0x2) != 0) {
            runScript(i);
          }

          // finishFlag makes the save happen once per level.
          if ((currentLevel == defaultDelay) && (finishFlag != 1)) {
            finishFlag = 1;
            saveGameState();
          }
        }
      }
    }

    return result;
  }

  /** 激活脚本 */
  public static Actor activateObject(int id) {
    // Ids of zero or below are ignored, and null is returned.
    if (id > 0) {
      short[] record;

      if ((record = Actor.findRecord(id)) != null) {
        Actor actor;

        // An actor with bit 16384 set is not returned, even though its record exists.
        if ((actor = Actor.findActor(id, true)) != null && !actor.hasFlag(16384))
          return actor;
      } else {
        int scriptIndex;

        if ((scriptIndex = findScriptIndex(id)) >= 0) {
          // A negative counter means the script is idle, so it starts now. A running script only
          // gets bit 2, which queues a restart when it finishes.
          if (heightTable[scriptIndex] < 0) {
            runScript(scriptIndex);
          } else {
            objectFlags[scriptIndex] |= 2;
          }
        } else
          System.out.println(new StringBuffer().append("Could not find object: id = ").append(id).toString());
      }
    }
    return null;
  }

  /** 停用脚本 */
  public static Actor releaseObject(int id) {
    if (id > 0) {
      short[] record;

      if ((record = Actor.findRecord(id)) != null) {
        Actor actor;

        if ((actor = Actor.findActor(id, false)) != null && !actor.hasFlag(16384)) {
          actor.setActive(true);
          return actor;
        }
      } else {
        int scriptIndex;

        if ((scriptIndex = findScriptIndex(id)) >= 0) {
          // -3 is ~2, so this cancels a restart queued by activateObject.
          objectFlags[scriptIndex] &= -3;
        } else
          System.out.print(new StringBuffer().append("error id: ").append(id).toString());
      }
    }
    return null;
  }

  /** 保存进度 */
  static void saveState(int stateKey, int objectId, int baseOffset) {
    if (cachedIndexes == null)
      cachedIndexes = new int[20];

    int nIndex1 = 0;

    // Saving the same key twice in a row is skipped, so the first snapshot for a key is the one
    // kept.
    if (stateKey == cachedIndexes[0])
      return;

    // The layout is: key, then the focus block (-1, or typeId, x, y, mode), then the player block
    // (-1, or typeId, frame, x, y), then the companion block (-1, or typeId, -1, 0), then the
    // object block (-1, or id, frame, x, y). At most 16 of the 20 slots are used.
    cachedIndexes[(nIndex1++)] = stateKey;

    if (Actor.focusActor == null)
      cachedIndexes[(nIndex1++)] = -1;
    else {
      cachedIndexes[(nIndex1++)] = Actor.focusActor.typeId;

      if (Actor.focusActor.hasFlag(2)) {
        cachedIndexes[(nIndex1++)] = toStorage(Actor.focusActor.posX);
        cachedIndexes[(nIndex1++)] = toStorage(baseOffset + Actor.focusActor.stats[3]);
      } else {
        cachedIndexes[(nIndex1++)] = toStorage(Actor.focusActor.posX);
        cachedIndexes[(nIndex1++)] = toStorage(baseOffset);
      }
      cachedIndexes[(nIndex1++)] = Actor.activeMode;
    }

    if (Actor.player == null)
      cachedIndexes[(nIndex1++)] = -1;
    else {
      cachedIndexes[(nIndex1++)] = Actor.player.typeId;
      cachedIndexes[(nIndex1++)] = Actor.player.frame;
      if (Actor.player.frame > 0)
        cachedIndexes[(nIndex1++)] = toStorage(Actor.focusActor.posX - 30720);
      else {
        cachedIndexes[(nIndex1++)] = toStorage(Actor.player.posX);
      }

      cachedIndexes[(nIndex1++)] = toStorage(Actor.player.posY);
    }

    if (Actor.companion == null)
      cachedIndexes[(nIndex1++)] = -1;
    else {
      cachedIndexes[(nIndex1++)] = Actor.companion.typeId;
      cachedIndexes[(nIndex1++)] = -1;
      cachedIndexes[(nIndex1++)] = 0;
    }

    Actor actor;

    if ((actor = Actor.findActor(objectId, false)) == null) {
      cachedIndexes[nIndex1] = -1;
    } else {
      cachedIndexes[(nIndex1++)] = objectId;
      cachedIndexes[(nIndex1++)] = actor.frame;
      cachedIndexes[(nIndex1++)] = toStorage(actor.posX);
      cachedIndexes[nIndex1] = toStorage(actor.posY);
    }
  }

  /** 恢复进度 */
  private static void restoreState() {
    int nIndex = 0;

    if (cachedIndexes == null)
      return;

    // Slot 0 holds the save key, which restoring does not use.
    nIndex++;

    short[] record;

    if ((record = Actor.findRecord(cachedIndexes[nIndex++])) != null) {
      record[2] = ((short) cachedIndexes[(nIndex++)]);
      record[3] = ((short) cachedIndexes[(nIndex++)]);
      Actor.activeMode = cachedIndexes[(nIndex++)];

      Actor.focusActor = Actor.findActor(record[1], true);

      if (Actor.focusActor != null) {
        Actor.focusActor.setPosition(fromStorage(record[2]), fromStorage(record[3]));

        Actor.registerActor(Actor.focusActor, true);
      }
    }

    int playerFrame;
    int playerX;
    int playerY;
    int playerId = cachedIndexes[(nIndex++)];
    short[] data = Actor.findRecord(playerId);
    if (playerId != -1) {
      playerFrame = cachedIndexes[(nIndex++)];
      playerX = fromStorage(cachedIndexes[(nIndex++)]);
      playerY = fromStorage(cachedIndexes[(nIndex++)]);

      if (Actor.player == null) {
        Actor.player = Actor.createPlayer();
      }

      if (Actor.player != null) {
        if (playerFrame != -1) {
          data[13] = (short) playerFrame;
          data[2] = (short) toStorage(playerX);
          data[3] = (short) toStorage(playerY);

          Actor.player = Actor.findActor(data[1], true);
        }
        Actor.player.frame = playerFrame;

        Actor.registerActor(Actor.focusActor, true);

        Actor.player.setPosition(playerX, playerY);
        Actor.player.refresh();
      }
    }

    int companionId = cachedIndexes[(nIndex++)];
    Actor.findRecord(companionId);

    if (companionId != -1) {
      nIndex++;
    }

    int actorId = cachedIndexes[(nIndex++)];
    Actor.findRecord(actorId);

    if (actorId != -1) {
      playerFrame = cachedIndexes[(nIndex++)];
      playerX = fromStorage(cachedIndexes[(nIndex++)]);
      playerY = fromStorage(cachedIndexes[nIndex]);

      Actor actor;

      if ((actor = Actor.findActor(actorId, true)) != null) {
        actor.frame = playerFrame;

        actor.setPosition(playerX, playerY);
      }
    }
  }

  static void drawSprite(int layer, int anim, int frame, int x, int y, int flags) {
    // Only the low two bits of flags reach paint.
    layers[layer].paint(g, anim, frame, toStorage(x - Actor.scrollX), toStorage(y - Actor.scrollY), flags & 0x3);
  }

  // 按全局计时选择当前动画帧并绘制
  private static void drawFrame(int layer, int anim, int x, int y, int flags) {
    int frameLen = layers[layer].getFrameCount(anim, 0);
    // Each frame lasts frameLen ticks and the animation wraps. For example, animTicks 10, frameLen
    // 3 and 4 frames give frame 3.
    int frame = animTicks / frameLen % layers[layer].getAnimCount(anim);
    layers[layer].paint(g, anim, frame, x, y, flags & 0x3);
  }

  // 线段相交检测，交点写入 hitX / hitY；平行时返回 -1
  static int segmentsIntersect(int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4) {
    // Longs keep the cross products below from overflowing for any int coordinates.
    long dx1 = x2 - x1;
    long dx2 = x3 - x4;

    int lo;
    int hi;

    if (dx1 < 0L) {
      hi = x1;
      lo = x2;
    } else {
      hi = x2;
      lo = x1;
    }
    // Bounding-box rejection on x, and then on y, avoids the multiplications for segments that are
    // far apart.
    if (dx2 > 0L) {
      if ((hi < x4) || (x3 < lo))
        return 0;
    } else if ((hi < x3) || (x4 < lo))
      return 0;

    long dy1 = y2 - y1;
    long dy2 = y3 - y4;

    if (dy1 < 0L) {
      lo = y2;
      hi = y1;
    } else {
      lo = y1;
      hi = y2;
    }
    if (dy2 > 0L) {
      if ((hi < y4) || (y3 < lo))
        return 0;
    } else if ((hi < y3) || (y4 < lo))
      return 0;

    long ex = x1 - x3;
    long ey = y1 - y3;

    long n1 = dy2 * ex - dx2 * ey;
    long n2;
    if ((n2 = dy1 * dx2 - dx1 * dy2) > 0L) {
      if ((n1 < 0L) || (n1 > n2))
        return 0;
    } else if ((n1 > 0L) || (n1 < n2))
      return 0;

    long n3 = dx1 * ey - dy1 * ex;
    if (n2 > 0L) {
      if ((n3 < 0L) || (n3 > n2))
        return 0;
    } else if ((n3 > 0L) || (n3 < n2))
      return 0;

    // This is reached only when n1 and n3 are also zero, which means the segments are collinear
    // and overlap. Parallel segments on different lines return 0 above.
    if (n2 == 0L) {
      return -1;
    }

    long px;
    // Adding half the denominator with the numerator's sign rounds to the nearest value. For
    // example, px 7 and n2 2 give (7 + 1) / 2 = 4 for 3.5.
    long roundX = sameSign(px = n1 * dx1, n2) ? n2 >> 1 : -n2 >> 1;

    hitX = (int) (x1 + (px + roundX) / n2);

    long py;
    long roundY = sameSign(py = n1 * dy1, n2) ? n2 >> 1 : -n2 >> 1;

    hitY = (int) (y1 + (py + roundY) / n2);

    return 1;
  }

  private static boolean sameSign(long n1, long n2) {
    // The XOR has its sign bit clear when both signs match. Zero counts as positive.
    if ((n1 ^ n2) >= 0L) {
      return true;
    }
    return false;
  }

  // 背景瓦片渲染
  private static void fillTiledBackground(int x, int y, int width, int height, int color) {
    // This is a 64×64 ARGB buffer, and 4096 = 64 × 64.
    if (enemyY == null) {
      enemyY = new int[4096];
    }

    // The tile image is rebuilt only when the colour changes. enemyCount caches the colour it was
    // built with.
    if (color != enemyCount) {
      for (int i = 0; i < enemyY.length; i++) {
        enemyY[i] = color;
      }

      enemyCount = color;
      emblemImage = Image.createRGBImage(enemyY, 64, 64, true);
    }

    // The caller's clip is saved because the partial strips replace it, and it is put back at the
    // end.
    int[] clip = new int[4];
    clip[0] = g.getClipX();
    clip[1] = g.getClipY();
    clip[2] = g.getClipWidth();
    clip[3] = g.getClipHeight();

    // Whole tiles are drawn first. Then the right strip, the bottom strip and the corner draw a
    // full tile clipped to the remainder.
    int xTiles = width / 64;
    int yTiles = height / 64;

    for (int tx = 0; tx < xTiles; tx++) {
      for (int ty = 0; ty < yTiles; ty++) {
        // Anchor 20 is Graphics.TOP | Graphics.LEFT.
        drawImage(emblemImage, x + tx * 64, y + ty * 64, 20);
      }
    }

    if (xTiles * 64 < width) {
      for (int ty = 0; ty < yTiles; ty++) {
        setClip(x + xTiles * 64, y + ty * 64, width - xTiles * 64, 64);

        drawImage(emblemImage, x + xTiles * 64, y + ty * 64, 20);
      }
    }

    if (yTiles * 64 < height) {
      for (int tx = 0; tx < xTiles; tx++) {
        setClip(x + tx * 64, y + yTiles * 64, 64, height - yTiles * 64);

        drawImage(emblemImage, x + tx * 64, y + yTiles * 64, 20);
      }
    }

    if ((xTiles * 64 < width) && (yTiles * 64 < height)) {
      setClip(x + xTiles * 64, y + yTiles * 64, width - xTiles * 64, height - yTiles * 64);

      drawImage(emblemImage, x + xTiles * 64, y + yTiles * 64, 20);
    }

    setClip(clip[0], clip[1], clip[2], clip[3]);
  }
}
