/**
 * What the hero, the monsters and the map's NPCs share on top of their sprite: the state machine's
 * fields and the combat values.
 */
public class Actor extends SpritePlayer
{
  byte state;
  // 0 faces right, 2 faces left; the value is also the sprite's transform
  byte direction;
  int speed;
  int velocityY;
  int stateTimer;
  short type;
  boolean holdDirection;
  // a frame asked for during the tick, set after the tick's input and AI
  boolean framePending;
  int pendingFrame;
  byte[] overheadIcon = new byte[2];
  int invincibleTime;
  int scrollMargin;
  int attack;
  int defense;
  int baseDefense;
  int hitRate;
  int critRate;
  int dodge;
  int luck;
  int aiType;
  int hitStun;
  int aiDelay;
  int expReward;
  boolean disposable;

  /**
   * Shows the frame asked for during the tick and drops the request, so it is applied only once.
   */
  public final void applyPendingFrame()
  {
    this.frameIndex = this.pendingFrame;
    this.framePending = false;
  }

  /**
   * Down again while crouching charges the guard: defense rises and wears off a point a tick.
   */
  public final void chargeAttack()
  {
    // Always counted from baseDefense, so charging again resets the bonus to 20 instead of
    // stacking it.
    this.defense = this.baseDefense + 20;
  }
}
