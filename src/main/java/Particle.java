import javax.microedition.lcdui.Graphics;

/**
 * A floating number or text (or, kind 10, an animation) that GameScreen moves and draws until its
 * lifetime is over. Kinds 0 and 1 are numbers drawn with digit images.
 */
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
    // Positions carry 7 fraction bits; the shift gives pixels, then the camera is taken off.
    return (this.posX >> 7) - Game.cameraX;
  }

  public int screenY()
  {
    return (this.posY >> 7) - Game.cameraY + Game.shakeOffset;
  }

  public void paint(Graphics g, GameImage[] digits)
  {
    if (this.kind == 10)
    {
      this.anim.paint(g, this.anim.getScreenX(), this.anim.getScreenY());
      return;
    }
    int width = digits[0].image.getWidth();
    // The text must parse as an integer; it is centred by its digit count times the digit width.
    Game.drawNumber(g, digits, Integer.parseInt(this.text), screenX() - this.text.length() * width / 2, screenY(), true);
  }
}
