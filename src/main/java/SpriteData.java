import javax.microedition.lcdui.Graphics;

/**
 * A sprite's actions and frames.
 */
public final class SpriteData
{
  static byte[][] partTransforms = new byte[8][8];
  short[][] actions;
  short[][] frames;
  int actionCount;
  boolean fastDraw;
  boolean nativeTransform;

  public SpriteData(String name)
  {
  }

  public void drawPart(Graphics g, int x, int y, int frame, int transform, int offset)
  {
  }

  public void drawPartFast(Graphics g, int x, int y, int frame, int transform, int offset)
  {
  }

  public void drawPartTransformed(Graphics g, int x, int y, int frame, int transform, int offset)
  {
  }

  public void unloadAction(int action)
  {
  }
}
