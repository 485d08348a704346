/**
 * A timed effect on the hero, shown with its icon in the HUD. Kind 1 raises defense, 2 attack, 3
 * costs a third of max HP when it ends, 4 brings the shadow clones.
 */
public final class Buff
{
  byte kind;
  byte icon;
  int duration;
  int remaining;
  byte status;

  /**
   * Buff 0 comes with a revive, buff 5 with a chain of hits.
   */
  public Buff(byte id)
  {
    // Any id but 0 and 5 leaves kind, icon and duration at 0, so the buff starts with nothing
    // remaining.
    switch (id)
    {
    case 0:
      this.kind = 1;
      this.icon = 12;
      this.duration = 200;
      break;
    case 5:
      this.kind = 4;
      this.icon = 28;
      this.duration = 150;
      break;
    }
    this.remaining = this.duration;
  }
}
