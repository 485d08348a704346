import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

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
  static byte[] confirmKeys = { 17, keyFire };
  static byte[] cancelKeys = { keyBack };
  static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
  static int fontHeight = font.getHeight();
  static boolean showHotline = false;
  // pixels the help text moves per frame while up or down is held
  static int scrollStep = 3;
  static GameCanvas instance;

  Game midlet;
  boolean running = true;
  int keyPressed;
  int keyHeld;
  int frameDelay = 80;
  byte pendingState;
  Scene current;
  SaveScreen mainScene;
  GameScreen gameScene;
  IntroScreen endingScene;
  WindowFrame dialog;
  int musicIndex = -2;

  // SMS payment: messages needed and sent for each fee, the price of one message in yuan
  int[] smsRequired = { 2, 1, 0, 2, 1, 2, 1, 2, 1, 2, 1 };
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
    for (int i = 0; (sent != null) && (i < sent.length); i++)
      this.smsSent[i] = sent[i];
    this.endingScene = new IntroScreen(this);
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
    this.mainScene = new SaveScreen(this);
    this.gameScene = new GameScreen(this);
    Game.items = new MenuPanel(this.gameScene);
    Game.player = new Monster(0, 0);
  }

  public void run()
  {
    while (this.running)
    {
      long start = System.currentTimeMillis();
      Game.frameCount += 1;
      repaint();
      serviceRepaints();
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
    this.current.paintState(g);
  }

  /**
   * The current scene gets onLeave(leaveEvent), then target shows the loading screen and loads
   * enterEvent.
   */
  public void changeScene(Scene target, byte enterEvent, byte leaveEvent)
  {
    this.current.onLeave(leaveEvent);
    this.current = target;
    target.enter(enterEvent);
  }

  protected void showNotify()
  {
    this.current.onEnter();
  }

  protected void hideNotify()
  {
    this.keyHeld = 0;
  }

  protected void keyPressed(int keyCode)
  {
    int key = toKeyIndex(keyCode);
    if (key >= 0)
    {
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
      return 18;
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
    int maxScroll = lines.length * lineHeight - height;
    if ((this.keyHeld >>> keyDown & 1) == 1)
      this.textScroll += step;
    if ((this.keyHeld >>> keyUp & 1) == 1)
      this.textScroll -= step;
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

  public static void saveRecord()
  {
  }

  public static void resetLevel()
  {
  }
}
