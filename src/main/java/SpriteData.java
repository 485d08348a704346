import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sprite's actions and frames, read from the text file /res/NAME.spr, one entry a line:
 *   img FILE.png   the sprite's one image (a later img line replaces an earlier one)
 *   m X Y W H      the next module, a region of the image; part type 31 + n draws module n, and
 *                  7 + k marks where the weapon's frame k is drawn
 *   f PARTS / RECTS / POINTS
 *                  the next frame: parts of 4 numbers (type, x, y, own transform), rects of 4
 *                  (x, y, w, h; rect 0 is the body, rect 1 the attack box) and points of 2
 *                  (dx, dy; point 0 is the weapon anchor), all in pixels from the actor's origin;
 *                  trailing groups may be left out
 *   a T ID ID ...  the next action: its transform, then its frame ids, which count every frame
 *                  read so far, included ones too
 *   inc FILE       reads /res/FILE here, so sprites can share modules, frames or actions
 * Numbers are separated by spaces; N*K stands for N written K times. Other lines are ignored.
 */
public final class SpriteData
{
  // x' = a*x + b*y, y' = c*x + d*y for each Sprite transform, as SpritePlayer.getPartOffset does
  private static final int[][] MATRIX = { { 1, 0, 0, 1 }, { 1, 0, 0, -1 }, { -1, 0, 0, 1 }, { -1, 0, 0, -1 }, { 0, 1, 1, 0 }, { 0, -1, 1, 0 }, { 0, 1, -1, 0 }, { 0, -1, -1, 0 } };
  // partTransforms[own][action] is the part's own transform followed by the action's
  static byte[][] partTransforms = new byte[8][8];
  short[][] actions;
  short[][] frames;
  int actionCount;
  boolean fastDraw;
  boolean nativeTransform;
  private short[][] modules;
  private String imageName;
  private Image image;

  /**
   * Fills partTransforms by multiplying the two matrices and looking the product up in MATRIX. The
   * eight matrices are closed under products, so every cell is set. For example, own 2 with action
   * 2 mirrors x twice and gives 0.
   */
  static
  {
    for (int own = 0; own < 8; own++)
      for (int action = 0; action < 8; action++)
      {
        int[] p = MATRIX[own];
        int[] q = MATRIX[action];
        int a = q[0] * p[0] + q[1] * p[2];
        int b = q[0] * p[1] + q[1] * p[3];
        int c = q[2] * p[0] + q[3] * p[2];
        int d = q[2] * p[1] + q[3] * p[3];
        for (int t = 0; t < 8; t++)
          if (MATRIX[t][0] == a && MATRIX[t][1] == b && MATRIX[t][2] == c && MATRIX[t][3] == d)
            partTransforms[own][action] = (byte)t;
      }
  }

  public SpriteData(String name)
  {
    Vector moduleList = new Vector();
    Vector frameList = new Vector();
    Vector actionList = new Vector();
    read(name + ".spr", moduleList, frameList, actionList);
    this.modules = new short[moduleList.size()][];
    moduleList.copyInto(this.modules);
    this.frames = new short[frameList.size()][];
    frameList.copyInto(this.frames);
    this.actions = new short[actionList.size()][];
    actionList.copyInto(this.actions);
    this.actionCount = this.actions.length;
  }

  private void read(String file, Vector moduleList, Vector frameList, Vector actionList)
  {
    String[] lines = Game.split(Game.readText("/res/" + file), '\n');
    for (int i = 0; i < lines.length; i++)
    {
      String line = lines[i];
      // img keeps the last name read. inc appends to the same lists, so ids run on across files. A
      // file that includes itself, directly or through others, recurses without end.
      if (line.startsWith("img "))
        this.imageName = line.substring(4);
      else if (line.startsWith("inc "))
        read(line.substring(4), moduleList, frameList, actionList);
      else if (line.startsWith("m "))
        moduleList.addElement(numbers(line.substring(2)));
      else if (line.startsWith("a "))
      {
        // "a 2 5 6" gives ids {2, 5, 6} and the action {2, 2, 5, 6}.
        short[] ids = numbers(line.substring(2));
        short[] action = new short[ids.length + 1];
        // the frame count goes first, then the transform and the frame ids
        action[0] = (short)(ids.length - 1);
        System.arraycopy(ids, 0, action, 1, ids.length);
        actionList.addElement(action);
      }
      else if (line.startsWith("f "))
      {
        String[] groups = Game.split(line.substring(2), '/');
        short[][] values = new short[3][];
        for (int g = 0; g < 3; g++)
          values[g] = numbers(g < groups.length ? groups[g] : "");
        // Layout: part, rect and point counts, then the parts, rects and points. "f 31 0 0 0 / 0 0
        // 8 8" gives {1, 1, 0, 31, 0, 0, 0, 0, 0, 8, 8}. Counts round down, so each group should
        // hold whole entries.
        short[] frame = new short[3 + values[0].length + values[1].length + values[2].length];
        // parts and rects hold 4 values each, points 2
        frame[0] = (short)(values[0].length / 4);
        frame[1] = (short)(values[1].length / 4);
        frame[2] = (short)(values[2].length / 2);
        System.arraycopy(values[0], 0, frame, 3, values[0].length);
        System.arraycopy(values[1], 0, frame, 3 + values[0].length, values[1].length);
        System.arraycopy(values[2], 0, frame, 3 + values[0].length + values[1].length, values[2].length);
        frameList.addElement(frame);
      }
    }
  }

  private static short[] numbers(String text)
  {
    String[] words = Game.split(text, ' ');
    Vector values = new Vector();
    for (int i = 0; i < words.length; i++)
    {
      String word = words[i];
      // Repeated spaces give empty words, which are skipped.
      if (word.length() == 0)
        continue;
      int count = 1;
      int star = word.indexOf('*');
      if (star >= 0)
      {
        count = Integer.parseInt(word.substring(star + 1));
        word = word.substring(0, star);
      }
      // "3*2" adds 3 twice, and a count of 0 adds nothing. Values are cut to 16 bits.
      Short value = new Short((short)Integer.parseInt(word));
      for (int k = 0; k < count; k++)
        values.addElement(value);
    }
    short[] result = new short[values.size()];
    for (int i = 0; i < result.length; i++)
      result[i] = ((Short)values.elementAt(i)).shortValue();
    return result;
  }

  /**
   * Draws the image part at offset of the frame, its offset and size mirrored or swapped by the
   * action's transform as SpritePlayer.getPartRect does; marker parts (type below 31) draw nothing.
   */
  public void drawPart(Graphics g, int x, int y, int frame, int transform, int offset)
  {
    short[] part = this.frames[frame];
    // Only the low byte names the type.
    int type = part[offset] & 0xFF;
    if (type < 31)
      return;
    // The image loads on the first draw, and again after unloadAction.
    if (this.image == null)
      this.image = Game.loadImage(this.imageName).image;
    short[] module = this.modules[type - 31];
    int own = part[offset + 3];
    // a part turned by its own transform 4 to 7 takes the module's height as its width
    int w = own < 4 ? module[2] : module[3];
    int h = own < 4 ? module[3] : module[2];
    int[] m = MATRIX[transform];
    // The part's corners go through the action's matrix, and the smaller ends become the top-left.
    // With transform 2 and a part at x 5 and width 10, x1 is -5 and x2 is -15, so the part is
    // drawn from x - 15.
    int x1 = m[0] * part[offset + 1] + m[1] * part[offset + 2];
    int x2 = x1 + m[0] * w + m[1] * h;
    int y1 = m[2] * part[offset + 1] + m[3] * part[offset + 2];
    int y2 = y1 + m[2] * w + m[3] * h;
    // The region is turned by the part's own transform followed by the action's.
    g.drawRegion(this.image, module[0], module[1], module[2], module[3], partTransforms[own][transform], x + Math.min(x1, x2), y + Math.min(y1, y2), Graphics.TOP | Graphics.LEFT);
  }

  public void drawPartFast(Graphics g, int x, int y, int frame, int transform, int offset)
  {
    drawPart(g, x, y, frame, transform, offset);
  }

  public void drawPartTransformed(Graphics g, int x, int y, int frame, int transform, int offset)
  {
    drawPart(g, x, y, frame, transform, offset);
  }

  /**
   * Drops the image; the next draw loads it again.
   */
  public void unloadAction(int action)
  {
    this.image = null;
  }
}
