import org.microemu.app.Headless;

/**
 * Starts the MIDlet in MicroEmulator's headless host, in this JVM, and plays keys on its canvas.
 */
public class GameDriver
{
  static final int SELECT = -5;
  static final int UP = -1;
  static final int DOWN = -2;
  static final int LEFT = -3;
  static final int RIGHT = -4;
  static final int SOFT_LEFT = -6;
  static final int SOFT_RIGHT = -7;

  static GameCanvas canvas;

  /** Starts the MIDlet once per JVM and answers the start screens up to the title menu. */
  static GameCanvas toTitle() throws Exception
  {
    // The MIDlet starts once per JVM; later calls only wait for the title.
    if (canvas == null)
    {
      Headless.main(new String[] { "--usesystemclassloader", "Game" });
      waitFor("canvas", () -> GameCanvas.instance != null);
      canvas = GameCanvas.instance;
      // press returns false, so select is pressed until state 1; the next select answers the
      // following screen.
      waitFor("sound prompt", () -> canvas.current.state == 1 || press(SELECT));
      press(SELECT);
    }
    waitFor("title", () -> canvas.current == canvas.mainScene && canvas.current.state == 1);
    return canvas;
  }

  /** From the title: new game, confirmed, until the hero stands on map 54. */
  static GameCanvas newGame() throws Exception
  {
    toTitle();
    // Moves the cursor up to the first slot.
    while (canvas.mainScene.slot > 0)
      press(UP);
    press(SELECT);
    press(UP);
    press(SELECT);
    return play();
  }

  /** Waits for the play state of the map scene and a few frames of it. */
  static GameCanvas play() throws Exception
  {
    waitFor("play", () -> canvas.current == canvas.gameScene && canvas.current.state == 1 && canvas.nextScene == null);
    frames(3);
    return canvas;
  }

  /** Goes to map id at entry point entry, as a portal does. */
  static void goTo(int id, int entry) throws Exception
  {
    Game.nextMapId = id;
    Game.entryPoint = entry;
    Game.mapChangePending = true;
    // State -2 is the loading scene, and waitFor answers its prompt.
    waitFor("map " + id, () -> Game.mapId == id && canvas.current.state == -2);
    play();
  }

  /** Puts the hero at world pixel x on the ground it stands on, facing right. */
  static void standAt(int x)
  {
    Game.player.posX = Game.toFixed(x);
    Game.player.direction = 0;
    // Keeps the camera between 24 and mapMaxX - 176. A hero at 100 puts it at 24; a hero at 400
    // puts it at 312 on a wide enough map.
    Game.cameraX = Math.max(24, Math.min(x - 88, Game.mapMaxX - 176));
    Game.refreshVisibleObjects();
    frames(2);
  }

  /** The leftmost living monster of type on the map. */
  static Monster nearest(int type)
  {
    Monster found = null;
    for (int i = 0; i < Game.monsters.length; i++)
      if (Game.monsters[i] != null && Game.monsters[i].type == type && Game.monsters[i].state >= 0)
        if (found == null || Game.monsters[i].posX < found.posX)
          found = Game.monsters[i];
    return found;
  }

  /** Presses and releases a key, letting two frames run in between. */
  static boolean press(int keyCode)
  {
    canvas.keyPressed(keyCode);
    frames(2);
    canvas.keyReleased(keyCode);
    frames(1);
    // Returning false lets press sit inside a waitFor check, pressing on each try until the check
    // holds.
    return false;
  }

  static void hold(int keyCode, int count)
  {
    canvas.keyPressed(keyCode);
    frames(count);
    canvas.keyReleased(keyCode);
  }

  static void frames(int count)
  {
    int end = Game.frameCount + count;
    // The deadline ends the wait if frames stop: 5 seconds plus 200 ms a frame.
    long deadline = System.currentTimeMillis() + 5000 + count * 200;
    while (Game.frameCount < end && System.currentTimeMillis() < deadline)
      sleep();
  }

  interface Check
  {
    boolean ok() throws Exception;
  }

  /** Waits for check, answering the loading screen's prompt with select as a player does. */
  static void waitFor(String what, Check check) throws Exception
  {
    long deadline = System.currentTimeMillis() + 20000;
    while (!check.ok())
    {
      if (System.currentTimeMillis() > deadline)
        throw new AssertionError("timed out waiting for " + what);
      // only a confirm key leaves the prompt, so one pending select waits there until it is taken
      if (canvas != null && canvas.current.state == -2 && Game.loadStep == 2 && (canvas.keyPressed & 1 << GameCanvas.keyFire) == 0)
        canvas.keyPressed(SELECT);
      sleep();
    }
  }

  private static void sleep()
  {
    try
    {
      Thread.sleep(10);
    }
    catch (InterruptedException e)
    {
    }
  }
}
