import javax.microedition.lcdui.Graphics;

/**
 * A one-shot animation at a place in the world; state -2 once it has played.
 */
public final class Effect extends SpritePlayer
{
  byte state;

  public void update()
  {
    // advance() returning true sets the finished mark -2; nothing here clears it.
    if (advance())
      this.state = -2;
  }

  public void paint(Graphics g)
  {
    paint(g, getScreenX(), getScreenY());
  }
}
