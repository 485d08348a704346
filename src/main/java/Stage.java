/**
 * Helpers that place things on the map's ground.
 */
public final class Stage
{
  /**
   * Screen y of the first floor at or below the actor, where its shadow lies.
   */
  public static int screenY(int fixedX, int fixedY)
  {
    // Positions carry 7 fraction bits and tiles are 24 pixels: fixedX 6144 is pixel 48, column 2.
    int col = (fixedX >> 7) / 24;
    for (int row = (fixedY >> 7) / 24; row < Game.mapRows; row++)
      if (Game.collisionMap[row][col] > 30)
        return row * 24 - Game.cameraY + Game.shakeOffset;
    // With no floor below, the shadow lies at the actor's own y.
    return (fixedY >> 7) - Game.cameraY + Game.shakeOffset;
  }

  /**
   * Plays effect kind at the actor, drawn behind or in front of the actors: 37 is a monster's
   * death, 43 its soul leaving.
   */
  public static void spawnEffect(byte kind, Monster at, boolean front)
  {
    Effect effect = new Effect();
    effect.setSprite(kind == 37 ? Game.effectSprites[4] : Game.effectSprites[0]);
    effect.posX = at.posX;
    effect.posY = at.posY;
    byte[] slots = front ? Game.frontEffectSlots : Game.backEffectSlots;
    // When every effect is in use, the effect is dropped.
    for (byte i = 0; i < Game.effects.length; i++)
      if (Game.effects[i] == null)
      {
        for (int s = 0; s < slots.length; s++)
          if (slots[s] == -1)
          {
            slots[s] = i;
            break;
          }
        Game.effects[i] = effect;
        Game.effectCount++;
        if (front)
          Game.frontEffectCount++;
        else
          Game.backEffectCount++;
        return;
      }
  }
}
