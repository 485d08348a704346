import javax.microedition.lcdui.Graphics;

/**
 * A map object that is not a monster: a town NPC (types 11 and 13) with its menu options, dialogs
 * and wares, a trigger (type 19, its kind in options[0]) or loot on the ground (type 50, its gold
 * in options[0]).
 */
public final class GameData extends Actor
{
  int[] options;
  int[] dialogIds;
  int currentDialog;
  int[] wares;

  public void paint(Graphics g)
  {
    int x = getScreenX();
    int y = getScreenY();
    if (this.type == 19)
    {
      // portals and the place panel show as plain doors
      if (this.options[0] <= 3)
      {
        g.setColor(0x6040A0);
        g.fillRect(x, y - 24, 24, 48);
      }
      // Other trigger kinds draw nothing.
      return;
    }
    // Loot is drawn 12 pixels right, the middle of the 24-pixel square it is picked up from.
    if (this.type == 50)
      x += 12;
    paint(g, x, y);
  }
}
