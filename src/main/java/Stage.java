public final class Stage
{
  public static int screenY(int fixedX, int fixedY)
  {
    return 0;
  }

  public static void spawnEffect(byte kind, Monster at, boolean front)
  {
  }
}
