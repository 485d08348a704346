/*
 * Loads each named sprite, checks its action count, and paints every frame of every action with
 * transform 2 on a 176 by 220 image. The frames are stepped with advance until it reports the end
 * of the action. Fixed values of the hero sprite and of partTransforms are then checked.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * Sprites load from their text files and every action of them paints.
 */
public class SpriteDataTest extends GameDriver
{
  private static void paintAll(String name, int actions) throws Exception
  {
    SpriteData data = new SpriteData(name);
    assertEquals(name, actions, data.actionCount);
    Graphics g = Image.createImage(176, 220).getGraphics();
    SpritePlayer player = new SpritePlayer();
    player.setSprite(data);
    for (int a = 0; a < data.actionCount; a++)
    {
      player.setAction(a);
      player.setTransform((byte)2);
      // The do-while paints the first frame even when advance ends the action at once.
      do
        player.paint(g, 88, 110);
      while (!player.advance());
    }
  }

  @Test
  public void spritesLoadAndPaint() throws Exception
  {
    toTitle();
    paintAll("hero", 38);
    paintAll("boss", 38);
    paintAll("clone", 38);
    paintAll("enemy7", 9);
    paintAll("weapon", 6);
    paintAll("icons", 40);
    SpriteData hero = new SpriteData("hero");
    assertEquals(14, hero.actions[0][0]);
    SpritePlayer player = new SpritePlayer();
    player.setSprite(hero);
    player.setAction(9);
    player.frameIndex = 2;
    player.setTransform((byte)2);
    // With transform 2, part 1 of action 9 at frame 2 has its rect starting at x = -28.
    int[] attack = player.getPartRect(1, true, false);
    assertEquals(-28, attack[0]);
    assertEquals(0, SpriteData.partTransforms[2][2]);
    assertEquals(3, SpriteData.partTransforms[5][5]);
    assertEquals(7, SpriteData.partTransforms[6][2]);
  }
}
