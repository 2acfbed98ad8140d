/*
 * Runs a MIDP Canvas game. The main loop in advance() latches key input, builds a new Scene when
 * one is requested, advances and repaints it, then sleeps to keep each frame at frameDelay. Static
 * state ties several parts together: slot records saved to and read from RMS through
 * ResourceLoader, per-frame key bitmasks, a transition overlay that paint draws and steps, a
 * loading bar moved by a second thread in run(), and an icon menu steered by a row/column grid. A
 * screen change only stores nextScreen/pendingScreen and starts an outgoing transition. The loop
 * acts on it once transitionMode leaves 2. Most methods skip their body unless a guard field
 * equals the matching Guard.values entry, and then return 0, false or null.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

/**
 * Singleton canvas. The constructor stores itself in instance, which startLoadThread uses to run
 * the loader thread and force repaints. Its own Scene load/render are empty because it hosts the
 * loop rather than acting as a scene.
 */
public final class GameCanvas extends Canvas implements Scene, Runnable {
  /** 游戏屏幕宽度 (像素) */
  public static int screenWidth;
  /** 游戏屏幕高度 (像素) */
  public static int screenHeight;
  /** 帧延迟  (毫秒) */
  public static int frameDelay = 66;
  /**
   * Ends the while loop in advance(). The screen switch sets it for any unlisted screen id.
   */
  public static boolean quitting = false;
  public static boolean paused = false;
  /**
   * Only read by showNotify, to decide whether sound is resumed.
   */
  public static boolean soundOn = false;

  // ===================================================================
  // RMS persistence: slot data, save/load
  // ===================================================================

  /** 每个 slot 中 int / short / byte / String 字段的数量。 */
  public static final byte slotIntCounts[] = {2, 8};
  public static final byte slotShortCounts[] = {0, 3};
  public static final byte slotByteCounts[] = {3, 27};
  public static final byte slotStringCounts[] = {0, 0};
  /**
   * Index 0 and 1 are the only slots and are also the record ids handed to ResourceLoader.
   */
  private static int intSlots[][] = {new int[slotIntCounts[0]], new int[slotIntCounts[1]]};
  public static short shortSlots[][] = {new short[slotShortCounts[0]], new short[slotShortCounts[1]]};
  private static byte byteSlots[][] = {new byte[slotByteCounts[0]], new byte[slotByteCounts[1]]};
  public static String stringSlots[][] = {new String[slotStringCounts[0]], new String[slotStringCounts[1]]};

  /** 将指定 slot 的数据重置为默认值。 */
  public static void resetSlot(int slot) {
    // Zeroes every field of the slot, then applies per-slot defaults. The defaults must come after
    // the zeroing loops or those loops would overwrite them.
    if (guardKey16 == Guard.values[16]) {
      for (int i = 0; i < slotIntCounts[slot]; i++) intSlots[slot][i] = 0;
      for (int i = 0; i < slotShortCounts[slot]; i++) shortSlots[slot][i] = 0;
      for (int i = 0; i < slotByteCounts[slot]; i++) byteSlots[slot][i] = 0;
      for (int i = 0; i < slotStringCounts[slot]; i++) stringSlots[slot][i] = "";

      switch (slot) {
        case 0: // default volume level 2
          // Slot 0 byte 0 is the volume level, which starts at 2.
          setSlotByte(0, 2);
          break;

        case 1:
          // Slot 1 starts with flag byte 0 cleared and short 2 at 100.
          setFlagByte(0, 0);
          setShortValue(2, 100);
          break;
      }
    }
  }

  /** 从 RMS 加载 slot 数据，返回是否成功。 */
  public static boolean loadSlot(int slot) {
    if (guardKey17 == Guard.values[17]) {
      // A null result means there is no stored record. initFirstRun then falls back to resetSlot.
      byte[] data = ResourceLoader.readRecord(slot);
      if (data == null) {
        return false;
      }
      // A record shorter than the layout throws EOFException part way through. Fields read before
      // that point are already overwritten and later ones keep their old values, and the method
      // returns false.
      try {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        for (int i = 0; i < slotIntCounts[slot]; i++) {
          intSlots[slot][i] = in.readInt();
        }
        for (int i = 0; i < slotShortCounts[slot]; i++) {
          shortSlots[slot][i] = in.readShort();
        }
        for (int i = 0; i < slotByteCounts[slot]; i++) {
          byteSlots[slot][i] = in.readByte();
        }
        for (int i = 0; i < slotStringCounts[slot]; i++) {
          stringSlots[slot][i] = in.readUTF();
          stringSlots[slot][i] = "";
        }
        in.close();
        return true;
      } catch (IOException e) {
        return false;
      }
    } else {
      return false;
    }
  }

  /** 将 slot 数据保存到 RMS。 */
  public static void saveSlot(int slot) {
    if (guardKey16 == Guard.values[16]) {
      // Writes fields in exactly the order loadSlot reads them.
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(baos);
      try {
        for (int i = 0; i < slotIntCounts[slot]; i++)
          out.writeInt(intSlots[slot][i]);
        for (int i = 0; i < slotShortCounts[slot]; i++)
          out.writeShort(shortSlots[slot][i]);
        for (int i = 0; i < slotByteCounts[slot]; i++)
          out.writeByte(byteSlots[slot][i]);
        for (int i = 0; i < slotStringCounts[slot]; i++)
          out.writeUTF(stringSlots[slot][i]);
        out.close();
        byte[] data = baos.toByteArray();
        baos.close();
        // The slot number doubles as the record id.
        ResourceLoader.writeRecord(slot, data);
      } catch (IOException e) {
        // On a write error nothing is stored and the caller gets no signal.
        return;
      }
    }
  }

  // ---- Slot accessors ------------------------------------------------

  /** Slot 0 的 int 字段。 */
  private static int getSlotInt(int index) {
    if (guardKey17 == Guard.values[17]) {
      // The index is not range-checked. Index 0 is incremented and saved once per first run in
      // initFirstRun.
      return intSlots[0][index];
    }
    return 0;
  }

  private static void setSlotInt(int index, int value) {
    if (guardKey16 == Guard.values[16]) {
      intSlots[0][index] = value;
    }
  }

  /** Slot 0 的 byte 字段 (下标 0 为音量等级 0..3)。 */
  private static byte getSlotByte(int index) {
    if (guardKey17 == Guard.values[17]) {
      return byteSlots[0][index];
    }
    return 0;
  }

  public static void setSlotByte(int index, int value) {
    if (guardKey16 == Guard.values[16]) {
      // The cast keeps only the low 8 bits, so 300 would be stored as 44.
      byteSlots[0][index] = (byte) value;
    }
  }

  /** Slot 1 的 int 字段。 */
  public static int getCounter(int index) {
    if (guardKey17 == Guard.values[17]) {
      return intSlots[1][index];
    }
    return 0;
  }

  public static void setCounter(int index, int value) {
    if (guardKey14 == Guard.values[14]) {
      intSlots[1][index] = value;
    }
  }

  /** Slot 1 的 short 字段。 */
  public static short getShortValue(int index) {
    if (guardKey15 == Guard.values[15]) {
      return shortSlots[1][index];
    }
    return 0;
  }

  public static void setShortValue(int index, int value) {
    if (guardKey17 == Guard.values[17]) {
      // The cast keeps only the low 16 bits, so 70000 would be stored as 4464.
      shortSlots[1][index] = (short) value;
    }
  }

  /** Slot 1 的 byte 字段。 */
  public static byte getFlagByte(int index) {
    if (guardKey14 == Guard.values[14]) {
      return byteSlots[1][index];
    }
    return 0;
  }

  public static void setFlagByte(int index, int value) {
    if (guardKey14 == Guard.values[14]) {
      byteSlots[1][index] = (byte) value;
    }
  }

  // ===================================================================
  // Key state
  // ===================================================================

  private static int keysHeld = 0;
  /**
   * Collects press bits from the event thread until the next latchKeys.
   */
  private static int keysPressedNow = 0;
  private static int keysReleasedNow = 0;
  private static int keysPrevious = 0;

  /** 本帧新按下的按键位掩码。 */
  public static int keysCurrent = 0;

  /** 游戏画布单例。 */
  public static GameCanvas instance;

  // ===================================================================
  // Screen switching and transitions
  // ===================================================================

  private static Scene screen = null;
  /**
   * Id of the scene to build on the next loop frame, or -1 when there is none. It starts at 1, so
   * the first frame builds TitleScreen.
   */
  private static int nextScreen = 1;
  /**
   * Sub-id copied into currentScreenId just before screen.load(), then set to -1. It starts at 0,
   * so the title screen is loaded once with id 0.
   */
  private static int pendingScreen;

  public static int currentScreenId;
  public static boolean firstRun = true;
  public static int alphaLevels;

  /**
   * Indexed by transitionType 0..6, giving the frame count of each phase. For example type 1 runs
   * 10 steps covering the screen, then 10 uncovering it.
   */
  private static final byte stateDurations[] = {8, 10, 10, 8, 8, 16, 16};

  /** 过渡阶段: 0=无过渡, 1=过渡入, 2=过渡出. */
  public static int transitionMode = 0;
  /**
   * A value of -1 turns transitions off in startTransition. randomizeTransition is computed once
   * at class setup from this starting value, so with 1 it is false and the type stays fixed.
   */
  private static int transitionType = 1;
  private static boolean randomizeTransition = (transitionType == -2);
  private static byte transitionTotal;
  private static byte transitionTime;
  /**
   * Color of every transition overlay. Type 3 replaces its top byte with a computed alpha.
   */
  public static int overlayColor = -16777216;

  public static boolean loading = false;
  /**
   * Runs from 0 to 100 and eases toward ResourceLoader.progressTarget in run(). paint ends loading
   * once it reaches 100.
   */
  private static int loadProgress = 0;
  public static boolean showHud = true;

  // ===================================================================
  // Menu state
  // ===================================================================

  public static MenuItem[] menuItems = new MenuItem[0];

  /**
   * Entry r is the action value that opens navigation row r. An action of 7 enters row 1. Going
   * back searches for this same value to return to the cell that led into the row.
   */
  private static byte navTargets[] = {-1, 7, -1};
  /**
   * One row of action ids per navTargets entry. A cell value is also the menuItems index of the
   * icon shown for it.
   */
  public static byte navGrid[][];
  private static byte menuType;
  public static String menuTitle;
  public static Sprite menuPanel = null;
  private static byte selRow;
  private static byte selCol;
  private static byte prevType;
  private static byte prevCol;
  public static byte menuState;
  public static byte pendingMenuState;

  private static boolean dirty = false;
  /**
   * menuX is the horizontal center of the screen, where all icon buttons are placed.
   */
  private static int menuX, scrollOffset = 0, tintColor = -7680;
  public static int menuY;
  private static int timeoutMs = 9600;

  /**
   * Each guard field is compared with Guard.values at the same index (14 to 17) at the top of most
   * methods, and the body is skipped when they differ.
   */
  public static int guardKey14 = 62011;
  public static int guardKey15 = 8758;
  public static int guardKey16 = 9795;
  public static int guardKey17 = 11557;

  // -----------------------------------------------------------------------
  // 按键掩码处理
  // -----------------------------------------------------------------------

  /** 将按键码映射为位掩码 */
  private static final int keyMask(int key) {
    if (guardKey17 == Guard.values[17]) {
      switch (key) {
        case -50:
          return 1 << 22;
        case -31:
          return 1 << 26;
        case -30:
        case -9:
          return 1 << 25;
        case -23:
        case 23:
          return 1 << 23;
        case -22:
        case -7:
        case 22:
          return 1 << 17;
        case -21:
        case -6:
        case 21:
          return 1 << 16;
        case -20:
        case -5:
        case 20:
          return 1 << 18;
        case -12:
          return 1 << 24;
        case -11:
          return 1 << 20;
        case -10:
        case 10:
          return 1 << 19;
        case -8:
          return (1 << 26) | (1 << 21);
        case -4:
        case 5:
          return 1 << 15;
        case -3:
        case 2:
          return 1 << 14;
        case -2:
        case 6:
          return 1 << 13;
        case -1:
        case 1:
          return 1 << 12;
        case '#':
          return 1 << 10;
        case '*':
          return 1 << 11;
        case '0':
          return 1 << 0;
        case '1':
          return 1 << 1;
        case '2':
          return 1 << 2;
        case '3':
          return 1 << 3;
        case '4':
          return 1 << 4;
        case '5':
          return 1 << 5;
        case '6':
          return 1 << 6;
        case '7':
          return 1 << 7;
        case '8':
          return 1 << 8;
        case '9':
          return 1 << 9;
      }
      // An unknown code still yields a bit, bit 31. None of the masks tested in this class
      // includes that bit, so such keys have no effect here.
      return Integer.MIN_VALUE;
    }
    return 0;
  }

  // -----------------------------------------------------------------------
  // 输入事件回调
  // -----------------------------------------------------------------------

  public final void keyPressed(int key) {
    if (guardKey14 == Guard.values[14]) {
      int mask = keyMask(key);
      // Press bits accumulate until the next latch, so a key pressed and released within one frame
      // still counts as pressed. The lock keeps a press from landing between latchKeys' read and
      // reset.
      synchronized (GameCanvas.class) {
        keysPressedNow |= mask;
        keysHeld |= mask;
      }
    }
  }

  public final void keyReleased(int key) {
    if (guardKey16 == Guard.values[16]) {
      // Clearing keysHeld only shows up in isKeyHeld after the next latchKeys, when keysPrevious
      // is refreshed.
      int mask = keyMask(key);
      keysReleasedNow |= mask;
      keysHeld &= ~mask;
    }
  }

  /**
   * Pointer events are ignored, so only key input drives the game.
   */
  public final void pointerPressed(int x, int y) {}

  public final void pointerReleased(int x, int y) {}

  public final void pointerDragged(int x, int y) {}

  /** 将当前帧按下/按住的按键锁存到当前帧。 */
  public static final synchronized void latchKeys() {
    if (guardKey16 == Guard.values[16]) {
      keysCurrent = keysPressedNow;
      keysPrevious = keysHeld;
      keysPressedNow = 0;
      keysReleasedNow = 0;
    }
  }

  /** 清空所有按键状态。 */
  private static final void clearKeys() {
    if (guardKey16 == Guard.values[16]) {
      keysPressedNow = 0;
      keysHeld = 0;
      keysReleasedNow = 0;
      keysCurrent = 0;
      keysPrevious = 0;
    }
  }

  /** 检查掩码中是否有键在本帧被按下。 */
  public static final boolean isKeyPressed(int mask) {
    if (guardKey17 == Guard.values[17]) {
      // True if any bit in the mask is set. isKeyPressed((1 << 20) | (1 << 17)) matches either of
      // two keys.
      return (keysCurrent & mask) != 0;
    }
    return false;
  }

  /** 检查掩码中是否有键正被按住 (本帧锁存的状态)。 */
  public static final boolean isKeyHeld(int mask) {
    if (guardKey15 == Guard.values[15]) {
      return (keysPrevious & mask) != 0;
    }
    return false;
  }

  /** 检查掩码中是否有键在本帧被按下或正被按住。 */
  public static final boolean isKeyAny(int mask) {
    if (guardKey15 == Guard.values[15]) {
      return ((keysCurrent | keysPrevious) & mask) != 0;
    }
    return false;
  }

  // ===================================================================
  // Game loop
  // ===================================================================

  public GameCanvas() {
    instance = this;
  }

  // -----------------------------------------------------------------------
  // Scene interface
  // -----------------------------------------------------------------------

  public final void load() {}

  public final void render(Graphics g) {}

  // -----------------------------------------------------------------------
  // 游戏画布初始化
  // -----------------------------------------------------------------------

  private static void initFirstRun() {
    // Runs its setup once. advance() only calls it for a scene other than the title. It starts the
    // loading thread and then raises progressTarget in steps of 2, 2, 2 and 6 per sound, 24 in
    // total, while slots and sounds are prepared.
    if (guardKey14 == Guard.values[14]) {
      if (firstRun) {
        firstRun = false;

        startLoad();
        ResourceLoader.progressTarget += 2;
        if (!loadSlot(0)) {
          resetSlot(0);
        }
        // The slot 0 counter is incremented and saved at once, before anything else can fail.
        setSlotInt(0, getSlotInt(0) + 1);
        // The volume is passed to pickValue shifted into 8..11, with bounds 8 and 11, and the
        // result is shifted back by 8 before it is stored.
        setSlotByte(0, ResourceLoader.pickValue(getSlotByte(0) + 8, 8, 11) - 8);
        saveSlot(0);
        ResourceLoader.progressTarget += 2;

        // A missing or unreadable slot 1 is replaced by defaults and written out right away.
        if (!loadSlot(1)) {
          resetSlot(1);
          saveSlot(1);
        }
        ResourceLoader.progressTarget += 2;

        // Each of three sounds is played once while /snd.pak is open, before the pak is closed.
        ResourceLoader.openPak("/snd.pak");
        for (int i = 0; i < 3; i++) {
          ResourceLoader.progressTarget += 6;
          Sfx.play(i, 1);
        }
        // Volume level 0..3 becomes a percentage by integer division: 1 gives 33, 2 gives 66 and 3
        // gives 100. These match the values handleMenuAction sets.
        Sfx.setVolume(getSlotByte(0) * 100 / 3);
        ResourceLoader.closePak();
      }
    }
  }

  public final synchronized void sizeChanged(int w, int h) {
    // Keeps the largest size ever reported, so the screen never shrinks. After 240x320 and then
    // 240x300 it stays 240x320.
    if (guardKey17 == Guard.values[17]) {
      screenWidth = Math.max(screenWidth, w);
      screenHeight = Math.max(screenHeight, h);
    }
  }

  // -----------------------------------------------------------------------
  // 暂停/恢复
  // -----------------------------------------------------------------------

  public static final void setPaused(boolean p) {
    if (guardKey15 == Guard.values[15]) {
      // Repeated calls with the same value do nothing. Key state is cleared only when leaving
      // pause.
      if (paused == p) return;
      if (!p) clearKeys();
      paused = p;
    }
  }

  // -----------------------------------------------------------------------
  // 屏幕填充工具
  // -----------------------------------------------------------------------

  public static final void fillScreen(Graphics g, int color) {
    if (guardKey15 == Guard.values[15]) {
      g.setColor(color);
      g.fillRect(0, 0, screenWidth, screenHeight);
    }
  }

  private static void setClipToScreen(Graphics g) {
    if (guardKey16 == Guard.values[16]) {
      g.setClip(0, 0, screenWidth, screenHeight);
    }
  }

  // -----------------------------------------------------------------------
  // 游戏循环
  // -----------------------------------------------------------------------

  public final void advance() {
    if (guardKey16 == Guard.values[16]) {
      // Shows the canvas and switches to full-screen before reading its size, so sizeChanged gets
      // the full-screen dimensions.
      Display.getDisplay(ResourceLoader.midlet).setCurrent(this);
      setFullScreenMode(true);
      alphaLevels = Display.getDisplay(ResourceLoader.midlet).numAlphaLevels();
      sizeChanged(getWidth(), getHeight());

      try {
        while (!quitting) {
          long frameStart = System.currentTimeMillis();

          // Input is only latched when idle. During a transition or loading, keys are cleared
          // every frame, so presses made then are lost.
          if (transitionMode == 0 && !loading) {
            latchKeys();
          } else {
            clearKeys();
          }

          // New scenes are not built while the screen is being covered or while loading. A
          // goToScreen request therefore takes effect on the first frame after the outgoing phase
          // hands over to the incoming one.
          if (transitionMode != 2 && !loading) {
            if (nextScreen >= 0) {
              screen = null;
              // Drops menu items and navGrid so the new scene starts with an empty HUD.
              clearScreenCache();
              ResourceLoader.setStage(8);
              frameDelay = 66;
              if (nextScreen != 1) {
                initFirstRun();
              }
              currentScreenId = -1;
              switch (nextScreen) {
                case 1:
                  screen = new TitleScreen();
                  break;

                case 2:
                  screen = new HelpScreen();
                  break;

                case 6:
                  screen = new GameScreen();
                  break;

                case 7:
                  screen = new CoverScreen();
                  break;

                case 4:
                case 10:
                case 11:
                  break;

                // Any unlisted id quits. continue skips this frame's paint and sleep, and the loop
                // condition then exits.
                default:
                  quitting = true;
                  startTransition(2);
                  continue;
              }
              // Marks the request as handled, so the scene is built only once.
              nextScreen = -1;
            }

            if (pendingScreen >= 0) {
              currentScreenId = pendingScreen;
              pendingScreen = -1;
              // load() runs once per pending id, after currentScreenId is set so the scene can
              // read it.
              screen.load();
            }

            screen.advance();
          }

          // serviceRepaints makes paint run now, so transition steps and the loading check happen
          // once per loop frame.
          repaint();
          serviceRepaints();
          ResourceLoader.frameCount++;

          long elapsed = System.currentTimeMillis() - frameStart;
          // Frame pacing. With frameDelay 66, a 20 ms frame sleeps 46 ms, while an 80 ms frame
          // only yields.
          if (elapsed < frameDelay) {
            Thread.sleep(frameDelay - elapsed);
          } else {
            Thread.yield();
          }
        }
        Sfx.release();
      } catch (Exception e) {
        return;
      }
    }
  }

  private static void startTransitionOut() {
    if (guardKey15 == Guard.values[15]) {
      startTransition(2);
    }
  }

  /**
   * Mode 2 covers the screen and mode 1 uncovers it. The step counter restarts and transitionTotal
   * comes from stateDurations for the current type, so transitionType must stay within 0..6 unless
   * it is -1.
   */
  private static final void startTransition(int mode) {
    if (guardKey15 == Guard.values[15]) {
      if (transitionType == -1) {
        transitionMode = 0;
      } else {
        transitionMode = mode;
        transitionTime = 0;

        if (randomizeTransition) {
          transitionType = ResourceLoader.randomInt(0, 6);
        }
        transitionTotal = stateDurations[transitionType];
      }
    }
  }

  public static final void changeScreen(int screenId) {
    if (guardKey16 == Guard.values[16]) {
      // Pending id 0 means the new scene loads with currentScreenId 0.
      goToScreen(screenId, 0);
    }
  }

  private static void setNextScreen(int screenId, int pending) {
    if (guardKey14 == Guard.values[14]) {
      nextScreen = screenId;
      pendingScreen = pending;
    }
  }

  public static final void goToScreen(int screenId, int pending) {
    if (guardKey15 == Guard.values[15]) {
      // Only records the request. The scene switch happens in advance() after the outgoing
      // transition.
      setNextScreen(screenId, pending);
      startTransitionOut();
    }
  }

  public static final void setPendingScreen(int screenId) {
    if (guardKey16 == Guard.values[16]) {
      // With no transition, the current scene reloads with this id on the next loop frame.
      pendingScreen = screenId;
    }
  }

  public static final void requestScreen(int screenId) {
    if (guardKey17 == Guard.values[17]) {
      // Reloads the current scene with a new id after an outgoing transition. nextScreen is left
      // as it is.
      pendingScreen = screenId;
      startTransitionOut();
    }
  }

  // ===================================================================
  // Loading screen
  // ===================================================================

  private static void startLoadThread() {
    if (guardKey16 == Guard.values[16]) {
      // Progress is reset and loading is set before the thread starts, because run() loops only
      // while loading is true. The forced paint shows the empty bar at once.
      ResourceLoader.progressTarget = 0;
      loadProgress = 0;
      loading = true;
      new Thread(instance).start();
      instance.repaint();
      instance.serviceRepaints();
    }
  }

  public static void startLoad() {
    if (guardKey15 == Guard.values[15]) {
      startLoadThread();
    }
  }

  public static void restartLoad() {
    if (guardKey16 == Guard.values[16]) {
      startLoadThread();
    }
  }

  private static void drawLoadingBar(Graphics g) {
    if (guardKey15 == Guard.values[15]) {
      // Subtraction binds tighter than the shift, so this is (height - 8) / 2, which centers the
      // 8-pixel bar. A height of 320 gives 156.
      int barY = screenHeight - 8 >> 1;
      int barWidth = screenWidth - 2;
      ResourceLoader.drawBar(g, 1, barY, barWidth, 8, 1, -65536);
      // Fill width scales with progress inside a 2-pixel border. On a 240-wide screen, barWidth is
      // 238, so 50% fills 117 pixels.
      int fillWidth = (barWidth - 4) * loadProgress / 100;
      ResourceLoader.fillRect(g, 3, barY + 2, fillWidth, 4, -45233);
    }
  }

  // -----------------------------------------------------------------------
  // Loading thread Runnable
  // -----------------------------------------------------------------------

  public final void run() {
    if (guardKey17 == Guard.values[17]) {
      long prevTime = System.currentTimeMillis();
      while (loading) {
        // Moves a quarter of the remaining gap and at least 1 per tick, then caps at the target.
        // With a target of 24 the steps are 0, 6, 10, 13 and so on. When the target is below
        // progress, it drops to the target.
        loadProgress += Math.max(1, ResourceLoader.progressTarget - loadProgress >> 2);
        if (loadProgress > ResourceLoader.progressTarget) {
          loadProgress = ResourceLoader.progressTarget;
        }
        repaint();
        serviceRepaints();
        try {
          long elapsed = System.currentTimeMillis() - prevTime;
          // Sleeps for the rest of frameDelay and never less than 1 ms, so the bar animates at the
          // game's frame rate.
          Thread.sleep(Math.max(1, frameDelay - elapsed));
        } catch (InterruptedException e) {
        }
        prevTime = System.currentTimeMillis();
      }
    }
  }

  // -----------------------------------------------------------------------
  // 主渲染 — paint()
  // -----------------------------------------------------------------------

  public final void paint(Graphics g) {
    if (guardKey16 == Guard.values[16]) {
      g.setClip(0, 0, screenWidth, screenHeight);
      g.setColor(-16777216);
      int offsetY = 0;
      if (screenHeight < screenHeight) {
        offsetY = screenHeight - screenHeight >> 1;
        g.fillRect(0, 0, screenWidth, offsetY);
        g.fillRect(0, offsetY + screenHeight, screenWidth, screenHeight - screenHeight - offsetY);
      }
      if (screenWidth < screenWidth) {
        int offsetX = screenWidth - screenWidth >> 1;
        g.fillRect(0, offsetY, offsetX, screenHeight);
        g.fillRect(offsetX + screenWidth, offsetY, screenWidth - screenWidth - offsetX, screenHeight);
      }

      setClipToScreen(g);

      // While loading, only the bar is drawn and the scene, HUD and transition are neither drawn
      // nor stepped. Setting loading to false here is what ends run()'s loop.
      if (loading) {
        drawLoadingBar(g);
        if (loadProgress >= 100) {
          loading = false;
        }
        return;
      }

      // Draw order is scene, then HUD items, then the transition overlay on top of both.
      if (screen != null) {
        screen.render(g);
      }

      if (showHud) {
        drawMenuItems(g);
      }

      if (transitionMode != 0) {
        switch (transitionType) {
          case 0:
            {
              // The screen is split into 16-pixel cells, each with a centered square that grows in
              // mode 2 and shrinks in mode 1. With a total of 8 and step 4, size is 8 at offset 4.
              // The loops include the partial last row and column.
              int size = 16 * (transitionMode == 2 ? transitionTime : transitionTotal - transitionTime) / transitionTotal;
              for (int dy = screenHeight / 16; dy >= 0; dy--) {
                for (int dx = screenWidth / 16; dx >= 0; dx--) {
                  ResourceLoader.fillRect(g, 16 * dx + (16 - size) / 2, 16 * dy + (16 - size) / 2, size, size, overlayColor);
                }
              }
              break;
            }

          case 1:
            {
              // Bars grow from the top and bottom. At the last step each is (height + 1) / 2 tall,
              // so on a 320-high screen they meet at 160.
              int s = (screenHeight + 1) * (transitionMode == 2 ? transitionTime : transitionTotal - transitionTime) / (transitionTotal << 1);
              ResourceLoader.fillRect(g, 0, 0, screenWidth, s, overlayColor);
              ResourceLoader.fillRect(g, 0, screenHeight - s, screenWidth, s, overlayColor);
              break;
            }

          case 2:
            {
              // The same as type 1, but with bars from the left and right edges.
              int s = (screenWidth + 1) * (transitionMode == 2 ? transitionTime : transitionTotal - transitionTime) / (transitionTotal << 1);
              ResourceLoader.fillRect(g, 0, 0, s, screenHeight, overlayColor);
              ResourceLoader.fillRect(g, screenWidth - s, 0, s, screenHeight, overlayColor);
              break;
            }

          case 3:
            {
              // Fades with alpha scaled 0..255 over the phase and overlayColor's RGB kept. With a
              // total of 8 and step 2 going out, alpha is 63.
              int alpha = 255 * (transitionMode == 2 ? transitionTime : transitionTotal - transitionTime) / transitionTotal;
              ResourceLoader.fillRect(g, 0, 0, screenWidth, screenHeight, (alpha << 24) | (overlayColor & 0xffffff));
              break;
            }

          case 4:
            {
              // A centered ellipse that reaches 1.5 times the screen width and height at full
              // size, so it covers the corners.
              int arcWidth, fullHeight, time;
              if (transitionMode == 1) {
                arcWidth = screenWidth * 3 * (transitionTotal - transitionTime) / (transitionTotal << 1);
                fullHeight = screenHeight * 3;
                time = transitionTotal - transitionTime;
              } else {
                arcWidth = screenWidth * 3 * transitionTime / (transitionTotal << 1);
                fullHeight = screenHeight * 3;
                time = transitionTime;
              }
              int arcHeight = fullHeight * time / (transitionTotal << 1);
              g.setColor(overlayColor);
              g.fillArc((screenWidth - arcWidth) >> 1, (screenHeight - arcHeight) >> 1, arcWidth, arcHeight, 0, 360);
              break;
            }

          case 5:
            {
              // Horizontal bands of height / 10, with an extra band when the height is not a
              // multiple of 10. A 325-high screen gives 11 bands of 32. Band i is offset by i
              // steps, so the bands start one after another.
              int sections = 10;
              int sectionSize;
              if ((sectionSize = screenHeight / 10) * 10 < screenHeight) {
                sections++;
              }
              for (int i = 0; i <= sections; i++) {
                int h = sectionSize * (transitionTime - i) / (transitionTotal - sections);
                if (transitionMode == 1) {
                  ResourceLoader.fillRect(g, 0, h + i * sectionSize, screenWidth, sectionSize - h, overlayColor);
                } else {
                  ResourceLoader.fillRect(g, 0, i * sectionSize, screenWidth, h, overlayColor);
                }
              }
              break;
            }

          case 6:
            {
              // The same staggered scheme as type 5, using vertical columns of width / 10.
              int cols = 10;
              int colSize = 0;
              if ((colSize = screenWidth / 10) * 10 < screenWidth) {
                cols++;
              }
              for (int i = 0; i <= cols; i++) {
                int w = colSize * (transitionTime - i) / (transitionTotal - cols);
                if (transitionMode == 1) {
                  ResourceLoader.fillRect(g, w + i * colSize, 0, colSize - w, screenHeight, overlayColor);
                } else {
                  ResourceLoader.fillRect(g, i * colSize, 0, w, screenHeight, overlayColor);
                }
              }
              break;
            }

          default:
            // An unknown type ends the transition at once.
            transitionMode = 0;
            break;
        }

        // After the covering phase reaches its total, the uncovering phase starts from step 0.
        // After that phase, transitions stop. Steps 0 through total are each drawn, so type 1
        // takes 11 paints each way.
        if (transitionTime >= transitionTotal) {
          if (transitionMode == 2) {
            startTransition(1);
          } else {
            transitionMode = 0;
          }
        } else {
          transitionTime++;
          if (transitionTime > transitionTotal) {
            transitionTime = transitionTotal;
          }
        }
      }
    }
  }

  // -----------------------------------------------------------------------
  // Pause/resume callbacks
  // -----------------------------------------------------------------------

  public final void hideNotify() {
    if (guardKey16 == Guard.values[16]) {
      // Pauses sound and the game whenever the canvas is hidden.
      Sfx.pause();
      setPaused(true);
    }
  }

  public final void showNotify() {
    if (guardKey14 == Guard.values[14]) {
      if (soundOn) {
        Sfx.resume();
      }
      // Keys held while hidden would otherwise show as still held.
      clearKeys();
    }
  }

  // ===================================================================
  // Menu items
  // ===================================================================

  // -----------------------------------------------------------------------
  // 菜单场景管理
  // -----------------------------------------------------------------------

  public static final void addMenuItem(MenuItem item) {
    if (guardKey16 == Guard.values[16]) {
      // Appends, so an item's index is its insertion order. buildMenu and updateMenu rely on that
      // order.
      int idx = menuItems.length;
      menuItems = MenuItem.grow(menuItems, idx, 1);
      menuItems[idx] = item;
    }
  }

  /** Batch helper: size, position, and register a menu item in one call. */
  private static void placeMenuItem(MenuItem item, int w, int h,
      int bx, int by, int bw, int bh, int anchor) {
    if (guardKey16 == Guard.values[16]) {
      item.setSize(w, h);
      item.setBounds(bx, by, bw, bh, anchor);
      addMenuItem(item);
    }
  }

  public static final void clearMenuItems() {
    if (guardKey14 == Guard.values[14]) {
      menuItems = new MenuItem[0];
    }
  }

  private static MenuItem findMenuItem(int id) {
    if (guardKey16 == Guard.values[16]) {
      int idx;
      // Returns null when the id is absent. setMenuEnabled uses the result directly, so the
      // confirm, cancel, prev and next items must exist first.
      if ((idx = indexOfMenuItem(id)) < 0) {
        return null;
      }
      return menuItems[idx];
    }
    return null;
  }

  private static int indexOfMenuItem(int id) {
    if (guardKey14 == Guard.values[14]) {
      // Searches from the end, so with duplicate ids the most recently added item is found.
      for (int i = menuItems.length - 1; i >= 0; i--) {
        if (menuItems[i].id == id) {
          return i;
        }
      }
      return -1;
    }
    return 0;
  }

  private static void clearSelection() {
    if (guardKey17 == Guard.values[17]) {
      for (int i = menuItems.length - 1; i >= 0; i--) {
        // Sets every item invisible, letting setMenuEnabled then show only what it asks for.
        menuItems[i].visible = false;
      }
    }
  }

  private static final void drawMenuItems(Graphics g) {
    if (guardKey17 == Guard.values[17]) {
      // Draws from last to first, so items added earlier end up on top.
      for (int i = menuItems.length - 1; i >= 0; i--) {
        menuItems[i].draw(g);
      }
    }
  }

  // ===================================================================
  // Menu build
  // ===================================================================

  public static void buildMenu(int menuId, int start, int end) {
    if (guardKey16 == Guard.values[16]) {
      int range;
      // Progress is reported only when end exceeds start. For 0 to 100, startLoad resets the
      // target to 0, then it rises by 5, 30 and 30 to 65 and is finally set to 100.
      boolean progress = (range = end - start) > 0;

      if (progress) {
        if (start == 0) {
          startLoad();
        }
        ResourceLoader.progressTarget += 5 * range / 100;
      }

      // Queues state 0 so the next updateMenu shows the items. Selection starts at column 0 of the
      // row numbered after menuId.
      pendingMenuState = 0;
      menuType = (byte) menuId;
      selRow = menuType;
      selCol = 0;
      prevType = menuType;
      prevCol = 0;

      if (progress) {
        ResourceLoader.progressTarget += 30 * range / 100;
      }

      // ---- Load icons from PAK archive -------------------------------
      ResourceLoader.openPak("/menu.pak");
      ImageList icons = new ImageList();
      // Images 0..14 are loaded. 0..13 become icon buttons, 14 is the confirm image and 0 is
      // reused for cancel.
      for (int i = 0; i <= 14; i++) {
        icons.add(ResourceLoader.loadImage(i));
      }
      ResourceLoader.closePak();

      if (progress) {
        ResourceLoader.progressTarget += 30 * range / 100;
      }

      ResourceLoader.setStage(8);

      // ---- Create 14 icon buttons ------------------------------------
      int iconW = icons.widthOf(3);
      int iconH = icons.heightOf(3);
      menuX = screenWidth >> 1;
      menuY = screenHeight - iconH * 2;
      for (int i = 0; i < 14; i++) {
        placeMenuItem(new MenuItem(-i, icons.images[i]), iconW, iconH,
            menuX, menuY, 0, 0, 3);
      }

      // ---- Prev/Next navigation buttons ------------------------------
      int navW = ResourceLoader.textWidth("<<") + 2;
      int navH = ResourceLoader.fontHeight + 2;
      MenuItem ref = menuItems[2];
      placeMenuItem(new MenuItem(MenuItem.ITEM_PREV, "<<"), navW, navH,
          ref.x, ref.y, 0, ref.height, 10);
      placeMenuItem(new MenuItem(MenuItem.ITEM_NEXT, ">>"), navW, navH,
          ref.x + ref.width, ref.y, 0, ref.height, 6);

      // ---- Confirm and Cancel buttons ---------------------------------
      int confW = icons.widthOf(14);
      int confH = icons.heightOf(14);
      int bx = 0, by = 0;
      int bw = screenWidth, bh = screenHeight;
      placeMenuItem(new MenuItem(MenuItem.ITEM_CONFIRM,
          icons.images[14]), confW, confH, bx, by, bw, bh, 36);
      placeMenuItem(new MenuItem(MenuItem.ITEM_CANCEL,
          icons.images[0]), confW, confH, bx, by, bw, bh, 40);

      // ---- Navigation grid -------------------------------------------
      navGrid = new byte[navTargets.length][];
      buildNavigation();

      if (progress) {
        ResourceLoader.progressTarget = end;
      }
    }
  }

  public static void clearScreenCache() {
    if (guardKey14 == Guard.values[14]) {
      navGrid = null;
      clearMenuItems();
    }
  }

  private static void buildNavigation() {
    if (guardKey16 == Guard.values[16]) {
      // Menu type 0 fills row 0 and puts action 4 first only while slot 1 flag byte 0 is positive.
      // Type 2 fills row 2. Type 1 returns without filling any row.
      switch (menuType) {
        case 0:
          if (getFlagByte(0) > 0) {
            navGrid[0] = new byte[]{4, 3, 7, 5, 6, 2};
          } else {
            navGrid[0] = new byte[]{3, 7, 5, 6, 2};
          }
          break;

        case 2:
          navGrid[2] = new byte[]{0, 1, 7, 5, 6};
          break;

        case 1:
        default:
          return;
      }
      // The volume row's first cell is 8 plus the current level, and selecting it moves to the
      // next level through handleMenuAction. Level 0 gives action 8, which sets 1, and level 3
      // gives action 11, which sets 0. The cell is rebuilt after each change, so selecting it
      // repeatedly cycles 0, 1, 2, 3.
      navGrid[1] = new byte[]{(byte)(8 + getSlotByte(0)), 0};
    }
  }

  // ===================================================================
  // Menu state machine & input handling
  // ===================================================================

  private static void handleMenuAction(int action) {
    if (guardKey16 == Guard.values[16]) {
      switch (action) {
        case 2:
          // Requests screen 0, which advance() treats as an unlisted id and quits.
          changeScreen(0);
          break;

        case 5:
          startTransitionOut();
          // Starts the covering transition and queues panel state 1, which updateMenu applies on
          // its next call.
          pendingMenuState = 1;
          return;

        case 6:
          startTransitionOut();
          pendingMenuState = 2;
          return;

        case 7:
          return;

        case 8:
          setSlotByte(0, 1);
          Sfx.setVolume(33);
          // dirty delays saving slot 0 until the player backs out of the menu.
          dirty = true;
          buildNavigation();
          return;

        case 9:
          setSlotByte(0, 2);
          Sfx.setVolume(66);
          dirty = true;
          buildNavigation();
          return;

        case 10:
          setSlotByte(0, 3);
          Sfx.setVolume(100);
          dirty = true;
          buildNavigation();
          return;

        case 11:
          setSlotByte(0, 0);
          Sfx.setVolume(0);
          dirty = true;
          buildNavigation();
          return;

        case 12:
        case 13:
          // Action 12 stores 1 and action 13 stores 0 in slot 0 byte 1.
          setSlotByte(1, 13 - action);
          dirty = true;
          buildNavigation();
          return;
      }
    }
  }

  // -----------------------------------------------------------------------
  // Menu visibility
  // -----------------------------------------------------------------------

  private static final void setMenuEnabled(boolean showMain, boolean showBack, boolean showNav) {
    if (guardKey16 == Guard.values[16]) {
      clearSelection();
      findMenuItem(MenuItem.ITEM_CONFIRM).visible = showMain;
      findMenuItem(MenuItem.ITEM_CANCEL).visible = showBack;
      if (showNav) {
        // The selected action value is used as an index into menuItems, which works because icon i
        // was added at index i.
        menuItems[navGrid[selRow][selCol]].visible = true;
        findMenuItem(MenuItem.ITEM_PREV).visible = true;
        findMenuItem(MenuItem.ITEM_NEXT).visible = true;
      }
    }
  }

  public static int updateMenu() {
    if (guardKey14 == Guard.values[14]) {
      // Queued states are applied once. Visibility is rebuilt and any panel Sprite is replaced
      // before input is handled.
      if (pendingMenuState >= 0) {
        menuState = pendingMenuState;
        pendingMenuState = -1;
        menuPanel = null;

        switch (menuState) {
          case 1:
            setMenuEnabled(false, true, false);
            // Panel height is the screen height less 1 and the height of icon 0. Its text is entry
            // 20 of /menu.pak.
            menuPanel = new Sprite(0, screenWidth,
                ((screenHeight - 1) - menuItems[0].height),
                -1, -16777216, -16777216, 0);
            menuPanel.setText(ResourceLoader.decodeText(
                ResourceLoader.readPakEntry("/menu.pak", 20)));
            break;

          case 0:
            setMenuEnabled(true, true, true);
            break;

          case 2:
            setMenuEnabled(false, true, false);
            menuPanel = new Sprite(2, screenWidth,
                ((screenHeight - 1) - menuItems[0].height),
                -1, -16777216, -16777216, 0);
            menuPanel.setText(menuTitle);
            menuPanel.mode = 3;
        }
      }

      byte action = -1;

      switch (menuState) {
        case 0:
          // The arrows sit pulse pixels away from the anchor icon. pulse follows Fixed.sin of the
          // frame count, so the arrows move in and out from frame to frame.
          int pulse = 2 + (Fixed.sin(ResourceLoader.frameCount << 10) * 2 >> 6);
          MenuItem anchor = menuItems[3];
          MenuItem leftBtn = menuItems[menuItems.length - 4];
          MenuItem rightBtn = menuItems[menuItems.length - 3];
          leftBtn.x = (short)(anchor.x - leftBtn.width - pulse);
          rightBtn.x = (short)(anchor.x + anchor.width + pulse);

          // Back, or select on an item that leads back
          if (isKeyPressed((1 << 20) | (1 << 17)) ||
              (navGrid[selRow][selCol] == 0 && isKeyPressed((1 << 18) | (1 << 16) | (1 << 5)))) {
            if (dirty) {
              dirty = false;
              saveSlot(0);
            }
            if (selRow == menuType) {
              return -2;
            }
            boolean found = false;
            for (int r = 0; r < navGrid.length; r++) {
              if (navGrid[r] != null) {
                for (int c = 0; c < navGrid[r].length; c++) {
                  if (navGrid[r][c] == navTargets[selRow]) {
                    selRow = (byte) r;
                    selCol = (byte) c;
                    found = true;
                    break;
                  }
                }
                if (found) break;
              }
            }
            if (found) {
              pendingMenuState = 0;
            }
            return action;
          }

          // The right keys move one column forward and wrap. In row {3, 7, 5, 6, 2}, column 4
          // wraps to 0, and the left keys mirror this.
          if (isKeyPressed((1 << 15) | (1 << 6))) {
            selCol++;
            if (selCol >= navGrid[selRow].length) {
              selCol = 0;
            }
            pendingMenuState = 0;
          } else if (isKeyPressed((1 << 14) | (1 << 4))) {
            selCol--;
            if (selCol < 0) {
              selCol = (byte)(navGrid[selRow].length - 1);
            }
            pendingMenuState = 0;
          } else if (isKeyPressed((1 << 18) | (1 << 16) | (1 << 5))) {
            boolean navDone = false;
            for (int r = 0; r < navTargets.length; r++) {
              // A cell whose value opens an existing row moves into that row at column 0. Only
              // when no row matches is the value handled as an action.
              if (navGrid[selRow][selCol] != navTargets[r] ||
                  navGrid[r] == null) {
                continue;
              }
              selRow = (byte) r;
              selCol = 0;
              navDone = true;
              break;
            }
            // Re-queuing state 0 reapplies visibility on the next call, so the newly selected icon
            // is shown.
            pendingMenuState = 0;
            if (!navDone) {
              action = navGrid[selRow][selCol];
              handleMenuAction(action);
            }
          }
          break;

        case 1:
        case 2:
          // In panel states, back keys start the covering transition and queue a return to the
          // icon menu.
          menuPanel.update();
          if (isKeyPressed((1 << 20) | (1 << 17))) {
            startTransitionOut();
            pendingMenuState = 0;
          }
          break;
      }

      // Returns the action carried out this frame, or -1 when there is none.
      return action;
    }
    return 0;
  }

  public static void drawOverlay(Graphics g) {
    if (guardKey14 == Guard.values[14]) {
      // Only panel states draw here, since paint already draws the menu items through
      // drawMenuItems.
      switch (menuState) {
        case 0:
        case 3:
        case 4:
          break;

        case 2:
        case 1:
          menuPanel.draw(g, 0, 0);
          break;
      }
    }
  }
}
