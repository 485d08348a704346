/*
 * Plays one animation from a SpriteData. It holds the current action and frame, a fixed-point
 * position, and a transform per action (0 to 7: flips and axis swaps), applied when painting parts
 * and when reading rectangles and points. Each action row holds its frame count at [0], its
 * default transform at [1] and frame ids from [2]. Each frame row holds its part count at [0] and
 * its rectangle count at [1], then four values per part from index 3, four per rectangle and two
 * per point. The started flag lets advance skip one step after an action begins.
 */
import javax.microedition.lcdui.Graphics;

public class SpritePlayer
{
  // position in fixed point, 7 fractional bits
  int posX;
  /**
   * Same 7-bit fixed point as posX: one pixel is 128 units.
   */
  int posY;
  boolean started;
  protected SpriteData sprite = null;
  /**
   * Per-action transforms, copied from the defaults by setSprite and changed by setTransform; when
   * null, the action's default is read.
   */
  byte[] transforms;
  int frameIndex;
  int actionIndex;
  private boolean ready;

  public SpritePlayer()
  {
    this.actionIndex = 0;
    this.frameIndex = 0;
    this.started = false;
  }

  public final int getFrame()
  {
    // Frame ids start at index 2 of the action row, after the count and the default transform.
    return this.sprite.actions[this.actionIndex][(2 + this.frameIndex)];
  }

  public final int[] getPartRect(int part, boolean unused, boolean fixedPoint)
  {
    int[] rect = null;
    short transform;
    if (this.transforms == null)
      transform = this.sprite.actions[this.actionIndex][1];
    else
      transform = this.transforms[this.actionIndex];
    int frame = getFrame();
    // rectangles are stored after the frame's part entries, four values each
    int offset = 3 + (this.sprite.frames[frame][0] << 2) + (part << 2);
    int rectX;
    int rectY;
    int rectW;
    int rectH;
    // With fixedPoint the rectangle is shifted up by 7 bits to match posX and posY; otherwise the
    // position is shifted down, so the result is in pixels.
    if (fixedPoint)
    {
      rectX = this.sprite.frames[frame][offset] << 7;
      rectY = this.sprite.frames[frame][(offset + 1)] << 7;
      rectW = this.sprite.frames[frame][(offset + 2)] << 7;
      rectH = this.sprite.frames[frame][(offset + 3)] << 7;
    }
    else
    {
      rectX = this.sprite.frames[frame][offset];
      rectY = this.sprite.frames[frame][(offset + 1)];
      rectW = this.sprite.frames[frame][(offset + 2)];
      rectH = this.sprite.frames[frame][(offset + 3)];
    }
    int baseX = fixedPoint ? this.posX : this.posX >> 7;
    int baseY = fixedPoint ? this.posY : this.posY >> 7;
    // 1 flips y, 2 flips x and 3 flips both; 4 to 7 swap x with y and width with height, then
    // flip. For transform 2 with baseX 100, rectX 5 and rectW 10, x becomes 85: the span 105 to
    // 115 mirrored around 100. Any other value returns null.
    switch (transform)
    {
    case 0:
      rect = new int[] { baseX + rectX, baseY + rectY, rectW, rectH };
      break;
    case 1:
      rect = new int[] { baseX + rectX, baseY + -rectY - rectH, rectW, rectH };
      break;
    case 2:
      rect = new int[] { baseX + -rectX - rectW, baseY + rectY, rectW, rectH };
      break;
    case 3:
      rect = new int[] { baseX + -rectX - rectW, baseY + -rectY - rectH, rectW, rectH };
      break;
    case 4:
      rect = new int[] { baseX + rectY, baseY + rectX, rectH, rectW };
      break;
    case 5:
      rect = new int[] { baseX + -rectY - rectH, baseY + rectX, rectH, rectW };
      break;
    case 6:
      rect = new int[] { baseX + rectY, baseY + -rectX - rectW, rectH, rectW };
      break;
    case 7:
      rect = new int[] { baseX + -rectY - rectH, baseY + -rectX - rectW, rectH, rectW };
    }
    return rect;
  }

  public final int[] getPartOffset(int point, boolean unused, boolean fixedPoint)
  {
    short transform;
    if (this.transforms == null)
      transform = this.sprite.actions[this.actionIndex][1];
    else
      transform = this.transforms[this.actionIndex];
    int frame = getFrame();
    // Skips every part and rectangle entry. With 2 parts and 1 rectangle, point 0 starts at 3 + 8
    // + 4 = 15.
    int offset = 3 + (this.sprite.frames[frame][0] << 2) + (this.sprite.frames[frame][1] << 2) + (point << 1);
    int dx = this.sprite.frames[frame][offset];
    int dy = this.sprite.frames[frame][(offset + 1)];
    int outX = 0;
    int outY = 0;
    switch (transform)
    {
    case 0:
      outX = dx;
      outY = dy;
      break;
    case 1:
      outX = dx;
      outY = -dy;
      break;
    case 2:
      outX = -dx;
      outY = dy;
      break;
    case 3:
      outX = -dx;
      outY = -dy;
      break;
    case 4:
      outX = dy;
      outY = dx;
      break;
    case 5:
      outX = -dy;
      outY = dx;
      break;
    case 6:
      outX = dy;
      outY = -dx;
      break;
    case 7:
      outX = -dy;
      outY = -dx;
    }
    // The result is always in fixed point, whatever fixedPoint says.
    return new int[] { (outX << 7) + this.posX, (outY << 7) + this.posY };
  }

  private int getFrameCount()
  {
    return this.sprite.actions[this.actionIndex][0];
  }

  /**
   * Converts to pixels and subtracts the camera; Y also adds the screen shake offset.
   */
  public final int getScreenX()
  {
    return (this.posX >> 7) - Game.cameraX;
  }

  public final int getScreenY()
  {
    return (this.posY >> 7) - Game.cameraY + Game.shakeOffset;
  }

  /**
   * Compares rectangle 0 of both sprites in pixels; the int arguments are ignored.
   */
  public final boolean collidesWith(int unusedFirst, SpritePlayer other, int unusedLast)
  {
    int[] ownRect = getPartRect(0, true, false);
    int[] otherRect = other.getPartRect(0, true, false);
    return rectsOverlap(ownRect[0], ownRect[1], ownRect[2], ownRect[3], otherRect[0], otherRect[1], otherRect[2], otherRect[3]);
  }

  public static boolean intersects(int[] first, int[] second)
  {
    return rectsOverlap(first[0], first[1], first[2], first[3], second[0], second[1], second[2], second[3]);
  }

  public final void setSprite(SpriteData spriteData)
  {
    this.sprite = spriteData;
    this.actionIndex = 0;
    this.frameIndex = 0;
    this.ready = false;
    this.transforms = new byte[this.sprite.actionCount];
    this.started = false;
    for (int i = 0; i < this.transforms.length; i++)
      this.transforms[i] = (byte)this.sprite.actions[i][1];
  }

  /**
   * Edges are inclusive, so touching rectangles overlap: x1 0 with w1 10 against x2 10 gives 10 <=
   * 10, which is true.
   */
  public static boolean rectsOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2)
  {
    return (y2 + h2 >= y1) && (y2 <= y1 + h1) && (x2 + w2 >= x1) && (x2 <= x1 + w1);
  }

  /**
   * Wraps after lastFrame, not at the action's end. With loopStart 2 and lastFrame 5, frame 5
   * steps to 2.
   */
  public final void stepFrame(int loopStart, int lastFrame)
  {
    this.frameIndex += 1;
    if (this.frameIndex > lastFrame)
      this.frameIndex = loopStart;
  }

  public final void cycleFrame(int loopStart)
  {
    this.frameIndex += 1;
    if (this.frameIndex >= getFrameCount())
      this.frameIndex = loopStart;
  }

  public final void nextFrame()
  {
    this.frameIndex += 1;
    if (this.frameIndex >= getFrameCount())
      this.frameIndex = 0;
  }

  /**
   * The first call after an action starts only sets started. Then each call steps until the last
   * frame, where it stays and returns true. For 3 frames the calls return false, false, false,
   * true.
   */
  public final boolean advance()
  {
    if (this.started)
    {
      if (this.frameIndex < getFrameCount() - 1)
      {
        this.frameIndex += 1;
        return false;
      }
      return true;
    }
    this.started = true;
    return false;
  }

  /**
   * Marking started here makes the next advance step past the frame that was just drawn.
   */
  public final void paint(Graphics graphics, int x, int y)
  {
    if (!this.started)
      this.started = true;
    short transform;
    if (this.transforms == null)
      transform = this.sprite.actions[this.actionIndex][1];
    else
      transform = this.transforms[this.actionIndex];
    int frame = getFrame();
    int partCount = this.sprite.frames[frame][0];
    int offset = 3;
    // Part entries are four values apart starting at 3; fastDraw selects which SpriteData routine
    // draws them.
    if (this.sprite.fastDraw)
    {
      for (int part = 0; part < partCount; part++)
      {
        this.sprite.drawPartFast(graphics, x, y, frame, transform, offset);
        offset += 4;
      }
    }
    else
    {
      for (int part = 0; part < partCount; part++)
      {
        this.sprite.drawPart(graphics, x, y, frame, transform, offset);
        offset += 4;
      }
    }
  }

  public void paintVisibleParts(Graphics graphics, int x, int y)
  {
    if (!this.started)
      this.started = true;
    short transform;
    if (this.transforms == null)
      transform = this.sprite.actions[this.actionIndex][1];
    else
      transform = this.transforms[this.actionIndex];
    int frame = getFrame();
    int partCount = this.sprite.frames[frame][0];
    int offset = 3;
    for (int part = 0; part < partCount; part++)
    {
      // only parts whose first value is at least 31 are drawn
      if ((this.sprite.frames[frame][(offset + 0)] & 0xFF) >= 31)
        if (this.sprite.fastDraw)
          this.sprite.drawPartFast(graphics, x, y, frame, transform, offset);
        else
          this.sprite.drawPart(graphics, x, y, frame, transform, offset);
      offset += 4;
    }
  }

  /**
   * Resets the frame and the started flag. An out-of-range action is logged and throws
   * IndexOutOfBoundsException.
   */
  public final void setAction(int action)
  {
    if ((action >= 0) && (action < this.sprite.actionCount))
    {
      this.started = false;
      this.actionIndex = action;
      this.frameIndex = 0;
      return;
    }
    Game.log("actionIndex: " + action + "   sp.actionCount:" + this.sprite.actionCount);
    throw new IndexOutOfBoundsException();
  }

  /**
   * Changes only the current action's transform, which stays until setSprite copies the defaults
   * again.
   */
  public final void setTransform(byte transform)
  {
    if (this.transforms != null)
      this.transforms[this.actionIndex] = transform;
    else
      Game.log("setTransform : Can not setTransform");
  }
}
