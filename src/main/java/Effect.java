import javax.microedition.lcdui.Graphics;

public final class Effect extends SpritePlayer
{
  byte state;

  public void update()
  {
  }

  public void paint(Graphics g)
  {
  }
}
