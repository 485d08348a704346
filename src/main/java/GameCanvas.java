import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The full-screen canvas: it runs the frame loop, keeps the key bits, switches between the scenes
 * and holds the images and texts the scenes share.
 */
public final class GameCanvas extends Canvas
  implements Runnable
{
  // Key indexes are bit numbers in keyPressed and keyHeld: 0-9 are the number keys, 15 and 16 are
  // * and #, 17 and 18 the left and right soft keys.
  static final byte keyUp = 10;
  static final byte keyDown = 11;
  static final byte keyLeft = 12;
  static final byte keyRight = 13;
  static final byte keyFire = 14;
  static final byte keyBack = 18;
  /**
   * Confirm takes the left soft key or fire; cancel only the right soft key.
   */
  static byte[] confirmKeys = { 17, keyFire };
  static byte[] cancelKeys = { keyBack };
  // the font every Graphics starts with, which all the game's text is drawn in
  static Font font = Font.getDefaultFont();
  static int fontHeight = font.getHeight();
  static boolean showHotline = false;
  // pixels the help text moves per frame while up or down is held
  static int scrollStep = 3;
  static GameCanvas instance;

  Game midlet;
  boolean running = true;
  int keyPressed;
  int keyHeld;
  /**
   * Target frame time in milliseconds: 80 gives 12.5 frames a second.
   */
  int frameDelay = 80;
  byte pendingState;
  Scene current;
  // a scene switch waits for the end of the frame that asked for it
  Scene nextScene;
  private byte nextEnterEvent;
  private byte nextLeaveEvent;
  SaveScreen mainScene;
  GameScreen gameScene;
  IntroScreen endingScene;
  WindowFrame dialog;
  int musicIndex = -2;

  // SMS payment: messages needed and sent for each fee, the price of one message in yuan
  int[] smsRequired = { 2, 2, 0, 2, 1, 2, 1, 2, 1, 2, 1 };
  int[] smsSent = new int[11];
  byte smsIndex;
  int smsPrice = 2;
  String[] smsDescriptions = new String[11];

  String[] textLines;
  int textScroll;
  String[] helpText;
  String[] aboutText;
  String aboutString;
  String[] stageNames;
  String[] slotLabels;
  byte[] pauseMenuItems = { 0, 18, 3, 5 };

  GameImage[] logos;
  GameImage[] softKeyImages;
  GameImage[] numberImages;
  GameImage[] placeImages;
  GameImage[] weaponImages;
  GameImage hudFrame;
  GameImage hudBadge;
  GameImage hudLeftCap;
  GameImage hudRightCap;
  GameImage menuImage;
  GameImage arrowImage;
  GameImage cachedImage;

  public GameCanvas(Game game)
  {
    instance = this;
    this.midlet = game;
    setFullScreenMode(true);
    byte[] sent = Game.readRecord(true, null, "sms");
    // saveProgress writes one byte per fee, so a record fills the eleven entries.
    for (int i = 0; (sent != null) && (i < sent.length); i++)
      this.smsSent[i] = sent[i];
    this.endingScene = new IntroScreen(this);
    // The intro scene runs first; loadResources builds the other scenes later.
    this.current = this.endingScene;
  }

  /**
   * Runs as event 1 of the loading screen after the logos: the images, texts and the other scenes.
   */
  public void loadResources()
  {
    this.softKeyImages = new GameImage[] { Game.loadImage("softkey0.png"), Game.loadImage("softkey1.png") };
    this.numberImages = new GameImage[11];
    for (int i = 0; i < this.numberImages.length; i++)
      this.numberImages[i] = Game.loadImage("num" + i + ".png");
    this.weaponImages = new GameImage[4];
    for (int i = 0; i < this.weaponImages.length; i++)
      this.weaponImages[i] = Game.loadImage("weapon" + i + ".png");
    this.hudFrame = Game.loadImage("hud.png");
    this.hudBadge = Game.loadImage("hudbadge.png");
    this.hudLeftCap = Game.loadImage("hudleft.png");
    this.hudRightCap = Game.loadImage("hudright.png");
    String labels = Game.getText(21);
    // Each character of text 21 is one label; text 22 likewise gives one stage name per character.
    this.slotLabels = new String[labels.length()];
    for (int i = 0; i < this.slotLabels.length; i++)
      this.slotLabels[i] = labels.substring(i, i + 1);
    String names = Game.getText(22);
    this.stageNames = new String[names.length()];
    for (int i = 0; i < this.stageNames.length; i++)
      this.stageNames[i] = names.substring(i, i + 1);
    this.aboutString = Game.getText(23);
    for (int i = 0; i < this.smsDescriptions.length; i++)
      this.smsDescriptions[i] = Game.getText(30 + i);
    Game.iconSprite = newSprite("icons");
    Game.previewSprite = newSprite("weapon");
    // Two players on separate sprite data, so previewSprite and weaponSprite keep separate actions
    // and frames.
    Game.weaponSprite = newSprite("weapon");
    Game.shadowSprite = newSprite("shadow");
    Game.stunSprite = newSprite("stun");
    Game.hitSprite = newSprite("hit");
    Game.pet = newSprite("pet");
    Game.cloneData = new SpriteData("clone");
    Game.effectSprites[0] = new SpriteData("effect0");
    this.mainScene = new SaveScreen(this);
    this.gameScene = new GameScreen(this);
    // The item panel is given gameScene, so it is built after it.
    Game.items = new MenuPanel(this.gameScene);
    Game.player = new Monster(0, 0);
  }

  private static SpritePlayer newSprite(String name)
  {
    SpritePlayer player = new SpritePlayer();
    player.setSprite(new SpriteData(name));
    return player;
  }

  public void run()
  {
    while (this.running)
    {
      long start = System.currentTimeMillis();
      repaint();
      // serviceRepaints blocks until paint has run, so the frame's time includes its drawing.
      serviceRepaints();
      // counts the frames painted
      Game.frameCount += 1;
      // The wait counts from the frame's start: a 30 ms frame sleeps 50 ms, and one over 80 ms
      // still sleeps 1 ms so other threads get to run.
      long wait = this.frameDelay - (System.currentTimeMillis() - start);
      try
      {
        Thread.sleep(wait > 0 ? wait : 1);
      }
      catch (InterruptedException e)
      {
      }
    }
  }

  protected void paint(Graphics g)
  {
    // The switch happens here, between frames, so onLeave and enter never run in the middle of a
    // scene's paintState.
    if (this.nextScene != null)
    {
      this.current.onLeave(this.nextLeaveEvent);
      this.current = this.nextScene;
      this.nextScene = null;
      this.current.enter(this.nextEnterEvent);
    }
    this.current.paintState(g);
  }

  /**
   * At the next frame the current scene gets onLeave(leaveEvent), then target shows the loading
   * screen and loads enterEvent.
   */
  public void changeScene(Scene target, byte enterEvent, byte leaveEvent)
  {
    this.nextScene = target;
    this.nextEnterEvent = enterEvent;
    this.nextLeaveEvent = leaveEvent;
  }

  protected void showNotify()
  {
    this.current.onEnter();
  }

  protected void hideNotify()
  {
    // Releases while the canvas is hidden don't reach it, so no key stays held after it comes
    // back.
    this.keyHeld = 0;
  }

  protected void keyPressed(int keyCode)
  {
    int key = toKeyIndex(keyCode);
    if (key >= 0)
    {
      // Presses are only added here; a release clears just keyHeld, so a short tap still shows in
      // keyPressed.
      this.keyPressed |= 1 << key;
      this.keyHeld |= 1 << key;
    }
  }

  protected void keyReleased(int keyCode)
  {
    int key = toKeyIndex(keyCode);
    if (key >= 0)
      this.keyHeld &= ~(1 << key);
  }

  private int toKeyIndex(int keyCode)
  {
    if ((keyCode >= KEY_NUM0) && (keyCode <= KEY_NUM9))
      return keyCode - KEY_NUM0;
    if (keyCode == KEY_STAR)
      return 15;
    if (keyCode == KEY_POUND)
      return 16;
    if (keyCode == -6)
      return 17;
    if (keyCode == -7)
      return keyBack;
    // Number keys are matched first, so 2, 4, 6 and 8 arrive as digits even where getGameAction
    // would map them to directions.
    switch (getGameAction(keyCode))
    {
    case UP:
      return keyUp;
    case DOWN:
      return keyDown;
    case LEFT:
      return keyLeft;
    case RIGHT:
      return keyRight;
    case FIRE:
      return keyFire;
    }
    return -1;
  }

  /**
   * The plain backdrop of the loading screen and the menu pages.
   */
  public void drawBackground(Graphics g)
  {
    g.setClip(0, 0, 176, 220);
    g.setColor(0x102040);
    g.fillRect(0, 0, 176, 220);
  }

  /**
   * Fills the screen with color and centres image on it when one is given.
   */
  public static void fillScreen(Graphics g, int color, GameImage image)
  {
    g.setClip(0, 0, 176, 220);
    g.setColor(color);
    g.fillRect(0, 0, 176, 220);
    if (image != null)
      image.draw(g, 88, 110, 3);
  }

  public static void drawPrompt(Graphics g, int color, GameImage image)
  {
    fillScreen(g, color, image);
  }

  public void drawLines(Graphics g, String[] lines, int x, int y, int lineHeight)
  {
    for (int i = 0; i < lines.length; i++)
      g.drawString(lines[i], x, y + i * lineHeight, 20);
  }

  public void drawScrollText(Graphics g, String[] lines, int y, int height, int step)
  {
    drawScrollText(g, lines, 22, y, height, step);
  }

  /**
   * Draws lines inside the band from y to y + height, moved up by textScroll; up and down move the
   * text by step pixels a frame while held.
   */
  public void drawScrollText(Graphics g, String[] lines, int x, int y, int height, int step)
  {
    int lineHeight = fontHeight + 2;
    // E.g. 10 lines of a 14-pixel font in a 100-pixel band give 10 * 16 - 100 = 60.
    int maxScroll = lines.length * lineHeight - height;
    if ((this.keyHeld >>> keyDown & 1) == 1)
      this.textScroll += step;
    if ((this.keyHeld >>> keyUp & 1) == 1)
      this.textScroll -= step;
    // The upper bound is applied before 0, so text shorter than the band, where maxScroll is
    // negative, stays at 0.
    if (this.textScroll > maxScroll)
      this.textScroll = maxScroll;
    if (this.textScroll < 0)
      this.textScroll = 0;
    g.setClip(0, y, 176, height);
    for (int i = 0; i < lines.length; i++)
      g.drawString(lines[i], x, y + i * lineHeight - this.textScroll, 20);
  }

  public void stopMusic()
  {
    if (Game.music != null)
      Game.music.stopPlayback();
  }

  public void saveSettings()
  {
    Game.saveData(true, new byte[] { (byte)(Game.soundEnabled ? 1 : 0) }, "settings");
  }

  /**
   * Keeps the sent message counts, so a payment survives a restart.
   */
  public void saveProgress()
  {
    byte[] sent = new byte[this.smsSent.length];
    for (int i = 0; i < sent.length; i++)
      sent[i] = (byte)this.smsSent[i];
    Game.saveData(true, sent, "sms");
  }

  /**
   * Writes the game to the "save" record: the items, warehouse and quests, then the hero's
   * progress, the EXP rate and the quick items.
   */
  public static void saveRecord()
  {
    try
    {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      Game.items.save(out);
      // This order is the record's layout, read back in the same order by resetLevel; changing one
      // means changing both.
      int[] values = { Player.level, Player.exp, Player.gold, Player.vitality, Player.strength, Player.agility, Player.luck, Game.expRate, Game.quickItem1, Game.quickItem2, Game.quickIcon1, Game.quickIcon2 };
      for (int i = 0; i < values.length; i++)
        out.writeInt(values[i]);
      Game.saveData(true, bytes.toByteArray(), "save");
    }
    catch (IOException e)
    {
    }
  }

  /**
   * Sets the game up from the "save" record, or as a new game when there is none, to enter at the
   * usual entry.
   */
  public static void resetLevel()
  {
    byte[] data = Game.readRecord(true, null, "save");
    // New-game defaults: level 1, 0 EXP, 1000 gold, vitality and strength 5, agility and luck 3,
    // EXP rate 1, no quick items.
    int[] values = { 1, 0, 1000, 5, 5, 3, 3, 1, -1, -1, 0, 0 };
    try
    {
      if (data == null)
      {
        Game.items.newGame();
        Game.storageUpgrades = 0;
      }
      else
      {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        Game.items.load(in);
        // A short record throws EOFException partway; values read so far stay, the rest keep their
        // defaults.
        for (int i = 0; i < values.length; i++)
          values[i] = in.readInt();
      }
    }
    catch (IOException e)
    {
    }
    Player.level = values[0];
    Player.exp = values[1];
    Player.gold = values[2];
    Player.vitality = values[3];
    Player.strength = values[4];
    Player.agility = values[5];
    Player.luck = values[6];
    Game.expRate = values[7];
    Game.quickItem1 = values[8];
    Game.quickItem2 = values[9];
    Game.quickIcon1 = values[10];
    Game.quickIcon2 = values[11];
    // Every start, loaded or new, enters at entry 0.
    Game.entryPoint = 0;
  }
}
