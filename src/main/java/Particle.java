import javax.microedition.lcdui.Graphics;

public final class Particle
{
  byte kind;
  int posX;
  int posY;
  int speedX;
  int speedY;
  int age;
  int lifetime;
  byte status;
  String text;
  SpritePlayer anim;

  public int screenX()
  {
    return (this.posX >> 7) - Game.cameraX;
  }

  public int screenY()
  {
    return (this.posY >> 7) - Game.cameraY + Game.shakeOffset;
  }

  public void paint(Graphics g, GameImage[] digits)
  {
  }
}
