/*
 * Plays the first maps through the canvas and its keys. The setup starts a new game only while
 * canvas is null, goes to map 54 when the hero is elsewhere, refills hp and waits for standing,
 * state 1. Positions are fixed point and shifted right by 7 to get pixels, and columns are 24
 * pixels wide: standAt(37 * 24 + 12) stands at the middle of column 37. fight is the shared swing
 * loop behind the combat tests.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/**
 * The play scene on the first maps: a new game, moving, jumping, fighting, portals, the boss and
 * the weapon rotation view, through GameScreen and the keys.
 */
public class PlayTest extends GameDriver
{
  @Before
  public void onTheFirstMap() throws Exception
  {
    if (canvas == null)
      newGame();
    if (Game.mapId != 54)
      goTo(54, 0);
    Game.player.hp = Game.player.maxHp;
    waitFor("standing", () -> Game.player.state == 1);
  }

  /**
   * Stands the hero left of the monster and swings until it is dead or count swings are done;
   * true when the monster was seen dying (state -1).
   */
  private static boolean fight(Monster m, int count)
  {
    boolean dying = false;
    // The hero is placed again before each swing, since the monster moves. Select is released on
    // each of the 8 following frames, and every frame is checked for state -1 so the short dying
    // phase is caught before removal; the loop stops early once state turns negative.
    standAt((m.posX >> 7) - 20);
    frames(10);
    for (int i = 0; i < count && m.state >= 0; i++)
    {
      standAt((m.posX >> 7) - 20);
      canvas.keyPressed(SELECT);
      for (int f = 0; f < 8; f++)
      {
        frames(1);
        canvas.keyReleased(SELECT);
        dying |= m.state == -1;
      }
    }
    return dying;
  }

  @Test
  public void newGameStandsTheHeroOnMap54WithTheStartingKit()
  {
    assertEquals(54, Game.mapId);
    assertEquals(1, Game.player.state);
    assertFalse(Game.player.inAir);
    // Row 10 has its bottom pixel at 10 * 24 - 1 = 239, and posY >> 7 plus halfHeight is where the
    // feet are.
    assertEquals("feet on the floor of row 10", 240 - 1, (Game.player.posY >> 7) + Game.player.halfHeight);
    assertEquals(112, Game.items.getEquipped(0).id);
    assertEquals(177, Game.items.bagGrid.pages[0].container.id);
    assertTrue(Game.player.maxHp > 100);
  }

  @Test
  public void holdingRightMovesTheHeroAndTheCamera()
  {
    standAt(100);
    int camera = Game.cameraX;
    hold(RIGHT, 20);
    // Twenty frames of RIGHT starting from x = 100 carry the hero past x = 200.
    assertTrue(Game.player.posX > Game.toFixed(200));
    assertTrue("the camera follows", Game.cameraX > camera);
    hold(LEFT, 30);
    assertTrue("and back", Game.cameraX < 100);
  }

  @Test
  public void jumpLeavesAndMeetsTheGround()
  {
    standAt(100);
    int ground = Game.player.posY;
    press(UP);
    frames(2);
    assertTrue(Game.player.inAir);
    assertTrue(Game.player.posY < ground);
    // Forty frames are enough for the jump to land back on the exact starting y.
    frames(40);
    assertFalse(Game.player.inAir);
    assertEquals(ground, Game.player.posY);
  }

  @Test
  public void killingAMonsterGivesExpAndItLeavesTheMap()
  {
    Monster m = nearest(20);
    int hp = m.hp;
    int exp = Player.exp;
    assertTrue("dying plays before removal", fight(m, 20));
    assertTrue("the hits hurt", m.hp < hp);
    // The 15 frames let the removal and the exp reward happen before they are checked; messageType
    // reads 50 after the kill.
    frames(15);
    assertEquals(exp + m.expReward, Player.exp);
    assertEquals(50, Game.messageType);
    assertFalse("the dead monster is gone", java.util.Arrays.asList(Game.monsters).contains(m));
  }

  @Test
  public void crossingNextExpRaisesTheLevel()
  {
    int level = Player.level;
    int strength = Player.strength;
    Game.player.hp = 1;
    // Setting exp to nextExp crosses the threshold: on the next frames level rises by 1, strength
    // by 2, hp refills from 1, and nextExp becomes 100 times the new level.
    Player.exp = Player.nextExp;
    frames(2);
    assertEquals(level + 1, Player.level);
    assertEquals(strength + 2, Player.strength);
    assertEquals(Game.player.maxHp, Game.player.hp);
    assertEquals(100 * Player.level, Player.nextExp);
  }

  @Test
  public void portalsLeadOnToTheBoss() throws Exception
  {
    // Column 37 of map 54 holds an armed portal. Select leads to map 55, arriving at column 3 (x =
    // 72) with portalInfo[0] at 0.
    standAt(37 * 24 + 12);
    assertEquals(1, Game.portalInfo[0]);
    press(SELECT);
    play();
    assertEquals(55, Game.mapId);
    assertEquals("next to the arrival tile", 3 * 24, Game.player.posX >> 7);
    assertEquals("the portal he came through is not armed", 0, Game.portalInfo[0]);
    goTo(57, 2);
    Monster boss = nearest(98);
    int hp = boss.hp;
    fight(boss, 2);
    assertTrue(boss.hp < hp);
    frames(10);
    standAt((boss.posX >> 7) - 60);
    // Fatigue is pushed 300 past its limit with the hero 60 pixels to the left, and the boss then
    // moves right within 5 frames.
    boss.fatigue = boss.fatigueLimit + 300;
    int x = boss.posX;
    frames(5);
    assertTrue("tired out, the boss hops away from the hero", boss.posX > x);
    // Death on the boss map leads back to town (map 53), with returnFromArena cleared.
    Game.player.hp = 0;
    frames(3);
    waitFor("town", () -> Game.mapId == 53);
    play();
    assertFalse(Game.returnFromArena);
  }

  @Test
  public void theRotationViewTurnsTheThreeWeapons() throws Exception
  {
    standAt(100);
    waitFor("standing", () -> Game.player.state == 1);
    Item[] weapons = { Game.items.getEquipped(0), Game.items.getEquipped(1), Game.items.getEquipped(2) };
    // KEY_NUM0 opens the view (state 15). RIGHT gives the order [w1, w2, w0]. LEFT turns the same
    // way again, to [w2, w0, w1], rather than undoing the turn.
    press(GameCanvas.KEY_NUM0);
    assertEquals(15, canvas.current.state);
    press(RIGHT);
    assertSame(weapons[1], Game.items.getEquipped(0));
    assertSame(weapons[0], Game.items.getEquipped(2));
    press(LEFT);
    assertSame("left turns them on as well", weapons[2], Game.items.getEquipped(0));
    press(SELECT);
    assertEquals(1, canvas.current.state);
  }
}
