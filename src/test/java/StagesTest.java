import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The stage maps 0-15 and 52: each loads with its monsters, and their portals chain as a player
 * takes them with select.
 */
public class StagesTest extends GameDriver
{
  /** Stands on the trigger at column col and takes it with select; waits for map there. */
  private static void take(int col, int there) throws Exception
  {
    Game.player.hp = Game.player.maxHp;
    // The centre of the column: tiles are 24 pixels wide.
    standAt(col * 24 + 12);
    // portalInfo[0] is 1 only while the hero stands on an armed trigger.
    assertEquals("portal armed at column " + col + " of map " + Game.mapId, 1, Game.portalInfo[0]);
    press(SELECT);
    waitFor("map " + there, () -> Game.mapId == there);
    play();
  }

  /** The hero is on the floor at x, and every monster has its sprite and the map's level. */
  private static void arrived(int x, int floorRow) throws Exception
  {
    waitFor("landed on map " + Game.mapId, () -> !Game.player.inAir);
    assertEquals("start on map " + Game.mapId, x, Game.player.posX >> 7);
    // The feet rest one pixel above the floor row's top edge.
    assertEquals(floorRow * 24 - 1, (Game.player.posY >> 7) + Game.player.halfHeight);
    int count = 0;
    for (int i = 0; i < Game.monsters.length; i++)
      if (Game.monsters[i] != null && Game.monsters[i].type != 98)
      {
        assertNotNull(Game.monsters[i].sprite);
        // Monsters have the map's id plus one as their level.
        assertEquals("level on map " + Game.mapId, Game.mapId + 1, Game.monsters[i].level);
        count++;
      }
    // Every map below 15 has monsters; map 15 has only its boss.
    assertEquals("monsters on map " + Game.mapId, Game.mapId < 15, count > 0);
  }

  @Test
  public void everyStageLoadsAndItsPortalsChain() throws Exception
  {
    newGame();
    // The maps come in groups of four (0-3, 4-7, 8-11, 12-15); the last map of each group leads to
    // town, map 15 at column 27.
    for (int first = 0; first < 16; first += 4)
    {
      goTo(first, 2);
      arrived(3 * 24, 10);
      for (int map = first + 1; map < first + 4; map++)
      {
        take(37, map);
        // map 5 leads to 6 at entry 3, which has no start tile: the hero keeps (100, 200)
        arrived(map == 6 ? 100 : 3 * 24, map == 15 ? 15 : 10);
      }
      take(map15() ? 27 : 37, 53);
    }
    goTo(1, 0);
    // Column 2 of map 1 leads back to map 0, where the hero arrives at column 37.
    take(2, 0);
    arrived(37 * 24, 10);
    take(2, 53);

    // From town, column 1 leads to map 52.
    take(1, 52);
    arrived(27 * 24, 10);
    assertTrue(Game.weaponEnabled);
    take(27, 53);
    assertFalse(Game.mapSelectPending);
  }

  private static boolean map15()
  {
    return Game.mapId == 15;
  }
}
