import javax.microedition.lcdui.Graphics;

public final class GameData extends Actor
{
  int[] options;
  int[] dialogIds;
  int currentDialog;

  public void paint(Graphics g)
  {
  }
}
