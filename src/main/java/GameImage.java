import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An image with the drawing calls the scenes use.
 */
public final class GameImage
{
  Image image;

  public GameImage(Image image)
  {
    this.image = image;
  }

  public void draw(Graphics g, int x, int y, int anchor)
  {
    g.drawImage(this.image, x, y, anchor);
  }

  /**
   * Draws the w x h region at (srcX, srcY) with its top-left corner at (x, y), turned by a
   * Sprite transform.
   */
  public void drawRegion(Graphics g, int x, int y, int srcX, int srcY, int w, int h, int transform)
  {
    // Anchor 20 is TOP | LEFT, so (x, y) stays the top-left corner of the turned region too.
    g.drawRegion(this.image, srcX, srcY, w, h, transform, x, y, 20);
  }

  public static void setClip(Graphics g, int x, int y, int w, int h)
  {
    g.setClip(x, y, w, h);
  }
}
