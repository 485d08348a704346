public final class Buff
{
  byte kind;
  byte icon;
  int duration;
  int remaining;
  byte status;

  public Buff(byte id)
  {
  }
}
