import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The rules the play scene rests on: collision values, buffs running out, and the skills'
 * cooldown and durability refusals.
 */
public class WorldRulesTest extends GameDriver
{
  @Test
  public void wallsStopAndPlatformsCarryTheHero() throws Exception
  {
    if (canvas == null)
      newGame();
    goTo(56, 2);
    // a 32 wall block stands in column 20 on the floor
    standAt(17 * 24);
    hold(RIGHT, 25);
    // Column 20 begins at pixel 480, so the centre stops at 479 − halfWidth and the hero's edge
    // stays one pixel short of the wall.
    assertEquals("stopped flush left of the wall", 20 * 24 - Game.player.halfWidth - 1, Game.player.posX >> 7);
    goTo(54, 0);
    // a one-way platform (31) lies on row 8, columns 9 to 12: jump up through it and land on it
    standAt(10 * 24);
    press(UP);
    frames(40);
    assertFalse(Game.player.inAir);
    // The hero's bottom rests on pixel 191, the last row above the platform's top at 192.
    assertEquals(8 * 24 - 1, (Game.player.posY >> 7) + Game.player.halfHeight);
  }

  @Test
  public void buffsRunOutAndSkillsAreRefused() throws Exception
  {
    if (canvas == null)
      newGame();
    waitFor("standing", () -> Game.player.state == 1);
    // Ten chained hits bring the clones, held in buff slot 5.
    Game.hitChain = 10;
    frames(2);
    Buff buff = Game.buffs[5];
    assertTrue("a chain of hits brings the clones", Game.cloneBuff);
    Game.hitChain = 0;
    // One frame left, so the buff ends and frees its slot within the next frames.
    buff.remaining = 1;
    frames(4);
    assertNull(Game.buffs[5]);
    assertFalse(Game.cloneBuff);

    EquipInfo weapon = Game.items.getEquipped(0).stats;
    weapon.skill1Cooldown[0] = 50;
    press(GameCanvas.KEY_NUM7);
    assertEquals(57, Game.messageType);
    weapon.skill1Cooldown[0] = 0;
    // Durability exactly equal to the cost is refused too.
    weapon.durability = weapon.skill1Cost;
    press(GameCanvas.KEY_NUM7);
    assertEquals(56, Game.messageType);
    weapon.durability = weapon.maxDurability;
    press(GameCanvas.KEY_NUM7);
    assertEquals(weapon.maxDurability - weapon.skill1Cost, weapon.durability);
    assertEquals(weapon.skill1, Game.player.state);
  }

  @Test
  public void deathAndSoulEffectsPlayAndFreeTheirSlots() throws Exception
  {
    if (canvas == null)
      newGame();
    Monster m = nearest(20);
    // true puts the effect in front, false behind.
    Stage.spawnEffect((byte)43, m, true);
    Stage.spawnEffect((byte)37, m, false);
    assertEquals(1, Game.frontEffectCount);
    assertEquals(1, Game.backEffectCount);
    frames(15);
    assertEquals(0, Game.effectCount);
    assertEquals(0, Game.frontEffectCount + Game.backEffectCount);
  }
}
