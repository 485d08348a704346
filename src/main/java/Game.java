import java.io.InputStreamReader;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The MIDlet. It creates the canvas with its scenes, the item panel and the hero, and keeps the
 * game's shared state as statics that every scene reads as Game.X.
 */
public final class Game extends MIDlet
{
  // start-up and loading screen
  static int logoCount = 2;
  static int logoIndex;
  static int logoFrames = 30;
  static int timer;
  static int delay;
  static int loadStep;
  static int loadTarget;
  static int loadProgress;
  static int frameCount;
  static int[] cursorTicks = new int[3];
  static boolean soundEnabled = true;

  // title menu: six entries of four characters each, four shown at a time
  static int slotScroll;
  static String[][] saveSlots = new String[1][6];

  // the hero, the item panel and the map being played
  static Monster player;
  static MenuPanel items;
  static MidiPlayer music;
  static int mapId;
  static int nextMapId;
  static int entryPoint;
  static int worldIndex;
  static int selectIndex;
  static boolean promptVisible;
  static boolean promptAnswered;
  static boolean dialogPending;
  static String dialogName;
  static int messageType;
  static int messageTick;
  static boolean messageVisible;
  static int quickItem1 = -1;
  static int quickItem2 = -1;
  static int quickIcon1;
  static int quickIcon2;
  static int expRate = 1;
  static int expGained;
  static byte storageUpgrades;
  // {gold, crystals, break %, extra fail %} for each forge level
  static int[][] forgeTable = { { 500, 1, 0, 10 }, { 1000, 2, 5, 15 }, { 2000, 3, 10, 20 }, { 4000, 4, 15, 25 }, { 8000, 5, 20, 30 } };
  // {extra slots, gold} for each warehouse upgrade
  static int[][] storageUpgradeTable = { { 6, 1000 }, { 6, 3000 }, { 12, 8000 } };
  static int[] qualityColors = { 0xFFFFFF, 0x00FF00, 0x3399FF, 0xCC66FF, 0xFF9900 };


  // the world: actors, effects and the lists the map scene walks every frame
  static Monster[] monsters = new Monster[50];
  static byte[] monsterSlots = new byte[20];
  static byte[] drawOrder = new byte[20];
  static int drawCount;
  static int monsterCount;
  static int activeMonsters;
  static GameData[] npcs = new GameData[50];
  static int npcCount;
  static GameData nearNpc;
  static boolean npcInRange;
  static Effect[] effects = new Effect[50];
  static int effectCount;
  static int backEffectCount;
  static int frontEffectCount;
  static byte[] backEffectSlots = new byte[50];
  static byte[] frontEffectSlots = new byte[50];
  static Particle[] particles = new Particle[100];
  static int particleCount;
  static Buff[] buffs = new Buff[6];
  static SpritePlayer pet;
  static SpritePlayer[] clones = new SpritePlayer[3];
  static SpritePlayer auraPlayer;
  static SpritePlayer questIconPlayer;
  static SpritePlayer throwPlayer;
  static SpritePlayer hurtPlayer;
  static SpritePlayer iconSprite;
  static SpritePlayer previewSprite;
  static SpritePlayer weaponSprite;
  static SpritePlayer shadowSprite;
  static SpritePlayer stunSprite;
  static SpritePlayer hitSprite;
  static SpriteData questIconData;
  static SpriteData npcSpriteData;
  static SpriteData throwData;
  static SpriteData hurtData;
  static SpriteData cloneData;
  static SpriteData[] effectSprites = new SpriteData[5];
  static SpriteData[] bulletSprites = new SpriteData[4];
  static SpriteData[] enemySprites = new SpriteData[20];

  // the map, the camera and the feedback of a fight
  static byte[][] collisionMap;
  static byte[][] tileMap;
  static int mapCols;
  static int mapRows;
  static int mapMaxX;
  static int mapMaxY;
  static byte[] portalInfo = { 0, 0 };
  static boolean mapChangePending;
  static boolean mapSelectPending;
  static boolean returnFromArena;
  static boolean defeated;
  static int[][] mapObjects = new int[30][];
  static int[][] overlayObjects = new int[30][];
  static int mapObjectCount;
  static int overlayCount;
  static int cameraX;
  static int cameraY;
  static boolean scrollingLeft;
  static boolean scrollingRight;
  static int backgroundScroll;
  static int shakeOffset;
  static int shakeTimer;
  static boolean shaking;
  static int combo;
  static int comboTimer;
  static int hitChain;
  static int hitChainTimer;
  static boolean hitPause;
  static int attackBoxX;
  static int attackBoxY;
  static int attackBoxW;
  static int attackBoxH;
  static int moveSpeed;
  static byte[][] stateTable;
  static int heroForm;
  static byte[] stateSequence = { -2 };
  static boolean heroHit;
  static int shadowOffset;
  static int inputLock;
  static boolean cloneActive;
  static boolean cloneBuff;
  static boolean auraActive;
  static boolean summonActive;
  static boolean autoSkillUsed;
  static int cloneMode;
  static boolean weaponEnabled = true;

  private static Random rand = new Random();
  private static String[] texts;

  public Game()
  {
  }

  protected void startApp()
  {
    if (GameCanvas.instance == null)
    {
      byte[] settings = readRecord(true, null, "settings");
      if (settings != null)
        soundEnabled = settings[0] != 0;
      GameCanvas canvas = new GameCanvas(this);
      Display.getDisplay(this).setCurrent(canvas);
      new Thread(canvas).start();
    }
  }

  protected void pauseApp()
  {
  }

  protected void destroyApp(boolean unconditional)
  {
    GameCanvas.instance.running = false;
  }

  public static String getText(int id)
  {
    if (texts == null)
    {
      String all = readText("/res/text.txt");
      Vector lines = new Vector();
      int start = 0;
      int end;
      while ((end = all.indexOf('\n', start)) >= 0)
      {
        lines.addElement(all.substring(start, end).replace('|', '\n'));
        start = end + 1;
      }
      lines.addElement(all.substring(start).replace('|', '\n'));
      texts = new String[lines.size()];
      lines.copyInto(texts);
    }
    return texts[id];
  }

  /**
   * Reads a UTF-8 text resource, dropping carriage returns; a missing one reads as "".
   */
  public static String readText(String path)
  {
    StringBuffer text = new StringBuffer();
    try
    {
      InputStreamReader reader = new InputStreamReader(Game.class.getResourceAsStream(path), "UTF-8");
      int c;
      while ((c = reader.read()) != -1)
        if (c != '\r')
          text.append((char)c);
      reader.close();
    }
    catch (Exception e)
    {
      log("text : " + path + " read fail.");
    }
    return text.toString();
  }

  /**
   * Breaks text into lines no wider than width; a newline always starts a new line.
   */
  public static String[] wrapText(String text, int width, Font font, boolean keepNewlines)
  {
    Vector lines = new Vector();
    int start = 0;
    int end = 0;
    while (end < text.length())
    {
      char c = text.charAt(end);
      if (c == '\n' && keepNewlines)
      {
        lines.addElement(text.substring(start, end));
        start = ++end;
      }
      else if (font.substringWidth(text, start, end - start + 1) > width && end > start)
      {
        lines.addElement(text.substring(start, end));
        start = end;
      }
      else
        end++;
    }
    if (start < text.length())
      lines.addElement(text.substring(start));
    String[] result = new String[lines.size()];
    lines.copyInto(result);
    return result;
  }

  /**
   * Draws text in color over a one-pixel outline in outline.
   */
  public static void drawOutlinedText(Graphics g, String text, int x, int y, int anchor, int color, int outline)
  {
    g.setColor(outline);
    g.drawString(text, x - 1, y, anchor);
    g.drawString(text, x + 1, y, anchor);
    g.drawString(text, x, y - 1, anchor);
    g.drawString(text, x, y + 1, anchor);
    g.setColor(color);
    g.drawString(text, x, y, anchor);
  }

  /**
   * Draws value with the digit glyphs: starting at x when leftAligned, otherwise ending at x.
   */
  public static void drawNumber(Graphics g, GameImage[] glyphs, int value, int x, int y, boolean leftAligned)
  {
    String digits = String.valueOf(value < 0 ? 0 : value);
    int width = glyphs[0].image.getWidth();
    if (!leftAligned)
      x -= digits.length() * width;
    for (int i = 0; i < digits.length(); i++)
      glyphs[digits.charAt(i) - '0'].draw(g, x + i * width, y, 20);
  }

  public static GameImage loadImage(String name)
  {
    try
    {
      return new GameImage(Image.createImage("/res/" + name));
    }
    catch (Exception e)
    {
      log("image : " + name + " load fail.");
      return null;
    }
  }

  /**
   * Loads an image that holds a strip of frames of the given height; the whole strip is kept.
   */
  public static GameImage loadFrames(String name, int frameHeight)
  {
    return loadImage(name);
  }

  public static void log(String message)
  {
    System.out.println(message);
  }

  public static void reportError(String message)
  {
    System.out.println(message);
  }

  /**
   * Returns the bytes of record store name, or null when it holds none.
   */
  public static byte[] readRecord(boolean firstRecord, byte[] unused, String name)
  {
    try
    {
      RecordStore store = RecordStore.openRecordStore(name, false);
      byte[] data = store.getNumRecords() > 0 ? store.getRecord(1) : null;
      store.closeRecordStore();
      return data;
    }
    catch (Exception e)
    {
      return null;
    }
  }

  /**
   * Writes data as the only record of store name; null data deletes the store.
   */
  public static void saveData(boolean firstRecord, byte[] data, String name)
  {
    try
    {
      if (data == null)
      {
        RecordStore.deleteRecordStore(name);
        return;
      }
      RecordStore store = RecordStore.openRecordStore(name, true);
      if (store.getNumRecords() == 0)
        store.addRecord(data, 0, data.length);
      else
        store.setRecord(1, data, 0, data.length);
      store.closeRecordStore();
    }
    catch (Exception e)
    {
    }
  }

  public static int toFixed(int pixels)
  {
    return pixels << 7;
  }

  public static int abs(int value)
  {
    return value < 0 ? -value : value;
  }

  /**
   * Returns a number from min to max, both included.
   */
  public static int random(int min, int max)
  {
    return min + abs(rand.nextInt()) % (max - min + 1);
  }

  public static int nextRandom()
  {
    return abs(rand.nextInt());
  }

  public static void addMapObject(int x, int y, int w, int h, int image)
  {
    mapObjects[mapObjectCount++] = new int[] { x, y, w, h, image };
  }

  public static void addOverlayObject(int x, int y, int w, int h, int image)
  {
    overlayObjects[overlayCount++] = new int[] { x, y, w, h, image };
  }

  /**
   * True when the world rectangle meets the 176x220 view.
   */
  public static boolean isOnScreen(int x, int y, int w, int h)
  {
    return (x + w >= cameraX) && (x <= cameraX + 176) && (y + h >= cameraY) && (y <= cameraY + 220);
  }

  public static void spawnNpc(int x, int y, short type, int[] options)
  {
  }

  public static void spawnMonster(int x, int y, short type, byte facing, boolean flag, boolean disposable, int level)
  {
  }

  public static boolean isNpcActive(GameData npc)
  {
    return false;
  }

  public static boolean isMonsterActive(Monster monster)
  {
    return false;
  }

  public static void prepareActors(int slots)
  {
  }

  public static void refreshVisibleObjects()
  {
  }

  public static void clearTriggers()
  {
  }

  public static void loadTown()
  {
  }

  public static void runEvent(int id)
  {
    ScriptRunner.runEvent(id);
  }

  public static void addParticle(byte kind, int x, int y, int value, String text)
  {
  }

  public static void addExp(int exp)
  {
  }

  public static int getLootTier(int map)
  {
    return 0;
  }

  public static void dropLoot(int tier, int fixedX, int fixedY)
  {
  }

  public static String getMonsterName(int type)
  {
    return "";
  }

  public static void freeEffect(int index)
  {
  }

  public static String skillName(int skill)
  {
    return "";
  }

  public static void setShortcut(int itemId, int iconId, int key)
  {
    if (key == 0)
    {
      quickItem1 = itemId;
      quickIcon1 = iconId;
    }
    else
    {
      quickItem2 = itemId;
      quickIcon2 = iconId;
    }
  }

  public static void forgeItem(Item item)
  {
  }

  public static void drawPanel(Graphics g, int x, int y, int type)
  {
  }

  public static void drawItem(Graphics g, int x, int y, Item item, int count, GameImage[] digits)
  {
  }

  public static void drawScrollingText(Graphics g, String text, int x, int y, int width, int channel, Font font, int color)
  {
  }
}
