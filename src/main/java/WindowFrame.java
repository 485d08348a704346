import javax.microedition.lcdui.Graphics;

/**
 * The dialog box: a text resource shown a page at a time over the game, and the plain framed box
 * the menus draw their messages in.
 */
public final class WindowFrame
{
  private String[] lines;
  private int linesPerPage;
  private int page;

  /**
   * Loads /res/name wrapped to the box. The flags and the portrait are off in every dialog.
   */
  public WindowFrame(String name, int linesPerPage, boolean showName, GameImage portrait, boolean autoClose, boolean centred)
  {
    this.lines = Game.wrapText(Game.readText("/res/" + name), 160, GameCanvas.font, true);
    this.linesPerPage = linesPerPage;
    this.page = 0;
  }

  public void paint(Graphics g)
  {
    int lineHeight = GameCanvas.fontHeight + 2;
    int height = this.linesPerPage * lineHeight + 10;
    // The box ends at y 218 and grows upward. With a font height of 12 and 4 lines, the height is
    // 66 and the box starts at 152.
    drawFrame(g, 2, 218 - height, 172, height);
    g.setColor(16777215);
    for (int i = 0; i < this.linesPerPage; i++)
    {
      int line = this.page * this.linesPerPage + i;
      if (line < this.lines.length)
        g.drawString(this.lines[line], 8, 223 - height + i * lineHeight, 20);
    }
  }

  /**
   * Turns to the next page; true when there was none, so the dialog is over.
   */
  public boolean nextPage()
  {
    this.page += 1;
    return this.page * this.linesPerPage >= this.lines.length;
  }

  public static void drawFrame(Graphics g, int x, int y, int w, int h)
  {
    g.setColor(0x202060);
    g.fillRect(x, y, w, h);
    g.setColor(0xC0C0FF);
    g.drawRect(x, y, w - 1, h - 1);
    g.drawRect(x + 2, y + 2, w - 5, h - 5);
  }
}
