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
  /**
   * Each active slot holds an index into monsters, -1 when free; prepareActors sizes these anew.
   */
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
  // the hero's state for each form: form 1 (armed) is the plain numbering, form 0 has its own
  // walk, stand, air, landing and crouch states
  static byte[][] stateTable = new byte[2][38];
  static int heroForm;
  // where a monster's death goes once its animation is set: removal when the animation is over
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

  static
  {
    // Both forms start with each state mapped to itself; form 0 then takes its own, e.g.
    // stateTable[0][2] is 16 while stateTable[1][2] stays 2.
    for (int i = 0; i < 38; i++)
      stateTable[0][i] = stateTable[1][i] = (byte)i;
    stateTable[0][0] = 14;
    stateTable[0][1] = 15;
    stateTable[0][2] = 16;
    stateTable[0][3] = 17;
    stateTable[0][18] = 19;
    stateTable[0][24] = 25;
  }
  private static String[] texts;

  public Game()
  {
  }

  protected void startApp()
  {
    // MIDP calls startApp again after a pause; the check keeps that from making a second canvas
    // and loop thread.
    if (GameCanvas.instance == null)
    {
      byte[] settings = readRecord(true, null, "settings");
      // Byte 0 is the sound switch as saveSettings writes it; without the record sound stays on.
      if (settings != null)
        soundEnabled = settings[0] != 0;
      // the SMS payment's number and text come with the MIDlet
      Scene.phoneNumber = getAppProperty("SMS-Number");
      Scene.defaultText = getAppProperty("SMS-Text");
      GameCanvas canvas = new GameCanvas(this);
      Display.getDisplay(this).setCurrent(canvas);
      // The frame loop runs on its own thread until destroyApp clears running.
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
    // Loaded on first use. Each line of the file is one text, with '|' standing for a line break
    // inside it.
    if (texts == null)
    {
      texts = split(readText("/res/text.txt"), '\n');
      for (int i = 0; i < texts.length; i++)
        texts[i] = texts[i].replace('|', '\n');
    }
    // An id past the last line throws ArrayIndexOutOfBoundsException; a missing file leaves only
    // id 0.
    return texts[id];
  }

  public static String[] split(String text, char separator)
  {
    return split(text, separator, Integer.MAX_VALUE);
  }

  /**
   * Cuts text at each separator into at most max pieces; the last piece keeps the rest.
   */
  public static String[] split(String text, char separator, int max)
  {
    Vector pieces = new Vector();
    int start = 0;
    int end;
    // At most max - 1 cuts, so max 1 returns the whole text. Neighbouring separators give empty
    // pieces: "a,,b" cut at ',' is {"a", "", "b"}.
    while ((pieces.size() < max - 1) && ((end = text.indexOf(separator, start)) >= 0))
    {
      pieces.addElement(text.substring(start, end));
      start = end + 1;
    }
    pieces.addElement(text.substring(start));
    String[] result = new String[pieces.size()];
    pieces.copyInto(result);
    return result;
  }

  /**
   * Reads a UTF-8 text resource, dropping carriage returns; a missing one reads as "".
   */
  public static String readText(String path)
  {
    StringBuffer text = new StringBuffer();
    try
    {
      // A missing resource makes getResourceAsStream return null and the reader throw; text read
      // before any failure is kept.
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
      // With keepNewlines false a newline is measured like any other character and stays in the
      // line.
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
    // The outline goes first at the four side offsets so the text lands on top; corners are not
    // drawn.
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
    // Negative values draw as 0; each digit picks glyphs[digit], all as wide as glyph 0.
    String digits = String.valueOf(value < 0 ? 0 : value);
    int width = glyphs[0].image.getWidth();
    // E.g. three digits 6 pixels wide ending at x = 100 start at 82.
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
      // Opening without create throws for a missing store, which returns null here. Record ids
      // start at 1, where saveData keeps its data.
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
      // A new store's first record gets id 1, so each store holds just the one record readRecord
      // reads.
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
    // Positions are fixed point with 7 fraction bits: 1 pixel is 128, 3 pixels 384, and >> 7 turns
    // them back.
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
    // max must not be below min; random(5, 15) is 5 + n % 11, giving 11 values, and min == max
    // returns min.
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
    // Edges count as touching: with cameraX 100, x from 100 - w to 276 is inside.
    return (x + w >= cameraX) && (x <= cameraX + 176) && (y + h >= cameraY) && (y <= cameraY + 220);
  }

  /**
   * Adds an NPC, trigger or loot at world pixel (x, y). Town NPCs without options get their
   * type's options, dialogs and wares.
   */
  public static void spawnNpc(int x, int y, short type, int[] options)
  {
    GameData npc = new GameData();
    npc.posX = toFixed(x);
    npc.posY = toFixed(y);
    npc.type = type;
    npc.options = options;
    // Types 11 and 13 replace the options given; type 50, loot, keeps them as dropLoot passes
    // them.
    switch (type)
    {
    case 11:
      npc.options = new int[] { 0, 2, 3, 4, 7 };
      npc.dialogIds = new int[] { 11, 12 };
      npc.wares = new int[] { 160, 163, 167, 169, 175, 108, 109, 121, 142, 145, 209 };
      npc.setSprite(npcSpriteData);
      npc.speed = toFixed(1);
      break;
    case 13:
      npc.options = new int[] { 0, 5, 6, 7 };
      npc.dialogIds = new int[] { 13, 14 };
      npc.setSprite(npcSpriteData);
      npc.speed = toFixed(1);
      break;
    case 50:
      npc.setSprite(iconSprite.sprite);
      npc.setAction(17);
      break;
    }
    // With all 50 entries taken the NPC is dropped without notice and npcCount stays as it is.
    for (int i = 0; i < npcs.length; i++)
      if (npcs[i] == null)
      {
        npcs[i] = npc;
        npcCount++;
        return;
      }
  }

  /**
   * Adds a monster at world pixel (x, y); it acts once the camera comes near.
   */
  public static void spawnMonster(int x, int y, short type, byte facing, boolean flag, boolean disposable, int level)
  {
    for (int i = 0; i < monsters.length; i++)
      if (monsters[i] == null)
      {
        monsters[i] = new Monster(x, y, type, facing, flag, i, level);
        monsters[i].disposable = disposable;
        monsterCount++;
        return;
      }
  }

  public static boolean isNpcActive(GameData npc)
  {
    int x = npc.posX >> 7;
    // From 100 pixels left of the view to 100 right of it: cameraX 300 covers x 200 to 476.
    return (x > cameraX - 100) && (x < cameraX + 276);
  }

  /**
   * A monster stays active until it is well off screen.
   */
  public static boolean isMonsterActive(Monster monster)
  {
    int x = monster.posX >> 7;
    // 150 pixels either side, so the 40-pixel band refreshVisibleObjects takes monsters in at lies
    // inside this one.
    return (x > cameraX - 150) && (x < cameraX + 326);
  }

  /**
   * Empties the active monster slots and the effect slots for a new map.
   */
  public static void prepareActors(int slots)
  {
    monsterSlots = new byte[slots];
    drawOrder = new byte[slots];
    for (int i = 0; i < slots; i++)
      monsterSlots[i] = -1;
    for (int i = 0; i < backEffectSlots.length; i++)
      backEffectSlots[i] = frontEffectSlots[i] = -1;
    activeMonsters = 0;
    drawCount = 0;
  }

  /**
   * Gives the monsters the camera has come near a free active slot, and lists the slots to draw.
   */
  public static void refreshVisibleObjects()
  {
    for (int i = 0; i < monsters.length; i++)
    {
      // A null entry reads as x -1000, which fails the range test before state is read, as long as
      // cameraX - 40 is above -1000.
      int x = monsters[i] == null ? -1000 : monsters[i].posX >> 7;
      // Taken in only within 40 pixels of the view; monsters in state -2 never get a slot.
      if ((x < cameraX - 40) || (x > cameraX + 216) || (monsters[i].state == -2))
        continue;
      int free = -1;
      // One pass checks whether the monster already holds a slot (free becomes -2) and finds the
      // first free one, so none is listed twice; with no slot free it waits.
      for (int s = 0; s < monsterSlots.length; s++)
        if (monsterSlots[s] == i)
        {
          free = -2;
          break;
        }
        else if ((monsterSlots[s] == -1) && (free == -1))
          free = s;
      if (free >= 0)
      {
        monsterSlots[free] = (byte)i;
        activeMonsters++;
      }
    }
    drawCount = 0;
    for (int s = 0; s < monsterSlots.length; s++)
      if (monsterSlots[s] != -1)
        drawOrder[drawCount++] = (byte)s;
  }

  /**
   * Forgets the map's trigger state: the place panel request and the NPC last met.
   */
  public static void clearTriggers()
  {
    mapSelectPending = false;
    nearNpc = null;
  }

  /**
   * Coming to town renews the shop's wares at the next NPC met.
   */
  public static void loadTown()
  {
    nearNpc = null;
  }

  public static void runEvent(int id)
  {
    ScriptRunner.runEvent(id);
  }

  /**
   * Adds a floating number (kinds 0, 1) or text at world pixel (x, y); without a text it shows
   * value. Kind 7, the level-up text, rises above the hero.
   */
  public static void addParticle(byte kind, int x, int y, int value, String text)
  {
    Particle particle = new Particle();
    particle.kind = kind;
    particle.posX = toFixed(x);
    particle.posY = toFixed(y);
    particle.text = text == null ? String.valueOf(value) : text;
    particle.lifetime = 12;
    // Kinds 0 and 1 start moving up and left, 2 and 3 pixels in fixed point; other kinds get no
    // speed here.
    if (kind < 2)
    {
      particle.speedX = -toFixed(2);
      particle.speedY = -toFixed(3);
    }
    if (kind == 7)
    {
      particle.posX = player.posX;
      particle.posY = player.posY - toFixed(30);
      particle.text = "等级提升";
      particle.lifetime = 20;
    }
    for (int i = 0; i < particles.length; i++)
      if (particles[i] == null)
      {
        particles[i] = particle;
        particleCount++;
        return;
      }
  }

  public static void addExp(int exp)
  {
    Player.exp += exp;
    expGained = exp;
    messageType = 50;
    messageVisible = true;
    messageTick = 0;
  }

  /**
   * Each place's maps give loot of their own tier.
   */
  public static int getLootTier(int map)
  {
    // Maps 0-3 give tier 1, 4-7 tier 2, 12-15 tier 4, and maps from 16 on tier 1 again.
    return map < 16 ? map / 4 + 1 : 1;
  }

  /**
   * Half the monsters leave gold where they fell, more on later places.
   */
  public static void dropLoot(int tier, int fixedX, int fixedY)
  {
    // x and y are fixed point; the loot sits 12 pixels up and left. Gold is tier times 5 to 15:
    // tier 3 gives 15 to 45.
    if (random(0, 1) == 0)
      spawnNpc((fixedX >> 7) - 12, (fixedY >> 7) - 12, (short)50, new int[] { tier * random(5, 15) });
  }

  public static String getMonsterName(int type)
  {
    switch (type)
    {
    case 20:
      return "小妖";
    case 21:
      return "妖兵";
    case 25:
      return "妖将";
    case 98:
      return "魔王";
    }
    return "";
  }

  /**
   * Takes effect index out of the back and front drawing slots.
   */
  public static void freeEffect(int index)
  {
    // Both lists are searched to the end, so an index listed twice is cleared each time and its
    // count drops per entry.
    for (int i = 0; i < backEffectSlots.length; i++)
    {
      if (backEffectSlots[i] == index)
      {
        backEffectSlots[i] = -1;
        backEffectCount--;
      }
      if (frontEffectSlots[i] == index)
      {
        frontEffectSlots[i] = -1;
        frontEffectCount--;
      }
    }
  }

  /**
   * The name of a skill, which is the hero state it starts.
   */
  public static String skillName(int skill)
  {
    switch (skill)
    {
    case 5:
      return "噬魂";
    case 10:
      return "旋风斩";
    case 29:
      return "裂地斩";
    case 33:
      return "升龙击";
    case 34:
      return "横扫千军";
    }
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

  /**
   * One forge level more: the weapon's attack rises by a tenth, rounded up.
   */
  public static void forgeItem(Item item)
  {
    item.stats.forgeLevel += 1;
    // Attack 25 gains 3 to 28, 10 gains 1, and 0 stays 0.
    item.stats.attack += (item.stats.attack + 9) / 10;
    item.updateHeader();
  }

  /**
   * The menus' plain panels: 1 the page behind a text at (3, 10), 3 the frame of three rows of
   * slots, 4 the box of the status values.
   */
  public static void drawPanel(Graphics g, int x, int y, int type)
  {
    // Type 1 is 170x205 on a light fill, 3 is 146x72, any other type 150x66; the others share the
    // dark fill.
    int w = type == 1 ? 170 : type == 3 ? 146 : 150;
    int h = type == 1 ? 205 : type == 3 ? 72 : 66;
    g.setColor(type == 1 ? 0xE8D8B0 : 0x403020);
    g.fillRect(x, y, w, h);
    g.setColor(0xC0A060);
    // drawRect covers width + 1 pixels, so w - 1 and h - 1 keep the border inside the fill.
    g.drawRect(x, y, w - 1, h - 1);
  }

  /**
   * Draws item's icon in the slot centred on (x, y), and the count at its bottom right when there
   * are more than one.
   */
  public static void drawItem(Graphics g, int x, int y, Item item, int count, GameImage[] digits)
  {
    iconSprite.setAction(item.iconId);
    iconSprite.paint(g, x, y + 8);
    if (count > 1)
      drawNumber(g, digits, count, x + 10, y + 1, false);
  }

  /**
   * Draws one line of text clipped to width; a longer line moves left two pixels a frame, rests at
   * its end and starts again. The frames are counted in cursorTicks[channel].
   */
  public static void drawScrollingText(Graphics g, String text, int x, int y, int width, int channel, Font font, int color)
  {
    int overflow = font.stringWidth(text) - width;
    int offset = 0;
    if (overflow > 0)
    {
      // E.g. overflow 30: the offset grows 2 pixels a frame to 30 at tick 15 and rests there
      // through tick 26, when 52 passes 50 and the counter restarts. Text that fits leaves its
      // counter alone.
      offset = Math.min(cursorTicks[channel] * 2, overflow);
      cursorTicks[channel] = cursorTicks[channel] * 2 > overflow + 20 ? 0 : cursorTicks[channel] + 1;
    }
    Font before = g.getFont();
    g.setFont(font);
    g.setColor(color);
    g.setClip(x, y, width, font.getHeight());
    g.drawString(text, x - offset, y, Graphics.LEFT | Graphics.TOP);
    GameImage.setClip(g, 0, 0, 176, 220);
    g.setFont(before);
  }
}
