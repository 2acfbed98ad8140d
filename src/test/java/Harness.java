import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;

/**
 * Runs GameMidlet in-process under MicroEmulator's Headless host (no window), once per JVM;
 * Surefire forks a fresh JVM per test class. RMS is file-based in a directory (system property
 * harness.rmsDir, else a new target/rms* dir): a second JVM given the same directory (runInNewJvm)
 * reads back what the first saved. The JAD (getAppProperty) is written there from the midlet.*
 * properties that the pom hands to Surefire.
 */
public final class Harness {
  public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
  public static final int KEY_0 = '0', KEY_1 = '1', KEY_3 = '3', KEY_5 = '5', STAR = '*', POUND = '#';
  /** GameCanvas latches keys once per frame. */
  public static final int FRAME_MS = 66;

  public interface Condition { boolean holds() throws Exception; }

  private static boolean started;
  private static volatile boolean destroyed;

  /** Starts the MIDlet (startApp runs on this thread; returns once it has) and waits for GameCanvas. */
  public static synchronized void start() throws Exception {
    if (started) return;
    started = true;
    String dir = System.getProperty("harness.rmsDir");
    if (dir == null) dir = Files.createTempDirectory(new File("target").getAbsoluteFile().toPath(), "rms").toString();
    System.setProperty("user.home", dir); // file RMS lives in ${user.home}/.microemulator
    File jad = writeJad(new File(dir));
    org.microemu.app.Headless.main(new String[] {"--rms", "file", "--appclassloader", "system", "GameMidlet",
        "--propertiesjad", jad.getAbsolutePath()}); // must be an existing file path
    final MicroEmulator real = MIDletBridge.getMicroEmulator(); // to see notifyDestroyed()
    MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(Harness.class.getClassLoader(),
        new Class<?>[] {MicroEmulator.class}, (proxy, m, args) -> {
          if (m.getName().equals("notifyDestroyed")) destroyed = true;
          try { return m.invoke(real, args); } catch (InvocationTargetException e) { throw e.getCause(); }
        }));
    waitFor("GameCanvas.instance", () -> GameCanvas.instance != null, 10000);
  }

  /** Writes dir/game.jad from the midlet.* properties, unless it is there already. */
  private static File writeJad(File dir) throws Exception {
    File jad = new File(dir, "game.jad");
    String name = System.getProperty("midlet.name", "Leishan");
    if (!jad.exists()) Files.write(jad.toPath(), ("MIDlet-1: " + name + ", , GameMidlet\nMIDlet-Name: " + name
        + "\nMIDlet-Version: " + System.getProperty("midlet.version", "1.0.0") + "\nMIDlet-Vendor: "
        + System.getProperty("midlet.vendor", "Leishan") + "\nMicroEdition-Profile: MIDP-2.0\n"
        + "MicroEdition-Configuration: CLDC-1.1\n").getBytes("UTF-8"));
    return jad;
  }

  /** True once the game has called notifyDestroyed() (the JVM stays up). */
  public static boolean destroyed() { return destroyed; }

  /** Polls every 5 ms until c holds; throws AssertionError after timeoutMs. */
  public static void waitFor(String what, Condition c, long timeoutMs) throws Exception {
    long end = System.currentTimeMillis() + timeoutMs;
    while (!c.holds()) {
      if (System.currentTimeMillis() > end) throw new AssertionError("timed out after " + timeoutMs + " ms: " + what);
      Thread.sleep(5);
    }
  }

  public static void waitFor(Condition c, long timeoutMs) throws Exception { waitFor("condition", c, timeoutMs); }
  /** keyPressed, one frame, keyReleased, one more frame: about two frames in all. */
  public static void press(int... keyCodes) throws InterruptedException {
    for (int k : keyCodes) {
      GameCanvas.instance.keyPressed(k);
      Thread.sleep(FRAME_MS + 10);
      GameCanvas.instance.keyReleased(k);
      Thread.sleep(FRAME_MS + 10);
    }
  }

  /** The Scene the game loop now runs (GameCanvas.screen). */
  public static Object screen() throws Exception {
    java.lang.reflect.Field f = GameCanvas.class.getDeclaredField("screen");
    f.setAccessible(true);
    return f.get(null);
  }

  /** True when no transition or load is running, so the next key press is latched. */
  public static boolean settled() {
    return GameCanvas.transitionMode == 0 && !GameCanvas.loading;
  }

  /** Starts the game and waits for the main menu, skipping the splash with fire. */
  public static void toMenu() throws Exception {
    start();
    waitFor("splash", () -> screen() instanceof TitleScreen && settled(), 10000);
    press(FIRE);
    waitFor("main menu", () -> screen() instanceof HelpScreen && settled() && GameCanvas.menuState == 0, 20000);
  }

  /** Index of the menu icon now shown (the selection), or -1. */
  public static int selectedIcon() {
    for (int i = 0; i < 14; i++) if (GameCanvas.menuItems[i].visible) return i;
    return -1;
  }

  /** From the main menu: new game, skipping the opening picture, until floor 0 is playing. */
  public static GameScreen newGame() throws Exception {
    toMenu();
    press(FIRE);
    waitFor("opening picture", () -> screen() instanceof CoverScreen && settled(), 10000);
    press(FIRE);
    return playing();
  }

  /** Waits for the play screen (sub-screen 0) and returns it. */
  public static GameScreen playing() throws Exception {
    waitFor("play", () -> screen() instanceof GameScreen && settled() && GameCanvas.currentScreenId == 0, 20000);
    return (GameScreen) screen();
  }

  /** Plays floor n with the progress in slot 1, as continue does. */
  public static GameScreen playFloor(int n) throws Exception {
    toMenu();
    GameScreen.floor = n;
    GameCanvas.changeScreen(6);
    return playing();
  }

  /** Waits for the message screen (5), then confirms pages with fire until the script is over; returns the pages. */
  public static int readMessages(GameScreen game) throws Exception {
    waitFor("message", () -> GameCanvas.currentScreenId == 5 && settled(), 3000);
    int pages = 0;
    for (int quiet = 0; quiet < 3;) { // a message may follow the last step a frame later
      if (GameCanvas.currentScreenId == 5) {
        press(FIRE);
        pages++;
        quiet = 0;
      } else {
        sleepFrames(1);
        quiet = game.scriptRunning ? 0 : quiet + 1;
      }
    }
    return pages;
  }

  /** Places an object as the floor's records do: GameScreen.placeRecord({kind, x, y, dir, param}). */
  public static Entity place(GameScreen game, int kind, int x, int y, int dir, int param) throws Exception {
    java.lang.reflect.Method m = GameScreen.class.getDeclaredMethod("placeRecord", short[].class);
    m.setAccessible(true);
    int layer = kind == 0 ? 3 : game.world.spriteArray[kind].layer;
    m.invoke(game, (Object) new short[] {(short) kind, (short) x, (short) y, (short) dir, (short) param});
    Entity[] list = game.world.spriteGrid[layer];
    return kind == 0 ? game.player : list[list.length - 1];
  }

  /** Puts the player on the centre of a cell, facing 0 up, 2 right, 4 down or 6 left. */
  public static void putPlayer(GameScreen game, int x, int y, int facing) {
    game.player.moveTo(x * 16 + 8, y * 16 + 8);
    game.player.facing = (short) facing;
  }

  /** Holds a key down for n frames. */
  public static void hold(int key, int frames) throws InterruptedException {
    GameCanvas.instance.keyPressed(key);
    sleepFrames(frames);
    GameCanvas.instance.keyReleased(key);
    sleepFrames(2);
  }

  public static void sleepFrames(int n) throws InterruptedException { Thread.sleep((long) n * FRAME_MS); }

  /**
   * Runs JUnit class testClass in a new JVM whose game keeps its RMS in rmsDir; returns its exit
   * code (0 = passed). Name such classes e.g. FooStep (not *Test) so Surefire skips them on their
   * own. Output goes to rmsDir/&lt;class&gt;.log, printed when it fails.
   */
  public static int runInNewJvm(Class<?> testClass, File rmsDir) throws Exception {
    rmsDir.mkdirs();
    writeJad(rmsDir);
    File log = new File(rmsDir, testClass.getName() + ".log");
    Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
        "-Djava.awt.headless=true", "-Dharness.rmsDir=" + rmsDir.getAbsolutePath(), "org.junit.runner.JUnitCore",
        testClass.getName()).redirectErrorStream(true).redirectOutput(log).start();
    int rc = p.waitFor();
    if (rc != 0) System.out.println(new String(Files.readAllBytes(log.toPath()), "UTF-8"));
    return rc;
  }
}
